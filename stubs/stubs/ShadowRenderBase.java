// Stand-in for the native render main loop of the VR runtime (RenderBase natives): the loop runs
// until the runtime is told to quit; the runtime's record flag asks for a local recording; the
// surface, focus and memory signals it gets are recorded.
package stubs;

import com.htc.vr.sdk.RenderBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(RenderBase.class)
public class ShadowRenderBase {
    private static CountDownLatch sStarted;
    private static CountDownLatch sQuit;
    /** The runtime's record flag: record the VR view to a local file once the client is ready. */
    public static boolean recordFlag;
    /** The signals received, in order, as "name" or "name(arguments)". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void reset() {
        sStarted = new CountDownLatch(1);
        sQuit = new CountDownLatch(1);
        recordFlag = false;
        calls.clear();
    }

    /** Whether the main loop started within the time given. */
    public static boolean awaitRunning(long millis) throws InterruptedException {
        return sStarted.await(millis, TimeUnit.MILLISECONDS);
    }

    public static boolean isRunning() {
        return sStarted.getCount() == 0 && sQuit.getCount() > 0;
    }

    @Implementation
    protected static int nativeInit(Object arguments) throws InterruptedException {
        sStarted.countDown();
        sQuit.await();
        return 0;
    }

    @Implementation
    protected static void nativeQuit() {
        sQuit.countDown();
    }

    @Implementation
    protected boolean nativeGetRecordFlag() {
        return recordFlag;
    }

    @Implementation
    protected static void onNativeResize(int width, int height, int format, float rate) {
        calls.add("onNativeResize(" + width + "," + height + ")");
    }

    @Implementation
    protected static void nativeSurfaceChanged() {
        calls.add("nativeSurfaceChanged");
    }

    @Implementation
    protected static void nativeSurfaceDestroyed() {
        calls.add("nativeSurfaceDestroyed");
    }

    @Implementation
    protected static void nativeOnResume() {
        calls.add("nativeOnResume");
    }

    @Implementation
    protected static void nativeOnPause() {
        calls.add("nativeOnPause");
    }

    @Implementation
    protected static void nativeResyncWindow() {
        calls.add("nativeResyncWindow");
    }

    @Implementation
    protected static void nativeLowMemory() {
        calls.add("nativeLowMemory");
    }
}
