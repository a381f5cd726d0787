package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
 * Developer sign-up. A new account is signed in at once: the returned user id and token are
 * stored and the dashboard opens. The link below the form switches to the login screen.
 */
public class FragmentRegistration extends Fragment {
    Context context;
    Activity activity;
    EditText name, email, password;
    Button signup;
    TextView loginLink;

    public FragmentRegistration(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        name = view.findViewById(R.id.name);
        email = view.findViewById(R.id.email);
        password = view.findViewById(R.id.password);
        signup = view.findViewById(R.id.signup);
        loginLink = view.findViewById(R.id.loginLink);
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking stops at the first empty field, which alone turns red.
                if (filled(name) && filled(email) && filled(password))
                    sendSignup();
            }
        });
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckAuth.sendSignin(context, activity);
            }
        });
    }

    private void sendSignup() {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("name", name.getText().toString());
        hm.put("email", email.getText().toString());
        hm.put("password", password.getText().toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.CREATE_USER, new JSONObject(hm),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject message = response.getJSONObject("message");
                            SharedPreferenceValue.updateUserId(context, message.getString("userId"));
                            SharedPreferenceValue.updateUserToken(context, message.getString("token"));
                            Toasty.success(context, "Account created", 3000).show();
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

    private boolean filled(EditText view) {
        boolean empty = view.getText().toString().isEmpty();
        view.setBackgroundResource(empty ? R.drawable.square_box_red_error : R.drawable.square_box_green_successr);
        return !empty;
    }
}
