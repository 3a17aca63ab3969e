/*
 * Shows one camera's live stream with its preview image, address, title and favorite state, plus a
 * grid of the other cams in the same house. onCreate reads the cam id, house id and preview size
 * from the launching intent, binds the views and listeners, then starts two asynchronous Retrofit
 * requests: GetRequest for this cam and GetThisHomeInfo for the house's cam list. The callbacks of
 * GetRequest fill shared fields (hls, unpublished, CheckReadyBookmark, house, name) that the
 * favorite toggles, onPause and onResume later read. Favorite clicks go through addToFavorite or
 * removeFromFavorite, which update the icons at once and call PostRequestBookmark; its snackbar
 * text depends on the flag's value when the response arrives. In landscape the video fills the
 * screen and the system bars are hidden, while in portrait the frame height follows the preview's
 * aspect ratio.
 */
package garnono.moigorod.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.EMVideoView;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.R;
import garnono.moigorod.adapter.OtherCamInThisHomeAdapter;
import garnono.moigorod.pojo.AddFavoriteDetails;
import garnono.moigorod.pojo.HomeCamDetails;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.tools.App;
import garnono.moigorod.tools.LoggingInterceptor;

/**
 * Most state lives in instance fields that the network callbacks write and the click and lifecycle
 * handlers read. Retrofit delivers these callbacks on the main thread, so the fields are not
 * guarded.
 */
public class HomeCam extends AppCompatActivity {
    static final String SAVED_COOKIE = "MyCookie";

    Snackbar snackbar;

    /**
     * Each of the three base URLs backs one request builder: URL_POST for PostRequestBookmark,
     * baseURL for GetRequest and URL_HOME for GetThisHomeInfo.
     */
    private static final String URL_POST = "https://cams.example/api/";
    final String baseURL = "https://cams.example/api/camera/all/";

    final String URL_HOME = "https://cams.example/api/get_house_cams/";


    /**
     * hls stays null until GetRequest sees a "publish" status; the player is only given a path
     * when it is non-null.
     */
    String camname, image, id, name, house, house_id, hls;

    EMVideoView mVideoView;
    ImageView preview, mPauseButton, mPlayButton, closeVideo, fullscreen, bookmark;
    TextView addrCam, nameCam, errorMessage, isFavoriteText;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    ImageView isFavorite;
    Button repeat;
    ProgressBar progressBar;
    LinearLayout original_layout, errorLayout;
    RelativeLayout mediaControl;
    FrameLayout frame;
    AlertDialog alert;
    HomeCamDetails homeCamDetails;

    GridView gridview;

    ArrayList<HomeCamDetails> list;
    ArrayList<HomeCamDetails> listFiter;
    Animation hide;
    Animation show;

    Typeface roboto_light;
    Typeface roboto_bold;
    Typeface roboto_black;

    private boolean isTabletMode = false;
    CoordinatorLayout customView;
    Context context;

    Bundle bundle;
    /**
     * x and y hold the preview's width and height from the intent and set the portrait frame's
     * aspect ratio. width_frame and height_frame are filled in the frame's pre-draw listener.
     */
    Integer width_item, width_frame, height_frame, x, y;

    /**
     * Created in onCreate before either request runs; GetThisHomeInfo feeds it the filtered list,
     * and the grid's pre-draw listener passes it the column width.
     */
    OtherCamInThisHomeAdapter adapter;

    boolean isLandscape = false;
    /**
     * True while the cam is known to be in the user's favorites. GetRequest sets it from the
     * server, and the add and remove paths flip it. Both favorite click handlers branch on it.
     */
    Boolean CheckReadyBookmark=false;


