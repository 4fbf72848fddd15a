package com.htc.vr.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.ShadowVRPlatform;

/**
 * The program's start (README): runs VRActivity on Robolectric with the runtime's stand-ins,
 * from create to destroy, and prints its log and what the runtime service saw.
 * Run with: mvn -B test -Dtest=VRActivityStart
 */
@RunWith(RobolectricTestRunner.class)
public class VRActivityStart {
    /**
     * Android log output goes to standard output, so the activity's log is printed along with the
     * lines below.
     */
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        VRHarness vr = new VRHarness().launch();
        System.out.println("== render thread running: " + vr.startRendering());
        // The main looper is idled afterwards so the nativeReady event is in vr.events before they
        // are printed.
        ShadowVRPlatform.platform.triggerClientReady();
        vr.idle(1000);
        System.out.println("== runtime events: " + vr.events);

        vr.controller.pause().stop().destroy();
        // Lets work queued on the main looper during destroy run before the service's calls are
        // printed.
        vr.idle(100);
        System.out.println("== the runtime service saw: " + vr.standIns.vrService.api1.calls);
    }
}
