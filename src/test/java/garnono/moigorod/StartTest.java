/*
 * Robolectric tests that start the app's activities and check what they do: the splash screen's
 * session check and the main screen it opens, deep links to camera pages, the main screen's tabs
 * and menu, and the About screen's version, year and store link. Each test drives an activity
 * through Robolectric and reads the intents it started through launch, signIn and nextStarted,
 * which come from AppTest. The first test depends on its order of steps. It signs in and runs the
 * splash, then requests the logout path over a plain URL connection and runs the splash again, so
 * the auth flag and the default cookie handler are checked in both states.
 */
package garnono.moigorod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.URL;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import garnono.moigorod.activity.About;
import garnono.moigorod.activity.CamNotFound;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.activity.PublicCam;
import garnono.moigorod.activity.SplashActivity;
import garnono.moigorod.pojo.Session;

public class StartTest extends AppTest {

    @Test
    public void splashAsksTheSessionSetsAuthFlagAndOpensMainScreen() throws Exception {
        // The cookie handler must already be installed before any splash runs. After the second
        // splash, once the session has ended, the test expects it to be null.
        assertNotNull("App installs a cookie handler", CookieHandler.getDefault());
        signIn();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash must start MainActivity and finish itself. The auth flag must read true
        // because signIn ran before it.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(true, Session.getCheckAuth());
        assertNotNull(CookieHandler.getDefault());

        // The logout path is called over plain java.net, outside the app, so the second splash
        // finds an ended session. The main screen still opens, but the flag is false and no cookie
        // handler is left.
        new URL("http://portal.example/api/logout").openStream().close();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(false, Session.getCheckAuth());
        assertNull(CookieHandler.getDefault());
    }

    @Test
    public void deepLinkOpensMatchingCameraOnceListLoadedElseCamNotFound() throws Exception {
        // The camera id passed on is the digits of the link's last path segment after its prefix,
        // so mg103 gives id 103, with the whole segment kept as moigorodId. The two links use
        // different hosts, so both hosts must be accepted.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://watch.example/stream/mg103")));
        Intent cam = nextStarted();
        assertEquals(PublicCam.class.getName(), cam.getComponent().getClassName());
        assertEquals("103", cam.getStringExtra("id"));
        assertEquals("mg103", cam.getStringExtra("moigorodId"));

        // mg999 names no camera in the loaded list, so CamNotFound starts instead. When built from
        // that same intent, it shows the Russian not-found text.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/stream/mg999")));
        Intent miss = nextStarted();
        assertEquals(CamNotFound.class.getName(), miss.getComponent().getClassName());
        CamNotFound notFound = Robolectric.buildActivity(CamNotFound.class, miss).setup().get();
        assertEquals("Камера не найдена", ((TextView) notFound.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void mainScreenTabsSetToolbarTitleAndMenuOpensAbout() throws Exception {
        MainActivity main = launch(null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Мой Город", "Проект «Безопасный дом»", "Избранное", "Профиль"};
        // The tabs are selected out of order and end on 0, so the first tab is reached by a change
        // of selection rather than by being the starting tab. Tabs carry only icons; each title
        // appears in the toolbar instead.
        for (int i : new int[]{1, 2, 3, 0}) {
            assertNotNull(tabs.getTabAt(i).getIcon());
            assertNull(tabs.getTabAt(i).getText());
            tabs.getTabAt(i).select();
            assertEquals(i, main.getViewPager().getCurrentItem());
            assertEquals(titles[i], toolbar.getTitle().toString());
        }
        // The settings menu item must open the About screen.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(About.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionYearAndRateFallsBackToWebWithoutStore() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("2.2.0", ((TextView) about.findViewById(R.id.version_id)).getText().toString());
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(((TextView) about.findViewById(R.id.garnono_info)).getText().toString().startsWith("© " + year + ","));

        String market = "market://details?id=garnono.moigorod";
        String web = "https://play.google.com/store/apps/details?id=garnono.moigorod";
        // With checkActivities(true), Robolectric's startActivity throws for an intent that
        // nothing resolves. The rate button therefore sees only the handlers that canOpen
        // registers: first the web page alone, then the market link as well.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        canOpen(web);
        about.findViewById(R.id.toMarket).performClick();
        // When only the web URL resolves, the button falls back to the store's web page.
        assertEquals(Uri.parse(web), nextStarted().getData());

        // Once the market URI also resolves, the button opens it as a VIEW intent. The final peek
        // expects nothing else to be queued after it.
        canOpen(market);
        about.findViewById(R.id.toMarket).performClick();
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(market), rate.getData());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * Registers a made-up viewer activity as the VIEW handler for exactly this URL in
     * Robolectric's package manager, so the intent resolves. Registrations last for the rest of
     * the test, which is why the second call adds the market link alongside the web one.
     */
    private static void canOpen(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer.example";
        info.activityInfo.name = "viewer.example.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }
}
