package com.garbevel.dreamland.full;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the expansion file of the game once Google Play's licence check allows it.
 */
public class ExpDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
        return Properties.getPublicKey();
    }

    /**
     * Root of the download screen: shows the state and progress of the download and runs the
     * completion once the download has completed.
     */
    public static class DownloaderLayout extends LinearLayout implements IDownloaderClient {
        private IStub mStub;
        private Runnable mCompletion;

        public DownloaderLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setCompletion(Runnable completion) {
            mCompletion = completion;
        }

        public void onStart(Context context) {
            if (mStub == null) {
                mStub = DownloaderClientMarshaller.CreateStub(this, ExpDownloaderService.class);
            }
            mStub.connect(context);
        }

        public void onStop(Context context) {
            if (mStub != null) {
                mStub.disconnect(context);
            }
        }

        @Override
        public void onDownloadStateChanged(int newState) {
            String[] texts = getResources().getStringArray(R.array.download_states);
            ((TextView) findViewById(R.id.download_status)).setText(texts[newState - 1]);
            if ((newState == STATE_COMPLETED) && (mCompletion != null)) {
                mCompletion.run();
            }
        }

        @Override
        public void onDownloadProgress(DownloadProgressInfo progress) {
            // Byte counts can pass the int range, so both are scaled down alike.
            ProgressBar bar = findViewById(R.id.download_progress);
            bar.setMax((int) (progress.mOverallTotal >> 8));
            bar.setProgress((int) (progress.mOverallProgress >> 8));
        }
    }
}
