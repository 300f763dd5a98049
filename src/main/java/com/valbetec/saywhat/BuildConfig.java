package com.valbetec.saywhat;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
