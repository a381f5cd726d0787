/*
 * Shows a developer's apps as cards with name, company, size, downloads, rating and icon, and
 * animates rows as they first scroll into view. Tapping a card opens the app detail. The overflow
 * icon opens a popup whose entries open the release or edit screen, share the package, or ask to
 * confirm a delete. A confirmed delete POSTs the app id to the live or draft endpoint, and a
 * successful answer removes that app from the list the menu was opened on. The list passed in is
 * shared with the caller; addItem changes it in place, while filterList and renewList replace it,
 * and each rebinds all rows.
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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.zenlezo.appStore.MainActivity;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.fragment.FragmentAppDetail;
import com.zenlezo.appStore.fragment.FragmentDevAppBaseEdit;
import com.zenlezo.appStore.fragment.FragmentDevDashboard;
import com.zenlezo.appStore.fragment.FragmentDevVersion;
import com.zenlezo.appStore.model.ListAppDetail;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.ShareOption;
import com.zenlezo.appStore.util.VolleyHelper;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is the developer's own app list, reusing the home row layout. The flag from
 * fragmentDevDashboard.isLive() chooses the menu entries and the delete endpoint.
 * True selects the live delete, false the draft delete.
 */
public class DevDashboardAdapter extends RecyclerView.Adapter<DevDashboardAdapter.MyViewHolder> {

    private static final String TAG = "DashBoardAdapter";
    Context context;
    ArrayList<ListAppDetail> appDetailsList;
    Activity activity;
    /**
     * isLive() is asked each time a menu opens and again when it is built. The same adapter
     * therefore follows the fragment's current live or draft view, without being rebuilt.
     */
    FragmentDevDashboard fragmentDevDashboard;
    /**
     * Highest adapter position that has already played the slide-up animation. The starting value
     * -1 lets position 0 animate on its first bind. Only renewList resets it.
     */
    int lasPosition=-1;

    /**
     * The list is kept by reference, not copied, so additions and removals made here are visible
     * to the fragment that passed it.
     */
    public DevDashboardAdapter(Activity activity, Context context, ArrayList<ListAppDetail> appList, FragmentDevDashboard fragmentDevDashboard) {

        this.context = context;
        this.appDetailsList = appList;
        this.activity = activity;
        this.fragmentDevDashboard = fragmentDevDashboard;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the home list row layout. The holder also finds the option icon in it, which this
        // adapter alone wires up.
        View v = LayoutInflater.from(context).inflate(R.layout.recycler_app_list_home, parent, false);
        MyViewHolder holder = new MyViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Every text comes from the bind-time position and is set as the model returns it, with no
        // formatting.
        holder.appName.setText(appDetailsList.get(position).getAppName());
        holder.companyName.setText(appDetailsList.get(position).getCompanyName());

        holder.appSize.setText(appDetailsList.get(position).getAppSize());
        holder.appDownloads.setText(appDetailsList.get(position).getAppDownloads());
        holder.appRating.setText(appDetailsList.get(position).getAppRating());

        // A failure to start the icon load is logged and printed. The texts are already set, and
        // the listeners below are still attached.
        try {
            Glide.with(holder.itemView)
                    .load(appDetailsList.get(position).getAppIcon())
                    .placeholder(R.drawable.logo)
                    .fitCenter()
                    .into(holder.icon);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
        }


        // Rows animate only when binding reaches a position beyond any animated before. Example:
        // binding 0, 1 and 2 raises lasPosition to 2. Scrolling back to 1 plays nothing, and
        // binding 3 animates and sets 3. filterList keeps the mark, so after filtering, rows at or
        // below the old mark do not animate.
        if(holder.getAdapterPosition()>lasPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.recyclear_slide_up);
            holder.itemView.startAnimation(animation);
            lasPosition=holder.getAdapterPosition();
         }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the option menu below, the card reads the holder's position at tap time,
                // so it opens the app the row currently shows.
                final String appPackage = appDetailsList.get(holder.getAdapterPosition()).getAppPackage();

                Log.d(TAG, appPackage);
                Fragment fr = new FragmentAppDetail(activity, context, appPackage);

