package com.yw.deest;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
