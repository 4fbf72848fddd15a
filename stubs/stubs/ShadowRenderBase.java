// Stand-in for the native render main loop of the VR runtime (RenderBase natives): the loop runs
// until the runtime is told to quit; the runtime's record flag asks for a local recording.
package stubs;

import com.htc.vr.sdk.RenderBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(RenderBase.class)
public class ShadowRenderBase {
    private static CountDownLatch sStarted;
    private static CountDownLatch sQuit;
    /** The runtime's record flag: record the VR view to a local file once the client is ready. */
    public static boolean recordFlag;

    public static void reset() {
        sStarted = new CountDownLatch(1);
        sQuit = new CountDownLatch(1);
        recordFlag = false;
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
}
