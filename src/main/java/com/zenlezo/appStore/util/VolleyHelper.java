/*
 * Turns a Volley failure into an error toast and returns the same text, and builds the JSON
 * bearer-token headers used for authenticated requests.
 */
package com.zenlezo.appStore.util;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyHelper {
    public static String handleError(Context context, VolleyError error) {
        // Without any HTTP response, the toast and the returned text are fixed; the returned text
        // lacks the toast's final period.
        if (error.networkResponse == null) {
            Toasty.error(context, "Internal server Error! Try again after sometime.", Toast.LENGTH_LONG).show();
            return "Internal server Error! Try again after sometime";
        }
        String displayMessage = "";
        // The body is decoded with the platform default charset. A JSON body with an error key
        // yields that value, so {"error":"Bad token"} gives Bad token; other JSON yields its whole
        // text, and a non-JSON body yields the raw body.
        String err = new String(error.networkResponse.data);
        try {
            JSONObject obj = new JSONObject(err);
            if (obj.has("error")) {
                Toasty.error(context, obj.get("error").toString(), Toast.LENGTH_LONG).show();
                return obj.get("error").toString();
            } else {
                Toasty.error(context, obj.toString(), Toast.LENGTH_LONG).show();
            }
            displayMessage = obj.toString();
            return displayMessage;
        } catch (JSONException e) {
            e.printStackTrace();
            Toasty.error(context, "Error : " + err, Toast.LENGTH_LONG).show();
            displayMessage = err;
        }
        return displayMessage;
    }


    public static Map<String, String> myHeader(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        params.put("Authorization", "Bearer " + SharedPreferenceValue.getUserToken(context));
        return params;
    }
}
