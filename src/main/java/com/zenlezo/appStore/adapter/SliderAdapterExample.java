/*
 * Feeds an auto image slider whose pages each show a description and an image loaded with Glide
 * into a zoomable PhotoView. The item list starts empty. It can be replaced, extended or
 * shortened, and each change calls notifyDataSetChanged so the slider rebuilds its pages. Tapping
 * a page shows a toast with that page's position.
 */
package com.zenlezo.appStore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.model.ListSliderItem;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapterExample extends
        SliderViewAdapter<SliderAdapterExample.SliderAdapterVH> {

    private Context context;
    private List<ListSliderItem> mSliderItems = new ArrayList<>();

    public SliderAdapterExample(Context context) {
        this.context = context;
    }

    /**
     * The given list is kept by reference, so later addItem and deleteItem calls modify the
     * caller's list.
     */
    public void renewItems(List<ListSliderItem> sliderItems) {
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    /**
     * position must lie between 0 and getCount() - 1, or the list's remove call fails.
     */
    public void deleteItem(int position) {
        this.mSliderItems.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(ListSliderItem sliderItem) {
        this.mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        // The layout is inflated with no parent, so its root layout params are not resolved
        // against the slider's container.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_image_slider, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {

        ListSliderItem sliderItem = mSliderItems.get(position);

        viewHolder.textViewDescription.setText(sliderItem.getDesc());
        // The value is in scaled pixels, which setTextSize(float) uses.
        viewHolder.textViewDescription.setTextSize(16);

        try {
            Glide.with(viewHolder.itemView)
                    .load(sliderItem.getUrl())
                    .fitCenter()
                    .into(viewHolder.imageViewBackground);
        } catch (Exception e){
            // Load errors are only printed, so the page keeps its text with an empty image.
            e.getMessage();
            e.printStackTrace();
        }


        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time; for example, the third page shows "This
                // is item in position 2".
                Toast.makeText(context, "This is item in position " + position, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getCount() {
        //slider view count could be dynamic size
        return mSliderItems.size();
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        /**
         * Keeps its own reference to the inflated page view alongside the base holder's.
         */
        View itemView;
        PhotoView imageViewBackground;
        ImageView imageGifContainer;
        TextView textViewDescription;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            imageGifContainer = itemView.findViewById(R.id.iv_gif_container);
            textViewDescription = itemView.findViewById(R.id.tv_auto_image_slider);
            this.itemView = itemView;
        }
    }
}
