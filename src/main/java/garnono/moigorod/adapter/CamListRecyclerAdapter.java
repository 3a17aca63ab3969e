/*
 * Shows a list of cameras as cards, with a title search and a popup on each card to add or remove
 * a favorite or to share it. titleList holds the rows on screen and mStringFilterList is the
 * source the search reads; the two are one object until a non-empty search puts a new filtered
 * list in titleList. A tap on a card's overflow icon writes the chosen camera's id, its flag and
 * the popup into adapter fields, and the favorite request and its reply read those fields later.
 * Messages, sharing and search-result events go through public methods whose bodies are empty
 * here.
 */
package garnono.moigorod.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.activity.PublicCam;
import garnono.moigorod.pojo.AddFavoriteDetails;
import garnono.moigorod.pojo.CamDetails;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.tools.App;
import garnono.moigorod.views.AspectRatioImageView;
import garnono.moigorod.views.FontCache;

public class CamListRecyclerAdapter extends RecyclerView.Adapter<CamListRecyclerAdapter.CamViewHolder> implements Filterable {

    List<CamDetails> titleList = null;
    List<CamDetails> mStringFilterList = null;
    Context context;
    LayoutInflater inflater;
    ValueFilter valueFilter;
    Boolean CheckReadyBookmark = false;
    private static final String URL_POST = "https://cams.example/api/";
    PopupMenu popupMenu;
    String id;
    String moigorodId;
    Typeface roboto_light;
    Typeface roboto_regular;
    int pos;
    private List<CamDetails> test;
    AlertDialog alert;
    Bundle bundle;
    String resultViews;
    Snackbar snackbar;
    boolean lastRequestSucceeded = false;


    /**
     * Both list fields start as the same object as the caller's list, so the adapter changes that
     * list in place when it appends or clears.
     */
    public CamListRecyclerAdapter(Context context,  List<CamDetails> titleList) {
        this.context = context;
        this.titleList = titleList;
        this.mStringFilterList = titleList;
        inflater = LayoutInflater.from(context);
        roboto_light = FontCache.get("font/Roboto-Light.ttf", context);
        roboto_regular = FontCache.get("font/Roboto-Regular.ttf", context);

    }

    @Override
    public void onBindViewHolder(CamViewHolder holder, int position) {
        // Binding goes through the abstract holder type, so the adapter only passes the row object
        // and the holder casts it.
        holder.bind(titleList.get(position));
    }

