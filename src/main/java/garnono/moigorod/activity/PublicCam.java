/*
 * Shows one camera's live stream, either in a frame sized to the camera's aspect ratio or full
 * screen, along with its title, view and comment counts, a favourite toggle, a share sheet and two
 * tabs for description and comments. onCreate binds the views and sizes the frame from the x and y
 * intent extras. It then calls GetRequest, which fetches the camera details and fills the views.
 * For a published camera, GetRequest also passes the stream URL to the video view, whose prepared
 * callback starts playback. The fields hls, unpublished and CheckReadyBookmark are shared state:
 * GetRequest sets them, and onPause, onResume and the favourite handlers read them. Adding or
 * removing a favourite flips CheckReadyBookmark before posting to the server, and the reply picks
 * its snackbar message from that flag.
 */
package garnono.moigorod.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.EMVideoView;
import com.devbrackets.android.exomedia.widget.VideoSurfaceView;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.R;
import garnono.moigorod.fragments.CommentsCamFragment;
import garnono.moigorod.fragments.DescriptionCamFragment;
import garnono.moigorod.pojo.AddFavoriteDetails;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.pojo.SingleCamInfoDetails;
import garnono.moigorod.tools.App;
import garnono.moigorod.tools.LoggingInterceptor;
import garnono.moigorod.tools.PauseTimer;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * The surface size listener is implemented with an empty callback, so surface size changes never
 * alter the layout.
 */
public class PublicCam extends AppCompatActivity implements VideoSurfaceView.OnSizeChangeListener {

    TextView title_info;
    Animation show;
    Animation hide;
    EMVideoView mVideoView;
    ImageView preview;
    String hls; // hls stream
    CoordinatorLayout customView;
    String id; // camera id for API requests
    String moigorodId; // for external sharing link
    String camname; //Camera title for GA
    TextView errorMessage;
    /**
     * Aspect ratio pair from the intent; the portrait frame height is width*y/x, so x must be
     * non-zero.
     */
    Integer x;
    Integer y;
    Integer width_frame;
    LinearLayout errorLayout;
    LinearLayout original_layout;
    Button repeat;
    String image;
    ImageView bookmark;
    TextView view_plurar_count;
    TextView comm_plurar_count;
    TextView shareText;
    TextView isFavoriteText;
    Context context;
    ImageView isFavorite;
    ImageView share;
    Snackbar snackbar;
    /**
     * Name of the private preferences file that holds the one-time tour flag.
     */
    public static final String PREFS_NAME = "MyPrefsFileActivity";
    SharedPreferences settings;
    /**
     * Read with a default of true, so the feature tour shows once, when the first stream becomes
     * ready after a fresh install.
     */
    boolean firstRun;
    RelativeLayout mediaControl;
    ImageView mPlayButton;
    ImageView mPauseButton;
    ImageView fullscreen;
    FrameLayout frame;
    Integer statusCode;
    AspectRatioFrameLayout aspectRatioFrameLayout;
    ImageView closeVideo;
    /**
     * Formatted counts written by CheckCommentsCount and CheckViewsCount and read back by
     * GetRequest to fill the labels.
     */
    String resultComments;
    String resultViews;
    BottomSheetLayout bottomSheetLayout;
    /**
     * True while the camera is in the user's favourites; set from the server reply in GetRequest
     * and flipped by addToFavorite and removeFromFavorite before each bookmark post.
     */
    Boolean CheckReadyBookmark = false;
    ProgressBar progressBar = null;
    Integer height_frame;
    /**
     * 0 while the camera counts as published, 1 once GetRequest sees any other status; it gates
     * stream setup, the overlay bookmark icon and stopping in onPause.
     */
    int unpublished = 0;
    AlertDialog alert;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    final long PAUSE_TIME_UNTIL_RESET = 5 * 1000;
    PauseTimer pauseTimer = new PauseTimer();

