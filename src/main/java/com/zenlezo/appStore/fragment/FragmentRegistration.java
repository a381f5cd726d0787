/*
 * Reuses the login screen's click handling and request, swapping in the sign-up endpoint and toast
 * text, checking a name field first and adding it to the posted body.
 */
package com.zenlezo.appStore.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenlezo.appStore.R;
import com.zenlezo.appStore.config.Config;
import com.zenlezo.appStore.util.CheckAuth;

import java.util.HashMap;

/**
 * Developer sign-up. A new account is signed in at once: the returned user id and token are
 * stored and the dashboard opens. The link below the form switches to the login screen.
 */
public class FragmentRegistration extends FragmentLogin {
    EditText name;

    {
        // This initializer runs after FragmentLogin's field initializers, so these values replace
        // the login ones.
        url = Config.CREATE_USER;
        done = "Account created";
    }

    public FragmentRegistration() {
    }

    public FragmentRegistration(Context context, Activity activity) {
        super(context, activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        name = view.findViewById(R.id.name);
        view.findViewById(R.id.loginLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckAuth.sendSignin(context, activity);
            }
        });
    }

    @Override
    boolean valid() {
        // Name is checked first and && stops at the first failure, so with an empty name the email
        // and password keep their old backgrounds.
        return filled(name) && super.valid();
    }

    @Override
    HashMap<String, String> body() {
        // Adds name to the login map, giving three keys: email, password and name.
        HashMap<String, String> hm = super.body();
        hm.put("name", name.getText().toString());
        return hm;
    }
}
