/*
 * Binds a user's favourite cameras into a RecyclerView of cards, with search, drag-to-reorder and
 * an overflow popup that toggles the bookmark. Two lists drive it: titleList is what is shown, and
 * mStringFilterList is the full set that searches run over. They are the same object except while
 * a non-empty search shows copies, and reorder, removal and append keep both in step by matching
 * ids. A finished drag posts the whole id order to the server, and the popup's bookmark item goes
 * through addToFavorite or removeFromFavorite to PostRequestBookmark, whose reply updates
 * is_favorite, may drop the row and broadcasts a refresh. Popup state lives in adapter fields
 * shared by the menu, dialog and network callbacks.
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
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import garnono.moigorod.Interface.API;
import garnono.moigorod.R;
import garnono.moigorod.activity.HomeCam;
import garnono.moigorod.activity.MainActivity;
import garnono.moigorod.activity.PublicCam;
import garnono.moigorod.pojo.AddFavoriteDetails;
import garnono.moigorod.pojo.FavoriteDetails;
import garnono.moigorod.pojo.OrderFavorite;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.tools.App;
import garnono.moigorod.views.AspectRatioImageView;
import garnono.moigorod.views.FontCache;
import garnono.moigorod.views.helper.ItemTouchHelperAdapter;
import garnono.moigorod.views.helper.ItemTouchHelperViewHolder;
import garnono.moigorod.views.helper.OnStartDragListener;

/**
 * The Context must be able to start activities and send broadcasts, since row clicks and bookmark
 * replies do both.
 */
public class FavoriteAdapterRecycler extends RecyclerView.Adapter<FavoriteAdapterRecycler.CamViewHolder> implements Filterable, ItemTouchHelperAdapter {
    List<OrderFavorite> sortedList = null;
    /**
     * Rows currently shown; getItemCount, binding and dragging all use it, and each search result
     * replaces it.
     */
    List<FavoriteDetails> titleList = null;
    /**
     * Full favourites list that searches run over. Methods compare it by reference with titleList
     * to tell whether a search showing copies is on screen.
     */
    List<FavoriteDetails> mStringFilterList = null;
    Bundle bundle;
    PopupMenu popupMenu;
    /**
     * Last text made by CheckViewsCount; bind reads it right after that call.
     */
    String resultViews;
    Context context;
    ValueFilter valueFilter;
    /**
     * Removal confirmation dialog, kept so a successful reply can close it.
     */
    AlertDialog alert;
    Integer height_picasso;
    Integer width_grid;
    /**
     * Both ids are set from the holder whose overflow was clicked last; PostRequestBookmark sends
     * this id and the share item passes moigorodId.
     */
    String id;
    String moigorodId;
    /**
     * True when the item in the open popup is already a favourite; it picks add or remove and,
     * when a bookmark reply arrives, whether the row is dropped.
     */
    Boolean CheckReadyBookmark = false;
    /**
     * Ids in display order, rebuilt by each finished drag.
     */
    List<String> sortedIds = new ArrayList<>();
    LayoutInflater inflater;
    Typeface roboto_light;
    Typeface roboto_regular;
    private final OnStartDragListener mDragStartListener;
    /**
     * Base URL for both Retrofit clients built below.
     */
    private static final String URL_POST = "https://service.example/api/";

    /**
     * The given list becomes both the shown list and the search source, so no search is active at
     * first. Fonts are loaded once here and shared by every holder.
     */
    public FavoriteAdapterRecycler(Context context, List<FavoriteDetails> titleList, OnStartDragListener dragListener) {
        this.context = context;
        this.titleList = titleList;
        this.mStringFilterList = titleList;
        inflater = LayoutInflater.from(context);
        roboto_light = FontCache.get("font/Roboto-Light.ttf", context);
        roboto_regular = FontCache.get("font/Roboto-Regular.ttf", context);
        this.mDragStartListener = dragListener;
    }


    /**
     * Base for holders: bind receives the element at the bound position and must set every view,
     * because holders are reused for other rows.
     */
    public abstract class CamViewHolder extends RecyclerView.ViewHolder {
        public CamViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void bind(Object item);
    }


