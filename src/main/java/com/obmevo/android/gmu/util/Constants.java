/*
 * Holds the two agency identifiers used for NextBus API requests.
 */
package com.obmevo.android.gmu.util;

public class Constants {

    /** For NextBus API */
    public static final String NEXTBUS_AGENCY = "gmu";
    public static final String NEXTBUS_RAIL_AGENCY = "lametro-rail";

}
