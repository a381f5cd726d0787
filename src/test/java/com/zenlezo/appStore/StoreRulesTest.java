/*
 * Checks the rules the store jobs depend on: download-count labels, VolleyHelper's returned and
 * toasted error texts, the token store, and the home screen offline and with an empty list. The
 * last test swaps MySingleton's private request queue for one whose HTTP stack sends the list
 * request to a path answered with 404. It restores the original queue in finally, so later tests
 * in the same process get the real one.
 */
package com.zenlezo.appStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.AppDownloadUtil;
import com.zenlezo.appStore.util.SharedPreferenceValue;
import com.zenlezo.appStore.util.VolleyHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The rules and error paths the store jobs rest on. */
public class StoreRulesTest extends AppTestBase {

    @Test
    public void downloadBuckets() {
        // Pairs of count and expected label. A bucket's label needs the count to exceed its lower
        // bound, so 1000 stays 500+ while 1001 gives 1K+, and 10000000 stays 5M+. Null and
        // non-numeric text fall back to 1+.
        String[][] cases = {{"10", "1+"}, {"11", "10+"}, {"51", "50+"}, {"101", "100+"}, {"501", "500+"},
                {"1000", "500+"}, {"1001", "1K+"}, {"10001", "10K+"}, {"50001", "50K+"}, {"100001", "1L+"},
                {"1000001", "1M+"}, {"5000001", "5M+"}, {"10000000", "5M+"}, {"10000001", "10M+"},
                {null, "1+"}, {"many", "1+"}};
        // The input count doubles as the failure message, naming the case that broke.
        for (String[] c : cases) assertEquals(c[0], c[1], AppDownloadUtil.countLabel(c[0]));
    }

    @Test
    public void errorMessages() {
        Context c = RuntimeEnvironment.getApplication();
        // A VolleyError with no response returns the generic text, and its toast adds a final full
        // stop.
        assertEquals("Internal server Error! Try again after sometime", VolleyHelper.handleError(c, new VolleyError()));
        assertEquals("Internal server Error! Try again after sometime.", ShadowToast.getTextOfLatestToast());
        // Each case is {body, returned text, toast}: a JSON error field is used as is, JSON
        // without one comes back as the raw body, and plain text is returned raw but toasted with
        // an Error prefix.
        String[][] cases = {{"{\"error\":\"App not found\"}", "App not found", "App not found"},
                {"{\"message\":\"x\"}", "{\"message\":\"x\"}", "{\"message\":\"x\"}"},
                {"Bad Gateway", "Bad Gateway", "Error : Bad Gateway"}};
        for (String[] k : cases) {
            assertEquals(k[1], VolleyHelper.handleError(c, new VolleyError(new NetworkResponse(k[0].getBytes()))));
            assertEquals(k[2], ShadowToast.getTextOfLatestToast());
        }
    }

    /** A device (push) token stored after signing in leaves the session token as it was. */
    @Test
    public void deviceTokenKeepsSession() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The token from signing in is the session token that storing a device token must leave
        // untouched.
        String token = signedIn("d" + System.nanoTime() + "@example.com").getString("token");
        SharedPreferenceValue.updateDeviceToken(c, "push-1");
        assertEquals(token, SharedPreferenceValue.getUserToken(c));
        assertEquals("push-1", SharedPreferenceValue.getDeviceToken(c));
    }

    /** Offline the home screen warns; a 404 for the app list (an empty store) shows the no-data view. */
    @Test
    public void homeOfflineAndEmpty() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A null active network makes the app see no connection, which should bring the snackbar
        // checked at the end.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the store is never empty here, so the list request goes to a path the server answers with 404
        Field f = MySingleton.class.getDeclaredField("requestQueue");
        f.setAccessible(true);
        MySingleton queue = MySingleton.getmInstance(c);
        Object real = f.get(queue);
        // Volley's HurlStack passes each request URL through this rewriter; only the app-list call
        // is redirected to store/none, and other URLs pass through unchanged.
        RequestQueue q = Volley.newRequestQueue(c, (BaseHttpStack) new HurlStack(u -> u.replace("store/search?app=", "store/none")));
        f.set(queue, q);
        try {
            MainActivity a = launch();
            waitFor(() -> a.findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, a.findViewById(R.id.home_recycler).getVisibility());
            // The 404 for the list is toasted as Not found.
            assertEquals("Not found", ShadowToast.getTextOfLatestToast());
            // The snackbar view appears later than the no-data view, hence the wait before its
            // text is read.
            waitFor(() -> a.findViewById(R.id.snackbar_text) != null);
            assertEquals("Network connection not available", ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
        } finally {
            // Puts the real queue back even when an assertion fails, and stops the swapped queue
            // so its dispatcher threads end.
            f.set(queue, real);
            q.stop();
        }
    }
}
