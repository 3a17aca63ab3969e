/*
 * Fragment that shows the signed-in user's home cameras in a grid, loading them page by page from
 * a JSON API with Retrofit and switching between list, empty, error and not-signed-in layouts.
 * onCreateView builds the views, the adapter and a first endless-scroll listener. GetRequest and
 * RefreshGetRequest fetch the first page at offset 0 and reset pageCount to 1, and loadMoreCams
 * then appends further pages as the user scrolls. The fetch methods share retrofit_2, pageCount
 * and canLazyLoading, and initRetrofit must have run before any page is loaded. Sign-in and
 * sign-out arrive through onAuth and notAuth only while the fragment is resumed, and a broadcast
 * triggers a full reload.
 */
package garnono.moigorod.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.Interface.AuthListener;
import garnono.moigorod.R;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.adapter.HomeCamAdapterRecycler;
import garnono.moigorod.pojo.HomeCamDetails;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.tools.App;
import garnono.moigorod.tools.CameraUtils;
import garnono.moigorod.views.EndlessRecyclerOnScrollListener;
import garnono.moigorod.views.GridAutofitLayoutManager;
import garnono.moigorod.views.ItemOffsetDecoration;

public class HomeCamListRecycler extends Fragment implements SearchView.OnQueryTextListener, AuthListener {

