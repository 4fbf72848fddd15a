// Stand-in for the native decoder library behind MediaCodecHelper: records each frame forwarded to it.
package stubs;

import android.graphics.SurfaceTexture;

import com.jalnozo.CloudXRClient.MediaCodecHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(MediaCodecHelper.class)
public class ShadowMediaCodecHelper {
    public static final List<Object[]> frames = new ArrayList<>();

    @Implementation
    protected static void _onFrameAvailable(long codec, SurfaceTexture surfaceTexture) {
        frames.add(new Object[] {codec, surfaceTexture});
    }
}
