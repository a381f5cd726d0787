/*
 * Collects email and password, marks each checked field red or green, and only when all required
 * fields are filled posts them as JSON to url. The reply's message object supplies the user id and
 * token, which are stored before the dashboard is opened through CheckAuth.sendSuccess; a reply
 * without them shows an error toast instead. Subclasses change url and done, add fields through
 * valid() and body(), and reuse send() unchanged.
 */
package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.config.Config;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.CheckAuth;
import com.zenlezo.appStore.util.SharedPreferenceValue;
import com.zenlezo.appStore.util.VolleyHelper;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer sign-in. A successful login stores the user id and token and opens the dashboard.
 * FragmentRegistration sends its form the same way to its own url.
 */
public class FragmentLogin extends Fragment {
    /**
     * Set by the two-argument constructor, or filled from the host in onAttach when the framework
     * built the fragment with the empty constructor.
     */
    Context context;
    Activity activity;
    EditText email, password;
    Button login;
    /**
     * Plain field initializers, so a subclass's instance initializer, which runs after them, can
     * replace the endpoint and the success toast text.
     */
    String url = Config.LOGIIN_USER;
    String done = "Logged in";

    /**
     * The framework recreates this screen with this constructor after a rotation or a process
     * restore; onAttach then gives it back its activity.
     */
    public FragmentLogin() {
    }

    public FragmentLogin(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A null activity means the empty constructor was used; values passed to the other
        // constructor are kept as they are.
        if (activity == null) {
            activity = getActivity();
            this.context = context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        email = view.findViewById(R.id.email);
        password = view.findViewById(R.id.password);
        login = view.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent while any checked field is empty.
                if (valid())
                    send();
            }
        });
    }

    /**
     * Checking stops at the first empty field, which alone turns red.
     */
    boolean valid() {
        return filled(email) && filled(password);
    }

    HashMap<String, String> body() {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("email", email.getText().toString());
        hm.put("password", password.getText().toString());
        return hm;
    }

    private void send() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(body()),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject message = response.getJSONObject("message");
                            // userId is stored before token is read, so a reply with an id but no
                            // token still saves the id before the error toast.
                            SharedPreferenceValue.updateUserId(context, message.getString("userId"));
                            SharedPreferenceValue.updateUserToken(context, message.getString("token"));
                            Toasty.success(context, done, 3000).show();
                            CheckAuth.sendSuccess(activity, new FragmentDevDashboard(context, activity));
                        } catch (JSONException e) {
                            Toasty.error(context, "Error : " + e.getMessage(), 3000).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context, error);
            }
        });
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    boolean filled(EditText view) {
        // Only zero-length text counts as empty, so a field of spaces passes; the background is
        // set both ways, so a field that failed earlier turns green once filled.
        boolean empty = view.getText().toString().isEmpty();
        view.setBackgroundResource(empty ? R.drawable.square_box_red_error : R.drawable.square_box_green_successr);
        return !empty;
    }
}
