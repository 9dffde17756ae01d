package com.fenlelio.vwa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.fenlelio.vwa";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "visitWa";
    public final static int VERSION_CODE = 456;
    public final static String VERSION_NAME = "4.1.4";

	// booleans from productFlavors
	public static final boolean LOCATION_WATCHDOG = false;
	public static final boolean RUN_ON_EMULATOR = false;
	public static final boolean SHOW_GPS = false;
	public static final boolean SUBMIT_BY_EMAIL = false;
	public static final boolean UDP_ECHO = false;
	public static final boolean USE_MOCK_GPS = false;
}
