package com.obmevo.android.gmu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
