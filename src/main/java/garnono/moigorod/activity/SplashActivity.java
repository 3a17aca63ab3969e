/*
 * Reads a deep link from the launching intent, then checks the saved session by requesting the
 * current user and opens MainActivity. A logged-in reply stores the avatar and login in
 * CurrentUser and marks Session as authenticated, while other replies clear the auth flag.
 * MainActivity is opened and the splash is finished in every outcome, including network failure.
 */
package garnono.moigorod.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.pojo.CurrentUser;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.pojo.UserInformation;
import garnono.moigorod.tools.App;

public class SplashActivity extends AppCompatActivity {

    ProgressBar progressBar;
    static final String SAVED_COOKIE = "MyCookie";
    static boolean hasCookie = false;
    public final String URL = "https://service.example/api/";
    App myApp;
    Context context;
    Intent intent;

    /**
     * Keeps the text after the last slash of the data URI, so "…/cam/123" yields "123"; with no
     * slash, lastIndexOf gives -1 and the whole string is kept. Any intent that is not a view
     * intent with data turns deep linking off.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        final String action = intent.getAction();
        final String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String moigorodID = data.substring(data.lastIndexOf("/") + 1);
            App.setDeepLinkMoigorodID(moigorodID);
            App.isDeepLinking = true;
        } else {
            App.isDeepLinking = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();
        // The launching intent is parsed before the field is reused below for the intent that
        // starts MainActivity.
        onNewIntent(intent);
        intent = new Intent(this, MainActivity.class);

        myApp = (App) getApplicationContext();
        GetME();
    }

    public void GetME() {
        // Each call builds its own client, which follows redirects and uses the process-wide
        // cookie handler current at this moment.
        final OkHttpClient client = new OkHttpClient();
        client.setFollowRedirects(true);
        client.setCookieHandler(CookieHandler.getDefault());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        API.APIService service = retrofit.create(API.APIService.class);
        // The cookie is also sent explicitly from the copy kept in Session.
        Call<UserInformation> call = service.GetME(MainActivity.UserAgent, Session.getCookies());

        call.enqueue(new Callback<UserInformation>() {
            @Override
            public void onResponse(Response<UserInformation> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    UserInformation userInformation = response.body();
                    // Only the exact string "true" counts as logged in; any other value takes the
                    // logged-out branch.
                    if (userInformation.getIsUserLog().equals("true")) {
                        CurrentUser.setAvatar(userInformation.getAvatar());
                        CurrentUser.setLogin(userInformation.getLogin());
                        Session.setCheckAuth(true);
                    } else {
                        // After this, clients built with CookieHandler.getDefault() get no
                        // handler. The cookie copy in Session is kept on this path.
                        CookieHandler.setDefault(null);
                        Session.setCheckAuth(false);
                    }
                    startActivity(intent);
                    finish();
                } else {
                    // Any non-success status clears the handler, the auth flag and the Session
                    // cookie copy before moving on.
                    CookieHandler.setDefault(null);
                    Session.setCheckAuth(false);
                    Session.setCookies(null);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure leaves Session and CurrentUser as they were and still opens
                // the main screen.
                startActivity(intent);
                finish();
            }
        });
    }
}
