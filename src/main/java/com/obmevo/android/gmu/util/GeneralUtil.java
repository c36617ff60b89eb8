package com.obmevo.android.gmu.util;

public class GeneralUtil {

    ////////////////////////////
    ///////  UTILITIES  ///////
    ////////////////////////////

    public static boolean isInteger(String str) {
        // Null and empty strings return false before parsing.
        boolean nil = str == null;
        boolean empty = nil || str.isEmpty();

        if(empty || nil) {
            return false;
        }

        try {
            // Parsed only to validate. Out-of-range digits like "2147483648" also throw, giving
            // false.
            Integer.parseInt(str);
            return true;
        }
        catch (NumberFormatException nfe) {
            return false;
        }
    }

}
