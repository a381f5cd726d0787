package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.zenlezo.appStore.config.Config;
import com.zenlezo.appStore.util.SharedPreferenceValue;

/**
 * FragmentDevAppBase for an existing app: prefilled from its base, saved to the edit endpoint with
 * its appId, then the image edit screen.
 */
public class FragmentDevAppBaseEdit extends FragmentDevAppBase {

    {
        url = Config.DEV_APP_BASE_EDIT;
    }

    public FragmentDevAppBaseEdit() {
    }

    public FragmentDevAppBaseEdit(Context context, Activity activity, String appId) {
        super(context, activity, SharedPreferenceValue.getUserId(context));
        this.appId = appId;
        getArguments().putString("appId", appId);
    }

    @Override
    Fragment next(String appId) {
        return new FragmentDevImageUploadEdit(context, appId, activity);
    }
}
