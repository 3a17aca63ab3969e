/*
 * Chooses at view creation which fragment fills the shared container. When a process-wide default
 * CookieHandler exists, it shows the user fragment; otherwise it shows the Auth login form. The
 * fragment keeps its instance across recreation, but its view is rebuilt, so the choice is made
 * again each time.
 */
package garnono.moigorod.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.CookieHandler;

import garnono.moigorod.R;
import garnono.moigorod.tools.App;

public class Authorization extends Fragment {

    UserFragment userFrag;
    WebViewFragment webFragment;
    FragmentTransaction fTrans;
    SharedPreferences sPref;
    App app;
    Context context;

    static final String SAVED_COOKIE = "MyCookie";

    public final String URL = "http://service.example/api/";

    Auth auth;

    ErrorFragment errorFragment;

    public Authorization(){}

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedState) {

        final View rootView = inflater.inflate(
                R.layout.test, container, false);

        setRetainInstance(true);

        context = getActivity();

        webFragment = new WebViewFragment();
        userFrag = new UserFragment();
        auth = new Auth();

        errorFragment = new ErrorFragment();

        fTrans = getFragmentManager().beginTransaction();

        app = (App) this.getActivity().getApplicationContext();

        // Only the presence of a default handler is checked. Auth installs one after its cookie
        // request succeeds, before any login, so this does not show that the login itself
        // succeeded.
        if (CookieHandler.getDefault() != null) {
            fTrans.replace(R.id.frgmCont, userFrag, "user");
            userFrag.setRetainInstance(true);
            fTrans.commit();
        } else {
            // The new Auth instance is retained, so the form's fragment object survives
            // configuration changes while it stays in the container.
            fTrans.replace(R.id.frgmCont, auth, "auth");
            auth.setRetainInstance(true);
            fTrans.commit();
        }

        return rootView;
    }
}
