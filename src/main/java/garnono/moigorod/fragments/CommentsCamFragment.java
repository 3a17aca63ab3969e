/*
 * Shows the comments for the camera whose id comes in the host activity's intent, and lets a
 * signed-in user post one. onCreateView first installs stored cookies as the process-wide
 * CookieHandler through loadCookies, then wires the views, calls getMe and loads the first page
 * with GetCommentList. Scrolling to the end of the list calls GetMoreCommentList with an offset
 * kept in limit, and a pull to refresh or a posted comment sets limit back to 0 and reloads.
 * Posting goes through a dialog whose views replace the fragment's userAvatar, sendButton and
 * newComm fields, so PostComment and validateEdit act on the dialog's views once it has been
 * opened.
 */
package garnono.moigorod.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.R;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.adapter.CommentAdapter;
import garnono.moigorod.pojo.CommentListDetails;
import garnono.moigorod.pojo.CurrentUser;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.pojo.SendComment;
import garnono.moigorod.pojo.UserInformation;
import garnono.moigorod.tools.App;
import garnono.moigorod.tools.GsonUtils;
import garnono.moigorod.views.RoundedCornersTransformation;

public class CommentsCamFragment extends Fragment {
    private static final String URL = "https://cams.portal.example/api/";
    private static final String INBOX_URL = "https://city.portal.example/rest/get_comments/";
    private static final String URL_SENDCOMM ="https://city.portal.example/rest/";
    private static final String URL_TEST ="https://city.portal.example/rest/me/";
    private  static final String URL_ORIGIN="https://city.portal.example/rest/";
    ImageView userAvatar, sendButton;
    Context context;
    EditText newComm;
    ProgressBar prBar;
    String id;
    TextView commEmpty;
    FrameLayout frameLayout;
    SwipeRefreshLayout pullToRefresh;
    Snackbar snackbar;
    /**
     * Offset of the last page asked for: it goes up by 10 just before each further page is
     * requested and back down by 10 when that request fails, so it stays a multiple of 10 starting
     * at 0.
     */
    int limit = 0;
    public String text;
    /**
     * Holds only the latest page received, not the whole list; it stays null until the first
     * successful load, and GetCommentList uses that to decide whether the adapter must be cleared
     * first.
     */
    ArrayList<CommentListDetails> arrayComment;
    CommentAdapter adapter;
    Typeface roboto_light, roboto_bold;
    ListView listView;
    ProgressBar progressBar;
    LinearLayout linearLayout;
    /**
     * Built again on each tap of the post button; PostComment and the text watcher use it, so they
     * rely on the dialog having been opened at least once.
     */
    Dialog dialog;
    static final String SAVED_COOKIE = "MyCookie";

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.comment_cam_page, container, false);
        context = getActivity();
        // Must run before any request that uses CookieHandler.getDefault(), so that PostComment
        // and getMe send the stored cookies; the returned map is not used here.
        loadCookies(context, "https://cams.portal.example/api/");
        // arrayComment is still null at this point; items reach the adapter later through addItem
        // and addNewItem.
        adapter = new CommentAdapter(context, arrayComment);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.root);
        roboto_light = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Light.ttf");
        roboto_bold = Typeface.createFromAsset(getActivity().getAssets(), "font/Roboto-Bold.ttf");
        listView = (ListView) rootView.findViewById(R.id.listv);
        userAvatar = (ImageView) rootView.findViewById(R.id.userAvatar);
        sendButton = (ImageView) rootView.findViewById(R.id.sendButton);
        newComm = (EditText) rootView.findViewById(R.id.newComm);
        commEmpty = (TextView) rootView.findViewById(R.id.emptyComm);
        commEmpty.setTypeface(roboto_light);
        commEmpty.setVisibility(View.GONE);

        pullToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        pullToRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        pullToRefresh.setDistanceToTriggerSync(20);
        pullToRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The reload starts 2000 ms after the pull, and the spinner is stopped right after
                // the request is queued, not when its answer comes.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // With limit back at 0, the next end-of-list scroll asks for offset 10
                        // again.
                        limit = 0;
                        GetCommentList();
                        pullToRefresh.setRefreshing(false);
                    }
                }, 2000); // Delay in millis
            }
        });

        // Camera id taken from the host activity's intent; every request in this fragment is keyed
        // by it.
        id = getActivity().getIntent().getStringExtra("id");
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar1);
        frameLayout = (FrameLayout) rootView.findViewById(R.id.FrameProgress);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // The post button stays hidden unless Session.getCheckAuth() returns true.
        fab.hide();
        if(Session.getCheckAuth()){
            fab.show();
        }
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog whose views then overwrite the fragment's fields of
                // the same names, so later calls to PostComment and validateEdit read and change
                // the dialog's copies.
                dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                dialog.setContentView(R.layout.comment_dialog);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                userAvatar = (ImageView) dialog.findViewById(R.id.userAvatar);
                sendButton = (ImageView) dialog.findViewById(R.id.sendButton);
                newComm = (EditText) dialog.findViewById(R.id.newComm);
                prBar = (ProgressBar) dialog.findViewById(R.id.prBar);
                // The send button starts hidden and appears only once the watcher finds non-blank
                // text in the field.
                newComm.addTextChangedListener(new MyTextWatcher(newComm));
                prBar.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                newComm.setTypeface(roboto_light);
                Transformation transformation = new RoundedCornersTransformation(5, 0);
                Picasso.with(getActivity())
                        .load(CurrentUser.getAvatar())
                        .placeholder(R.drawable.avatar)
                        .transform(transformation)
                        .priority(Picasso.Priority.HIGH)
                        .into(userAvatar);
                sendButton.setImageResource(R.drawable.ic_send_white_48dp);
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.tracker().setScreenName("Отправить комментарий");
                        App.tracker().send(new HitBuilders.EventBuilder()
                                .setCategory("ui").setAction("sendComment").setLabel("sendComment")
                                .build());
                        PostComment();
                    }
                });
                dialog.show();
            }
        });

        getMe();
        GetCommentList();
        return rootView;
    }
    /**
     * Shows a short message anchored to the root layout, with the primary color as background and
     * white text.
     */
    public void showSnack(String text) {
        snackbar = Snackbar
                .make(linearLayout, text, Snackbar.LENGTH_SHORT);

        // Changing background and message text color
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.show();
    }

    /**
     * Sends the trimmed text of newComm for the current camera id over a client that uses the
     * default cookie handler, so it depends on loadCookies having run. The dialog's progress bar
     * replaces the send button while the call is in flight; every failing outcome shows an error
     * toast and brings the send button back so the user can try again.
     */
    public void PostComment() {
        OkHttpClient client = new OkHttpClient();
        client.setCookieHandler(CookieHandler.getDefault());
        client.setFollowRedirects(true);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL_ORIGIN)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        API.APIService service = retrofit.create(API.APIService.class);
        prBar.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        text = newComm.getText().toString().trim();
        Call<SendComment> call = service.postComment(id, text, MainActivity.UserAgent);
        call.enqueue(new Callback<SendComment>() {
            @Override
            public void onResponse(Response<SendComment> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    SendComment sendComment = response.body();
                    // Success is a string field: any value other than "true" is handled like an
                    // HTTP error, with the dialog left open and the typed text kept.
                    if (sendComment.getSuccess().equals("true")) {
                        dialog.dismiss();
                        showSnack(getResources().getString(R.string.success_comm));
                        // The list starts again from its first page, so paging does too.
                        limit = 0;
                        GetCommentList();
                    } else {
                        Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                        prBar.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    prBar.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("Error", String.valueOf(t.getMessage()));
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                prBar.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asks the server for the current user, sending the stored cookies; on success only the login
     * flag is read, and a failure is only logged.
     */
    private void getMe(){
        OkHttpClient client = new OkHttpClient();
        client.setFollowRedirects(true);
        client.setCookieHandler(CookieHandler.getDefault());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL_ORIGIN)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        final API.APIService service = retrofit.create(API.APIService.class);

        Call<UserInformation> call = service.testMe(MainActivity.UserAgent);
        call.enqueue(new Callback<UserInformation>() {
            @Override
            public void onResponse(Response<UserInformation> response, Retrofit retrofit) {
                if(response.isSuccess()){
                    UserInformation userInformation = response.body();
                    if(userInformation.getIsUserLog().equals("true")){
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("LOG", String.valueOf(t.getMessage()));
            }
        });
    }

    /**
     * Loads the first page for id and replaces whatever the adapter shows. The adapter is cleared
     * only once arrayComment is non-null, that is after an earlier load succeeded. On success the
     * page goes into the adapter, the adapter is set again on the list view and the empty label
     * shows only for a zero-length page; on an HTTP error or network failure the progress frame is
     * hidden and an error toast shown, with limit left as it was.
     */
    public void GetCommentList() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(INBOX_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        if(arrayComment != null) {
            adapter.ClearItem();
        }
        API.APIService service = retrofit.create(API.APIService.class);
        // The progress frame over the list is hidden again when the answer comes.
        frameLayout.setVisibility(View.VISIBLE);

        Call<ArrayList<CommentListDetails>> call = service.getLastTenComment(MainActivity.UserAgent, id);
        call.enqueue(new Callback<ArrayList<CommentListDetails>>() {
            @Override
            public void onResponse(Response<ArrayList<CommentListDetails>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    arrayComment = response.body();
                    adapter.addItem(arrayComment);
                    listView.setAdapter(adapter);
                    frameLayout.setVisibility(View.GONE);
                    if(arrayComment.size() == 0){
                        commEmpty.setVisibility(View.VISIBLE);
                    } else {
                        commEmpty.setVisibility(View.GONE);
                    }
                    Parcelable state = listView.onSaveInstanceState();
                    listView.onRestoreInstanceState(state);
                    // Load the next page once the list stops at its end
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            int threshold = 1;
                            int count = listView.getCount();

                            if (scrollState == SCROLL_STATE_IDLE) {
                                // With threshold 1 the test holds once the last row is visible,
                                // and count >= 10 keeps a first page shorter than 10 rows from
                                // asking for more. Example: 10 rows shown, last visible position 9
                                // >= 10 - 1, so limit goes from 0 to 10 and offset "10" is
                                // requested.
                                if (listView.getLastVisiblePosition() >= count
                                        - threshold && count >= 10) {
                                    // limit is raised before the call, so the offset sent already
                                    // includes the new 10; GetMoreCommentList lowers it again if
                                    // that call fails.
                                    GetMoreCommentList(String.valueOf(limit += 10));
                                }
                            }
                        }
                        public void onScroll(AbsListView view,
                                             int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {
                        }
                    });
                } else {
                    Log.d("error", "error");
                    frameLayout.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("Error", String.valueOf(t.getMessage()));
                frameLayout.setVisibility(View.GONE);
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Appends the page at offset to what the adapter already holds. The last visible position is
     * read before addNewItem, and setSelectionFromTop then puts that row at the top edge of the
     * list once the new rows are added.
     */
    public void GetMoreCommentList(String offset) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(INBOX_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        API.APIService service = retrofit.create(API.APIService.class);
        frameLayout.setVisibility(View.VISIBLE);

        Call<ArrayList<CommentListDetails>> call = service.getMoreComment(MainActivity.UserAgent, id, offset);
        call.enqueue(new Callback<ArrayList<CommentListDetails>>() {
            @Override
            public void onResponse(Response<ArrayList<CommentListDetails>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    adapter.notifyDataSetChanged();
                    arrayComment = response.body();
                    frameLayout.setVisibility(View.GONE);
                    listView.setScrollContainer(false);
                    int position = listView.getLastVisiblePosition();
                    adapter.addNewItem(arrayComment);
                    listView.setSelectionFromTop(position, 0);
                } else {
                    // The offset was moved on for this page; the next scroll asks for it again.
                    limit -= 10;
                    frameLayout.setVisibility(View.GONE);
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.d("Error", String.valueOf(t.getMessage()));
                // Handled like an HTTP error: the offset steps back by 10 so the next end-of-list
                // scroll requests the same page.
                limit -= 10;
                frameLayout.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Shows the send button only while the trimmed text is non-blank and returns that same answer;
     * blank or whitespace-only text hides it.
     */
    private boolean validateEdit() {
        boolean valid = true;
        if (newComm.getText().toString().trim().isEmpty()) {
            sendButton.setVisibility(View.GONE);
            valid = false;
        } else {
            sendButton.setVisibility(View.VISIBLE);
        }
        return valid;
    }

    /**
     * Reacts only when the watched view is the comment field, checking again after every edit
     * whether the send button should show.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;
        private MyTextWatcher(View view) {
            this.view = view;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.newComm:
                    // Past four lines the dialog's soft input mode is changed from the
                    // adjust-resize mode set when the dialog opened.
                    if(newComm.getLineCount() > 4){
                        dialog.getWindow().setSoftInputMode(512);
                    }
                    validateEdit();
                    break;
            }
        }
    }
//Загружаем куки из памяти
public static Map<String,List<String>> loadCookies(Context context, String url) {
    // Getting stored cookies from shared preferences

    Map<String,List<String>> map = null;
    Map<String,List<String>> centralMap = null;


        // Both stored cookie sets must be present and not "{}"; otherwise nothing is installed,
        // the default cookie handler stays as it was and null is returned.
        SharedPreferences pref = context.getSharedPreferences(SAVED_COOKIE, Context.MODE_PRIVATE);
        String cookieJson = pref.getString(SAVED_COOKIE, null);

    pref = context.getSharedPreferences("MyCookieCentral", Context.MODE_PRIVATE);
    String centralCookieJson = pref.getString("MyCookieCentral", null);

    if(cookieJson !=null && centralCookieJson != null && !cookieJson.equals("{}") && !centralCookieJson.equals("{}")) {



    // Renaming the key to Set-cookie lets CookieManager.put treat the list as response headers to
    // store, since put matches that header name without regard to case.
    cookieJson = cookieJson.replace("Cookie", "Set-cookie");

    // Parsed as a raw HashMap, so the values are taken to be lists of strings without any check.
    Map<String,List<String>> cookieMap = GsonUtils.fromJson(cookieJson, HashMap.class);

    List<String> setCookieList = cookieMap.get("Set-cookie");

    map = new HashMap<String,List<String>>();
    List<String> cookieList = new ArrayList<String>();

    // Each stored entry is split on spaces and every piece becomes its own header value, parsed as
    // one cookie; for example "a=1; b=2" gives "a=1;" and "b=2".
    for (String cookie : setCookieList) {
        cookieList.addAll(Arrays.asList(cookie.split(" ")));
    }

    map.put("Set-cookie", cookieList);

    centralCookieJson = centralCookieJson.replace("Cookie", "Set-cookie");

    Map<String,List<String>> centralCookieMap = GsonUtils.fromJson(centralCookieJson, HashMap.class);

    List<String> centralSetCookieList = centralCookieMap.get("Set-cookie");

    centralMap = new HashMap<String,List<String>>();
    List<String> centralCookieList = new ArrayList<String>();

    for (String cookie : centralSetCookieList) {
        centralCookieList.addAll(Arrays.asList(cookie.split(" ")));
    }

    centralMap.put("Set-cookie", centralCookieList);

    // The first set is bound to the given url; the central set is copied to each of the four login
    // hosts below.
    URI uri = URI.create(url);
    URI uri2 = URI.create("http://sso0.login.example");
    URI uri3 = URI.create("http://sso1.login.example");
    URI uri4 = URI.create("http://sso2.login.example");
    URI uri5 = URI.create("http://sso3.login.example");

    try {
        // A fresh manager that accepts every cookie replaces the process default, so cookies held
        // by any earlier default handler are no longer sent.
        CookieManager manager = new CookieManager();

        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        manager.put(uri, map);
        manager.put(uri2, centralMap);
        manager.put(uri3, centralMap);
        manager.put(uri4, centralMap);
        manager.put(uri5, centralMap);
        CookieHandler.setDefault(manager);

    } catch (IOException e) {
        e.printStackTrace();
    }
}

    // Returns only the first cookie set, or null when either stored value was missing or "{}".
    return map;
}
}
