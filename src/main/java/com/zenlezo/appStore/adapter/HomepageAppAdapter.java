/*
 * Shows the home-page list of apps in a RecyclerView. Each row displays the app's name, company,
 * size, downloads and rating, plus an icon loaded through Glide. A row's overflow button opens a
 * popup whose only handled action is sharing the app's package link. Tapping the row itself adds a
 * FragmentAppDetail over the activity's container. Rows slide up the first time a position beyond
 * the highest one animated so far is bound. Swapping the backing list through filterList or
 * renewList triggers a full rebind, and only renewList restarts the animations.
 */
package com.zenlezo.appStore.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenlezo.appStore.MainActivity;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.fragment.FragmentAppDetail;
import com.zenlezo.appStore.model.ListAppDetail;
import com.zenlezo.appStore.util.ShareOption;

import java.util.ArrayList;

public class HomepageAppAdapter extends RecyclerView.Adapter<HomepageAppAdapter.MyViewHolder> {

    private static final String TAG = "HomepageAppAdapter";
    /**
     * Highest adapter position animated so far; starting at -1 lets position 0 animate on its
     * first bind.
     */
    int lasPosition = -1;
    Context context;
    ArrayList<ListAppDetail> appDetailsList;
    Activity activity;

    /**
     * The list is kept by reference, so addItem also changes the caller's list.
     */
    public HomepageAppAdapter(Activity activity, Context context, ArrayList<ListAppDetail> appList) {
        this.context = context;
        this.appDetailsList = appList;
        this.activity =activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.recycler_app_list_home, parent, false);
        return new MyViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.appName.setText(appDetailsList.get(position).getAppName());
        holder.companyName.setText(appDetailsList.get(position).getCompanyName());
        holder.appSize.setText(appDetailsList.get(position).getAppSize());
        holder.appDownloads.setText(appDetailsList.get(position).getAppDownloads());
        holder.appRating.setText(appDetailsList.get(position).getAppRating());

        holder.option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name is what ShareOption receives as the link to share.
                final String link = appDetailsList.get(position).getAppPackage();

                PopupMenu popup = new PopupMenu(context,holder.option);
                popup.getMenuInflater().inflate(R.menu.menu_option,popup.getMenu());
                // Delete and release are hidden on the home page, and nav_share is the only item
                // the listener below acts on.
                popup.getMenu().findItem(R.id.nav_delete).setVisible(false);
                popup.getMenu().findItem(R.id.nav_release).setVisible(false);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(item.getItemId()==R.id.nav_share){
                            ShareOption.shareLink(link,context);
                        }
                        // Returning true consumes every item click, even for items that do nothing
                        // here.
                        return true;
                    }
                });
                popup.show();
            }
        });
        // Exceptions thrown while starting the Glide load are logged instead of propagated, so the
        // animation and row click listener below are still set up.
        try {
            Glide.with(holder.itemView).load(appDetailsList.get(position).getAppIcon())
                    .placeholder(R.drawable.logo).fitCenter().into(holder.icon);
        } catch (Exception e) {
            Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }

        //set animation
        if (holder.getAdapterPosition()>lasPosition) {
            Animation animation =
                    AnimationUtils.loadAnimation(context, R.anim.recyclear_slide_up);
            holder.itemView.startAnimation(animation);
            lasPosition = holder.getAdapterPosition();
        }

        //add listener to each item
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so the package follows the row's current
                // place in the list.
                final String appPackage = appDetailsList.get(holder.getAdapterPosition()).getAppPackage();
                Log.d(TAG,appPackage);
                Fragment fr = new FragmentAppDetail(activity, context, appPackage);
                // This requires the activity to be a MainActivity whose layout has R.id.container;
                // add keeps the home page underneath, and the back stack entry lets Back pop the
                // detail view.
                FragmentTransaction f = ((MainActivity)activity).getSupportFragmentManager().beginTransaction();
                f.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                f.add(R.id.container, fr).addToBackStack(null).commit();
            }
        });

        Log.d(TAG,holder.getAdapterPosition() + "**" + holder.getLayoutPosition());

    }

    /**
     * notifyDataSetChanged rebinds every visible row, not only the new one.
     */
    public  void addItem(ListAppDetail listAppDetail){
        appDetailsList.add(listAppDetail);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return appDetailsList.size();
    }

    /**
     * Looks up the row's views once so that binding only sets values.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder{

        public ImageView icon;
        TextView appName,companyName,appRating,appSize,appDownloads;
        public ImageView option;
        public MyViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            companyName = itemView.findViewById(R.id.company_name);
            appRating = itemView.findViewById(R.id.app_rating);
            appSize = itemView.findViewById(R.id.app_size);
            appDownloads = itemView.findViewById(R.id.app_download);
            option = itemView.findViewById(R.id.option);

            // Tints the overflow icon black regardless of the drawable's own colour.
            option.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.black));
        }
    }

    /**
     * lasPosition is not reset, so rows at or below the highest position already animated appear
     * without sliding.
     */
    public void filterList(ArrayList<ListAppDetail> filteredList){
        appDetailsList = filteredList;
        notifyDataSetChanged();
    }
    public void renewList(ArrayList<ListAppDetail> newAppdetail){
        this.appDetailsList = newAppdetail;
        // Resetting the marker makes the new list animate again from its first row.
        lasPosition=-1;
        this.notifyDataSetChanged();
    }
}
