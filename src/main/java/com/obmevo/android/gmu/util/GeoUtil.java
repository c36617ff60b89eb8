package com.obmevo.android.gmu.util;

import android.location.Location;

public class GeoUtil {

    ///////////////////////////////
    //// GEO LOCATION UTILITES ////
    ///////////////////////////////

    public static double calcDistance(Location db_loc, Location user_loc){
        // distanceTo returns meters, converted here to miles

        double meters;
        double distance;

        meters = db_loc.distanceTo(user_loc);

        // One mile is 1609.344 meters, so 1609.344 * 0.00062137119 is about 1.0 mile.
        distance = meters * 0.00062137119;

        return distance;
    }

}
