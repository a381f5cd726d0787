/*
 * Lists search hints as rows, each with an app icon and name, and opens the app detail screen for
 * a tapped row. Rows are bound from appHintList by the holder's adapter position. A tap reads the
 * package name at that moment and adds a FragmentAppDetail over MainActivity's container with zoom
 * animations, on the back stack. renewList replaces the list and rebinds all rows.
 */
package com.zenlezo.appStore.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenlezo.appStore.MainActivity;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.fragment.FragmentAppDetail;
import com.zenlezo.appStore.model.AppHintModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AppSearchHintAdapter extends RecyclerView.Adapter<AppSearchHintAdapter.MyViewHolder> {

    /**
     * The constructor overwrites this empty list, and renewList replaces it as a whole.
     */
    ArrayList<AppHintModel> appHintList=new ArrayList<>();
    Context context;
    private final Activity activity;
    public AppSearchHintAdapter(ArrayList<AppHintModel> appHintList, Context context, Activity activity) {
        this.appHintList=appHintList;
        this.context=context;
        this.activity=activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_simple_textview,parent,false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        try{
            // Glide is tied to the adapter's context rather than the row view, so the load follows
            // that context's lifecycle. A failure is only printed, and the name below is still
            // set.
            Glide.with(context)
                    .load(appHintList.get(holder.getAdapterPosition()).getAppIcon())
                    .placeholder(R.drawable.logo)
                    .into(holder.icon);
           }catch (Exception e){
            e.printStackTrace();
        }

        String appName= appHintList.get(holder.getAdapterPosition()).getName();
         holder.appName.setText(appName);

         holder.itemView.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // The position is read at click time, so the package belongs to the row as it is
                 // now, not as it was when bound. Between a renewal and the next layout there is no
                 // position, and the tap does nothing.
                 if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                 String packageName=appHintList.get(holder.getAdapterPosition()).getPackageName();
                 Fragment fr=new FragmentAppDetail(activity,context,packageName);
                 // The cast requires MainActivity. The detail fragment is added on top of the
                 // current content rather than replacing it, so Back returns to this hint list.
                 FragmentTransaction f=((MainActivity) activity).getSupportFragmentManager().beginTransaction();
                f.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out,R.anim.zoom_in, R.anim.zoom_out);
                 f.add(R.id.container,fr).addToBackStack(null).commit();
             }
         });
    }

    @Override
    public int getItemCount() {
        return appHintList.size();
    }

    /**
     * The given list becomes the adapter's own. Every row is rebound, because no finer change
     * notice is sent.
     */
    public void renewList(ArrayList<AppHintModel> hintList) {
        appHintList=hintList;
        notifyDataSetChanged();
    }

    /**
     * A static nested class, so a holder keeps no reference to the adapter. It only caches the
     * name and icon views.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView appName;
        CircleImageView icon;
        public MyViewHolder(View itemView) {
            super(itemView);

            appName=itemView.findViewById(R.id.appName);
            icon=itemView.findViewById(R.id.icon);
         }
    }
}
