package com.melrolia.cloudagent.sugarsync;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
