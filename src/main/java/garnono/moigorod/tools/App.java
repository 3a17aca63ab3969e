/*
 * Application subclass that sets up process-wide state at startup. It installs a default
 * CookieManager that accepts all cookies and creates an analytics tracker. It then calls
 * loadCookies, which can replace that manager with one seeded from cookies saved in
 * SharedPreferences. Auth listeners live in a static set: registering one answers it at once, and
 * login, logout and internetConnectionAvailable later push onAuth or notAuth to every registered
 * listener. Deep-link state sits in static fields shared by all callers.
 */
package garnono.moigorod.tools;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import garnono.moigorod.Interface.AuthListener;
import garnono.moigorod.Interface.ConnectionListener;
import garnono.moigorod.pojo.Session;

public class App extends Application {
    /**
     * Base API address; onCreate passes it to loadCookies so the stored API cookies are bound to
     * this host.
     */
    public final String URL = "http://cameras.example/api/";
    static final String SAVED_COOKIE = "MyCookie";
    private static GoogleAnalytics analytics;
    private static Tracker tracker;
    static public String DeepLinkMoigorodID;

    /**
     * Static HashSet: registering the same listener twice keeps one entry, and entries stay until
     * unregisterAuthListener removes them.
     */
    static Set<AuthListener> mAuthListeners = new HashSet<AuthListener>();
    static Set<ConnectionListener> connListeners = new HashSet<ConnectionListener>();
    Context context;
    boolean isConnectToInternet;
    public static Boolean isDeepLinking = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Clears the deep-link flag at process start, before any deep link can set it.
        isDeepLinking = false;
        // Installed first so cookies are still accepted when loadCookies finds nothing saved and
        // returns without replacing the handler.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker("YOUR_TRACKING_ID");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        loadCookies(URL);
    }

    // Restores saved cookies for the API host and the auth hosts; returns null if none are saved
    public Map<String, List<String>> loadCookies(String url) {
        Map<String, List<String>> map = null;
        // Both the API cookie string and the auth-host cookie string must be present and differ
        // from "{}". Otherwise nothing is restored and null is returned.
        SharedPreferences pref = getSharedPreferences(SAVED_COOKIE, MODE_PRIVATE);
        String s = pref.getString(SAVED_COOKIE, null);
        pref = getSharedPreferences("MyCookieCentral", MODE_PRIVATE);
        String s2 = pref.getString("MyCookieCentral", null);
        if (s != null && s2 != null) {
            if (!s.equals("{}") && !s2.equals("{}")) {
                // Renaming every "Cookie" substring to "Set-cookie" lets the stored map pass as
                // response headers, which CookieManager.put parses into cookies.
                s = s.replace("Cookie", "Set-cookie");
                map = GsonUtils.fromJson(s, HashMap.class);
                List<String> myList = map.get("Set-cookie");

                map = new HashMap<String, List<String>>();
                List<String> val = new ArrayList<String>();
                // With zero or one stored entry, each entry is split on spaces into separate
                // header values: "a=1; b=2" becomes "a=1;" and "b=2". Two or more entries are
                // discarded and replaced by a single empty value.
                if (myList.size() < 2) {
                    for (String r : myList) {
                        val.addAll(Arrays.asList(r.split(" ")));
                    }
                    map.put("Set-cookie", val);
                } else {
                    val.add("");
                    map.put("Set-cookie", val);
                }

                s2 = s2.replace("Cookie", "Set-cookie");
                Map<String, List<String>> mapCentral = GsonUtils.fromJson(s2, HashMap.class);
                List<String> myListCentral = mapCentral.get("Set-cookie");
                List<String> valCentral = new ArrayList<String>();
                Map<String, List<String>> mapCentral2 = new HashMap<String, List<String>>();
                if (myListCentral.size() < 2) {
                    for (String r : myListCentral) {
                        valCentral.addAll(Arrays.asList(r.split(" ")));
                    }
                    mapCentral2.put("Set-cookie", valCentral);
                } else {
                    valCentral.add("");
                    mapCentral2.put("Set-cookie", valCentral);
                }
                // The auth-host cookies are put under three hosts so each sign-on server receives
                // the same set.
                URI uri = URI.create(url);
                URI uri2 = URI.create("http://sso0.auth.example");
                URI uri3 = URI.create("http://sso1.auth.example");
                URI uri4 = URI.create("http://sso2.auth.example");

                // A fresh manager replaces the one from onCreate, so cookies gathered before this
                // call are not carried over.
                try {
                    CookieManager manager = new CookieManager();
                    manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                    manager.put(uri, map);
                    manager.put(uri2, mapCentral2);
                    manager.put(uri3, mapCentral2);
                    manager.put(uri4, mapCentral2);
                    CookieHandler.setDefault(manager);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return map;
            }
        }
        return map;
    }


    /**
     * Answers the new listener right away: onAuth only when a network is connected and
     * Session.getCheckAuth is true, otherwise notAuth.
     */
    public void registerAuthListener(AuthListener l) {
        mAuthListeners.add(l);
        if (hasConnection() && Session.getCheckAuth()) {
            l.onAuth();
        } else l.notAuth();
    }

    public void unregisterAuthListener(AuthListener l) {
        mAuthListeners.remove(l);
    }

    /**
     * Only notifies listeners and changes no Session state, so a later login call can still report
     * onAuth.
     */
    public void logout() {
        for (AuthListener authListener : mAuthListeners) {
            authListener.notAuth();
        }
    }

    /**
     * Unlike registerAuthListener, this skips the connection check and decides from
     * Session.getCheckAuth alone.
     */
    public void login() {
        for (AuthListener authListener : mAuthListeners) {
            if (Session.getCheckAuth()) {
                authListener.onAuth();
            } else {
                authListener.notAuth();
            }
        }
    }

    /**
     * Adds to the Session check the requirement that a default CookieHandler is installed.
     */
    public void internetConnectionAvailable() {
        for (AuthListener authListener : mAuthListeners) {
            if (Session.getCheckAuth() && CookieHandler.getDefault() != null) {
                authListener.onAuth();
            } else {
                authListener.notAuth();
            }
        }
    }

    /**
     * Tries Wi-Fi, then mobile, then whatever network is active, and returns true as soon as one
     * reports connected.
     */
    public boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static GoogleAnalytics analytics() {
        return analytics;
    }


    public static Tracker tracker() {
        return tracker;
    }

    /**
     * Reflects only what setIsConnectToInternet stored; it is not updated from hasConnection.
     */
    public boolean isConnectToInternet() {
        return isConnectToInternet;
    }

    public void setIsConnectToInternet(boolean isConnectToInternet) {
        this.isConnectToInternet = isConnectToInternet;
    }

    public static String getDeepLinkMoigorodID() {
        return DeepLinkMoigorodID;
    }

    public static void setDeepLinkMoigorodID(String deepLinkMoigorodID) {
        DeepLinkMoigorodID = deepLinkMoigorodID;
    }
    }
