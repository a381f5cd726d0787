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
import androidx.fragment.app.FragmentTransaction;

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
import com.zenlezo.appStore.config.Config;
import com.zenlezo.appStore.service.MySingleton;
import com.zenlezo.appStore.util.AppPermission;
import com.zenlezo.appStore.util.CheckAuth;
import com.zenlezo.appStore.util.SharedPreferenceValue;
import com.zenlezo.appStore.util.StatusBar;
import com.zenlezo.appStore.util.VolleyHelper;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * New app form: the APK goes to Firebase Storage first, then its URL is posted with the fields to
 * url. The reply's appId opens the image screen (next). FragmentDevAppBaseEdit changes url, hm and next.
 */
public class FragmentDevAppBas extends Fragment {
    private static final String TAG = "FragmentDevAppBas";

    Context context;
    Activity activity;

    StorageReference storageRef;

    EditText appName,companyName,packageName,appVersion;
    Button save;
    TextView checkPackageTv,title,message,fileNameTv,fileTv,fileSizeTv;
    ImageView fileImage;

    View progress;

    String url = Config.DEV_APP_BASE;
    final HashMap<String, String> hm = new HashMap<>();

    private final static int FILE_REQUEST_CODE = 120;

    private static final int EXTERNAL_READ_REQUEST = 101;
    Uri fileUriToUpload;

    String afterAppUpload = null;
    String fileSize = null;
    String currentTimeStamp;

    public FragmentDevAppBas(Context context, Activity activity, String userId) {
        this.context = context;
        this.activity = activity;
        hm.put("userId",userId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.fragment_update_version, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
        // The typed package is checked when the field loses focus.
        packageName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus)
                    checkPackage();
            }
        });
    }

    /** The next screen, opened with the saved app's id. */
    Fragment next(String appId){
        return new FragmentDevImageUpload(context, appId, activity);
    }

    private void handelFileSelection() {
        if(AppPermission.granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            selectFile();
        } else {
            ActivityCompat.requestPermissions(activity,new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },EXTERNAL_READ_REQUEST);
        }
    }

    private void selectFile(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/vnd.android.package-archive");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Choose File"), FILE_REQUEST_CODE);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data!=null && requestCode == FILE_REQUEST_CODE) {
            handelFileResult(data.getData());
        }
    }

    private void handelFileResult(Uri uri){
        fileImage.setImageResource(R.drawable.upload_file);
        fileSizeTv.setText("File Size : N/A");

        if(uri == null)return;

        String nameOfFile = getFileName(uri);

        if(!nameOfFile.endsWith(".apk")){
            Toasty.error(context,"Please Select Only .apk file",3000).show();
            return;
        }

        fileUriToUpload = uri;

        fileSizeTv.setText("File Size : "+getFileSizeInMB(uri)+" MB");
        fileSize = String.valueOf(getFileSizeInMB(uri)) ;

        fileNameTv.setText("File Name : "+ nameOfFile);
        fileImage.setImageResource(R.drawable.file_upload_success);
    }

    private void uploadFileToFirebase(Uri uri){
        if(currentTimeStamp == null || currentTimeStamp.isEmpty()){
            currentTimeStamp = String.valueOf(System.currentTimeMillis());
        }
        progress.setVisibility(View.VISIBLE);
        message.setText("Upload apk to server..");

        StorageReference apkRef = storageRef.child("apk").child(currentTimeStamp);
        UploadTask uploadTask = apkRef.putFile(uri);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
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
                Toasty.error(context, e.getMessage(), 5000).show();
                progress.setVisibility(View.GONE);
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot snapshot) {
                double progress = 0;
                try {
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
                title.setText("Uploading paused!!");
            }
        });
    }
    private void uploadDataToMongo(final String link){
        hm.put("appName",appName.getText().toString());
        hm.put("appSize",fileSize);
        hm.put("companyName",companyName.getText().toString());
        hm.put("appVersion",appVersion.getText().toString());
        hm.put("appUrl",link);
        hm.put("appPackage",packageName.getText().toString());
        hm.put("appLocation",currentTimeStamp);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(hm),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String appId = response.getString("appId");
                            Log.d(TAG, appId);
                            progress.setVisibility(View.GONE);
                            Toasty.success(context, "Success", 3000).show();
                            FragmentTransaction fh = getFragmentManager().beginTransaction();
                            fh.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slideout_right);
                            fh.add(R.id.container, next(appId));
                            fh.commit();
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
                ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
     * Shows the server's answer for the typed package: its message, or the error (e.g. taken). The
     * edit screen's appId (null for a new app) tells the server not to count the app itself.
     */
    private void checkPackage(){
        HashMap<String, String> body = new HashMap<>();
        body.put("appPackage",packageName.getText().toString());
        body.put("appId",hm.get("appId"));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Config.CHECK_PACKAGE,
                new JSONObject(body),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        checkPackageTv.setText(response.optString("message"));
                    }
                }
                ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkPackageTv.setText(VolleyHelper.handleError(context, error));
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return VolleyHelper.myHeader(context);
            }
        };

        MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
    }
    private int getFileSizeInMB(Uri uri){
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

        returnCursor.moveToFirst();
        int size = (int)returnCursor.getLong(sizeIndex);
        return (size / (1024*1024)) +1;
    }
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
    private boolean validate(){
        for (EditText field : new EditText[]{appName, packageName, companyName, appVersion}) {
            boolean empty = field.getText().toString().isEmpty();
            changeBackground(field, empty);
            if (empty) return false;
        }
        if(fileUriToUpload == null){
            Toasty.error(context,"Please upload APK file first.",4000).show();
            return  false;
        }
        return true;
    }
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
        title = progress.findViewById(R.id.title);
        message = progress.findViewById(R.id.message);
        fileNameTv = view.findViewById(R.id.fileName);

        storageRef = FirebaseStorage.getInstance().getReference()
                .child("developer")
                .child(SharedPreferenceValue.getUserId(context));
    }
    @Override
    public void onResume() {
        super.onResume();
        StatusBar.lightColor(getResources().getColor(R.color.white),activity);
    }
}
