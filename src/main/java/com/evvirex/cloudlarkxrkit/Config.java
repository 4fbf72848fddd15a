/*
 * Holds the streaming client settings as one mutable object with public fields, together with
 * their defaults, and loads and stores them in the private g_config shared preferences.
 * readFromCache builds a fresh instance and fills each field with the stored value or its default.
 * saveToCache writes the same set of fields back through apply. The QuickConfig methods copy one
 * of three preset groups (fast, normal, extreme) over the rendering and transport fields. They
 * leave ipd, room height, vibration, server address, ARQ and resend as they were.
 */
package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.content.SharedPreferences;

public final class Config {
    /**
     * These are the values stored in quickConfigLevel. Only Fast, Normal and Extreme have presets.
     * Manual and Auto only record the level.
     */
    public  static final int QuickConfigLevel_Manual = 0; //手动配置
    public  static final int QuickConfigLevel_Auto = 1; // 自动配置
    public  static final int QuickConfigLevel_Fast = 2; // 流畅优先
    public  static final int QuickConfigLevel_Normal = 3;// 默认配置，平衡
    public  static final int QuickConfigLevel_Extreme = 4;// 画质优先

    public static final boolean LK_CONFIG_DEFAULT_USE_H265 = true;
    public static final boolean LK_CONFIG_DEFAULT_USE_10BIT_ENCODER = true;
    public static final boolean LK_CONFIG_DEFAULT_REPORT_FEC_FAILED = false;
    /**
     * Serves both as the field default and as the fallback when coderate is missing. The normal
     * and extreme presets use this same value, and the fast preset uses 20000.
     */
    public static final int LK_CONFIG_DEFAULT_BITRATE = 60000;
    public static final int LK_CONFIG_DEFAULT_STREAM_TYPE = 0;//0:udp 1:tcp 2:Throttled Udp
    public static final float LK_CONFIG_DEFAULT_ROOM_HEIGHT = 0.0f;
    public static final float LK_CONFIG_DEFAULT_IPD = 0.064f; // 默认值 0.064m
    public static final boolean LK_CONFIG_DEFAULT_ENABLE_RESENT = true;

    /**
     * These are the values of streamType. Among the presets, only extreme uses KCP (3).
     */
    public static final int larkStreamType_UDP = 0;
    public static final int larkStreamType_TCP = 1;
    public static final int larkStreamType_THROTTLED_UDP = 2;
    public static final int larkStreamType_KCP = 3;


    /**
     * Bundles the fields that a preset overrides. Its field defaults differ from Config's own, but
     * each preset below sets every field through the constructor.
     */
    public static class QuickConfigGroup {
        public int quickConfigLevel = QuickConfigLevel_Manual; //0 manual，1 auto, 2 fast ,3 normal ,4 extreme
        public float resolutionScale = 1.0f;
        public int biteRate = LK_CONFIG_DEFAULT_BITRATE;
        public int streamType = larkStreamType_UDP; //0:udp 1:tcp 2:Throttled Udp
        public boolean useH265 =  false;
        public boolean use10BitEncoder = false;
        public boolean reportFecFailed = false;

        // useFoveated_rendering is not stored; QuickConfig always enables foveated rendering
        public QuickConfigGroup(int level,float resolutionScale, int biteRate, int streamType, boolean useFoveated_rendering,boolean useH265 , boolean use10BitEncoder, boolean reportFecFailed) {
            this.quickConfigLevel = level;
            this.resolutionScale = resolutionScale;
            this.biteRate = biteRate;
            this.streamType = streamType;
            this.useH265 = useH265;
            this.use10BitEncoder = use10BitEncoder;
            this.reportFecFailed = reportFecFailed;
        }
    }

    public static final int DEFAULT_SERVER_PORT = 8181;
    public static final String DEFAULT_SERVER_IP = "";
    public static final boolean DEFAULT_USE_FOVEATED_RENDERING = true;
    public static final boolean DEFAULT_USE_ARQ = false;
    public static final boolean DEFAULT_VIBRATOR = true;
    public static final float DEFAULT_RESOLUTION_SCALE = 1.0f;
    public static final int DEFAULT_QUICK_CONFIG_LEVEL = QuickConfigLevel_Normal;


