/*
 * Builds the shared request queue once, as the process starts, before any activity or fragment
 * asks for it.
 */
package com.obmevo.android.gmu.app;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MyVolley.init(this);
    }
}
