/*
 * Shows one store app's details fetched from a server and lets the user download, install, open
 * and rate that app. onViewCreated binds the widgets in init, then sends two Volley requests:
 * loadData, whose JSON reply fills the name, icon, screenshots, slider and developer links and
 * enables the install button, and getRating, which decides whether the rating form is editable. A
 * tap on the install button does one of three things: it opens the app if it is installed,
 * installs an APK already saved in Config.fileDir, or starts a PRDownloader download. The
 * download's callbacks drive the progress panel, a progress notification and the stored download
 * id, and end by launching the system installer. checkAppInfo runs after details load and on every
 * resume, and matches the button to the installed state, any leftover file and any running
 * download.
 */
package com.zenlezo.appStore.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.downloader.Status;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.adapter.AppDetailScreenshotAdapter;
import com.zenlezo.appStore.adapter.SliderAdapterExample;
import com.zenlezo.appStore.config.Config;
import com.zenlezo.appStore.model.ListSliderItem;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.service.NotificationHelper;
import com.zenlezo.appStore.util.AppDownloadUtil;
import com.zenlezo.appStore.util.AppPermission;
import com.zenlezo.appStore.util.SharedPreferenceValue;
import com.zenlezo.appStore.util.VolleyHelper;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import de.hdodenhof.circleimageview.CircleImageView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Widgets and request state live in fields shared by the Volley callbacks, the download listeners
 * and the click handlers, so each field is only valid once init or the detail reply has set it.
 */
public class FragmentAppDetail extends Fragment {

    public static final String TAG = "FragmentAppDetail";
    /**
     * Request code sent with the storage permission request in writePermission.
     */
    public static final int WRITE_PERMISSION = 101;
    /**
     * Icon URL from the latest detail reply. It stays null until then, and addIconToNotification
     * checks for that before it loads a bitmap.
     */
    String finalAppIcon;

    TextView email, website, privacy, appAbout;
    String appPackage;
    Activity activity;
    Context context;
    RecyclerView recyclerView;
    CircleImageView circleImageView;
    ArrayList<ListSliderItem> listImages = new ArrayList<>();

    TextView appName, companyName, appRating, appSize, appDownload, appInstallBt, downloadingTv;
    SliderView backgroundImageSlider;
    ArrayList<ListSliderItem> backgroundImagelist;

    SliderAdapterExample backgroundSlideAdapter;

    DownloadManager dm;
    /**
     * Last percentage pushed to the progress bar and notification, so callbacks that repeat the
     * same percentage post nothing new.
     */
    int prevProg = 0;
    /**
     * Empty until parseAppBase reads appUrl. The install button stays disabled until that point,
     * so a tap cannot start a download without a URL.
     */
    private String appUrl = "";

    RelativeLayout downloadRelative;
    NumberProgressBar progressBar;
    ImageButton close;
    ImageView more;

    SwipeRefreshLayout swipeRefreshLayout;

    RatingBar ratingBar;
    Button ratingBtn;
    EditText ratingEt;
    /**
     * PRDownloader id of the download this instance started, or -1 if none. It also serves as the
     * notification id and the cancel target. checkAppInfo uses -1 to spot a download started by an
     * earlier instance.
     */
    int downloadId = -1;
    /**
     * Set only when the server reports an earlier nonzero rating for this id and package.
     * visibleRating reads it to make the form read-only.
     */
    private boolean isRated = false;

    AppDetailScreenshotAdapter appDetailScreenshotAdapter;

    /**
     * The framework recreates this screen with this constructor after a rotation or a process
     * restore; onAttach then gives it back its activity and package.
     */
    public FragmentAppDetail() {
    }

    /**
     * Puts the package name into the arguments bundle so it survives recreation through the
     * no-argument constructor. The activity and context are held only in fields, and onAttach
     * restores them.
     */
    public FragmentAppDetail(Activity activity, Context context, String appPackage) {
        this.appPackage = appPackage;
        this.context = context;
        this.activity = activity;
        setArguments(new Bundle());
        getArguments().putString("appPackage", appPackage);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // activity is null only after the no-argument constructor, so these fields are refilled
        // from the host and the saved arguments.
        if (activity == null) {
            activity = getActivity();
            this.context = context;
            appPackage = getArguments().getString("appPackage");
        }
    }

