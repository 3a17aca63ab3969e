/*
 * Shows the camera list as an auto-fitting grid, loading camera records from a REST API with
 * Retrofit and handing them to CamListRecyclerAdapter. GetRequest and RefreshGetRequest load the
 * first page at offset 0 and reset pageCount. An endless-scroll listener then calls loadMoreCams
 * to append later pages. The search view filters the adapter through its Filter, and while it is
 * open it switches off lazy loading and pull-to-refresh through canLazyLoading. Refresh broadcasts
 * and the app's auth callbacks (onAuth, notAuth) either redraw the cached list or start a new
 * first-page load when the list is empty and no request is in flight.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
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
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.Interface.AuthListener;
import garnono.moigorod.R;
import garnono.moigorod.activity.CamNotFound;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.activity.PublicCam;
import garnono.moigorod.adapter.CamListRecyclerAdapter;
import garnono.moigorod.pojo.CamDetails;
import garnono.moigorod.tools.App;
import garnono.moigorod.tools.CameraUtils;
import garnono.moigorod.views.EndlessRecyclerOnScrollListener;
import garnono.moigorod.views.GridAutofitLayoutManager;
import garnono.moigorod.views.ItemOffsetDecoration;

/**
 * Fragment that owns the grid, its loading and error views, and the share sheet. It is registered
 * as the app's auth listener from onResume to onPause. The menu's search view is given its own
 * anonymous query listener in onCreateOptionsMenu, not this instance.
 */
public class CamListRecycler extends BottomSheetFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, AuthListener {

    RecyclerView mRecyclerView;
    CamListRecyclerAdapter adapterRecycler;
    SearchView searchView;
    Button repeat;
    RecyclerView.LayoutManager lm;
    LinearLayout errorLayout;
    FloatingActionButton fab;
    TextView errorMessage;
    Snackbar snackbar;
    BottomSheetLayout bottomSheetLayout;
    Typeface roboto_light;
    /**
     * Every Retrofit instance built by initRetrofit uses this base, and the getCameras path is
     * resolved against it.
     */
    public final String URL = "https://cameras.example/api/camera/";
    OkHttpClient okHttpClient;
    /**
     * Rebuilt by initRetrofit on each first-page load, and reused as is by loadMoreCams.
     */
    Retrofit retrofit_2;
    CameraUtils cameraUtils;
    Context context;
    /**
     * HTTP code of the last unsuccessful response. Only 404 and 403 switch to the error panel;
     * other codes leave the current view as it is.
     */
    Integer status_code;
    Toolbar toolbar;
    CoordinatorLayout coordinatorLayout;
    ProgressBar progressbar;
    FrameLayout fr;
    SwipeRefreshLayout pullToRefresh;
    App myApp;
    private BroadcastReceiver dirtyReceiver;
    /**
     * First visible adapter position, updated on every scroll. onAuth and notAuth scroll back to
     * it after re-adding the cached list; while it is null (no scroll yet), no position is
     * restored.
     */
    Integer savedScrollPosition;
    GridAutofitLayoutManager layoutManager;

    TextView emptyResult;
    private BroadcastReceiver receiver;
    /**
     * Last non-empty query captured by isSearchViewOpenAndNotEmpty, which onAuth and notAuth
     * reapply as the adapter filter.
     */
    CharSequence searchChar;
    /**
     * True while a GetRequest or loadMoreCams call is in flight. The auth callbacks skip starting
     * GetRequest while it is set; RefreshGetRequest neither sets nor checks it.
     */
    boolean isDoingRequest = false;
    /**
     * True between onCreateView and onDestroyView.
     */
    boolean isFragmentOpen = false;
    /**
     * Next page index passed to loadMoreCams. Every first-page load resets it to 1, and it goes up
     * only after a page arrives successfully.
     */
    Integer pageCount = 1;

    FrameLayout lazyLoadingView;
    /**
     * Gate checked first in loadMoreCams. Opening the search view clears it; closing the search or
     * destroying the menu sets it again. While it is false, scroll-triggered loads do nothing and
     * no indicator is shown.
     */
    boolean canLazyLoading = true;

    public CamListRecycler() {
    }

