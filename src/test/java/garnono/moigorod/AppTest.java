package garnono.moigorod;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.activity.SplashActivity;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.tools.App;

/**
 * Runs each test against a fresh stand-in server (stubs/server, in its own JVM) and resets the
 * state the app keeps JVM-wide once the test is over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final File CLASSES = new File("target/stub-server");
    protected Process server;
    /** The activity startNext started last, to pause and resume it as Android would. */
    protected static ActivityController<?> started;

    @Before
    public void startServer() throws Exception {
        String bin = System.getProperty("java.home") + "/bin/";
        File source = new File("stubs/server/StubServer.java");
        if (new File(CLASSES, "StubServer.class").lastModified() < source.lastModified()) {
            run(new ProcessBuilder(bin + "javac", "-d", CLASSES.getPath(), source.getPath()));
        }
        File log = new File("target/stub-server.log");
        server = new ProcessBuilder(bin + "java", "-cp", CLASSES.getPath(), "StubServer", "target/stub-tls.p12", "changeit")
                .redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 30000;
        while (!log.exists() || !new String(Files.readAllBytes(log.toPath())).contains("READY")) {
            if (!server.isAlive() || System.currentTimeMillis() > end) fail("stand-in server did not start");
            Thread.sleep(50);
        }
    }

    @After
    public void reset() throws Exception {
        server.destroy();
        server.waitFor();
        CookieHandler.setDefault(null);
        Session.setCheckAuth(false);
        Session.setCookies(null);
        Session.setFromLocalAuth(false);
        ((Collection<?>) field(App.class, "mAuthListeners").get(null)).clear();
        // Picasso's singleton keeps the threads of the test that made it; the next test makes its own.
        field(Picasso.class, "singleton").set(null, null);
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Lets the main looper and its clock run until the condition holds, as the app would wait for its answers. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Opens the stand-in's session, as a sign-in in an earlier run of the app would have left it. */
    protected static void signIn() throws Exception {
        post("http://service.example/api/me/login", "login=demo&password=demo123");
    }

    /** Posts a form to the stand-in, as another device of the user would. */
    protected static void post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) fail(url + " answered " + c.getResponseCode());
    }

    /** Camera ids in the stand-in's favourites, in order. */
    @SuppressWarnings("unchecked")
    protected static List<String> favourites() throws Exception {
        List<String> ids = new ArrayList<>();
        try (InputStreamReader in = new InputStreamReader(new URL("http://service.example/api/favorit").openStream(), StandardCharsets.UTF_8)) {
            for (Map<String, Object> cam : (List<Map<String, Object>>) new Gson().fromJson(in, List.class)) ids.add((String) cam.get("id"));
        }
        return ids;
    }

    protected static String text(View root, int id) {
        return root.<TextView>findViewById(id).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    /** The texts of the snackbars shown under root. */
    protected static List<String> snackbars(View root) {
        List<String> out = new ArrayList<>();
        if (root.getId() == R.id.snackbar_text && root.isShown()) out.add(((TextView) root).getText().toString());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(snackbars(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Starts the app from the launcher, or from the given deep link, and returns the main screen it opens. */
    protected static MainActivity launch(Intent intent) throws Exception {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return startNext();
    }

    /** The main screen's page (or sign-in fragment) of the given type. */
    protected static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits for the next activity the app asks for. */
    protected static Intent nextStarted() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** Waits for the next activity the app starts and starts it, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext() throws Exception {
        Intent intent = nextStarted();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started = controller;
        return controller.get();
    }

    /** Starts the app and turns its main screen; then counts the receivers of the fragment's class that a refresh reaches. */
    protected static long receiversAfterTurning(Class<?> fragment) throws Exception {
        launch(null);
        started.recreate();
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("refreshAllList")).stream()
                .filter(r -> r.getClass().getEnclosingClass() == fragment).count();
    }

    /** Has the stand-in answer the path's next request with a server error, makes the request and closes the main screen before the answer comes. */
    protected static void closeBeforeErrorAnswer(String path, Runnable request) throws Exception {
        post("http://cams.example/stub/fail", "code=404&path=" + path);
        request.run();
        started.pause().stop().destroy();
    }

    private static void run(ProcessBuilder pb) throws Exception {
        if (pb.inheritIO().start().waitFor() != 0) fail("could not compile the stand-in server");
    }
}
