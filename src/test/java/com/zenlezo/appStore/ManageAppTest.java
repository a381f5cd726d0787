/*
 * Drives the developer dashboard end to end under Robolectric: each test signs up a fresh
 * developer, creates apps through the HTTP API, opens the dashboard, and uses the first row's
 * popup menu to edit, release or delete an app. Each test then checks the result against the
 * public store API. The helpers share the token and name fields: signUp sets the token and
 * createApp then uses it, so signUp must run first, and name holds only the most recently created
 * app. Saves and loads finish asynchronously, so screens are found by polling the fragment manager
 * until a fragment of the wanted class has a view. rotate replaces the activity, so every lookup
 * after it must go through the activity it returns.
 */
package com.zenlezo.appStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zenlezo.appStore.fragment.FragmentDevAppBaseEdit;
import com.zenlezo.appStore.fragment.FragmentDevAppDetailEdit;
import com.zenlezo.appStore.fragment.FragmentDevImageUploadEdit;
import com.zenlezo.appStore.fragment.FragmentDevVersion;
import com.zenlezo.appStore.fragment.FragmentHomepage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

/** Jobs 12-14: edit, release and delete an app from the developer dashboard's row menu. */
public class ManageAppTest extends AppTestBase {
    /**
     * Base URL of stored files; createApp points the APK, icon and image URLs under it, and its
     * "notes/" suffix matches the appLocation path given for the APK.
     */
    static final String STORE = "https://api.example/storage/notes/";
    /**
     * token is set by signUp and sent on authenticated API calls; name is overwritten by every
     * createApp, so after a live app and then a draft are created it holds the draft's name.
     */
    String token, name;

    @Before
    public void setUp() {
        // Grants storage read permission before every test, so the forms under test can read the
        // files handed back to them as picker results.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void signUp() throws Exception {
        // The nanoTime suffix gives each test its own account, so apps left over from other tests
        // never show up in this dashboard.
        token = signedIn("m" + System.nanoTime() + "@example.com").getString("token");
    }

    /** Creates an app through the API: its base, and unless draft also its images and details. */
    private void createApp(String pkg, boolean draft) throws Exception {
        // A unique name keeps the store search in deleteLiveApp from matching apps created by
        // other tests.
        name = "App" + System.nanoTime();
        // The base must be created first: its returned appId is what links the images and details
        // that follow.
        String id = api("POST", "developer/upload/appbase", new JSONObject().put("appName", name)
                .put("companyName", "Co").put("appPackage", pkg).put("appSize", "1").put("appVersion", "1.0")
                .put("appUrl", STORE + "app.apk").put("appLocation", "notes/app.apk"), token).getString("appId");
        // A draft stops after the base and has no images or details, so the dashboard lists it
        // under drafts rather than among live apps.
        if (draft) return;
        // The same two-entry array is sent as both screenshots and backgrounds; editApp relies on
        // this when it waits for exactly 2 screenshot rows.
        JSONArray two = new JSONArray().put(new JSONObject().put("image", STORE + "ss1.png"))
                .put(new JSONObject().put("image", STORE + "ss2.png"));
        api("POST", "developer/upload/appimage", new JSONObject().put("appBaseId", id)
                .put("icon", STORE + "icon.png").put("screenshot", two).put("backgroundImage", two), token);
        api("POST", "developer/upload/appdetail", new JSONObject().put("appBaseId", id).put("appAbout", "About")
                .put("appDescription", "Desc").put("appFeature", "Feat").put("devEmail", "d@example.com")
                .put("devPrivacy", "https://example.com/p"), token);
    }

    private MainActivity openDashboard() {
        MainActivity a = launch();
        NavigationView nav = a.findViewById(R.id.nav_view);
        // Selects the dashboard item directly on the activity instead of opening the drawer and
        // clicking it.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_developer));
        // Exactly one row is expected because callers create one live app, and drafts appear only
        // after the list toggle is clicked.
        waitFor(() -> rows(a) == 1);
        return a;
    }

