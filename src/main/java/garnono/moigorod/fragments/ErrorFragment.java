/*
 * Shows an error message in Roboto Light with a retry button, and offers hasConnection to check
 * whether any network is connected.
 */
package garnono.moigorod.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import garnono.moigorod.R;
import garnono.moigorod.tools.App;

public class ErrorFragment extends Fragment {
    TextView errorText;
    Button repeat;
    Authorization authorization;
    Typeface roboto_light;
    App myApp;
    FragmentTransaction fTrans;
    Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.error_layout, container, false);
        context = getActivity();
        myApp = (App) getActivity().getApplicationContext();
        fTrans = getFragmentManager().beginTransaction();
        roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Light.ttf");
        errorText = (TextView) rootView.findViewById(R.id.errorMessage);
        repeat = (Button) rootView.findViewById(R.id.repeat);
        errorText.setTypeface(roboto_light);
        // The Authorization instance, the application reference and the transaction begun above
        // are only stored in fields here.
        authorization = new Authorization();
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return rootView;
    }
    /**
     * Checks Wi-Fi first, then mobile data, then the active network, stopping at the first that
     * reports connected; a null network info counts as not connected, so with none available the
     * result is false.
     */
    public boolean hasConnection() {
        boolean connected = false;
        // Uses getActivity(), so it must only be called while the fragment is attached to an
        // activity.
        ConnectivityManager cm = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ninfo != null && ninfo.isConnected()) connected = true;
        if (!connected) {
            ninfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (ninfo != null && ninfo.isConnected()) connected = true;
        }
        if (!connected) {
            ninfo = cm.getActiveNetworkInfo();
            if (ninfo != null && ninfo.isConnected()) connected = true;
        }
        return connected;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