                // The cast requires MainActivity. The detail fragment is added on top of the
                // container and goes on the back stack, so Back returns to the dashboard.
                FragmentTransaction f = ((MainActivity) activity).getSupportFragmentManager().beginTransaction();
                f.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                f.add(R.id.container, fr).addToBackStack(null).commit();
            }
        });


        /*Action option*/
        holder.option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These values come from the bind-time position and are used by the Share, Release,
                // Edit and Delete entries. Share passes the app package as the link. Delete also keeps
                // the list and the live flag the menu was opened on.
                final String link = appDetailsList.get(position).getAppPackage();
                final String appId = appDetailsList.get(position).getAppId();
                final ArrayList<ListAppDetail> list = appDetailsList;
                final boolean live = fragmentDevDashboard.isLive();

                // A fresh popup is inflated on every tap, so which entries show always follows
                // isLive() at that moment.
                final PopupMenu popup = new PopupMenu(context, holder.option);
                popup.getMenuInflater()
                        .inflate(R.menu.menu_option, popup.getMenu());

                // Release and Share show only while the dashboard is in live mode. Edit is forced
                // visible, and the delete entry keeps whatever visibility the menu resource gives
                // it.
                popup.getMenu()
                        .findItem(R.id.nav_release)
                        .setVisible(
                                fragmentDevDashboard
                                        .isLive());

                popup.getMenu()
                        .findItem(R.id.nav_edit)
                        .setVisible(
                                true);
                popup.getMenu()
                        .findItem(R.id.nav_share)
                        .setVisible(
                                fragmentDevDashboard
                                        .isLive());

                popup.setOnMenuItemClickListener(new
                                                         PopupMenu.OnMenuItemClickListener() {
                                                             public boolean onMenuItemClick(MenuItem item) {


                                                                 // Each entry is tested with its own if, and a
                                                                 // clicked item has a single id, so at most one
                                                                 // branch runs.
                                                                 if (item.getItemId() == R.id.nav_share) {
                                                                     ShareOption.shareLink(link, context);
                                                                 }

                                                                 if (item.getItemId() == R.id.nav_delete) {

                                                                     // The confirmation closes itself after 20000 ms if
                                                                     // left alone. Only the Delete button sends a
                                                                     // request, and Cancel or the timeout leaves the list
                                                                     // untouched.
                                                                     CFAlertDialog.Builder builder =
                                                                             new CFAlertDialog.Builder(activity)
                                                                                     .setTitle(R.string.app_name)
                                                                                     .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                                                                                     .setAutoDismissAfter(20000)
                                                                                     .setIcon(R.drawable.logo)
                                                                                     .setMessage("Do you want to delete app permanently? " +
                                                                                             "You will loose all data regarding this app and " +
                                                                                             "won't be able to restore in future");
                                                                     // Delete is drawn in the error colour with the
                                                                     // negative style, which sets it apart from Cancel.
                                                                     builder.addButton("Delete", -1,
                                                                             context.getResources().getColor(R.color.errorColor),
                                                                             CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                                                                             CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                                                                             (dialog, which) -> {

                                                                                 // The app is the one whose menu was opened. The same
                                                                                 // flag that shaped the menu picks the live or the
                                                                                 // draft delete.
                                                                                 if (live) {
                                                                                     delteLiveApp(appId, list);
                                                                                 } else {
                                                                                     deleteDraftApp(appId, list);
                                                                                 }
                                                                                 dialog.dismiss();
                                                                             });
                                                                     builder.addButton("  Cancel  ", -1, -1,
                                                                             CFAlertDialog.CFAlertActionStyle.DEFAULT,
                                                                             CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                                                                             (dialog, which) -> {
                                                                                 dialog.dismiss();
                                                                             });
                                                                     builder.create().show();

                                                                 }

                                                                 // setCustomAnimations comes before add, so the add
                                                                 // operation gets the slide animations: in from the
                                                                 // right on open, and the reverse pair on Back.
                                                                 if (item.getItemId() == R.id.nav_release) {
                                                                     ((MainActivity) activity).getSupportFragmentManager().beginTransaction()
                                                                             .addToBackStack(null)
                                                                             .setCustomAnimations(R.anim.slide_in_right,
                                                                                     R.anim.slide_out_left,
                                                                                     R.anim.slide_in_left,
                                                                                     R.anim.slideout_right)
                                                                             .add(R.id.container, new FragmentDevVersion(context, activity, appId))
                                                                             .commit();
                                                                 }
                                                                 // Edit opens the base-edit screen for the same app
                                                                 // id, with the zoom used elsewhere in this adapter.
                                                                 if (item.getItemId() == R.id.nav_edit) {

                                                                     final Fragment fr = new FragmentDevAppBaseEdit(context, activity, appId);
                                                                     final FragmentTransaction f = ((MainActivity) activity)
                                                                             .getSupportFragmentManager()
                                                                             .beginTransaction();
                                                                     f.setCustomAnimations(R.anim.zoom_in,
                                                                             R.anim.zoom_out,
                                                                             R.anim.zoom_in,
                                                                             R.anim.zoom_out);
                                                                     f.add(R.id.container, fr)
                                                                             .addToBackStack(null)
                                                                             .commit();
                                                                 }
                                                                 // Returns true for every item, so the popup treats
                                                                 // any click as handled, even one that matches no
                                                                 // branch.
                                                                 return true;
                                                             }
                                                         });
                // Shown anchored to the row's option icon, which was passed to the PopupMenu
                // above.
                popup.show();
            }
        });


        Log.d(TAG,holder.getAdapterPosition()+"**"+holder.getLayoutPosition());

    }

    /**
     * POSTs {"appId": appId} with the headers from VolleyHelper.myHeader. Only a successful
     * response removes the app's row from list, wherever it is by then, and rebinds the whole list.
     * On error the list stays as it is and VolleyHelper.handleError reports the failure.
     */
    private void delteLiveApp(final String appId, final ArrayList<ListAppDetail> list) {


        final HashMap<String, String> hm = new HashMap<>();
        hm.put("appId", appId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://appstore.example/developer/app/delete",
                new JSONObject(hm), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Toasty.success(context, "Success").show();
                removeApp(appId, list);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };
        // The request goes through the shared queue from MySingleton and is not cancelled here.
        // Its answer may arrive after the list has changed, which is why removal searches by id
        // instead of using a position.
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);


    }


    /**
     * Works like the live delete except for the draft endpoint. It sends the same body and
     * headers, removes the app on success, and reports failure through VolleyHelper.handleError.
     */
    private void deleteDraftApp(final String appId, final ArrayList<ListAppDetail> list) {
        final HashMap<String, String> hm = new HashMap<>();
        hm.put("appId", appId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,    "https://appstore.example/developer/draftapp/delete",
                new JSONObject(hm), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Toasty.success(context, "Success").show();
                removeApp(appId, list);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };

        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    /**
     * Removes the app's row from list, wherever it is by now, and rebinds every row.
     */
    private void removeApp(String appId, ArrayList<ListAppDetail> list) {
        // Removes at most the first row whose id matches, so duplicates beyond it stay. Example:
        // if the app moved from index 4 to 2 after the menu opened, the scan still finds it at 2.
        for (int i = 0; i < list.size(); i++) {
            // equals is called on appId, so a row whose own id is null is simply skipped.
            if (appId.equals(list.get(i).getAppId())) {
                list.remove(i);
                break;
            }
        }
        // Rebinds even when nothing matched. A full rebind is used rather than a single-item
        // removal notice, so no remove animation runs.
        notifyDataSetChanged();
    }

    /**
     * Appends to the shared list, so a caller holding the same list sees the new item too.
     */
    public void addItem(ListAppDetail listAppDetail) {
        this.appDetailsList.add(listAppDetail);
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return appDetailsList.size();

    }

    /**
     * Swaps the list reference but, unlike renewList, leaves lasPosition unchanged.
     */
    public void filterList(ArrayList<ListAppDetail> filteredList) {
        appDetailsList = filteredList;
        notifyDataSetChanged();
    }

    /**
     * Resetting lasPosition lets every row of the new list play the slide-up again from the top.
     */
    public void renewList(ArrayList<ListAppDetail> newAppdetail) {
        this.appDetailsList = newAppdetail;
        lasPosition=-1;
        notifyDataSetChanged();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        TextView appName, companyName, appRating, appSize, appDownloads;
        ImageView option;

        public MyViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            companyName = itemView.findViewById(R.id.company_name);
            appRating = itemView.findViewById(R.id.app_rating);
            appSize = itemView.findViewById(R.id.app_size);
            appDownloads = itemView.findViewById(R.id.app_download);
            option = itemView.findViewById(R.id.option);
            // Tints the option icon black on every row, using the row view's own context.
            option.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.black));
         }
    }
}
