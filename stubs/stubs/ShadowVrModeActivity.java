// Stand-in for the platform's VR mode: an activity enters VR mode only with a VR listener service
// that the user has enabled, as the system settings decide; otherwise the listener is not found.
package stubs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

@Implements(Activity.class)
public class ShadowVrModeActivity extends ShadowActivity {
    /** The VR listener services the user has enabled. */
    public static final Set<ComponentName> enabledVrListeners = new HashSet<>();
    public static boolean vrMode;

    @Implementation
    protected void setVrModeEnabled(boolean enabled, ComponentName requestedComponent)
            throws PackageManager.NameNotFoundException {
        if (!enabledVrListeners.contains(requestedComponent)) {
            throw new PackageManager.NameNotFoundException(requestedComponent.flattenToString());
        }
        vrMode = enabled;
    }
}
