/*
 * Lets a developer publish a new version of an existing app. It first loads the app's stored name,
 * company and package into the form. It then lets the user pick an .apk through the system
 * chooser. On save it checks the form, uploads the file to Firebase Storage and posts the
 * metadata, with the file's download URL, to the backend. Control runs handelSubmit, validate,
 * uploadFileToFirebase, the download-URL callback, uploadDataToMongo and then saved, which leaves
 * the screen. The chosen file's Uri, its size and the upload timestamp are fields shared by these
 * steps, so a file must be picked before save is accepted.
 */
package com.zenlezo.appStore.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenlezo.appStore.R;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.AppPermission;
import com.zenlezo.appStore.util.CheckAuth;
import com.zenlezo.appStore.util.SharedPreferenceValue;
import com.zenlezo.appStore.util.StatusBar;
import com.zenlezo.appStore.util.VolleyHelper;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDevVersion extends Fragment {
    private static final String TAG = "FragmentDevAppBase";

    /**
     * Set by the three-argument constructor, or by onAttach when the framework recreated the
     * screen through the empty constructor.
     */
    Context context;
    Activity activity;

    StorageReference storageRef;

    EditText appName,companyName,packageName,appVersion;
    Button save;
    TextView checkPackageTv,title,message,fileNameTv,fileTv,fileSizeTv;
    ImageView fileImage;

    View progress;

    /**
     * Kept in the arguments bundle as well as in this field, so it survives recreation. It is the
     * key for loading the app base and is also sent with the saved version.
     */
    String appId;
    /** Save endpoint; FragmentDevAppBase and FragmentDevAppBaseEdit post to theirs. */
    String url = "https://backend.example/developer/upload/appbase/version";

    /**
     * The chooser result is matched against this code in onActivityResult; results with other
     * codes are ignored.
     */
    private final static int FILE_REQUEST_CODE = 120;

    private static final int EXTERNAL_READ_REQUEST = 101;
    /**
     * Set only after a chosen file passes the .apk name check; validate refuses to save while it
     * is null.
     */
    Uri fileUriToUpload;

    String afterAppUpload = null;
    /**
     * The same rounded megabyte value shown on screen, as text, sent as appSize.
     */
    String fileSize = null;
    /**
     * Milliseconds since the epoch, fixed on the first upload attempt and reused on later ones. A
     * retry therefore writes to the same storage object, and the appLocation sent to the backend
     * names that object.
     */
    String currentTimeStamp;

    /**
     * The framework recreates this screen with this constructor after a rotation or a process
     * restore; onAttach then gives it back its activity and app id.
     */
    public FragmentDevVersion() {
    }

    /**
     * Stores appId in a fresh arguments bundle so an instance recreated by the framework can read
     * it back in onAttach.
     */
    public FragmentDevVersion(Context context, Activity activity, String appId) {
        this.context = context;
        this.activity = activity;
        this.appId = appId;
        setArguments(new Bundle());
        getArguments().putString("appId", appId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A null activity means the empty constructor was used, so context, activity and appId are
        // rebuilt from the host and the arguments.
        if (activity == null) {
            activity = getActivity();
            this.context = context;
            appId = getArguments().getString("appId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.fragment_update_version, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run first, because the listeners below and getPackageAppBase write into the
        // views it looks up.
        init(view);
        CheckAuth.verify(context,activity);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handelSubmit();
            }
        });
        fileTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handelFileSelection();
            }
        });

        // Starts the prefill request at once. When the response arrives it replaces whatever is in
        // the name, company and package fields, including text typed in the meantime.
        try{
            getPackageAppBase();
        }catch (JSONException e){
            e.printStackTrace();
        }

    }


    private void handelFileSelection() {
        // Without the read permission the chooser is not opened. The request goes through the host
        // activity, so the result is delivered there.
        if(AppPermission.granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            selectFile();
        } else {
            ActivityCompat.requestPermissions(activity,new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },EXTERNAL_READ_REQUEST);
        }
    }

    private void selectFile(){
        // ACTION_GET_CONTENT with the APK MIME type and CATEGORY_OPENABLE asks for content that
        // can be opened as a stream, which the later name and size queries and the upload rely on.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/vnd.android.package-archive");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Choose File"), FILE_REQUEST_CODE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only chooser results that carry data are handled; results for other request codes are
        // left alone.
        if(data!=null && requestCode == FILE_REQUEST_CODE) {
            Uri uri  =  data.getData();
            handelFileResult(uri);

        }
    }

    private void handelFileResult(Uri uri){
        // The icon and size label are reset before any check, so an empty or rejected pick never
        // shows the success icon.
        fileImage.setImageResource(R.drawable.upload_file);
        fileSizeTv.setText("File Size : N/A");

        if(uri == null)return;

        String nameOfFile = getFileName(uri);

        // The check runs on the display name and is case-sensitive: "game.apk" passes, while
        // "GAME.APK" and "game.zip" are rejected with a toast.
        if(!nameOfFile.endsWith(".apk")){
            Toasty.error(context,"Please Select Only .apk file",3000).show();
            return;
        }

        fileUriToUpload = uri;

        // The label and fileSize each call getFileSizeInMB, and each call queries the provider
        // again.
        fileSizeTv.setText("File Size : "+getFileSizeInMB(uri)+" MB");
        fileSize = String.valueOf(getFileSizeInMB(uri)) ;

        fileNameTv.setText("File Name : "+ nameOfFile);
        fileImage.setImageResource(R.drawable.file_upload_success);



    }

    private void uploadFileToFirebase(Uri uri){



        // The timestamp is created only while it is empty, so one screen instance uploads to a
        // single storage object.
        if(currentTimeStamp == null || currentTimeStamp.isEmpty()){
            currentTimeStamp = String.valueOf(System.currentTimeMillis());
        }
        progress.setVisibility(View.VISIBLE);
        message.setText("Upload apk to server..");

        // The object path is developer/<user id>/apk/<timestamp>, below the reference built in
        // init.
        StorageReference apkRef = storageRef.child("apk").child(currentTimeStamp);
        UploadTask uploadTask = apkRef.putFile(uri);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // The download URL is requested for the same path only after the upload has
                // succeeded. Its string form is what the backend receives as appUrl.
                storageRef.child("apk").child(currentTimeStamp).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        afterAppUpload = String.valueOf(uri);
                        uploadDataToMongo(afterAppUpload);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, e.getMessage());
                        Toasty.error(context,"Error : "+e.getMessage(),3000).show();
                        progress.setVisibility(View.GONE);
                    }
                });

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failed upload hides the progress overlay, which lets the user press save
                // again.
                Toasty.error(context, e.getMessage(), 5000).show();
                progress.setVisibility(View.GONE);
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot snapshot) {
                double progress = 0;
                try {
                    // Percentage of bytes sent: 512 of 2048 bytes gives 51200 / 2048 = 25, shown
                    // as "Uploading is 25% done". The multiplication happens in long arithmetic
                    // before the division in double.
                    progress = (double) (snapshot.getBytesTransferred() * 100L) / snapshot.getTotalByteCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                message.setText("Uploading is " + (int) progress + "% done");
                Log.d(TAG, (int) progress + "%");
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onPaused(UploadTask.TaskSnapshot snapshot) {
                // Pausing only changes the overlay title; the percentage text keeps its last
                // value.
                title.setText("Uploading paused!!");
            }
        });

    }
    /**
     * Builds the version record from the form fields, the download link, the rounded size and the
     * timestamp, then posts it as JSON with the headers from VolleyHelper. The progress overlay
     * stays visible until the response or an error arrives.
     */
    private void uploadDataToMongo(final String link){
        final HashMap<String, String> hm = new HashMap<>();
        hm.put("appName",appName.getText().toString());
        hm.put("appSize",fileSize);
        hm.put("companyName",companyName.getText().toString());
        hm.put("appVersion",appVersion.getText().toString());
        hm.put("appUrl",link);
        hm.put("appPackage",packageName.getText().toString());
        hm.put("appLocation",currentTimeStamp);
        hm.put("appId",appId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(hm),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // If the response has no appId, this line throws before the overlay is
                            // hidden. The catch only logs, so no success toast appears and the
                            // screen stays open.
                            String appId = response.getString("appId");
                            Log.d(TAG, appId);
                            progress.setVisibility(View.GONE);
                            Toasty.success(context, "Success", 3000).show();
                            // A screen the user has already left is not left again.
                            if (isAdded())
                                saved(appId);
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
                ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the overlay is hidden and VolleyHelper reports the
                // error.
                progress.setVisibility(View.GONE);
                VolleyHelper.handleError(context, error);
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
     * Returns to the previous screen through the host activity's back handling once the version is
     * stored.
     */
    void saved(String appId) {
        activity.onBackPressed();
    }
    // Size in whole megabytes, rounded up by one
    private int getFileSizeInMB(Uri uri){
        int size = 0;
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null);
        // Reads the size column from the first row the provider returns.
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

        returnCursor.moveToFirst();
        size = (int)returnCursor.getLong(sizeIndex);
        returnCursor.close();

        // A 5,242,880-byte file gives 5 + 1 = 6, and a 300,000-byte file gives 0 + 1 = 1.
        return (size / (1024*1024)) +1;
    }
    /**
     * For content Uris it uses the provider's DISPLAY_NAME. For other Uris, or when no row comes
     * back, it takes the part of the path after the last slash, so /downloads/app.apk yields
     * app.apk.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
    private void handelSubmit(){
        if(validate()){
            uploadFileToFirebase(fileUriToUpload);
        }
    }
    /**
     * Checks the fields in form order and stops at the first empty one. With the name filled and
     * the package empty, the name turns green, the package turns red, and company and version keep
     * their previous backgrounds. The file check comes last, so its toast appears only once all
     * four fields are filled.
     */
    private boolean validate(){
        if(appName.getText().toString().isEmpty()){
            changeBackground(appName,true);
            return  false;
        }else{
            changeBackground(appName,false);
        }
        if(packageName.getText().toString().isEmpty()){
            changeBackground(packageName,true);
            return  false;
        }else{
            changeBackground(packageName,false);
        }
        if(companyName.getText().toString().isEmpty()){
            changeBackground(companyName,true);
            return  false;
        }else{
            changeBackground(companyName,false);
        }
        if(appVersion.getText().toString().isEmpty()){
            changeBackground(appVersion,true);
            return  false;
        }else{
            changeBackground(appVersion,false);
        }
        if(fileUriToUpload == null){
            Toasty.error(context,"Please upload APK file first.",4000).show();
            return  false;
        }

        return true;
    }
    /**
     * A red box marks an empty field and a green box marks one that passed.
     */
    void changeBackground(EditText view, boolean error){
        if(error){
            view.setBackgroundResource(R.drawable.square_box_red_error);
        }else{
            view.setBackgroundResource(R.drawable.square_box_green_successr);
        }
    }
    private void init(View view) {

        appName =  view.findViewById(R.id.appName);
        companyName = view.findViewById(R.id.companyName);
        packageName = view.findViewById(R.id.packageName);
        appVersion = view.findViewById(R.id.appVersion);
        save = view.findViewById(R.id.save);

        checkPackageTv = view.findViewById(R.id.checkPackage);
        fileTv =  view.findViewById(R.id.fileTv);
        fileImage =  view.findViewById(R.id.iconImg);
        fileImage.setImageResource(R.drawable.upload_file);
        fileSizeTv =  view.findViewById(R.id.fileSize);

        progress = view.findViewById(R.id.progress);

        // title and message sit inside the progress overlay, which the upload steps show and hide
        // as a whole.
        title = progress.findViewById(R.id.title);
        message = progress.findViewById(R.id.message);
        fileNameTv = view.findViewById(R.id.fileName);

        // Every upload from this screen goes under developer/<user id from shared preferences>.
        storageRef = FirebaseStorage.getInstance().getReference()
                .child("developer")
                .child(SharedPreferenceValue.getUserId(context));
    }
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the status bar goes back to white each time the screen returns
        // to the front.
        StatusBar.lightColor(getResources().getColor(R.color.white),activity);
    }

    /**
     * Loads the stored app base for appId and fills name, company and package from the response's
     * message object, leaving the version field to the user. A malformed response is only logged.
     */
    public void getPackageAppBase() throws JSONException {

        final HashMap<String, String> hm = new HashMap<>();
        hm.put("appId",appId);

        String url = "https://backend.example/developer/upload/appbase/get";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(hm),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject appBase = response.getJSONObject("message");

                            appName.setText(appBase.getString("appName"));
                            companyName.setText(appBase.getString("companyName"));
                            packageName.setText(appBase.getString("appPackage"));
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
                ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyHelper.handleError(context, error);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };

        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }
}
