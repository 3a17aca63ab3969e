/*
 * Shows the signed-in user's favorites, fetched from the API through Retrofit, as a grid in a
 * RecyclerView, and switches among the grid, a loading spinner, an empty notice, an error panel
 * and a sign-in prompt. onCreateView builds the views, the adapter and the drag helper. GetRequest
 * and RefreshGetRequest load the first page at offset 0, and loadMoreCams adds later pages while
 * pageCount and canLazyLoading allow it. Broadcasts, the app's auth callbacks onAuth and notAuth,
 * pull-to-refresh and the search field each start one of those loads or filter the adapter. The
 * adapter calls back into the fragment to share an item, show a snackbar or report empty and
 * non-empty results.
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
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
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

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.BottomSheetFragment;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieHandler;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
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
import garnono.moigorod.activity.SortTutorial;
import garnono.moigorod.adapter.FavoriteAdapterRecycler;
import garnono.moigorod.pojo.FavoriteDetails;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.tools.App;
import garnono.moigorod.tools.CameraUtils;
import garnono.moigorod.views.EndlessRecyclerOnScrollListener;
import garnono.moigorod.views.GridAutofitLayoutManager;
import garnono.moigorod.views.ItemOffsetDecoration;
import garnono.moigorod.views.helper.OnStartDragListener;
import garnono.moigorod.views.helper.SimpleItemTouchHelperCallback;

/**
 * Serves as its own auth listener, registered only between onResume and onPause, and as the drag
 * starter for the adapter's item touch helper; its query-text methods return false so the
 * SearchView keeps its default handling.
 */
public class FavoritesListRecycler extends BottomSheetFragment implements SearchView.OnQueryTextListener, AuthListener, OnStartDragListener {

    /**
     * Created and registered in onCreateView and unregistered in onDestroyView; it reloads the
     * list for any of the four actions in the filter.
     */
    private BroadcastReceiver receiver;
    TextView empty;
    Button repeat;
    TextView emptyResult;
    GridAutofitLayoutManager layoutManager;
    OkHttpClient okHttpClient;
    Typeface roboto_light;
    FrameLayout fr;
    LinearLayout errorLayout;
    SwipeRefreshLayout pullToRefresh;
    TextView notAuth;
    TextView errorMessage;
    RecyclerView mRecyclerView;
    ProgressBar progressbar;
    CoordinatorLayout coordinatorLayout;
    FloatingActionButton fab;
    ViewPager viewPager;
    /**
     * Base URL that initRetrofit gives to every Retrofit instance, so every request this fragment
     * makes is resolved against it.
     */
    public final String URL = "https://service.example/api/";
    App myApp;
    TextView goToAuthText;
    /**
     * HTTP status of the last failed response, written by the response callbacks before they
     * choose which error to show.
     */
    Integer status_code;
    Snackbar snackbar;
    Retrofit retrofit_2;
    FavoriteAdapterRecycler adapterRecycler;
    CameraUtils cameraUtils;
    FrameLayout lazyLoadingView;
    /**
     * Index of the next page loadMoreCams asks for; the full loads reset it to 1 because they
     * fetch page 0 themselves, and each successful extra page raises it by one.
     */
    Integer pageCount = 1;
    /**
     * Turned off while the search field is open, so reaching the end of a filtered list fetches no
     * more pages; turned on again when search closes or the menu is destroyed.
     */
    boolean canLazyLoading = true;
    protected BottomSheetLayout bottomSheetLayout;
    /**
     * Written by the scroll listener with the first visible position and read only there, to hide
     * the button at the top.
     */
    Integer itemPosition;
    /**
     * Null until the first scroll event, which is why onAuth checks it before restoring.
     */
    Integer savedScrollPosition;
    Context context;
    SearchView searchView;
    /**
     * Query text copied by isSearchViewOpenAndNotEmpty so onAuth can apply the same filter again.
     */
    CharSequence searchChar;
    /**
     * Attached to mRecyclerView with a callback that wraps the adapter; onStartDrag uses it to
     * begin a drag on a holder the adapter passes in.
     */
    private ItemTouchHelper mItemTouchHelper;

    private static final String URL_ORIGIN = "http://service.example/api/";


