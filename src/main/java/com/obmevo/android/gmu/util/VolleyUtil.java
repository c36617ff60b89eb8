/*
 * Clears the response cache of the shared Volley request queue obtained from MyVolley.
 */
package com.obmevo.android.gmu.util;

import com.android.volley.RequestQueue;
import com.obmevo.android.gmu.app.MyVolley;

public class VolleyUtil {


    //////////////////////////////////////////
    ///// VOLLEY GLOBAL CACHE OPERATIONS /////
    //////////////////////////////////////////

    public static void clearVolleyCache() {
        RequestQueue queue = MyVolley.getRequestQueue();
        // Later requests on that queue cannot be answered from cache.
        queue.getCache().clear();
    }



}
