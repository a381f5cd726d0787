/*
 * Walks a new developer through publishing an app: first the base form with an APK, then the image
 * screen with an icon, screenshots and backgrounds, and last the detail form, after which the
 * store API is checked. The helpers build on each other: openNewApp sets the activity field that
 * top() reads, saveBase calls openNewApp and returns the image screen, and saveImages moves on to
 * the detail form. top() is whatever fragment fills the container, so each step waits for its type
 * to change before using it. The remaining tests check the refusals that keep an app from going
 * live: a wrong file type, a taken package, too few images, a missing icon, and an empty or
 * non-https detail field.
 */
package com.zenlezo.appStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlezo.appStore.fragment.FragmentDevAppBase;
import com.zenlezo.appStore.fragment.FragmentDevAppDetail;
import com.zenlezo.appStore.fragment.FragmentDevImageUpload;
import com.zenlezo.appStore.fragment.FragmentHomepage;
import com.zenlezo.appStore.model.ListSliderItem;
import com.zenlezo.appStore.util.SharedPreferenceValue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Job 11: publishing a new app from the dashboard's "New app" through the three forms. */
public class PublishAppTest extends AppTestBase {
    /**
     * Set by openNewApp and replaced after each rotate; top() and the chooser checks read through
     * it.
     */
    private MainActivity activity;

    /** Signs up a new developer, launches the app and opens "New app" from the drawer's dashboard. */
    private FragmentDevAppBase openNewApp() throws Exception {
        // Signs up a fresh developer each time; imageAndDetailChecksKeepAppDraft later reads that
        // account's token from shared preferences.
        signedIn("pub" + System.nanoTime() + "@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = launch();
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_developer));
        idle();
        // Opens the new-app form from the dashboard's New app button.
        top().requireView().findViewById(R.id.newApp).performClick();
        idle();
        return (FragmentDevAppBase) top();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void type(Fragment f, int id, String text) {
        ((EditText) f.requireView().findViewById(id)).setText(text);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    /** Hands a real file back to the fragment's picker, as a content:// Uri. */
    private static void pick(Fragment f, int requestCode, String name, byte[] bytes) throws Exception {
        // Idles after the result so the fragment finishes handling the picked file before the test
        // checks it.
        f.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(picked(name, bytes)));
        idle();
    }

    private static int rows(Fragment f, int id) {
        return ((RecyclerView) f.requireView().findViewById(id)).getAdapter().getItemCount();
    }

    private static void click(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
        idle();
    }

