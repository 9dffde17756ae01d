package com.fenlelio.vwa;

/**
 * RegionConstant - Application level constants (static).
 */

public class RegionConstant {
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    // Search area sizes (miles).
    public static final String NARROW_SEARCH   = "30";
    /**
     * Sizes are strings that must parse as doubles where used; MenuBaseActivity falls back to 150
     * when NARROW_SEARCH does not.
     */
    public static final String REGIONAL_SEARCH = "60";
    public static final String WIDE_SEARCH     = "200";

    // Lat/long anchor point of the region
    public static double       LATITUDE        = 47.620494;
    /**
     * Not final, so the anchor can be changed at runtime.
     */
    public static double       LONGITUDE       = -122.3492783;
    public static boolean      UNITS_IN_MILES  = true;
    public static final float  ZOOM_LEVEL      = 11.0f;

    public static final Double ATTRACTION_DISTANCE_LIMIT = 500.0;

    // Limits for GPS counts when run in hi- and low-power modes
    public static final int    HI_POWER_COUNT_LIMIT   = 8;
    public static final int    LO_POWER_COUNT_LIMIT   = 10;

    private static int secondTick  = 1000;    // milliseconds

    /**
     * secondTick is declared above these, so it is already 1000 here. For example,
     * LO_POWER_RUNTIME = 4 * 60 * 1000 = 240000 ms.
     */
    public static final int    LO_POWER_UPDATE_INTERVAL    = 10 * secondTick;
    public static final int    LO_POWER_FAST_INTERVAL      = 5 * secondTick;
    public static final int    LO_POWER_RUNTIME            = 4 * 60 * secondTick;

    public static final int    HI_POWER_UPDATE_INTERVAL    = 15 * secondTick;
    public static final int    HI_POWER_FAST_INTERVAL      = 15 * secondTick;
    public static final int    HI_POWER_RUNTIME            = 2 * 60 * secondTick;


    /**
     * Private constructor prevents instantiation
     *
     * @exception UnsupportedOperationException - This class is non-instantiable
     */
    private RegionConstant() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }


}
