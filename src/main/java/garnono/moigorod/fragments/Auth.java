/*
 * Shows a login form and signs the user in against the API, with the process-wide default
 * CookieHandler carrying the session. When the view is created and no default handler is
 * installed, GetCookie requests a session cookie and installs its CookieManager as the default
 * once the request succeeds. SendLogin then posts the form through a client bound to that default
 * handler. On success it broadcasts refresh intents, saves the cookies for two hosts to
 * SharedPreferences as JSON, marks the Session as authenticated and swaps in the user fragment. On
 * any failure it drops the default handler and fetches a fresh cookie.
 */
package garnono.moigorod.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.Interface.AuthListener;
import garnono.moigorod.R;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.pojo.AuthResult;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.tools.App;
import garnono.moigorod.tools.GsonUtils;
import garnono.moigorod.tools.LoggingInterceptor;

public class Auth extends Fragment implements AuthListener {

    UserFragment userFrag;
    Auth auth;
    /**
     * Set in every path of the login callback and read right after to choose between the signed-in
     * and failure branches.
     */
    Boolean statusAuth;
    FragmentTransaction fTrans;
    /**
     * Holds the HTTP status of the last cookie request that came back unsuccessful.
     */
    Integer status_code;
    App myApp;
    private BroadcastReceiver receiver;
    Bundle bundle;
    Context context;

    public Auth(){}

    /**
     * Used both as the SharedPreferences file name and as the key inside it.
     */
    static final String SAVED_COOKIE = "MyCookie";

    static final String SAVED_COOKIE_CENTRAL = "MyCookieCentral";

    public final String URL = "https://service.example/api/";

    /**
     * Login requests use this as the Retrofit base URL, so PostLogin paths resolve against it.
     */
    public final String URL_ME = URL + "me/";

    /**
     * Web sign-in page opened in a WebView. Its destination parameter points back at the API's me
     * endpoint.
     */
    public final String VK = "http://login.example/auth/vk.com?destination=http://portal.example/api/me/";

    CoordinatorLayout fr;
    Button btnSignUp;
    int count;
    /**
     * Error text from the server's login response. It is reset before each attempt so an earlier
     * message is not shown again.
     */
    String error;

