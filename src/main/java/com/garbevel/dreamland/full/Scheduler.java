package com.garbevel.dreamland.full;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Owns the notifications the game posts. When created with discardOnDestroy, the activity's
 * destruction cancels every notification this app posted.
 */
public class Scheduler {
    private final MainEntity mEntity;
    private final boolean mDiscardOnDestroy;

    public Scheduler(MainEntity entity, boolean discardOnDestroy) {
        mEntity = entity;
        mDiscardOnDestroy = discardOnDestroy;
    }

    public void discardNotificationsOnDestroy() {
        if (mDiscardOnDestroy) {
            NotificationManager manager = (NotificationManager) mEntity
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
        }
    }
}
