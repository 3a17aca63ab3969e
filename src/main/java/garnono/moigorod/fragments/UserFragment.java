/*
 * Shows the signed-in user's profile (nickname, sex and avatar) from the portal API, and moves to
 * the Auth fragment whenever the session is missing or rejected. When the view is created, it
 * either restores saved cookies and calls GetME, or, when offline, swaps in Auth straight away.
 * GetME and Logout each build their own OkHttp/Retrofit client on top of the current default
 * CookieHandler, so CookieHandler.setDefault(null) is how the local session is dropped. Login
 * state is shared with the rest of the app through the static Session and CurrentUser holders and
 * the App object.
 */
package garnono.moigorod.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.net.CookieHandler;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.Interface.AuthListener;
import garnono.moigorod.R;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.pojo.CurrentUser;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.pojo.UserInformation;
import garnono.moigorod.tools.App;
import garnono.moigorod.tools.LoggingInterceptor;
import garnono.moigorod.views.RoundedCornersTransformation;

/**
 * Implements AuthListener so that App can notify it, but only between onResume and onPause, where
 * it registers and unregisters itself.
 */
public class UserFragment extends Fragment implements AuthListener {


    /**
     * A separate new instance, not this fragment; GetME's not-logged-in branch calls
     * setRetainInstance on it.
     */
    UserFragment userFragment;
    Authorization authorization;
    ImageView avatar;
    TextView nick, sex;
    Button logout;
    String sex_user;
    Auth auth;
    /**
     * One transaction is begun per view creation and shared by the logout click handler and the
     * GetME callbacks; each of them replaces frgmCont with the Auth fragment.
     */
    FragmentTransaction fTrans;
    Context context;
    Typeface roboto_light;
    RelativeLayout userView;
    Snackbar snackbar;
    App myApp;


    ProgressBar progressBar;

    /**
     * Base URL for the Retrofit clients, and the key App uses in loadCookies to restore cookies.
     */
    public final String URL = "https://portal.example/api/";
    Boolean successLogout = false;
    /**
     * Name of the SharedPreferences file cleared by deleteSharedPref; WebViewFragment writes
     * cookies under the same name.
     */
    static final String SAVED_COOKIE = "MyCookie";

    String cookies;
    int status_code;

