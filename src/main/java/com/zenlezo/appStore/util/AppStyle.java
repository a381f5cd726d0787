/*
 * Shows a message in a long-duration Snackbar on the given view, with the bar's background set to
 * the app's primary color resource.
 */
package com.zenlezo.appStore.util;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.zenlezo.appStore.R;

public class AppStyle {
    public static void show(String msg, View view, Context context) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(context.getResources().getColor(R.color.primarycolor));
        snackbar.show();
    }
}
