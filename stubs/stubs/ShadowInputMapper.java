// Stand-in for the native runtime's input mapping tables: records the table each device type got.
package stubs;

import com.htc.vr.core.InputAttribute;
import com.htc.vr.core.InputMapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(InputMapper.class)
public class ShadowInputMapper {
    /** Device type to its current table of (device input, app input) pairs. */
    public static final Map<Integer, InputAttribute[][]> tables = new HashMap<>();
    /** The device types whose tables native was told to clear, in order. */
    public static final List<Integer> cleared = new ArrayList<>();

    public static void reset() {
        tables.clear();
        cleared.clear();
    }

    @Implementation
    protected static synchronized void nativeSet(int type, InputAttribute[][] table) {
        tables.put(type, table);
    }

    @Implementation
    protected static synchronized void nativeClear(int type) {
        cleared.add(type);
        tables.remove(type);
    }
}
