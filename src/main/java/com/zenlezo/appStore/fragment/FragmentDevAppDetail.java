package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;

import com.zenlezo.appStore.config.Config;

/**
 * Detail form for a new app: FragmentDevAppDetailEdit without loading existing values, saved to
 * the create endpoint.
 */
public class FragmentDevAppDetail extends FragmentDevAppDetailEdit {

    {
        url = Config.DEV_APP_DETAIL;
    }

    public FragmentDevAppDetail() {
    }

    public FragmentDevAppDetail(Context context, Activity activity, String appBaseId) {
        super(context, activity, appBaseId);
    }

    @Override
    public void getAppDetail() {
    }
}