    static final String SAVED_COOKIE = "MyCookie";
    /**
     * Fixed in onCreate from the current configuration; the fullscreen button requests the
     * opposite orientation based on this flag.
     */
    boolean isLandscape = false;
    App myApp;
    Typeface roboto_light;
    /**
     * Base URL for the camera details request; the bookmark post uses URL_POST instead.
     */
    private static final String URL = "https://cams.example/api/camera/all/";
    private static final String URL_ORIGIN = "http://cams.example/api/";
    private static final String URL_POST = "https://cams.example/api/";
    /**
     * Set from the isTab boolean resource; selects 48dp icons on tablets and 24dp icons elsewhere.
     */
    private boolean isTabletMode = false;
    Typeface roboto_bold;
    Typeface roboto_black;

    /**
     * Wires every view and listener, sizes the video frame and issues the first details request;
     * the intent must carry id and integer strings x and y, while moigorodId is optional.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The landscape flag is fixed here for the life of this instance; later steps use it to
        // choose the layout, the system bar handling and the fullscreen icon.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            isLandscape = true;
        }
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        firstRun = settings.getBoolean("firstRunActivity", true);
        // The cast requires the application object to be an App; any other class throws
        // ClassCastException here.
        myApp = ( App )getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_cam);
        if (getResources().getBoolean(R.bool.isTab)){
            isTabletMode = true;
        } else {
            isTabletMode = false;
        }

        mVideoView = (EMVideoView) this.findViewById(R.id.video_play_activity_video_view);
        if (mVideoView != null){
            // Keeps the display awake while the stream is shown; the pause handler clears this and
            // the play handler sets it again.
            mVideoView.setKeepScreenOn(true);
        }

        shareText = (TextView) findViewById(R.id.shareText);
        customView = (CoordinatorLayout) findViewById(R.id.customView);
        bottomSheetLayout =(BottomSheetLayout) findViewById(R.id.bottomsheet);
        title_info = (TextView) findViewById(R.id.country);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        view_plurar_count = (TextView) findViewById(R.id.view_plurar);
        comm_plurar_count = (TextView) findViewById(R.id.comm_plurar);
        isFavorite = (ImageView) findViewById(R.id.isFavorite);
        isFavoriteText = (TextView) findViewById(R.id.isFavoriteText);
        closeVideo = (ImageView) findViewById(R.id.close);
        fullscreen = (ImageView) findViewById(R.id.fullscreen);
        repeat = (Button) findViewById(R.id.repeat);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        mPlayButton = (ImageView) findViewById(R.id.play);
        mPlayButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        mPauseButton = (ImageView) findViewById(R.id.pause);
        share = (ImageView) findViewById(R.id.shareIcon);
        mPauseButton.setImageResource(R.drawable.ic_pause_white_48dp);
        bookmark = (ImageView) findViewById(R.id.bookmark);
        errorLayout = (LinearLayout) findViewById(R.id.chkInt);
        preview = (ImageView) findViewById(R.id.preview_cam);
        mediaControl = (RelativeLayout) findViewById(R.id.mediaControl);

        viewPager = (ViewPager) findViewById(R.id.viewpager2);
        original_layout = (LinearLayout) findViewById(R.id.original);
        //Tabs
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Controls start hidden and appear on the first tap on the video.
        mediaControl.setVisibility(View.GONE);
        // The adapter is attached before setupWithViewPager so the tabs take their titles from
        // getPageTitle.
        setupViewPager(viewPager);

        tabLayout.setupWithViewPager(viewPager);
        //end Tabs
        errorLayout.setVisibility(View.GONE);
        original_layout.setVisibility(View.VISIBLE);

        // Retry rebuilds the tab fragments and reissues the details request; GetRequest checks
        // connectivity again before sending.
        repeat.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupViewPager(viewPager);
                GetRequest();
            }
        });
        roboto_light = Typeface.createFromAsset(getApplicationContext().getAssets(),  "font/Roboto-Light.ttf");
        repeat.setText("Повторить");
        repeat.setTypeface(roboto_light);
        shareText.setTypeface(roboto_light);
        isFavoriteText.setTypeface(roboto_light);
        if (isTabletMode){
            closeVideo.setImageResource(R.drawable.ic_expand_more_white_48dp);
        } else {
            closeVideo.setImageResource(R.drawable.ic_expand_more_white_24dp);
        }


        closeVideo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Camera ID and aspect ratio X && Y from the intent
        Intent i = getIntent();
        id = i.getStringExtra("id");
        // Integer.parseInt throws NumberFormatException if x or y is missing or not a whole
        // number, so every caller must pass both.
        x = Integer.parseInt(i.getStringExtra("x"));
        y = Integer.parseInt(i.getStringExtra("y"));
        moigorodId = i.getStringExtra("moigorodId");

        frame = (FrameLayout) findViewById(R.id.frame);
        aspectRatioFrameLayout = (AspectRatioFrameLayout) findViewById(R.id.aspect);

        // In landscape the frame and video fill the screen and the system bars are hidden; in
        // portrait the frame height is derived from its width once that width is measured.
        if (isLandscape){
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FrameLayout.LayoutParams video = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            frame.setLayoutParams(lp);
            mVideoView.setLayoutParams(video);
            hideSystemUI();
        } else {
            ViewTreeObserver vto = frame.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself, so the height is computed only on the first
                    // draw pass.
                    frame.getViewTreeObserver().removeOnPreDrawListener(this);
                    width_frame = frame.getWidth();
                    // Integer math, for example: a 1080 px wide frame with x=16 and y=9 gets
                    // 1080*9/16 = 9720/16 = 607 px, with the fraction dropped.
                    height_frame = width_frame*y/x; // Resize view to aspect ratio
                    frame.getLayoutParams().height = height_frame;
                    return true;
                }
            });

        }

        roboto_bold = Typeface.createFromAsset(getApplicationContext().getAssets(),  "font/Roboto-Bold.ttf");
        roboto_black = Typeface.createFromAsset(getApplicationContext().getAssets(),  "font/Roboto-Black.ttf");
        hide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
        show = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_bar);

        final Runnable r = new Runnable() {
            public void run() {
                mediaControl.setVisibility(View.GONE);
                mediaControl.startAnimation(hide);
                hideSystemUI();
            }
        };

        // Landscape shows the exit-fullscreen icon and portrait shows the enter icon, in the
        // tablet or phone size.
        if (isLandscape){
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

        // Each ACTION_DOWN toggles the control overlay and, in landscape, the system bars;
        // returning true consumes every event, so the video view's own touch handling never runs.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if ((motionEvent != null) && (motionEvent.getAction() == MotionEvent.ACTION_DOWN)) {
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
                        // The pause and play handlers are registered again each time the overlay
                        // appears, replacing the previous listeners.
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
                                        // The work runs after the fade, so the button disappears
                                        // before playback changes; the play button is shown
                                        // whether or not the video was playing.
                                        mPauseButton.setVisibility(View.GONE);
                                        if (mVideoView.isPlaying()) {

                                            mVideoView.pause();
                                            mPlayButton.setVisibility(View.VISIBLE);
                                            mVideoView.setKeepScreenOn(false);
                                        }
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
                                        // Starts only when stopped, so a fade ending while the
                                        // stream already runs changes nothing.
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
                return true;
            }
        });

        fullscreen.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before the orientation is requested, so the stream is not
                // left running across the switch.
                mVideoView.stopPlayback();
                if (isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    // USER_LANDSCAPE, available from API 18, lets the sensor choose either
                    // landscape side; older versions fall back to fixed landscape.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
            }
        });


        // Application context used later for string resources, Picasso loading and the refresh
        // broadcast.
        context = getApplication();

        // Same toggle as the overlay bookmark icon: remove when already a favourite, otherwise
        // add.
        isFavoriteText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckReadyBookmark) {
                    removeFromFavorite();
                    CheckReadyBookmark = false;
                } else {
                    addToFavorite();
                }
            }
        });

        // First details request; its callback fills the views and starts the stream when one is
        // available.
        GetRequest();

        shareText.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is offered only when moigorodId came with the intent.
                if (moigorodId != null) {
                    shareAction(moigorodId);
                }
            }
        });
    }


    /**
     * Builds a plain-text share of the stream link and lists the matching apps in the bottom sheet
     * rather than the system chooser.
     */
    public void shareAction(String stream) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://watch.example/stream/" + stream );
        shareIntent.setType("text/plain");
        IntentPickerSheetView intentPickerSheet = new IntentPickerSheetView(this, shareIntent, "Поделиться", new IntentPickerSheetView.OnIntentPickedListener() {
            @Override public void onIntentPicked(IntentPickerSheetView.ActivityInfo activityInfo) {
                // The sheet is dismissed before the chosen app launches, with the picked component
                // applied to the same share intent.
                bottomSheetLayout.dismissSheet();
                startActivity(activityInfo.getConcreteIntent(shareIntent));
            }
        });
        intentPickerSheet.setFilter(new IntentPickerSheetView.Filter() {
            @Override public boolean include(IntentPickerSheetView.ActivityInfo info) {
                // Filter by package.
                return !info.componentName.getPackageName().startsWith("com.android");
            }
        });
        intentPickerSheet.setSortMethod(new Comparator<IntentPickerSheetView.ActivityInfo>() {
            @Override public int compare(IntentPickerSheetView.ActivityInfo lhs, IntentPickerSheetView.ActivityInfo rhs) {
                // Comparing rhs to lhs gives descending label order, so a label starting with Z
                // sorts before one starting with A.
                return rhs.label.compareTo(lhs.label);
            }
        });
        bottomSheetLayout.showWithSheetView(intentPickerSheet);
    }


    /**
     * Makes the control overlay visible, then runs a two-step tour highlighting the bookmark and
     * close buttons in that order.
     */
    public void Presentation() {
        mediaControl.setVisibility(View.VISIBLE);
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(config);

        sequence.addSequenceItem(bookmark, "Добавляйте камеры в список избранных", "Далее");

        sequence.addSequenceItem(closeVideo, "Нажмите, чтобы закрыть", "Далее");

        sequence.start();
    }

    /**
     * Each call creates a fresh adapter with new fragments; the description tab comes first and
     * the comments tab second.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new DescriptionCamFragment(), "Описание");
        adapter.addFragment(new CommentsCamFragment(), "Комментарии");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps two parallel lists indexed by page position; addFragment appends to both together, so
     * index i of the fragments always matches index i of the titles.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside the list throws IndexOutOfBoundsException; getCount bounds the
            // positions the pager asks for.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }



    /**
     * Posts the camera id to the bookmark endpoint through the default cookie handler, so any
     * session cookie goes with the request. The same call serves both add and remove, and
     * CheckReadyBookmark, already flipped by the caller, chooses the message.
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
        Call<AddFavoriteDetails> call = service.postBookmark(id, MainActivity.UserAgent);
        call.enqueue(new Callback<AddFavoriteDetails>() {
            @Override
            public void onResponse(Response<AddFavoriteDetails> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    AddFavoriteDetails addFavoriteDetails = response.body();
                    // Only the exact strings true and false are handled; any other status shows no
                    // message.
                    if (addFavoriteDetails.getStatus().equals("true")) {
                        // True here means the caller just added the camera, false that it just
                        // removed it.
                        if (CheckReadyBookmark){
                            showSnack(context.getResources().getString(R.string.addBookmark), "#ff468c74", "#FFFFFF");
                        } else {
                            showSnack(context.getResources().getString(R.string.removeBookmark), "#828f91", "#FFFFFF");
                        }
                        // The refreshAllList broadcast lets receivers elsewhere in the app reload
                        // their lists after a change.
                        Intent i = new Intent();
                        i.setAction("refreshAllList");
                        context.sendBroadcast(i);
                    }
                    else if (addFavoriteDetails.getStatus().equals("false")) {
                        showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                    }
                } else {
                    // A non-success reply and a transport failure both show the camera-not-found
                    // message.
                    showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("Error", String.valueOf(t.getMessage()));
                showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");

            }
        });
    }
    /**
     * Checks connectivity, then loads the camera details asynchronously; without a network it only
     * switches to the internet error layout.
     */
    public void GetRequest(){
        if (hasConnection()) {
            OkHttpClient client = new OkHttpClient();
            if (Session.getCheckAuth()) {
            }
            client.setCookieHandler(CookieHandler.getDefault());
            client.interceptors().add(new LoggingInterceptor());


            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            API.APIService service = retrofit.create(API.APIService.class);
            if (!Session.getCheckAuth()) {
                Session.setCookies("");
            }
            Call<SingleCamInfoDetails> call = service.getCamsInfo(MainActivity.UserAgent, id);
            call.enqueue(new Callback<SingleCamInfoDetails>() {
                @Override
                public void onResponse(Response<SingleCamInfoDetails> response, Retrofit retrofit) {
                    if (response.isSuccess()) {
                        SingleCamInfoDetails singleCamInfoDetails = response.body();
                        // Only a "publish" status yields a stream URL. Any other status sets
                        // unpublished to 1. It is never reset to 0, so pressing repeat afterwards
                        // still treats the camera as unpublished.
                        if (singleCamInfoDetails.getStatus().equals("publish")) {
                            hls = singleCamInfoDetails.getHls();
                            Log.d("URL", hls);
                        } else {
                            unpublished = 1;
                        }
                        // Fill data
                        errorLayout.setVisibility(View.GONE);
                        // Restores the main layout, which a retry after ShowErrorFromServer or
                        // ShowInternetError needs.
                        original_layout.setVisibility(View.VISIBLE);

                        // get camera name for GA
                        camname = singleCamInfoDetails.getTitle();
                        //Load image to ImageView
                        Picasso.with(context).load(singleCamInfoDetails.getImage_medium())
                                .priority(Picasso.Priority.HIGH)
                                .into(preview);
                        preview.setVisibility(View.VISIBLE);


                        //Send GA
                        App.tracker().setScreenName("Камера");
                        App.tracker().send(new HitBuilders.EventBuilder("Open", singleCamInfoDetails.getTitle()).build());

                        title_info.setText(singleCamInfoDetails.getTitle()); //title
                        title_info.setTypeface(roboto_light, Typeface.BOLD);
                        try {
                            // Counts arrive as strings; anything that fails to parse, null
                            // included, is shown as 0.
                            int countViews = Integer.parseInt(singleCamInfoDetails.getViews());
                            CheckViewsCount(countViews);
                        } catch (NumberFormatException e) {
                            CheckViewsCount(0);
                        }
                        try {
                            int countComm = Integer.parseInt(singleCamInfoDetails.getComment_count());
                            CheckCommentsCount(countComm);
                        } catch (NumberFormatException e) {
                            CheckCommentsCount(0);
                        }

                        // resultViews and resultComments were just written by the two Check calls,
                        // so these lines must stay after them.
                        view_plurar_count.setText(resultViews);
                        comm_plurar_count.setText(resultComments);
                        view_plurar_count.setTypeface(roboto_light, Typeface.BOLD);
                        comm_plurar_count.setTypeface(roboto_light, Typeface.BOLD);
                        isFavorite.setImageResource(R.drawable.bookmark);

                        // The server's favourite flag is honoured only for signed-in users;
                        // anonymous users always see the Add state.
                        if (Session.getCheckAuth()) {
                            if (singleCamInfoDetails.getIsFavorite().equals("true")) {
                                CheckReadyBookmark = true;
                                isFavorite.setImageResource(R.drawable.bookmark_remove);
                                isFavoriteText.setText("Удалить");
                            } else {
                                CheckReadyBookmark = false;
                                isFavorite.setImageResource(R.drawable.bookmark);
                                isFavoriteText.setText("Добавить");
                            }
                        } else {
                            CheckReadyBookmark = false;
                            isFavorite.setImageResource(R.drawable.bookmark);
                            isFavoriteText.setText("Добавить");
                        }
                    } else {
                        // A non-success reply switches to the not-found error layout.
                        ShowErrorFromServer();
                    }

                    // Start the stream only for a published camera
                    if (unpublished != 1) {
                        // This block runs after either branch above, and the bookmark icon
                        // listener is attached only here.
                        bookmark.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (CheckReadyBookmark) {
                                    removeFromFavorite();
                                    CheckReadyBookmark = false;
                                } else {
                                    addToFavorite();
                                }
                            }
                        });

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

                        // The spinner stays visible until onPrepared hides it.
                        progressBar.setVisibility(View.VISIBLE);
                        mVideoView.requestFocus();
                        // hls stays null until a publish status is seen, and then no path is set.
                        if (hls != null) {
                            mVideoView.setVideoPath(hls);

                            // onPrepared starts playback and hides the placeholder image, the
                            // spinner and the play button.
                            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mVideoView.start();
                                    preview.setVisibility(View.GONE);
                                    progressBar.setVisibility(View.GONE);
                                    mPlayButton.setVisibility(View.GONE);
                                    // The tour runs only when the stored flag is still true; apply
                                    // writes false in the background, so later launches skip it.
                                    if (firstRun) {
                                        Presentation();
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean("firstRunActivity", false);
                                        editor.apply();
                                    }
                                }
                            });
                        }
                    }
                    else{
                        // Unpublished cameras keep showing only the preview image.
                        preview.setVisibility(View.VISIBLE);
                    }

                }
                @Override
                public void onFailure(Throwable t) {
                    Log.d("Error", String.valueOf(t.getMessage()));
                    ShowErrorFromServer();
                }
            });
        } else {
            ShowInternetError();

        }
    }
    /**
     * For signed-in users the flag is set true before the post, so the reply shows the added
     * message, and the icons switch to the remove state at once rather than after the server
     * answers. Anonymous users only see the not-signed-in snackbar.
     */
    private void addToFavorite(){
        if (Session.getCheckAuth()) {
            //GA send
            App.tracker().send(new HitBuilders.EventBuilder("Favorite", "Добавлено в избранное - " + camname).build());
            CheckReadyBookmark = true;
            PostRequestBookmark();
            isFavoriteText.setText("Удалить");
            isFavorite.setImageResource(R.drawable.bookmark_remove);
            // The overlay bookmark icon changes only for published cameras, matching GetRequest,
            // which sets that icon only in that case.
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
     * Acts only for signed-in users; the flag is cleared before the post, so the reply shows the
     * removed message, and the icons switch back to the add state at once.
     */
    private void removeFromFavorite(){
        if (Session.getCheckAuth()) {
            if (CheckReadyBookmark) {
                //GA send
                App.tracker().send(new HitBuilders.EventBuilder("Favorite", "Удалено с избранных - " + camname).build());
                CheckReadyBookmark = false;
                PostRequestBookmark();
                isFavoriteText.setText("Добавить");
                if (isTabletMode) {
                    bookmark.setImageResource(R.drawable.ic_playlist_add_white_48dp);
                } else {
                    bookmark.setImageResource(R.drawable.ic_playlist_add_white_24dp);
                }
                isFavorite.setImageResource(R.drawable.bookmark);
            }
            else{
                showSnack(context.getResources().getString(R.string.notAuth), "#FF7755", "#FFFFFF");
            }
        }
    }

    /**
     * Values strictly between 1000 and 1000000 become one decimal place plus K: 1500 gives 1.5K
     * and 1049 gives 1.0K. Exactly 1000, 1000000 and above, and negative values stay as plain
     * digits. The result is also stored in resultViews.
     */
    public String CheckViewsCount(int v){
        if ((v < 1000000) & (v > 1000)){
            double dv = v / 1000.0;
            // String.format uses the default locale, so the decimal separator may be a comma,
            // giving 1,5K under a Russian locale.
            String formattedDouble = String.format("%.1f", dv);
            resultViews = formattedDouble + "K";
        } else {
            resultViews = Integer.toString(v);
        }
        return resultViews;
    }

    /**
     * Same rule as CheckViewsCount but writes resultComments, so 25000 gives 25.0K.
     */
    public String CheckCommentsCount(int c){
        if ((c < 1000000) & (c > 1000)){
            double dv = c / 1000.0;
            String formattedDouble = String.format("%.1f", dv);
            resultComments = formattedDouble + "K";
        } else {
            resultComments = Integer.toString(c);
        }
        return resultComments;
    }

    /**
     * Shows a short snackbar anchored to the coordinator layout. Colours are #RRGGBB or #AARRGGBB
     * strings, and one that fails to parse makes Color.parseColor throw IllegalArgumentException.
     * A null background keeps the default colour.
     */
    public void showSnack(String text, String backgroundColor, String textColor) {
        snackbar = Snackbar.make(customView, text, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        if (backgroundColor != null){
            sbView.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        // Looks up the snackbar's own text view by the design library id so its text colour can be
        // changed.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor(textColor));
        snackbar.show();
    }
    /**
     * Swaps the main layout for the error layout with the not-found message; ShowInternetError
     * does the same with the connectivity message.
     */
    public void ShowErrorFromServer() {
        errorLayout.setVisibility(View.VISIBLE);
        original_layout.setVisibility(View.GONE);
        errorMessage.setText(R.string.cam_not_found);
        errorMessage.setTypeface(roboto_light);
    }
    public void ShowInternetError(){
        errorLayout.setVisibility(View.VISIBLE);
        original_layout.setVisibility(View.GONE);
        errorMessage.setText(R.string.internet_error_test);
        errorMessage.setTypeface(roboto_light);
    }

    /**
     * Surface size changes are ignored; the frame height is set only once, in onCreate.
     */
    @Override
    public void onVideoSurfaceSizeChange(int w, int h) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this screen; the settings item opens About.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_settings:
                Intent i = new Intent(this, About.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true as soon as Wi-Fi, then mobile, then the active network reports connected; false
     * only when all three are absent or disconnected.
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
     * Stopping releases the stream, which is why onResume sets the path again; unpublished cameras
     * are skipped here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stop the playback
        if (unpublished != 1) {
            if (mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // While App.isDeepLinking is set, coming back to this screen closes it.
        if (App.isDeepLinking){
            finish();
        }

        // Resume the playback
        if (mediaControl.getVisibility() == View.VISIBLE) {
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.VISIBLE);
        }
        // onPause released the stream, so it is opened again before it can start.
        if (hls != null) {
            mVideoView.setVideoPath(hls);
        }
        mVideoView.start();

    }
    @Override
    public void onBackPressed() {
        // Back closes an open share sheet first; only the next back press finishes the activity.
        if (bottomSheetLayout.isSheetShowing()){
            bottomSheetLayout.dismissSheet();
        } else {
            finish();
        }
    }

    /**
     * API 16 to 18 hide the status and navigation bars; API 19 and up add sticky immersive mode,
     * so a swipe shows the bars briefly before they hide again; below API 16 nothing changes.
     */
    public void hideSystemUI() {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
    /**
     * Brings the bars back; on API 19 and up the layout flags are kept, so content stays laid out
     * under the bars and does not shift.
     */
    public void showSystemUI() {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