    private static int rows(MainActivity a) {
        RecyclerView list = a.findViewById(R.id.dashboard_recycler);
        // Returns -1 when the dashboard list is not on screen, so a wait for 0 or 1 rows keeps
        // waiting instead of matching too early.
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Opens the first row's menu and picks the item; returns the menu. */
    private static PopupMenu menu(MainActivity a, int item) {
        RecyclerView list = a.findViewById(R.id.dashboard_recycler);
        // The row's view holder exists only after the list has laid out, so it is awaited before
        // its menu button is clicked.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.option).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // An item of 0 only opens the menu without picking anything, which lets the caller inspect
        // the menu's items, as the draft test does with the release item.
        if (item != 0) shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        // Runs the work that the chosen menu item posted, such as showing a dialog or switching
        // screens.
        idle();
        return p;
    }

    private static <T extends Fragment> T screen(MainActivity a, Class<T> c) {
        // A one-element array lets the lambda store the fragment it found, because a lambda cannot
        // assign a local variable.
        Object[] f = new Object[1];
        // The class must match exactly and the fragment must have a view, so a fragment whose view
        // is not created yet is skipped.
        waitFor(() -> (f[0] = a.getSupportFragmentManager().getFragments().stream()
                .filter(x -> x.getClass() == c && x.getView() != null).findFirst().orElse(null)) != null);
        return c.cast(f[0]);
    }

    private static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    /** Gives the edit form a new version and APK, and saves it. */
    private static void saveBase(FragmentDevAppBaseEdit base) throws Exception {
        ((EditText) view(base, R.id.appVersion)).setText("1.1");
        // Hands back a 100-byte file named new.apk under request code 120, the code these tests
        // use for APK picks, so the save has a file to upload.
        base.onActivityResult(120, Activity.RESULT_OK, new Intent().setData(picked("new.apk", new byte[100])));
        view(base, R.id.save).performClick();
    }

    /** Publishes the detail form and waits for the homepage it opens. */
    private static void publish(MainActivity a, FragmentDevAppDetailEdit detail) {
        // Counts homepage fragments before publishing and waits for the count to rise, because a
        // homepage may already be in the back stack and its mere presence would not show that
        // publishing finished.
        long homes = homes(a);
        view(detail, R.id.publish).performClick();
        waitFor(() -> homes(a) > homes);
    }

    private static long homes(MainActivity a) {
        return a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentHomepage).count();
    }

    private static JSONObject storeApp(String pkg) throws Exception {
        // Unauthenticated lookup; the response carries a status and, when the app exists, its
        // base, images and details under message.
        return api("GET", "store/appdetail?app=" + pkg, null, null);
    }

    @Test
    public void editApp() throws Exception {
        signUp();
        String pkg = "com.test.edit" + System.nanoTime();
        createApp(pkg, false);
        MainActivity a = openDashboard();
        menu(a, R.id.nav_edit);

        FragmentDevAppBaseEdit base = screen(a, FragmentDevAppBaseEdit.class);
        EditText appName = view(base, R.id.appName), packageName = view(base, R.id.packageName);
        // Waits for the form to load the app's current values before editing, so the loaded values
        // cannot overwrite the edits that follow.
        waitFor(() -> packageName.getText().toString().equals(pkg));
        // Moving focus into the package field and then out of it starts the availability check;
        // the app's own package is expected to be reported as available.
        packageName.requestFocus();
        appName.requestFocus();
        TextView check = view(base, R.id.checkPackage);
        waitFor(() -> check.getText().length() > 0);
        assertEquals("available", check.getText().toString());
        appName.setText("Renamed");
        saveBase(base);

        FragmentDevImageUploadEdit images = screen(a, FragmentDevImageUploadEdit.class);
        RecyclerView shots = view(images, R.id.screenshot_rcycler);
        // Starts from the two screenshots created by createApp.
        waitFor(() -> shots.getAdapter().getItemCount() == 2);
        // Uses a real PNG from the stub server's data, so the upload can be compared byte for byte
        // once it is read back from storage.
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/data/notes/ss1.png"));
        // Request code 102 adds a screenshot, which raises the row count from 2 to 3.
        images.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(picked("shot.png", png)));
        waitFor(() -> shots.getAdapter().getItemCount() == 3);
        view(images, R.id.save).performClick();

        FragmentDevAppDetailEdit detail = screen(a, FragmentDevAppDetailEdit.class);
        EditText about = view(detail, R.id.appAbout);
        waitFor(() -> about.getText().toString().equals("About"));
        about.setText("New about");
        publish(a, detail);

