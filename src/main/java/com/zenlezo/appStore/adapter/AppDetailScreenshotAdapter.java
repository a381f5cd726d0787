/*
 * Binds a list of screenshot items into image rows, loading each URL with Glide behind a loading
 * placeholder. Tapping a row adds a full-size image fragment over MainActivity's container, passes
 * it the whole list and the tapped index, and puts that step on the back stack so Back closes it.
 * renewItems swaps in a new list and rebinds every row.
 */
package com.zenlezo.appStore.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenlezo.appStore.MainActivity;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.fragment.FragmentFullSizeImage;
import com.zenlezo.appStore.model.ListSliderItem;

import java.util.ArrayList;

public class AppDetailScreenshotAdapter extends RecyclerView.Adapter<AppDetailScreenshotAdapter.MyViewHolder> {

    private static final String TAG = "AppDetailScreenshot";
    /**
     * Starts empty, so an adapter built with the no-argument constructor reports zero items and
     * asks for no rows.
     */
    ArrayList<ListSliderItem> listImages=new ArrayList<>();
    Context context;
    Activity activity;
    public AppDetailScreenshotAdapter() {
    }

    public AppDetailScreenshotAdapter(Activity activity, Context context, ArrayList<ListSliderItem> listImages) {
        this.context =context;
        this.listImages=listImages;
        this.activity=activity;
     }

     @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_app_detail_screenshot,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        try {
            // If starting the load throws, the error is logged and printed, and the row keeps
            // whatever image its view already held. The click handler below is still attached
            // either way.
            Glide.with(holder.itemView)
                    .load(listImages.get(position).getUrl())
                    .placeholder(R.drawable.loading_image)
                    .fitCenter()
                    .into(holder.ss);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, holder.getAdapterPosition() + "");
                // The cast requires the host activity to be MainActivity. The index handed to the
                // full-size fragment is the position captured when this row was bound, not one
                // read at tap time.
                FragmentTransaction f = ((MainActivity) activity).getSupportFragmentManager().beginTransaction();
                // The four arguments are enter, exit, pop-enter and pop-exit, so the zoom plays
                // both when the image opens and when Back removes it.
                f.setCustomAnimations(R.anim.zoom_in,
                        R.anim.zoom_out,R.anim.zoom_in,
                        R.anim.zoom_out);
                f.add(R.id.container, new FragmentFullSizeImage(listImages,position))
                            .addToBackStack(null)
                            .commit();
            }
        });

    }


    @Override
    public int getItemCount() {
        return listImages.size();
    }

    /**
     * The caller's list becomes the adapter's own. Later changes the caller makes to it show only
     * after another notify.
     */
    public void renewItems(ArrayList<ListSliderItem> newList) {
        listImages=newList;
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ss;
        public MyViewHolder(View itemView) {
            super(itemView);
            ss=itemView.findViewById(R.id.recycler_ss);
        }
    }
}
