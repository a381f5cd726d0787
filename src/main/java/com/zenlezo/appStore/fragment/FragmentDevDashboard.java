/*
 * Shows the signed-in developer's dashboard: profile name and email, a draft count, and one list
 * that switches between published and draft apps. onViewCreated sends the profile, live and draft
 * requests together. Each reply fills only its own list or views, so they may arrive in any order.
 * Both app lists are held here and handed to DevDashboardAdapter through renewList. isLive decides
 * which list is on screen, and each list's callback redraws only when its list is the one showing.
 * The newApp button opens FragmentDevAppBase over the dashboard.
 */
package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlezo.appStore.MainActivity;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.adapter.DevDashboardAdapter;
import com.zenlezo.appStore.model.ListAppDetail;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.AppDownloadUtil;
import com.zenlezo.appStore.util.CheckAuth;
import com.zenlezo.appStore.util.SharedPreferenceValue;
import com.zenlezo.appStore.util.VolleyHelper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDevDashboard extends Fragment {
    Button newApp;
    /**
     * Filled by liveAppRequest and draftAppRequest. showLiveApp and showDraftApp pass one of them
     * to the adapter.
     */
    ArrayList<ListAppDetail> liveAppArrayList = new ArrayList<>(), draftAppArrayList = new ArrayList<ListAppDetail>();
    DevDashboardAdapter devDashboardAdapter;
    TextView name, email, collectionTv, noDataText;
    ImageView collectionImg;
    RecyclerView recyclerView;
    private static final String TAG = "FragmentDevDashboard";
    /**
     * True while the live list is on screen. The collectionImg toggle flips it, liveAppRequest
     * reads it before redrawing, and isLive exposes it.
     */
    private boolean isLive = true;
    RelativeLayout progress, main;
    Context context;
    Activity activity;
    View noApps;

    /**
     * The framework recreates this screen with this constructor after a rotation or a process
     * restore; onAttach then gives it back its activity.
     */
    public FragmentDevDashboard() {
    }

    /**
     * Sets no arguments. If the framework later rebuilds this fragment through the empty
     * constructor, onAttach restores both fields from the host.
     */
    public FragmentDevDashboard(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a fragment made with the empty constructor reaches this branch.
        if (activity == null) {
            activity = getActivity();
            this.context = context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_dev_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CheckAuth.startServer(getContext());
        CheckAuth.verify(context, activity);
        init(view);
        // The adapter starts on the live list and also receives this fragment.
        devDashboardAdapter = new DevDashboardAdapter(activity, context, liveAppArrayList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(devDashboardAdapter);

        // The three requests run at the same time. showLiveApp runs before any reply, and
        // liveAppRequest has just cleared the live list. So the "No live app found" state shows
        // until the live reply redraws the screen.
        getProfile();
        liveAppRequest();
        draftAppRequest();
        showLiveApp();
        newApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slideout_right);
                // The new-app screen receives the user id from SharedPreferenceValue as its third
                // argument. It is stacked over the dashboard with a back-stack entry, so Back
                // returns here.
                ft.add(R.id.container, new FragmentDevAppBase(context, activity, SharedPreferenceValue.getUserId(context)));
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        collectionImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Draws the other list first, then flips isLive, so after a tap the flag names the
                // list now on screen.
                if (isLive) {
                    showDraftApp();
                } else
                    showLiveApp();
                isLive=!isLive;
            }
        });

    }

    /**
     * The live view uses the bookmark-collection icon. An empty list hides the RecyclerView and
     * shows the noApps view with its text on a white background. A non-empty list shows on light
     * gray instead.
     */
    private void showLiveApp() {
        collectionImg.setImageResource(R.drawable.ic_baseline_collections_bookmark_24);
        devDashboardAdapter.renewList(liveAppArrayList);

        if (liveAppArrayList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noApps.setVisibility(View.VISIBLE);
            main.setBackgroundColor(getResources().getColor(R.color.white));
            noDataText.setText("No live app found");
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noApps.setVisibility(View.GONE);
            main.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }
    }

    /**
     * Mirrors showLiveApp for the draft list, with the public icon and its own empty text.
     */
    private void showDraftApp() {
        Log.d(TAG, draftAppArrayList.toString());
        collectionImg.setImageResource(R.drawable.ic_baseline_public_24);
        devDashboardAdapter.renewList(draftAppArrayList);
        if (draftAppArrayList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noApps.setVisibility(View.VISIBLE);
            main.setBackgroundColor(getResources().getColor(R.color.white));
            noDataText.setText("No draft app found");
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noApps.setVisibility(View.GONE);
            main.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }
    }

    public void init(View view) {
        name = view.findViewById(R.id.name);
        email = view.findViewById(R.id.email);
        newApp = view.findViewById(R.id.newApp);
        collectionImg = view.findViewById(R.id.collectionImg);
        collectionTv = view.findViewById(R.id.collectionTv);
        recyclerView = view.findViewById(R.id.dashboard_recycler);
        progress = view.findViewById(R.id.progress);
        noApps = view.findViewById(R.id.noApps);
        main = view.findViewById(R.id.mainLayout);
        // noDataText is looked up inside the noApps view, not the root layout.
        noDataText = noApps.findViewById(R.id.noDataText);
    }


    /**
     * Clears the live list at once, then fills it from the "message" array of the published
     * endpoint. Each entry's size gets " MB" appended, so "12" becomes "12 MB". The rating comes
     * from the nested appRating object, and the raw download count goes through
     * AppDownloadUtil.countLabel. A JSON error partway through keeps the entries already added and
     * skips the redraw.
     */
    public void liveAppRequest() {
        liveAppArrayList.clear();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://appstore-api.example/developer/app/published", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("message");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject applist = jsonArray.getJSONObject(i);
                        JSONObject appRatingRequest = applist.getJSONObject("appRating");

                        ListAppDetail newAppdetail = new ListAppDetail(
                                applist.getString("appName"), applist.getString("companyName"),
                                applist.getString("appSize") + " MB", applist.getString("appIcon"),
                                applist.getString("appUrl"), applist.getString("appId"),
                                appRatingRequest.getString("rating"), AppDownloadUtil.countLabel(applist.getString("appDownload")), applist.getString("appPackage"));

                        liveAppArrayList.add(newAppdetail);
                    }
                    // Redraws only while the live list is on screen; otherwise the new entries
                    // appear when the user toggles back.
                    if (isLive)
                        showLiveApp();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "JsonParse Exception" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    /**
     * Drafts carry no icon, rating or download count, so "N/A" and "0" fill those slots. The id
     * comes from "_id" rather than "appId". The list is redrawn only while drafts are shown;
     * otherwise drafts show up when the user toggles to them.
     */
    public void draftAppRequest() {
        // Like the live list, this one is emptied before the reply arrives. A failed request
        // leaves it empty.
        draftAppArrayList.clear();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://appstore-api.example/developer/app/draft", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("message");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject applist = jsonArray.getJSONObject(i);

                        ListAppDetail newAppdetail = new ListAppDetail(
                                applist.getString("appName"), applist.getString("companyName"),
                                applist.getString("appSize") + " MB", "N/A",
                                applist.getString("appUrl"), applist.getString("_id"),
                                "N/A", AppDownloadUtil.countLabel("0"), applist.getString("appPackage"));

                        draftAppArrayList.add(newAppdetail);
                    }
                    Log.d(TAG, draftAppArrayList.toString());
                    // Redrawn only while drafts are shown, as the live list is.
                    if (!isLive)
                        showDraftApp();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "JsonParse Exception" + e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches the profile object under "message" and hands it to parseJsonMessage. The error
     * listener is empty, so a failed request leaves name, email and the count unchanged and tells
     * the user nothing.
     */
    public void getProfile() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://appstore-api.example/developer/profile", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject jsonObject = response.getJSONObject("message");
                    parseJsonMessage(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }


    /**
     * Name and email are set before draftApps is read, so a profile without that array still shows
     * them. The count is the array length as text; three drafts show "3". Any failure is only
     * logged.
     */
    private void parseJsonMessage(JSONObject profile) {
        try {
            name.setText(profile.getString("name"));
            email.setText(profile.getString("email"));
            JSONArray jsonArray = profile.getJSONArray("draftApps");
            collectionTv.setText(jsonArray.length() + "");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    public void onResume() {
        // Casts the host to MainActivity, so this fragment works only inside that activity; any
        // other host throws ClassCastException here.
        super.onResume();
        ((MainActivity) activity).menuVisibility(true);
    }


    /**
     * Lets other classes read which list is on screen without changing it.
     */
    public boolean isLive() {
        return isLive;
    }
}
