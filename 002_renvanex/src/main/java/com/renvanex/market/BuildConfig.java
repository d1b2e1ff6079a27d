package com.renvanex.market;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