    private static String alert() {
        // Returns the message of the most recent dialog, where the image screen reports why a save
        // was refused.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * A short byte array used as the content of every picked image, and in some tests as the APK
     * too.
     */
    private static final byte[] PNG = new byte[]{(byte) 0x89, 'P', 'N', 'G'};

    /** Fills the new-app form with an APK and saves it; returns the image screen it opens. */
    private FragmentDevImageUpload saveBase(String pkg, byte[] apk) throws Exception {
        FragmentDevAppBase base = openNewApp();
        type(base, R.id.appName, "Pub " + pkg);
        type(base, R.id.companyName, "Pub Co");
        type(base, R.id.packageName, pkg);
        type(base, R.id.appVersion, "1.0");
        // Tapping the file field starts a chooser intent; nothing answers it under Robolectric, so
        // pick supplies the result by hand.
        click(base, R.id.fileTv);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        pick(base, 120, "pub.apk", apk);
        click(base, R.id.save);
        waitFor(() -> top() instanceof FragmentDevImageUpload);
        return (FragmentDevImageUpload) top();
    }

    /** Picks an image with the given request code and waits for its upload to add a row. */
    private static void pickImage(Fragment f, int requestCode, int recycler) throws Exception {
        // Computes the expected row count before picking, so the wait matches only the row added
        // by this upload.
        int n = rows(f, recycler) + 1;
        pick(f, requestCode, "img" + System.nanoTime() + ".png", PNG);
        waitFor(() -> rows(f, recycler) == n);
    }

    /** Uploads an icon, two screenshots and two backgrounds, and saves them; waits for the detail form. */
    private void saveImages(FragmentDevImageUpload images) throws Exception {
        // Request code 999 sets the icon; the icon's close button turns visible once the icon has
        // been uploaded.
        pick(images, 999, "icon.png", PNG);
        waitFor(() -> images.requireView().findViewById(R.id.close).getVisibility() == View.VISIBLE);
        // Two screenshots and two backgrounds, the minimum the image screen needs before it allows
        // a save.
        for (int i = 0; i < 2; i++) {
            pickImage(images, 102, R.id.screenshot_rcycler);
            pickImage(images, 103, R.id.background_recycler);
        }
        click(images, R.id.save);
        waitFor(() -> top() instanceof FragmentDevAppDetail);
    }

    @Test
    public void publishesNewAppToStore() throws Exception {
        String pkg = "com.test.pub" + System.nanoTime();
        // Includes the package in the APK bytes so they are unique to this run and can be compared
        // once downloaded from the store.
        byte[] apk = ("APK bytes " + pkg).getBytes();
        FragmentDevImageUpload images = saveBase(pkg, apk);

        click(images, R.id.iconTv);
        // The icon field opens a picker limited to image types.
        assertEquals("image/*", shadowOf(activity).getNextStartedActivity().getType());
        saveImages(images);

        Fragment detail = top();
        type(detail, R.id.appAbout, "About");
        type(detail, R.id.appDescription, "Description");
        type(detail, R.id.appFeature, "Features");
        type(detail, R.id.devPrivacy, "https://pub.example/privacy");
        type(detail, R.id.devEmail, "pub@example.com");
        click(detail, R.id.publish);
        waitFor(() -> top() instanceof FragmentHomepage);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        // Searching by the package returns the new app as the first hit.
        JSONObject hit = api("GET", "store/search?app=" + pkg, null, null).getJSONArray("message").getJSONObject(0);
        assertEquals(pkg, hit.getString("appPackage"));
        String url = api("GET", "store/appdetail?app=" + pkg, null, null).getJSONObject("message")
                .getJSONObject("appBase").getString("appUrl");
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // Back on the dashboard, the published app shows as its only row.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_developer));
        idle();
        Fragment dashboard = top();
        waitFor(() -> rows(dashboard, R.id.dashboard_recycler) == 1);
        assertEquals("Pub " + pkg, text(row(dashboard, R.id.dashboard_recycler, 0), R.id.app_name));
    }

    private static View row(Fragment f, int recycler, int position) {
        RecyclerView r = f.requireView().findViewById(recycler);
        // Measures and lays the list out by hand so it binds its first rows; without a layout
        // findViewHolderForAdapterPosition returns null.
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        r.layout(0, 0, 1080, r.getMeasuredHeight());
        return r.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void imageScreenAfterRotationAndAFailedUpload() throws Exception {
        // The APK content is not checked here; only the .apk extension of the picked name is.
        saveBase("com.test.turn" + System.nanoTime(), PNG);
        activity = rotate();
        // top() now reads the image screen rebuilt on the rotated activity.
        FragmentDevImageUpload images = (FragmentDevImageUpload) top();

        // the picked file is gone by the time its upload reads it
        Uri gone = picked("gone.png", PNG);
        int[] opened = {0};
        // The first open of the Uri yields the PNG bytes and every later open gives a stream that
        // throws, since opened goes 0 then 1; the upload's read thus fails after the pick itself
        // was accepted.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(gone,
                () -> opened[0]++ == 0 ? new ByteArrayInputStream(PNG) : new InputStream() {
                    @Override public int read() throws IOException { throw new FileNotFoundException("gone.png"); }
                });
        images.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(gone));
        // The failure shows a toast naming the file from the exception.
        waitFor(() -> "Error : gone.png".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the progress indicator is hidden and no screenshot row is added.
        assertEquals(View.GONE, images.requireView().findViewById(R.id.progress).getVisibility());
        assertEquals(0, rows(images, R.id.screenshot_rcycler));

        // The screen stays usable after the failure, and a full set of images still saves.
        saveImages(images);
    }

    @Test
    public void newAppFormRefusesMissingApkAndTakenPackage() throws Exception {
        FragmentDevAppBase base = openNewApp();
        type(base, R.id.appName, "Taken");
        type(base, R.id.companyName, "Pub Co");
        type(base, R.id.appVersion, "1.0");
        EditText pkg = base.requireView().findViewById(R.id.packageName);
        // Focusing the package field and then moving focus away from it starts the availability
        // check, which reports this package as taken.
        pkg.requestFocus();
        type(base, R.id.packageName, "com.example.pixelnotes");
        base.requireView().findViewById(R.id.appVersion).requestFocus();
        waitFor(() -> text(base, R.id.checkPackage).equals("Package already exists"));

        // Saving with no APK is refused before any server call.
        click(base, R.id.save);
        assertEquals("Please upload APK file first.", ShadowToast.getTextOfLatestToast());
        // A .txt name is refused, while a .apk name with the same bytes is accepted.
        pick(base, 120, "notes.txt", PNG);
        assertEquals("Please Select Only .apk file", ShadowToast.getTextOfLatestToast());
        pick(base, 120, "taken.apk", PNG);
        click(base, R.id.save);
        // With an APK picked, the taken package is refused on save and the form stays on screen.
        waitFor(() -> "Package already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top() instanceof FragmentDevAppBase);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void imageAndDetailChecksKeepAppDraft() throws Exception {
        String pkg = "com.test.draft" + System.nanoTime();
        FragmentDevImageUpload images = saveBase(pkg, PNG);
        // The checks run in order: screenshots first, then backgrounds, then the icon, each
        // reported in a dialog.
        click(images, R.id.save);
        assertEquals("Application must have at least 2 screenshots.", alert());
        pickImage(images, 102, R.id.screenshot_rcycler);
        pickImage(images, 102, R.id.screenshot_rcycler);
        pickImage(images, 103, R.id.background_recycler);
        click(images, R.id.save);
        assertEquals("Application must have at least 2 Background Images.", alert());
        pickImage(images, 103, R.id.background_recycler);
        click(images, R.id.save);
        assertEquals("Application must have a Icon! Upload a Icon of 512px*512px", alert());

        // A removed screenshot leaves the row list and storage, so saving is refused again.
        pick(images, 999, "icon.png", PNG);
        waitFor(() -> images.requireView().findViewById(R.id.close).getVisibility() == View.VISIBLE);
        // Reads the fragment's private screenshot list through reflection to get the storage URL
        // of the first screenshot.
        Field kept = FragmentDevImageUpload.class.getDeclaredField("listScreenshot");
        kept.setAccessible(true);
        URL removed = new URL(((List<ListSliderItem>) kept.get(images)).get(0).getUrl());
        row(images, R.id.screenshot_rcycler, 0).findViewById(R.id.close).performClick();
        waitFor(() -> rows(images, R.id.screenshot_rcycler) == 1);
        // After its close button is tapped, storage answers 404 for the removed screenshot.
        assertEquals(404, ((HttpURLConnection) removed.openConnection()).getResponseCode());
        click(images, R.id.save);
        assertEquals("Application must have at least 2 screenshots.", alert());
        // So is a removed icon.
        pickImage(images, 102, R.id.screenshot_rcycler);
        // Tapping the icon's close button removes the icon and hides that button again.
        click(images, R.id.close);
        waitFor(() -> images.requireView().findViewById(R.id.close).getVisibility() == View.GONE);
        click(images, R.id.save);
        assertEquals("Application must have a Icon! Upload a Icon of 512px*512px", alert());
        pick(images, 999, "icon.png", PNG);
        waitFor(() -> images.requireView().findViewById(R.id.close).getVisibility() == View.VISIBLE);
        click(images, R.id.save);
        waitFor(() -> top() instanceof FragmentDevAppDetail);

        Fragment detail = top();
        type(detail, R.id.appAbout, "About");
        type(detail, R.id.appDescription, "Description");
        type(detail, R.id.devPrivacy, "http://pub.example/privacy");
        type(detail, R.id.devEmail, "pub@example.com");
        // Publishing with the feature field empty marks that field with the red error drawable.
        click(detail, R.id.publish);
        View feature = detail.requireView().findViewById(R.id.appFeature);
        assertEquals(R.drawable.square_box_red_error, shadowOf(feature.getBackground()).getCreatedFromResId());
        type(detail, R.id.appFeature, "Features");
        click(detail, R.id.publish);
        assertEquals("Privacy link must start with https://", ((EditText) detail.requireView().findViewById(R.id.devPrivacy)).getError());
        idle();
        // The refused publish leaves the detail form on screen.
        assertTrue(top() instanceof FragmentDevAppDetail);
        String token = SharedPreferenceValue.getUserToken(RuntimeEnvironment.getApplication());
        // The app stays in the developer's draft list under its package, since its details were
        // never accepted.
        assertEquals(pkg, api("GET", "developer/app/draft", null, token).getJSONArray("message").getJSONObject(0).getString("appPackage"));
    }
}
