/*
 * Opens the system share chooser with a plain-text recommendation message, either for one listed
 * app or for the store itself.
 */
package com.zenlezo.appStore.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenlezo.appStore.R;

public class ShareOption {
    public static final String appWebsiite = "http://www.appstore.example/";
    private static final String TAG = "ShareOption";

    /**
     * The message holds the site constant followed by store?app= and the given link, then a
     * download line for the store and a Play Store line; for the link com.foo, the app line ends
     * in store?app=com.foo.
     */
    public static void shareLink(String link, Context context) {
        String shareSub = context.getString(R.string.app_name);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);

        String shareMessage = "\nLet me recommend you this application\n\n";
        String bodyLink = (appWebsiite + "store?app=" + link + " \n\n");
        shareMessage = shareMessage + (bodyLink + "Download AppStore : \n" + appWebsiite + " \n\n" + "PlayStore Link (Currently Not available) \n https://play.google.com/store/apps/details?id=com.example.appstore" + "\n\n");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        Intent chooser = Intent.createChooser(sharingIntent, "Share using");
        // NEW_TASK, here and on the chooser, lets this start from a non-activity context.
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The chooser is started, so the user picks the app, and it shows even when no app handles
        // ACTION_SEND.
        context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareApp(Context context) {

        // Any failure while building or starting the chooser is printed and logged instead of
        // thrown, whereas in shareLink it reaches the caller.
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));

            // This text carries no per-app link, only the site constant and the Play Store line.
            String shareMessage = "\nLet me recommend you AppStore application\n\n";
            String link = appWebsiite + " \n\n";
            String anyWhereDonload = ("Download From Link\n" + link);
            shareMessage = shareMessage + (anyWhereDonload + "PlayStore Link (Currently Not available) \n https://play.google.com/store/apps/details?id=com.example.appstore" + "\n\n");

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            context.startActivity(Intent.createChooser(shareIntent, "choose one").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
    }
}
