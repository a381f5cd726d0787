/*
 * Drives MainActivity through the store's user flows under Robolectric (home list, drawer, search,
 * detail, download, notifications, rating and share) and checks each screen against what the
 * server returns. The helpers find the fragment on top of the container and find bound list rows,
 * after laying the window out tall. They also open an app's detail by tapping its home row, read
 * the latest toast and the next started activity, and register fake installed packages. Tests that
 * need their own app first publish one through the developer API, with a nanoTime-based name and
 * package so runs don't collide with seeded apps or with each other. detail() then reads server
 * state back, such as download count and rating.
 */
package com.zenlezo.appStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.smarteist.autoimageslider.SliderView;
import com.zenlezo.appStore.config.Config;
import com.zenlezo.appStore.fragment.FragmentAbout;
import com.zenlezo.appStore.fragment.FragmentFullSizeImage;
import com.zenlezo.appStore.fragment.FragmentHomepage;
import com.zenlezo.appStore.service.NotificationHelper;
import com.zenlezo.appStore.util.AppDownloadUtil;
import com.zenlezo.appStore.util.SharedPreferenceValue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Store jobs 1–7, each run as a user does from MainActivity against the stub server. */
public class StoreJobsTest extends AppTestBase {

    /**
     * The fragment in the container is the screen a navigation step has just opened; callers idle
     * or execute pending transactions first, otherwise the fragment from before the tap would
     * still be found.
     */
    static Fragment top(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String text(View v, int id) {
        // Throws ClassCastException if the view under id is not a TextView, and
        // NullPointerException if v lacks it, so row() needs every bound list child to have an
        // app_name text.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Lays the window out tall, so every list row is bound. */
    static void layout(MainActivity a) {
        // Pending main-looper work runs first, so adapters have their data before the measure and
        // layout below.
        idle();
        View root = a.getWindow().getDecorView();
        // 1080 wide and 20000 tall, both EXACTLY, so a RecyclerView has room to bind every row;
        // with a phone-sized height, getChildCount would cover only the few rows that fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 20000);
    }

    /** The bound row of the list that shows the app name. */
    static View row(MainActivity a, RecyclerView list, String name) {
        // Lays out again on each call because the adapter may have changed since the last pass,
        // which matters when waitFor calls this repeatedly.
        layout(a);
        // Scans bound child views, not adapter positions, so a row found here can be clicked; null
        // means the row is not bound yet.
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(text(list.getChildAt(i), R.id.app_name))) return list.getChildAt(i);
        return null;
    }

    /** Taps the home list's row of the app and waits for its detail screen. */
    static View openDetail(MainActivity a, String name) {
        // Uses the activity's home_recycler, so the home screen must be showing; tests that
        // revisit a detail press back first.
        RecyclerView list = a.findViewById(R.id.home_recycler);
        waitFor(() -> row(a, list, name) != null);
        // Looked up again because waitFor only reports that the row exists, not which view it is.
        row(a, list, name).performClick();
        idle();
        // The click has pushed the detail fragment, but its fields fill in only when the detail
        // data arrives, hence the second wait on the app name.
        View v = top(a).getView();
        waitFor(() -> name.equals(text(v, R.id.appName)));
        return v;
    }

    static int pages(View slider) {
        // Takes the SliderView's first child to be its ViewPager and counts pages from that
        // adapter, e.g. 2 for an app published with two background images.
        return ((ViewPager) ((SliderView) slider).getChildAt(0)).getAdapter().getCount();
    }

    static String toast() {
        // String.valueOf turns no toast yet into the text "null", so toast().equals(...) inside
        // waitFor never throws.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static Intent started() {
        // Each call removes one entry from Robolectric's queue of started activities and gives
        // null when it is empty, so a test also calls it just to discard an intent.
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    static void install(String pkg) {
        // Registers the package with Robolectric's package manager so the app treats it as
        // installed; job6 needs this for the rating form, and job5 needs it for the Open App
        // button.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        shadowOf(getApplication().getPackageManager()).installPackage(pi);
    }

    /** Publishes a fresh app (APK, images: Quick Calc's) as the seeded developer; returns its package. */
    static String publish(String name, String website) throws Exception {
        // Logs in as the seeded developer; each upload call below sends this token. The JSON text
        // uses unquoted keys and single quotes, which org.json's parser accepts.
        String token = api("POST", "login", new JSONObject("{email:'dev@example.com',password:'secret'}"), null)
                .getJSONObject("message").getString("token");
        // nanoTime makes each package new on the server; s is the storage folder whose APK and
        // images every published app points at.
        String pkg = "com.test.a" + System.nanoTime(), s = "https://api.example/storage/calc/";
        // Three calls in order: the base record returns appId, and images and details are then
        // keyed by it. Name and website are spliced into the JSON text, so they must not contain a
        // single quote.
        String id = api("POST", "developer/upload/appbase", new JSONObject("{appName:'" + name + "',companyName:'Test Co',"
                + "appPackage:'" + pkg + "',appSize:'2',appUrl:'" + s + "app.apk'}"), token).getString("appId");
        api("POST", "developer/upload/appimage", new JSONObject("{icon:'" + s + "icon.png',"
                + "screenshot:[{image:'" + s + "ss1.png'},{image:'" + s + "ss2.png'}],"
                + "backgroundImage:[{image:'" + s + "bg1.png'},{image:'" + s + "bg2.png'}]}").put("appId", id), token);
        // An empty website is what job4 expects to be shown as Not provided.
        api("POST", "developer/upload/appdetail", new JSONObject("{appAbout:'About " + name + "',appDescription:'d',"
                + "appFeature:'f',devEmail:'t@example.com',devPrivacy:'https://appstore.example/privacy',devWebsite:'"
                + website + "'}").put("appBaseId", id), token);
        return pkg;
    }

    static JSONObject detail(String pkg) {
        // Wraps any failure in AssertionError, so callers, including waitFor lambdas, need no
        // throws clause and a failed request fails the test.
        try {
            return api("GET", "store/appdetail?app=" + pkg, null, null).getJSONObject("message");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Home list rows, the slider, pull to refresh, and the exit dialog on Back.
     */
    @Test
    public void job1_home() throws Exception {
        MainActivity a = launch();
        RecyclerView list = a.findViewById(R.id.home_recycler);
        waitFor(() -> row(a, list, "Sky Weather") != null);
        JSONObject sky = detail("com.example.skyweather");
        View r = row(a, list, "Sky Weather");
        assertEquals("Example Labs", text(r, R.id.company_name));
        assertEquals("1 MB", text(r, R.id.app_size));
        // The expected label goes through the same countLabel the app uses, so the check holds
        // whatever the seeded download count is.
        assertEquals(AppDownloadUtil.countLabel(sky.getJSONObject("appDetail").getString("appDownload")), text(r, R.id.app_download));
        assertEquals(sky.getString("appRating"), text(r, R.id.app_rating));
        waitFor(() -> pages(a.findViewById(R.id.imageSlider)) == 2);

        // pulling down empties the list and loads it again
        Field l = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // SwipeRefreshLayout keeps its listener in the private mListener field with no getter, so
        // reflection fetches it and onRefresh is called as a pull would call it.
        l.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) l.get(a.findViewById(R.id.swipe))).onRefresh();
        // Checked straight after onRefresh with no idle, so the list must be cleared
        // synchronously, before the reload arrives.
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor(() -> row(a, list, "Sky Weather") != null);

        // Back on home asks before leaving; Exit closes the app
        a.onBackPressed();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text keeps the app's trailing space after the question mark.
        assertEquals("Do you want to exit ? ", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    /**
     * Drawer items: About, website, share and Home, then Exit from the Home that was reached
     * through the drawer.
     */
    @Test
    public void job2_drawer() {
        MainActivity a = launch();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        a.findViewById(R.id.navigation).performClick();
        // One simulated second of looper time lets the drawer's scheduled open work run before
        // computeScroll settles it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the drawer slides on draw, which Robolectric does not run
        assertTrue(drawer.isDrawerVisible(Gravity.START));
        NavigationView nav = a.findViewById(R.id.nav_view);

        // performIdentifierAction runs the item's selection as tapping it in the drawer would.
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        idle();
        assertTrue(top(a) instanceof FragmentAbout);
        assertEquals("http://www.appstore.example/", text(top(a).getView(), R.id.website));
        nav.getMenu().performIdentifierAction(R.id.nav_website, 0);
        // The website item starts an activity whose data is the store URL; started() hands back
        // that intent.
        assertEquals("http://www.appstore.example/", started().getDataString());
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT); // a chooser
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.appstore.example/"));

        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        idle();
        assertTrue(top(a) instanceof FragmentHomepage);
        RecyclerView list = top(a).getView().findViewById(R.id.home_recycler);
        waitFor(() -> row(a, list, "Pixel Notes") != null);

        // About is still on the back stack under this home; Exit leaves all the same
        a.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    /**
     * Local filtering, hints, tapping a hint, and a server search for text the local filter
     * misses.
     */
    @Test
    public void job3_search() {
        MainActivity a = launch();
        a.findViewById(R.id.search_bar).performClick();
        idle();
        View s = top(a).getView();
        RecyclerView list = s.findViewById(R.id.home_recycler), hints = s.findViewById(R.id.hintRecycler);
        EditText bar = s.findViewById(R.id.search_bar);
        waitFor(() -> row(a, list, "Pixel Notes") != null);
        // The unfiltered count, used later to check that clearing the text restores the whole
        // list.
        int all = list.getAdapter().getItemCount();

        // typing filters the list, ignoring case; clearing the text brings all back and hides the hints
        bar.setText("sKy");
        // No idle before this check, so filtering happens synchronously as the text changes; the
        // mixed-case sKy must match Sky Weather as the single row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(row(a, list, "Sky Weather") != null);
        assertEquals(View.VISIBLE, s.findViewById(R.id.cardHint).getVisibility());
        bar.setText("");
        assertEquals(all, list.getAdapter().getItemCount());
        assertEquals(View.GONE, s.findViewById(R.id.cardHint).getVisibility());
        bar.setText("sKy");
        // Hints are waited for, unlike the list count above.
        waitFor(() -> hints.getAdapter().getItemCount() == 1);
        // Binds the hint row so getChildAt(0) exists.
        layout(a);
        assertEquals("Sky Weather", text(hints.getChildAt(0), R.id.appName));
        hints.getChildAt(0).performClick();
        idle();
        View d = top(a).getView();
        waitFor(() -> "Sky Weather".equals(text(d, R.id.appName)));

        // typed with a trailing space the list filter finds nothing, but the server trims it
        a.onBackPressed();
        // Back has popped the detail, so s is the search screen again. weather with a trailing
        // space matches nothing locally, so the no-data view shows at once.
        bar.setText("weather ");
        assertEquals(View.VISIBLE, s.findViewById(R.id.layout_nodata).getVisibility());
        // The search button asks the server, which trims the text and returns Sky Weather as the
        // only row.
        s.findViewById(R.id.search).performClick();
        waitFor(() -> row(a, list, "Sky Weather") != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, s.findViewById(R.id.layout_nodata).getVisibility());
    }

    @Test
    public void job3_searchBeforeTheListArrives() throws Exception {
        MainActivity a = launch();
        a.findViewById(R.id.search_bar).performClick();
        a.getSupportFragmentManager().executePendingTransactions(); // its full list is on the way
        View s = top(a).getView();
        RecyclerView list = s.findViewById(R.id.home_recycler);
        ((EditText) s.findViewById(R.id.search_bar)).setText("weather");
        s.findViewById(R.id.search).performClick();
        waitFor(() -> row(a, list, "Sky Weather") != null);
        // The sleep and idle give the full list, requested when the screen opened, time to arrive
        // late; a count of 1 shows it did not replace the search result.
        Thread.sleep(500);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void job4_detail() throws Exception {
        String name = "Detail " + System.nanoTime();
        // An empty website, shown as Not provided below.
        publish(name, "");
        MainActivity a = launch();
        View v = openDetail(a, name);
        assertEquals("Test Co", text(v, R.id.companyName));
        assertEquals("2 MB", text(v, R.id.app_size));
        // A new app shows 1+, the lowest countLabel bucket, and a rating of 0.0.
        assertEquals("1+", text(v, R.id.app_download));
        assertEquals("0.0", text(v, R.id.app_rating));
        assertEquals("About " + name, text(v, R.id.appAbout));
        assertEquals("t@example.com", text(v, R.id.email));
        assertEquals("Not provided", text(v, R.id.website));
        v.findViewById(R.id.privacy).performClick();
        assertEquals("https://appstore.example/privacy", started().getDataString());
        shadowOf(getApplication()).checkActivities(true); // and with no browser on the device
        v.findViewById(R.id.privacy).performClick();
        assertEquals("No app can open this link", toast());
        assertEquals(2, pages(v.findViewById(R.id.backgroundImageSlider)));

        RecyclerView shots = v.findViewById(R.id.screenshot_rcycler);
        // Binds both screenshot rows so that child 1 exists.
        layout(a);
        assertEquals(2, shots.getChildCount());
        // Taps the second screenshot; the full-size slider must open on that same page, index 1.
        shots.getChildAt(1).performClick();
        idle();
        assertTrue(top(a) instanceof FragmentFullSizeImage);
        SliderView full = top(a).getView().findViewById(R.id.imageSlider);
        assertEquals(2, pages(full));
        assertEquals(1, full.getCurrentPagePosition());
    }

    @Test
    public void job4_screensComeBackAfterRotation() throws Exception {
        String name = "Rotate " + System.nanoTime();
        publish(name, "");
        // After each rotate() the test uses the activity it returns, reading views from that new
        // instance.
        launch();
        // Rotating before the detail is opened checks that the recreated home still lists the app.
        MainActivity home = rotate();
        openDetail(home, name);
        MainActivity detail = rotate();
        View v = top(detail).getView();
        waitFor(() -> name.equals(text(v, R.id.appName)));
        layout(detail);
        ((RecyclerView) v.findViewById(R.id.screenshot_rcycler)).getChildAt(1).performClick();
        idle();
        // The full-size viewer must keep both pages and page 1 across the rotation.
        MainActivity full = rotate();
        SliderView slider = top(full).getView().findViewById(R.id.imageSlider);
        assertEquals(2, pages(slider));
        assertEquals(1, slider.getCurrentPagePosition());
    }

    @Test
    public void job5_download() throws Exception {
        String name = "Download " + System.nanoTime();
        String pkg = publish(name, "https://t.example");
        MainActivity a = launch();
        // downloadRelative is the download progress area; it stays GONE until a download starts.
        View v = openDetail(a, name), bar = v.findViewById(R.id.downloadRelative);
        TextView install = v.findViewById(R.id.appInstallBt);
        assertEquals("Install now", install.getText().toString());

        // without storage permission it asks for it
        install.performClick();
        // With no storage permission granted, the tap must request WRITE_EXTERNAL_STORAGE instead
        // of downloading.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        started(); // the permission dialog
        assertEquals(View.GONE, bar.getVisibility());

        shadowOf(getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        install.performClick();
        while (bar.getVisibility() != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask(); // up to its start
        // Read as soon as the progress area shows, because the notification is gone once the
        // download ends (checked below).
        NotificationManager nm = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(name, shadowOf(n).getContentTitle());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Building AcceptIntent from the notification's saved tap intent shows that it carries the
        // package of the app being downloaded.
        assertEquals(pkg, Robolectric.buildActivity(AcceptIntent.class, tap).setup().get().getIntent().getStringExtra("appPackage"));

        // done: the APK is on disk, the package installer gets it and the server counts it
        Intent[] in = new Intent[1];
        // The array keeps the intent the lambda consumed; started() removes it from the queue, so
        // it cannot be fetched a second time.
        waitFor(() -> (in[0] = started()) != null);
        assertEquals("application/vnd.android.package-archive", in[0].getType());
        // The APK is handed over as a content URI from the app's own provider authority.
        assertEquals("com.zenlezo.appStore.provider", in[0].getData().getAuthority());
        // Saved under Config.fileDir as the app name plus .apk and compared byte for byte with the
        // server's file.
        File apk = new File(Config.fileDir, name + ".apk");
        try (InputStream s = new URL("https://api.example/storage/calc/app.apk").openStream()) {
            assertTrue(Arrays.equals(s.readAllBytes(), Files.readAllBytes(apk.toPath())));
        }
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // The server counts the download after the install intent, so the count is polled until it
        // reads 1.
        waitFor(() -> detail(pkg).optJSONObject("appDetail").optString("appDownload").equals("1"));

        // with the file gone, the close button cancels a new download
        assertTrue(apk.delete());
        // With the APK deleted a new download starts, and close cancels it before it completes.
        install.performClick();
        v.findViewById(R.id.close).performClick();
        waitFor(() -> toast().equals("Downloading Cancelled"));
        // After a cancel the button reads Install, not the first screen's Install now, and no APK
        // file is left behind.
        assertEquals("Install", install.getText().toString());
        assertFalse(apk.exists());

        // once installed, the screen offers to open it
        install(pkg);
        // Back to home so openDetail can find the home list; opening the detail again picks up the
        // installed state.
        a.onBackPressed();
        assertEquals("Open App", text(openDetail(a, name), R.id.appInstallBt));
    }

    /** Each download notification's tap opens its own app, not the one of an earlier notification. */
    @Test
    public void job5_notificationTaps() {
        MainActivity a = launch();
        PendingIntent one = NotificationHelper.notificationIntent(a, a, "com.example.one");
        PendingIntent two = NotificationHelper.notificationIntent(a, a, "com.example.two");
        assertEquals("com.example.one", shadowOf(one).getSavedIntent().getStringExtra("appPackage"));
        assertEquals("com.example.two", shadowOf(two).getSavedIntent().getStringExtra("appPackage"));
    }

    /**
     * Posting a rating, then the same rating shown after a session token is stored.
     */
    @Test
    public void job6_rating() throws Exception {
        String name = "Rate " + System.nanoTime();
        String pkg = publish(name, "https://t.example");
        install(pkg); // the rating part shows for installed apps
        MainActivity a = launch();
        View v = openDetail(a, name), post = v.findViewById(R.id.postRating);
        // The post button appears only once the installed app's rating part is shown.
        waitFor(() -> post.getVisibility() == View.VISIBLE);
        // With no stars set, posting shows Rating Required.
        post.performClick();
        assertEquals("Rating Required", toast());

        ((RatingBar) v.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) v.findViewById(R.id.commentRating)).setText("Nice one");
        post.performClick();
        waitFor(() -> toast().equals("Thanks for rating"));
        // The new app's only rating is 4, so the server's average reads 4.0.
        assertEquals("4.0", detail(pkg).getString("appRating"));

        // after signing in (which stores a session token), the screen still shows this device's rating
        SharedPreferenceValue.updateUserToken(getApplication(), "session-token");
        // The session token is stored just before this, and the screen must still find this
        // device's earlier rating.
        a.onBackPressed();
        View again = openDetail(a, name);
        // The stars and comment are filled back in, and posting is hidden because this device has
        // already rated.
        waitFor(() -> ((RatingBar) again.findViewById(R.id.ratingBar)).getRating() == 4f);
        assertEquals("Nice one", text(again, R.id.commentRating));
        assertEquals(View.GONE, again.findViewById(R.id.postRating).getVisibility());
        assertEquals("4.0", text(again, R.id.app_rating));
    }

    @Test
    public void job7_share() {
        MainActivity a = launch();
        RecyclerView list = a.findViewById(R.id.home_recycler);
        waitFor(() -> row(a, list, "Sky Weather") != null);
        // option is the row's overflow button, which shows a PopupMenu.
        row(a, list, "Sky Weather").findViewById(R.id.option).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with the share item, as choosing that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.nav_share));
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT); // a chooser
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text holds the store link with the app's package as the app query value.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.appstore.example/store?app=com.example.skyweather"));
    }
}
