// Stand-in for the runtime's component services, handed out by its service manager: hand tracking
// and hand gestures (started per client, frames written into shared memory), the device profile
// and the HMD's motion tracking. Frames are FlatBuffers written as the runtime writes them.
package stubs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.google.flatbuffers.FlatBufferBuilder;
import com.htc.vr.ExtKt;
import com.htc.vr.MotionTracking;
import com.htc.vr.component.IVRDevProfile;
import com.htc.vr.component.IVRHmd;
import com.htc.vr.core.IVRHandGestureManager;
import com.htc.vr.core.IVRHandTrackerManager;
import com.htc.vr.core.IVRServiceManager;
import com.htc.vr.core.jni.LockFreeBuffer;
import com.htc.vr.core.jni.SharedMemory;
import com.htc.vr.fbs.RawHand;
import com.htc.vr.fbs.RawHandGestureState;
import com.htc.vr.fbs.RawHandTracking;
import com.htc.vr.fbs.RawQuaternion;
import com.htc.vr.fbs.RawVector3;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentServicesStandIn extends IVRServiceManager.Stub {
    public static final int SECTION_SIZE = 4096;

    public final HandTracker handTracker = new HandTracker();
    public final HandGesture handGesture = new HandGesture();
    public final DevProfile devProfile = new DevProfile();
    public final Hmd hmd = new Hmd();
    /** Every call of the services, in order, as "service.call". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final Map<String, IBinder> mServices = new ConcurrentHashMap<>();

    public ComponentServicesStandIn() {
        mServices.put(IVRHandTrackerManager.class.getCanonicalName(), handTracker);
        mServices.put(IVRHandGestureManager.class.getCanonicalName(), handGesture);
        mServices.put(IVRDevProfile.class.getCanonicalName(), devProfile);
        mServices.put(IVRHmd.class.getCanonicalName(), hmd);
    }

    @Override
    public IBinder acquireService(String interfaceName) {
        calls.add("acquire " + interfaceName);
        return mServices.get(interfaceName);
    }

    @Override
    public void releaseService(IBinder binder) {
        calls.add("release " + binder.getClass().getSimpleName());
    }

    /** One frame in shared memory: section 0 holds the latest FlatBuffer. */
    public static class Frames {
        private final LockFreeBuffer mBuffer = LockFreeBuffer.Companion.create(
                SharedMemory.Companion.create((int) LockFreeBuffer.Companion.calculateSize(SECTION_SIZE), null), SECTION_SIZE);
        private final LockFreeBuffer.Snapshot mWriter = mBuffer.createSnapshot(0);

        public synchronized void write(FlatBufferBuilder builder) {
            byte[] frame = builder.sizedByteArray();
            mWriter.getByteBuffer().clear();
            mWriter.getByteBuffer().put(frame);
            mWriter.commit();
        }

        Bundle toBundle() {
            return mBuffer.toBundle();
        }
    }

    /** Keeps the started clients and their receivers; events go to each receiver. */
    public abstract class Component {
        final Frames frames = new Frames();
        final Map<IBinder, ResultReceiver> clients = new ConcurrentHashMap<>();

        boolean start(String name, IBinder client, ResultReceiver receiver) {
            calls.add(name + ".start");
            clients.put(client, receiver);
            return true;
        }

        void stop(String name, IBinder client) {
            calls.add(name + ".stop");
            clients.remove(client);
        }

        /** Sends an event to every started client, as ResultConstant.notify. */
        public void sendEvent(int event, long timestamp) {
            Bundle data = new Bundle();
            data.putInt("event", event);
            data.putLong("timestamp", timestamp);
            for (ResultReceiver receiver : clients.values()) {
                receiver.send(1, data);
            }
        }
    }

    public class HandTracker extends IVRHandTrackerManager.Stub {
        public final Component component = new Component() {};

        @Override
        public boolean start(IBinder client, Bundle config, ResultReceiver receiver) {
            return component.start("handTracker", client, receiver);
        }

        @Override
        public void stop(IBinder client) {
            component.stop("handTracker", client);
        }

        @Override
        public Bundle getLockFreeBuffer(IBinder client) {
            return component.frames.toBundle();
        }

        /** Writes a frame whose bone i of each hand is at (i, 2i, -i), right hand shifted by 100. */
        public void writeBones(long timestamp) {
            FlatBufferBuilder builder = new FlatBufferBuilder();
            int right = hand(builder, 100);
            int left = hand(builder, 0);
            builder.finish(RawHandTracking.createRawHandTracking(builder, right, left, timestamp));
            component.frames.write(builder);
        }

        private int hand(FlatBufferBuilder builder, float shift) {
            RawHand.startBonesVector(builder, 20);
            for (int bone = 19; bone >= 0; bone--) {
                RawVector3.createRawVector3(builder, shift + bone, 2 * bone, -bone);
            }
            int bones = builder.endVector();
            RawHand.startRawHand(builder);
            RawHand.addBones(builder, bones);
            RawHand.addOrientation(builder, RawQuaternion.createRawQuaternion(builder, 0, 0, 0, 1));
            return RawHand.endRawHand(builder);
        }
    }

    public class HandGesture extends IVRHandGestureManager.Stub {
        public final Component component = new Component() {};

        @Override
        public boolean start(IBinder client, Bundle config, ResultReceiver receiver) {
            return component.start("handGesture", client, receiver);
        }

        @Override
        public void stop(IBinder client) {
            component.stop("handGesture", client);
        }

        @Override
        public Bundle getLockFreeBuffer(IBinder client) {
            return component.frames.toBundle();
        }

        public void writeGestures(int right, int left, long timestamp) {
            FlatBufferBuilder builder = new FlatBufferBuilder();
            builder.finish(RawHandGestureState.createRawHandGestureState(builder, right, left, timestamp));
            component.frames.write(builder);
        }
    }

    public class DevProfile extends IVRDevProfile.Stub {
        public final com.htc.vr.DevProfile profile = new com.htc.vr.DevProfile(false, false, false, false);

        @Override
        public Bundle load() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("hasPassthroughImage", profile.getHasPassthroughImage());
            bundle.putBoolean("hasPassthroughOverlay", profile.getHasPassthroughOverlay());
            bundle.putBoolean("hasHandTracking", profile.getHasHandTracking());
            bundle.putBoolean("hasHandGesture", profile.getHasHandGesture());
            return bundle;
        }
    }

    public class Hmd extends IVRHmd.Stub {
        public final Frames frames = new Frames();

        @Override
        public Bundle getLockFreeBuffer() {
            return frames.toBundle();
        }

        @Override
        public boolean start(IBinder token) {
            calls.add("hmd.start");
            return true;
        }

        @Override
        public void stop(IBinder token) {
            calls.add("hmd.stop");
        }

        /** Writes the pose as the runtime does, through MotionTracking's own writer. */
        public void writePose(MotionTracking pose) {
            FlatBufferBuilder builder = new FlatBufferBuilder();
            builder.finish(ExtKt.writeRaw(pose, builder));
            frames.write(builder);
        }
    }
}
