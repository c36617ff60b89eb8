/*
 * Builds and starts the one Volley queue, with a disk cache in a "volley" folder under the app's
 * cache directory, and hands it to every screen that makes a request.
 */
package com.obmevo.android.gmu.app;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the app's one request queue. MyApplication sets it up when the app starts.
 */
public class MyVolley {
    /**
     * Null until init runs, then shared by every caller for the life of the process.
     */
    private static RequestQueue mRequestQueue;

    private MyVolley() {
    }

    /**
     * Package-private, so only classes in this package, here MyApplication, can build the queue;
     * start launches its cache and network threads.
     */
    static void init(Context context) {
        // HttpURLConnection for every request, with the response cache in the app's cache folder
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static RequestQueue getRequestQueue() {
        // Fails loudly rather than returning null when called before init.
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }
}
