// Stand-in for the native runtime's component side: keeps the hand-tracking and gesture modules it
// is handed (native code starts them and reads their frames), the device profile, the events and
// the handles freed.
package stubs;

import com.htc.vr.DevProfile;
import com.htc.vr.core.IComponentClient;
import com.htc.vr.sdk.ComponentBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(ComponentBridge.class)
public class ShadowComponentBridge {
    public static volatile IComponentClient handTracking;
    public static volatile IComponentClient handGesture;
    public static volatile DevProfile profile;
    /** Events pushed to native, as {event, timestamp}. */
    public static final List<long[]> events = new CopyOnWriteArrayList<>();
    /** The native handles freed, in order. */
    public static final List<Long> freed = new CopyOnWriteArrayList<>();

    public static void reset() {
        handTracking = null;
        handGesture = null;
        profile = null;
        events.clear();
        freed.clear();
    }

    @Implementation
    protected long nativeSetHandTracking(IComponentClient module) {
        handTracking = module;
        return 1;
    }

    @Implementation
    protected long nativeSetHandGesture(IComponentClient module) {
        handGesture = module;
        return 2;
    }

    @Implementation
    protected long nativeSetProfile(DevProfile values) {
        profile = values;
        return 3;
    }

    @Implementation
    protected static void nativePushEvent(int event, long timestamp) {
        events.add(new long[] {event, timestamp});
    }

    @Implementation
    protected void nativeFreeHandTracking(long ptr) {
        freed.add(ptr);
    }

    @Implementation
    protected void nativeFreeHandGesture(long ptr) {
        freed.add(ptr);
    }

    @Implementation
    protected void nativeFreeProfile(long ptr) {
        freed.add(ptr);
    }
}
