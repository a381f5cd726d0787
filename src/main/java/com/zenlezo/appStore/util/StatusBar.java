package com.zenlezo.appStore.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class StatusBar {
    /**
     * Paints the status bar in the given light colour, with dark icons where the system allows.
     */
    public static void lightColor(int color, Activity activity) {
        activity.getWindow().setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