    private BroadcastReceiver receiver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.user_fragment, container, false);
        // Keeps this instance across configuration changes, so fields such as auth and myApp
        // survive a rotation.
        setRetainInstance(true);
        auth = new Auth();
        userFragment = new UserFragment();
        authorization = new Authorization();


        avatar = (ImageView) rootView.findViewById(R.id.avatar);
        nick = (TextView) rootView.findViewById(R.id.nickname);
        sex = (TextView) rootView.findViewById(R.id.sex);
        logout = (Button) rootView.findViewById(R.id.exit_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        userView = (RelativeLayout) rootView.findViewById(R.id.UserView);


        roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Light.ttf");
        fTrans = getFragmentManager().beginTransaction();
        context = getActivity();
        myApp = ((App) getActivity().getApplicationContext());
        // The profile layout stays hidden until GetME confirms a logged-in user, so stale or empty
        // fields are never shown.
        userView.setVisibility(View.GONE);
        if (myApp.hasConnection()) {
            // When the login came from local storage, cookies for URL are restored before the
            // request, and the flag is cleared so the restore happens only once.
            if (Session.getFromLocalAuth()) {
                myApp.loadCookies(URL);
                Session.setFromLocalAuth(false);
            }
            GetME();
        } else {
            // Offline: no request is made; the Auth fragment replaces this one and the default
            // cookie handler is dropped.
            fTrans.replace(R.id.frgmCont, auth, "auth");
            fTrans.commit();
            CookieHandler.setDefault(null);
        }


        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myApp.hasConnection()) {
                    // Logout() must run before CookieHandler.setDefault(null): it reads the
                    // default handler while building its client, so the reverse order would send
                    // the logout request without the session cookie handler. The local state is
                    // cleared without waiting for the asynchronous reply.
                    Logout();
                    Session.setCheckAuth(false);
                    CookieHandler.setDefault(null);
                    myApp.logout();
                    fTrans.replace(R.id.frgmCont, auth, "auth");
                    fTrans.commit();

                } else {
                    showSnack(context.getResources().getString(R.string.internet_error_test));
                }

            }
        });
        IntentFilter filter = new IntentFilter();
        // Each broadcast this receiver gets triggers GetME, which re-fetches the profile.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                GetME();

            }
        };

        // Registered on the activity context, and paired with the unregister call in
        // onDestroyView.
        context.registerReceiver(receiver, filter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Must match the registerReceiver call in onCreateView; otherwise Android reports a leaked
        // receiver for the activity.
        context.unregisterReceiver(receiver);
    }

    /**
     * Shows a short Snackbar anchored to userView, tinted by colouring its root view and the
     * support library's snackbar text view.
     */
    public void showSnack(String text) {
        snackbar = Snackbar.make(userView, text, Snackbar.LENGTH_SHORT);

        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.parseColor("#FF7755"));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }


    /**
     * Builds a redirect-following client that uses the current default cookie handler, and also
     * sends Session.getCookies() explicitly with the user agent. A success with isUserLog "true"
     * fills the profile. A success with any other value, an HTTP error, or a network failure all
     * fall back to the Auth fragment.
     */
    public void GetME() {
        OkHttpClient client = new OkHttpClient();
        client.setFollowRedirects(true);
        client.setCookieHandler(CookieHandler.getDefault());

        Retrofit retrofit = new Retrofit.Builder().baseUrl(URL).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build();

        API.APIService service = retrofit.create(API.APIService.class);
        // Stays visible until either onResponse or onFailure hides it.
        progressBar.setVisibility(View.VISIBLE);
        Call<UserInformation> call = service.GetME(MainActivity.UserAgent, Session.getCookies());

        call.enqueue(new Callback<UserInformation>() {
            @Override
            public void onResponse(Response<UserInformation> response, Retrofit retrofit) {
                progressBar.setVisibility(View.GONE);
                if(response.isSuccess()){
                    final UserInformation userInformation = response.body();
                    // Compared as the string "true"; any other value, "false" included, is treated
                    // as not logged in.
                    if (userInformation.getIsUserLog().equals("true")) {
                        // Restores cookies for URL and records the login in App before the profile
                        // is shown.
                        myApp.loadCookies(URL);
                        myApp.login();
                        userView.setVisibility(View.VISIBLE);


                        // Only the exact value "m" selects the first label; every other value,
                        // including an empty one, selects the second.
                        if (userInformation.getSex().equals("m")) {
                            sex_user = "мужской";
                        } else {
                            sex_user = "женский";
                        }
                        nick.setText(userInformation.getNick());
                        nick.setTypeface(roboto_light);
                        sex.setText("Пол: " + sex_user);
                        sex.setTypeface(roboto_light);

                        Transformation transformation = new RoundedCornersTransformation(5, 0);

                        // Copied into the static CurrentUser holder so other screens can use the
                        // avatar and login without another request.
                        CurrentUser.setAvatar(userInformation.getAvatar());
                        CurrentUser.setLogin(userInformation.getLogin());
                        Session.setCheckAuth(true);

                        // Picasso shows the avatar placeholder drawable until the image loads,
                        // then applies the rounded-corner transformation; HIGH priority puts it
                        // ahead of other queued loads.
                        Picasso.with(context).load(userInformation.getAvatar())
                                .placeholder(R.drawable.avatar).transform(transformation).priority(Picasso.Priority.HIGH)
                                .into(avatar);
                    } else {
                        // Not logged in: the handler and the auth flag are reset, but unlike the
                        // HTTP-error branch, Session cookies are kept. commitAllowingStateLoss
                        // lets the switch happen even if the callback arrives after the activity
                        // saved its state.
                        CookieHandler.setDefault(null);
                        Session.setCheckAuth(false);
                        userFragment.setRetainInstance(true);
                        fTrans.replace(R.id.frgmCont, auth, "auth");
                        fTrans.addToBackStack(null);
                        fTrans.commitAllowingStateLoss();
                    }
                }else {
                    CookieHandler.setDefault(null);
                    status_code = response.raw().code();
                    Session.setCheckAuth(false);
                    // Clearing the Session cookies keeps a later GetME from resending a session
                    // the server rejected.
                    Session.setCookies(null);
                    Toast.makeText(context,getResources().getString(R.string.networkError),Toast.LENGTH_SHORT).show();
                    fTrans.replace(R.id.frgmCont, auth, "auth");
                    fTrans.addToBackStack(null);
                    fTrans.commit();
                }


            }

            @Override
            public void onFailure(Throwable t) {
                // Network or IO failure: the same reset as the HTTP-error branch, but without the
                // toast.
                progressBar.setVisibility(View.GONE);
                fTrans.replace(R.id.frgmCont, auth, "auth");
                fTrans.addToBackStack(null);
                fTrans.commit();
                Session.setCookies(null);
                Session.setCheckAuth(false);
                CookieHandler.setDefault(null);

            }
        });
    }


    /**
     * Sends the logout request with a logging interceptor attached. Only a successful response
     * clears the stored session; a failure is merely logged.
     */
    public void Logout(){
        OkHttpClient client = new OkHttpClient();
        client.setCookieHandler(CookieHandler.getDefault());
        client.interceptors().add(new LoggingInterceptor());


        Retrofit retrofit = new Retrofit.Builder().baseUrl(URL).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build();

        API.APIService service = retrofit.create(API.APIService.class);


        Call<Void> call = service.logout(MainActivity.UserAgent);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Response<Void> response, Retrofit retrofit) {

                if (response.isSuccess()){

                    // One Intent object is reused: setAction before the second send replaces the
                    // action, so two broadcasts with different actions go out.
                    Intent i = new Intent();
                    i.setAction("refreshAfterLogout");
                    context.sendBroadcast(i);
                    i.setAction("isDirty");
                    context.sendBroadcast(i);
                    Session.setCookies(null);
                    Session.setCheckAuth(false);
                    CookieHandler.setDefault(null);
                    // Deleting the persisted cookie files stops the next launch from restoring the
                    // old session.
                    deleteSharedPref();
                }

            }

            @Override
            public void onFailure(Throwable t) {

                Log.d("Error", t.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, and paired with the unregister call in onPause.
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

    }

    /**
     * Clears both cookie files WebViewFragment writes, "MyCookie" and "MyCookieCentral". apply()
     * commits the change in memory at once and writes it to disk asynchronously.
     */
    public void deleteSharedPref(){
        SharedPreferences pref = context.getSharedPreferences(SAVED_COOKIE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        SharedPreferences centralPref = context.getSharedPreferences("MyCookieCentral", Context.MODE_PRIVATE);
        SharedPreferences.Editor centralEd = centralPref.edit();

        ed.clear();
        ed.apply();
        centralEd.clear();
        centralEd.apply();
    }

}