    /**
     * unpublished is 0 normally and 1 once the server reports the cam as not published.
     */
    int unpublished=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is read once per creation, so every landscape or portrait branch below
        // follows the configuration the activity was created in.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape=true;
        }
        setContentView(R.layout.single_home_cam);
        Intent i = getIntent();
        id = i.getStringExtra("id");
        String preview_x = i.getStringExtra("x");
        String preview_y = i.getStringExtra("y");
        // Both extras must be present and numeric, because Integer.parseInt throws
        // NumberFormatException on null or non-numeric text.
        x = Integer.parseInt(preview_x);
        y = Integer.parseInt(preview_y);

        house_id = i.getStringExtra("house_id");

        // The tablet flag picks between the 48dp and 24dp icon variants throughout the class.
        isTabletMode = getResources().getBoolean(R.bool.isTab);
        if (isTabletMode) {
            isTabletMode = true;
        } else {
            isTabletMode = false;
        }

        roboto_light = Typeface.createFromAsset(getApplicationContext().getAssets(), "font/Roboto-Light.ttf");
        roboto_bold = Typeface.createFromAsset(getApplicationContext().getAssets(), "font/Roboto-Bold.ttf");
        roboto_black = Typeface.createFromAsset(getApplicationContext().getAssets(), "font/Roboto-Black.ttf");

        customView = (CoordinatorLayout) findViewById(R.id.customView);
        closeVideo = (ImageView) findViewById(R.id.close);

        mVideoView = (EMVideoView)findViewById(R.id.video_play_activity_video_view);
        mVideoView.setKeepScreenOn(true);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        repeat = (Button) findViewById(R.id.repeat);
        errorMessage = (TextView) findViewById(R.id.errorMessage);

        mPlayButton = (ImageView) findViewById(R.id.play);
        mPlayButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);

        mPauseButton = (ImageView) findViewById(R.id.pause);
        mPauseButton.setImageResource(R.drawable.ic_pause_white_48dp);

        bookmark = (ImageView) findViewById(R.id.bookmark);

        errorLayout = (LinearLayout) findViewById(R.id.chkInt);
        preview = (ImageView) findViewById(R.id.preview_cam);
        mediaControl = (RelativeLayout) findViewById(R.id.mediaControl);
        original_layout = (LinearLayout) findViewById(R.id.original);

        fullscreen = (ImageView) findViewById(R.id.fullscreen);

        mediaControl.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        original_layout.setVisibility(View.VISIBLE);

        nameCam = (TextView) findViewById(R.id.place);
        addrCam = (TextView) findViewById(R.id.addr);
        isFavorite = (ImageView) findViewById(R.id.isFavorite);
        isFavoriteText = (TextView) findViewById(R.id.isFavoriteText);
        frame= (FrameLayout) findViewById(R.id.frame);

        gridview = (GridView) findViewById(R.id.gridview);

        // One-shot listener: it unregisters itself on the first pre-draw, then reads the grid's
        // column width, which is only known after layout. It hands that width to the adapter in a
        // Bundle under "width_grid". Returning true lets that frame draw.
        gridview.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        gridview.getViewTreeObserver().removeOnPreDrawListener(this);
                        width_item = gridview.getColumnWidth();
                        bundle = new Bundle();
                        bundle.putInt("width_grid", width_item);
                        adapter.setArgs(bundle);
                        return true;
                    }
                });
        context = getApplication();
        // The adapter is built here with whatever list holds now. Rows arrive later through
        // addItem in GetThisHomeInfo's callback.
        adapter = new OtherCamInThisHomeAdapter(HomeCam.this, list);

        // Retry re-runs both requests. A successful GetRequest switches the error layout back to
        // the content layout.
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetRequest();
                GetThisHomeInfo();
            }
        });
        repeat.setText("Повторить");
        repeat.setTypeface(roboto_light);

        hide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
        show = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_bar);

        // Landscape stretches the frame and video to MATCH_PARENT and enters the hidden system-bar
        // mode. Portrait instead sizes the frame from the preview's aspect ratio.
        if (isLandscape) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            FrameLayout.LayoutParams video1 = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            frame.setLayoutParams(lp);
            mVideoView.setLayoutParams(video1);
            hideSystemUI();
        }else{
            // Runs once after the frame is laid out, because only then is its width known.
            frame.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            frame.getViewTreeObserver().removeOnPreDrawListener(this);
                            width_frame=frame.getWidth();
                            // Integer math keeps the preview's aspect ratio. For example,
                            // width_frame 1080, x 16 and y 9 give 1080*9/16 = 9720/16 = 607 pixels
                            // high.
                            height_frame=(width_frame*y)/x;
                            frame.getLayoutParams().height = height_frame;
                            return true;
                        }
                    });
        }


        if (isTabletMode) {
            closeVideo.setImageResource(R.drawable.ic_expand_more_white_48dp);
        } else {
            closeVideo.setImageResource(R.drawable.ic_expand_more_white_24dp);
        }

        closeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each ACTION_DOWN toggles the media controls with a fade. In landscape it also hides or
        // shows the system bars to match. Returning true consumes every touch event on the video
        // view.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Controls visible means this tap hides them; otherwise they are shown and
                        // the play and pause listeners below are attached again, replacing the
                        // earlier ones.
                        if (mediaControl.getVisibility() == View.VISIBLE) {
                            mediaControl.startAnimation(hide);
                            mediaControl.setVisibility(View.GONE);
                            if (isLandscape) {
                                hideSystemUI();
                            }
                        } else {
                            mediaControl.startAnimation(show);
                            mediaControl.setVisibility(View.VISIBLE);
                            if (isLandscape) {
                                showSystemUI();
                            }

                            // Pausing waits for the button's fade animation to end before acting,
                            // so the button change and the playback change happen together.
                            mPauseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            // The pause button is hidden in every case. Playback
                                            // is paused and the keep-screen-on flag cleared only
                                            // if the video was playing.
                                            mPauseButton.setVisibility(View.GONE);
                                            if (mVideoView.isPlaying()) {
                                                mVideoView.pause();
                                                mVideoView.setKeepScreenOn(false);
                                                mPlayButton.setVisibility(View.VISIBLE);
                                            }
                                            // The play button is shown even when the video was not
                                            // playing, so after any pause tap the controls offer
                                            // play.
                                            mPlayButton.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                    });
                                    mPauseButton.startAnimation(anim);
                                }
                            });


                            mPlayButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            // Starting is skipped when the video already plays, so
                                            // a second play tap leaves the buttons as they are.
                                            if (!mVideoView.isPlaying()) {
                                                mVideoView.start();
                                                mVideoView.setKeepScreenOn(true);

                                                mPlayButton.setVisibility(View.GONE);
                                                mPauseButton.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                    });
                                    mPlayButton.startAnimation(anim);
                                }
                            });


                        }
                    }
                }
                return true;
            }
        });

        if (isLandscape) {
            if (isTabletMode) {
                fullscreen.setImageResource(R.drawable.ic_fullscreen_exit_white_48dp);
            } else {
                fullscreen.setImageResource(R.drawable.ic_fullscreen_exit_white_24dp);
            }
        } else {
            if (isTabletMode) {
                fullscreen.setImageResource(R.drawable.ic_fullscreen_white_48dp);
            } else {
                fullscreen.setImageResource(R.drawable.ic_fullscreen_white_24dp);
            }
        }

        // Stops the stream first, then asks for the other orientation. Below API 18 it requests
        // plain landscape, and from API 18 on it requests user landscape, which follows the sensor
        // and the user's rotation lock.
        fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mVideoView.stopPlayback();
                if (isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) // Android 4.3
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                }
            }
        });



        // The text label runs the same toggle as the bookmark icon set up in GetRequest. Both read
        // CheckReadyBookmark to choose remove or add.
        isFavoriteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CheckReadyBookmark){
                    removeFromFavorite();
                    CheckReadyBookmark = false;
                }else{
                    addToFavorite();
                }
            }
        });

        // Both requests start together and finish in any order; neither callback waits for the
        // other.
        GetRequest();
        GetThisHomeInfo();
    }

    /**
     * Loads all cams of house_id and shows every one except the current cam in the grid. Without a
     * connection it does nothing, and GetRequest, always called with it, shows the connection
     * error.
     */
    public void GetThisHomeInfo() {

            if (hasConnection()) {
                OkHttpClient client = new OkHttpClient();
                client.setCookieHandler(CookieHandler.getDefault());
                // Each call builds a fresh OkHttp client that uses the default CookieHandler for
                // session cookies and logs through LoggingInterceptor.
                client.interceptors().add(new LoggingInterceptor());

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(URL_HOME)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                API.APIService service = retrofit.create(API.APIService.class);
                Call<ArrayList<HomeCamDetails>> call = service.GetHomeList(house_id, MainActivity.UserAgent);

                call.enqueue(new Callback<ArrayList<HomeCamDetails>>() {
                    @Override
                    public void onResponse(Response<ArrayList<HomeCamDetails>> response, Retrofit retrofit) {

                        if (response.isSuccess()) {

                            // The filter drops the entry whose id equals this cam's id. For
                            // example, house cams a, b and c with current cam b leave a and c.
                            List<HomeCamDetails> filter = new ArrayList<HomeCamDetails>();

                            list = response.body();
                            for (HomeCamDetails home : list) {
                                if (!home.getId().equals(id)) {
                                    filter.add(home);
                                }
                            }

                            // list is the response body itself, so it is cleared and refilled with
                            // the filtered rows before the adapter gets it.
                            list.clear();
                            list.addAll(filter);
                            adapter.addItem(list);

                            // The adapter is reattached after each successful load, so a retry
                            // replaces the grid's rows with the new response.
                            gridview.setAdapter(adapter);

                        } else {
                            // A non-success HTTP status and a network failure show different
                            // messages in the same error layout.
                            ShowErrorFromServer();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        ShowInternetError();
                    }
                });

            }

    }


    /**
     * Loads this cam's details. Status "publish" provides the HLS URL; any other status sets
     * unpublished to 1, which skips player setup.
     */
    public void GetRequest() {

        // Builds a client for baseURL and asks for this cam's details by id, sending
        // MainActivity.UserAgent along with the id.
        if (hasConnection()) {

            OkHttpClient client = new OkHttpClient();
            client.setCookieHandler(CookieHandler.getDefault());
            client.interceptors().add(new LoggingInterceptor());

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseURL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            API.APIService service = retrofit.create(API.APIService.class);

            Call<HomeCamDetails> call = service.GetHomeCamInfo(id, MainActivity.UserAgent);

            call.enqueue(new Callback<HomeCamDetails>() {
                @Override
                public void onResponse(Response<HomeCamDetails> response, Retrofit retrofit) {

                    if (response.isSuccess()) {
                        HomeCamDetails homeCamDetails = response.body();

                        // Only the exact status string "publish" yields a stream URL. Any other
                        // value marks the cam unpublished for the rest of this activity.
                        if (homeCamDetails.getStatus().equals("publish")) {

                            hls = homeCamDetails.getHls();
                            Log.d("URL", hls);
                        }else{
                            //ERROR NO WORK CAM - URL - 1
                            unpublished = 1;
                        }

                        // A successful response always swaps the error layout back to the content
                        // layout, even for an unpublished cam.
                        errorLayout.setVisibility(View.GONE);
                        original_layout.setVisibility(View.VISIBLE);


                        // The medium preview image loads at high priority into the preview view,
                        // which stays visible until the player reports it is prepared.
                        Picasso.with(context)
                                .load(homeCamDetails.getImageMedium())
                                .priority(Picasso.Priority.HIGH)
                                .into(preview);
                        preview.setVisibility(View.VISIBLE);

                        // house and name are kept in fields because the analytics events in the
                        // favorite methods and the labels below read them later.
                        house = homeCamDetails.getHouse().getAddr();
                        name = homeCamDetails.getTitle() + " - " + homeCamDetails.getDescription();

                        //GA
                        App.tracker().setScreenName("Камера");
                        // Sends an "Open" analytics event whose action joins the house address and
                        // the cam title.
                        App.tracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Open")
                                .setAction(house + " " + homeCamDetails.getTitle())
                                .build());

                        //CHECK FAVORITES
                        isFavorite.setImageResource(R.drawable.bookmark);
                        // Favorite state counts only for a logged-in session. A signed-out user
                        // always sees the add state whatever the server reports.
                        if (Session.getCheckAuth()) {
                            // The server reports favorite state as the string "true", so it is
                            // compared as text.
                            if (homeCamDetails.getIs_favorite().equals("true")) {
                                CheckReadyBookmark = true;
                                isFavorite.setImageResource(R.drawable.bookmark_remove);
                                isFavoriteText.setText("Удалить");
                            } else {
                                CheckReadyBookmark = false;
                                isFavorite.setImageResource(R.drawable.bookmark);
                                isFavoriteText.setText("Добавить");
                            }
                        }else{
                            CheckReadyBookmark = false;
                            isFavorite.setImageResource(R.drawable.bookmark);
                            isFavoriteText.setText("Добавить");
                        }

                    } else {
                        // The unpublished block below sits outside the success check, so it runs
                        // after both successful and unsuccessful responses.
                        ShowErrorFromServer();
                    }

                        // unpublished is never reset to 0. Once a cam has reported a non-published
                        // status, a retry from the same screen still skips playback and keeps the
                        // preview.
                        if(unpublished!=1) {

                            // The bookmark icon's listener and its labels are set only for
                            // published cams, which is why addToFavorite checks unpublished before
                            // changing this icon.
                            bookmark.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(CheckReadyBookmark){
                                        removeFromFavorite();
                                        CheckReadyBookmark = false;
                                    }else{
                                        addToFavorite();
                                    }
                                }
                            });

                            addrCam.setText(house);
                            nameCam.setText(name);

                            addrCam.setTypeface(roboto_light, Typeface.BOLD);
                            nameCam.setTypeface(roboto_light);

                            // The icon reflects the favorite state just read: the check variant
                            // when it is a favorite, the add variant otherwise, each sized by the
                            // tablet flag.
                            if (CheckReadyBookmark) {
                                if (isTabletMode) {
                                    bookmark.setImageResource(R.drawable.ic_playlist_add_check_white_48dp);
                                } else {
                                    bookmark.setImageResource(R.drawable.ic_playlist_add_check_white_24dp);
                                }
                            } else {
                                if (isTabletMode) {
                                    bookmark.setImageResource(R.drawable.ic_playlist_add_white_48dp);
                                } else {
                                    bookmark.setImageResource(R.drawable.ic_playlist_add_white_24dp);
                                }
                            }

                            //PLAY VIDEO
                            progressBar.setVisibility(View.VISIBLE);
                            // The progress bar stays up until onPrepared. If hls is null no path
                            // is set and it stays visible.
                            mVideoView.requestFocus();

                            if (hls != null) {
                                mVideoView.setVideoPath(hls);
                                // Once the stream is prepared, playback starts and the preview,
                                // spinner and play button are hidden, so the video replaces the
                                // still image.
                                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {

                                        mVideoView.start();

                                        preview.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.GONE);

                                        mPlayButton.setVisibility(View.GONE);
                                    }
                                });
                            }

                        }else{
                            // Unpublished cams keep only the still preview; the player, the
                            // bookmark icon and the address and title labels are left untouched.
                            preview.setVisibility(View.VISIBLE);
                        }
                }

                @Override
                public void onFailure(Throwable t) {
                    // String.valueOf keeps the log call from failing when the throwable has no
                    // message.
                    Log.d("Error", String.valueOf(t.getMessage()));
                    ShowInternetError();
                }
            });

        }else{
            // Without any connection the error layout replaces the content, and the retry button
            // then runs both requests again.
            ShowInternetError();
        }
    }

    /**
     * Posts the cam id to the bookmark endpoint. The same call is used to add and to remove, so
     * the outcome message is chosen from CheckReadyBookmark when the response arrives. It runs
     * without the connection check and without the logging interceptor.
     */
    public void PostRequestBookmark() {

                OkHttpClient client = new OkHttpClient();
                client.setCookieHandler(CookieHandler.getDefault());

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(URL_POST)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                API.APIService service = retrofit.create(API.APIService.class);
                Call<AddFavoriteDetails> call = service.postBookmark(id,MainActivity.UserAgent);

                call.enqueue(new Callback<AddFavoriteDetails>() {

                    @Override
                    public void onResponse(Response<AddFavoriteDetails> response, Retrofit retrofit) {

                        if (response.isSuccess()) {

                            AddFavoriteDetails addFavoriteDetails = response.body();
                            // Only a status of "true" counts as done. "false" shows the not-found
                            // message, and any other value shows nothing.
                            if (addFavoriteDetails.getStatus().equals("true")) {

                                    // addToFavorite sets the flag to true before the call and
                                    // removeFromFavorite sets it to false right after, so by the
                                    // time this asynchronous callback runs the flag names the
                                    // action that was requested.
                                    if (CheckReadyBookmark) {
                                        showSnack(context.getResources().getString(R.string.addBookmark), "#ff468c74", "#FFFFFF");
                                    } else {
                                        showSnack(context.getResources().getString(R.string.removeBookmark), "#828f91", "#FFFFFF");
                                    }

                                // Broadcasts the "refreshAllList" action through the application
                                // context after a change succeeds.
                                Intent intent = new Intent();
                                intent.setAction("refreshAllList");
                                context.sendBroadcast(intent);

                            }else if(addFavoriteDetails.getStatus().equals("false")){
                                showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                            }

                        } else {
                            // An HTTP error and a network failure both reuse the not-found message
                            // in the same red snackbar.
                            showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                        }


                    }

                    @Override
                    public void onFailure(Throwable t) {
                        showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                    }
                });

    }

    /**
     * Builds a short snackbar on the coordinator layout and recolors it. Both colors are parsed
     * with Color.parseColor, which accepts "#RRGGBB" or "#AARRGGBB", as in "#ff468c74".
     */
    public void showSnack(String message, String color, String textColor) {

        snackbar = Snackbar
                .make(customView, message, Snackbar.LENGTH_SHORT);


        View view = snackbar.getView();

        // A null background color keeps the snackbar's default background. The text color is
        // always parsed, so it must not be null.
        if (color != null)
            view.setBackgroundColor(Color.parseColor(color));

        // The text view is looked up by the design library's own snackbar_text id so its color can
        // be changed.
        TextView textView = (TextView) view.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.parseColor(textColor));
        snackbar.show();

    }

    /**
     * Needs authorization; otherwise it only shows the notAuth snackbar. The bookmark icon is
     * updated only when unpublished != 1, because only then is that control set up.
     */
    private void addToFavorite() {
        if (Session.getCheckAuth()) {

            App.tracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Favorite")
                    .setAction("Добавлено в избранное - " + name)
                    .build());

            // The flag is set before the request so that PostRequestBookmark's callback picks the
            // added message. The label and icons switch at once, without waiting for the server.
            CheckReadyBookmark = true;
            PostRequestBookmark();
            isFavoriteText.setText("Удалить");
            isFavoriteText.setTypeface(roboto_light);
            isFavorite.setImageResource(R.drawable.bookmark_remove);
            if (unpublished != 1) {
                if (isTabletMode) {
                    bookmark.setImageResource(R.drawable.ic_playlist_add_check_white_48dp);
                } else {
                    bookmark.setImageResource(R.drawable.ic_playlist_add_check_white_24dp);
                }
            }
        } else {
            showSnack(context.getResources().getString(R.string.notAuth), "#FF7755", "#FFFFFF");
        }
    }

    /**
     * Removes only when signed in and the flag says the cam is a favorite. It sends the same
     * request as adding, then resets the label and icons to the add state at once.
     */
    private void removeFromFavorite() {
        if (Session.getCheckAuth()) {
            // When signed in but the flag is already false, the branch below shows the notAuth
            // snackbar. When signed out, this method does nothing at all.
            if (CheckReadyBookmark) {

                App.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Favorite")
                        .setAction("Удалено с избранных - " + name)
                        .build());

                // The flag is still true when this asynchronous request starts and is cleared a
                // few lines below, before the callback can run, so the callback shows the removed
                // message.
                PostRequestBookmark();
                isFavoriteText.setText("Добавить");
                if (isTabletMode) {
                    bookmark.setImageResource(R.drawable.ic_playlist_add_white_48dp);
                } else {
                    bookmark.setImageResource(R.drawable.ic_playlist_add_white_24dp);
                }
                isFavorite.setImageResource(R.drawable.bookmark);
                CheckReadyBookmark = false;
            } else {
                showSnack(context.getResources().getString(R.string.notAuth), "#FF7755", "#FFFFFF");
            }
        }
    }


    /**
     * Replaces the content layout with the error layout and shows the not-found text. The retry
     * button in that layout runs both requests again.
     */
    public void ShowErrorFromServer() {
        errorLayout.setVisibility(View.VISIBLE);
        original_layout.setVisibility(View.GONE);
        errorMessage.setText(R.string.cam_not_found);
        errorMessage.setTypeface(roboto_light);
    }

    /**
     * Same layout swap as ShowErrorFromServer, with the connection error text.
     */
    public void ShowInternetError() {
        errorLayout.setVisibility(View.VISIBLE);
        original_layout.setVisibility(View.GONE);
        errorMessage.setText(R.string.internet_error_test);
        errorMessage.setTypeface(roboto_light);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The player is only set up when unpublished != 1.
        if(unpublished!=1) {

            // stopPlayback releases the stream rather than pausing it, so onResume must set the
            // path again.
            if (mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the controls open, resuming shows pause instead of play, matching the playback that
        // starts below.
        if (mediaControl.getVisibility() == View.VISIBLE) {
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.VISIBLE);
        }
        // onPause released the stream, so it is opened again before it can start.
        if (hls != null) {
            mVideoView.setVideoPath(hls);
        }
        // start is called whether or not a path was set.
        mVideoView.start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * True as soon as Wi-Fi, then mobile data, then the active network, in that order, reports a
     * connected state. It is false when all three are null or disconnected.
     */
    public boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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
    /**
     * Only API 16 to 18 and API 19 and up are handled. On API 15 and below the bars are left as
     * they are.
     */
    public void hideSystemUI() {
        // Set the IMMERSIVE flags.
        // Set the content to appear under the system bars.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            // Before API 19 there is no immersive mode, so only fullscreen and hidden navigation
            // are set. A touch makes the system bring the bars back.
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // From API 19 the sticky immersive flags keep the bars hidden after swipes, and the
            // layout flags let the video draw under the bars.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
    /**
     * Called when the media controls appear in landscape. It mirrors hideSystemUI's version split.
     */
    public void showSystemUI() {
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Keeping the two layout flags leaves the content laid out under the bars, so the
            // video does not jump when the bars return.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

}
