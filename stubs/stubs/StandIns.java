// Installs the runtime's package and registers the stand-ins of its services for the exact intents
// the client binds, as on a device with the runtime installed; resets the native stand-ins.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.IBinder;

import com.htc.vr.sdk.VRBaseServiceConnector;
import com.htc.vr.sdk.VRPlatform;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

public class StandIns {
    public static final String SERVER_PACKAGE = "com.htc.vr.core.server";
    public static final int SERVER_VERSION_CODE = 3001094;

    public final VRServiceStandIn vrService = new VRServiceStandIn();
    public final VRClientServiceStandIn clientService = new VRClientServiceStandIn();
    public final VROverlayServiceStandIn overlayService = new VROverlayServiceStandIn();
    public OEMServiceStandIn oemService;
    public final OEMConfigServiceStandIn oemConfigService = new OEMConfigServiceStandIn();

    public static StandIns register() {
        StandIns standIns = new StandIns();
        installServer(SERVER_VERSION_CODE);
        standIns.oemService = new OEMServiceStandIn();
        standIns.vrService.api1.oem = standIns.oemService;
        standIns.vrService.api1.extension = new ServiceExtensionStandIn();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric by default calls onServiceDisconnected when a service is unbound, which
        // Android does not do, so this is turned off.
        application.setUnbindServiceCallsOnServiceDisconnected(false);
        bind(application, SERVER_PACKAGE, SERVER_PACKAGE + ".VRService", standIns.vrService);
        bind(application, SERVER_PACKAGE, SERVER_PACKAGE + ".VRClientService", standIns.clientService);
        bind(application, SERVER_PACKAGE, SERVER_PACKAGE + ".VROverlayServiceManager", standIns.overlayService);
        bind(application, OEMConfigServiceStandIn.PACKAGE, OEMConfigServiceStandIn.SERVICE_CLASS, standIns.oemConfigService);
        // Display frames come at 60 Hz of the looper's clock, as on a device, not on each idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowRenderBase.reset();
        ShadowVRPlatform.reset();
        ShadowInputMapper.reset();
        ShadowInputRuntime.reset();
        ShadowVRClientCameraManager.reset();
        ShadowVRConfigServiceConnector.neckModelOffsets.clear();
        ShadowVRDispVsync.vsyncs.set(0);
        ShadowComponentBridge.reset();
        ShadowVrModeActivity.enabledVrListeners.clear();
        ShadowVrModeActivity.vrMode = false;
        // the EGL library's class initialisation sets these on a device
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY", eglHandle(EGLDisplay.class));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT", eglHandle(EGLContext.class));
        ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE", eglHandle(EGLSurface.class));
        // each run is a new process: the client's static state starts as the class sets it
        ReflectionHelpers.setStaticField(VRBaseServiceConnector.class, "mBundle", null);
        ReflectionHelpers.<List<?>>getStaticField(VRBaseServiceConnector.class, "mLoadingAnimation").clear();
        ReflectionHelpers.setStaticField(VRPlatform.class, "mFadeOutDuration", 1);
        ReflectionHelpers.setStaticField(VRPlatform.class, "mFadeOutDurationOEM", 1);
        return standIns;
    }

    private static <T> T eglHandle(Class<T> type) {
        return ReflectionHelpers.callConstructor(type, ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    /** Installs the runtime's package, as the client finds it in the package manager. */
    public static void installServer(int versionCode) {
        PackageInfo server = new PackageInfo();
        server.packageName = SERVER_PACKAGE;
        server.versionCode = versionCode;
        server.applicationInfo = new ApplicationInfo();
        server.applicationInfo.packageName = SERVER_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(server);
    }

    public static void bind(ShadowApplication application, String pkg, String cls, IBinder binder) {
        application.setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(pkg, cls), new ComponentName(pkg, cls), binder);
    }
}
