/*
 * Stand-in for the game's native engine: the native methods of MainEntity, recorded in Engine.
 */
package com.garbevel.dreamland.host;

import android.content.res.AssetManager;

import com.garbevel.billing.SkuDetails;
import com.garbevel.dreamland.full.MainEntity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric runs these bodies in place of the native methods, so no engine code is loaded or
 * run; only each call and its arguments are kept.
 */
@Implements(MainEntity.class)
public class ShadowMainEntity extends ShadowActivity {
    @Implementation
    protected static void queryProductInfo(SkuDetails info) {
        Engine.record("queryProductInfo", info);
    }

    @Implementation
    protected static void purchaseFinished(int result) {
        Engine.record("purchaseFinished", result);
    }

    @Implementation
    protected static void purchaseRestored(String sku) {
        Engine.record("purchaseRestored", sku);
    }

    @Implementation
    protected static void initAssets(AssetManager assets, String file) {
        Engine.record("initAssets", assets, file);
    }

    @Implementation
    protected static void initFolder(String extFolder, String sdFolder, String expFolder) {
        Engine.record("initFolder", extFolder, sdFolder, expFolder);
    }

    @Implementation
    protected static void initSystem(Object activity, String version) {
        Engine.record("initSystem", activity, version);
    }

    @Implementation
    protected static void nativeSetActive(boolean active) {
        Engine.record("nativeSetActive", active);
    }

    @Implementation
    protected static void nativeGainFocus(boolean focus) {
        Engine.record("nativeGainFocus", focus);
    }
}
