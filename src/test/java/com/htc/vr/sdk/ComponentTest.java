/*
 * Tests the bridge between native code and the component services for hand tracking, hand
 * gestures, the device profile and the HMD. A ComponentServicesStandIn is set as the client
 * service's service manager before launch. It records calls by name in components.calls and lets a
 * test write data as a service would. Native sees the bridge through ShadowComponentBridge, whose
 * static fields fill in asynchronously, so the tests poll them. Frames are read as FlatBuffers
 * tables from module.getBuffer and converted to SDK types for comparison.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import com.htc.vr.GestureType;
import com.htc.vr.HandGestureState;
import com.htc.vr.HandTracking;
import com.htc.vr.MotionTracking;
import com.htc.vr.Quaternion;
import com.htc.vr.Vector3;
import com.htc.vr.client.VRHmd;
import com.htc.vr.core.IComponentClient;
import com.htc.vr.fbs.ExtKt;
import com.htc.vr.fbs.RawHandGestureState;
import com.htc.vr.fbs.RawHandTracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kotlin.Lazy;
import kotlin.Unit;

import stubs.ComponentServicesStandIn;
import stubs.ShadowComponentBridge;

@RunWith(RobolectricTestRunner.class)
public class ComponentTest {
    /**
     * Polls for up to 5 seconds until the supplier yields a non-null value, then reads it once
     * more to return it.
     */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        VRHarness.await(5000, () -> value.get() != null);
        return value.get();
    }

    static VRHarness launch(ComponentServicesStandIn components) {
        VRHarness vr = new VRHarness();
        // Set before launch, so that launching connects the client to these component services.
        vr.standIns.clientService.serviceManager = components;
        return vr.launch();
    }

    @Test
    public void handTrackingFramesReachNative() throws Exception {
        ComponentServicesStandIn components = new ComponentServicesStandIn();
        VRHarness vr = launch(components);
        IComponentClient module = await(() -> ShadowComponentBridge.handTracking);

        // native starts the module, then reads the latest frame on each of its frames
        assertTrue(module.start());
        // Puts one frame with this timestamp into the hand tracker. The joint values asserted
        // below are the ones it writes.
        components.handTracker.writeBones(1234L);
        ByteBuffer frame = module.getBuffer();
        HandTracking hands = ExtKt.convertTo(RawHandTracking.getRootAsRawHandTracking(frame), (HandTracking) null);
        assertEquals(1234L, hands.getTimestamp());
        assertEquals(new Vector3(0, 0, 0), hands.getLeft().getThumb().getJoint1());
        assertEquals(new Vector3(5, 10, -5), hands.getLeft().getIndex().getJoint2());
        assertEquals(new Vector3(119, 38, -19), hands.getRight().getPinky().getTip());
        assertEquals(new Vector3(100, 0, 0), hands.getRight().getPosition());
        // Different joints must convert to distinct Vector3 objects, so that one joint never
        // aliases another.
        assertNotSame(hands.getLeft().getThumb().getTip(), hands.getLeft().getPinky().getTip());

        // An event sent from the component side reaches native asynchronously, so the test polls
        // events.
        components.handTracker.component.sendEvent(31100, 99L);
        VRHarness.await(5000, () -> !ShadowComponentBridge.events.isEmpty());
        assertEquals(31100, ShadowComponentBridge.events.get(0)[0]);

        // stop reaches the service on another thread, so the test waits for the recorded call.
        module.stop();
        VRHarness.await(5000, () -> components.calls.contains("handTracker.stop"));
        ComponentBridge bridge = ReflectionHelpers.getField(vr.vr, "mComponentBridge");
        // Waits until the gesture and profile modules also have non-zero native pointers. The
        // teardown then has three to free, and freed is expected to hold 1, 2 and 3.
        VRHarness.await(5000, () -> bridge.getHandGesturePtr() != 0 && bridge.getProfilePtr() != 0);
        ComponentBridge.HandTrackingJniModule tracking = bridge.getHandTracking();
        // Cleared so that only the frees caused by the activity teardown below are counted.
        ShadowComponentBridge.freed.clear();
        vr.controller.pause().stop().destroy();
        assertTrue(ShadowComponentBridge.freed.containsAll(Arrays.asList(1L, 2L, 3L)));

        // the closed bridge has ended the module's thread; the component closing later frees nothing
        assertFalse(ReflectionHelpers.<Lazy<HandlerThread>>getField(tracking, "mThread$delegate").getValue().isAlive());
        ShadowComponentBridge.freed.clear();
        // Completing the remote's closed future acts as the component closing after the bridge has
        // already shut down.
        tracking.getRemote().getClosed().complete(Unit.INSTANCE);
        assertTrue(ShadowComponentBridge.freed.isEmpty());
    }

    @Test
    public void handGesturesReachNative() throws Exception {
        ComponentServicesStandIn components = new ComponentServicesStandIn();
        VRHarness vr = launch(components);
        IComponentClient module = await(() -> ShadowComponentBridge.handGesture);
        // an event that arrives before native starts the module does not hold up the start
        ReflectionHelpers.<ComponentBridge>getField(vr.vr, "mComponentBridge").getGestureListener().onNotify(31000, 1L);
        // start runs on another thread with a 10-second limit. A start held up behind the early
        // event fails by timeout instead of hanging the test.
        assertTrue(CompletableFuture.supplyAsync(module::start).get(10, TimeUnit.SECONDS));
        // The assertions expect FIST to be read as the right hand, OK as the left, and 77 as the
        // timestamp.
        components.handGesture.writeGestures(GestureType.FIST.getValue(), GestureType.OK.getValue(), 77L);

        HandGestureState gestures = ExtKt.convertTo(RawHandGestureState.getRootAsRawHandGestureState(module.getBuffer()), (HandGestureState) null);
        assertEquals(GestureType.FIST, gestures.getRight());
        assertEquals(GestureType.OK, gestures.getLeft());
        assertEquals(77L, gestures.getTimestamp());
    }

    @Test
    public void deviceProfileAndHmdPoseAreRead() throws Exception {
        ComponentServicesStandIn components = new ComponentServicesStandIn();
        // Only hand tracking and passthrough image are turned on, so the expected DevProfile has
        // true in its first and third positions.
        components.devProfile.profile.setHasHandTracking(true);
        components.devProfile.profile.setHasPassthroughImage(true);
        VRHarness vr = launch(components);
        assertEquals(new com.htc.vr.DevProfile(true, false, true, false), await(() -> ShadowComponentBridge.profile));

        ComponentBridge bridge = ReflectionHelpers.getField(vr.vr, "mComponentBridge");
        // The HMD comes from the bridge's VR client and is acquired asynchronously; get blocks
        // until it is available.
        VRHmd hmd = bridge.getVrClient().getHmdManager().acquireFirstAsync().get();
        assertTrue(hmd.start());
        MotionTracking pose = new MotionTracking();
        pose.setPosition(new Vector3(0.1f, 1.6f, -0.2f));
        pose.setOrientation(new Quaternion(0f, 0.7071f, 0f, 0.7071f));
        pose.setTimestamp(555L);
        components.hmd.writePose(pose);

        MotionTracking read = new MotionTracking();
        assertTrue(hmd.getMotionTracking(read));
        // The pose is compared with equals, so position, orientation and timestamp must all come
        // back exactly as written.
        assertEquals(pose, read);
        hmd.stop();
        // This is checked without waiting, so hmd.stop must reach the service before it returns.
        assertTrue(components.calls.contains("hmd.stop"));
    }
}
