/*
 * Lets the user search the app catalog in three ways that share one result list. When the view is
 * created, it loads the full list from the search endpoint with an empty query into
 * allAppArrayList. Each edit of the search box filters that list locally by name and, when the
 * text is not empty, asks the hint endpoint for suggestions shown in a card. The search button
 * sends the typed text to the server, cancels the request tracked in listRequest, and replaces
 * allAppArrayList with the server's results. The local filter and the server results both go to
 * the same HomepageAppAdapter.
 */
package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.adapter.AppSearchHintAdapter;
import com.zenlezo.appStore.adapter.HomepageAppAdapter;
import com.zenlezo.appStore.model.AppHintModel;
import com.zenlezo.appStore.model.ListAppDetail;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.AppDownloadUtil;
import com.zenlezo.appStore.util.VolleyHelper;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class FragmentHomepageSearch extends Fragment {

    RecyclerView recyclerView;
    RecyclerView hintRecyclerView;
    EditText searchBar;
    AppSearchHintAdapter appSearchHintAdapter;
    LinearLayoutManager layoutManager;
    HomepageAppAdapter homepageAppAdapter;
    /**
     * Shared by appListRequest, searchAppList and filter: the two requests fill it, while filter
     * only reads it and gives the adapter a filtered copy.
     */
    ArrayList<ListAppDetail> allAppArrayList = new ArrayList<>();
    /** The list request last sent; a search cancels it, so its reply can't add to the results. */
    Request<JSONObject> listRequest;
    /**
     * Backs appSearchHintAdapter; handelPackageRespond clears and refills it on each hint reply.
     */
    ArrayList<AppHintModel> hintList = new ArrayList<>();
    Activity activity;
    Context context;
    /**
     * Spinner visible while a hint request is running.
     */
    GifImageView loading;
    private static final String TAG ="HomepageSearch";
    ImageView drawerNav;
    ImageView searchBt;
    View layoutNodata;
    /**
     * Card holding the hint list; it is hidden when the text becomes empty, when the search button
     * is pressed, when the close area is tapped, or when a hint request fails.
     */
    LinearLayout hintCard;
    LinearLayout hintRemoveLinear;

    public FragmentHomepageSearch(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
    }
    /**
     * Recreation by the framework uses this constructor. onAttach then gives the fragment its
     * activity.
     */
    public FragmentHomepageSearch() {
        activity = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fills the references only on the no-argument path, so values given to the two-argument
        // constructor are not replaced.
        if (activity == null) {
            activity = getActivity();
            this.context = context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_homepage_search, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an activity nothing is set up, and the view stays empty.
        if (activity == null)
            return;

        init(view);

        homepageAppAdapter = new HomepageAppAdapter(activity,context,allAppArrayList);
        appSearchHintAdapter  = new AppSearchHintAdapter(hintList,context,activity);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The hint list gets its own layout manager, because a RecyclerView cannot share one with
        // another RecyclerView.
        hintRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.hasFixedSize();
        hintRecyclerView.hasFixedSize();
        hintRecyclerView.setAdapter(appSearchHintAdapter);
        recyclerView.setAdapter(homepageAppAdapter);


        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including deletion down to an empty box; filter with empty
                // text matches every name, so the full loaded list comes back.
                filter(s.toString());
                if(s.toString().isEmpty())
                    hintCard.setVisibility(View.GONE);
                else {
                    hintCard.setVisibility(View.VISIBLE);
                    // Sends one hint request for each non-empty edit.
                    searchAppHint(s.toString());
                }
            }
        });
        searchBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current box text, which may be empty; an empty query gives the same URL
                // as appListRequest.
                searchAppList(searchBar.getText().toString());
                hintCard.setVisibility(View.GONE);
            }
        });
        hintRemoveLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintCard.setVisibility(View.GONE);
            }
        });

        // Sent only after both adapters are set, since its reply calls
        // homepageAppAdapter.renewList.
        appListRequest();

    }

    private void searchAppHint(String hint) {

        // Also covers direct calls, although afterTextChanged only calls this for non-empty text.
        if (hint.isEmpty())
            return;
        loading.setVisibility(View.VISIBLE);
        // Uri.encode percent-escapes the text, e.g. "my app" is sent as "my%20app", so spaces and
        // symbols keep the query string intact.
        String mySearch = "https://catalog.example/store/hint?hint="+Uri.encode(hint);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,mySearch, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    JSONArray jsonArray = response.getJSONArray("message");

                    // The spinner is hidden here only once the message array is found; the error
                    // listener hides both the spinner and the card.
                    loading.setVisibility(View.GONE);

                    handelPackageRespond(jsonArray);

                }catch (Exception e)
                {
                    e.getMessage();
                    Log.d(TAG,e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hintCard.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                VolleyHelper.handleError(context,error);

            }
        });

        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }
    /**
     * hintList is cleared before parsing and refilled only after every entry is read. An entry
     * missing appName, appPackage or appIcon throws, which leaves hintList empty and the adapter
     * not renewed; the caller's catch then logs the message.
     */
    private void handelPackageRespond(JSONArray jsonArray) throws JSONException {
        hintList.clear();
        int len = jsonArray.length();
        ArrayList<AppHintModel> appHintList = new ArrayList<>();
        for (int i=0;i<len;i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String appName = jsonObject.getString("appName");
            String appPackage = jsonObject.getString("appPackage");
            String appIcon = jsonObject.getString("appIcon");

            appHintList.add(new AppHintModel(appPackage,appName,appIcon));
        }
        hintList.addAll(appHintList);
        appSearchHintAdapter.renewList(hintList);


    }


    /**
     * Matches are case-insensitive substrings of the app name, so "map" keeps "Maps Pro" and
     * "Roadmap". allAppArrayList is never changed here; the adapter gets a new list.
     */
    private void filter(String text){
        ArrayList<ListAppDetail> filteredList = new ArrayList<>();
        for (ListAppDetail list:allAppArrayList )
            if (list.getAppName().toLowerCase().contains(text.toLowerCase()))
            {
                filteredList.add(list);
            }
        Log.d(TAG,filteredList.toString());



        // The empty panel follows the filter result, so it shows for text that matches nothing,
        // and for any text typed before the list has loaded.
        if (filteredList.size()==0)
            layoutNodata.setVisibility(View.VISIBLE);
        else
            layoutNodata.setVisibility(View.GONE);
        homepageAppAdapter.filterList(filteredList);

    }


    public void init(View view)
    {
        recyclerView = view.findViewById(R.id.home_recycler);
        hintRecyclerView = view.findViewById(R.id.hintRecycler);
        searchBar = view.findViewById(R.id.search_bar);
        layoutNodata = view.findViewById(R.id.layout_nodata);
        drawerNav = view.findViewById(R.id.navigation);
        searchBt = view.findViewById(R.id.search);
        hintCard = view.findViewById(R.id.cardHint);
        loading = view.findViewById(R.id.loading);
        hintRemoveLinear = view.findViewById(R.id.hintRemoveLinear);

        // Focuses the box and forces the soft keyboard open so typing can start at once; the
        // drawer icon is hidden on this screen.
        searchBar.requestFocus();
        searchBar.setFocusable(true);
        drawerNav.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    /**
     * Fetches the whole catalog, since the app parameter is empty. Unlike the homepage version, it
     * neither clears the list first nor touches the empty panel.
     */
    public void appListRequest()
    {
        String url = "https://catalog.example/store/search?app=";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try
                {
                    JSONArray jsonArray = response.getJSONArray("message");

                    for (int i=0;i<jsonArray.length();i++)
                    {
                        JSONObject applist =jsonArray.getJSONObject(i);
                        // Each entry needs appRating. A missing field jumps to the catch, so
                        // renewList after the loop is skipped and the adapter is not renewed.
                        JSONObject appRating = applist.getJSONObject("appRating");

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

                    homepageAppAdapter.renewList(allAppArrayList);


                }catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d(TAG,"JsonParse Exception"+e.toString());

                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no HTTP reply there is no body to read, so a fixed message is shown.
                if (error.networkResponse == null) {
                    Toasty.error(context, "Internal server error!", 3000).show();
                    return;
                }
                // The body is decoded with the platform default charset and parsed as JSON. An
                // "error" field is shown on its own and any other JSON is shown whole; a body that
                // is not JSON shows no toast and only prints a stack trace.
                String er = new String(error.networkResponse.data);
                try {
                    JSONObject jsError = new JSONObject(er);
                    if (jsError.has("error"))
                        Toasty.error(context, jsError.getString("error"), 3000).show();
                    else
                        Toasty.error(context, jsError.toString(), 3000).show();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        });

        // Tracked so that a later searchAppList can cancel it before its reply adds the full
        // catalog to the search results.
        listRequest = jsonObjectRequest;
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    public void searchAppList(String query)
    {
        String url = "https://catalog.example/store/search?app="+Uri.encode(query);

        // Cleared at once, before the new reply, so the old results are dropped even if this
        // request fails.
        allAppArrayList.clear();
        // Volley delivers no reply for a cancelled request, so a pending catalog load or earlier
        // search cannot add to this search's list; a request that has already answered is
        // unaffected.
        if (listRequest != null)
            listRequest.cancel();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try
                {
                    JSONArray jsonArray = response.getJSONArray("message");
                    for (int i=0;i<jsonArray.length();i++)
                    {
                        JSONObject applist =jsonArray.getJSONObject(i);
                        ListAppDetail newAppdetail = new ListAppDetail(
                                applist.getString("appName"),
                                applist.getString("companyName"),
                                applist.getString("appSize")+" MB",
                                applist.getString("appIcon"),
                                applist.getString("appUrl"),
                                applist.getString("appId"),
                                applist.getJSONObject("appRating").getString("rating"),
                                AppDownloadUtil.countLabel(applist.getString("appDownload")),
                                applist.getString("appPackage")
                        );

                        allAppArrayList.add(newAppdetail);

                    }
                    // The panel shows when the server returned an empty message array; a parse
                    // error skips this and leaves the panel and the adapter as they were.
                    if (allAppArrayList.size()>0)
                        layoutNodata.setVisibility(View.GONE);
                    else
                        layoutNodata.setVisibility(View.VISIBLE);

                    Log.d(TAG,"success"+allAppArrayList.toString());
                    homepageAppAdapter.renewList(allAppArrayList);
                }catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d(TAG,"JsonParse Exception"+e.toString());

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context,error);

                }

        });
        // Replaces the tracked request, so the next search cancels this one if it is still
        // pending.
        listRequest = jsonObjectRequest;
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }
}
