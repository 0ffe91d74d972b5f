package com.telratia.itzme;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
