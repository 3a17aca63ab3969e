/*
 * Shows the text description of the camera whose id comes in the host activity's intent.
 * onCreateView binds the text view and progress bar, then GetRequest fetches the description once
 * and fills the text when the answer comes.
 */
package garnono.moigorod.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.R;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.pojo.DescriptionDetails;

public class DescriptionCamFragment extends Fragment {
    /**
     * Base URL the description request is built on; the camera id is passed to getDescription as a
     * separate argument.
     */
    private static final String URL = "https://cams.portal.example/api/camera/all/";
    String id;
    TextView desc;
    ProgressBar progressBar;
    Typeface roboto_light;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.info_cam_page, container, false);
        // Read before GetRequest runs, since the request is keyed by this id.
        id = getActivity().getIntent().getStringExtra("id");
        roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Light.ttf");
        desc = (TextView) rootView.findViewById(R.id.desc);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar1);
        // Lets a long description scroll inside the text view itself.
        desc.setMovementMethod(new ScrollingMovementMethod());
        GetRequest();
        return rootView;
    }

    /**
     * Fetches the description for id. The progress bar stays visible until a successful response
     * fills the text in italic light font, or a failed request puts the network error there.
     */
    public void GetRequest() {
        progressBar.setVisibility(View.VISIBLE);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();


        API.APIService service = retrofit.create(API.APIService.class);
        // The request carries the app-wide user agent from MainActivity together with the camera
        // id.
        Call<DescriptionDetails> call = service.getDescription(MainActivity.UserAgent, id);

        call.enqueue(new Callback<DescriptionDetails>() {
            @Override
            public void onResponse(Response<DescriptionDetails> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    DescriptionDetails descriptionDetails = response.body();
                    progressBar.setVisibility(View.GONE);
                    desc.setText(descriptionDetails.getDescription());
                    desc.setTypeface(roboto_light, Typeface.ITALIC);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                progressBar.setVisibility(View.GONE);
                desc.setText(R.string.networkError);
            }
        });
    }
}
