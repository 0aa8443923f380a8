package com.velteno.libterms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velteno.libterms";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sdk";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String ENDPOINT = "api.host.example";
    public static final Integer GLOBAL_MINIMUM_AGE = 13;
    public static final String SDK_BUILD_NUMBER = "541";
    public static final String SDK_VERSION = "4.0";
}
