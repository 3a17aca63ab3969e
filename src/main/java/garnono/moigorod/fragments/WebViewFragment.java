/*
 * Runs the web login inside a WebView and turns a confirmed login into a stored session. It first
 * wipes WebView cookies and loads URL_TEST; webClient then watches page loads. A finished REST_ME
 * page with cookies triggers GetMe, a finished URL page loads WebURL (the "URL" argument), and an
 * access-denied redirect or failed check leads to Auth through GoToAuth. On a confirmed login,
 * GetMe copies the WebView cookies into Session and two SharedPreferences files, swaps in
 * UserFragment, and wipes the WebView cookies again.
 */
package garnono.moigorod.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.R;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.pojo.UserInformation;
import garnono.moigorod.tools.App;
import garnono.moigorod.tools.GsonUtils;

public class WebViewFragment extends Fragment {

    private WebView mWebView;
    Context context;
    Auth auth;
    /**
     * When this page finishes loading, the WebView moves on to WebURL; it is hidden while it
     * loads.
     */
    public final String URL = "http://portal.example/api/login/webview";
    /**
     * Finishing a load of this exact URL with cookies present starts GetMe; its WebView cookies
     * become the session cookies.
     */
    public String REST_ME = "http://portal.example/api/me/";
    /**
     * First page loaded when the view is created with a connection.
     */
    public final String URL_TEST = "http://portal.example/api/me/cookieon";


    UserFragment userFrag;

    Authorization authorization;
    Integer status_code;
    FragmentTransaction fTrans;
    Boolean statusAuth;
    static final String SAVED_COOKIE = "MyCookie";

    /**
     * Static, so every instance shares them; GetMe clears each one and adds a single value before
     * saving.
     */
    static List<String> cookieList = new ArrayList<>();
    static List<String> centralCookieList = new ArrayList<>();
    WebViewFragment webViewFragment;
    String cookies;
    String centralCookie;
    ProgressBar progressBar;
    CookieManager cookieManager;
    public final String URL_API = "https://portal.example/api/";
    Button repeat;
    LinearLayout linearLayout;
    TextView errorMsg;
    ViewGroup container;

    /**
     * Set from the "URL" argument, if any; used as the fallback page on errors and by the retry
     * button.
     */
    public String WebURL = null;
    String CurrentUrl;

