package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlezo.appStore.config.Config;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.SharedPreferenceValue;
import com.zenlezo.appStore.util.VolleyHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * FragmentDevAppBas for an existing app: prefilled from its base, saved to the edit endpoint with
 * its appId, then the image edit screen.
 */
public class FragmentDevAppBaseEdit extends FragmentDevAppBas {
    private static final String TAG = "FragmentDevAppBaseEdit";
    String appId;

    public FragmentDevAppBaseEdit(Context context, Activity activity, String appId) {
        super(context, activity, SharedPreferenceValue.getUserId(context));
        this.appId = appId;
        url = Config.DEV_APP_BASE_EDIT;
        hm.put("appId",appId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getPackageAppBase();
    }

    @Override
    Fragment next(String appId) {
        return new FragmentDevImageUploadEdit(context, appId, activity);
    }

    /**
     * Fetches the base record for appId and fills the four fields from its "message" object.
     */
    public void getPackageAppBase() {
        HashMap<String, String> body = new HashMap<>();
        body.put("appId",appId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.DEVELOPER_APP_BASE_GET,
                new JSONObject(body),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject messsage) {
                        try {
                            JSONObject response = messsage.getJSONObject("message");
                            appName.setText(response.getString("appName"));
                            companyName.setText(response.getString("companyName"));
                            packageName.setText(response.getString("appPackage"));
                            appVersion.setText(response.getString("appVersion"));
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
                ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context, error);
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
