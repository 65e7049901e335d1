/*
 * Stand-in for the APK expansion downloader library's download service. Before any download it
 * asks Google Play's licence server; that server's stand-in here always refuses, so the service
 * reports the unlicensed failure to its clients and stops.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    public static final String ACTION_STATE = "com.google.android.vending.expansion.downloader.STATE";
    public static final String EXTRA_STATE = "state";

    /**
     * The app's licence key (base64) that the licence server's answer is checked with.
     */
    public abstract String getPublicKey();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isLicensed(getPublicKey())) {
            sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName())
                    .putExtra(EXTRA_STATE, IDownloaderClient.STATE_FAILED_UNLICENSED));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The licence server's stand-in: it refuses every app and key.
     */
    private boolean isLicensed(String publicKey) {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
