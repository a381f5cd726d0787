/*
 * Checks the stored bearer token against the server and starts the login flow when the server
 * rejects it. On a 401, verify clears the token and opens an alert that cannot be cancelled; its
 * Login button clears the user id as well and swaps in a login fragment. Fragment swaps pop the
 * whole back stack and then add the new fragment to the main container, so these methods expect
 * the activity to be a MainActivity. startServer is an unauthenticated ping that speaks up only
 * when no response comes back.
 */
package com.zenlezo.appStore.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.zenlezo.appStore.MainActivity;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.fragment.FragmentLogin;
import com.zenlezo.appStore.service.MySingleton;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckAuth {

    private static final String TAG = "AuthCheck";

    /**
     * The request goes onto the shared queue from MySingleton, and its result arrives later on the
     * callbacks, so this method returns before the outcome is known.
     */
    public static void verify(final Context context, final Activity activity) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://server.appstore.example/authcheck", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an HTTP 401 counts as a rejected login, and writing "-1" makes the token
                // equal to the default that getUserToken returns when none is stored. Any other
                // failure, including no response at all, goes to the generic error toast.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    SharedPreferenceValue.updateUserToken(context, "-1");
                    showAlert(context, activity, "Authentication Required");
                } else {
                    VolleyHelper.handleError(context, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", ("Bearer " + SharedPreferenceValue.getUserToken(context)));
                return params;
            }
        };
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    public static void startServer(final Context context) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://server.appstore.example/startserver", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Only a failure with no HTTP response shows the starting-server toast, and errors
                // that carry a status code are dropped without notice.
                if (error.networkResponse == null) {
                    Toasty.info(context, "Starting Server... ", Toast.LENGTH_LONG, true).show();
                }
            }
        });

        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);

    }

    /**
     * The context is used for the preferences and the login fragment, while the activity hosts the
     * dialog and must be a MainActivity.
     */
    public static void showAlert(Context context, Activity activity, String msg) {
        CFAlertDialog.Builder builder = new CFAlertDialog.Builder(activity)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.logo)
                .setMessage(msg)
                .setCancelable(false)
                .addButton("Login", -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, (dialogInterface, i) -> {
                            // Both values are reset before navigating, so the login screen starts
                            // from a signed-out state.
                            SharedPreferenceValue.updateUserToken(context, "-1");
                            SharedPreferenceValue.updateUserId(context, "-1");

                            sendSignin(context, activity);
                            dialogInterface.dismiss();
                        });
        builder.show();
    }

    public static void sendSignin(Context context, Activity activity) {
        // The pops are queued before this commit, so they run first and the login fragment is not
        // placed over old back-stack entries.
        removePreviousFragment(activity);
        ((MainActivity) activity).getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slideout_right
        ).add(R.id.container, new FragmentLogin(context, activity)).commit();

    }

    public static void sendSuccess(Activity activity, Fragment fragment) {
        removePreviousFragment(activity);
        ((MainActivity) activity).getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slideout_right
        ).add(R.id.container, fragment).commit();
    }

    public static void removePreviousFragment(Activity activity) {
        FragmentManager fm = ((MainActivity) activity).getSupportFragmentManager();
        // popBackStack is asynchronous, so the entry count stays the same during the loop and one
        // pop is queued for each entry present at the start.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

}
