/*
 * Lets a developer pick an app icon, screenshots and background images from the device and upload
 * each to Firebase Storage. Every file goes under developer/<user id>/<appBaseId>/<millisecond
 * timestamp>, and its download URL is then fetched. Icon state lives in iconTimestamp, iconUri and
 * afterIconUpload; screenshots and backgrounds are appended to two lists that their grid adapters
 * share. Saving checks those lists and the icon URL, posts them as one JSON body through Volley,
 * and on success opens the app detail screen on top of this one. Views and the storage reference
 * must be set up in init before any picker or upload can run.
 */
package com.zenlezo.appStore.fragment;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDevImageUpload extends Fragment {
    /**
     * The picker's request code comes back in onActivityResult and alone decides where the image
     * goes, so the three codes must stay distinct.
     */
    private static final int SCREENSHOT_REQUEST=102;
    private static final int BACKGROUND_REQUEST=103 ;
    private static final int ICON_REQUEST=999 ;
    private final int READ_EXTERNAL_CODE=99;
    private static final String TAG="AppBase";
    MaterialTextView appBackgroundTv,appIconTv,appScreenshotTv;
    RecyclerView backgroundRecycler,screenshotRecycler;
    DeveloperImageAdapter screenshotAdapter,backgroundAdapter;
    Context context;
    /**
     * appBaseId names the storage folder and is sent in the save body; afterIconUpload holds the
     * icon's download URL and is non-null only after both icon upload steps succeed.
     */
    String appBaseId,afterIconUpload;
    Button save;
    Activity activity;
    Uri iconUri=null;
    ImageView iconImg,close;
    FirebaseAuth mAuth;
    StorageReference storageRef;
    /**
     * Storage object name of the icon; it is kept so a later pick reuses the same name and the
     * close button can delete that object.
     */
    String iconTimestamp;
    View progress;
    TextView title,message;
    /**
     * Each item pairs a download URL with its storage object name; these same instances are handed
     * to the adapters and read when saving.
     */
    ArrayList<ListSliderItem> listScreenshot,listBackground;

    /**
     * The framework recreates this screen with this constructor after a rotation or a process
     * restore; onAttach then gives it back its activity and app id.
     */
    public FragmentDevImageUpload() {
    }

    /**
     * appBaseId is also put into the arguments Bundle because the framework recreates the fragment
     * with the empty constructor, and onAttach reads it back from there.
     */
    public FragmentDevImageUpload(Context context, String appBaseId, Activity activity) {
        this.context = context;
        this.appBaseId = appBaseId;
        this.activity = activity;
        setArguments(new Bundle());
        getArguments().putString("appBaseId", appBaseId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // activity is null only when the empty constructor was used, so this restores activity,
        // context and appBaseId from the host and the arguments.
        if (activity == null) {
            activity = getActivity();
            this.context = context;
            appBaseId = getArguments().getString("appBaseId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_developer_image, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first: the listeners below and the recycler setup use the views found here, and
        // uploads need storageRef.
        init(view);
        appIconTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the icon pick asks for storage permission; when it is missing, the
                // permission is requested and no picker opens on this click.
                if(!AppPermission.granted(context, READ_EXTERNAL_STORAGE))
                    ActivityCompat.requestPermissions(activity,new String[]{READ_EXTERNAL_STORAGE},READ_EXTERNAL_CODE);
                else
                    selectImage(ICON_REQUEST);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // These create the two lists, so they must exist before any upload callback appends to
        // them.
        handelScreenshotRecycler();
        handelBackgroundRecycler();
      save.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // A JSONException while building the body is only logged; the user sees no alert.
              try {
                  uploadDataToServer();
              } catch (JSONException e) {
                  e.printStackTrace();
                  Log.d(TAG,e.getMessage());
              }
          }
      });
    }
    private void handelScreenshotRecycler(){
        listScreenshot=new ArrayList<>();
        // The adapter gets the very list that uploadScreenshot appends to, so renew after each add
        // shows the new item.
        screenshotAdapter=new DeveloperImageAdapter(context,appBaseId,listScreenshot);
        // Screenshots are laid out three per row; backgrounds get one per row.
        screenshotRecycler.setLayoutManager(new GridLayoutManager(context,3));
        screenshotRecycler.setAdapter(screenshotAdapter);
    }
    private void handelBackgroundRecycler(){
        listBackground=new ArrayList<>();
        backgroundAdapter=new DeveloperImageAdapter(context,appBaseId,listBackground);
        backgroundRecycler.setLayoutManager(new GridLayoutManager(context,1));
        backgroundRecycler.setAdapter(backgroundAdapter);

    }


    private void init(View view) {
        appBackgroundTv=view.findViewById(R.id.backgroundTv);
        appScreenshotTv=view.findViewById(R.id.screenshotTv);
        appIconTv=view.findViewById(R.id.iconTv);
        backgroundRecycler=view.findViewById(R.id.background_recycler);
        screenshotRecycler=view.findViewById(R.id.screenshot_rcycler);
        iconImg=view.findViewById(R.id.iconImg);
        progress=view.findViewById(R.id.progress);
        // title and message are looked up inside the progress overlay, so the status texts set
        // elsewhere appear on that overlay.
        title=progress.findViewById(R.id.title);
        message=progress.findViewById(R.id.message);
        close=view.findViewById(R.id.close);
        save=view.findViewById(R.id.save);
        // Every upload is a child of this folder; it depends on the stored user id and on
        // appBaseId already being set.
        storageRef = FirebaseStorage.getInstance().getReference().child("developer")
                .child(SharedPreferenceValue.getUserId(context)).child(appBaseId);
        mAuth=FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Sign-in is started only when no Firebase user is present; an existing session is left as
        // it is.
        if(currentUser==null)
            Firebase.signInAnonymously(activity,mAuth);


    }

    /**
     * Clearing all three icon fields makes the save check fail again until a new icon finishes
     * uploading; the preview returns to the placeholder and the close button hides.
     */
    private void handelCloseIcon(){
        iconTimestamp=null;
        iconUri=null;
        afterIconUpload=null;
        progress.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        iconImg.setImageResource(R.drawable.loading_image);

    }
    private void deleteIconFromStorage(){
        progress.setVisibility(View.VISIBLE);
        message.setText("Deleting Icon please wait!");
        // A null timestamp means no icon was ever sent to storage, so only local state is reset.
        if(iconTimestamp!=null)
            storageRef.child(iconTimestamp)
                    .delete()
                    // File deleted successfully
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Success and failure both reset, so the overlay never stays on
                            // screen; after a failed delete the screen still forgets the icon.
                            handelCloseIcon();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            handelCloseIcon();
                        }
                    });
        else
            handelCloseIcon();


    }
    public void selectImage(int REQUEST) {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        startActivityForResult( galleryIntent, REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives null data or no URI, and then nothing happens; the decision
        // rests on data alone, not on resultCode.
        if (data != null && data.getData()!=null) {
            Uri uri=data.getData();
            try {
                InputStream imageStream = context.getContentResolver().openInputStream(
                        uri);
                // Every pick is decoded, but only the icon branch uses the bitmap. Any exception
                // while opening or closing the stream is logged and the pick is dropped.
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                handleImage(requestCode,uri,selectedImage);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG,e.getMessage());
            }
        }
    }
    private void handleImage(int Request,Uri uri,Bitmap bitmap){
        // A request code other than the three known ones matches no case and is ignored.
        switch (Request){
            case SCREENSHOT_REQUEST:
                uploadScreenshot(uri,screenshotAdapter,listScreenshot);

                break;
            case BACKGROUND_REQUEST:
                uploadScreenshot(uri,backgroundAdapter,listBackground);

                break;
            case ICON_REQUEST:
                iconImg.setImageBitmap(bitmap);
                // The URI is stored so uploadIcon can read it; the preview appears at once, before
                // the upload finishes.
                iconUri=uri;
                uploadIcon();
                break;


        }
    }
    private void uploadIcon() {
                // The timestamp is made only on the first pick. Later picks upload to the same
                // object name and replace the stored file, so only one icon object exists per
                // screen.
                if (iconTimestamp == null || iconTimestamp.isEmpty())
                    iconTimestamp = String.valueOf(System.currentTimeMillis());
                progress.setVisibility(View.VISIBLE);
                message.setText("Uploading...");
                // Two chained steps: putFile, then getDownloadUrl on the same name. A failure in
                // either step hides the overlay and leaves afterIconUpload unchanged.
                storageRef.child(iconTimestamp).putFile(iconUri)
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                message.setText("Uploading File..");
                                storageRef.child(iconTimestamp).getDownloadUrl()
                                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {

                                                // Setting this URL is what lets uploadDataToServer
                                                // pass its icon check.
                                                afterIconUpload = String.valueOf(uri);
                                                progress.setVisibility(View.GONE);
                                                close.setVisibility(View.VISIBLE);
                                                Toasty.success(context, "Success", 3000).show();

                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.d("ProfileFragmentError", e.getMessage());
                                        Toasty.error(context, "Error : " + e.getMessage(), 3000).show();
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
                        // Stays 0 if reading the snapshot throws, so the message then shows 0%.
                        double progress=0.0;
                        try {
                              // The cast makes the division floating point. For example, 512 of
                              // 2048 bytes gives 51200 / 2048 = 25.0, shown as 25%.
                              progress = (double) (snapshot.getBytesTransferred() * 100L) / snapshot.getTotalByteCount();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        message.setText("Uploading is " + (int) progress + "% done");
                        Log.d(TAG, (int) progress + "%");
                    }
                });

    }

    private void uploadScreenshot(Uri screenshotUri,DeveloperImageAdapter adapter,ArrayList<ListSliderItem> list) {
                // Each image gets its own millisecond name, so repeated picks add new objects
                // instead of replacing one, unlike the icon.
                String timeSnapshot = String.valueOf(System.currentTimeMillis());
                progress.setVisibility(View.VISIBLE);
                message.setText("Uploading...");
                // Same two-step chain as the icon. An item is added only after the download URL
                // arrives, so a failed step adds nothing to the list.
                storageRef.child(timeSnapshot).putFile(screenshotUri)
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                message.setText("Uploading File..");
                                storageRef.child(timeSnapshot).getDownloadUrl()
                                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {
                                                progress.setVisibility(View.GONE);
                                                // The item stores the download URL and the storage
                                                // name; the name is later sent as the item's
                                                // location.
                                                ListSliderItem temp=new ListSliderItem(uri.toString(),timeSnapshot);
                                                list.add(temp);
                                                // The adapter is refreshed with the same list it
                                                // already holds, so the new item shows at the end.
                                                adapter.renew(list);
                                                Toasty.success(context,"Success",3000).show();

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
                                Toasty.error(context, "Error : " + e.getMessage(), 3000).show();
                                progress.setVisibility(View.GONE);
                            }
                        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(@NonNull UploadTask.TaskSnapshot snapshot) {
                        double progress=0.0;
                        try {
                            progress = (double) (snapshot.getBytesTransferred() * 100L) / snapshot.getTotalByteCount();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        message.setText("Uploading is " + (int) progress + "% done");
                        Log.d(TAG, (int) progress + "%");
                    }
                });

    }
    /**
     * Checks run in order: at least 2 screenshots, then at least 2 backgrounds, then an icon URL.
     * The first that fails shows its alert and sends nothing. For example, 3 screenshots and 1
     * background show only the background alert.
     */
    public void uploadDataToServer() throws JSONException {
        JSONArray screenArray = new JSONArray();
        JSONArray backgroundArray = new JSONArray();
        if (listScreenshot.size() < 2) {
            showAlert("Application must have at least 2 screenshots.");
            return;
        }
        if (listBackground.size() < 2) {
            showAlert("Application must have at least 2 Background Images.");
            return;
        }
        if (afterIconUpload == null || afterIconUpload.isEmpty()) {
            showAlert("Application must have a Icon! Upload a Icon of 512px*512px");
            return;
        } else {
            progress.setVisibility(View.VISIBLE);
            // Each item becomes {"image": download URL, "location": storage object name}, in the
            // order the uploads finished.
            for (int i = 0; i < listScreenshot.size(); i++) {
                JSONObject temp = new JSONObject();
                temp.put("image", listScreenshot.get(i).getUrl());
                temp.put("location", listScreenshot.get(i).getDesc());
                screenArray.put(temp);
            }
            for (int i = 0; i < listBackground.size(); i++) {
                JSONObject temp = new JSONObject();
                temp.put("image", listBackground.get(i).getUrl());
                temp.put("location", listBackground.get(i).getDesc());
                backgroundArray.put(temp);
            }



            // The body carries appBaseId, the icon URL and the two arrays under the keys the
            // server endpoint reads.
            JSONObject body = new JSONObject();
            body.put("appBaseId", appBaseId);
            body.put("icon", afterIconUpload);
            body.put("backgroundImage", backgroundArray);
            body.put("screenshot", screenArray);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    Config.DEVELOPER_UPLOAD_IMAGE,
                    body,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG,response.toString());
                            progress.setVisibility(View.GONE);
                            Toasty.success(context,"Success",3000).show();
                            // A screen the user has already left opens nothing.
                            if (!isAdded())
                                return;
                            // getFragmentManager is called only after the isAdded check, because a
                            // detached fragment has no manager.
                            FragmentTransaction fh =getFragmentManager().beginTransaction();
                            fh.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                                    R.anim.slideout_right);
                            // The detail screen is added over this one in the container rather
                            // than replacing it, with slide animations for entering and going
                            // back.
                            fh.add(R.id.container,new FragmentDevAppDetail(context,activity,appBaseId));
                            fh.commit();

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Showing the error to the user is left to VolleyHelper; here only the overlay
                    // is hidden so the user can try again.
                    VolleyHelper.handleError(context,error);
                    progress.setVisibility(View.GONE);
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The headers come from VolleyHelper for the current context each time the
                    // request is sent.
                    return VolleyHelper.myHeader(context);
                }
            };

            // The request is queued on the app-wide shared queue, so it is sent and answered
            // asynchronously after this method returns.
            MySingleton.getmInstance(context).addRequestQueue(jsonObjectRequest);
        }

    }
    /**
     * The alert is built on the host activity and has a single Ok button that only dismisses it;
     * the screen state is left unchanged.
     */
    private void showAlert(String s){
        CFAlertDialog.Builder builder = new CFAlertDialog.Builder(activity)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setTitle("Alert!")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(s)
                .addButton("Ok", -1, -1, CFAlertDialog.CFAlertActionStyle.NEGATIVE, CFAlertDialog.CFAlertActionAlignment.CENTER, (dialog, which) -> {
                    dialog.dismiss();
                });

        builder.show();
    }
}
