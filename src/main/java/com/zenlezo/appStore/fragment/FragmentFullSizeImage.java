/*
 * Shows a list of images full screen in an auto-cycling slider that opens at a chosen index. The
 * list and index are kept both in fields and in the arguments bundle, so onCreate can restore them
 * when the framework recreates the screen. onViewCreated then builds the adapter, configures the
 * slider and hands it the list.
 */
package com.zenlezo.appStore.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenlezo.appStore.R;
import com.zenlezo.appStore.adapter.SliderAdapterExample;
import com.zenlezo.appStore.model.ListSliderItem;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.util.ArrayList;

public class FragmentFullSizeImage extends Fragment {

    private static final String TAG = "FragmentFullSizeImage";
    ArrayList<ListSliderItem> listImages;
    SliderAdapterExample sliderAdapterExample;
    SliderView sliderView;

    int position;
    int totalImage = 0;

    /**
     * The framework recreates this screen with this constructor after a rotation or a process
     * restore; onCreate then takes the images and position back from the arguments.
     */
    public FragmentFullSizeImage() {
    }

    /**
     * The list must not be null, because its size is read at once. It is stored as a Serializable
     * argument, so its items must be serializable for the saved state to be written.
     */
    public FragmentFullSizeImage(ArrayList<ListSliderItem> listImages,int position) {
        this.listImages = listImages;
        this.totalImage = listImages.size();
        this.position  = position;
        setArguments(new Bundle());
        getArguments().putSerializable("listImages", listImages);
        getArguments().putInt("position", position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null list means the empty constructor was used, so the list, count and index are read
        // from the arguments.
        if (listImages == null) {
            listImages = (ArrayList<ListSliderItem>) getArguments().getSerializable("listImages");
            totalImage = listImages.size();
            position = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.full_size_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sliderView = view.findViewById(R.id.imageSlider);

        // A new adapter is made for each view, so returning from the back stack rebuilds the
        // slider from listImages.
        sliderAdapterExample = new SliderAdapterExample(getContext());

        sliderView.setSliderAdapter(sliderAdapterExample);
        setSlideFunction();
    }
    /**
     * The styling is applied before loadSlideImage, which fills the adapter and moves to the start
     * index.
     */
    private void setSlideFunction() {
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM);
        sliderView.setSliderTransformAnimation(SliderAnimations.DEPTHTRANSFORMATION);
        sliderView.setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        sliderView.setScrollTimeInSec(3); //set scroll delay in seconds
        sliderView.startAutoCycle();
        loadSlideImage();
    }
    private void loadSlideImage(){
        sliderAdapterExample.renewItems(listImages);
        // The jump to position comes after renewItems so that the slider has pages to move to;
        // position 2 in a five-image list opens on the third image.
        sliderView.setCurrentPagePosition(position);
        sliderView.startAutoCycle();
    }



}
