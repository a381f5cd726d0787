/*
 * Shows the main layout and logs the "appPackage" string extra of the launching intent, or a fixed
 * message when that extra is absent or empty. Any exception thrown while reading it is printed and
 * logged rather than ending the activity.
 */
package com.zenlezo.appStore;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class AcceptIntent extends AppCompatActivity {

    private static final String TAG = "AcceptIntent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            String appPackege = getIntent().getStringExtra("appPackage");
            if (appPackege != null && !appPackege.isEmpty()) {
                Log.d(TAG, appPackege);
            }else {
                Log.d(TAG, "Nulllll");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
    }
}