    @Override
    public void onBindViewHolder(final CamViewHolder holder, int position) {
        holder.bind(titleList.get(position));
        // firstPosition runs each time the row at position 0 is bound, not just once.
        if (position == 0) {
            firstPosition(position);
        }
        // A long press on any row hands the holder to the drag listener; returning false leaves
        // the event unconsumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mDragStartListener.onStartDrag(holder);
                return false;
            }
        });
    }

    @Override
    public CamViewHolder onCreateViewHolder(ViewGroup parent,
                                            final int viewType) {

        // There is one layout and one holder type, so viewType is not read.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.favorite_cam_item, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The item is moved one adjacent swap at a time so that each notifyItemMoved describes a
        // single step. For example, moving 2 to 5 swaps (2,3), (3,4) and (4,5), leaving the item
        // at 5 and shifting the others up by one.
        // While a search shows copies, the same two favourites swap places in the search source,
        // so the favourites left out of the search keep theirs.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                // indexOf matches by id because during a search the shown items are copies, not
                // the objects held in the source.
                if (titleList != mStringFilterList) Collections.swap(mStringFilterList, indexOf(mStringFilterList, titleList.get(i)), indexOf(mStringFilterList, titleList.get(i + 1)));
                Collections.swap(titleList, i, i + 1);
                notifyItemMoved(i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                if (titleList != mStringFilterList) Collections.swap(mStringFilterList, indexOf(mStringFilterList, titleList.get(i)), indexOf(mStringFilterList, titleList.get(i - 1)));
                Collections.swap(titleList, i, i - 1);
                notifyItemMoved(i, i - 1);
            }
        }
        return true;
    }


    /**
     * Card row for one favourite. data holds the item last bound, and both click handlers read it,
     * so they act on what the row shows now.
     */
    class ViewHolder extends CamViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder {
        TextView views;
        TextView viewText;
        CardView card;
        TextView title;
        AspectRatioImageView img;
        FrameLayout frame;
        LinearLayout linear;
        TextView description;
        ImageView overflow;
        ProgressBar progressBar;
        FavoriteDetails data;


        public ViewHolder(View v) {
            super(v);
            card = (CardView) v.findViewById(R.id.card_view);
            frame = (FrameLayout) v.findViewById(R.id.image_test);
            linear = (LinearLayout) v.findViewById(R.id.linear_test);
            img = (AspectRatioImageView) v.findViewById(R.id.screen_cam);
            title = (TextView) v.findViewById(R.id.cam_name);
            views = (TextView) v.findViewById(R.id.views);
            viewText = (TextView) v.findViewById(R.id.views_text);
            overflow = (ImageView) v.findViewById(R.id.overflow);
            description = (TextView) v.findViewById(R.id.description);
            progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
            // Stays visible until Picasso reports a loaded image.
            progressBar.setVisibility(View.VISIBLE);
            overflow.setOnClickListener(this);
            // A tap opens one of two camera screens, chosen by the house address. The public
            // screen gets title, views, comment count, place and moigorod id; the home screen gets
            // the house id instead. Both get the id, image and x/y ratio.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.getHouse().getAddr().equals("city.example")) {
                        Intent intent = new Intent(context, PublicCam.class);
                        intent.putExtra("id", data.getId());
                        intent.putExtra("title", data.getTitle());
                        intent.putExtra("views", data.getViews());
                        intent.putExtra("comment_count", data.getComment_count());
                        intent.putExtra("image_medium", data.getImage_medium());
                        intent.putExtra("place", data.getPlace());
                        intent.putExtra("x", data.getRatioX());
                        intent.putExtra("moigorodId", data.getMoigorod_id());
                        intent.putExtra("y", data.getRatioY());
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, HomeCam.class);
                        intent.putExtra("id", data.getId());
                        intent.putExtra("image_medium", data.getImage_medium());
                        intent.putExtra("x", data.getRatioX());
                        intent.putExtra("y", data.getRatioY());
                        intent.putExtra("title", data.getTitle());
                        intent.putExtra("house_id", data.getHouse().getId());
                        context.startActivity(intent);
                    }
                }
            });
        }


        @Override
        protected void bind(Object item) {
            data = (FavoriteDetails) item;
            // A recycled holder keeps the previous row's visibility, so each optional view is
            // hidden first and then shown for this item.
            viewText.setVisibility(View.GONE);
            views.setVisibility(View.GONE);
            description.setVisibility(View.GONE);

            img.setAspectRatio(0.56f);
            img.setAspectRatioEnabled(true);

            // Hides the spinner once the image arrives and shows it again on an error.
            com.squareup.picasso.Callback callBack = new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            };

            // fit() makes Picasso wait for the view's measured size and crop the image to it.
            Picasso.with(context)
                    .load(data.getImage_medium())
                    .fit().centerCrop()
                    .priority(Picasso.Priority.HIGH)
                    .into(img, callBack);

            title.setTypeface(roboto_light, Typeface.BOLD);
            title.setText(data.getTitle());

            // Public cameras show a formatted views counter; all others show their description in
            // upper case instead.
            if (data.getHouse().getAddr().equals("city.example")) {
                viewText.setVisibility(View.VISIBLE);
                viewText.setText("Просмотров :".toUpperCase());
                views.setVisibility(View.VISIBLE);
                // A views value that is missing or not a whole number is shown as 0.
                try {
                    int count = Integer.parseInt(data.getViews());
                    // CheckViewsCount stores its text in resultViews, which the setText below
                    // reads, so these calls must stay in this order.
                    CheckViewsCount(count);
                } catch (NumberFormatException exception) {
                    CheckViewsCount(0);
                }
                views.setText(resultViews);

                views.setTypeface(roboto_light);
                viewText.setTypeface(roboto_light);
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                description.setText(data.getDescription().toUpperCase());
                description.setTypeface(roboto_light);
                viewText.setVisibility(View.GONE);
                views.setVisibility(View.GONE);
            }

        }


        @Override
        public void onItemSelected() {
            // Dims the card while it is dragged; onItemClear restores full opacity.
            card.setAlpha(Float.valueOf("0.7"));
        }

        @Override
        public void onItemClear() {
            card.setAlpha(Float.valueOf("1"));
            // Runs when a drag ends. It sends the full current order of ids, taken from the search
            // source, to the server and gives each favourite its new order, so a later re-sort keeps
            // it. One OrderFavorite is reused, which works because its id is read back straight
            // after being set.
            sortedIds = new ArrayList<>();
            OrderFavorite order = new OrderFavorite();
            for (FavoriteDetails favorite : mStringFilterList) {
                order.setId(favorite.getId());
                sortedIds.add(order.getId());
                // Orders are 1-based and follow list position: with A, B and C in the source, they
                // get "1", "2" and "3". They are written to the source objects, not to search
                // copies.
                favorite.setOrder(String.valueOf(sortedIds.size()));
            }
            // The server reply is not used, because the local orders are already set.
            sendSortedList(sortedIds);
        }

        @Override
        public void onClick(View v) {
            // The popup's state (id, moigorodId, CheckReadyBookmark) is kept in adapter
            // fields rather than in the holder. The menu callbacks and the network response read
            // these later, so they always refer to the most recently opened popup.
            popupMenu = new PopupMenu(context, overflow);
            id = data.getId();
            moigorodId = data.getMoigorod_id();

            // With is_favorite missing, no bookmark item is added. The menu then holds only the
            // share item for a public camera, or nothing at all.
            if (data.getIs_favorite() != null) {
                if (data.getIs_favorite().equals("false")) {
                    CheckReadyBookmark = false;
                    popupMenu.getMenu().add(1, R.id.menu, 1, R.string.isFavoriteFalse);
                } else {
                    CheckReadyBookmark = true;
                    popupMenu.getMenu().add(1, R.id.menu, 1, R.string.removeFavorite);
                }
            }

            // Sharing is offered only for public cameras.
            if (data.getHouse().getAddr().equals("city.example")) {
                popupMenu.getMenu().add(1, R.id.menu_item_share, 2, "Поделиться");
            }

            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu:
                            // CheckReadyBookmark still holds the value set when this popup opened,
                            // unless another bookmark action has changed it since.
                            if (CheckReadyBookmark)
                                removeFromFavorite(data);
                            else
                                addToFavorite(data);
                            return true;
                        case R.id.menu_item_share:
                            shareAction(moigorodId);
                            return true;
                        default:
                            break;
                    }
                    return false;
                }
            });

        }
    }


    /**
     * Posts the id list through OkHttp using the process-wide default cookie handler, so the
     * request carries any cookies kept there. Both outcomes are ignored, so the local order stands
     * whatever the server answers.
     */
    private void sendSortedList(List<String> list) {
        OkHttpClient client = new OkHttpClient();
        client.setCookieHandler(CookieHandler.getDefault());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL_POST)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        API.APIService service = retrofit.create(API.APIService.class);
        Call<ArrayList<FavoriteDetails>> call = service.postFilterList(list, MainActivity.UserAgent);
        call.enqueue(new Callback<ArrayList<FavoriteDetails>>() {
            @Override
            public void onResponse(Response<ArrayList<FavoriteDetails>> response, Retrofit retrofit) {
                if (response.isSuccess()) {

                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }


    @Override
    public int getItemCount() {
        return titleList.size();
    }


    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever it moves.
        return position;
    }

    /**
     * Values strictly between 1000 and 1000000 become thousands with one decimal, formatted in the
     * default locale: 15300 gives 15.3K and 1500 gives 1.5K. Values of 1000 and below, and of
     * 1000000 and above, stay as plain digits, so 2500000 stays 2500000. The text is also stored
     * in resultViews.
     */
    public String CheckViewsCount(int count) {
        if (count < 1000000 && count > 1000) {
            resultViews = String.format("%.1f", (double) count / 1000) + "K";
        } else {
            resultViews = Integer.toString(count);
        }
        return resultViews;
    }

    /**
     * Body is empty here; a subclass can override it, and the popup's share item calls it with the
     * moigorod id.
     */
    public void shareAction(String stream) {
    }



    /**
     * position must index titleList. Once the last shown row is gone, isFavoriteListEmpty fires,
     * including when a search result runs out.
     */
    public void removeItem(int position) {
        // A search result is a copy: its favourite leaves the search source too.
        if (titleList != mStringFilterList) mStringFilterList.remove(indexOf(mStringFilterList, titleList.get(position)));
        titleList.remove(position);
        notifyItemRemoved(position);
        if (getItemCount() < 1) {
            isFavoriteListEmpty();
        }
    }

    /**
     * Appends and re-sorts the shown list by order, while the search source only gets the new
     * items at its end and is not re-sorted. A null list does nothing.
     */
    public void addNewCams(List<FavoriteDetails> list) {
        if (list != null) {
            titleList.addAll(list);
            // While a search shows a filtered list, the added cams go to the search source as well.
            if (mStringFilterList != titleList) mStringFilterList.addAll(list);
            // Collections.sort is stable, so items with equal order keep their relative positions.
            Collections.sort(titleList, new Comparator<FavoriteDetails>() {
                public int compare(FavoriteDetails lhs, FavoriteDetails rhs) {
                    return lhs.getOrder().compareTo(rhs.getOrder());
                }
            });
            notifyDataSetChanged();
        }
    }

    /**
     * The position in list of the favourite with the id of the given one, or -1.
     */
    private int indexOf(List<FavoriteDetails> list, FavoriteDetails favorite) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(favorite.getId())) return i;
        }
        return -1;
    }

    /**
     * Returns the live shown list, so during a search it holds only the matching copies.
     */
    public List<FavoriteDetails> getAllCams() {
        return titleList;
    }


    /**
     * Uses the given list itself as both the shown list and the search source, which ends any
     * search view. It sorts that list in place, so the caller's list is reordered too.
     */
    public void addItem(List<FavoriteDetails> list) {
        titleList = list;
        mStringFilterList = list;
        Collections.sort(titleList, new Comparator<FavoriteDetails>() {
            public int compare(FavoriteDetails lhs, FavoriteDetails rhs) {
                return lhs.getOrder().compareTo(rhs.getOrder());
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Empties the shown list in place; with no search active this is the search source as well. It
     * sends no change notification itself.
     */
    public void clear() {
        if (titleList != null) {
            titleList.clear();
        }
    }

    /**
     * Stores the bundle and redraws every row.
     */
    public void setArgs(Bundle args) {
        bundle = args;
        notifyDataSetChanged();
    }

    /**
     * Body is empty here; a subclass can override it to act when the first row binds.
     */
    public void firstPosition(int pos) {
    }

    public void showEditCamsShowCase() {
    }

    /**
     * Receives the message and the background and text colours as hex strings. The body is empty
     * here, and an override decides how the message is shown.
     */
    public void showSnack(String text, String backgroundColor, String textColor) {
    }

    /**
     * Called when removal leaves no rows; body is empty here and can be overridden.
     */
    public void isFavoriteListEmpty() {
    }

    /**
     * Called when a search publishes no rows; body is empty here and can be overridden.
     */
    public void emptySearchResult() {
    }

    /**
     * Called when a search publishes at least one row; body is empty here and can be overridden.
     */
    public void notEmptySearchResult() {
    }

    @Override
    public Filter getFilter() {
        // One filter is created on first use and reused for later searches.
        if (valueFilter == null)
            valueFilter = new ValueFilter();
        return valueFilter;
    }


    private class ValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Android runs this off the main thread. It returns either copies of the matching
            // items or the source list itself.
            FilterResults results = new FilterResults();

            // An empty or null query returns the source list itself, which makes titleList the
            // same object again and takes the other methods out of search mode.
            if ((constraint != null) && (constraint.length() > 0)) {
                ArrayList<FavoriteDetails> filterList = new ArrayList<>();
                for (int i = 0; i < mStringFilterList.size(); i++) {
                    // A null title is replaced with empty text in the source item itself, so it
                    // can be upper-cased and never matches a non-empty query.
                    if (mStringFilterList.get(i).getTitle() == null)
                        mStringFilterList.get(i).setTitle("");

                    // Matching is case-insensitive containment: the query "cam" matches "Main
                    // CAMERA".
                    if ((mStringFilterList.get(i).getTitle().toUpperCase())
                            .contains(constraint.toString().toUpperCase())) {
                        ArrayList<String> ratioList = new ArrayList<>();
                        if (mStringFilterList.get(i).getRatioAll().size() == 0) {
                            // default 1280x720 ratio when none is given
                            ratioList.add("1280");
                            ratioList.add("720");
                        } else {
                            ratioList.add(mStringFilterList.get(i).getRatioX());
                            ratioList.add(mStringFilterList.get(i).getRatioY());
                        }
                        // A copy goes into the results instead of the source object, which is why
                        // the other methods match copies back to the source by id.
                        FavoriteDetails data = new FavoriteDetails(mStringFilterList.get(i).getId(),
                                mStringFilterList.get(i).getTitle(), mStringFilterList.get(i).getImage_medium(),
                                mStringFilterList.get(i).getViews(), mStringFilterList.get(i).getPlace(),
                                mStringFilterList.get(i).getComment_count(), ratioList,
                                mStringFilterList.get(i).getHouse(), mStringFilterList.get(i).getDescription(), mStringFilterList.get(i).getIs_favorite(), mStringFilterList.get(i).getOrder());
                        // The camera screen and sharing read the moigorod id, which the constructor
                        // does not take.
                        data.setMoigorod_id(mStringFilterList.get(i).getMoigorod_id());
                        filterList.add(data);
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
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the main thread; the shown list becomes the result, either the copies or the
            // source itself.
            titleList = (ArrayList<FavoriteDetails>) results.values;


            // An empty result and a non-empty one each call their own hook before the redraw.
            if (titleList.size() == 0) {
                emptySearchResult();
            } else {
                notEmptySearchResult();
            }
            notifyDataSetChanged();
        }
    }

    private void addToFavorite(final FavoriteDetails data) {
        // When not signed in, a snack is shown. When offline, nothing happens, because
        // PostRequestBookmark is only reached with a connection. The flag turns true before the
        // request, so the reply marks the item as a favourite and keeps its row.
        if (Session.getCheckAuth()) {
            if (hasConnection()) {
                App.tracker().send(new HitBuilders.EventBuilder("Favorite", "add to Favorite" + data.getTitle()).build());
                CheckReadyBookmark = true;
                PostRequestBookmark(data);
            }
        } else {
            showSnack(context.getResources().getString(R.string.notAuth), "#FF7755", "#FFFFFF");
        }
    }

    /**
     * Does nothing when not signed in, and a false flag shows the sign-in message instead. The
     * request goes out only if the user confirms and a connection exists at that moment.
     */
    private void removeFromFavorite(final FavoriteDetails data) {
        if (Session.getCheckAuth()) {
            if (CheckReadyBookmark) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Удалить с избранного ?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (hasConnection()) {
                                    App.tracker().send(new HitBuilders.EventBuilder("Favorite", "remove from Favorite " + data.getTitle()).build());
                                    PostRequestBookmark(data);
                                }
                            }
                        });
                // Stored in the alert field so a successful reply can dismiss it.
                alert = builder.create();
                alert.show();
                // The flag is cleared as soon as the dialog opens, before the user answers.
                // PostRequestBookmark reads it when the response arrives, and a false value makes
                // a successful response drop the row.
                CheckReadyBookmark = false;
            } else {
                showSnack(context.getResources().getString(R.string.notAuth), "#FF7755", "#FFFFFF");
            }
        }
    }

    /**
     * Adding and removing send the same postBookmark(id) request. Only CheckReadyBookmark decides
     * whether the row is removed locally on success. The id comes from the adapter field set by
     * the last overflow click; the row removed is the one given, wherever it is by then.
     */
    public void PostRequestBookmark(final FavoriteDetails data) {
        if (hasConnection()) {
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
                        // Only a status of exactly "true" applies the change. A status of "false"
                        // shows the not-found message, and any other status shows nothing.
                        if (addFavoriteDetails.getStatus().equals("true")) {

                            if (alert != null) {
                                alert.dismiss();
                            }

                            // is_favorite changes only once the server has confirmed.
                            data.setIs_favorite(String.valueOf(CheckReadyBookmark));
                            if (!CheckReadyBookmark) {
                                // The row is found again by id, since positions may have changed
                                // while the request ran.
                                removeItem(indexOf(titleList, data));
                                showSnack(context.getResources().getString(R.string.removeBookmark), "#828f91", "#FFFFFF");
                            }

                            // Sent for both adds and removals, so receivers listening for
                            // refreshOthersList can reload.
                            Intent i = new Intent();
                            i.setAction("refreshOthersList");
                            context.sendBroadcast(i);

                        } else if (addFavoriteDetails.getStatus().equals("false")) {
                            showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                        }
                    } else {
                        showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                    }
                    // The popup is dismissed after any server reply, but not after a network
                    // failure.
                    popupMenu.dismiss();
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d("Error", String.valueOf(t.getMessage()));
                    showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");
                }
            });
        } else {
            showSnack(context.getResources().getString(R.string.internet_error_test), "#FF7755", "#FFFFFF");
        }
    }

    /**
     * Checks Wi-Fi, then mobile, then whatever network is active, and returns true on the first
     * one that is connected. Any exception, such as a missing service, is logged and counts as
     * offline.
     */
    public boolean hasConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null && wifiNetwork.isConnected()) {
                return true;
            }

            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null && mobileNetwork.isConnected()) {
                return true;
            }

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }

        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return false;
    }


}
