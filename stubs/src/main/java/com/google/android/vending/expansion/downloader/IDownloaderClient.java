/*
 * Stand-in for the APK expansion downloader library (Google Play's
 * com.google.android.vending.expansion.downloader, not served by any registry): the client side
 * of a download, with the members the app uses.
 */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
    int STATE_COMPLETED = 5;
    int STATE_FAILED_UNLICENSED = 15;

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
