/*
 * Writes one info log line under the tag "dreamland" for each activity lifecycle step it is told
 * of and for each purchase outcome. The instance methods label their lines with the activity name
 * taken at construction; trackPurchase is static.
 */
package com.garbevel.dreamland.full;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Records the session and purchase events of the game in the log under the tag "dreamland".
 */
public class Analytics {

    public enum PurchaseResult { Purchased, Cancelled, Error }

    /**
     * The class name relative to the package, kept so that later lines need no activity. The tests
     * match lines such as "analytics session start: MainEntity".
     */
    private final String mName;

    public Analytics(Activity activity) {
        mName = activity.getLocalClassName();
    }

    public void onStart() {
        Log.i("dreamland", "analytics session start: " + mName);
    }

    public void onResume() {
        Log.i("dreamland", "analytics resume: " + mName);
    }

    public void onPause() {
        Log.i("dreamland", "analytics pause: " + mName);
    }

    public void onStop() {
        Log.i("dreamland", "analytics session end: " + mName);
    }

    public void onDestroy() {
        Log.i("dreamland", "analytics destroy: " + mName);
    }

    /**
     * Only the two codes are logged; the data intent is never read.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("dreamland", "analytics activity result: " + requestCode + " " + resultCode);
    }

    /**
     * Static, so it needs no Analytics instance; the result prints by its constant name, e.g.
     * "revenue: 0.99 result: Cancelled".
     */
    public static void trackPurchase(String sku, double revenue, PurchaseResult result) {
        Log.i("dreamland", "analytics purchase: " + sku + " revenue: " + revenue + " result: " + result);
    }
}