    /**
     * Inflates the layout, wires the grid, adapter, refresh, retry and FAB listeners, and
     * registers the refresh receiver. No request is started here; loading begins in GetRequest,
     * reached through the auth callbacks, a broadcast or the retry button.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isFragmentOpen = true;
        View rootView = inflater.inflate(R.layout.grid_recycler, container, false);
        // The fragment instance is kept across configuration changes, while its view is made anew
        // for each activity, so the receiver registered below is unregistered in onDestroyView.
        setRetainInstance(true);
        // The host activity. Later callbacks use it for strings and to start activities, and the
        // receiver is registered on it.
        context = this.getActivity();
        // The application object must be an App, since it supplies hasConnection and the
        // auth-listener registry.
        myApp = (App) getActivity().getApplicationContext();
        // Built here so that retrofit_2 exists before any loadMoreCams call, which does not build
        // its own instance.
        initRetrofit();


        lazyLoadingView = (FrameLayout) rootView.findViewById(R.id.lazyLoadingView);
        // The host must be a MainActivity; the cast fails otherwise, and the other MainActivity
        // casts below rely on the same fact.
        toolbar = ((MainActivity) getActivity()).getToolbar();
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.cl);
        bottomSheetLayout = (BottomSheetLayout) rootView.findViewById(R.id.bottomsheet);

        roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Light.ttf");
        progressbar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        // Stays visible until GetRequest's response or failure, or its offline branch, hides it.
        progressbar.setVisibility(View.VISIBLE);

        emptyResult = (TextView) rootView.findViewById(R.id.emptyList);
        emptyResult.setTypeface(roboto_light);
        emptyResult.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.gridview);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // Starts hidden; a successful load shows it, and returning to the first item hides it
        // again.
        fab.hide();
        mRecyclerView.setHasFixedSize(true);
        // Minimum item width in pixels, read from a dimension resource and passed to
        // GridAutofitLayoutManager for its columns.
        int minItem = (int) getResources().getDimension(R.dimen.minItemWidht);
        //Setup layout manager for items with auto fit columns
        Log.d("TAG ", String.valueOf(minItem));
        layoutManager = new GridAutofitLayoutManager(context, minItem);
        // Set through the single-listener setter, which RecyclerView keeps apart from the list
        // that clearOnScrollListeners empties. This is why RefreshGetRequest's clear leaves the
        // listener in place.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                              @Override
                                              public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                  super.onScrolled(recyclerView, dx, dy);
                                                  // Recorded on every scroll so the auth callbacks can
                                                  // restore the position later.
                                                  savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
                                                  int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                                                  // Scrolling only ever hides the FAB at the top; it
                                                  // is shown only by completed loads.
                                                  if (firstVisibleItem == 0) {
                                                      fab.hide();
                                                  }

                                              }

                                          }
        );
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        // Adds the same pixel offset around every item.
        mRecyclerView.addItemDecoration(new ItemOffsetDecoration(spacingInPixels));


        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        cameraUtils = new CameraUtils();
        // The page number this listener counts is only logged; the request uses this fragment's
        // pageCount, so paging follows pageCount resets and successful loads.
        mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                Log.v("currentPage", String.valueOf(current_page));
                loadMoreCams(pageCount);
                //do pagination.. i.e fetch new data
            }
        });

        // Starts with an empty list. The anonymous subclass sends the adapter's share, snackbar,
        // position and empty-result callbacks to this fragment's methods.
        adapterRecycler = new CamListRecyclerAdapter(getActivity(), new ArrayList<CamDetails>()) {
            @Override
            public void shareAction(String stream) {
                CamListRecycler.this.shareAction(stream);
            }

            @Override
            public void showSnack(String text, String color, String colorText) {
                CamListRecycler.this.showSnack(text, color, colorText);
            }

            @Override
            public void firstPosition(int firstVis) {
                CamListRecycler.this.firstPosition(firstVis);
            }

            @Override
            public void emptySearchResult() {
                CamListRecycler.this.emptySearchResult();
            }

            @Override
            public void notEmptySearchResult() {
                CamListRecycler.this.notEmptySearchResult();
            }
        };

        mRecyclerView.setAdapter(adapterRecycler);


        fr = (FrameLayout) rootView.findViewById(R.id.fr);

        errorLayout = (LinearLayout) rootView.findViewById(R.id.chkInt);
        errorLayout.setVisibility(View.GONE);
        errorMessage = (TextView) rootView.findViewById(R.id.errorMessage);
        repeat = (Button) rootView.findViewById(R.id.repeat);
        // The retry button's label and font are set in code, not in the layout.
        repeat.setText("Повторить");
        repeat.setTypeface(roboto_light);
        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // About 20 pixels of pull are enough to start a refresh.
        pullToRefresh.setDistanceToTriggerSync(20);
        pullToRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        // Pull-to-refresh goes to RefreshGetRequest, which does not clear the adapter or show the
        // progress bar, unlike GetRequest.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshGetRequest();
            }
        });
        IntentFilter filter = new IntentFilter();


        // Any of these four actions runs the same receiver below.
        filter.addAction("refreshOthersList");
        filter.addAction("refreshAfterLogout");
        filter.addAction("refreshAllList");
        filter.addAction("refreshAllFragments");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The adapter is created before this receiver is registered, so the check only
                // guards later changes to the field.
                if (adapterRecycler != null) {
                    adapterRecycler.clear();

                }
                GetRequest();
            }
        };
        // Registered on the activity context and unregistered in onDestroyView. Any of the four
        // refresh broadcasts clears the list and reloads from page 0.
        context.registerReceiver(receiver, filter);


        // Retry reloads the first page from scratch through GetRequest, clearing the list first.
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetRequest();
            }
        });

        // After the jump, onScrolled sees position 0 and hides the FAB.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.scrollToPosition(0);
            }
        });


        return rootView;
    }

    /**
     * Unregisters the receiver that onCreateView registered on the stored activity context. Each
     * new view registers a fresh receiver, so each registration has exactly one matching
     * unregister.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        context.unregisterReceiver(receiver);
        isFragmentOpen = false;
    }

    /**
     * Adapter callback; this fragment takes no action on it.
     */
    public void firstPosition(int firstVisibleItem) {
    }