    App myApp;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.webview, container, false);
        context = getActivity();
        userFrag = new UserFragment();
        authorization = new Authorization();
        auth = new Auth();
        statusAuth = false;
        myApp = ((App) getActivity().getApplicationContext());

        mWebView = (WebView) rootView.findViewById(R.id.webView);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.chkInt);
        repeat = (Button) rootView.findViewById(R.id.repeat);
        errorMsg = (TextView) rootView.findViewById(R.id.errorMessage);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        mWebView.getSettings().setJavaScriptEnabled(true);
        linearLayout.setVisibility(View.GONE);



        linearLayout.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        cookieManager = new CookieManager();

        // Runs before any page loads, so the login starts with no leftover WebView cookies and no
        // default CookieHandler.
        clearCookiesAndCache(context);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            WebURL = bundle.getString("URL");
        }
        if (myApp.hasConnection()) {
            try {
                mWebView.loadUrl(URL_TEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Offline: the WebView is hidden and the error layout with the retry button is shown.
            mWebView.setVisibility(View.GONE);
            linearLayout.setVisibility(View.VISIBLE);
        }

        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry loads WebURL directly rather than restarting from URL_TEST.
                if (myApp.hasConnection()) {
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.loadUrl(WebURL);
                    linearLayout.setVisibility(View.GONE);
                }

            }
        });

        mWebView.setWebViewClient(new webClient());

        return rootView;
    }

    /**
     * Delegates to the WebView so the host can route the back button through page history.
     */
    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }


    /**
     * Sends the WebView cookies that onPageFinished captured in the cookies field, rather than
     * Session cookies, to check whether the web login succeeded.
     */
    public void GetMe() {
        OkHttpClient client = new OkHttpClient();
        client.setFollowRedirects(true);
        client.setCookieHandler(CookieHandler.getDefault());
        Retrofit retrofit = new Retrofit.Builder().baseUrl(URL_API).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build();
        API.APIService service = retrofit.create(API.APIService.class);

        Call<UserInformation> call = service.GetMeFromWeb(MainActivity.UserAgent, cookies);
        call.enqueue(new Callback<UserInformation>() {
            @Override
            public void onResponse(Response<UserInformation> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    UserInformation userInformation = response.body();

                    if (userInformation.getIsUserLog().equals("true")) {

                        // Session cookies come from the WebView's cookies for REST_ME; a second
                        // set is read for the central host and stored separately.
                        Session.setCookies(android.webkit.CookieManager.getInstance().getCookie(REST_ME));
                        centralCookie = android.webkit.CookieManager.getInstance().getCookie("id.region.example");

                        // Each value is wrapped as a header map {"Cookie": [value]}, which the
                        // save methods serialize to JSON.
                        Map<String, List<String>> cookieHeaders = new HashMap<>();
                        cookieList.clear();
                        cookieList.add(Session.getCookies());

                        cookieHeaders.put("Cookie", cookieList);

                        Map<String, List<String>> centralCookieHeaders = new HashMap<>();
                        centralCookieList.clear();
                        centralCookieList.add(centralCookie);
                        centralCookieHeaders.put("Cookie", centralCookieList);

                        WebViewFragment.saveCookieToSharedPreferencesWEB(context, cookieHeaders);
                        WebViewFragment.saveCookieToSharedPreferencesCentral(context, centralCookieHeaders);
                        statusAuth = true;
                        Session.setCheckAuth(true);
                        // The callback can arrive after this fragment is detached; the transaction
                        // is only built while it is still added.
                        if (isAdded()) {
                            fTrans = getFragmentManager().beginTransaction();
                            // Cleared so UserFragment does not reload stored cookies; Session
                            // already holds the fresh ones.
                            Session.setFromLocalAuth(false);
                            fTrans.replace(R.id.frgmCont, userFrag, "user");
                            userFrag.setRetainInstance(true);
                            fTrans.addToBackStack(null);
                            fTrans.commitAllowingStateLoss();
                        }
                        // The WebView cookies are wiped only after being copied. This also sets
                        // the default CookieHandler back to null, replacing the one
                        // saveCookieToSharedPreferencesWEB installed.
                        clearCookiesAndCache(context);
                    } else {

                        statusAuth = false;
                        Session.setCheckAuth(false);
                        Session.setCookies(null);
                        GoToAuth();
                        clearCookiesAndCache(context);

                    }
                } else {
                    // Session cookies are cleared here only through GoToAuth.
                    status_code = response.raw().code();
                    statusAuth = false;
                    GoToAuth();
                    clearCookiesAndCache(context);

                }


            }

            @Override
            public void onFailure(Throwable t) {
                // Unlike the other failure paths, WebView cookies are not wiped here.
                statusAuth = false;
                GoToAuth();
                Log.d("Error", t.getMessage());
            }
        });
    }

    /**
     * Clears only cookies: the default CookieHandler, and every WebView cookie. createInstance
     * prepares CookieSyncManager for older platforms. From Lollipop on, removeAllCookies(null)
     * runs asynchronously with no callback; earlier versions use removeAllCookie.
     */
    public void clearCookiesAndCache(Context context) {
        CookieSyncManager.createInstance(context);
        android.webkit.CookieManager cookieManager =  android.webkit.CookieManager.getInstance();

        CookieHandler.setDefault(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    private class webClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every link in this same WebView instead of handing it to another app;
            // returning true marks the URL as handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // Hides the two intermediate pages so the user sees only the login page and WebURL.
            if (url.equals(URL) || url.equals(REST_ME)){
                mWebView.setVisibility(View.GONE);
            }
            // An "error=access_denied" parameter in any started URL means the login was refused,
            // so the flow goes to Auth at once.
            if (url.contains("error=access_denied")) {
                mWebView.setVisibility(View.GONE);
                CookieHandler.setDefault(null);
                GoToAuth();

            }


        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(mWebView, url);
            CurrentUrl = url;
            progressBar.setVisibility(View.GONE);
            // Cookies for the page just finished; GetMe sends this value when it runs.
            cookies = android.webkit.CookieManager.getInstance().getCookie(url);

            if (url == null) mWebView.loadUrl(WebURL);
            else {
                // Requires more than 10 characters of cookies: a null value or a short string such
                // as "a=b" (3 characters) does not start GetMe.
                if (url.equals(REST_ME) && cookies != null && cookies.length() > 10) {
                    GetMe();

                }

                if (url.equals(URL)) {
                    mWebView.loadUrl(WebURL);
                }
                if (url.equals(WebURL)) {
                    // The WebView becomes visible again only when WebURL itself has finished
                    // loading.
                    mWebView.setVisibility(View.VISIBLE);
                }
            }


        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures fall back to WebURL; errors in images or scripts are
            // ignored.
            if (request.isForMainFrame()) mWebView.loadUrl(WebURL);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (request.isForMainFrame()) mWebView.loadUrl(WebURL);
        }
    }


    /**
     * Installs a new ACCEPT_ALL java.net.CookieManager as the process-wide default, then stores
     * the header map as JSON under the key SAVED_COOKIE in the file of the same name. Exceptions
     * are printed, not thrown.
     */
    public static void saveCookieToSharedPreferencesWEB(Context context, Map<String, List<String>> headerFields) {


        try {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
            String cookies = GsonUtils.toJson(headerFields);
            SharedPreferences pref = context.getSharedPreferences(SAVED_COOKIE, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString(SAVED_COOKIE, cookies);
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File and key name that UserFragment.deleteSharedPref also clears.
     */
    static final String SAVED_COOKIE_CENTRAL = "MyCookieCentral";

    public static void saveCookieToSharedPreferencesCentral(Context context, Map<String, List<String>> headerFields) {

        try {
            String cookies = GsonUtils.toJson(headerFields);
            // An empty map serializes to "{}", and nothing is written in that case.
            if (!cookies.equals("{}")) {
                SharedPreferences pref = context.getSharedPreferences(SAVED_COOKIE_CENTRAL, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pref.edit();
                ed.putString(SAVED_COOKIE_CENTRAL, cookies);
                ed.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears Session cookies even when the fragment is detached, then returns before touching the
     * fragment manager, which is not available in that state.
     */
    private void GoToAuth() {
        Session.setCookies(null);
        if (!isAdded()) return;
        fTrans = getFragmentManager().beginTransaction();
        fTrans.replace(R.id.frgmCont, auth, "auth");
        auth.setRetainInstance(true);
        fTrans.addToBackStack(null);
        fTrans.commitAllowingStateLoss();
    }
}