    /**
     * Built by initNotification once the detail reply arrives, then updated by the download
     * callbacks through showNotification and progressNotification.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    /**
     * Hidden in init; only isPackageInstall makes the rating section visible, so ratings are
     * offered just for installed apps.
     */
    View ratingMain;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appdetail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must bind the views before initScreenshotAdapter uses recyclerView and before any
        // request callback touches a widget.
        init(view);
        initScreenshotAdapter();
        loadData();
        appInstallBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInstallClick();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClick();
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Volley posts replies to the main thread, so this manager is set before any reply handler
        // or download callback can use it.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                // A drag down to zero is lifted to 0.5, so any rating the user sets is nonzero,
                // which the post button requires. The thresholds then map, for example, 1.5 to
                // "Not Recommended", 2.0 to "Average App", 3.5 to "Good App" and 5.0 to "Excellent
                // App".
                if (rating < 0.5) {
                    ratingBar.setRating(0.5f);
                    rating = 0.5f;
                }
                String msg = "Not Recommended";
                if (rating >= 2) {
                    msg = "Average App";
                }
                if (rating >= 3) {
                    msg = "Good App";
                }
                if (rating >= 4) {
                    msg = "Very Good App";
                }
                if (rating >= 5) {
                    msg = "Excellent App";
                }

