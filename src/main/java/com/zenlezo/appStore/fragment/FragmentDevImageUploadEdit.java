/*
 * Lets a developer edit the icon, screenshots and background images of one app. When the view is
 * created, it fetches the saved images from the server. Each image the user picks is uploaded to
 * Firebase Storage under developer/<user id>/<app id>/<millisecond timestamp>, and on save all
 * download URLs are posted back to the server. Screenshots and backgrounds are kept as
 * ListSliderItem entries in two lists that their adapters render; the icon lives in iconUri,
 * iconTimestamp and afterIconUpload. init must run before any upload because it builds storageRef,
 * and the recyclers must be set up before getImage answers because the load methods append to
 * their lists.
 */
package com.zenlezo.appStore.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.adapter.DeveloperImageAdapter;
import com.zenlezo.appStore.config.Config;
import com.zenlezo.appStore.model.ListSliderItem;
import com.zenlezo.appStore.service.Firebase;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.AppPermission;
import com.zenlezo.appStore.util.SharedPreferenceValue;
import com.zenlezo.appStore.util.VolleyHelper;

import es.dmoral.toasty.Toasty;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDevImageUploadEdit extends Fragment {
    MaterialTextView appBackgroundTv;
    MaterialTextView appScreenshotTv;
    MaterialTextView appIconTv;
    private static final String TAG = "AppBase";
    RecyclerView backgroundRecycler;
    RecyclerView screenshotRecycler;
    ImageView iconImg;
    View progress;
    TextView title;
    TextView message;
    ImageView close;
    Button save;
    Context context;

    String appBaseId;
    /**
     * Request codes passed to startActivityForResult and handed back through onActivityResult to
     * handleImage; they must stay distinct so the switch there can tell which picker returned.
     */
    private static final int BACKGROUND_REQUEST = 103;
    private static final int SCREENSHOT_REQUEST = 102;
    private static final int ICON_REQUEST = 999;
    /**
     * Request code sent with the storage permission request, which is made through the activity
     * rather than through this fragment.
     */
    private final int READ_EXTERNAL_CODE = 99;
    Activity activity;
    /**
     * Shared with screenshotAdapter: each entry holds a download URL and, for images uploaded on
     * this screen, the storage file name; images loaded from the server carry an empty name.
     */
    ArrayList<ListSliderItem> listScreenshot;
    ArrayList<ListSliderItem> listBackground;
    FirebaseAuth mAuth;
    DeveloperImageAdapter screenshotAdapter;
    DeveloperImageAdapter backgroundAdapter;
    /**
     * Folder holding every upload for this app, built once in init; file names inside it are
     * millisecond timestamps.
     */
    StorageReference storageRef;
    /**
     * Content URI of the last icon picked from the device, used as the upload source in
     * uploadIcon.
     */
    Uri iconUri = null;
    /**
     * Storage name of the icon file; uploadIcon reuses it, so picking a new icon writes to the
     * same storage object, and a null value means no icon file exists in storage yet.
     */
    String iconTimestamp;
    /**
     * Download URL of the current icon, sent as "icon" on save; it is set after an upload or by
     * loadIcon, and while it is null or empty uploadDataToServer refuses to save.
     */
    String afterIconUpload;

    /**
     * The framework recreates this screen with this constructor after a rotation or a process
     * restore; onAttach then gives it back its activity and app id.
     */
    public FragmentDevImageUploadEdit() {
    }

    /**
     * Stores the app id in the arguments bundle as well as in the field, so that onAttach can read
     * it back after the framework rebuilds the fragment with the no-argument constructor.
     */
    public FragmentDevImageUploadEdit(Context context, String appBaseId, Activity activity) {
        this.context = context;
        this.appBaseId = appBaseId;
        this.activity = activity;
        setArguments(new Bundle());
        getArguments().putString("appBaseId", appBaseId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // activity is null only on the rebuilt path, where none of the constructor fields were
        // set, so context, activity and id are restored here from the framework and the arguments.
        if (activity == null) {
            activity = getActivity();
            this.context = context;
            appBaseId = getArguments().getString("appBaseId");
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_developer_image,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs first because every listener below and both recycler setups use the views and
        // storageRef that init assigns.
        init(view);
        appIconTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the icon picker checks read permission; if it is missing, this tap only
                // requests it and does not open the picker.
                boolean permission = AppPermission.granted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
                if(!permission)
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},READ_EXTERNAL_CODE);
                else
                selectImage(ICON_REQUEST);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the current icon from storage when a storage name is known, then clears
                // the preview and the icon fields.
                deleteIconFromStorage();
            }
        });
        appScreenshotTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(SCREENSHOT_REQUEST);
            }
        });
        appBackgroundTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectImage(BACKGROUND_REQUEST);
            }
        });
        // The lists and adapters have to exist before getImage's response arrives, because the
        // load methods append to these lists.
        handelScreenshotRecycler();
        handelBackgroundRecycler();
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    uploadDataToServer();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG,e.getMessage());
                }
            }
        });
        // The request is asynchronous, so this returns at once and the saved images appear only
        // when the response comes back.
        try {
            getImage();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Screenshots show in a three-column grid; the background images use a single column.
     */
    private void handelScreenshotRecycler(){
        listScreenshot = new ArrayList<>();
        screenshotAdapter = new DeveloperImageAdapter(context,appBaseId,listScreenshot);
        screenshotRecycler.setLayoutManager(new GridLayoutManager(context,3));
        screenshotRecycler.setAdapter(screenshotAdapter);
    }

    private void handelBackgroundRecycler(){
        listBackground = new ArrayList<>();
        backgroundAdapter = new DeveloperImageAdapter(context,appBaseId,listBackground);
        backgroundRecycler.setLayoutManager(new GridLayoutManager(context,1));
        backgroundRecycler.setAdapter(backgroundAdapter);
    }

    private void init(View view){
        appBackgroundTv = view.findViewById(R.id.backgroundTv);
        appScreenshotTv =  view.findViewById(R.id.screenshotTv);
        appIconTv = view.findViewById(R.id.iconTv);
        backgroundRecycler = view.findViewById(R.id.background_recycler);
        screenshotRecycler = view.findViewById(R.id.screenshot_rcycler);
        iconImg = view.findViewById(R.id.iconImg);
        progress = view.findViewById(R.id.progress);
        title = progress.findViewById(R.id.title);
        message = progress.findViewById(R.id.message);
        close = view.findViewById(R.id.close);
        save = view.findViewById(R.id.save);
        // The folder uses the user id kept in shared preferences, not the Firebase user's id, and
        // requires appBaseId to be set before init runs.
        storageRef = FirebaseStorage.getInstance().getReference().child("developer").child(SharedPreferenceValue.getUserId(context)).child(appBaseId);
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        // With no signed-in Firebase user, an anonymous sign-in is started; this method does not
        // wait for it to finish.
        if (user == null) {
            Firebase.signInAnonymously(activity,mAuth);
        }
    }
    /**
     * Clears all three icon fields, so saving is refused until a new icon is uploaded and the next
     * upload gets a fresh timestamp name.
     */
    private void handelCloseIcon(){
        iconTimestamp = null;
        iconUri = null;
        afterIconUpload = null;
        progress.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        iconImg.setImageResource(R.drawable.loading_image);
    }
    /**
     * The local reset runs whether the storage delete succeeds or fails, so the progress view is
     * always hidden again; with no iconTimestamp nothing is deleted from storage and only the
     * local state is cleared.
     */
    private void deleteIconFromStorage(){
        progress.setVisibility(View.VISIBLE);
        message.setText("Deleting Icon please wait!");
        if(iconTimestamp!=null){
            storageRef.child(iconTimestamp).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    handelCloseIcon();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    handelCloseIcon();
                }
            });
        }
        else
            handelCloseIcon();
    }

    public void selectImage(int REQUEST) {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick that returns no intent or no URI is ignored.
        if (data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                // The full bitmap is decoded for every pick, but only the icon path uses it, as
                // the preview; any failure such as an unreadable URI or a null stream is logged
                // and the pick is dropped.
                InputStream is = context.getContentResolver().openInputStream(uri);
                Bitmap selectedImage = BitmapFactory.decodeStream(is);
                is.close();
                handleImage(requestCode,uri,selectedImage);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG,e.getMessage());
            }

        }
    }

    /**
     * A request code other than the three listed matches no case and does nothing.
     */
    private void handleImage(int code,Uri uri,Bitmap selectedImage){
        switch (code){
            case BACKGROUND_REQUEST:
                uploadScreenshot(uri,backgroundAdapter,listBackground);
                break;
            case SCREENSHOT_REQUEST:
                uploadScreenshot(uri,screenshotAdapter,listScreenshot);
                break;
            case ICON_REQUEST:
                iconImg.setImageBitmap(selectedImage);
                iconUri = uri;
                uploadIcon();
                break;
        }
    }

    private void uploadIcon(){
        // The first upload creates a timestamp name; later uploads reuse it until handelCloseIcon
        // clears it.
        if(iconTimestamp==null || iconTimestamp.isEmpty())
            iconTimestamp = String.valueOf(System.currentTimeMillis());
        progress.setVisibility(View.VISIBLE);
        message.setText("Uploading...");
        // Two steps: putFile uploads, then getDownloadUrl fetches the public URL; afterIconUpload
        // is set only in the second step, so a save before then is refused.
        storageRef.child(iconTimestamp).putFile(iconUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                message.setText("Uploading File..");
                storageRef.child(iconTimestamp).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        afterIconUpload = String.valueOf(uri);
                        progress.setVisibility(View.GONE);
                        close.setVisibility(View.VISIBLE);
                        Toasty.success(context, "Success", 3000).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("ProfileFragmentError",e.getMessage());
                        Toasty.error(context, "Error : "+e.getMessage(), 3000).show();
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toasty.error(context, "Error : " + e.getMessage(), 3000).show();
                progress.setVisibility(View.GONE);
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(@NonNull UploadTask.TaskSnapshot snapshot) {
                // This local double shadows the progress view field inside the callback. It holds
                // 100 × transferred ÷ total; for example, 250,000 of 1,000,000 bytes gives 25.0,
                // shown as "Uploading is 25% done".
                double progress = 0.0;
                try {
                    progress = (double) (100L * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount();
                }catch (Exception e){
                    e.printStackTrace();
                }
                message.setText("Uploading is " + (int) progress + "% done");
                Log.d(TAG, (int) progress + "%");
            }
        });
    }

    private void uploadScreenshot(Uri uri, DeveloperImageAdapter adapter, ArrayList<ListSliderItem> list) {
        // Every screenshot or background gets its own timestamp name, so uploads in the same
        // folder do not replace one another.
        String timeSnapshot = String.valueOf(System.currentTimeMillis());
        progress.setVisibility(View.VISIBLE);
        message.setText("Uploading...");
        storageRef.child(timeSnapshot).putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                message.setText("Uploading File..");
                storageRef.child(timeSnapshot).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        progress.setVisibility(View.GONE);
                        // Keeps the download URL together with the storage name, which
                        // uploadDataToServer later sends as "location".
                        ListSliderItem temp = new ListSliderItem(uri.toString(),timeSnapshot);
                        list.add(temp);
                        // The item is appended to the shared list, and the whole list is then
                        // passed to the adapter to refresh its grid.
                        adapter.renew(list);
                        Toasty.success(context, "Success", 3000).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG,e.getMessage());
                        Toasty.error(context, "Error : "+e.getMessage(), 3000).show();
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toasty.error(context, "Error : " + e.getMessage(), 3000).show();
                progress.setVisibility(View.GONE);
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(@NonNull UploadTask.TaskSnapshot snapshot) {
                double progress = 0.0;
                try {
                    // Same percentage formula as the icon upload, written to the same message
                    // view.
                    progress = (double) (100L * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount();
                }catch (Exception e){
                    e.printStackTrace();
                }
                message.setText("Uploading is " + (int) progress + "% done");
                Log.d(TAG, (int) progress + "%");
            }
        });
    }

    /**
     * Checks run in this order: screenshots, then backgrounds, then icon. The first that fails
     * shows an alert and returns before any request is sent; for example, 3 screenshots and 1
     * background shows the background alert.
     */
    public void uploadDataToServer() throws JSONException {
        JSONArray screenArray = new JSONArray();
        JSONArray backgroundArray = new JSONArray();
        if(listScreenshot.size()<2){
            showAlert("Application must have at least 2 screenshots.");
            return;
        }
        if(listBackground.size() <2){
            showAlert("Application must have at least 2 Background Images.");
            return;
        }
        if(afterIconUpload==null || afterIconUpload.isEmpty()){
            showAlert("Application must have a Icon! Upload a Icon of 512px*512px");
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // Each item becomes {"image": URL, "location": storage name}; items loaded from the server
        // send an empty location.
        for(int i =0 ; i<listScreenshot.size(); i++){
            JSONObject temp = new JSONObject();
            temp.put("image",listScreenshot.get(i).getUrl());
            temp.put("location",listScreenshot.get(i).getDesc());
            screenArray.put(temp);
        }
        for(int i=0;i<listBackground.size(); i++){
            JSONObject temp = new JSONObject();
            temp.put("image",listBackground.get(i).getUrl());
            temp.put("location",listBackground.get(i).getDesc());
            backgroundArray.put(temp);
        }
        // The request body is {appBaseId, icon, backgroundImage: [...], screenshot: [...]}, with
        // arrays in the same order as the lists.
        JSONObject body = new JSONObject();
        body.put("appBaseId",appBaseId);
        body.put("icon",afterIconUpload);
        body.put("backgroundImage",backgroundArray);
        body.put("screenshot",screenArray);
        // VolleyHelper.myHeader supplies the request headers through the getHeaders override
        // below.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.DEVELOPER_UPLOAD_IMAGE_EDIT, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG,response.toString());
                progress.setVisibility(View.GONE);
                Toasty.success(context, "Success", 3000).show();
                // A screen the user has already left opens nothing.
                if (!isAdded())
                    return;
                // The detail screen is added on top of this one and put on the back stack, so
                // pressing back returns here.
                FragmentTransaction f = getFragmentManager().beginTransaction();
                f.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,R.anim.slide_in_left, R.anim.slideout_right );
                f.add(R.id.container, new FragmentDevAppDetailEdit(context,activity, appBaseId));
                f.addToBackStack(null);
                f.commit();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the helper reports the error and the progress view is hidden; the
                // lists are left as they were, so the user can tap save again.
                VolleyHelper.handleError(context,error);
                progress.setVisibility(View.GONE);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    /**
     * Shows a modal alert with a single Ok button that only closes it; the validation checks use
     * it to explain why a save was refused.
     */
    private void showAlert(String s){
        CFAlertDialog.Builder builder = new CFAlertDialog.Builder(activity)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle("Alert!")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(s)
                .addButton("Ok", -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                        CFAlertDialog.CFAlertActionAlignment.CENTER,
                        (dialog, which) -> {
                            dialog.dismiss();
                        });
        builder.show();
    }

    /**
     * Posts {"appBaseId": id} and fills the icon preview and both grids from the reply.
     */
    public void getImage() throws JSONException {
        HashMap<String,String> hm = new HashMap<>();
        hm.put("appBaseId",appBaseId);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.DEVELOPER_UPLOAD_IMAGE_GET, new JSONObject(hm), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply must hold a "message" object; if it does not, the exception is
                    // logged and nothing is loaded.
                    JSONObject images = response.getJSONObject("message");
                    handelSaveData(images);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context,error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };
        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }

    private void handelSaveData(JSONObject response){
        try{
            // The order matters: a missing "icon" throws before either array loads, and a missing
            // background array also skips the screenshots.
            loadIcon(response.getString("icon"));
            loadBackgroundImage(response.getJSONArray("backgroundImage"));
            loadScreenshot(response.getJSONArray("screenshot"));
        }catch (Exception e){
            Log.d(TAG,e.getMessage());
        }
    }
    private void loadScreenshot(JSONArray jsonArray){
        try{
            // Items are appended to whatever the list already holds, with an empty storage name
            // because the storage file name is not read from the reply; a malformed entry stops
            // the loop, and the adapter is refreshed only if the whole loop succeeds.
            for(int i=0;i<jsonArray.length();i++){
                JSONObject js = jsonArray.getJSONObject(i);
                listScreenshot.add(new ListSliderItem(js.getString("image"),""));
            }
            screenshotAdapter.renew(listScreenshot);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void loadBackgroundImage(JSONArray jsonArray){
        try{
            // Same as loadScreenshot but for background images; a bad entry leaves the earlier
            // ones in the list without refreshing the adapter.
            for(int i=0;i<jsonArray.length();i++){
                JSONObject js = jsonArray.getJSONObject(i);
                listBackground.add(new ListSliderItem(js.getString("image"),""));
            }
            backgroundAdapter.renew(listBackground);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void loadIcon(String icon){
        try
        {
            // An empty icon from the server leaves afterIconUpload unset, so saving still requires
            // an upload.
            if(icon==null || icon.isEmpty())
                return;
            afterIconUpload = icon;
            // Glide loads the remote URL asynchronously into the preview; the URL is already
            // stored, so saving works before the image shows.
            Glide.with(context).load(icon).into(iconImg);
        }catch (Exception e){
            Log.d(TAG,e.getMessage());
        }
    }
}
