// Stand-in for the runtime's asset manager: lists and opens the files it holds by path.
package stubs;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.htc.vr.core.IVRAssetManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

public class AssetManagerStandIn extends IVRAssetManager.Stub {
    /** The runtime's client plugin: not a dex a JVM can load. */
    public static final String PLUGIN_DEX = "dex/vr.plugin.client.dex";
    public final Map<String, byte[]> files = new LinkedHashMap<>();

    public AssetManagerStandIn() {
        files.put(PLUGIN_DEX, "dex\n035\0 input mapper plugin".getBytes(StandardCharsets.US_ASCII));
        files.put("controller/config.json", "{\"model\":\"controller\"}".getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public String[] list(String path) {
        String prefix = path.isEmpty() ? "" : path + "/";
        TreeSet<String> names = new TreeSet<>();
        for (String name : files.keySet()) {
            if (name.startsWith(prefix)) {
                names.add(name.substring(prefix.length()).split("/")[0]);
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public AssetFileDescriptor open(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) {
            return null;
        }
        try {
            File file = File.createTempFile("asset", null, RuntimeEnvironment.getApplication().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }
}
