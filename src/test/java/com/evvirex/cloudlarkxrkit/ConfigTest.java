/*
 * Robolectric tests of Config. saveToCache followed by readFromCache is checked to reproduce every
 * field, compared through toString. An empty cache is checked to give the defaults of new
 * Config(). QuickConfigWithDefaulSetup is checked to apply its presets and to record an unknown
 * level without changing other fields.
 */
package com.evvirex.cloudlarkxrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedSettingsAreReadBack() {
        Config config = new Config();
        config.serverIp = "127.0.0.1";
        config.serverPort = 8181;
        config.ipd = 0.07f;
        config.useArq = true;
        // The Extreme preset is applied before saving, so the round trip also covers the values it
        // sets.
        config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Extreme);
        Config.saveToCache(context, config);

        Config read = Config.readFromCache(context);
        assertEquals(config.toString(), read.toString());
        assertEquals(Config.QuickConfigLevel_Extreme, read.quickConfigLevel);
        // After the Extreme preset, the stream type is expected to be KCP with H.265 off, while
        // the useArq set above stays true.
        assertEquals(Config.larkStreamType_KCP, read.streamType);
        assertFalse(read.useH265);
        assertTrue(read.useArq);
    }

    @Test
    public void defaultsWhenNothingIsStored() {
        // Robolectric gives each test a fresh application, so the cache starts empty here whatever
        // other tests saved.
        assertEquals(new Config().toString(), Config.readFromCache(context).toString());
    }

    @Test
    public void quickConfigPresetsKeepFoveatedRenderingOn() {
        Config config = new Config();
        config.useFovRendering = false;
        // The Fast preset is expected to set scale 0.9, biteRate 20000 and 8-bit encoding, and to
        // turn foveated rendering back on after it was set false.
        config.QuickConfigWithDefaulSetup(Config.QuickConfigLevel_Fast);
        assertEquals(0.9f, config.resulutionScale, 0f);
        assertEquals(20000, config.biteRate);
        assertFalse(config.use10BitEncoder);
        assertTrue(config.useFovRendering);

        int bitrate = config.biteRate;
        // Level 99 matches no preset; the level is recorded, but biteRate keeps the Fast value.
        config.QuickConfigWithDefaulSetup(99);
        assertEquals(99, config.quickConfigLevel);
        assertEquals(bitrate, config.biteRate);
    }
}
