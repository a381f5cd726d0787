/*
 * Lets a developer edit the detail text of one of their apps, identified by appId. Once the view
 * exists, getAppDetail posts the id to the detail endpoint and fills the six fields from the
 * reply's "message" object. The publish button runs validate. If it passes, uploadDataToMongo
 * posts the edited fields plus the id to url and, on success, opens FragmentHomepage over this
 * screen. Both requests go through the MySingleton queue, send headers from VolleyHelper.myHeader
 * and report failures through VolleyHelper.handleError. init binds the fields, and it must run
 * before either request's callback touches them.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.VolleyHelper;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDevAppDetailEdit extends Fragment {
    private static final String TAG = "FragmentDevAppBase";
    Context context;
    Activity activity;

    EditText appAbout, appFeature, appDetail, devPrivacy, devEmail, devWebsite;
    Button publish;
    View progress;
    /**
     * Id of the app being edited. Both requests send it as "appBaseId", and the arguments bundle
     * holds a copy so it survives recreation.
     */
    String appId;
    /** Save endpoint; FragmentDevAppDetail posts to the create endpoint instead. */
    String url = "https://appstore-api.example/developer/upload/appdetail/edit";
    TextView title, message;

    private static final int EXTERNAL_READ_REQUEST = 101;
    private static final int FILE_REQUEST_CODE = 120;


    /**
     * The framework recreates this screen with this constructor after a rotation or a process
     * restore; onAttach then gives it back its activity and app id.
     */
    public FragmentDevAppDetailEdit() {
    }

    /**
     * Stores the id both in the field and in the arguments bundle. After the framework rebuilds
     * this fragment through the empty constructor, onAttach reads the bundle copy back.
     */
    public FragmentDevAppDetailEdit(Context context, Activity activity, String appId) {
        this.context = context;
        this.activity = activity;
        this.appId = appId;
        setArguments(new Bundle());
        getArguments().putString("appId", appId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // activity is null only when the empty constructor was used, so this branch rebuilds the
        // host, context and id. A fragment made with the three-argument constructor keeps the
        // values it was given.
        if (activity == null) {
            activity = getActivity();
            this.context = context;
            appId = getArguments().getString("appId");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the fragment_dev_app_detail layout, whose field ids init looks up.
        return inflater.inflate(R.layout.fragment_dev_app_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);

        // Nothing is sent unless every required field passes validate.
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    uploadDataToMongo();
                }
            }
        });
        // When the reply arrives, its values replace whatever is in the fields, including anything
        // typed while the request was in flight.
        try {
            getAppDetail();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress view, then posts the six fields as a JSON object. The appDetail field
     * goes out under the key "appDescription". devWebsite is sent even when empty, because
     * validate does not check it. The progress view is hidden on success and on error.
     */
    private void uploadDataToMongo() {
        progress.setVisibility(View.VISIBLE);
        HashMap<String, String> hm = new HashMap<>();
        hm.put("appAbout", appAbout.getText().toString());
        hm.put("appDescription", appDetail.getText().toString());
        hm.put("appFeature", appFeature.getText().toString());
        hm.put("devWebsite", devWebsite.getText().toString());
        hm.put("devPrivacy", devPrivacy.getText().toString());
        hm.put("devEmail", devEmail.getText().toString());
        hm.put("appBaseId", appId);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(hm), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Toasty.success(context, "Success", 3000).show();
                    // The homepage is added on top of this fragment rather than swapped in, and
                    // the transaction goes on the back stack. Back therefore removes the homepage
                    // and returns to this edit screen.
                    FragmentTransaction f= getFragmentManager().beginTransaction();
                    f.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,R.anim.slide_in_left, R.anim.slideout_right);
                    f.add(R.id.container, new FragmentHomepage(activity, context));
                    f.addToBackStack(null);
                    f.commit();
                } catch (Exception e) {
                    e.getMessage();
                    Log.d(TAG, e.getMessage());
                }
                progress.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.setVisibility(View.GONE);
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
     * Checks the required fields in a fixed order and stops at the first empty one. It paints that
     * field red and each earlier field green, and later fields keep their old background. For
     * example, with appAbout filled and appDetail empty, appAbout turns green, appDetail turns
     * red, and false is returned without looking at appFeature. devWebsite is optional.
     */
    private boolean validate() {
        if (appAbout.getText().toString().isEmpty()) {
            changeBackground(appAbout, true);
            return false;
        }
        changeBackground(appAbout, false);
        if (appDetail.getText().toString().isEmpty()) {
            changeBackground(appDetail, true);
            return false;
        }
        changeBackground(appDetail, false);
        if (appFeature.getText().toString().isEmpty()) {
            changeBackground(appFeature, true);
            return false;
        }
        changeBackground(appFeature, false);
        if (devPrivacy.getText().toString().isEmpty()) {
            changeBackground(devPrivacy, true);
            return false;
        }
        changeBackground(devPrivacy, false);

        if (devEmail.getText().toString().isEmpty()) {
            changeBackground(devEmail, true);
            return false;
        }
        changeBackground(devEmail, false);
        if (!devPrivacy.getText().toString().isEmpty() && !devPrivacy.getText().toString().startsWith("https://")) {
            changeBackground(devPrivacy, true);
            devPrivacy.setError("Privacy link must start with https://");
            devPrivacy.requestFocus();
            return false;
        }
        changeBackground(devPrivacy, false);
        return true;
    }


    /**
     * Red marks a field that failed validation, green a field that passed.
     */
    void changeBackground(EditText view, boolean error) {
        if (error)
            view.setBackgroundResource(R.drawable.square_box_red_error);
        else
            view.setBackgroundResource(R.drawable.square_box_green_successr);
    }

    private void init(View view) {
        appAbout = view.findViewById(R.id.appAbout);
        appFeature = view.findViewById(R.id.appFeature);
        appDetail = view.findViewById(R.id.appDescription);
        devEmail = view.findViewById(R.id.devEmail);
        devPrivacy = view.findViewById(R.id.devPrivacy);
        devWebsite = view.findViewById(R.id.devWeb);
        publish = view.findViewById(R.id.publish);
        progress = view.findViewById(R.id.progress);
        // title and message are looked up inside the progress view, not the root layout.
        title = progress.findViewById(R.id.title);
        message = progress.findViewById(R.id.message);
    }


    /**
     * Posts the app id and expects {"message": {...}} holding the six text fields. They are filled
     * in a fixed order, so a missing or non-string key stops the fill there. That field and every
     * field after it keep their old text, and the failure is only logged.
     */
    public void getAppDetail() throws JSONException {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("appBaseId", appId);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://appstore-api.example/developer/upload/appdetail/get", new JSONObject(hm), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject detail = response.getJSONObject("message");
                    appFeature.setText(detail.getString("appFeature"));
                    appAbout.setText(detail.getString("appAbout"));
                    appDetail.setText(detail.getString("appDescription"));
                    devEmail.setText(detail.getString("devEmail"));
                    devPrivacy.setText(detail.getString("devPrivacy"));
                    devWebsite.setText(detail.getString("devWebsite"));

                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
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


}
