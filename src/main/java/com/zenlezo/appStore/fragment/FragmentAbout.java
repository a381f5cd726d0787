/*
 * Inflates a fixed about layout and, once its views exist, fills the website text view from
 * ShareOption.appWebsiite; nothing else on the screen changes at run time.
 */
package com.zenlezo.appStore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenlezo.appStore.R;
import com.zenlezo.appStore.util.ShareOption;

/**
 * Static about screen with the app name, logo and website.
 */
public class FragmentAbout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.website)).setText(ShareOption.appWebsiite);
    }
}
