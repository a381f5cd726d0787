/*
 * Shows an app's uploaded images in a developer screen, each with a close button that deletes it.
 * The adapter fixes a Firebase Storage folder from the saved user id and the app base id. A tap on
 * close takes the item's desc as the file name inside that folder, asks Storage to delete it, and
 * removes the item from the list once Storage answers, whether the delete succeeded or failed. An
 * item with a null desc is removed at once. addItem and renew change the list and rebind all rows.
 */
package com.zenlezo.appStore.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.model.ListSliderItem;
import com.zenlezo.appStore.util.SharedPreferenceValue;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

public class DeveloperImageAdapter extends RecyclerView.Adapter<DeveloperImageAdapter.MyViewHolder> {

    private static final String TAG = "DeveloperImageAdapter";
    Context context;
    /**
     * Kept by reference. removeImage and addItem change it in place, so the caller's list changes
     * with it.
     */
    ArrayList<ListSliderItem> listImage;
    StorageReference storageRef;


    public DeveloperImageAdapter(Context context, String appBaseId, ArrayList<ListSliderItem> listImage) {
        this.context=context;
        this.listImage=listImage;
        // The storage folder is fixed at construction as developer/<userId>/<appBaseId>, where the
        // image screens upload. Every delete happens inside it.
        storageRef= FirebaseStorage.getInstance().getReference().child("developer")
                .child(SharedPreferenceValue.getUserId(context)).child(appBaseId);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.recycler_developer_appbase_image,parent,false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        try {
            // Loaded by the holder's current position, with Glide tied to the adapter's context. A
            // failure is only logged.
            Glide.with(context)
                    .load(listImage.get(holder.getAdapterPosition()).getUrl())
                    .placeholder(R.drawable.loading_image)
                    .into(holder.image);
        } catch (Exception e) {
            e.getMessage();
            Log.d(TAG, e.getMessage());
         }


        // The close button is shown on every row, because every row here can be deleted.
        holder.close.setVisibility(View.VISIBLE);
        holder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item's desc names its file inside storageRef. The position is read at tap
                // time, so the tap acts on the row as it is now.
                final String timestamp=listImage.get(holder.getAdapterPosition()).getDesc();
                deleteImageFromStorage(timestamp,listImage.get(holder.getAdapterPosition()));
                // This warning appears for 3000 ms right after the delete starts, before Storage
                // has answered.
                Toasty.warning(context, "Deleting image, Please wait..", 3000, true).show();
            }
        });
    }


    private void deleteImageFromStorage(String timestamp,final ListSliderItem item){
        // Both the success and the failure callbacks remove the item, so the row leaves the list
        // even when the Storage file stays.
        if(timestamp!=null) {
            storageRef.child(timestamp).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    removeImage(item);
                 }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    removeImage(item);

                 }
            });
        }else{
            removeImage(item);
         }

    }

    private void removeImage(ListSliderItem item) {
        // Removes the item tapped, wherever it is by now (nothing when a second tap's answer finds it
        // gone), then rebinds every row.
        listImage.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return listImage.size();
    }

    /**
     * Appends to the shared list and rebinds every row rather than sending an insert notice.
     */
    public void addItem(ListSliderItem listScreenshot) {
        listImage.add(listScreenshot);
        notifyDataSetChanged();
    }

    /**
     * The given list becomes the adapter's own. Later removals act on it, not on the previous
     * list.
     */
    public void renew(ArrayList<ListSliderItem> listScreenshot) {
        listImage=listScreenshot;
        notifyDataSetChanged();
    }

    /**
     * A static nested class caching the image and close views that each bind reuses.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView close;

        public MyViewHolder(View itemView) {
            super(itemView);
            image=itemView.findViewById(R.id.iconImg);
            close=itemView.findViewById(R.id.close);

         }
    }
}
