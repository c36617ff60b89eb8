/*
 * Defines two string constants labelling a transit type as rail or bus.
 */
package com.obmevo.android.gmu.util;

public class Globals {

    public static final String TYPE_TRAIN = "RAIL";
    public static final String TYPE_BUS = "BUS";

}
