package com.htc.vr.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BUILD_TYPE = "release";    public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.core";    /**
     * @deprecated Use
     * {@link #LIBRARY_PACKAGE_NAME}
     * instead
     */
    @Deprecated public static final String APPLICATION_ID = "com.htc.vr.core";
    public static final int VERSION_CODE = 3001094;
    public static final String VERSION_NAME = "3.1.94";    public static final String FLAVOR = "";    public static final String VR_VERSION = "3.1.94 [Wed Mar 25 09:03:34 CST 2020]";    public static final String LIBRARY_NAME = "common.core";


}
