/*
 * Exercises methods that only native code calls by invoking them through reflection with upCall,
 * some of them on the harness's native thread. It covers launching and shutting down device plugin
 * services, handing out runtime connections, and serving runtime assets and plugin dex files. It
 * also covers mapping an app's input request onto attached controllers as devices come, go and
 * swap roles. Mapping results are read from the tables that ShadowInputMapper records for each
 * controller role.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.InputAttribute;
import com.htc.vr.core.NopInputMapper;
import com.htc.vr.core.VRAssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import stubs.AssetManagerStandIn;
import stubs.DevicePluginStandIn;
import stubs.ShadowInputMapper;
import stubs.ShadowInputRuntime;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class RuntimeUpCallsTest {
    /** Calls a method that only native code calls, as native code does. */
    static Object upCall(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method, called with a null receiver; any other target is
        // used as the instance.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Only the type's own declared methods are searched. The first one with the right name and
        // argument count wins, so overloads with the same count are not told apart.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        // No match is a test error rather than a silent null.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void nativeGetsDeviceServerAndRuntimeConnections() throws Exception {
        VRHarness vr = new VRHarness().launch();
        String plugin = "com.htc.vr.device.controller";
        DevicePluginStandIn device = new DevicePluginStandIn();
        StandIns.bind(shadowOf(RuntimeEnvironment.getApplication()), plugin, DevicePluginStandIn.SERVICE_CLASS, device);

        Object fd = vr.onNativeThread(() -> upCall(VRCoreBridge.class, "launchServer", plugin));
        // Each launch returns the next descriptor the plugin handed out, in order.
        assertEquals(device.handedOut.get(0), fd);
        Object again = vr.onNativeThread(() -> upCall(VRCoreBridge.class, "launchServer", plugin));
        assertEquals(device.handedOut.get(1), again);

        int unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size();
        // Two launches were made, so the first shutdown leaves the binding in place and the second
        // unbinds exactly one connection.
        upCall(VRCoreBridge.class, "shutdownServer", plugin);
        assertEquals(unbound, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        upCall(VRCoreBridge.class, "shutdownServer", plugin);
        assertEquals(unbound + 1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

        Object connection = vr.onNativeThread(() -> upCall(VRCoreBridge.class, "makeConnection"));
        assertEquals(vr.standIns.vrService.api1.connections.get(0), connection);
    }

    @Test
    public void runtimeAssetsAndPluginDexAreLoaded() throws Exception {
        ShadowLog.clear();
        VRHarness vr = new VRHarness();
        AssetManagerStandIn served = new AssetManagerStandIn();
        // The asset manager is swapped before launch so the context wraps this one.
        vr.standIns.vrService.api1.assetManager = served;
        vr.launch();
        VRAndroidContext context = ReflectionHelpers.getField(vr.vr, "mVRContext");
        VRAssetManager assets = context.getAssetManager();
        // Listing the root, listing a folder and reading a file all reach the served files.
        assertArrayEquals(new String[] {"controller", "dex"}, assets.list(""));
        assertArrayEquals(new String[] {"config.json"}, assets.list("controller"));
        assertArrayEquals(served.files.get("controller/config.json"), assets.open("controller/config.json").readAllBytes());

        // Loading the plugin dex copies it byte for byte into the app's files directory.
        assertNotNull(context.getDexManager().load(AssetManagerStandIn.PLUGIN_DEX));
        File copied = new File(vr.activity.getFilesDir(), AssetManagerStandIn.PLUGIN_DEX);
        assertArrayEquals(served.files.get(AssetManagerStandIn.PLUGIN_DEX), Files.readAllBytes(copied.toPath()));
        // the plugin is no dex a JVM can run: the failure is logged and the default mapper stays
        assertTrue(ReflectionHelpers.getField(vr.vr, "mInputMapper") instanceof NopInputMapper);
        assertTrue(ShadowLog.getLogsForTag("VRCORE_VR").stream().anyMatch(log -> log.msg.contains("failed to load input mapping plugin")));
    }

    static Map<Integer, Integer> table(int type) {
        // Keying a TreeMap by the first attribute's id makes the comparison independent of
        // recording order; a later pair with the same key replaces an earlier one.
        Map<Integer, Integer> table = new TreeMap<>();
        for (InputAttribute[] pair : ShadowInputMapper.tables.get(type)) {
            table.put(pair[0].getId(), pair[1].getId());
        }
        return table;
    }

    @Test
    public void inputRequestIsMappedOntoTheControllerForNative() throws Exception {
        VRHarness vr = new VRHarness();
        int right = 2;
        // a right controller with grip, touchpad (2-D) and trigger, but no digital trigger
        DeviceInformation controller = new DeviceInformation(7, right, (1 << 2) | (1 << 16) | (1 << 17), 1 << 16, (1 << 16) | (1 << 17));
        // The device list is set before launch so the runtime sees the controller at start.
        ShadowInputRuntime.devices = new DeviceInformation[] {controller};
        vr.launch();

        Object extension = ShadowInputRuntime.extensionFunc;
        assertEquals(0, upCall(extension, "init", 1));
        InputAttribute[] request = {
                new InputAttribute(9, 1, 0), new InputAttribute(16, 7, 1), new InputAttribute(2, 1, 0)};
        // The request names ids 9, 16 and 2. Ids 2 and 16 are in the controller's mask and pair
        // with themselves; 9 is not, so it is paired with the controller's 17.
        upCall(extension, "setInputRequest", right, request);

        Map<Integer, Integer> expected = new TreeMap<>();
        expected.put(2, 2);
        expected.put(16, 16);
        expected.put(17, 9);
        assertEquals(expected, table(right));

        // Event 101 for the controller clears the right-hand table; event 100 rebuilds the same
        // mapping without a new request.
        upCall(ShadowInputRuntime.coreEvent, "onDeviceEvent", 101, controller);
        assertEquals(Arrays.asList(right), ShadowInputMapper.cleared);
        upCall(ShadowInputRuntime.coreEvent, "onDeviceEvent", 100, controller);
        assertEquals(expected, table(right));
    }

    @Test
    public void swappedControllersKeepBothCapabilities() throws Exception {
        VRHarness vr = new VRHarness();
        int right = 2, left = 3;
        InputAttribute[] request = {new InputAttribute(2, 1, 0)};
        // Controller 7 starts as right and 8 as left, each with only bit 2; the request is made
        // for left only.
        ShadowInputRuntime.devices = new DeviceInformation[] {new DeviceInformation(7, right, 1 << 2, 0, 0), new DeviceInformation(8, left, 1 << 2, 0, 0)};
        vr.launch();
        Object extension = ShadowInputRuntime.extensionFunc;
        upCall(extension, "init", 1);
        upCall(extension, "setInputRequest", left, request);
        // the controllers swap roles twice: the one request follows its controller each time, and
        // the hand without a request keeps the controller that is still attached
        for (int hand : new int[] {right, left}) {
            DeviceInformation[] now = ShadowInputRuntime.devices;
            ShadowInputRuntime.devices = new DeviceInformation[] {
                    new DeviceInformation(now[1].getId(), right, 1 << 2, 0, 0), new DeviceInformation(now[0].getId(), left, 1 << 2, 0, 0)};
            // Clearing the recorded tables each round lets containsKey show which role event 108
            // rebuilt.
            ShadowInputMapper.reset();
            upCall(ShadowInputRuntime.coreEvent, "onDeviceEvent", 108, now[0]);
            assertTrue(ShadowInputMapper.tables.containsKey(hand));
        }
        // A right-hand request made after the swaps still gets a table.
        upCall(extension, "setInputRequest", right, request);
        assertTrue(ShadowInputMapper.tables.containsKey(right));
    }
}
