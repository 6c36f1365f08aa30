package com.lorvidex.neurozoid;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String VERSION_NAME = "2.4.0";
    public final static int VERSION_CODE = 138;
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "remote";
    public final static String APPLICATION_ID = "com.lorvidex.neurozoid";
}
