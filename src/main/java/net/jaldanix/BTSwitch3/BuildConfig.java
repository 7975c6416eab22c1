package net.jaldanix.BTSwitch3;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