    RecyclerView mRecyclerView;
    GridAutofitLayoutManager layoutManager;
    /**
     * Last HTTP code of a first-page response that was not a success; 403 is shown as the
     * not-signed-in layout, and any other code as the generic error.
     */
    Integer status_code;
    ProgressBar progressbar;
    LinearLayout errorLayout;
    LinearLayout emptyAccount;
    TextView notAuth;
    TextView errorMessage;
    Button repeat;
    TextView goToAuthText;
    TextView howTo;
    TextView noCamsThisUser;
    TextView emptyResult;
    Typeface roboto_light;
    FloatingActionButton fab;
    Context context;
    CoordinatorLayout coordinatorLayout;
    Snackbar snackbar;
    CameraUtils cameraUtils;
    HomeCamAdapterRecycler adapterRecycler;
    SearchView searchView;
    /**
     * Query captured by isSearchViewOpenAndNotEmpty, which onAuth then reapplies as a filter.
     */
    CharSequence searchChar;
    App myApp;
    ViewPager viewPager;
    OkHttpClient okHttpClient;
    SwipeRefreshLayout pullToRefresh;
    Retrofit retrofit_2;
    /**
     * Base URL for retrofit_2. The service's relative paths resolve against it, so it keeps its
     * trailing slash.
     */
    private String baseURL = "https://cams.example/api/camera/";
    private BroadcastReceiver receiver;
    FrameLayout fr;
    /**
     * Only feeds the fab check in the scroll callback; it holds the same value as
     * savedScrollPosition.
     */
    Integer itemPosition;
    Integer savedScrollPosition;
    private static final String TAG = "myLogs";
    private static final String URL_ORIGIN = "http://cams.example/api/";
    static final String SAVED_COOKIE = "MyCookie";
    FrameLayout lazyLoadingView;
    /**
     * Index of the next page loadMoreCams asks for. It is set back to 1 on every first-page fetch
     * and goes up by one after each successful lazy load.
     */
    Integer pageCount = 1;
    /**
     * False while the search view is open, so scrolling a filtered list starts no page loads.
     */
    boolean canLazyLoading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.home_cam_recycler, container, false);
        // The instance survives configuration changes, so the adapter's cams and
        // savedScrollPosition carry over. onAuth uses that to redraw without reloading.
        setRetainInstance(true);
        context = getActivity();
        myApp = (App) getActivity().getApplicationContext();

        //main layout
        fr = (FrameLayout) rootView.findViewById(R.id.fr);
        // Loaded once per view creation and applied to the text views below.
        roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Light.ttf");
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.cl);

        //init gridView and set LayoutManager
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.gridview);
        mRecyclerView.setHasFixedSize(true);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        mRecyclerView.addItemDecoration(new ItemOffsetDecoration(spacingInPixels));
        int minWidth = (int)getResources().getDimension(R.dimen.minItemWidht);
        // minWidth lets the grid manager work out how many columns fit the screen width.
        layoutManager = new GridAutofitLayoutManager(context, minWidth);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // savedScrollPosition is the position onAuth scrolls back to. The button only
                // scrolls to the top, so it is hidden once the first item is visible.
                savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
                itemPosition = layoutManager.findFirstVisibleItemPosition();
                if (itemPosition == 0) fab.hide();
            }
        });

        emptyResult = (TextView) rootView.findViewById(R.id.emptyList);
        emptyResult.setTypeface(roboto_light);
        emptyResult.setVisibility(View.GONE);

        // Camera cells take one column and address rows take the whole row, so with three columns
        // an address heads its own line above the cameras. Any other view type also takes one
        // column. adapterRecycler is assigned further down, but the lookup runs only during
        // layout, after the adapter is set.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                int spanCount = layoutManager.getSpanCount();
                switch (adapterRecycler.getItemViewType(position)) {
                    case HomeCamAdapterRecycler.TYPE_CAMERA:
                        spanCount = 1;
                        break;
                    case HomeCamAdapterRecycler.TYPE_ADDRESS:
                        spanCount = layoutManager.getSpanCount();
                        break;
                    default:
                        spanCount = 1;
                        break;
                }

                return spanCount;
            }
        });

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        cameraUtils = new CameraUtils();

        // current_page from the listener is only logged; the page requested is pageCount, which
        // changes only when a lazy load succeeds. A successful first-page fetch replaces this
        // listener.
        mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                Log.v("currentPage", String.valueOf(current_page));
                loadMoreCams(pageCount);
            }
        });

        initRetrofit();

        lazyLoadingView = (FrameLayout) rootView.findViewById(R.id.lazyLoadingView);

        // The anonymous subclass routes the adapter's snack and search-result callbacks to this
        // fragment's methods of the same names.
        adapterRecycler = new HomeCamAdapterRecycler(getActivity()) {
            @Override
            public void showSnack(String text, String backgroundColor, String textColor) {
                HomeCamListRecycler.this.showSnack(text, backgroundColor, textColor);
            }

            @Override
            public void firstPosition(int pos) {
                HomeCamListRecycler.this.firstPosition(pos);
            }

            @Override
            public void emptySearchResult() {
                HomeCamListRecycler.this.emptySearchResult();
            }

            @Override
            public void notEmptySearchResult() {
                HomeCamListRecycler.this.notEmptySearchResult();
            }

        };

        mRecyclerView.setAdapter(adapterRecycler);

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);

        errorLayout = (LinearLayout) rootView.findViewById(R.id.chkInt);
        errorLayout.setVisibility(View.GONE);

        emptyAccount = (LinearLayout) rootView.findViewById(R.id.emptyAccount);
        emptyAccount.setVisibility(View.GONE);

        errorMessage = (TextView) rootView.findViewById(R.id.errorMessage);
        notAuth = (TextView) rootView.findViewById(R.id.notAuth);
        goToAuthText = (TextView) rootView.findViewById(R.id.authText);
        noCamsThisUser = (TextView) rootView.findViewById(R.id.noCamsThisUser);
        howTo = (TextView) rootView.findViewById(R.id.howTo);
        repeat = (Button) rootView.findViewById(R.id.repeat);
        notAuth.setTypeface(roboto_light);
        goToAuthText.setTypeface(roboto_light);
        howTo.setTypeface(roboto_light);
        viewPager = ((MainActivity) getActivity())
                .getViewPager();
        goToAuthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switches the activity's pager to index 3.
                viewPager.setCurrentItem(3);
            }
        });
        // Lets links inside the howTo text be tapped.
        howTo.setMovementMethod(LinkMovementMethod.getInstance());
        noCamsThisUser.setTypeface(roboto_light);
        // The grid stays hidden until a first-page fetch succeeds or onAuth finds cached cams.
        mRecyclerView.setVisibility(View.GONE);

        // The retry button shown with the error layout runs the full first-page fetch again.
        repeat.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                GetRequest();
            }
        });
        repeat.setText("Повторить");
        repeat.setTypeface(roboto_light);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.hide();

        //PullToRefresh
        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // A short drag distance of 20 is enough to start a refresh.
        pullToRefresh.setDistanceToTriggerSync(20);
        pullToRefresh.setSize(SwipeRefreshLayout.DEFAULT);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only a signed-in session refreshes. Otherwise the swipe starts nothing.
                if (Session.getCheckAuth()) {
                    RefreshGetRequest();
                }
            }
        });

        // Each of the three actions reloads the first page for a signed-in session; the intent's
        // extras are not read.
        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshOthersList");
        filter.addAction("refreshAllList");
        filter.addAction("refreshAllFragments");

        receiver = new BroadcastReceiver() {//лиснер
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Session.getCheckAuth()) GetRequest();
            }
        };

        // Registered on the activity context. onDestroyView unregisters it.
        context.registerReceiver(receiver, filter);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerView.scrollToPosition(0);
            }
        });

    return rootView;
    }

    //Snack
    public void showSnack(String text, String backgroundColor, String textColor) {

        // backgroundColor may be null to keep the default background, but textColor is always
        // parsed. Both need a format Color.parseColor accepts, such as "#RRGGBB", or it throws
        // IllegalArgumentException.
        snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        if (backgroundColor != null) {
            sbView.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor(textColor));
        snackbar.show();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each new view registers exactly one
        // fresh receiver.
        context.unregisterReceiver(receiver);
    }

    /**
     * Called by the adapter when a filter matches nothing. It acts only for a signed-in session,
     * so the not-signed-in layout is left alone.
     */
    public void emptySearchResult () {
    if (Session.getCheckAuth()) {
        fab.hide();
        emptyResult.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }
    }

    /**
     * Called by the adapter when a filter matches again; the empty-result text is swapped back for
     * the grid.
     */
    public void notEmptySearchResult () {

        emptyResult.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter's callback for a first position lands here and has no effect.
     */
    public void firstPosition (int pos) {
    }

    public void RefreshGetRequest() {
        // Runs before the connectivity check, so pageCount is back at 1 even when the device is
        // offline.
        resetPageCount();

        if (myApp.hasConnection()) {
            // Rebuilds the client and Retrofit so the request uses the current default cookie
            // handler.
            initRetrofit();

            API.APIService service = retrofit_2.create(API.APIService.class);
            // Collapsing the search view drops any filter, so the reloaded list is shown whole.
            if (searchView != null) searchView.onActionViewCollapsed();
            // First page: CameraUtils.limit items from offset 0.
            Call<ArrayList<HomeCamDetails>> call = service.GetRequestHomeCamList(MainActivity.UserAgent, CameraUtils.limit, 0);
            call.enqueue(new Callback<ArrayList<HomeCamDetails>>() {

                @Override
                public void onResponse(Response<ArrayList<HomeCamDetails>> response, Retrofit retrofit) {

                    pullToRefresh.setRefreshing(false);
                    notAuth.setVisibility(View.GONE);
                    goToAuthText.setVisibility(View.GONE);

                    pullToRefresh.setRefreshing(false);
                    if (response.isSuccess()) {
                        notAuth.setVisibility(View.GONE);
                        goToAuthText.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        ArrayList<HomeCamDetails> homeCams = response.body();
                        // Passes true where loadMoreCams passes false for appended pages.
                        adapterRecycler.addNewCams(true, homeCams);

                        // An empty first page means the account has no cameras, so the
                        // empty-account layout replaces the scroll-to-top button.
                        if (homeCams.size() == 0) {
                            fab.hide();
                            emptyAccount.setVisibility(View.VISIBLE);
                        } else {
                            emptyAccount.setVisibility(View.GONE);
                            fab.show();
                        }
                        // Removes the endless listeners added through addOnScrollListener. The
                        // listener set with setOnScrollListener is kept in its own slot, so the
                        // fab and scroll-position tracking survive.
                        mRecyclerView.clearOnScrollListeners();
                        // A first page shorter than the limit is the whole list, so no endless
                        // listener is attached. For example, with a limit of 20, 12 cams leave
                        // lazy loading off and 20 turn it on.
                        if (adapterRecycler.getAllCams().size() >= CameraUtils.limit) {
                            mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                                @Override
                                public void onLoadMore(int current_page) {
                                    Log.v("currentPage", String.valueOf(current_page));
                                    loadMoreCams(pageCount);
                                }
                            });
                        }
                    } else {
                        status_code = response.raw().code();
                        notAuth.setVisibility(View.GONE);
                        goToAuthText.setVisibility(View.GONE);
                        // 403 is read as a lost session and shows the sign-in prompt instead of
                        // the error layout.
                        if (status_code == 403) {
                            mRecyclerView.setVisibility(View.GONE);
                            fab.hide();
                            notAuth.setVisibility(View.VISIBLE);
                            goToAuthText.setVisibility(View.VISIBLE);
                        } else {
                            showError(context.getString(R.string.cam_not_found));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {

                    progressbar.setVisibility(View.GONE);
                    pullToRefresh.setRefreshing(false);
                    notAuth.setVisibility(View.GONE);
                    goToAuthText.setVisibility(View.GONE);
                    String errMsg = "";
                    // The error text is empty unless the failure was a timeout or a JSON parse
                    // error, and the parse case wins over the timeout case.
                    if (t instanceof SocketTimeoutException) {
                        errMsg = "Превышен интервал ожидания для запроса";
                    }
                    if (t instanceof JsonSyntaxException) errMsg = context.getString(R.string.cam_not_found);
                    showError(errMsg);
                    // Hiding the refresh layout removes the swipe until a successful GetRequest
                    // makes it visible again.
                    pullToRefresh.setVisibility(View.GONE);

                }
            });
        } else {
            ((MainActivity) getActivity()).showSnackInternetError();
            // Stops the spinner that the swipe started, since no request was sent.
            pullToRefresh.setRefreshing(false);
        }
    }

    private void resetPageCount(){

        pageCount = 1;
    }

    /**
     * Same first-page fetch as RefreshGetRequest, but driven by the retry button, the broadcast
     * receiver and onAuth. It shows the central progress bar instead of the swipe spinner, and it
     * leaves the search view as it is.
     */
    public void GetRequest() {
        resetPageCount();

        if (myApp.hasConnection()) {
            initRetrofit();
            API.APIService service = retrofit_2.create(API.APIService.class);
            progressbar.setVisibility(View.VISIBLE);
            Call<ArrayList<HomeCamDetails>> call = service.GetRequestHomeCamList(MainActivity.UserAgent, CameraUtils.limit, 0);
            call.enqueue(new Callback<ArrayList<HomeCamDetails>>() {

                @Override
                public void onResponse(Response<ArrayList<HomeCamDetails>> response, Retrofit retrofit) {

                    notAuth.setVisibility(View.GONE);
                    goToAuthText.setVisibility(View.GONE);
                    progressbar.setVisibility(View.GONE);

                    if (response.isSuccess()) {
                        if (errorLayout.getVisibility() == View.VISIBLE) {
                            errorLayout.setVisibility(View.GONE);
                        }
                        ArrayList<HomeCamDetails> homeCams = response.body();
                        notAuth.setVisibility(View.GONE);
                        goToAuthText.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        // Restores the refresh layout that a failed fetch may have hidden.
                        pullToRefresh.setVisibility(View.VISIBLE);
                        adapterRecycler.addNewCams(true, homeCams);
                        if (homeCams.size() == 0) {
                            fab.hide();
                            emptyAccount.setVisibility(View.VISIBLE);
                        } else {
                            emptyAccount.setVisibility(View.GONE);
                            fab.show();
                        }
                        mRecyclerView.clearOnScrollListeners();
                        if (adapterRecycler.getAllCams().size() >= CameraUtils.limit) {
                            mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                                @Override
                                public void onLoadMore(int current_page) {
                                    Log.v("currentPage", String.valueOf(current_page));
                                    loadMoreCams(pageCount);
                                }
                            });
                        }
                    } else {
                        // Any non-success response hides the refresh layout, so only the retry
                        // button can reload.
                        pullToRefresh.setVisibility(View.GONE);
                        status_code = response.raw().code();
                        notAuth.setVisibility(View.GONE);
                        goToAuthText.setVisibility(View.GONE);
                        if (status_code == 403) {
                            mRecyclerView.setVisibility(View.GONE);
                            fab.hide();
                            notAuth.setVisibility(View.VISIBLE);
                            goToAuthText.setVisibility(View.VISIBLE);
                        } else {
                            showError(context.getString(R.string.cam_not_found));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {

                    progressbar.setVisibility(View.GONE);
                    notAuth.setVisibility(View.GONE);
                    goToAuthText.setVisibility(View.GONE);
                    // A JSON parse error shows both the activity's connection snackbar and the
                    // cam_not_found error text.
                    if (t instanceof JsonSyntaxException) {
                        ((MainActivity) context).showSnackInternetError();
                    }
                    String errMsg = "";
                    if (t instanceof SocketTimeoutException) {
                        errMsg = "Превышен интервал ожидания для запроса";
                    }
                    if (t instanceof JsonSyntaxException) errMsg = context.getString(R.string.cam_not_found);
                    showError(errMsg);
                    pullToRefresh.setVisibility(View.GONE);
                }
            });
        } else {
            ((MainActivity) getActivity()).showSnackInternetError();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Once the menu and its search view go away, lazy loading and pull-to-refresh come back
        // on, just as the close button turns them on.
        if (searchView != null) {
            searchView.onActionViewCollapsed();
            canLazyLoading = true;
            pullToRefresh.setEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_menu, menu);

        // The analytics event is sent each time the menu is built, whether or not the session is
        // signed in.
        App.tracker().send(new HitBuilders.EventBuilder().setCategory("search").setAction("run searchView").build());

        // Only a signed-in session wires the search view. Otherwise searchView keeps its earlier
        // value, which may be null.
        if (Session.getCheckAuth()) {
            searchView = (SearchView) MenuItemCompat.getActionView(
                    menu.findItem(R.id.menu_search));
            searchView.setQueryHint("Поиск по адресу или названию..");
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     searchView.onActionViewCollapsed();
                    // Closing the search during an empty result brings the grid back; the
                    // adapter's filtered state is not reset here.
                    if (emptyResult.getVisibility() == View.VISIBLE) {
                        emptyResult.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                    canLazyLoading = true;
                    pullToRefresh.setEnabled(true);
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the search disables lazy loading and swipe refresh until it is
                    // closed.
                    canLazyLoading = false;
                    pullToRefresh.setEnabled(false);
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves the submit to the SearchView's default handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // The filter runs only over cams already loaded; with none, typing changes
                    // nothing.
                    if ((adapterRecycler.getAllCams() != null) && (adapterRecycler.getAllCams().size() != 0)) {
                        adapterRecycler.getFilter().filter(newText);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Same guarded filter as the listener set on the search view.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        if ((adapterRecycler.getAllCams() != null) && (adapterRecycler.getAllCams().size() != 0)) {
            adapterRecycler.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Same layout as showError, but with the fixed internet-error text.
     */
    public void showInternetError() {

        mRecyclerView.setVisibility(View.GONE);
        fab.hide();
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(R.string.internet_error_test);
        errorMessage.setTypeface(roboto_light);
    }

    /**
     * Hides the grid and fab and shows the error layout with its retry button and the given text,
     * which may be empty.
     */
    public void showError(String text) {

        mRecyclerView.setVisibility(View.GONE);
        fab.hide();
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(text);
        errorMessage.setTypeface(roboto_light);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auth callbacks reach this fragment only while it is resumed, and onPause removes it.
        myApp.registerAuthListener(this);
        fab.hide();
    }

    @Override
    public void onPause() {
        super.onPause();
        myApp.unregisterAuthListener(this);
    }


    /**
     * Besides answering, this stores the query in searchChar when it is not empty, and onAuth
     * depends on that side effect.
     */
    private boolean isSearchViewOpenAndNotEmpty () {

        boolean searchViewOpen = false;

    if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
        searchViewOpen = true;
        searchChar = searchView.getQuery();
    }

        return searchViewOpen;
    }


    @Override
    public void onAuth() {
        // With a live query the cached cams are filtered again. Swipe refresh stays off in that
        // case, as opening the search set it.
        if (isSearchViewOpenAndNotEmpty()) {
            if (adapterRecycler.getAllCams() != null) {
                if (adapterRecycler.getAllCams().size() > 0) {
                    adapterRecycler.getFilter().filter(searchChar);
                }
            }
        } else {
            pullToRefresh.setEnabled(true);
        }
        notAuth.setVisibility(View.GONE);
        goToAuthText.setVisibility(View.GONE);
        progressbar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        fab.show();
        if (errorLayout.getVisibility()==View.VISIBLE){
            errorLayout.setVisibility(View.GONE);
        }
        // Cached cams keep their page count; a fresh start at page 1 only when the first page is
        // fetched again.
        if (adapterRecycler.getAllCams()!=null && adapterRecycler.getAllCams().size() != 0) {

            progressbar.setVisibility(View.GONE);
            // Re-adds the adapter's own cams as a fresh first page and reattaches the adapter so
            // the grid is redrawn.
            if (adapterRecycler.getAllCams()!=null) adapterRecycler.addNewCams(true, adapterRecycler.getAllCams());
            mRecyclerView.setAdapter(adapterRecycler);
            // Restores the first visible item recorded by the scroll callback before the view was
            // rebuilt.
            if (savedScrollPosition != null && adapterRecycler.getAllCams()!=null) mRecyclerView.scrollToPosition(savedScrollPosition);
            fab.show();
        }else{
            // With no cams cached, the first page is fetched.
            resetPageCount();
            GetRequest();
        }
    }

    @Override
    public void notAuth() {

        // Offline, only a snackbar is shown and the current list stays on screen.
        if (myApp.hasConnection()){
            // The cams are cleared so a later onAuth fetches the list again instead of showing
            // cached cams.
            if (adapterRecycler!=null) adapterRecycler.clear();
            mRecyclerView.setVisibility(View.GONE);
            fab.hide();
            if (emptyResult.getVisibility() == View.VISIBLE) emptyResult.setVisibility(View.GONE);
            notAuth.setVisibility(View.VISIBLE);
            goToAuthText.setVisibility(View.VISIBLE);
            emptyAccount.setVisibility(View.GONE);
            if (adapterRecycler.getAllCams() != null) adapterRecycler.clear();
            fab.hide();
        }else{
            ((MainActivity) getActivity()).showSnackInternetError();
        }
    }

    private void initRetrofit (){

        // A new client on each call, with 15-second read and connect timeouts. The process-wide
        // default CookieHandler supplies the session cookies for each request.
        okHttpClient = new OkHttpClient();
        okHttpClient.setCookieHandler(CookieHandler.getDefault());
        okHttpClient.setReadTimeout(15, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);

        retrofit_2 = new Retrofit.Builder()
                .baseUrl(baseURL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private void showLazyLoading (){
        lazyLoadingView.setVisibility(View.VISIBLE);
    }

    private void hideLazyLoading () {
        lazyLoadingView.setVisibility(View.GONE);
    }

    /**
     * page is always pageCount here. A non-success response or a failure leaves pageCount
     * unchanged, so the next scroll trigger asks for the same offset.
     */
    private void loadMoreCams (Integer page) {

        // While the search view is open this returns at once, with no spinner and no request.
        if (canLazyLoading) {
            showLazyLoading();
            if (myApp.hasConnection()) {
                // Uses the retrofit_2 built by the latest initRetrofit call, including the one in
                // onCreateView.
                API.APIService service = retrofit_2.create(API.APIService.class);
                // The offset is the page number passed in times the page size. With a limit of 20,
                // the first extra load asks for offset 20 and the next for 40. pageCount starts at
                // 1 because page 0 is always fetched with offset 0 by GetRequest or
                // RefreshGetRequest, and each page that comes moves it on by one.
                Call<ArrayList<HomeCamDetails>> call = service.GetRequestHomeCamList(MainActivity.UserAgent, CameraUtils.limit, (page*CameraUtils.limit));
                call.enqueue(new Callback<ArrayList<HomeCamDetails>>() {

                    @Override
                    public void onResponse(Response<ArrayList<HomeCamDetails>> response, Retrofit retrofit) {

                        hideLazyLoading();
                        if (response.isSuccess()) {
                            // The count moves on even when the page comes back empty. An empty
                            // page adds nothing to the grid and leaves the fab as it was.
                            pageCount++;
                            ArrayList<HomeCamDetails> cams = response.body();
                            if (cams.size() != 0) {
                                adapterRecycler.addNewCams(false, cams);
                                fab.show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                        hideLazyLoading();
                        progressbar.setVisibility(View.GONE);
                    }
                });
            } else {
                hideLazyLoading();
                progressbar.setVisibility(View.GONE);
                ((MainActivity) getActivity()).showSnackInternetError();
                // Brings back the refresh layout that a failed first-page fetch may have hidden.
                pullToRefresh.setVisibility(View.VISIBLE);
            }
        }
    }
}
