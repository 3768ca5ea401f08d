package com.cyvevex.digipass.sdk.utils.utilities;

public class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.cyvevex.digipass.sdk.utils.utilities";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Android";
}
