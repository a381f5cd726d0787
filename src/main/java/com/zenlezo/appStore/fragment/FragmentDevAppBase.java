package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.config.Config;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.VolleyHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New app form: FragmentDevVersion's fields, APK upload and checks, saved to Config.DEV_APP_BASE.
 * The typed package is checked with Config.CHECK_PACKAGE, and the reply's appId opens the image
 * screen (next). FragmentDevAppBaseEdit loads and saves an existing app instead.
 */
public class FragmentDevAppBase extends FragmentDevVersion {

    {
        url = Config.DEV_APP_BASE;
    }

    public FragmentDevAppBase() {
    }

    public FragmentDevAppBase(Context context, Activity activity, String userId) {
        // The storage folder comes from the stored user id, which is this userId.
        super(context, activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The typed package is checked when the field loses focus.
        packageName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus)
                    checkPackage();
            }
        });
    }

    /**
     * A new app has no base to load; the edit screen has its appId.
     */
    @Override
    public void getPackageAppBase() throws JSONException {
        if(appId != null)
            super.getPackageAppBase();
    }

    @Override
    void saved(String appId) {
        FragmentTransaction fh = getFragmentManager().beginTransaction();
        fh.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slideout_right);
        fh.add(R.id.container, next(appId));
        fh.commit();
    }

    /** The next screen, opened with the saved app's id. */
    Fragment next(String appId){
        return new FragmentDevImageUpload(context, appId, activity);
    }

    /**
     * Shows the server's answer for the typed package: its message, or the error (e.g. taken). The
     * edit screen's appId (null for a new app) tells the server not to count the app itself.
     */
    private void checkPackage(){
        HashMap<String, String> body = new HashMap<>();
        body.put("appPackage",packageName.getText().toString());
        body.put("appId",appId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.CHECK_PACKAGE,
                new JSONObject(body),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        checkPackageTv.setText(response.optString("message"));
                    }
                }
                ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkPackageTv.setText(VolleyHelper.handleError(context, error));
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };

        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }
}