    /**
     * Shows a short snackbar in the coordinator layout. A null color keeps the default background.
     * colorText is always parsed, so it must be a string Color.parseColor accepts, such as
     * #RRGGBB; otherwise IllegalArgumentException is thrown.
     */
    public void showSnack(final String text, String color, String colorText) {
        snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        if (color != null) {
            sbView.setBackgroundColor(Color.parseColor(color));
        }
        // The text view is found by the support design library's snackbar_text id.
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.parseColor(colorText));
        snackbar.show();

    }

    /**
     * Builds a plain-text send intent with the stream name appended to the stream address. The app
     * chooser is shown inside the bottom sheet rather than the system dialog. The FAB is hidden
     * while the sheet is up.
     */
    public void shareAction(final String stream) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://stream.example/stream/" + stream);
        shareIntent.setType("text/plain");
        IntentPickerSheetView intentPickerSheet = new IntentPickerSheetView(getActivity(), shareIntent, "Поделиться", new IntentPickerSheetView.OnIntentPickedListener() {
            @Override
            public void onIntentPicked(IntentPickerSheetView.ActivityInfo activityInfo) {
                // The sheet is dismissed before the picked app starts, so it does not stay on
                // screen behind it.
                bottomSheetLayout.dismissSheet();
                startActivity(activityInfo.getConcreteIntent(shareIntent));
            }
        });
        // Hides every target whose package name starts with com.android.
        intentPickerSheet.setFilter(new IntentPickerSheetView.Filter() {
            @Override
            public boolean include(IntentPickerSheetView.ActivityInfo info) {
                return !info.componentName.getPackageName().startsWith("com.android");
            }
        });
        // The arguments are swapped, so labels sort in reverse order. For example, compare(Mail,
        // Chat) returns "Chat".compareTo("Mail"), which is negative, so Mail is listed before
        // Chat.
        intentPickerSheet.setSortMethod(new Comparator<IntentPickerSheetView.ActivityInfo>() {
            @Override
            public int compare(IntentPickerSheetView.ActivityInfo lhs, IntentPickerSheetView.ActivityInfo rhs) {
                return rhs.label.compareTo(lhs.label);
            }
        });

        bottomSheetLayout.showWithSheetView(intentPickerSheet);

        fab.hide();
    }


    private void resetPageCount() {
        pageCount = 1;
    }


    /**
     * First-page reload for pull-to-refresh. It collapses search, fetches offset 0, appends the
     * filtered result, and installs a new endless-scroll listener. Without a connection it only
     * stops the spinner and shows the activity's offline snackbar.
     */
    public void RefreshGetRequest() {
        resetPageCount();
        if (myApp.hasConnection()) {
            if (searchView != null) {
                // An open search view is collapsed before the reload.
                searchView.onActionViewCollapsed();
            }

            // A new Retrofit instance is built, and later loadMoreCams calls reuse it.
            initRetrofit();
            API.APIService service = retrofit_2.create(API.APIService.class);
            // Asks for CameraUtils.limit items starting at offset 0.
            Call<ArrayList<CamDetails>> call = service.getCameras(MainActivity.UserAgent, CameraUtils.limit, 0);
            call.enqueue(new Callback<ArrayList<CamDetails>>() {
                @Override
                public void onResponse(Response<ArrayList<CamDetails>> response, Retrofit retrofit) {
                    // The spinner stops on any response, successful or not.
                    pullToRefresh.setRefreshing(false);
                    if (response.isSuccess()) {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        ArrayList<CamDetails> cams = response.body();
                        // A null body is treated as an empty result: the empty text replaces the
                        // grid and the FAB is hidden.
                        if (cams == null) {
                            fab.hide();
                            emptySearchResult();
                        } else {
                            notEmptySearchResult();
                            // The list is passed through removeExcessCams before it reaches the
                            // adapter.
                            ArrayList<CamDetails> filterCams = cameraUtils.removeExcessCams(cams);

                            adapterRecycler.addItem(filterCams);
                            // Drops the listener list and adds a new endless listener, so any
                            // state the old one held starts over with the reloaded list.
                            mRecyclerView.clearOnScrollListeners();
                            mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                                @Override
                                public void onLoadMore(int current_page) {
                                    Log.v("currentPage", String.valueOf(current_page));
                                    loadMoreCams(pageCount);
                                    //do pagination.. i.e fetch new data
                                }
                            });
                            fab.show();
                        }
                    } else {
                        // For codes other than 404 and 403, nothing else changes beyond the
                        // stopped spinner.
                        status_code = response.raw().code();
                        if (status_code == 404 || status_code == 403) {
                            showErrorFromServer(context.getString(R.string.cam_not_found));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // The message depends on the failure type: a timeout or a JSON parse error
                    // each get their own text. Any other throwable still shows the error panel,
                    // but with an empty message.
                    pullToRefresh.setRefreshing(false);
                    String msg = "";
                    if (t instanceof SocketTimeoutException) {
                        msg = "Превышен интервал ожидания для запроса";
                    }
                    if (t instanceof JsonSyntaxException) {
                        msg = context.getString(R.string.cam_not_found);
                    }
                    showErrorFromServer(msg);

                }
            });

        } else {
            ((MainActivity) getActivity()).showSnackInternetError();
            pullToRefresh.setRefreshing(false);

        }
    }

    /**
     * Replaces the grid with the empty-result text; the adapter calls this too when a filter
     * matches nothing.
     */
    public void emptySearchResult() {
        emptyResult.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Undoes emptySearchResult by hiding the text and showing the grid.
     */
    public void notEmptySearchResult() {
        emptyResult.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

    }


    /**
     * Full first-page load. It clears the adapter, shows the progress bar and sets isDoingRequest
     * before fetching offset 0. After a successful fill it checks for a pending deep link.
     * Offline, the adapter is left untouched and only the offline snackbar appears.
     */
    public void GetRequest() {
        resetPageCount();
        if (myApp.hasConnection()) {
            // Lets the auth callbacks avoid starting a second first-page load while this one runs.
            isDoingRequest = true;
            progressbar.setVisibility(View.VISIBLE);
            adapterRecycler.clear();
            initRetrofit();
            API.APIService service = retrofit_2.create(API.APIService.class);
            Call<ArrayList<CamDetails>> call = service.getCameras(MainActivity.UserAgent, CameraUtils.limit, 0);
            call.enqueue(new Callback<ArrayList<CamDetails>>() {
                @Override
                public void onResponse(Response<ArrayList<CamDetails>> response, Retrofit retrofit) {
                    isDoingRequest = false;
                    progressbar.setVisibility(View.GONE);
                    if (response.isSuccess()) {
                        // The pull container is shown again, since a failed load hides it.
                        pullToRefresh.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        ArrayList<CamDetails> cams = response.body();
                        if (cams == null) {
                            fab.hide();
                            emptySearchResult();
                        } else {
                            notEmptySearchResult();
                            ArrayList<CamDetails> filterCams = cameraUtils.removeExcessCams(cams);

                            adapterRecycler.addItem(filterCams);
                            fab.show();
                            // Runs only after the adapter holds the new list, so the deep-link
                            // search sees the loaded cameras.
                            checkDeepLinking();
                        }
                    } else {
                        status_code = response.raw().code();
                        if (status_code == 404 || status_code == 403) {
                            showErrorFromServer(context.getString(R.string.cam_not_found));
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    progressbar.setVisibility(View.GONE);
                    isDoingRequest = false;
                    String msg = "";
                    if (t instanceof SocketTimeoutException) {
                        msg = "Превышен интервал ожидания для запроса";
                    }
                    if (t instanceof JsonSyntaxException) {
                        msg = context.getString(R.string.cam_not_found);
                    }
                    showErrorFromServer(msg);
                    // The whole pull container is hidden on failure; a later success or the
                    // offline branch shows it again.
                    pullToRefresh.setVisibility(View.GONE);
                }
            });


        } else {
            // Offline: the progress bar is hidden, and the existing items stay visible inside the
            // pull container.
            progressbar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).showSnackInternetError();

            pullToRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While App.isDeepLinking is set, searches the cameras loaded so far for the deep-link id. The
     * first match opens PublicCam with that camera's details. If the last item is reached without
     * a match, CamNotFound is opened; either way the flag is cleared. For example, with three
     * items and no match, i reaches 2 and CamNotFound starts. With an empty list the loop never
     * runs and the flag stays set for a later call.
     */
    private void checkDeepLinking() {
        if (App.isDeepLinking) {
            List<CamDetails> listCams = adapterRecycler.getAllCams();
            for (int i = 0; i < listCams.size(); i++) {

                if (listCams.get(i).getMoigorod_id().equals(App.getDeepLinkMoigorodID())) {
                    Intent intent = new Intent(context, PublicCam.class);
                    intent.putExtra("id", listCams.get(i).getId());
                    intent.putExtra("title", listCams.get(i).getTitle());
                    intent.putExtra("views", listCams.get(i).getViews());
                    intent.putExtra("comment_count", listCams.get(i).getComment_count());
                    intent.putExtra("image_medium", listCams.get(i).getImage_medium());
                    intent.putExtra("place", listCams.get(i).getPlace());
                    intent.putExtra("x", listCams.get(i).getRatioX());
                    intent.putExtra("y", listCams.get(i).getRatioY());
                    intent.putExtra("moigorodId", listCams.get(i).getMoigorod_id());
                    // The flag is cleared before the activity starts, so a later check does not
                    // open the camera again.
                    App.isDeepLinking = false;
                    context.startActivity(intent);
                    break;
                }
                // Only the last index can land here without an earlier match, since a match breaks
                // out of the loop first.
                if (i == listCams.size() - 1) {
                    App.isDeepLinking = false;
                    context.startActivity(new Intent(context, CamNotFound.class));
                }
            }
        }
    }

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu and onDestroyOptionsMenu to be called
     * for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the search menu, sends an analytics event each time the menu is built, and sets up
     * the search view. Opening the search turns off lazy loading and pull-to-refresh; the close
     * button turns them back on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_menu, menu);
        App.tracker().send(new HitBuilders.EventBuilder()
                .setCategory("search").setAction("run searchView").build());
        // The search view is the action view of the menu_search item, fetched through
        // MenuItemCompat.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        searchView.setQueryHint("Поиск по названию...");
        // Keeps the keyboard from taking the full screen, so the filtered grid stays visible.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        /* отлавливаем закрытие Search View */
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // Replaces the close button's default behavior. It collapses the view, brings the grid
        // back if the empty text was showing, and re-enables lazy loading and refresh.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchView.onActionViewCollapsed();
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
                // Stops scroll paging from appending unfiltered pages while a query is active.
                canLazyLoading = false;
                pullToRefresh.setEnabled(false);
            }
        });


        // This listener filters on every text change, as long as the adapter's list is not null;
        // an empty list is still filtered.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView itself.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapterRecycler.getAllCams() != null)
                    adapterRecycler.getFilter().filter(newText);
                return false;
            }
        });


    }

    /**
     * Collapses a search view left open when the menu goes away, and turns lazy loading and
     * pull-to-refresh back on, since opening the search disabled them.
     */
    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (searchView != null) {
            searchView.onActionViewCollapsed();
            canLazyLoading = true;
            pullToRefresh.setEnabled(true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregisterAuthListener in onPause.
        myApp.registerAuthListener(CamListRecycler.this);


    }


    /**
     * Returns true only when the search view exists and its query is non-empty, whether or not the
     * view is expanded. As a side effect, it stores that query in searchChar.
     */
    private boolean isSearchViewOpenAndNotEmpty() {
        boolean isOpenSearchView = false;
        if (searchView != null) {
            if (!TextUtils.isEmpty(searchView.getQuery())) {
                isOpenSearchView = true;
                searchChar = searchView.getQuery();
            }
        }

        return isOpenSearchView;
    }

    /**
     * When cameras are already loaded, reapplies any active query and redraws the cached list at
     * the saved position. Otherwise it starts GetRequest, unless a load is already in flight.
     * Pull-to-refresh is re-enabled only when there is no query.
     */
    @Override
    public void onAuth() {
        if (isSearchViewOpenAndNotEmpty()) {
            if (adapterRecycler.getAllCams() != null && adapterRecycler.getAllCams().size() != 0) {
                adapterRecycler.getFilter().filter(searchChar);
            }
        } else {
            pullToRefresh.setEnabled(true);
        }
        fab.hide();
        if (adapterRecycler.getAllCams() != null && adapterRecycler.getAllCams().size() != 0) {
            checkDeepLinking();
            progressbar.setVisibility(View.GONE);
            pullToRefresh.setVisibility(View.VISIBLE);
            // The adapter is given back its own full list and reattached to the grid, then the
            // saved scroll position is restored.
            adapterRecycler.addItem(adapterRecycler.getAllCams());
            mRecyclerView.setAdapter(adapterRecycler);
            if (savedScrollPosition != null) {
                mRecyclerView.scrollToPosition(savedScrollPosition);
            }
        } else {
            // Prevents a second first-page load when a GetRequest or page load is still running.
            if (!isDoingRequest) {
                GetRequest();
            }
        }
    }

    /**
     * Same redraw-or-load logic as onAuth, but only with a connection, and without reattaching the
     * adapter or re-enabling pull-to-refresh. Offline it only shows the snackbar.
     */
    @Override
    public void notAuth() {
        if (myApp.hasConnection()) {
            List<CamDetails> listAllCams = adapterRecycler.getAllCams();
            // The query is reapplied only when both a query and a non-empty list exist.
            if (isSearchViewOpenAndNotEmpty() && listAllCams != null && listAllCams.size() != 0) {
                adapterRecycler.getFilter().filter(searchChar);
            }
            fab.hide();
            if (listAllCams != null && listAllCams.size() != 0) {
                checkDeepLinking();
                progressbar.setVisibility(View.GONE);
                pullToRefresh.setVisibility(View.VISIBLE);
                adapterRecycler.addItem(listAllCams);
                if (savedScrollPosition != null) {
                    mRecyclerView.scrollToPosition(savedScrollPosition);
                }
            } else {
                if (!isDoingRequest) {

                    GetRequest();
                }
            }
        } else {
            ((MainActivity) getActivity()).showSnackInternetError();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops auth callbacks until the next onResume registers this fragment again.
        myApp.unregisterAuthListener(CamListRecycler.this);
    }

    /**
     * Reattaches the adapter when the search view closes. Returning false lets the SearchView
     * clear and collapse as it normally would.
     */
    @Override
    public boolean onClose() {
        mRecyclerView.setAdapter(adapterRecycler);
        return false;
    }

    /**
     * Replaces the grid with the error panel showing the offline text from resources.
     */
    public void showInternetError() {
        fab.hide();
        mRecyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(R.string.internet_error_test);
        errorMessage.setTypeface(roboto_light);
    }

    /**
     * Hides the grid and FAB and shows the error panel with the given text, which may be empty.
     * The retry button in the panel calls GetRequest.
     */
    public void showErrorFromServer(String error) {
        mRecyclerView.setVisibility(View.GONE);
        fab.hide();
        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
        errorMessage.setTypeface(roboto_light);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    /**
     * Filters only when the adapter holds a non-empty list; with a null or empty list the query is
     * ignored.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        List<CamDetails> listAllCams = adapterRecycler.getAllCams();
        if (listAllCams != null && listAllCams.size() != 0) {
            adapterRecycler.getFilter().filter(s);
        }
        return false;
    }

    /**
     * Builds a new OkHttp client and Retrofit instance with the Gson converter, replacing both
     * fields. The client uses the JVM-wide default CookieHandler; if none was installed,
     * getDefault returns null and no cookies are kept.
     */
    private void initRetrofit() {
        okHttpClient = new OkHttpClient();
        okHttpClient.setCookieHandler(CookieHandler.getDefault());
        // A read or connect longer than 15 seconds ends in SocketTimeoutException, which the
        // failure callbacks turn into the timeout message.
        okHttpClient.setReadTimeout(15L, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(15L, TimeUnit.SECONDS);
        retrofit_2 = new Retrofit.Builder()
                .baseUrl(URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    }


    /**
     * Shows the footer indicator while a page load is pending; every outcome of loadMoreCams hides
     * it again.
     */
    private void showLazyLoading() {
        lazyLoadingView.setVisibility(View.VISIBLE);
    }

    private void hideLazyLoading() {
        lazyLoadingView.setVisibility(View.GONE);
    }

    /**
     * Fetches the next page and appends it. The offset is the page passed in times
     * CameraUtils.limit, and pageCount is bumped once the page has come. For example, with a limit
     * of 20 the first call after GetRequest passes 1 and asks for offset 20, leaving pageCount at 2
     * for the next call. Page 0 is always fetched by GetRequest or RefreshGetRequest.
     */
    private void loadMoreCams(Integer page) {
        if (canLazyLoading) {
            showLazyLoading();
            if (myApp.hasConnection()) {
                // Marks a load as in flight, so auth callbacks arriving meanwhile do not start
                // GetRequest.
                isDoingRequest = true;
                API.APIService service = retrofit_2.create(API.APIService.class);
                // The offset comes from the page argument; pageCount moves on only when the page
                // has come, so a failed attempt asks for the same page again.
                Call<ArrayList<CamDetails>> call = service.getCameras(MainActivity.UserAgent, CameraUtils.limit, page * CameraUtils.limit);
                call.enqueue(new Callback<ArrayList<CamDetails>>() {
                    @Override
                    public void onResponse(Response<ArrayList<CamDetails>> response, Retrofit retrofit) {
                        isDoingRequest = false;

                        hideLazyLoading();
                        if (response.isSuccess()) {
                            pageCount++;
                            ArrayList<CamDetails> cams = response.body();
                            ArrayList<CamDetails> filterCams = cameraUtils.removeExcessCams(cams);
                            // Appends with addNewCams, whereas the first-page loads use addItem.
                            adapterRecycler.addNewCams(filterCams);
                            fab.show();


                            // Each new page triggers another deep-link search over the larger
                            // list.
                            checkDeepLinking();


                        } else {
                            // Same 404/403 rule as the first-page loads; it replaces the grid with
                            // the error panel even though earlier pages are already loaded.
                            status_code = response.raw().code();
                            if (status_code == 404 || status_code == 403) {
                                showErrorFromServer(context.getString(R.string.cam_not_found));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Failure hides both indicators and the pull container and shows the same
                        // typed message as GetRequest's failure.
                        hideLazyLoading();
                        progressbar.setVisibility(View.GONE);
                        isDoingRequest = false;
                        String msg = "";
                        if (t instanceof SocketTimeoutException) {
                            msg = "Превышен интервал ожидания для запроса";
                        }
                        if (t instanceof JsonSyntaxException) {
                            msg = context.getString(R.string.cam_not_found);
                        }
                        showErrorFromServer(msg);
                        pullToRefresh.setVisibility(View.GONE);
                    }
                });


            } else {
                // Offline: the indicators are cleared and the offline snackbar is shown. pageCount
                // is unchanged, so the next scroll asks for the same page.
                hideLazyLoading();

                progressbar.setVisibility(View.GONE);
                ((MainActivity) getActivity()).showSnackInternetError();

                pullToRefresh.setVisibility(View.VISIBLE);
            }
        }
    }
}