    /**
     * Example: the fast preset gives scale 0.9, bitrate 20000, UDP, H.265 on, 10-bit off and FEC
     * failure reporting on. These presets are mutable statics shared by all configs. QuickConfig
     * copies values out of them, so changing a preset affects only later calls.
     */
    public static Config.QuickConfigGroup DEFALUT_QUICK_CONFIG_GROUP_FAST =  new QuickConfigGroup(QuickConfigLevel_Fast,0.9f,20000,larkStreamType_UDP,true,true,false,true);
    public static Config.QuickConfigGroup DEFALUT_QUICK_CONFIG_GROUP_NORMAL =  new QuickConfigGroup(QuickConfigLevel_Normal,1.0f,60000,larkStreamType_UDP,true,true,true,false);
    public static Config.QuickConfigGroup DEFALUT_QUICK_CONFIG_GROUP_EXTREME =  new QuickConfigGroup(QuickConfigLevel_Extreme,1.0f,60000,larkStreamType_KCP,true,false,true,false);

    /**
     * An exception during the reads stops the remaining ones and leaves those fields at their
     * defaults. One example is a key stored as a different type, which SharedPreferences reports
     * as ClassCastException. The partly filled object is still returned.
     */
    public static Config readFromCache(Context context){
        Config config = new Config();
        try {
            // The key strings must stay identical to those in saveToCache, including userArq,
            // useFovRending, use10bitEncode and coderate. If they differ, saved values are never
            // read back and the defaults are used instead.
            SharedPreferences pref = context.getSharedPreferences("g_config", Context.MODE_PRIVATE);
            config.ipd = pref.getFloat("ipd",LK_CONFIG_DEFAULT_IPD);
            config.roomHeight = pref.getFloat("roomHeight",LK_CONFIG_DEFAULT_ROOM_HEIGHT);
            config.biteRate = pref.getInt("coderate",LK_CONFIG_DEFAULT_BITRATE);
            config.vibrator = pref.getBoolean("vibrator", DEFAULT_VIBRATOR);

            config.serverIp = pref.getString("serverIP", DEFAULT_SERVER_IP);
            config.serverPort = pref.getInt("serverPort", DEFAULT_SERVER_PORT);
            config.useArq = pref.getBoolean("userArq", DEFAULT_USE_ARQ);
            config.quickConfigLevel = pref.getInt("quickConfigLevel",DEFAULT_QUICK_CONFIG_LEVEL);
            config.resulutionScale = pref.getFloat("resolutionScale",DEFAULT_RESOLUTION_SCALE);
            config.biteRate = pref.getInt("coderate",LK_CONFIG_DEFAULT_BITRATE);
            config.useFovRendering = pref.getBoolean("useFovRending",DEFAULT_USE_FOVEATED_RENDERING);
            config.streamType = pref.getInt("streamType",LK_CONFIG_DEFAULT_STREAM_TYPE);
            config.useH265 = pref.getBoolean("useH265",LK_CONFIG_DEFAULT_USE_H265);
            config.use10BitEncoder = pref.getBoolean("use10bitEncode",LK_CONFIG_DEFAULT_USE_10BIT_ENCODER);
            config.reportFecFailed = pref.getBoolean("reportFecFailed",LK_CONFIG_DEFAULT_REPORT_FEC_FAILED);
            config.enableResent = pref.getBoolean("enableResent",LK_CONFIG_DEFAULT_ENABLE_RESENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    public static void saveToCache(Context context, Config config) {
        SharedPreferences pref = context.getSharedPreferences("g_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putFloat("ipd", config.ipd);
        edit.putFloat("roomHeight", config.roomHeight);
        edit.putBoolean("vibrator",config.vibrator);
        edit.putString("serverIP",config.serverIp);
        edit.putInt("serverPort",config.serverPort);
        edit.putBoolean("userArq",config.useArq);
        edit.putInt("quickConfigLevel",config.quickConfigLevel);
        edit.putFloat("resolutionScale",config.resulutionScale);
        edit.putInt("coderate", config.biteRate);
        edit.putBoolean("useFovRending", config.useFovRendering);
        edit.putInt("streamType",config.streamType);
        edit.putBoolean("useH265",config.useH265);
        edit.putBoolean("use10bitEncode",config.use10BitEncoder);
        edit.putBoolean("reportFecFailed",config.reportFecFailed);
        edit.putBoolean("enableResent",config.enableResent);
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // readFromCache right after sees the new values, but the process can end before they reach
        // disk.
        edit.apply();
    }

    public void QuickConfig(Config.QuickConfigGroup quickConfigGroup){
        // Copies level, scale, bitrate, stream type, codec flags and FEC reporting from the group.
        // ipd, room height, vibration, server, ARQ and resend keep their current values.
        this.quickConfigLevel = quickConfigGroup.quickConfigLevel;
        this.resulutionScale = quickConfigGroup.resolutionScale;
        this.biteRate = quickConfigGroup.biteRate;
        this.streamType = quickConfigGroup.streamType;
        this.useFovRendering = DEFAULT_USE_FOVEATED_RENDERING;
        this.useH265 = quickConfigGroup.useH265;
        this.use10BitEncoder = quickConfigGroup.use10BitEncoder;
        this.reportFecFailed = quickConfigGroup.reportFecFailed;
    }

    public void QuickConfigWithDefaulSetup(int level){
        // Example: level 2 copies the fast preset, giving scale 0.9 and bitrate 20000. Level 0 or
        // 1, or any unlisted number, only sets quickConfigLevel and changes nothing else.
        switch (level){
            case QuickConfigLevel_Fast:
                QuickConfig(DEFALUT_QUICK_CONFIG_GROUP_FAST);
                break;
            case QuickConfigLevel_Normal:
                QuickConfig(DEFALUT_QUICK_CONFIG_GROUP_NORMAL);
                break;
            case QuickConfigLevel_Extreme:
                QuickConfig(DEFALUT_QUICK_CONFIG_GROUP_EXTREME);
                break;
            default:
                this.quickConfigLevel = level;
                break;
        }
    }

    /**
     * These initial values match what readFromCache returns for empty preferences, because both
     * use the same default constants.
     */
    public  float ipd = LK_CONFIG_DEFAULT_IPD;
    public float roomHeight = LK_CONFIG_DEFAULT_ROOM_HEIGHT;
    public boolean vibrator = DEFAULT_VIBRATOR;

    public String serverIp = DEFAULT_SERVER_IP;
    public int serverPort = DEFAULT_SERVER_PORT;
    public boolean useArq = DEFAULT_USE_ARQ;
    public int quickConfigLevel = DEFAULT_QUICK_CONFIG_LEVEL;
    public float resulutionScale = DEFAULT_RESOLUTION_SCALE;
    public int biteRate = LK_CONFIG_DEFAULT_BITRATE;
    public boolean useFovRendering = DEFAULT_USE_FOVEATED_RENDERING;
    public int streamType = LK_CONFIG_DEFAULT_STREAM_TYPE;//larkStreamType_UDP
    public boolean useH265 = LK_CONFIG_DEFAULT_USE_H265;
    public boolean use10BitEncoder = LK_CONFIG_DEFAULT_USE_10BIT_ENCODER;
    public boolean reportFecFailed = LK_CONFIG_DEFAULT_REPORT_FEC_FAILED;
    public boolean enableResent = LK_CONFIG_DEFAULT_ENABLE_RESENT;


    @Override
    public String toString() {
        // In this output enableResent is labelled resent.
        return "Config{" +
                "ipd=" + ipd +
                ", roomHeight=" + roomHeight +
                ", vibrator=" + vibrator +
                ", serverIp='" + serverIp + '\'' +
                ", serverPort=" + serverPort +
                ", useArq=" + useArq +
                ", quickConfigLevel=" + quickConfigLevel +
                ", resulutionScale=" + resulutionScale +
                ", biteRate=" + biteRate +
                ", useFovRendering=" + useFovRendering +
                ", streamType=" + streamType +
                ", useH265=" + useH265 +
                ", use10BitEncoder=" + use10BitEncoder +
                ", reportFecFailed=" + reportFecFailed +
                ", resent=" + enableResent +
                '}';
    }
}
