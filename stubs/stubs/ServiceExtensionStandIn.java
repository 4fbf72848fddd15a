// Stand-in for the runtime service's extension: serves each controller's model package, a zip file
// of its own holding the controller's model.
package stubs;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.htc.vr.core.IVRServiceExtension_api1;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServiceExtensionStandIn extends IVRServiceExtension_api1.Stub {
    /** The model file inside the package of the given controller. */
    public static byte[] model(int controller) {
        return ("o controller_" + controller + "\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public AssetFileDescriptor getControllerModelFileDescriptor(int controller) {
        try {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "controller_" + controller + ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                zip.putNextEntry(new ZipEntry("controller.obj"));
                zip.write(model(controller));
                zip.closeEntry();
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        } catch (IOException e) {
            return null;
        }
    }
}