        JSONObject app = storeApp(pkg).getJSONObject("message");
        assertEquals("Renamed", app.getJSONObject("appBase").getString("appName"));
        JSONArray s = app.getJSONObject("appImage").getJSONArray("screenshot");
        assertEquals(3, s.length());
        // The new screenshot is the third entry, and its stored bytes must equal the picked file
        // exactly.
        assertTrue(Arrays.equals(png, get(s.getJSONObject(2).getString("image"))));
        assertEquals("New about", app.getJSONObject("appDetail").getString("appAbout"));
    }

    @Test
    public void editScreensComeBackAfterRotation() throws Exception {
        signUp();
        String pkg = "com.test.turn" + System.nanoTime();
        createApp(pkg, false);
        openDashboard();
        // Rotates while the dashboard is showing; the dashboard must reload its single row on the
        // new activity before the menu is used.
        MainActivity a = rotate();
        waitFor(() -> rows(a) == 1);
        menu(a, R.id.nav_edit);
        screen(a, FragmentDevAppBaseEdit.class);
        // Rotates again on the edit form; it must come back and reload the app's package.
        MainActivity b = rotate();
        FragmentDevAppBaseEdit base = screen(b, FragmentDevAppBaseEdit.class);
        waitFor(() -> ((EditText) view(base, R.id.packageName)).getText().toString().equals(pkg));
        saveBase(base);

        // turned while its save is on the way: the answer finds the old screen gone
        FragmentDevImageUploadEdit images = screen(b, FragmentDevImageUploadEdit.class);
        waitFor(() -> ((RecyclerView) view(images, R.id.screenshot_rcycler)).getAdapter().getItemCount() == 2);
        view(images, R.id.save).performClick();
        MainActivity c = rotate();
        // The pause lets the save's answer arrive after the rotation, while the screen that sent
        // the save is already gone.
        Thread.sleep(500);
        idle();
        // The image screen rebuilt after rotation still loads the two screenshots, and saving from
        // it moves on to the detail form.
        FragmentDevImageUploadEdit again = screen(c, FragmentDevImageUploadEdit.class);
        waitFor(() -> ((RecyclerView) view(again, R.id.screenshot_rcycler)).getAdapter().getItemCount() == 2);
        view(again, R.id.save).performClick();

        screen(c, FragmentDevAppDetailEdit.class);
        // A rotation on the detail form must keep the loaded values, and the text typed afterwards
        // must still be published.
        MainActivity d = rotate();
        FragmentDevAppDetailEdit detail = screen(d, FragmentDevAppDetailEdit.class);
        EditText about = view(detail, R.id.appAbout);
        waitFor(() -> about.getText().toString().equals("About"));
        about.setText("Turned");
        publish(d, detail);
        assertEquals("Turned", storeApp(pkg).getJSONObject("message").getJSONObject("appDetail").getString("appAbout"));
    }

    @Test
    public void releaseVersion() throws Exception {
        signUp();
        String pkg = "com.test.release" + System.nanoTime();
        createApp(pkg, false);
        MainActivity a = openDashboard();
        menu(a, R.id.nav_release);

        FragmentDevVersion version = screen(a, FragmentDevVersion.class);
        waitFor(() -> ((EditText) view(version, R.id.packageName)).getText().toString().equals(pkg));
        // The release form is filled from the app's existing base, so it shows the name that
        // createApp generated.
        assertEquals(name, ((EditText) view(version, R.id.appName)).getText().toString());
        ((EditText) view(version, R.id.appVersion)).setText("2.0");
        // 1,500,000 seeded random bytes: the form shows this size as 2 MB, and the server stores
        // appSize 2.
        byte[] apk = new byte[1_500_000];
        new Random(7).nextBytes(apk);
        version.onActivityResult(120, Activity.RESULT_OK, new Intent().setData(picked("v2.apk", apk)));
        assertEquals("File Size : 2 MB", ((TextView) view(version, R.id.fileSize)).getText().toString());
        view(version, R.id.save).performClick();
        // The form removes itself once the release succeeds, so its removal marks that the upload
        // and update have finished.
        waitFor(() -> !version.isAdded());

        JSONObject b = storeApp(pkg).getJSONObject("message").getJSONObject("appBase");
        assertEquals("2.0", b.getString("appVersion"));
        assertEquals("2", b.getString("appSize"));
        // The stored APK must be the exact bytes that were picked.
        assertTrue(Arrays.equals(apk, get(b.getString("appUrl"))));
    }

    @Test
    public void releaseRefusesNonApkAndEmptyField() throws Exception {
        signUp();
        String pkg = "com.test.refuse" + System.nanoTime();
        createApp(pkg, false);
        MainActivity a = openDashboard();
        menu(a, R.id.nav_release);
        FragmentDevVersion version = screen(a, FragmentDevVersion.class);
        EditText appVersion = view(version, R.id.appVersion);
        waitFor(() -> ((EditText) view(version, R.id.packageName)).getText().length() > 0);

        // A picked file without the .apk extension is refused and the file name stays unset.
        version.onActivityResult(120, Activity.RESULT_OK, new Intent().setData(picked("notes.txt", new byte[10])));
        assertEquals("Please Select Only .apk file", ShadowToast.getTextOfLatestToast());
        assertEquals("File Name : N/A", ((TextView) view(version, R.id.fileName)).getText().toString());

        view(version, R.id.save).performClick();
        // Saving with an empty version field marks that field with the red error drawable, checked
        // through the resource its background was created from.
        assertEquals(R.drawable.square_box_red_error, shadowOf(appVersion.getBackground()).getCreatedFromResId());
        appVersion.setText("2.0");
        view(version, R.id.save).performClick();
        // With a version entered but no APK picked, the save is still refused.
        assertEquals("Please upload APK file first.", ShadowToast.getTextOfLatestToast());
        // Neither refused save reached the server, so the version stays at 1.0.
        assertEquals("1.0", storeApp(pkg).getJSONObject("message").getJSONObject("appBase").getString("appVersion"));
    }

    @Test
    public void deleteLiveApp() throws Exception {
        signUp();
        String pkg = "com.test.delete" + System.nanoTime();
        createApp(pkg, false);
        MainActivity a = openDashboard();
        menu(a, R.id.nav_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(a) == 0);
        // A deleted app is gone from the store: its detail lookup answers with status 404.
        assertEquals(404, storeApp(pkg).getInt("status"));
        // The name search returns nothing either, so the app is not left in the search results.
        assertEquals(0, api("GET", "store/search?app=" + name, null, null).getJSONArray("message").length());
    }

    @Test
    public void deleteCancelledAndDraftDelete() throws Exception {
        signUp();
        String pkg = "com.test.keep" + System.nanoTime();
        createApp(pkg, false);
        // Adds a draft with a related package; it stays hidden until the draft list is shown.
        createApp(pkg + ".draft", true);
        MainActivity a = openDashboard();
        menu(a, R.id.nav_delete);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling closes the dialog and leaves both the row and the live app in place.
        assertFalse(d.isShowing());
        assertEquals(1, rows(a));
        assertEquals(200, storeApp(pkg).getInt("status"));

        // The draft list shows as soon as it has loaded.
        View toggle = a.findViewById(R.id.collectionImg);
        // The toggle switches the dashboard from live apps to drafts.
        toggle.performClick();
        waitFor(() -> rows(a) == 1);
        // A draft's row menu hides the release item, since only a live app can get a new version.
        assertFalse(menu(a, 0).getMenu().findItem(R.id.nav_release).isVisible());
        menu(a, R.id.nav_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(a) == 0);
        assertEquals(0, api("GET", "developer/app/draft", null, token).getJSONArray("message").length());
        // Deleting the draft leaves the live app untouched.
        assertEquals(200, storeApp(pkg).getInt("status"));
    }

    /** Deletes whose list is switched to the other one before the confirm is handled and the server answers. */
    @Test
    public void deleteWhileListChanges() throws Exception {
        signUp();
        String pkg = "com.test.stale" + System.nanoTime();
        createApp(pkg, false);
        createApp(pkg + ".draft", true);
        MainActivity a = openDashboard();
        View toggle = a.findViewById(R.id.collectionImg);
        toggle.performClick();
        waitFor(() -> rows(a) == 1);
        toggle.performClick(); // back to the live list, drafts loaded

        // the live app is deleted, not the draft that the row shows by then; the draft stays listed
        menu(a, R.id.nav_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Switches lists right after confirming, before the server answers, so the delete must
        // still act on the app whose row was confirmed.
        toggle.performClick();
        // The "Success" toast marks the server's answer to the delete.
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(404, storeApp(pkg).getInt("status"));
        // The draft list now showing still holds the draft.
        assertEquals(1, rows(a));

        // the draft goes while the live list shows; neither list keeps a deleted app
        ShadowToast.reset();
        menu(a, R.id.nav_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Switches back to the live list while the draft's delete is still on its way.
        toggle.performClick();
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, api("GET", "developer/app/draft", null, token).getJSONArray("message").length());
        // The live list is empty because its only app was deleted before.
        assertEquals(0, rows(a));
        toggle.performClick();
        // The draft list, shown again, is empty too.
        assertEquals(0, rows(a));
    }

    /** Tapping an image's close button twice before storage answers removes that image only. */
    @Test
    public void imageClosedTwice() throws Exception {
        signUp();
        createApp("com.test.images" + System.nanoTime(), false);
        MainActivity a = openDashboard();
        menu(a, R.id.nav_edit);
        FragmentDevAppBaseEdit base = screen(a, FragmentDevAppBaseEdit.class);
        waitFor(() -> ((EditText) view(base, R.id.packageName)).getText().length() > 0);
        saveBase(base);

        RecyclerView shots = view(screen(a, FragmentDevImageUploadEdit.class), R.id.screenshot_rcycler);
        waitFor(() -> shots.getAdapter().getItemCount() == 2 && shots.findViewHolderForAdapterPosition(0) != null);
        View close = shots.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.close);
        // The second tap lands before the storage delete of the first tap has answered.
        close.performClick();
        close.performClick();
        // Waits until no thread named FirebaseStorage-DELETE is left running, that is, until every
        // storage delete has finished.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("FirebaseStorage-DELETE")));
        idle();
        // Two screenshots minus the one tapped leaves 1; the second tap must not remove another
        // row.
        assertEquals(1, shots.getAdapter().getItemCount());
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole body at the URL, which is used to compare stored files with the bytes
        // that were picked.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
