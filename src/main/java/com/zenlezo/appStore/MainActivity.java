/*
 * Hosts the app's screens as fragments stacked in one container beside a navigation drawer whose
 * slide moves and shrinks that container. onCreate wires the drawer, its toggle and the item
 * listener, and adds the first homepage. Drawer item clicks then add a homepage, registration,
 * developer dashboard or about screen to the same container, share the app, open the website, or
 * log out. Back presses close the drawer, pop the back stack, or ask before exiting when a
 * homepage is on top. Logging out shows a homepage at once, then sends a request whose reply,
 * success or error, resets the stored user id and token to "-1".
 */
package com.zenlezo.appStore;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.google.android.material.navigation.NavigationView;
import com.zenlezo.appStore.fragment.FragmentAbout;
import com.zenlezo.appStore.fragment.FragmentDevDashboard;
import com.zenlezo.appStore.fragment.FragmentHomepage;
import com.zenlezo.appStore.fragment.FragmentRegistration;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.CheckAuth;
import com.zenlezo.appStore.util.ShareOption;
import com.zenlezo.appStore.util.SharedPreferenceValue;
import com.zenlezo.appStore.util.StatusBar;
import com.zenlezo.appStore.util.VolleyHelper;

import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";

    /**
     * Assigned in onCreate; drawerAction, onBackPressed and onNavigationItemSelected read them
     * without null checks, so they must not run before onCreate.
     */
    DrawerLayout drawer;
    FrameLayout container;
    NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        StatusBar.lightColor(getResources().getColor(R.color.white), this);

        CheckAuth.startServer(getApplicationContext());


        drawer = findViewById(R.id.drawer_layout);
        container = findViewById(R.id.container);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // slideOffset runs from 0 (closed) to 1 (open): at 0.5 the content moves right by half the
        // drawer width and scales to 0.875; fully open it moves by the whole width and scales to
        // 0.75.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                float slideX = drawerView.getWidth() * slideOffset;
                container.setTranslationX(slideX);
                container.setScaleX(1 - (slideOffset / 4));
                container.setScaleY(1 - (slideOffset / 4));
            }
        };

        // With no scrim colour and no drawer elevation, the shifted and shrunken content stays
        // undimmed and unshadowed next to the drawer.
        drawer.setScrimColor(Color.TRANSPARENT);
        drawer.setDrawerElevation(0f);
        drawer.addDrawerListener(toggle);

        // Matches the toggle's indicator to the drawer's current open or closed state.
        toggle.syncState();


        // The first homepage is added without a back stack entry, so it is the base screen that
        // back handling checks for. A recreated activity gets its screens back from the saved state.
        if (savedInstanceState == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new FragmentHomepage(MainActivity.this, MainActivity.this))
                    .commit();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

    }

    /**
     * Opens the drawer if it is closed, closes it otherwise
     */
    public void drawerAction() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press, so no screen is popped while it is showing.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // Fragments are added rather than replaced, so this finds the one on top of the
            // container.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
            if (f instanceof FragmentHomepage) {

                // The exit sheet closes by itself after 10000 ms, that is 10 seconds, if neither
                // button is pressed.
                CFAlertDialog.Builder builder = new CFAlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                        .setAutoDismissAfter(10000L)
                        .setIcon(R.drawable.logo)
                        .setMessage("Do you want to exit ? ")
                        .addButton("    Exit    ", -1, getResources().getColor(R.color.primarycolor), CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, (dialog, which) -> {
                            // Finishes rather than running the default back handling, which would
                            // pop a back stack entry left under this homepage (e.g. About) instead.
                            finish();
                        })
                        .addButton("  Cancel  ", -1, -1, CFAlertDialog.CFAlertActionStyle.DEFAULT, CFAlertDialog.CFAlertActionAlignment.JUSTIFIED, (dialog, which) -> {
                            dialog.dismiss();
                        });

                builder.show();
            } else {

                // back stack is clear then
                // move to homepage fragment
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.container, new FragmentHomepage(MainActivity.this, getApplicationContext()))
                            .commit();
                else
                    super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        drawer.closeDrawer(GravityCompat.START);
        // A single transaction serves every item; for share, website and the two logout items
        // nothing is added to it before the commit below.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Sets enter, exit, pop-enter and pop-exit animations, in that order.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.zoom_in, R.anim.zoom_out);
        switch (item.getItemId()) {
            case R.id.nav_home:
                // Added without a back stack entry, so back does not remove it; with it on top,
                // back shows the exit sheet.
                ft.add(R.id.container, new FragmentHomepage(MainActivity.this, getApplicationContext()));
                break;
            case R.id.nav_developer:
                String userId = SharedPreferenceValue.getUserId(getApplicationContext());
                String userToken = SharedPreferenceValue.getUserToken(getApplicationContext());

                // "-1" is the value logout stores, so it counts as signed out just like an empty
                // string; a stored id of "42" with a token of "-1" still opens registration.
                if (userId.isEmpty() || userId.equals("-1") || userToken.isEmpty() || userToken.equals("-1")) {
                    ft.add(R.id.container, new FragmentRegistration(getApplicationContext(), MainActivity.this));

                } else {
                    ft.add(R.id.container, new FragmentDevDashboard(getApplicationContext(), MainActivity.this));
                }
                // The back stack entry lets back pop registration or the dashboard and return to
                // the screen beneath.
                ft.addToBackStack(null);

                break;
            case R.id.nav_about:

                ft.add(R.id.container, new FragmentAbout());
                ft.addToBackStack(null);
                break;
            case R.id.nav_share:

                ShareOption.shareApp(getApplicationContext());
                break;
            case R.id.nav_website:
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(ShareOption.appWebsiite));
                // NEW_TASK starts the viewer in its own task.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
                break;
            case R.id.nav_logout_all:
                callLogoutAll();
                break;

            case R.id.nav_logout:
                callLogout();
                break;

        }
        ft.commit();
        Log.d(TAG, "OnNavigation");
        return true;
    }

    /**
     * The homepage is added before the request is queued, so the screen changes at once while the
     * stored credentials stay in place until the reply or error arrives.
     */
    private void callLogout() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, new FragmentHomepage(MainActivity.this, getApplicationContext()))
                .commit();

        // Logout request; the stored user id and token are reset whether it succeeds or fails
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://api.appstore.example/developer/account/logout", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        SharedPreferenceValue.updateUserId(getApplicationContext(), "-1");
                        SharedPreferenceValue.updateUserToken(getApplicationContext(), "-1");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        SharedPreferenceValue.updateUserId(getApplicationContext(), "-1");
                        SharedPreferenceValue.updateUserToken(getApplicationContext(), "-1");
                    }
                }) {
            // Request headers come from the stored app state through VolleyHelper.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(getApplicationContext());
            }
        };

        // The request is queued on the shared queue and the call returns without waiting; Volley
        // delivers the response and error callbacks on the main thread.
        MySingleton.getmInstance(getApplicationContext()).addRequestQueue(jsonObjectRequest);
    }

    /**
     * Works like callLogout, with the same immediate homepage and the same reset on success or
     * error; only the endpoint differs.
     */
    private void callLogoutAll() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, new FragmentHomepage(MainActivity.this, getApplicationContext()))
                .commit();

        // Logout-all request; the stored user id and token are reset whether it succeeds or fails
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://api.appstore.example/developer/account/logout/all", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        SharedPreferenceValue.updateUserId(getApplicationContext(), "-1");
                        SharedPreferenceValue.updateUserToken(getApplicationContext(), "-1");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        SharedPreferenceValue.updateUserId(getApplicationContext(), "-1");
                        SharedPreferenceValue.updateUserToken(getApplicationContext(), "-1");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(getApplicationContext());
            }
        };

        MySingleton.getmInstance(getApplicationContext()).addRequestQueue(jsonObjectRequest);
    }

    /**
     * The menu option are different for developer and common user
     * So by this change in visibility of the menu option.
     *
     * @param isDev : true for developer
     */
    public void menuVisibility(boolean isDev) {

        // Skips the change when called before onCreate has found the navigation view; only the two
        // logout items are shown or hidden.
        if (navigationView != null) {
            Menu nav_Menu = navigationView.getMenu();
            // Item to be shown for developer
            nav_Menu.findItem(R.id.nav_logout).setVisible(isDev);
            nav_Menu.findItem(R.id.nav_logout_all).setVisible(isDev);
        }
    }
}
