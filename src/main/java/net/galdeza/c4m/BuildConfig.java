package net.galdeza.c4m;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
