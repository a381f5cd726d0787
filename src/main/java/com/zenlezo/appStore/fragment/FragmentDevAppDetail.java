package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;

import com.zenlezo.appStore.config.Config;

/**
 * Detail form for a new app: FragmentDevAppDetailEdit without loading existing values, saved to
 * the create endpoint.
 */
public class FragmentDevAppDetail extends FragmentDevAppDetailEdit {

    public FragmentDevAppDetail(Context context, Activity activity, String appBaseId) {
        super(context, activity, appBaseId);
        url = Config.DEV_APP_DETAIL;
    }

    @Override
    public void getPackageAppBase() {
    }
}
