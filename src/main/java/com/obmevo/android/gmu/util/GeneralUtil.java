/*
 * Checks whether a string parses as a base-10 Java int.
 */
package com.obmevo.android.gmu.util;

public class GeneralUtil {

    ////////////////////////////
    ///////  UTILITIES  ///////
    ////////////////////////////

    public static boolean isInteger(String str) {
        // Null and empty strings return false before parsing is tried.
        if(str == null || str.isEmpty()) {
            return false;
        }

        try {
            // Out-of-range values such as 2147483648 throw here and report false.
            Integer.parseInt(str);
            return true;
        }
        catch (NumberFormatException nfe) {
            return false;
        }
    }

}
