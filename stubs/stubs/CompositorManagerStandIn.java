// Stand-in for the runtime's compositor manager and its compositor: announces the compositor to
// each subscribed listener, takes the client's layers and hands each a surface to render into.
package stubs;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import com.htc.vr.core.IVRCompositor;
import com.htc.vr.core.IVRCompositorLayer;
import com.htc.vr.core.IVRCompositorListener;
import com.htc.vr.core.IVRCompositorManager;

import java.util.ArrayList;
import java.util.List;

public class CompositorManagerStandIn extends IVRCompositorManager.Stub {
    public static final int EYE_WIDTH = 1024;
    public static final int EYE_HEIGHT = 1024;

    public final Compositor compositor = new Compositor();
    public final List<IVRCompositorListener> listeners = new ArrayList<>();

    static Bundle info() {
        Bundle info = new Bundle();
        info.putInt("displayWidth", EYE_WIDTH * 2);
        info.putInt("displayHeight", EYE_HEIGHT);
        info.putFloat("displayRefreshRate", 75f);
        info.putInt("eyeWidth", EYE_WIDTH);
        info.putInt("eyeHeight", EYE_HEIGHT);
        return info;
    }

    @Override
    public void registerCompositor(IVRCompositor compositor, Bundle info) {
    }

    @Override
    public void unregisterCompositor(IVRCompositor compositor) {
    }

    @Override
    public synchronized void subscribeListener(IVRCompositorListener listener) throws RemoteException {
        listeners.add(listener);
        listener.compositorAvailable(compositor, info());
    }

    @Override
    public synchronized void unsubscribeListener(IVRCompositorListener listener) {
        listeners.remove(listener);
    }

    /** The compositor goes away: its layers lose their surfaces, then the listeners are told. */
    public synchronized void unavailable() throws RemoteException {
        for (IVRCompositorLayer layer : new ArrayList<>(compositor.layers)) {
            layer.surfaceDestroyed();
        }
        for (IVRCompositorListener listener : listeners) {
            listener.compositorUnavailable(compositor);
        }
    }

    public static class Compositor extends IVRCompositor.Stub {
        public final List<IVRCompositorLayer> layers = new ArrayList<>();
        /** Each registered layer's {width, height, config}. */
        public final List<Object[]> layerSpecs = new ArrayList<>();

        @Override
        public void registerOutputSurface(IBinder token, Surface surface, int width, int height) {
        }

        @Override
        public void unregisterOutputSurface(IBinder token) {
        }

        @Override
        public void registerLayer(IVRCompositorLayer layer, int width, int height, int order, Bundle config) throws RemoteException {
            layers.add(layer);
            layerSpecs.add(new Object[] {width, height, config});
            layer.surfaceCreated(new Surface(new SurfaceTexture(layers.size())));
        }

        @Override
        public void unregisterLayer(IVRCompositorLayer layer) {
            layers.remove(layer);
        }
    }
}
