/*
 * Robolectric tests of signing in through the form and through the web view, the profile and
 * logout, and the cookies kept in the "MyCookie" and "MyCookieCentral" preferences. profileTab
 * moves to tab 3 and waits until R.id.frgmCont holds the fragment type asked for, since that slot
 * shows Auth, WebViewFragment or UserFragment in turn. followWebSignIn walks the web view's
 * redirects by hand through its WebViewClient. Other tests check answers that arrive after the
 * activity is destroyed or sent to the background, and that App.loadCookies and
 * CommentsCamFragment.loadCookies rebuild the CookieHandler from saved preferences.
 */
package garnono.moigorod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.fragments.Auth;
import garnono.moigorod.fragments.CommentsCamFragment;
import garnono.moigorod.fragments.HomeCamListRecycler;
import garnono.moigorod.fragments.UserFragment;
import garnono.moigorod.fragments.WebViewFragment;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.tools.App;

public class SignInTest extends AppTest {

    @Test
    public void formSignInChecksFieldsShowsServerErrorAndOnSuccessSavesCookiesAndOpensProfile() throws Exception {
        MainActivity main = launch(null);
        View form = profileTab(main, Auth.class).getView();
        EditText login = form.findViewById(R.id.input_login), password = form.findViewById(R.id.input_password);
        TextInputLayout loginLayout = form.findViewById(R.id.input_layout_login);
        TextInputLayout passwordLayout = form.findViewById(R.id.input_layout_password);
        View submit = form.findViewById(R.id.btn_signup);

        // Each empty field gets its error on submit, login first: password is checked only once a
        // login is entered.
        submit.performClick();
        assertEquals("Введите логин", String.valueOf(loginLayout.getError()));
        login.setText("demo");
        submit.performClick();
        assertNull(loginLayout.getError());
        assertEquals("Введите пароль", String.valueOf(passwordLayout.getError()));
        // Clearing the login shows its error again without a click, so validation also runs on
        // text changes.
        login.setText("");
        assertEquals("Введите логин", String.valueOf(loginLayout.getError()));
        login.setText("demo");

        password.setText("wrong");
        submit.performClick();
        // A wrong password is answered with the server's message in a snackbar.
        waitUntil(() -> snackbars(form).contains("Неверный логин или пароль"));

        // The form needs the session cookie installed by the app before a valid submit can
        // succeed.
        waitUntil(() -> CookieHandler.getDefault() != null);
        password.setText("demo123");
        submit.performClick();
        UserFragment user = profileTab(main, UserFragment.class);
        waitUntil(() -> "Демо".equals(text(user.getView(), R.id.nickname)));
        // The saved "Cookie" list must hold exactly the session cookie's name=value pair.
        assertEquals(List.of(session()), new Gson().fromJson(saved(main), Map.class).get("Cookie"));
    }

    @Test
    public void webSignInWithWebViewDrivenThroughItsClientOpensProfile() throws Exception {
        MainActivity main = launch(null);
        // The web flow must end on the profile page of the API.
        assertEquals("http://portal.example/api/me/", followWebSignIn(main));
        UserFragment user = profileTab(main, UserFragment.class);
        waitUntil(() -> "Демо".equals(text(user.getView(), R.id.nickname)));
        assertTrue(saved(main).contains("JSESSIONID"));
    }

