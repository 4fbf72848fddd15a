/*
 * The constructor reads the zip stream to its end, stores each file entry's bytes under the entry
 * name and skips directory entries. The stream given in is closed when reading ends or fails. A
 * name that appears twice keeps the bytes of the later entry.
 */
package com.htc.vr.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a whole zip stream (a controller model package) into entry name to bytes.
 */
public class ZipFileUtils {
    public HashMap<String, byte[]> fileMap = new HashMap<>();

    public ZipFileUtils(InputStream inputStream) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            // Reused for every entry; each entry gets its own output stream.
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                // read returns -1 at the end of the current entry, which ends this loop;
                // getNextEntry then moves to the next entry.
                while ((n = zip.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // The key keeps the full path inside the archive, such as "models/a.obj".
                fileMap.put(entry.getName(), out.toByteArray());
            }
        }
    }
}