                // Puts the label into the comment box hint and shows the post button unless a
                // rating is already stored.
                visibleRating(msg, rating);
            }
        });

        ratingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A rating of zero means the user has not chosen one, because the change listener
                // never leaves a user-set value below 0.5.
                if (ratingBar.getRating() == 0) {
                    Toasty.error(context, "Rating Required", 3000).show();
                    return;
                }
                // The same stored id is sent with both the rating lookup and the post, so the
                // server can match them.
                String IMEI = getIMEI();

                String message = ratingEt.getText().toString();
                postRating(ratingBar.getRating(), message, IMEI);
            }
        });
        getRating(getIMEI());
    }

    /**
     * On the first call the preference still holds "-1", so the current time in milliseconds is
     * stored as the id. Every later call returns that stored value unchanged.
     */
    public String getIMEI() {
        String uniqueId = String.valueOf(System.currentTimeMillis());
        if (SharedPreferenceValue.getUniqueId(context).equals("-1")) {
            SharedPreferenceValue.updateUniqueId(context, uniqueId);

        }
        return SharedPreferenceValue.getUniqueId(context);
    }

    /**
     * Re-enables the button that postRating disabled, but hides it and the comment box, so the
     * form becomes read-only after a post whether it succeeded or failed.
     */
    public void inVisiblePost() {
        ratingBtn.setEnabled(true);
        ratingBtn.setClickable(true);
        ratingBtn.setVisibility(View.GONE);
        ratingEt.setVisibility(View.GONE);
    }

    /**
     * Post rating on server
     */
    void postRating(float rating, String message, String IMEI) {
        // Disabled while the request is in flight so repeated taps cannot send duplicate ratings.
        ratingBtn.setEnabled(false);
        ratingBtn.setClickable(false);
        HashMap<String, String> hm = new HashMap<>();
        // Every value is sent as a string; a rating of 3.5 becomes "3.5".
        hm.put("rating", String.valueOf(rating));
        hm.put("IMEI", IMEI);
        hm.put("message", message);
        hm.put("appPackage", appPackage);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://appstore-api.example/store/app/rating", new JSONObject(hm), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The server's "message" text is shown as the success toast. A reply without
                    // it is logged, and the form is still hidden.
                    String message = response.getString("message");
                    Toasty.success(context, message, 3000).show();
                    inVisiblePost();
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    inVisiblePost();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // VolleyHelper shows the error, and the form is hidden here too, so a failed post
                // cannot be resent from this screen.
                VolleyHelper.handleError(context, error);
                inVisiblePost();
            }
        }) {
            // Every request in this class takes its headers from VolleyHelper.myHeader.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };

        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    /**
     * Get Rating of user
     */
    void getRating(String IMEI) {
        // The reply's "message" object carries the stored rating and comment. A rating of 0 means
        // the user has not rated yet and leaves the form editable.
        HashMap<String, String> hm = new HashMap<>();
        hm.put("IMEI", IMEI);
        hm.put("appPackage", appPackage);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://appstore-api.example/store/app/rating/get", new JSONObject(hm), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    JSONObject res = response.getJSONObject("message");
                    Double rating = res.getDouble("rating");
                    String message = res.getString("message");
                    if (rating == 0) {
                        visibleRating(message, 0);
                    } else {
                        // isRated must be set before visibleRating runs, because that method reads
                        // it to choose between read-only and editable.
                        isRated = true;
                        inVisiblePost();
                        visibleRating(message, rating.floatValue());
                    }
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    // A reply that cannot be parsed falls back to an empty, editable form.
                    visibleRating("", 0);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d(TAG, "At Rating error");
                VolleyHelper.handleError(context, error);
                // On a network error the post controls are hidden, so no rating can be sent until
                // the screen reloads.
                inVisiblePost();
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
     * Reports a completed download of this package to the server. The reply body is ignored, and
     * only finishDownload with "finished" calls this.
     */
    void postDownload() {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("appPackage", appPackage);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://appstore-api.example/store/app/download", new JSONObject(hm), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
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


    private void initScreenshotAdapter() {
        // Horizontal strip. The adapter starts with the empty listImages, and parseAppImage
        // replaces its items later through renewItems.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        appDetailScreenshotAdapter = new AppDetailScreenshotAdapter(activity, context, listImages);

        recyclerView.setAdapter(appDetailScreenshotAdapter);
    }

    /**
     * Initalize Slide Image
     */
    private void setSlideFunction() {
        // Runs on every loadSlideImage call, so each refresh applies these slider settings again
        // and restarts the auto-cycle.
        backgroundImageSlider.setIndicatorAnimation(IndicatorAnimationType.WORM); //set indicator animation
        backgroundImageSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        backgroundImageSlider.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH);
        backgroundImageSlider.setIndicatorSelectedColor(Color.WHITE);
        backgroundImageSlider.setIndicatorUnselectedColor(Color.GRAY);
        backgroundImageSlider.setScrollTimeInSec(4); //set scroll delay in seconds
        backgroundImageSlider.startAutoCycle();

    }

    /***
     * Add value to slide image and initalize
     */
    private void loadSlideImage(ArrayList<ListSliderItem> backgroundlist) {
        setSlideFunction();

        // Replaces all slides with the new list rather than appending to them.
        backgroundSlideAdapter.renewItems(backgroundlist);
    }

    /**
     * Volley Request to get data
     */
    public void loadData() {
        // Used both on first load and on swipe refresh. The package name is appended straight into
        // the query string.
        String url = "https://appstore-api.example/store/appdetail?app=" + appPackage;


        Log.d(TAG, url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Stops the spinner that init started, before parsing, so it stops even if
                    // parsing throws.
                    swipeRefreshLayout.setRefreshing(false);
                    // If any of the three sub-objects is missing, the JSONException skips all
                    // parsing and shows the conversion toast.
                    JSONObject message = response.getJSONObject("message");
                    JSONObject appImage = message.getJSONObject("appImage");
                    JSONObject appDetail = message.getJSONObject("appDetail");
                    JSONObject appBase = message.getJSONObject("appBase");


                    // Each parse method catches its own failures, so one bad section does not
                    // block the others or the rating text. parseAppBase runs last because it
                    // enables the install button and checks for files by app name.
                    parseAppImage(appImage);
                    parseAppDetail(appDetail);
                    parseAppBase(appBase);
                    appRating.setText(message.getString("appRating"));

                } catch (JSONException e) {
                    Toasty.error(context, "Error in converting Json Request", 3000).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);

                VolleyHelper.handleError(context, error);
            }
        });
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);

    }

    /**
     * Parse app Image from jsonObject and initalize it
     */
    private void parseAppImage(JSONObject appImage) {
        //icon

        try {
            // Kept for the notification's large icon. Glide shows the logo until the circular icon
            // loads.
            finalAppIcon = appImage.getString("icon");
            Glide.with(context).load(finalAppIcon).placeholder(R.drawable.logo).circleCrop().into(circleImageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //screenshot
        try {

            // Screenshots and background images are parsed in separate try blocks, so a missing
            // array in one still lets the other load.
            try {
                // Each element must be an object with an "image" key. A bad element abandons the
                // whole list, and the adapter keeps its previous items.
                ArrayList<ListSliderItem> listScreenshot = new ArrayList<>();
                JSONArray jsonArray = appImage.getJSONArray("screenshot");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject js = jsonArray.getJSONObject(i);
                    listScreenshot.add(new ListSliderItem(js.getString("image")));
                }
                appDetailScreenshotAdapter.renewItems(listScreenshot);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //background Image

            try {
                ArrayList<ListSliderItem> backgroundlist = new ArrayList<>();
                JSONArray jsonArray = appImage.getJSONArray("backgroundImage");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject js = jsonArray.getJSONObject(i);
                    backgroundlist.add(new ListSliderItem(js.getString("image")));
                }
                loadSlideImage(backgroundlist);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * parse json to appDetail
     */
    private void parseAppDetail(JSONObject appDetail) {
        try {

            // AppDownloadUtil.countLabel turns the raw download count string into the displayed
            // label.
            appDownload.setText(AppDownloadUtil.countLabel(appDetail.getString("appDownload")));
            appAbout.setText(appDetail.getString("appAbout"));

            Log.d(TAG, appDetail.toString());
            email.setText(appDetail.getString("devEmail"));

            // Captured for the click handler, which is replaced on each reload. If no installed
            // app can open the link, a toast is shown instead.
            final String privacyPolicy = appDetail.getString("devPrivacy");

            privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy));
                    try {
                        startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        Toasty.error(context, "No app can open this link", 3000).show();
                    }
                }
            });

            String web = appDetail.getString("devWebsite");
            // An empty website string shows "Not provided" in place of a blank field.
            website.setText(web.isEmpty() ? "Not provided" : web);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * parse json and initalize to apppackage
     */
    private void parseAppBase(JSONObject appBase) {
        try {
            appName.setText(appBase.getString("appName"));
            // The server's size string gets " MB" appended, so "12.5" displays as "12.5 MB".
            appSize.setText(appBase.getString("appSize") + " MB");
            companyName.setText(appBase.getString("companyName"));
            // Stored before the install button is enabled, so any download the button starts has a
            // URL.
            appUrl = appBase.getString("appUrl");
            appInstallBt.setClickable(true);
            appInstallBt.setEnabled(true);
            // Must run after appName is set, because checkFileExist builds the APK path from the
            // displayed name.
            checkAppInfo();
            initNotification(appName.getText().toString());

        } catch (Exception ex) {
            ex.printStackTrace();
            Toasty.error(context, ex.getMessage(), 3000).show();
        }
    }


    /**
     * Three outcomes: launch the installed app, install an APK already on disk, or start a new
     * download if storage permission is granted.
     */
    private void onInstallClick() {
        if (AppPermission.isPackageInstalled(appPackage, context.getPackageManager())) {
            try {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
                startActivity(launchIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toasty.error(context, "Unable to open app", 3000).show();
            }

        } else {
            if (checkFileExist()) {
                // The APK path comes from the displayed app name; a name of "Notes" gives
                // Config.fileDir + "/Notes.apk".
                installAPK(Config.fileDir + "/" + appName.getText().toString() + ".apk");
                return;
            }
            // If permission is missing, only the request is sent and nothing downloads; the user
            // has to tap again after granting it.
            if (writePermission()) {
                downloadAnother();
            }
        }
    }

    /**
     * Check if previous downloading file exist or not
     */
    private boolean checkFileExist() {
        // An empty name means details have not loaded yet, so there is no file to look for.
        if (appName.getText().toString().isEmpty()) {
            return false;
        }
        if (!isInFileDir(appName.getText().toString() + ".apk")) {
            return false;
        }
        final String filename = Config.fileDir + "/" + appName.getText().toString() + ".apk";
        File checkFile = new File(filename);
        return checkFile.exists();
    }

    /**
     * Both paths are resolved to canonical form, and the target must start with the base path plus
     * a separator. With base /x/dl, the name "../a.apk" resolves to /x/a.apk and is rejected. The
     * trailing separator also stops a sibling such as /x/dl2 from matching. Any IOException counts
     * as outside.
     */
    private boolean isInFileDir(String fileName) {
        try {
            File base = new File(Config.fileDir).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Will again download the file
     */
    private void downloadAnother() {
        // Same containment check as checkFileExist, so a name that resolves outside Config.fileDir
        // never becomes a download target.
        if (!isInFileDir(appName.getText().toString() + ".apk")) {
            Toasty.error(context, "Invalid app name", 3000).show();
            return;
        }
        appInstallBt.setText("Please wait");
        appInstallBt.setClickable(false);
        String fileName = appName.getText().toString() + ".apk";
        // The id returned by start is kept in downloadId, which the listeners then use as the
        // stored id and the notification id.
        downloadId =
                PRDownloader.download(appUrl, Config.fileDir, fileName)
                        .build()
                        .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                            @Override
                            public void onStartOrResume() {
                                changeViewOnInstall();
                                progressBar.setProgress(0);
                                Toasty.info(context, "Downloading...", 3000).show();
                                // Stored under the package so a later instance's checkAppInfo can
                                // ask PRDownloader whether this download is still running.
                                SharedPreferenceValue.updateDownloadId(context, appPackage, downloadId + "");
                                downloadingTv.setText("Downloading...");
                                // The notification is posted first. The icon is then added to the
                                // builder, so it appears from the next progress update on.
                                showNotification();
                                addIconToNotification();
                            }
                        })
                        .setOnPauseListener(new OnPauseListener() {
                            @Override
                            public void onPause() {
                                Log.d(TAG, "Downloading Pause");
                                downloadingTv.setText("Downloading Pause");
                                Toasty.info(context, "Downloading Pause", 3000).show();
                            }
                        })
                        .setOnCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel() {
                                Toasty.info(context, "Downloading Cancelled", 3000).show();
                                installDefaultView("Install");
                                finishDownload("Canceled");
                            }
                        })
                        .setOnProgressListener(new OnProgressListener() {
                            @Override
                            public void onProgress(Progress progress) {
                                // An unknown or empty size gives no percentage.
                                if (progress.totalBytes <= 0)
                                    return;
                                // Multiplied before dividing in long arithmetic to keep precision;
                                // 3,000,000 of 12,000,000 bytes gives 25.
                                int prog = (int) (progress.currentBytes * 100 / progress.totalBytes);

                                Log.d(TAG, prog + "%");

                                // Posts to the bar and notification only when the whole percentage
                                // changes, so at most 101 updates reach them.
                                if (prevProg != prog) {
                                    progressBar.setProgress(prog);
                                    progressNotification(prog);
                                    prevProg = prog;
                                }
                            }
                        })
                        .start(new OnDownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                downloadingTv.setText("Installing...");
                                // Cancels the notification, resets the button and reports the
                                // download before the installer opens.
                                finishDownload("finished");
                                try {
                                    String fileName = appName.getText().toString() + ".apk";
                                    installAPK(Config.fileDir + "/" + fileName);
                                    // Clears the stored id only after the installer intent is
                                    // sent, so checkAppInfo stops treating this download as
                                    // active.
                                    SharedPreferenceValue.updateDownloadId(context, appPackage, "-1");

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Log.d(TAG, "Error : " + ex.getMessage());
                                }

                            }

                            @Override
                            public void onError(com.downloader.Error error) {
                                Log.d(TAG, "Error " + error.toString());
                                Log.d(TAG, "Error " + error.getServerErrorMessage());
                                Log.d(TAG, "Error " + (error.getConnectionException() == null ? null : error.getConnectionException().getMessage()));
                                Log.d(TAG, "Error " + error.isConnectionError());
                                installDefaultView("Install");
                                finishDownload("Canceled");

                                // Shows the server's error text, or "Connection Lost..." when the
                                // failure had no server message.
                                new AlertDialog.Builder(activity)
                                        .setMessage(error.getServerErrorMessage() == null ? "Connection Lost..." : error.getServerErrorMessage())
                                        .setTitle("Error")
                                        .setIcon(R.drawable.logo)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        })
                                        .create()
                                        .show();


                                // Clears the stored id so a failed download is not later reported
                                // as running.
                                SharedPreferenceValue.updateDownloadId(context, appPackage, "-1");
                                Log.d(TAG, "Updating Error");
                            }
                        });


    }

    /**
     * Swaps the install button for the progress panel while a download is active;
     * installDefaultView reverses this.
     */
    private void changeViewOnInstall() {
        appInstallBt.setVisibility(View.GONE);
        appInstallBt.setClickable(true);
        appInstallBt.setText("Install");
        downloadRelative.setVisibility(View.VISIBLE);
    }

    private void installDefaultView(String text) {
        appInstallBt.setVisibility(View.VISIBLE);
        appInstallBt.setClickable(true);
        appInstallBt.setText(text);
        downloadRelative.setVisibility(View.GONE);
    }

    /**
     * Before Android N a plain file URI is used; from N on, a content URI from FileProvider. The
     * authority must match a declared FileProvider whose paths cover Config.fileDir, or
     * getUriForFile throws.
     */
    public Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            return FileProvider.getUriForFile(context, "com.zenlezo.appStore.provider", file);
        }
    }

    /**
     * Returns true only if write permission is already granted; otherwise it asks for read and
     * write permission and returns false.
     */
    private boolean writePermission() {
        if (!AppPermission.granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d(TAG, "At not granted");

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    WRITE_PERMISSION);


            return false;
        }
        Log.d(TAG, "At  granted");

        return true;
    }

    void installAPK(String PATH) {


        File InstallFile = new File(PATH);
        if (InstallFile.exists()) {
            // The APK MIME type routes the intent to the package installer. NEW_TASK allows
            // starting it from a context, and the read grant lets the installer open the content
            // URI.
            Intent iIntent = new Intent(Intent.ACTION_VIEW);
            iIntent.setDataAndType(uriFromFile(context, new File(PATH)), "application/vnd.android.package-archive");
            iIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            iIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {

                context.startActivity(iIntent);
            } catch (ActivityNotFoundException e) {

                e.printStackTrace();
                Log.e("TAG", "Error in opening the file!");
            }
        } else
            Toast.makeText(context, "installing", Toast.LENGTH_LONG).show();

    }

    /**
     * Besides reporting the installed state, this relabels the button "Open App", turns it green
     * and reveals the rating section.
     */
    boolean isPackageInstall() {
        if (AppPermission.isPackageInstalled(appPackage, context.getPackageManager())) {
            appInstallBt.setText("Open App");
            ratingMain.setVisibility(View.VISIBLE);
            appInstallBt.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
            return true;
        }
        return false;
    }

    private void fileExistInstallNow() {
        installDefaultView("Success! Install Now");
        appInstallBt.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
    }

    /**
     * PRDownloader's cancel callback then resets the view and removes the notification.
     */
    void onCloseClick() {
        PRDownloader.cancel(downloadId);
    }

    /**
     * The hint always shows the message. isRated decides whether the comment also fills the box
     * and the form becomes read-only, or whether the box and button stay editable.
     */
    void visibleRating(String message, float userRating) {
        ratingBar.setRating(userRating);
        ratingEt.setHint(message);

        Log.d(TAG, "" + isRated);
        if (isRated) {
            ratingEt.setText(message);
            inVisiblePost();
        } else {
            ratingBtn.setEnabled(true);
            ratingBtn.setClickable(true);
            ratingEt.setVisibility(View.VISIBLE);
            ratingBtn.setVisibility(View.VISIBLE);

        }

        // The same slide-down animation is set on both the comment box and the button.
        final Animation a = AnimationUtils.loadAnimation(context, R.anim.slide_down_m);

        ratingEt.setAnimation(a);
        ratingBtn.setAnimation(a);
        //Apply the animation to the view
    }

    /**
     * Install and rating controls start disabled or hidden until the server replies. The refresh
     * spinner starts here and stops in loadData's callbacks.
     */
    private void init(View view) {

        recyclerView = view.findViewById(R.id.screenshot_rcycler);
        email = view.findViewById(R.id.email);
        website = view.findViewById(R.id.website);
        privacy = view.findViewById(R.id.privacy);
        appAbout = view.findViewById(R.id.appAbout);
        circleImageView = view.findViewById(R.id.appIcon);
        backgroundImageSlider = view.findViewById(R.id.backgroundImageSlider);
        appName = view.findViewById(R.id.appName);
        companyName = view.findViewById(R.id.companyName);
        appRating = view.findViewById(R.id.app_rating);
        appSize = view.findViewById(R.id.app_size);
        appDownload = view.findViewById(R.id.app_download);
        appInstallBt = view.findViewById(R.id.appInstallBt);
        backgroundSlideAdapter = new SliderAdapterExample(getContext());
        backgroundImageSlider.setSliderAdapter(backgroundSlideAdapter);
        downloadingTv = view.findViewById(R.id.downloadinTv);
        downloadRelative = view.findViewById(R.id.downloadRelative);
        progressBar = view.findViewById(R.id.progress_bar);
        close = view.findViewById(R.id.close);
        more = view.findViewById(R.id.more);

        ratingBar = view.findViewById(R.id.ratingBar);
        ratingBtn = view.findViewById(R.id.postRating);
        ratingEt = view.findViewById(R.id.commentRating);
        ratingMain = view.findViewById(R.id.ratingMain);
        ratingEt.setVisibility(View.GONE);
        ratingBtn.setVisibility(View.GONE);

        appInstallBt.setClickable(false);
        appInstallBt.setEnabled(false);
        PRDownloader.initialize(context);

        // Downloads use 30-second connect and read timeouts.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30_000)
                .setConnectTimeout(30_000)
                .build();
        PRDownloader.initialize(context, config);

        swipeRefreshLayout = view.findViewById(R.id.swipe);

        int array[] = new int[]{getResources().getColor(android.R.color.holo_blue_bright), getResources().getColor(
                android.R.color.holo_green_light), getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light)};
        swipeRefreshLayout.setColorSchemeColors(array);
        // The spinner shows until loadData's first reply or error.
        swipeRefreshLayout.setRefreshing(true);

        ratingMain.setVisibility(View.GONE);


    }

    @Override
    public void onResume() {
        // Rechecks on every return to this screen, for example after the installer finishes, when
        // the button should switch to "Open App".
        super.onResume();
        checkAppInfo();
    }

    /**
     * Checks in order of precedence: installed app first, then an APK already on disk ("Success!
     * Install Now"), otherwise "Install now". It then checks for a download stored under this
     * package. If PRDownloader reports it RUNNING while this instance has started none, the button
     * reads "Downloading...". Before details load the name is empty, so the file check fails.
     */
    void checkAppInfo() {
        if (isPackageInstall()) {
            return;
        }
        if (checkFileExist()) {
            //Can install
            fileExistInstallNow();
        } else {
            installDefaultView("Install now");
        }
        String getDownId = SharedPreferenceValue.getDownloadingId(context, appPackage);

        if (!getDownId.equals("-1")) {
            // The stored string was written as downloadId + "", so it parses back to the same int.
            int packageDownloadId = Integer.parseInt(getDownId);
            Status status = PRDownloader.getStatus(packageDownloadId);
            Log.d(TAG, "From Status" + status.toString());
            if (status == Status.RUNNING && downloadId == -1) {
                installDefaultView("Downloading...");
                appInstallBt.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));

            }
        }
    }

    /**
     * Builds an ongoing, low-priority notification that alerts only once and starts with
     * indeterminate progress; a tap opens the intent from NotificationHelper. It is posted only
     * when a download starts.
     */
    public void initNotification(String appName) {

        PendingIntent resultIntent = NotificationHelper.notificationIntent(activity, context, appPackage);

        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.circle_download_24)
                .setContentTitle(appName)
                .setContentIntent(resultIntent)
                .setContentText("Downloading in progress...")
                .setColor(getResources().getColor(R.color.primarycolor))
                .setPriority(Notification.PRIORITY_MIN)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, true);
    }

    /**
     * Decodes the icon URL's stream into a bitmap for the large icon. A failure is only logged,
     * and the notification keeps no large icon.
     */
    public void addIconToNotification() {
        try {
            if (finalAppIcon != null && !finalAppIcon.isEmpty()) {
                URL url = new URL(finalAppIcon);
                Bitmap image = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                if (mBuilder != null) {
                    mBuilder.setLargeIcon(image);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
    }

    public void showNotification() {

        // The channel is created through NotificationHelper before the first notify, and progress
        // switches from indeterminate to 0 of 100.
        NotificationHelper.createChannel(mBuilder, mNotificationManager);
        Log.d(TAG, "At Start download");
        // Issue the initial notification with zero progress
        mBuilder.setContentTitle(appName.getText().toString())
                .setProgress(100, 0, false);
        // Displays the progress bar for the first time.
        mNotificationManager.notify(downloadId, mBuilder.build());

    }

    public void progressNotification(int prog) {
        Log.d(TAG, "At Progress download");
        // Posting under the same id updates the existing notification in place, and
        // setOnlyAlertOnce keeps each update silent.
        mBuilder.setProgress(100, prog, false)
                .setContentText("Downloading is " + prog + "% complete");
        mNotificationManager.notify(downloadId, mBuilder.build());
    }


    /**
     * Called on cancel and error with "Canceled" and on success with "finished". Every case resets
     * the button and removes the notification.
     */
    public void finishDownload(String msg) {
        Log.d(TAG, "At finish download");
        Log.d(TAG, msg);
        installDefaultView("Install");
        mNotificationManager.cancel(downloadId);
        // Only a finished download counts.
        if (msg.equals("finished"))
            postDownload();


    }


}
