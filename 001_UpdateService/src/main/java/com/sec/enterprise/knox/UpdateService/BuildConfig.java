package com.sec.enterprise.knox.UpdateService;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
