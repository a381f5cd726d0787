package com.zenlezo.appStore.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenlezo.appStore.AcceptIntent;

public class NotificationHelper {
    public static final String NOTIFICATION_CHANNEL_ID = "DOWNLOAD";

    public static void createChannel(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;//Set the importance level

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Download Channel", importance);

            // Posts from this builder go to the channel created below. Creating a channel whose id
            // already exists does not replace it.
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

            // Fails with AssertionError on a null manager, and only on API 26+. Older versions
            // never reach this check.
            if (mNotificationManager == null) {
                throw new AssertionError();
            }
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Builds the tap action that opens AcceptIntent, carrying the package under the extra key
     * "appPackage".
     */
    public static PendingIntent notificationIntent(Activity activity, Context context, String appPackage) {
        Intent notificationIntent = new Intent(activity, AcceptIntent.class);
        notificationIntent.putExtra("appPackage", appPackage);

        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setAction(Intent.ACTION_MAIN);

        // If an AcceptIntent is already on top of the task it is reused rather than stacked again.
        // Any activities above it are cleared.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code differs by package, so another package's pending intent (and its extras)
        // is not handed back.
        return PendingIntent.getActivity(context, appPackage.hashCode(), notificationIntent, 0);
    }
}
