/*
 * Shows the store's front page: an auto-cycling image slider on top and a vertical list of apps
 * below, both filled from JSON GET requests queued through MySingleton. onViewCreated looks up the
 * views with init and builds the two adapters. It then starts the slider load through
 * setSlideFunction and the app-list load, and a swipe-to-refresh gesture reruns both.
 * allAppArrayList is the shared buffer: appListRequest empties it, and its reply callback refills
 * it and hands it to the adapter. The search bar and search icon both open a search fragment on
 * top, while the navigation icon and onResume call into the hosting MainActivity.
 */
package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.zenlezo.appStore.MainActivity;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.adapter.HomepageAppAdapter;
import com.zenlezo.appStore.adapter.SliderAdapterExample;
import com.zenlezo.appStore.model.ListAppDetail;
import com.zenlezo.appStore.model.ListSliderItem;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.AppDownloadUtil;
import com.zenlezo.appStore.util.IsNetwork;
import com.zenlezo.appStore.util.StatusBar;
import com.zenlezo.appStore.util.VolleyHelper;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHomepage extends Fragment {

    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView searchBar;
    LinearLayoutManager layoutManager;
    HomepageAppAdapter homepageAppAdapter;
    SliderView sliderView;
    SliderAdapterExample sliderAdapterExample;
    /**
     * Owned by this fragment and passed to HomepageAppAdapter when the adapter is built;
     * appListRequest clears it on every call and refills it when the reply arrives.
     */
    ArrayList<ListAppDetail> allAppArrayList = new ArrayList<>();
    Activity activity;
    Context context;
    private static final String TAG ="Homepage";
    ImageView drawerNav;
    ImageView searchBt;
    /**
     * Panel shown instead of the list only when the list request fails with HTTP 404; the next
     * call to appListRequest hides it again.
     */
    View layoutNodata;

    /**
     * Both references are kept for later use.
     */
    public FragmentHomepage(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
    }
    /**
     * The framework uses the no-argument constructor to recreate fragments. onAttach then gives
     * the fragment its activity, so the views and listeners are set up as usual.
     */
    public FragmentHomepage() {
        activity = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fills the fields only when the no-argument constructor left them empty, so references
        // passed to the two-argument constructor are kept.
        if (activity == null) {
            activity = getActivity();
            this.context = context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_homepage, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an activity there is nothing for the adapters or the MainActivity casts to use,
        // so no views or listeners are set up.
        if (activity == null)
            return;
        // init must run first, because every later step uses the views it looks up. It also turns
        // the refresh spinner on, so the spinner shows until the first list reply.
        init(view);

        // attach the adapter that loads the slider images
        sliderAdapterExample = new SliderAdapterExample(context);
        sliderView.setSliderAdapter(sliderAdapterExample);

        // Must follow setSliderAdapter, because loadSlideImage's reply calls renewItems on
        // sliderAdapterExample.
        setSlideFunction();

        homepageAppAdapter = new HomepageAppAdapter(activity,context,allAppArrayList);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(homepageAppAdapter);

        drawerNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer();
            }
        });
        searchBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchClicked();
            }
        });

        // Sent only after the adapter is attached, since the reply calls
        // homepageAppAdapter.renewList.
        appListRequest();

        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchClicked();
            }
        });


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads both the list and the slider; only the list callbacks turn the
                // spinner off, on success or on error.
                appListRequest();
                loadSlideImage();
            }
        });

    }
    void searchClicked() {
        // add rather than replace keeps this fragment under the search one, and addToBackStack
        // lets Back pop the search fragment and return here.
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(R.id.container, new FragmentHomepageSearch(activity, context));
        ft.addToBackStack(null);
        ft.commit();
    }

    private void setSlideFunction() {
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM); //set indicator animation
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        sliderView.setScrollTimeInSec(4); //set scroll delay in seconds
        sliderView.startAutoCycle();
        recyclerView.setNestedScrollingEnabled(true);
        // Loaded last, once the slider's animation, colors and timing are set.
        loadSlideImage();
    }
    private void loadSlideImage() {
        String url = "https://catalog.example/admin/app/home/imageslider";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try
                {
                    // The reply must hold a message array; if it is missing, the exception is
                    // printed and the slider keeps its earlier items.
                    JSONArray ja = response.getJSONArray("message");
                    parseImageSliderResult(ja);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context,error);
            }
        });

        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }
    private void parseImageSliderResult(JSONArray image){
        List<ListSliderItem> listImage = new ArrayList<>();
        // Each entry is read on its own, so one without an image field is skipped and logged while
        // the others still reach the slider. The second ListSliderItem argument is always empty
        // here.
        for (int i = 0;i<image.length();i++)
        {
            try {

                JSONObject jo = image.getJSONObject(i);
                String myImage = jo.getString("image");

                listImage.add(new ListSliderItem(myImage,""));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d(TAG,e.getMessage());
            }
        }
        // renewItems gets a fresh list each time, so a refresh replaces the slider contents, and
        // an empty message array leaves the slider empty.
        sliderAdapterExample.renewItems(listImage);
    }

    /**
     * The host must be a MainActivity; any other activity makes this cast throw
     * ClassCastException.
     */
    public void drawer(){
        ((MainActivity)activity).drawerAction();
    }

    public void init(View view)
    {
        recyclerView = view.findViewById(R.id.home_recycler);
        searchBar = view.findViewById(R.id.search_bar);
        layoutNodata = view.findViewById(R.id.layout_nodata);
        sliderView = view.findViewById(R.id.imageSlider);
        drawerNav = view.findViewById(R.id.navigation);
        searchBt = view.findViewById(R.id.search);
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        // The four colors the refresh spinner cycles through while it turns.
        int[] arr={getResources().getColor(R.color.primarycolor),getResources().getColor(android.R.color.holo_green_light),getResources().getColor(android.R.color.holo_orange_light),getResources().getColor(android.R.color.holo_red_light)};
        swipeRefreshLayout.setColorSchemeColors(arr);
        swipeRefreshLayout.setRefreshing(true);
    }
    public void appListRequest()
    {
        // Emptied before the request is sent, so entries from an earlier load never sit next to
        // new ones.
        allAppArrayList.clear();

        layoutNodata.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        String url = "https://catalog.example/store/search?app=";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try
                {
                    // Turned off first, so that a parse error below still stops the spinner.
                    swipeRefreshLayout.setRefreshing(false);

                    JSONArray jsonArray = response.getJSONArray("message");
                    for (int i=0;i<jsonArray.length();i++)
                    {
                        JSONObject applist =jsonArray.getJSONObject(i);
                        // Every item needs a nested appRating object. A missing field ends the
                        // loop, and only the entries read so far are shown.
                        JSONObject appRating = applist.getJSONObject("appRating");
                        // appSize gets a unit suffix, e.g. "12" becomes "12 MB", and appDownload
                        // is passed through AppDownloadUtil.countLabel before display.
                        ListAppDetail newAppdetail = new ListAppDetail(
                                applist.getString("appName"),
                                applist.getString("companyName"),
                                applist.getString("appSize")+" MB",
                                applist.getString("appIcon"),
                                applist.getString("appUrl"),
                                applist.getString("appId"),
                                appRating.getString("rating"),
                                AppDownloadUtil.countLabel(applist.getString("appDownload")),
                                applist.getString("appPackage")
                        );
                        allAppArrayList.add(newAppdetail);
                    }
                    // Handed over only after the loop, so the adapter gets the whole parsed list
                    // at once.
                    homepageAppAdapter.renewList(allAppArrayList);

                }catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d(TAG,"JsonParse Exception"+e.toString());
                    homepageAppAdapter.renewList(allAppArrayList);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                VolleyHelper.handleError(context,error);

                    // networkResponse is null when no HTTP reply came back, as with a timeout or
                    // no connection. Only a 404 swaps the list for the empty panel; other failures
                    // are left to VolleyHelper.
                    if (error.networkResponse != null)
                    {
                        if (error.networkResponse.statusCode==404)
                        {
                            layoutNodata.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);

                        }
                    }


            }
        });

        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets a white status bar and hides the host's menu each time the fragment resumes; like
        // drawer, this needs a MainActivity as host.
        StatusBar.lightColor(getResources().getColor(R.color.white),activity);
        ((MainActivity) activity).menuVisibility(false);

        // The check only shows a Snackbar for 3000 ms; it does not stop or delay any request.
        if (!IsNetwork.isOnline(context))
            Snackbar.make(getView(),"Network connection not available",3000).show();
    }
}
