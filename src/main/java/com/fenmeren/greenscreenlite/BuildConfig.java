package com.fenmeren.greenscreenlite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