    /**
     * Builds the view tree, wires the listeners and the adapter, and leaves the list hidden; no
     * request is sent here, loads come later from broadcasts, onAuth, pull-to-refresh or the
     * repeat button. setRetainInstance keeps this instance across configuration changes, so
     * onCreateView can run again over the same fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.grid_recycler, container, false);
        setRetainInstance(true);
        context = getActivity();
        // The application object must be an App; hasConnection and the auth listener registry are
        // used through it later.
        myApp = (App) getActivity().getApplicationContext();


        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshFavoriteList");
        filter.addAction("noFavorites");
        filter.addAction("refreshAllList");
        filter.addAction("refreshAllFragments");

         // Any of the four actions triggers a full reload, but only when Session.getCheckAuth()
         // reports a signed-in user, so a signed-out screen keeps its prompt.
         receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Session.getCheckAuth()) {
                    GetRequest();
                }
            }
        };


        // The hosting activity must be a MainActivity; the sign-in link uses this pager to switch
        // pages.
        viewPager = ((MainActivity) getActivity()).getViewPager();


        //Получаем шрифт с ассета
        roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Light.ttf");


        emptyResult = (TextView) rootView.findViewById(R.id.emptyList);
        emptyResult.setTypeface(roboto_light);
        emptyResult.setVisibility(View.GONE);

        // The receiver is registered on the activity stored in context, and onDestroyView
        // unregisters it through the same field. Both calls must keep using the same context
        // object.
        context.registerReceiver(receiver, filter);

        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.cl);
        bottomSheetLayout = (BottomSheetLayout) rootView.findViewById(R.id.bottomsheet);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.hide();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.gridview);
        // minWidth is the item width dimension handed to GridAutofitLayoutManager, the same
        // manager every scroll listener queries for positions.
        int minWidth = (int) getResources().getDimension(R.dimen.minItemWidht);
        layoutManager = new GridAutofitLayoutManager(context, minWidth);
        // Set through setOnScrollListener, which RecyclerView keeps apart from listeners added
        // with addOnScrollListener, so clearOnScrollListeners in the load callbacks leaves this
        // one in place.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // savedScrollPosition is the scroll position onAuth restores; reaching the top
                // (position 0) hides the scroll-to-top button.
                savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
                itemPosition = layoutManager.findFirstVisibleItemPosition();
                if (itemPosition == 0) {
                    fab.hide();
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        cameraUtils = new CameraUtils();


        // Initial paging listener; a successful full load clears it and adds a new one only when
        // enough items came back. It passes pageCount, not current_page, so paging follows the
        // fragment's own counter.
        mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                Log.v("currentPage", String.valueOf(current_page));
                loadMoreCams(pageCount);
            }
        });


        // Builds retrofit_2 up front because loadMoreCams does not call initRetrofit itself and
        // may run before any full load.
        initRetrofit();

        lazyLoadingView = (FrameLayout) rootView.findViewById(R.id.lazyLoadingView);


        //Добавим отступы
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        mRecyclerView.addItemDecoration(new ItemOffsetDecoration(spacingInPixels));

        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        fr = (FrameLayout) rootView.findViewById(R.id.fr);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.chkInt);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) rootView.findViewById(R.id.errorMessage);
        //not auth
        notAuth = (TextView) rootView.findViewById(R.id.notAuth);
        goToAuthText = (TextView) rootView.findViewById(R.id.authText);
        empty = (TextView) rootView.findViewById(R.id.favoriteEmpty);
        repeat = (Button) rootView.findViewById(R.id.repeat);

        notAuth.setTypeface(roboto_light);
        goToAuthText.setTypeface(roboto_light);
        goToAuthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the sign-in text switches the pager to page index 3.
                viewPager.setCurrentItem(3);
            }
        });

        // The adapter starts with an empty list and reports back through these overrides; each
        // forwards to the fragment method of the same name, so view state changes in one place.
        adapterRecycler = new FavoriteAdapterRecycler(getActivity(), new ArrayList<FavoriteDetails>(), this) {
            @Override
            public void shareAction(String stream) {
                FavoritesListRecycler.this.shareAction(stream);
            }

            @Override
            public void showSnack(String text, String backgroundColor, String textColor) {
                FavoritesListRecycler.this.showSnack(text, backgroundColor, textColor);

            }

            @Override
            public void isFavoriteListEmpty() {
                FavoritesListRecycler.this.isFavoriteListEmpty();
            }

            @Override
            public void firstPosition(int pos) {
                FavoritesListRecycler.this.firstPosition(pos);
            }

            @Override
            public void emptySearchResult() {
                FavoritesListRecycler.this.emptySearchResult();
            }

            @Override
            public void notEmptySearchResult() {
                FavoritesListRecycler.this.notEmptySearchResult();
            }
        };
        mRecyclerView.setAdapter(adapterRecycler);

        // Touch gestures on items are routed by SimpleItemTouchHelperCallback to the adapter.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapterRecycler);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);


        empty.setTypeface(roboto_light);
        empty.setVisibility(View.GONE);


        // Stays hidden until a load succeeds or onAuth finds items, so an empty grid never shows
        // behind the spinner or the prompt.
        mRecyclerView.setVisibility(View.GONE);

        // Retry runs the full first-page load again, which also resets paging.
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetRequest();
            }
        });
        repeat.setText("Повторить");
        repeat.setTypeface(roboto_light);

        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // The trigger distance is 20 pixels, so a short pull is enough to start a refresh.
        pullToRefresh.setDistanceToTriggerSync(20);
        pullToRefresh.setSize(SwipeRefreshLayout.DEFAULT);

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only a signed-in user triggers the refresh request.
                if (Session.getCheckAuth()) {
                    RefreshGetRequest();
                }
            }
        });





        // Scroll-to-top button; the scroll listener hides it once position 0 is the first visible
        // item.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerView.scrollToPosition(0);
            }
        });

        return rootView;
    }



 /**
  * Called from the adapter with a stream id; builds a plain-text send intent whose text is the
  * share link plus that id, then offers the matching apps in a bottom sheet instead of the system
  * chooser.
  */
 public void shareAction(String stream) {

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/stream/" + stream);
        shareIntent.setType("text/plain");



        /**
         * Подготовка и отображение меню с приложениями доступными для «Поделиться»
         */
        IntentPickerSheetView intentPickerSheet = new IntentPickerSheetView(getActivity(), shareIntent, "Поделиться", new IntentPickerSheetView.OnIntentPickedListener() {
            @Override
            public void onIntentPicked(IntentPickerSheetView.ActivityInfo activityInfo) {
                // The sheet is dismissed before the chosen app starts, so it is not left open when
                // the user returns.
                bottomSheetLayout.dismissSheet();
                startActivity(activityInfo.getConcreteIntent(shareIntent));
            }
        });

        // Packages whose name starts with com.android are dropped from the picker.
        intentPickerSheet.setFilter(new IntentPickerSheetView.Filter() {
            @Override
            public boolean include(IntentPickerSheetView.ActivityInfo info) {
                return !info.componentName.getPackageName().startsWith("com.android"); // Ignore AOSP intent resolvers, etc.
            }
        });
        // Labels are compared right against left, so a label starting with Z comes before one
        // starting with A.
        intentPickerSheet.setSortMethod(new Comparator<IntentPickerSheetView.ActivityInfo>() {
            @Override
            public int compare(IntentPickerSheetView.ActivityInfo lhs, IntentPickerSheetView.ActivityInfo rhs) {
                return rhs.label.compareTo(lhs.label); // Reverse alphabetical
            }
        });
        bottomSheetLayout.showWithSheetView(intentPickerSheet);
        // The button is hidden while the sheet covers the list.
        fab.hide();
    }

