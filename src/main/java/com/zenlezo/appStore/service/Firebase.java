/*
 * Starts an anonymous Firebase sign-in with the passed FirebaseAuth instance. The only reaction to
 * the outcome is to log a failure under TAG, since nothing is done on success.
 */
package com.zenlezo.appStore.service;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class Firebase {
    public static final String TAG = "Firebase";

    // Auth
    public static void signInAnonymously(Activity activity, FirebaseAuth mAuth) {
        // Listeners registered with the activity are detached when it stops, so a result that
        // arrives after that is not delivered.
        mAuth.signInAnonymously().addOnSuccessListener(activity, new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {

                    }
                }).addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "signInAnonymously:FAILURE", exception);
                    }
                });
    }
}