    @Override
    public CamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.public_cam_item, parent, false);
        // Every row uses the same layout and the concrete ViewHolder; viewType is ignored.
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return titleList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after a search the same camera can get a different id.
        return position;
    }

    /**
     * Replacing both fields with the new list drops any active search; the full new list is shown.
     */
    public void addItem(List<CamDetails> list) {
        this.titleList = list;
        this.mStringFilterList = list;
        notifyDataSetChanged();
    }

    public void addNewCams(List<CamDetails> list) {
        if (list != null) {
            // Appends to the shown list in place and, while a search shows a filtered list, to the
            // search source as well. A null list is ignored.
            titleList.addAll(list);
            if (mStringFilterList != titleList) mStringFilterList.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the unfiltered source, not the rows shown during a search.
     */
    public List<CamDetails> getAllCams() {
        return mStringFilterList;
    }

    /**
     * Only the shown list is emptied; when no search is active it is the same object as the
     * source, so both become empty. No notify call is made here.
     */
    public void clear() {

        if (titleList != null) {
            titleList.clear();
        }
    }

    public void setArgs(Bundle args) {
        this.bundle = args;
        notifyDataSetChanged();
    }

    /**
     * Gives the adapter one bind(Object) entry point, so onBindViewHolder does not depend on the
     * concrete holder class.
     */
    abstract public class CamViewHolder extends RecyclerView.ViewHolder {

        public CamViewHolder(View itemView) {
            super(itemView);
        }

        abstract protected void bind(Object data);

    }

    /**
     * Each holder keeps in data the camera it last bound; the click listeners read data when
     * clicked, so after recycling they act on the row now shown.
     */
    class ViewHolder extends CamViewHolder implements View.OnClickListener{

        TextView title, views, viewText;
        ImageView overflow;
        AspectRatioImageView img;
        CamDetails data;
        ProgressBar progressBar;

        public ViewHolder(View v) {
            super(v);
            img = (AspectRatioImageView) v.findViewById(R.id.screen_cam);
            title = (TextView) v.findViewById(R.id.cam_name);
            views = (TextView) v.findViewById(R.id.views);
            viewText = (TextView) v.findViewById(R.id.views_text);
            overflow=(ImageView) v.findViewById(R.id.overflow);
            progressBar = (ProgressBar) v.findViewById(R.id.progressbar5);
            // The spinner stays visible until Picasso reports a loaded image.
            progressBar.setVisibility(View.VISIBLE);

            overflow.setOnClickListener(this);


            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the camera screen with the bound row's fields as extras; ratio values
                    // go in as "x" and "y".
                    Intent intent = new Intent(context, PublicCam.class);
                    intent.putExtra("id", data.getId());
                    intent.putExtra("title", data.getTitle());
                    intent.putExtra("views", data.getViews());
                    intent.putExtra("comment_count", data.getComment_count());
                    intent.putExtra("image_medium", data.getImage_medium());
                    intent.putExtra("place", data.getPlace());
                    intent.putExtra("x", data.getRatioX());
                    intent.putExtra("y", data.getRatioY());
                    intent.putExtra("moigorodId", data.getMoigorod_id());
                    context.startActivity(intent);
                }
            });

        }

        @Override
        public void onClick(View v) {
            // A new popup is built on each tap, and it, the camera id and the moigorod id are
            // stored in adapter fields that the favorite request and sharing use after this method
            // returns.
            popupMenu = new PopupMenu(context,overflow);
            id = data.getId();
            moigorodId = data.getMoigorod_id();

            // The favorite state is a string: null or exactly "false" gives the add item with the
            // flag false, and any other value, such as "true", gives the remove item with the flag
            // true.
            if (data.getIs_favorite() != null) {
                if (data.getIs_favorite().equals("false")) {
                    CheckReadyBookmark = false;
                    popupMenu.getMenu().add(1, R.id.menu, 1, R.string.isFavoriteFalse);
                } else {
                    CheckReadyBookmark = true;
                    popupMenu.getMenu().add(1, R.id.menu, 1, R.string.removeFavorite);
                }
            } else {
                CheckReadyBookmark = false;
                popupMenu.getMenu().add(1, R.id.menu, 1, R.string.isFavoriteFalse);
            }
            popupMenu.getMenu().add(1, R.id.menu_item_share, 2, "Поделиться");
            popupMenu.show();

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean result = true;
                    switch (item.getItemId()) {
                        case R.id.menu:
                            // The flag set by this tap decides the action; both favorite paths
                            // start from it.
                            if (CheckReadyBookmark) {
                                removeFromFavorite(data);
                            } else {
                                addToFavorite(data);
                            }
                            break;
                        case R.id.menu_item_share:
                            shareAction(moigorodId);
                            break;
                        default:
                            result = false;
                            break;
                    }
                    return result;
                }
            });


        }


        @Override
        protected void bind(Object obj) {

            // Order matters: CheckViewsCount writes the shared resultViews field, which
            // views.setText reads a few lines below.
            data = (CamDetails) obj;
            img.setAspectRatio(0.56F);
            img.setAspectRatioEnabled(true);

            com.squareup.picasso.Callback callBack = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    // On a failed load the spinner stays visible over the empty image.
                    progressBar.setVisibility(View.VISIBLE);
                }
            };

            Picasso.with(context).load(data.getImage_medium())
                    .fit()
                    .centerCrop()
                    .priority(Picasso.Priority.HIGH)
                    .into(img , callBack);

            int count;
            try {
                // A null or non-numeric views value throws NumberFormatException and is shown as
                // 0.
                count = Integer.parseInt(data.getViews());
                CheckViewsCount(count);
            } catch (NumberFormatException nfe){
                CheckViewsCount(0);
            }
            title.setTypeface(roboto_light,Typeface.BOLD);
            title.setText(data.getTitle());
            views.setText(resultViews);
            views.setTypeface(roboto_light);
            viewText.setTypeface(roboto_light);
            viewText.setText("Просмотров :".toUpperCase());
        }

    }


    /**
     * Counts strictly between 1000 and 1000000 get one decimal and a K: 1500 gives "1.5K". 1000
     * itself gives "1000", and so does 1000000, which gives "1000000". String.format uses the
     * default locale, so the decimal mark can be a comma. The text is also stored in resultViews.
     */
    public String CheckViewsCount(int count) {

        if (((count < 1000000) & (count > 1000))) {
            resultViews = String.format("%.1f", count / 1000.0) + "K";

        } else {
            resultViews = Integer.toString(count);
        }
        return resultViews;
    }

    @Override
    public Filter getFilter() {
        // One filter is made the first time it is requested and reused after that.
        if (valueFilter == null) {

            valueFilter = new ValueFilter();
        }

        return valueFilter;
    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();


            // A null or empty query returns the source list itself, so publishing it makes
            // titleList the same object as mStringFilterList again.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<CamDetails> filterList = new ArrayList<>();
                for (int i = 0; i < mStringFilterList.size(); i++) {

                    // A null title is replaced with "" on the source object itself, so the match
                    // below does not meet a null and the row stays blank.
                    if (mStringFilterList.get(i).getTitle() == null) {
                        mStringFilterList.get(i).setTitle("");
                    }

                    // Matching ignores case by upper-casing both title and query: "park" matches
                    // "Central Park". It finds the query anywhere in the title, not only at the
                    // start.
                    if ((mStringFilterList.get(i).getTitle().toUpperCase())
                            .contains(constraint.toString().toUpperCase())) {
                        ArrayList<String> ratioList = new ArrayList<String>();
                        // A camera without ratio values gets "1280" and "720" in the copy.
                        if (mStringFilterList.get(i).getRatioAll().size() == 0) {
                            ratioList.add("1280");
                            ratioList.add("720");

                        } else {
                            ratioList.add(mStringFilterList.get(i).getRatioX());
                            ratioList.add(mStringFilterList.get(i).getRatioY());
                        }
                        // The filtered row is a new object built from id, title, image, views,
                        // ratio list and favorite flag, plus the place, comment count and moigorod
                        // id that the camera screen and sharing read.
                        CamDetails camDetails = new CamDetails(mStringFilterList.get(i).getId(),
                                mStringFilterList.get(i).getTitle(), mStringFilterList.get(i).getImage_medium(),
                                mStringFilterList.get(i).getViews(), ratioList, mStringFilterList.get(i).getIs_favorite());
                        camDetails.setPlace(mStringFilterList.get(i).getPlace());
                        camDetails.setComment_count(mStringFilterList.get(i).getComment_count());
                        camDetails.setMoigorod_id(mStringFilterList.get(i).getMoigorod_id());

                        filterList.add(camDetails);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            }
            return results;

        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Null results leave the shown list as it is; otherwise it is replaced and the empty
            // or non-empty hook runs before the redraw.
            if (results.values != null) {
                titleList = (ArrayList<CamDetails>) results.values;
                if (titleList.size() == 0) {
                    emptySearchResult();
                } else {
                    notEmptySearchResult();
                }

                notifyDataSetChanged();
            }


        }

    }

    /**
     * Hook for a search with no rows; its body is empty here, so a subclass must override it to
     * react.
     */
    public void emptySearchResult(){

    }

    public void notEmptySearchResult(){

    }


    /**
     * Works only for a signed-in session. With no connection nothing is sent and no message is
     * shown. Setting the flag to true before the request makes the reply store "true" on the row.
     */
    private void addToFavorite(CamDetails data) {
        if (Session.getCheckAuth() == true) {
            if (hasConnection()){
                App.tracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Favorite")
                        .setAction("add to Favorite " + data.getTitle())
                        .build());
                CheckReadyBookmark = true;
                PostRequestBookmark(data);
            }
        } else {
            showSnack(context.getResources().getString(R.string.notAuth), "#FF7755", "#FFFFFF");
        }

    }

    /**
     * Sends the request only after the user confirms in a dialog. It does nothing unless the flag
     * from the last tap is true.
     */
    private void removeFromFavorite(final CamDetails data) {

        if (Session.getCheckAuth() == true) {
            if (CheckReadyBookmark) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage("Удалить с избранного ?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (hasConnection()){
                                            PostRequestBookmark(data);
                                            App.tracker().send(new HitBuilders.EventBuilder()
                                                    .setCategory("Favorite")
                                                    .setAction("remove from Favorite " + data.getTitle())
                                                    .build());
                                        }

                                    }
                                });
                alert = builder.create();
                alert.show();
                // The flag is cleared while the dialog is still open, so a confirmed request's
                // reply stores "false" as the row's favorite state.
                CheckReadyBookmark = false;
            }
        } else {
            showSnack(context.getResources().getString(R.string.notAuth), "#FF7755", "#FFFFFF");
        }

    }

    /**
     * Builds a new OkHttp client and Retrofit service on each call. The client uses the
     * process-wide default CookieHandler, so cookies stored there go with the request. With no
     * connection it shows the connection message and returns false.
     */
    public boolean PostRequestBookmark(final CamDetails data) {

        if (hasConnection()) {
            OkHttpClient client = new OkHttpClient();
            client.setCookieHandler(CookieHandler.getDefault());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(URL_POST)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            API.APIService service = retrofit.create(API.APIService.class);
            Call<AddFavoriteDetails> call;
            // The camera is named by the id field from the last overflow tap, not by data.getId().
            call = service.postBookmark(id, MainActivity.UserAgent );

            call.enqueue(new Callback<AddFavoriteDetails>() {

                @Override
                public void onResponse(Response<AddFavoriteDetails> response, Retrofit retrofit) {

                    // The body's status is a string. "true" applies the change, and "false" or an
                    // HTTP error shows the not-found message. Any other status changes nothing and
                    // shows nothing, apart from closing the popup.
                    if (response.isSuccess()) {
                        AddFavoriteDetails addFavoriteDetails = response.body();
                        if (addFavoriteDetails.getStatus().equals("true")) {
                            if (alert != null) {
                                alert.dismiss();
                            }
                            // The flag changes once the server has confirmed, on the row and, for a
                            // search result, on the row it was copied from.
                            data.setIs_favorite(String.valueOf(CheckReadyBookmark));
                            for (CamDetails cam : mStringFilterList) {
                                if (data.getId().equals(cam.getId())) cam.setIs_favorite(data.getIs_favorite());
                            }
                            if (CheckReadyBookmark) {
                                showSnack(context.getResources().getString(R.string.addBookmark), "#ff468c74", "#FFFFFF");
                            } else {
                                showSnack(context.getResources().getString(R.string.removeBookmark), "#828f91", "#FFFFFF");
                            }

                            // Receivers registered for the "refreshFavoriteList" action are told
                            // to reload their favorites.
                            Intent i = new Intent();
                            i.setAction("refreshFavoriteList");
                            context.sendBroadcast(i);
                            lastRequestSucceeded = true;
                        } else if (addFavoriteDetails.getStatus().equals("false")) {
                            showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                            lastRequestSucceeded = false;
                        }
                    } else {
                        showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                        lastRequestSucceeded = false;
                    }
                    // The popup is closed after any HTTP response; a network failure leaves it to
                    // the menu's own handling.
                    popupMenu.dismiss();
                }

                @Override
                public void onFailure(Throwable t) {
                    // String.valueOf keeps the log call working when the throwable has no message.
                    Log.d("Error", String.valueOf(t.getMessage()));
                    showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                    lastRequestSucceeded = false;
                }

            });
            // The request is asynchronous, so this reflects the result of the previous request
            if (lastRequestSucceeded == true){
                return true;
            } else {
                return false;
            }

        } else {
            showSnack(context.getResources().getString(R.string.internet_error_test), "#FF7755", "#FFFFFF");
            return false;
        }
    }

    /**
     * Returns true if Wi-Fi, mobile data or the active network reports a connection, checked in
     * that order. It returns false only when all three are missing or disconnected.
     */
    public boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);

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
     * Sharing, messages and the position hook have empty bodies here. Everything sent through
     * showSnack, such as the sign-in and not-found messages, appears only if a subclass overrides
     * it.
     */
    public void shareAction(String moigorodId){

    }

    public void showSnack(String textStr, String colorBg, String colorText) {

    }

    public void firstPosition(int num){

    }
}
