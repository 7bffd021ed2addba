package com.telnonix.EVLocSys;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