    EditText inputLogin, inputPassword;
    TextInputLayout inputLayoutLogin, inputLayoutPassword;
    Snackbar snackbar;
    ImageView vk,fb,mail,vhod;
    TextView textView;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedState) {

        final View rootView = inflater.inflate(
                R.layout.authorization, container, false);

        context = getActivity();

        auth = new Auth();

        // The fragment shown after a successful login. It is created once per view and reused by
        // the login callback.
        userFrag = new UserFragment();

        // Assumes the application class is App. It supplies the connection check and the
        // auth-listener registry.
        myApp = (App) this.getActivity().getApplicationContext();

        inputLayoutLogin = (TextInputLayout) rootView.findViewById(R.id.input_layout_login);
        inputLayoutPassword = (TextInputLayout) rootView.findViewById(R.id.input_layout_password);
        fr = (CoordinatorLayout) rootView.findViewById(R.id.fr);
        vk = (ImageView) rootView.findViewById(R.id.vk);
        fb = (ImageView) rootView.findViewById(R.id.fb);
        mail = (ImageView) rootView.findViewById(R.id.mailru);
        inputLogin = (EditText) rootView.findViewById(R.id.input_login);
        inputPassword = (EditText) rootView.findViewById(R.id.input_password);
        btnSignUp = (Button) rootView.findViewById(R.id.btn_signup);

        // Validation runs on every edit, so a field's error hint disappears as soon as it holds
        // non-blank text.
        inputLogin.addTextChangedListener(new MyTextWatcher(inputLogin));
        inputPassword.addTextChangedListener(new MyTextWatcher(inputPassword));

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToWebAuth(VK);
            }
        });

        // A cookie is fetched only when no default handler exists. An installed default means an
        // earlier GetCookie succeeded or something else set one.
        if (CookieHandler.getDefault() == null){
            GetCookie(URL);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refreshAllFragments");

        return rootView;
    }

    /**
     * Short snackbar with the fixed orange background and white text, used for login results and
     * errors.
     */
    public void showSnack(String message){

        snackbar = Snackbar.make(fr, message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.parseColor("#FF7755"));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();

    }

    /**
     * Indefinite snackbar whose action reruns GetCookie. It is shown when the cookie request fails
     * at the network level, and it stays until the user retries.
     */
    private void showSnackBarWithInternetError() {

        snackbar = Snackbar.make(fr, "Нет подключения к сети", Snackbar.LENGTH_INDEFINITE)
                .setAction("Повторить", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetCookie(URL);
                    }
                });
        snackbar.setActionTextColor(Color.parseColor("#FFFFFF"));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.parseColor("#FF7755"));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();

    }

    /**
     * Replaces the shared container with a WebViewFragment that receives the url under the "URL"
     * argument key. It goes on the back stack, so Back returns to the form.
     */
    public void GoToWebAuth(String url){

        WebViewFragment webview = new WebViewFragment();
        bundle = new Bundle();
        bundle.putString("URL",url);
        webview.setArguments(bundle);
        fTrans = getFragmentManager().beginTransaction();
        fTrans.replace(R.id.frgmCont, webview, "web");
        webview.setRetainInstance(true);
        fTrans.addToBackStack(null);
        fTrans.commit();

    }

    // Requests a session cookie and installs its cookie manager as the default handler
    public void GetCookie(String url){

        // A fresh manager is used on each call. ACCEPT_ALL keeps every cookie set along the
        // followed redirect chain, whatever its origin.
        final CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        OkHttpClient client = new OkHttpClient();
        client.setFollowRedirects(true);
        // The response's cookies land in this manager. It becomes the default only on success, so
        // a failed request leaves the previous default as it was.
        client.setCookieHandler(cookieManager);
        client.interceptors().add(new LoggingInterceptor());

        Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(GsonConverterFactory.create()).build();
        API.APIService service = retrofit.create(API.APIService.class);
        Call<Void> call = service.getCookie(MainActivity.UserAgent);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {

                if (response.isSuccess()) {
                    if (cookieManager.getCookieStore() == null) {
                        GetCookie(URL);
                    }
                    // Installing it as the JVM-wide default lets SendLogin's client and
                    // Authorization's startup check see the same session.
                    CookieManager.setDefault(cookieManager);
                } else {
                    status_code = response.raw().code();
                    response.raw().header("Location");
                }
            }
            @Override
            public void onFailure(Throwable t) {
                // Transport failure, such as no network: offer the retry snackbar instead of a
                // silent failure.
                showSnackBarWithInternetError();
            }
        });
    }

    public void SendLogin(String url){

        String login = inputLogin.getText().toString();
        String password = inputPassword.getText().toString();

        // Clears stored session cookies and the previous error before each attempt, so results
        // from an earlier try cannot leak into this one.
        Session.setCookies(null);
        error = null;

        OkHttpClient client = new OkHttpClient();
        client.setFollowRedirects(true);
        // Reuses the default handler, so the session cookie obtained by GetCookie goes with the
        // login request.
        client.setCookieHandler(CookieHandler.getDefault());

        Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(GsonConverterFactory.create()).build();
        API.APIService service = retrofit.create(API.APIService.class);
        Call<AuthResult> call = service.PostLogin(login, password, MainActivity.UserAgent);
        call.enqueue(new Callback<AuthResult>() {
            @Override
            public void onResponse(Response<AuthResult> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    AuthResult authResult = response.body();
                    // The body reports success as the string "true". Any other value is a
                    // rejection, and its error text is kept for the snackbar.
                    if (authResult.getStatus().equals("true")) {
                        statusAuth = true;
                    } else {
                        error = authResult.getError();
                        statusAuth = false;
                    }
                } else {
                    // A non-2xx reply resets the session and requests a new cookie. Because
                    // statusAuth becomes false, the failure branch below also runs.
                    showSnack(context.getString(R.string.cam_not_found));
                    Session.setCookies(null);
                    CookieHandler.setDefault(null);
                    GetCookie(URL);
                    statusAuth = false;
                }
                if (statusAuth) {

                    // One Intent is sent twice with its action changed in between, so receivers
                    // get "refreshAfterLogout" and then "isDirty".
                    Intent i = new Intent();
                    i.setAction("refreshAfterLogout");
                    context.sendBroadcast(i);
                    i.setAction("isDirty");
                    context.sendBroadcast(i);
                    // Persists the cookie headers for the API host and the central id host while
                    // the default handler still holds them.
                    saveCookieToSharedPreferences(context, URL);
                    saveCookieToSharedPreferencesCentral(context,"http://id.example");
                    Session.setCheckAuth(true);
                    Session.setFromLocalAuth(true);

                    // The response can arrive after the fragment is detached. In that case the
                    // session is recorded, but no fragment change is attempted.
                    if (!isAdded()) return;
                    fTrans = getFragmentManager().beginTransaction();
                    fTrans.replace(R.id.frgmCont, userFrag, "user");
                    userFrag.setRetainInstance(true);
                    fTrans.addToBackStack(null);
                    // The callback may fire after the activity saved its state. A plain commit
                    // would throw there, so state loss is allowed.
                    fTrans.commitAllowingStateLoss();

                } else {

                    // Rejected or failed login: drop the handler and fetch a fresh cookie so the
                    // next attempt starts a new session. The server's message is shown if it gave
                    // one, otherwise a generic network error.
                    CookieHandler.setDefault(null);
                    Session.setCheckAuth(false);
                    GetCookie(URL);
                    if (error!=null) {
                        showSnack(error);
                    } else {
                        showSnack(context.getString(R.string.networkError));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {

                // Network-level failure gets the same reset as a rejected login.
                statusAuth = false;
                Session.setCookies(null);
                CookieHandler.setDefault(null);
                GetCookie(URL);
                showSnack(context.getString(R.string.cam_not_found));

            }
        });
    }

    /**
     * Stops at the first empty field, so only that field's error appears. It checks connectivity,
     * then hides the keyboard of the focused view before sending. When offline, it relies on the
     * host activity being MainActivity.
     */
    private void submitForm() {
        if (!validateLogin()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }
        if (myApp.hasConnection()) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            SendLogin(URL_ME);
        } else {
            ((MainActivity) getActivity()).showSnackInternetError();
        }
    }

    private boolean validateLogin() {
        // Whitespace counts as empty: "  " trims to "" and shows the error. Clearing with
        // setErrorEnabled(false) also removes the space reserved for the hint.
        if (inputLogin.getText().toString().trim().isEmpty()) {
            inputLayoutLogin.setError(getString(R.string.err_msg_login));
            return false;
        } else {
            inputLayoutLogin.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validatePassword() {
        if (inputPassword.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError(getString(R.string.err_msg_password));
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * One watcher per field. It picks the validator by the watched view's id and ignores any other
     * id.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.input_login:
                    validateLogin();
                    break;
                case R.id.input_password:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * Asks the default handler which cookie headers it would send to url, given empty request
     * headers, and stores that map as JSON. Any exception, including a missing default handler or
     * a malformed URI, is printed and nothing is written.
     */
    public static void saveCookieToSharedPreferences(Context context, String url) {

        Map<String, List<String>> map = new HashMap<>();

        try {
            URI uri = URI.create(url);
            String cookies = GsonUtils.toJson(CookieHandler.getDefault().get(uri, map));
            SharedPreferences pref = context.getSharedPreferences(SAVED_COOKIE, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString(SAVED_COOKIE, cookies);
            ed.apply();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same as the method above, but uses its own file and key for the central host's cookies.
     */
    public static void saveCookieToSharedPreferencesCentral(Context context, String url) {

        Map<String, List<String>> map = new HashMap<>();

        try {
            URI uri = URI.create(url);
            String cookies = GsonUtils.toJson(CookieHandler.getDefault().get(uri, map));
            SharedPreferences pref = context.getSharedPreferences(SAVED_COOKIE_CENTRAL, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString(SAVED_COOKIE_CENTRAL, cookies);
            ed.apply();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with onPause, so auth callbacks never reach a
        // paused fragment.
        myApp.registerAuthListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        myApp.unregisterAuthListener(this);
    }

    @Override
    public void onAuth() {

    }

    @Override
    public void notAuth() {
        // When the App reports the user as not authenticated, a new session cookie is requested.
        GetCookie(URL);
    }
}
