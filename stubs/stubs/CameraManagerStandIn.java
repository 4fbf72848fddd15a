// Stand-in for the runtime's camera manager and its camera: announces the camera to each listener
// as it registers, describes it, and keeps the surface the client wants its frames drawn into.
package stubs;

import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import com.htc.vr.VRCameraInfo;
import com.htc.vr.core.DeprecatedCameraInfo;
import com.htc.vr.core.IVRCamera;
import com.htc.vr.core.IVRCameraListener;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.ext.VRCameraInfoExtKt;

public class CameraManagerStandIn extends IVRCameraManager.Stub {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    public static final float[] INTRINSIC = {420f, 420f, 320f, 240f, 0f};

    public final Camera camera = new Camera();

    @Override
    public void registerCameraListener(IVRCameraListener listener) throws RemoteException {
        listener.onCameraAvailable(camera);
    }

    @Override
    public void unregisterCameraListener(IVRCameraListener listener) throws RemoteException {
        listener.onCameraUnavailable(camera);
    }

    public static class Camera extends IVRCamera.Stub {
        /** The surface the client registered for the camera's frames, or null. */
        public Surface imageSurface;

        @Override
        public Bundle getVRCameraInfo(IBinder token) {
            return new DeprecatedCameraInfo(1, ImageFormat.YUV_420_888, WIDTH, HEIGHT, WIDTH * HEIGHT * 3 / 2).toBundle();
        }

        @Override
        public Bundle getVRCameraInfo2(IBinder token) {
            VRCameraInfo info = new VRCameraInfo();
            info.setImgWidth(WIDTH);
            info.setImgHeight(HEIGHT);
            info.setImgSize(WIDTH * HEIGHT * 3 / 2);
            return VRCameraInfoExtKt.toBundle(info);
        }

        @Override
        public void registerImageUpdateSurface(IBinder token, Surface surface) {
            imageSurface = surface;
        }

        @Override
        public void unregisterImageUpdateSurface(IBinder token) {
            imageSurface = null;
        }

        @Override
        public float[] getStereoCameraIntrinsic(IBinder token) {
            return INTRINSIC.clone();
        }
    }
}
