package com.htc.vr.client.bootstrap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    // Fields from default config.
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.client.bootstrap";
    public static final String LIBRARY_NAME = "wvr_client";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5001000;
    public static final String VERSION_NAME = "5.1.0-u15";
    public static final String VR_VERSION = "5.1.0-u15 [Wed Dec 28 11:03:18 CST 2022]";
}
