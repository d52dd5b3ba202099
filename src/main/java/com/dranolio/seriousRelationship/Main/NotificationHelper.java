/*
 * Wraps a context so that each construction creates the notification channel on Android O and
 * later. It also hands out builders preset for that channel; callers build the notification and
 * post it through getManager().
 */
package com.dranolio.seriousRelationship.Main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dranolio.seriousRelationship.R;

/**
 * Builds the match notifications on their own channel, which it creates.
 */
public class NotificationHelper extends ContextWrapper {
    /**
     * The channel created here and every builder from getChannel1Notification share this id.
     * Changing one without the other points notifications at a channel that was never created.
     */
    public static final String CHANNEL_1_ID = "channel1";

    private NotificationManager mManager;

    public NotificationHelper(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel1 = new NotificationChannel(CHANNEL_1_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getManager().createNotificationChannel(channel1);
        }
    }

    /**
     * The manager is looked up the first time it is needed and then cached, so the constructor and
     * later callers share one instance.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * The builder is returned unbuilt, so callers can add an intent or flags before calling
     * build().
     */
    public NotificationCompat.Builder getChannel1Notification(String title, String message) {
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_1_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_nav_zapping_active);
    }
}