    /**
     * Called by the adapter to begin a drag on the given holder through the helper attached in
     * onCreateView.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }


    /**
     * Отображение ошибки работы с интернет-соединением
     */
    public void showInternetError() {
        // Unlike showErrorFromServer, this also hides the sign-in prompt and always uses the same
        // string resource.
        fab.hide();
        mRecyclerView.setVisibility(View.GONE);
        notAuth.setVisibility(View.GONE);
        goToAuthText.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(R.string.internet_error_test);
        errorMessage.setTypeface(roboto_light);
    }

    /**
     * Отображение ошибок с сервера
     */
    public void showErrorFromServer(String text) {
        // Leaves the sign-in prompt alone, so callers hide notAuth and goToAuthText themselves
        // before calling it.
        fab.hide();
        mRecyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(text);
        errorMessage.setTypeface(roboto_light);
    }

    /**
     * Если список камер пуст, отображаем текстовое сообщение о пустом списке
     */
    public void emptySearchResult() {
        // Called when a load returns no body or when the adapter reports no matches for a filter;
        // notEmptySearchResult and the search close button undo it.
        emptyResult.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        fab.hide();
    }

    /**
     * Counterpart of emptySearchResult; it does not show the scroll-to-top button, callers do that
     * when needed.
     */
    public void notEmptySearchResult() {
        emptyResult.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Сброс номера страницы загрузки до значения первой страницы
     */
    private void resetPageCount() {
        pageCount = 1;
    }


    /**
     * Обновляем список избранного по свайпу
     */
    public void RefreshGetRequest() {
        // Pull-to-refresh path: resets paging and fetches page 0 again, but unlike GetRequest it
        // neither clears the adapter first nor shows the central progress bar, and it collapses
        // any open search before the request.
        resetPageCount();
        if (myApp.hasConnection()) {
            if (searchView != null) {
                searchView.onActionViewCollapsed();
            }
            notAuth.setVisibility(View.GONE);
            goToAuthText.setVisibility(View.GONE);
            // A new client is built for every full load, so it picks up whatever
            // CookieHandler.getDefault() returns at that moment.
            initRetrofit();
            API.APIService service = retrofit_2.create(API.APIService.class);
            // Offset 0 with CameraUtils.limit items is the first page; pageCount was reset to 1,
            // so the next load-more starts right after it.
            Call<ArrayList<FavoriteDetails>> call = service.getFavoritesCams(MainActivity.UserAgent, CameraUtils.limit, 0);
            call.enqueue(new Callback<ArrayList<FavoriteDetails>>() {

                @Override
                public void onResponse(Response<ArrayList<FavoriteDetails>> response, Retrofit retrofit) {
                    // The refresh indicator is stopped first on every response, successful or not.
                    pullToRefresh.setRefreshing(false);
                    if (response.isSuccess()) {
                        notAuth.setVisibility(View.GONE);
                        goToAuthText.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        ArrayList<FavoriteDetails> cams = response.body();

                        // A null body counts as no items and shows the empty-result notice rather
                        // than the empty-favorites text.
                        if (cams == null) {
                            fab.hide();
                            emptySearchResult();
                        } else {
                            notEmptySearchResult();
                            adapterRecycler.addItem(cams);
                            // Old paging listeners are removed so their page state does not carry
                            // over, and a new one is added only when getAllCams() holds at least
                            // limit entries. With a limit of 20, 20 items add one and 12 items add
                            // none, so a short list never asks for a second page.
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

                            fab.show();

                        }

                    } else {
                        status_code = response.raw().code();
                        if (status_code == 403) {
                            showErrorFromServer(context.getString(R.string.cam_not_found));
                        }
                        notAuth.setVisibility(View.GONE);
                        goToAuthText.setVisibility(View.GONE);
                        showErrorFromServer(context.getString(R.string.cam_not_found));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    pullToRefresh.setRefreshing(false);
                    // Only timeouts and malformed JSON get a message; for any other throwable
                    // errMsg stays empty and the error panel shows without text.
                    String errMsg = "";
                    notAuth.setVisibility(View.GONE);
                    goToAuthText.setVisibility(View.GONE);
                    if (t instanceof SocketTimeoutException) {
                        errMsg = "Превышен интервал ожидания для запроса";
                    }
                    if (t instanceof JsonSyntaxException) {
                        errMsg = context.getString(R.string.cam_not_found);
                    }
                    showErrorFromServer(errMsg);
                }
            });
        } else {
            ((MainActivity) getActivity()).showSnackInternetError();
            pullToRefresh.setRefreshing(false);
        }
    }


    /**
     * Full load: resets paging, clears the adapter, shows the spinner and fetches page 0. It runs
     * from broadcasts, the retry button and onAuth. With no connection nothing is cleared and only
     * the activity's snackbar appears.
     */
    public void GetRequest() {
        resetPageCount();
        if (myApp.hasConnection()) {
            initRetrofit();
            API.APIService service = retrofit_2.create(API.APIService.class);
            progressbar.setVisibility(View.VISIBLE);
            // Cleared before the request is sent, so if the request fails the adapter stays empty.
            adapterRecycler.clear();
            Call<ArrayList<FavoriteDetails>> call = service.getFavoritesCams(MainActivity.UserAgent, CameraUtils.limit, 0);
            call.enqueue(new Callback<ArrayList<FavoriteDetails>>() {
                @Override
                public void onResponse(Response<ArrayList<FavoriteDetails>> response, Retrofit retrofit) {
                    notAuth.setVisibility(View.GONE);
                    goToAuthText.setVisibility(View.GONE);
                    // The spinner is hidden on every response before the outcome is checked.
                    progressbar.setVisibility(View.GONE);
                    if (response.isSuccess()) {
                        pullToRefresh.setVisibility(View.VISIBLE);
                        notAuth.setVisibility(View.GONE);
                        goToAuthText.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        ArrayList<FavoriteDetails> cams = response.body();
                        // A null body shows the no-results notice; an empty list instead shows the
                        // empty-favorites text and keeps the button hidden.
                        if (cams == null) {
                            fab.hide();
                            emptySearchResult();
                        } else {
                            notEmptySearchResult();

                            adapterRecycler.addItem(cams);
                            fab.show();
                            if (cams.size() == 0) {
                                fab.hide();
                                empty.setVisibility(View.VISIBLE);
                            } else {
                                empty.setVisibility(View.GONE);
                                fab.show();
                            }

                            // Same paging-listener reset as in RefreshGetRequest, with the same
                            // limit threshold.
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
                        }
                    } else {
                        // On an error status the whole refresh container is hidden, not only the
                        // list, so pull-to-refresh stays unavailable until a later success or
                        // onAuth shows it again.
                        pullToRefresh.setVisibility(View.GONE);

                        status_code = response.raw().code();
                        if (status_code == 403) {
                        }
                        notAuth.setVisibility(View.GONE);
                        goToAuthText.setVisibility(View.GONE);
                        showErrorFromServer(context.getString(R.string.cam_not_found));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    progressbar.setVisibility(View.GONE);
                    notAuth.setVisibility(View.GONE);
                    goToAuthText.setVisibility(View.GONE);
                    // A JsonSyntaxException both raises the activity's internet snackbar and,
                    // below, puts the not-found text on the error panel.
                    if (t instanceof JsonSyntaxException) {
                        ((MainActivity) context).showSnackInternetError();
                    }
                    progressbar.setVisibility(View.GONE);
                    String errMsg = "";
                    if (t instanceof SocketTimeoutException) {
                        errMsg = "Превышен интервал ожидания для запроса";
                    }
                    if (t instanceof JsonSyntaxException) {
                        errMsg = context.getString(R.string.cam_not_found);
                    }
                    showErrorFromServer(errMsg);
                    // Hiding the refresh container matches the error-status branch.
                    pullToRefresh.setVisibility(View.GONE);
                }
            });
        } else {
            ((MainActivity) getActivity()).showSnackInternetError();
        }
    }

    /**
     * Обработчик отображения Snackbar
     */
    public void showSnack(String text, String backgroundColor, String textColor) {
        // backgroundColor may be null to keep the default background; textColor is always parsed,
        // so it must be a string Color.parseColor accepts, such as #FFFFFF, or the call throws
        // IllegalArgumentException.
        snackbar = Snackbar
                .make(coordinatorLayout, text, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        if (backgroundColor != null) {
            sbView.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        // The text view is found by the support design library's own id so its color can be
        // changed.
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.parseColor(textColor));
        snackbar.show();
    }

    /**
     * Adapter callback with a position; only 0 has an effect, hiding the scroll-to-top button.
     */
    public void firstPosition(int pos) {
        if (pos == 0) {
            fab.hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the search item is added.
        setHasOptionsMenu(true);
    }


    /**
     * Adapter callback for an empty favorites list; it shows the empty text and leaves the list's
     * own visibility as it is.
     */
    public void isFavoriteListEmpty() {
        fab.hide();
        empty.setVisibility(View.VISIBLE);
    }


    /**
     * Inflates the menu and sends an analytics event on every call, but wires the search view only
     * for a signed-in user, so searchView can stay null, which the null checks in
     * RefreshGetRequest, onDestroyOptionsMenu and isSearchViewOpenAndNotEmpty allow for.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_menu, menu);
        App.tracker().send(new HitBuilders.EventBuilder("search", "run searchView").build());
        if (Session.getCheckAuth()) {
            searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
            searchView.setQueryHint("Поиск по названию...");
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            ImageView closeButton = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
            // устанавливаем свой обработчик нажатий для этой кнопки
            closeButton.setOnClickListener(new View.OnClickListener() {
                // Replaces the default close action: collapses the field, undoes an empty-result
                // notice and turns paging and pull-to-refresh back on, which opening the search
                // had turned off.
                public void onClick(View v) {
                    searchView.onActionViewCollapsed();
                    //коллапсим восстанавливаем видимость списка камер
                    if (emptyResult.getVisibility() == View.VISIBLE) {
                        emptyResult.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                    canLazyLoading = true;
                    pullToRefresh.setEnabled(true);
                }
            });
            // Pull-to-refresh is turned off together with paging, so neither can replace the
            // filtered list while search is open.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //отключаем подгрузку камер на время поиска
                    canLazyLoading = false;
                    pullToRefresh.setEnabled(false);
                }
            });
            // Each change of text filters the adapter's items; submit does nothing extra because
            // filtering already happened on change, and returning false keeps the default
            // SearchView behaviour.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (adapterRecycler.getAllCams() != null) {
                        adapterRecycler.getFilter().filter(newText);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Filters only when the adapter holds at least one item.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapterRecycler.getAllCams() != null && adapterRecycler.getAllCams().size() != 0) {
            adapterRecycler.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Auth callbacks arrive only while the fragment is resumed; onPause removes the
        // registration.
        myApp.registerAuthListener(this);
        fab.hide();
    }


    @Override
    public void onPause() {

        super.onPause();
        myApp.unregisterAuthListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Must pair with the registration in onCreateView on the same context; with retained
        // instances, the next onCreateView registers a new receiver.
        context.unregisterReceiver(receiver);
    }


    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (searchView != null) {
            searchView.onActionViewCollapsed();
            // The close-button handler does not run when the menu is torn down, so lazy loading and
            // pull-to-refresh are re-enabled here.
            canLazyLoading = true;
            pullToRefresh.setEnabled(true);
        }
    }


    /**
     * True only when the search view exists and holds text; as a side effect it stores that text
     * in searchChar for onAuth.
     */
    private boolean isSearchViewOpenAndNotEmpty() {
        boolean result = false;
        if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
            result = true;
            searchChar = searchView.getQuery();
        }
        return result;
    }

    /**
     * Called through the App's auth listener registry while resumed. If the adapter already holds
     * items it shows them again, reapplies an open search query and restores the scroll position;
     * otherwise it loads from the server when signed in with a default cookie handler, or shows
     * the sign-in prompt.
     */
    @Override
    public void onAuth() {
        if (isSearchViewOpenAndNotEmpty()) {
            if (adapterRecycler.getAllCams() != null && adapterRecycler.getAllCams().size() != 0) {
                adapterRecycler.getFilter().filter(searchChar);
            }
        } else {
            // Pull-to-refresh is turned back on only when no search text is open, so it stays off
            // over a filtered view.
            pullToRefresh.setEnabled(true);
        }
        // Скрываем экран с просьбой авторизоваться
        notAuth.setVisibility(View.GONE);
        goToAuthText.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);


        if (adapterRecycler.getAllCams() != null && adapterRecycler.getAllCams().size() != 0) {
            progressbar.setVisibility(View.GONE);
            pullToRefresh.setVisibility(View.VISIBLE);
            if (adapterRecycler.getAllCams().size() == 0) {
                fab.hide();
                empty.setVisibility(View.VISIBLE);
            } else {
                empty.setVisibility(View.GONE);
            }
            // The adapter's own items are handed back to addItem and the adapter is set on the
            // list again before the scroll position is restored.
            adapterRecycler.addItem(adapterRecycler.getAllCams());
            mRecyclerView.setAdapter(adapterRecycler);
            // savedScrollPosition stays null until the first scroll, so the restore is skipped
            // then. It is set to 0 afterwards, so a second onAuth without scrolling returns to the
            // top.
            if (savedScrollPosition != null) {
                mRecyclerView.scrollToPosition(savedScrollPosition);
            }
            savedScrollPosition = 0;
        } else {
            // A request needs both the session flag and a default CookieHandler, since
            // initRetrofit passes that handler to the HTTP client.
            if (Session.getCheckAuth() && CookieHandler.getDefault() != null) {
                GetRequest();
            } else {
                empty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                fab.hide();
                notAuth.setVisibility(View.VISIBLE);
                goToAuthText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Signed-out state: clears the adapter and leaves only the sign-in prompt visible; offline,
     * the screen is left as it is and a snackbar appears instead.
     */
    @Override
    public void notAuth() {
        if (myApp.hasConnection()) {
            fab.hide();
            empty.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            notAuth.setVisibility(View.VISIBLE);
            goToAuthText.setVisibility(View.VISIBLE);
            adapterRecycler.clear();
            if (emptyResult.getVisibility() == View.VISIBLE) {
                emptyResult.setVisibility(View.GONE);
            }
        } else {
            ((MainActivity) getActivity()).showSnackInternetError();
        }
    }


    /**
     * Shows the sort tutorial once, the first time the page becomes visible while resumed with
     * more than one item, so a single favorite does not trigger it but two do.
     * firstRunFavoriteSort in the activity's shared preferences is set to false right after
     * launching, so it does not show again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isResumed keeps this from running before onCreateView has created the adapter it reads.
        if (isVisibleToUser && isResumed()) {
            if (Session.getCheckAuth() && adapterRecycler.getAllCams() != null && adapterRecycler.getAllCams().size() > 1) {
                SharedPreferences settings = getActivity().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
                boolean firstRun = settings.getBoolean("firstRunFavoriteSort", true);

                if (firstRun) {
                    Intent i = new Intent(getActivity(), SortTutorial.class);
                    startActivity(i);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("firstRunFavoriteSort", false);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The 15-second read and connect timeouts are what surface as SocketTimeoutException in the
     * failure handlers; the Gson converter maps the JSON body to FavoriteDetails lists, and a
     * malformed body arrives as JsonSyntaxException.
     */
    private void initRetrofit() {
        okHttpClient = new OkHttpClient();
        okHttpClient.setCookieHandler(CookieHandler.getDefault());
        okHttpClient.setReadTimeout(15, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);

        retrofit_2 = new Retrofit.Builder()
                .baseUrl(URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Footer spinner shown while an extra page loads; every path of loadMoreCams that shows it
     * hides it again.
     */
    private void showLazyLoading() {
        lazyLoadingView.setVisibility(View.VISIBLE);
    }

    private void hideLazyLoading() {
        lazyLoadingView.setVisibility(View.GONE);
    }


    /**
     * The page argument is a page index, not a row offset; it is multiplied by
     * CameraUtils.limit. The first page is fetched with offset 0 and pageCount is reset to 1, so
     * the first load-more call asks for offset 1 * limit. If limit were 20, later calls would ask
     * for offsets 20, 40, 60 as pageCount goes 1, 2, 3. pageCount moves on only when a page has
     * come, and nothing happens while canLazyLoading is false.
     */
    private void loadMoreCams(Integer page) {
        if (canLazyLoading) {
            showLazyLoading();
            if (myApp.hasConnection()) {
                // Reuses retrofit_2 from the last initRetrofit call instead of building a new
                // client.
                API.APIService service = retrofit_2.create(API.APIService.class);
                Call<ArrayList<FavoriteDetails>> call = service.getFavoritesCams(MainActivity.UserAgent, CameraUtils.limit, (page * CameraUtils.limit));
                call.enqueue(new Callback<ArrayList<FavoriteDetails>>() {

                    @Override
                    public void onResponse(Response<ArrayList<FavoriteDetails>> response, Retrofit retrofit) {
                        hideLazyLoading();
                        if (response.isSuccess()) {
                            // Moved on only now, so a failed attempt asks for the same page again.
                            pageCount = pageCount + 1;
                            ArrayList<FavoriteDetails> cams = response.body();
                            // Extra pages are handed to addNewCams rather than addItem, the method
                            // the full loads use.
                            adapterRecycler.addNewCams(cams);
                            fab.show();

                        } else {
                            status_code = response.raw().code();
                            // Only 404 and 403 show the error panel; any other error status just
                            // hides the footer spinner and leaves the list and pageCount as they
                            // are.
                            if (status_code == 404 || status_code == 403) {
                                showErrorFromServer(context.getString(R.string.cam_not_found));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        hideLazyLoading();
                        progressbar.setVisibility(View.GONE);
                        String errMsg = "";
                        if (t instanceof SocketTimeoutException) {
                            errMsg = "Превышен интервал ожидания для запроса";
                        }
                        if (t instanceof JsonSyntaxException) {
                            errMsg = context.getString(R.string.cam_not_found);
                        }
                        // A failed extra page replaces the whole list with the error panel and
                        // hides the refresh container, like a failed full load.
                        showErrorFromServer(errMsg);
                        pullToRefresh.setVisibility(View.GONE);
                    }
                });
            } else {
                // Offline, the footer is hidden at once, pageCount stays the same and the refresh
                // container is made visible.
                hideLazyLoading();
                progressbar.setVisibility(View.GONE);
                ((MainActivity) getActivity()).showSnackInternetError();
                pullToRefresh.setVisibility(View.VISIBLE);
            }
        }
    }
}
