/*
 * Stand-in for the APK expansion downloader library: starts the download service and connects
 * clients to the states it reports (broadcasts within the app instead of the library's
 * messengers).
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * Starts the service, whose first step is always the licence check.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                client.onDownloadStateChanged(intent.getIntExtra(DownloaderService.EXTRA_STATE, 0));
            }
        };
        return new IStub() {
            public void connect(Context context) {
                context.registerReceiver(receiver, new IntentFilter(DownloaderService.ACTION_STATE),
                        Context.RECEIVER_NOT_EXPORTED);
            }

            public void disconnect(Context context) {
                context.unregisterReceiver(receiver);
            }
        };
    }
}
