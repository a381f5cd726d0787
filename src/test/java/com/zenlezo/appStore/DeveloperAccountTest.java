/*
 * Drives the developer account screens end to end through MainActivity against the stub server,
 * with helpers that tap the navigation menu, fill and click views, and wait for a given fragment
 * class to reach the container. Server state is arranged or checked directly through api() and
 * signedIn(), while the stored user id and token are read and written through
 * SharedPreferenceValue on the same application context. Fresh emails with a nanoTime suffix keep
 * accounts from different tests and runs apart.
 */
package com.zenlezo.appStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlezo.appStore.fragment.FragmentAppDetail;
import com.zenlezo.appStore.fragment.FragmentDevDashboard;
import com.zenlezo.appStore.fragment.FragmentHomepage;
import com.zenlezo.appStore.fragment.FragmentLogin;
import com.zenlezo.appStore.fragment.FragmentRegistration;
import com.zenlezo.appStore.util.SharedPreferenceValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Developer sign-up, log-in, the auth check, the dashboard and log-out (jobs 8, 9, 10, 15). */
public class DeveloperAccountTest extends AppTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns whatever fragment currently fills R.id.container, or null before any is added.
     */
    private static Fragment top(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Feeds the drawer's real menu item to the activity's own handler, as a tap would, then idles
     * so the resulting fragment transaction commits.
     */
    private static void nav(MainActivity a, int id) {
        a.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        idle();
    }

    private static boolean navVisible(MainActivity a, int id) {
        return ((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.nav_view))
                .getMenu().findItem(id).isVisible();
    }

    private static <T extends Fragment> T open(MainActivity a, Class<T> type) {
        // Exact class comparison matters: FragmentRegistration extends FragmentLogin, so
        // instanceof would accept the wrong screen.
        waitFor(() -> top(a) != null && top(a).getClass() == type);
        return type.cast(top(a));
    }

    private static void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
    }

    /**
     * Only the main looper is idled; network replies arrive later, so callers follow a click with
     * open or waitFor.
     */
    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idle();
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static String email() {
        return "dev" + System.nanoTime() + "@example.com";
    }

    /**
     * api() adds the HTTP code under status; these tests expect 200 for a live token and 401 once
     * it has been ended.
     */
    private static int status(String token) throws Exception {
        return api("GET", "authcheck", null, token).getInt("status");
    }

    @Test
    public void signUpOpensDashboard() throws Exception {
        MainActivity a = launch();
        nav(a, R.id.nav_developer);
        Fragment reg = open(a, FragmentRegistration.class);
        String mail = email();
        type(reg, R.id.name, "Ann Dev");
        type(reg, R.id.email, mail);
        type(reg, R.id.password, "pw");
        click(reg, R.id.login);
        // The dashboard may appear before its name and email are filled, so the test waits until
        // the email shows.
        Fragment dash = open(a, FragmentDevDashboard.class);
        waitFor(() -> text(dash, R.id.email).equals(mail));
        assertEquals("Ann Dev", text(dash, R.id.name));
        // Shows the registration text replaced the login screen's default toast text.
        assertEquals("Account created", ShadowToast.getTextOfLatestToast());
        assertEquals(200, status(SharedPreferenceValue.getUserToken(app())));
        waitFor(() -> text(dash, R.id.noDataText).equals("No live app found"));
        // collectionImg switches the list from live apps to drafts, changing the empty-list
        // message.
        click(dash, R.id.collectionImg);
        assertEquals("No draft app found", text(dash, R.id.noDataText));
    }

    @Test
    public void logInFromRegistrationOpensDashboard() throws Exception {
        String mail = email();
        signedIn(mail);
        // The account stays on the server, but a -1 token makes the app treat the user as signed
        // out, so the developer item opens registration.
        SharedPreferenceValue.updateUserToken(app(), "-1");
        MainActivity a = launch();
        nav(a, R.id.nav_developer);
        click(open(a, FragmentRegistration.class), R.id.loginLink);
        Fragment login = open(a, FragmentLogin.class);
        type(login, R.id.email, mail);
        type(login, R.id.password, "pw");
        click(login, R.id.login);
        Fragment dash = open(a, FragmentDevDashboard.class);
        waitFor(() -> text(dash, R.id.email).equals(mail));
        assertEquals("Ann Dev", text(dash, R.id.name));
        assertEquals(200, status(SharedPreferenceValue.getUserToken(app())));
    }

    @Test
    public void dashboardListsLiveAndDraftApps() throws Exception {
        String token = signedIn(email()).getString("token");
        long n = System.nanoTime();
        // The live app gets base, images and detail while the draft below gets only a base; the
        // live tab is then expected to show exactly one row and a counter of 1.
        String live = api("POST", "developer/upload/appbase", new JSONObject().put("appName", "Live " + n)
                .put("companyName", "Co").put("appPackage", "com.live.a" + n).put("appSize", "3")
                .put("appVersion", "1").put("appUrl", "https://api.example/storage/x.apk"), token).getString("appId");
        JSONArray shots = new JSONArray().put(new JSONObject().put("image", "https://api.example/storage/s1.png"))
                .put(new JSONObject().put("image", "https://api.example/storage/s2.png"));
        api("POST", "developer/upload/appimage", new JSONObject().put("appId", live).put("icon", "i")
                .put("screenshot", shots).put("backgroundImage", shots), token);
        api("POST", "developer/upload/appdetail", new JSONObject().put("appBaseId", live).put("appAbout", "a")
                .put("appDescription", "d").put("appFeature", "f").put("devEmail", "e@x").put("devPrivacy", "p"), token);
        api("POST", "developer/upload/appbase", new JSONObject().put("appName", "Draft " + n)
                .put("companyName", "Co").put("appPackage", "com.draft.a" + n).put("appSize", "2")
                .put("appVersion", "1").put("appUrl", "u"), token);

        MainActivity a = launch();
        // Log-out items stay hidden until the dashboard has opened for a signed-in user.
        assertFalse(navVisible(a, R.id.nav_logout));
        nav(a, R.id.nav_developer);
        Fragment dash = open(a, FragmentDevDashboard.class);
        assertTrue(navVisible(a, R.id.nav_logout) && navVisible(a, R.id.nav_logout_all));
        RecyclerView list = dash.getView().findViewById(R.id.dashboard_recycler);
        waitFor(() -> text(dash, R.id.collectionTv).equals("1") && list.getAdapter().getItemCount() == 1);
        assertEquals("Ann Dev", text(dash, R.id.name));
        assertEquals(View.GONE, dash.getView().findViewById(R.id.noApps).getVisibility());
        assertEquals("Live " + n, rowName(list));
        // Each click on collectionImg flips between drafts and live apps, so two clicks return to
        // the live list.
        click(dash, R.id.collectionImg);
        assertEquals("Draft " + n, rowName(list));
        click(dash, R.id.collectionImg);
        assertEquals("Live " + n, rowName(list));
        list.getChildAt(0).performClick();
        idle();
        assertTrue(top(a) instanceof FragmentAppDetail);
    }

    private static String rowName(RecyclerView list) {
        // Forces a measure and layout pass so the RecyclerView creates row views for its current
        // adapter data before the first row is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getChildAt(0).findViewById(R.id.app_name)).getText().toString();
    }

    @Test
    public void logOutAndLogOutAllEndTokens() throws Exception {
        String token = signedIn(email()).getString("token");
        MainActivity a = launch();
        nav(a, R.id.nav_developer);
        open(a, FragmentDevDashboard.class);
        // Log-out must return to the homepage, reset both stored values to -1, end the token on
        // the server and hide the log-out item.
        nav(a, R.id.nav_logout);
        open(a, FragmentHomepage.class);
        waitFor(() -> SharedPreferenceValue.getUserToken(app()).equals("-1"));
        assertEquals("-1", SharedPreferenceValue.getUserId(app()));
        assertEquals(401, status(token));
        assertFalse(navVisible(a, R.id.nav_logout));
        nav(a, R.id.nav_developer);
        open(a, FragmentRegistration.class);

        String mail = email();
        // Two live tokens for one account: the sign-up token is never stored in the app while a
        // fresh login token is, so a 401 for both shows log-out-all reaches beyond the stored
        // session.
        String other = signedIn(mail).getString("token");
        token = api("POST", "login", new JSONObject().put("email", mail).put("password", "pw"), null)
                .getJSONObject("message").getString("token");
        SharedPreferenceValue.updateUserToken(app(), token);
        nav(a, R.id.nav_developer);
        open(a, FragmentDevDashboard.class);
        nav(a, R.id.nav_logout_all);
        waitFor(() -> SharedPreferenceValue.getUserId(app()).equals("-1"));
        assertEquals(401, status(token));
        assertEquals(401, status(other));
        assertEquals("-1", SharedPreferenceValue.getUserToken(app()));
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingSent() throws Exception {
        MainActivity a = launch();
        nav(a, R.id.nav_developer);
        Fragment reg = open(a, FragmentRegistration.class);
        String mail = email();
        type(reg, R.id.email, mail);
        type(reg, R.id.password, "pw");
        // Name is empty, so validation stops there and nothing is posted.
        click(reg, R.id.login);
        assertEquals(R.drawable.square_box_red_error, background(reg, R.id.name));
        click(reg, R.id.loginLink);
        Fragment login = open(a, FragmentLogin.class);
        type(login, R.id.email, "dev@example.com");
        click(login, R.id.login);
        assertEquals(R.drawable.square_box_red_error, background(login, R.id.password));
        // Gives any stray reply time to arrive before checking that the screen, the stored token
        // and the server all show nothing was sent.
        Thread.sleep(500);
        idle();
        assertEquals(FragmentLogin.class, top(a).getClass());
        assertEquals("-1", SharedPreferenceValue.getUserToken(app()));
        // A 401 login for this email proves the registration request never created the account.
        assertEquals(401, api("POST", "login", new JSONObject().put("email", mail).put("password", "pw"), null)
                .getInt("status"));
    }

    private static int background(Fragment f, int id) {
        // Reads which drawable resource the view's background was created from, the red or green
        // box set by filled().
        return Shadows.shadowOf(f.getView().findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void wrongPasswordShowsServerError() {
        MainActivity a = launch();
        nav(a, R.id.nav_developer);
        click(open(a, FragmentRegistration.class), R.id.loginLink);
        Fragment login = open(a, FragmentLogin.class);
        type(login, R.id.email, "dev@example.com");
        type(login, R.id.password, "wrong");
        click(login, R.id.login);
        // After the invalid-credentials toast the screen must stay on login with no user id
        // stored.
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(FragmentLogin.class, top(a).getClass());
        assertEquals("-1", SharedPreferenceValue.getUserId(app()));
    }

    @Test
    public void staleTokenPromptsLogin() {
        // An id and token the server does not know: the dashboard opens, then the failed check
        // must show the dialog and clear the token.
        SharedPreferenceValue.updateUserId(app(), "dev1");
        SharedPreferenceValue.updateUserToken(app(), "stale");
        MainActivity a = launch();
        nav(a, R.id.nav_developer);
        open(a, FragmentDevDashboard.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Authentication Required", Shadows.shadowOf(d).getMessage().toString());
        // The token is already cleared while the dialog is still open; the positive button then
        // leads to the login screen.
        assertEquals("-1", SharedPreferenceValue.getUserToken(app()));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(FragmentLogin.class, top(a).getClass());
        assertEquals("-1", SharedPreferenceValue.getUserId(app()));
    }

    @Test
    public void developerOpensRegistrationUnlessSignedIn() throws Exception {
        // Each pair leaves either the id or the token at -1 or empty, and every such pair must
        // open registration.
        String[][] cases = {{"-1", "t"}, {"", "t"}, {"id", "-1"}, {"id", ""}};
        MainActivity a = launch();
        for (String[] c : cases) {
            SharedPreferenceValue.updateUserId(app(), c[0]);
            SharedPreferenceValue.updateUserToken(app(), c[1]);
            nav(a, R.id.nav_developer);
            // Checked straight after nav with no waiting, so the choice rests on the stored values
            // alone.
            assertTrue(c[0] + "/" + c[1], top(a) instanceof FragmentRegistration);
        }
        signedIn(email());
        nav(a, R.id.nav_developer);
        assertTrue(top(a) instanceof FragmentDevDashboard);
    }
}