    /** Opens the web sign-in from the form, follows it as the web view would, and returns the page it ends on. */
    private static String followWebSignIn(MainActivity main) throws Exception {
        profileTab(main, Auth.class).getView().findViewById(R.id.vk).performClick();
        WebView web = profileTab(main, WebViewFragment.class).getView().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        assertEquals("http://portal.example/api/me/cookieon", shadow.getLastLoadedUrl());

        // Loops until a step leaves the last loaded URL unchanged, that is, until the client asks
        // for no new page.
        String url = null;
        while (!shadow.getLastLoadedUrl().equals(url)) {
            url = shadow.getLastLoadedUrl();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so each 3xx answer reaches the client as a web view
            // would see it.
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            // Header keys start at 1 because key 0 of HttpURLConnection is the status line, and
            // the first null key ends the loop.
            for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                    // Every Set-Cookie is copied into CookieManager, where the web view would have
                    // stored it.
                    CookieManager.getInstance().setCookie(url, c.getHeaderField(i));
                }
            }
            // Any 3xx code, such as 302, hands the Location on to shouldOverrideUrlLoading, and
            // other codes report a finished page.
            if (code / 100 == 3) {
                client.shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
            } else {
                client.onPageStarted(web, url, null);
                client.onPageFinished(web, url);
            }
        }
        return url;
    }

    @Test
    public void profileShowsUserAndLogoutReturnsToFormClosesSessionAndForgetsSavedCookies() throws Exception {
        signIn();
        // Both snapshots are saved before launch, so the app starts with the session restored.
        save("{\"Cookie\":[\"JSESSIONID\\u003dabc\"]}", "{\"Cookie\":[]}");
        MainActivity main = launch(null);
        UserFragment user = profileTab(main, UserFragment.class);
        ImageView avatar = user.getView().findViewById(R.id.avatar);
        // Waits until the avatar is a bitmap 32 px wide, so the loaded image has been set.
        waitUntil(() -> "Демо".equals(text(user.getView(), R.id.nickname)) && bitmap(avatar.getDrawable()) != null
                && bitmap(avatar.getDrawable()).getWidth() == 32);
        assertEquals("Пол: мужской", text(user.getView(), R.id.sex));
        View home = page(main, HomeCamListRecycler.class).getView();
        assertEquals(View.GONE, home.findViewById(R.id.notAuth).getVisibility());

        // Logging out must show the form, clear the saved cookies, end the server session and show
        // the not-signed-in panel on the home tab.
        user.getView().findViewById(R.id.exit_button).performClick();
        profileTab(main, Auth.class);
        waitUntil(() -> saved(main).isEmpty());
        assertTrue(me().contains("\"is_user_logged_in\":\"false\""));
        assertEquals(View.VISIBLE, home.findViewById(R.id.notAuth).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.authText).getVisibility());
    }

    @Test
    public void savedCookiesAreRestoredIntoCookieHandlerOnlyWhenBothSnapshotsAreSaved() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Cookies are read back for the app's API address and for the comments address.
        URI api = URI.create(app.URL), comments = URI.create("https://cams.portal.example/api/");

        save("{\"Cookie\":[\"JSESSIONID\\u003dabc\"]}", "{\"Cookie\":[]}");
        assertEquals(List.of("JSESSIONID=abc"), restoredByApp(app, api));
        assertEquals(List.of("JSESSIONID=abc"), restoredByComments(comments));

        save("{\"Cookie\":[\"JSESSIONID=def; lang=ru\"]}", "{\"Cookie\":[\"SSO=c2\"]}");
        // One saved string with "; " gives two cookies, while the central snapshot's content is
        // not among them.
        assertEquals(List.of("JSESSIONID=def", "lang=ru"), restoredByApp(app, api));
        assertEquals(List.of("JSESSIONID=def", "lang=ru"), restoredByComments(comments));

        save("{\"Cookie\":[\"JSESSIONID=abc\"]}", "{}");
        // A central snapshot without a "Cookie" key restores nothing, and neither do both absent.
        assertNull(restoredByApp(app, api));
        assertNull(restoredByComments(comments));
        save(null, null);
        assertNull(restoredByApp(app, api));
        assertNull(restoredByComments(comments));
    }

    @Test
    public void formSignInAnsweredAfterTheScreenIsClosedStillSavesTheSession() throws Exception {
        MainActivity main = launch(null);
        submitDemo(main);
        // The activity is destroyed right after submitting, so the answer arrives with no screen,
        // yet the session must still be saved.
        started.pause().stop().destroy();
        waitUntil(() -> saved(main).contains("JSESSIONID"));
    }

    @Test
    public void formSignInFailingAfterTheScreenIsClosedForgetsTheSession() throws Exception {
        MainActivity main = launch(null);
        waitUntil(() -> CookieHandler.getDefault() != null);
        // Stops the server and waits for it to end, so the submit fails after the screen is gone.
        server.destroy();
        server.waitFor();
        submitDemo(main);
        started.pause().stop().destroy();
        // On that failure the installed CookieHandler must be removed.
        waitUntil(() -> CookieHandler.getDefault() == null);
    }

    @Test
    public void signInAnsweredWhileTheAppIsInTheBackgroundShowsProfileOnReturn() throws Exception {
        MainActivity main = launch(null);
        submitDemo(main);
        leaveAndReturn();
        // Logs out so that the web sign-in can be checked in the background as well.
        profile(main).getView().findViewById(R.id.exit_button).performClick();
        waitUntil(() -> saved(main).isEmpty());
        followWebSignIn(main);
        leaveAndReturn();
        profile(main);
    }

    @Test
    public void webSignInAnsweredAfterTheScreenIsClosedStillSavesTheSession() throws Exception {
        MainActivity main = launch(null);
        followWebSignIn(main);
        started.pause().stop().destroy();
        waitUntil(() -> saved(main).contains("JSESSIONID"));
    }

    @Test
    public void webSignInPageIsNotReloadedWhenOneOfItsImagesFails() throws Exception {
        MainActivity main = launch(null);
        profileTab(main, Auth.class).getView().findViewById(R.id.vk).performClick();
        WebView web = profileTab(main, WebViewFragment.class).getView().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceRequest icon = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://login.example/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // A 404 and a load error for a subresource that is not the main frame must leave the
        // sign-in page loaded as it was.
        client.onReceivedHttpError(web, icon, new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        client.onReceivedError(web, icon, null);
        assertEquals("http://portal.example/api/me/cookieon", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void secondWebSignInSavesOnlyTheNewSession() throws Exception {
        MainActivity main = launch(null);
        for (int i = 0; i < 2; i++) {
            followWebSignIn(main);
            UserFragment user = profile(main);
            // Each round's saved cookies must equal that round's session cookies and nothing left
            // from the round before.
            assertEquals(List.of(Session.getCookies()), new Gson().fromJson(saved(main), Map.class).get("Cookie"));
            user.getView().findViewById(R.id.exit_button).performClick();
            waitUntil(() -> saved(main).isEmpty());
        }
    }

    @Test
    public void profileRecreatedOnRotationKeepsOneRefreshReceiver() throws Exception {
        signIn();
        profile(launch(null));
        // Rebuilds the activity as a rotation does. started then returns the new instance.
        started.recreate();
        profile((MainActivity) started.get());
        long receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getEnclosingClass() == UserFragment.class).count();
        assertEquals(1, receivers);
    }

    /** The profile tab once it shows the stand-in's user. */
    private static UserFragment profile(MainActivity main) throws Exception {
        // Waits for the nickname, so the fragment is showing the signed-in user.
        UserFragment user = profileTab(main, UserFragment.class);
        waitUntil(() -> "Демо".equals(text(user.getView(), R.id.nickname)));
        return user;
    }

    /** Waits for the form's session cookie, as a user typing would, then fills the form with the stand-in's account and sends it. */
    private static void submitDemo(MainActivity main) throws Exception {
        waitUntil(() -> CookieHandler.getDefault() != null);
        View form = profileTab(main, Auth.class).getView();
        ((EditText) form.findViewById(R.id.input_login)).setText("demo");
        ((EditText) form.findViewById(R.id.input_password)).setText("demo123");
        form.findViewById(R.id.btn_signup).performClick();
    }

    /** Sends the main screen to the background, as the home button does, lets the sign-in answer arrive, and brings it back. */
    private static void leaveAndReturn() throws Exception {
        // Saving state between pause and stop matches the order Android uses when an app is sent
        // to the background.
        started.pause().saveInstanceState(new Bundle()).stop();
        // Waits for the session check to finish while the activity is stopped.
        waitUntil(Session::getCheckAuth);
        started.restart().start().resume();
    }

    private static <T extends Fragment> T profileTab(MainActivity main, Class<T> type) throws Exception {
        main.getViewPager().setCurrentItem(3);
        // The fragment may not be replaced at once, so the wait covers the swap.
        waitUntil(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.frgmCont)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.frgmCont));
    }

    private static Bitmap bitmap(Drawable d) {
        // Any other drawable gives null, so the avatar wait goes on until a bitmap is set.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static String me() throws Exception {
        return new String(new URL("http://service.example/api/me").openStream().readAllBytes(), "UTF-8");
    }

    private static String saved(Context c) {
        // Returns the default when nothing is stored, so isEmpty() means the saved cookies are
        // gone.
        return c.getSharedPreferences("MyCookie", Context.MODE_PRIVATE).getString("MyCookie", "");
    }

    private static String session() throws Exception {
        String cookie = new URL("http://service.example/api/me/cookieon").openConnection().getHeaderField("Set-Cookie");
        // Keeps the name=value part before the first ';'. A header with no ';' would make
        // substring throw.
        return cookie.substring(0, cookie.indexOf(';'));
    }

    private static void save(String cookie, String central) {
        Context c = RuntimeEnvironment.getApplication();
        // Passing null to putString removes the key. commit writes at once, so launches and loads
        // that follow see it.
        c.getSharedPreferences("MyCookie", Context.MODE_PRIVATE).edit().putString("MyCookie", cookie).commit();
        c.getSharedPreferences("MyCookieCentral", Context.MODE_PRIVATE).edit().putString("MyCookieCentral", central).commit();
    }

    private static List<String> restoredByApp(App app, URI uri) throws Exception {
        // Clears the handler first, so a non-null result can come only from this load.
        CookieHandler.setDefault(null);
        app.loadCookies(app.URL);
        return cookies(uri);
    }

    private static List<String> restoredByComments(URI uri) throws Exception {
        CookieHandler.setDefault(null);
        CommentsCamFragment.loadCookies(RuntimeEnvironment.getApplication(), uri.toString());
        return cookies(uri);
    }

    private static List<String> cookies(URI uri) throws Exception {
        // Null when no handler is installed, otherwise the Cookie values the handler would send to
        // uri.
        return CookieHandler.getDefault() == null ? null : CookieHandler.getDefault().get(uri, new HashMap<>()).get("Cookie");
    }
}
