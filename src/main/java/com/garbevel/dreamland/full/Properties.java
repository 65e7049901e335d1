package com.garbevel.dreamland.full;

/**
 * Keys of the app. The project holds none: the maker's Google Play licence key (base64, from the
 * Play Console) goes in PUBLIC_KEY.
 */
public class Properties {
    private static final String PUBLIC_KEY = "";

    public static String getPublicKey() {
        return PUBLIC_KEY;
    }
}
