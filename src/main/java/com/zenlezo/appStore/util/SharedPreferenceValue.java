/*
 * Keeps the signed-in user's token and ids, a view setting, the device token and per-app download
 * ids as strings in one private preferences file named users. Each update writes through apply,
 * which changes the in-memory values at once and saves to disk in the background, so a read right
 * after an update sees the new value. When a key is absent, each getter returns a fixed default,
 * mostly "-1", which the login code also writes to mark a cleared value.
 */
package com.zenlezo.appStore.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceValue {
    public static void updateUserToken(Context context, String token) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", token);
        editor.apply();
    }

    /**
     * The "-1" default is the same value written on a 401 or on login reset, so callers cannot
     * tell a cleared token from one that was never set.
     */
    public static String getUserToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        return sp.getString("token", "-1");
    }

    public static void updateUniqueId( Context context, String uniqueId) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("uniqueId", uniqueId);
        editor.apply();
    }

    public static String getUniqueId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        return sp.getString("uniqueId", "-1");
    }

    public static void updateUserId(Context context, String userId) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("userId", userId);
        editor.apply();
    }

    public static String getUserId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        return sp.getString("userId", "-1");
    }

    public static void updateDefaultView(Context context, String view) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("defaultView", view);
        editor.apply();
    }

    public static String getDefaultView(Context context) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        return sp.getString("defaultView", "0");
    }

    public static void updateDeviceToken(Context context, String token) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("deviceToken", token);
        editor.apply();
    }

    public static String getDeviceToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        // The device token has its own key, and defaults to "0" rather than "-1" when absent.
        return sp.getString("deviceToken", "0");
    }

    /**
     * The app package name itself is the key, in the same file as the user keys, so each package
     * keeps a single id and a new id replaces the old one.
     */
    public static void updateDownloadId(Context context, String appPackage, String id) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(appPackage, id);
        editor.apply();
    }

    public static String getDownloadingId(Context context, String appPackage) {
        SharedPreferences sp = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        return sp.getString(appPackage, "-1");
    }

    /**
     * Clears every key in the file, including the token, the ids and all download ids, so each
     * getter afterwards returns its default.
     */
    public static void removeAllValue(Context context) {
        SharedPreferences settings = context.getSharedPreferences("users", Context.MODE_PRIVATE);
        settings.edit().clear().apply();
    }


}
