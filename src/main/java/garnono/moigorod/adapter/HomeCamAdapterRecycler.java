/*
 * Shows a searchable RecyclerView of camera cards grouped under address headers, and lets a
 * signed-in user add or remove a camera as a favorite from a popup menu. addNewCams groups
 * incoming cameras by house address in cameraMap and flattens them into one mixed list: each
 * address String is followed by its HomeCamDetails cameras. getItemViewType and the two view
 * holders turn that list into headers and cards. ValueFilter narrows the full list
 * (mStringFilterList) into camList for display. The favorite flow runs from onClick to
 * addToFavorite or removeFromFavorite and then PostRequestBookmark, which share id,
 * CheckReadyBookmark, alert and popupMenu as adapter fields, so only the most recent popup's
 * action is tracked.
 */
package garnono.moigorod.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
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
import java.util.HashMap;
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
import garnono.moigorod.pojo.AddFavoriteDetails;
import garnono.moigorod.pojo.HomeCamDetails;
import garnono.moigorod.pojo.Session;
import garnono.moigorod.tools.App;
import garnono.moigorod.views.AspectRatioImageView;
import garnono.moigorod.views.FontCache;

public class HomeCamAdapterRecycler extends RecyclerView.Adapter<HomeCamAdapterRecycler.CamViewHolder> implements Filterable {

    Context context;
    LayoutInflater inflater;
    Typeface roboto_regular;
    Typeface roboto_light;
    /**
     * List actually displayed, with address Strings and cameras in display order; publishResults
     * replaces it with a filtered list.
     */
    private ArrayList<Object> camList;
    /**
     * Maps each address to its cameras and is kept across addNewCams calls, so later pages extend
     * existing groups; its keys are the header strings.
     */
    HashMap<String, ArrayList<HomeCamDetails>> cameraMap;

    public static final int TYPE_CAMERA = 0;
    public static final int TYPE_ADDRESS = 1;

    PopupMenu popupMenu;

    Integer width_grid;

    /**
     * Camera id recorded by the last overflow click; PostRequestBookmark sends this value.
     */
    String id;


    /**
     * Full, unfiltered list. The filter reads it and addNewCams writes it; after addNewCams,
     * camList and this field are the same object.
     */
    private ArrayList<Object> mStringFilterList = new ArrayList<>();
    ValueFilter valueFilter;

    AlertDialog alert;
    /**
     * True when the last popup offered removal. It picks remove or add, and its value when the
     * response arrives becomes the camera's new is_favorite string.
     */
    Boolean CheckReadyBookmark = false;
    Boolean result = false;
    Bundle bundle;
    int pos;

    private static final String URL_POST = "https://cams.example/api/";

    public HomeCamAdapterRecycler(Context context) {
        this.context = context;
        this.camList = new ArrayList<>();
        this.cameraMap = new HashMap<>();
        setHasStableIds(true);

        inflater = LayoutInflater.from(context);
        // Loading Font Face
        roboto_light = FontCache.get("font/Roboto-Light.ttf", context);
        roboto_regular = FontCache.get("font/Roboto-Regular.ttf", context);
    }

    // Camera items report type 0, address headers type 1
    @Override
    public int getItemViewType(int position) {
        // A camera returns TYPE_CAMERA and an address string returns TYPE_ADDRESS.
        // onCreateViewHolder pairs them the same way, so both places must change together.
        return camList.get(position) instanceof HomeCamDetails
                ? TYPE_CAMERA : TYPE_ADDRESS;
    }

    /**
     * Only the two values from getItemViewType reach here; any other value would leave vh null.
     */
    @Override
    public CamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CamViewHolder vh = null;
        if (viewType == TYPE_CAMERA) {
            // TYPE_CAMERA gets the camera card layout, which matches getItemViewType.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_cam_item, parent, false);
            vh = new CamItemViewHolder(v);
        } else if (viewType == TYPE_ADDRESS) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
            //here you need to set widht and height of header , this will overwrite what ever you gave in the xml

            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            vh = new HeaderViewHolder(v);

        }
        return vh;

    }

    @Override
    public void onBindViewHolder(CamViewHolder holder, int position) {
        // Each holder casts the object to the type its view type guarantees: a camera for card
        // holders and a String for header holders.
        holder.bind(camList.get(position));
    }

    /**
     * Shared base class, so that onBindViewHolder can call bind without knowing which layout the
     * holder uses.
     */
    public abstract class CamViewHolder extends RecyclerView.ViewHolder {
        public CamViewHolder(View itemView) {
            super(itemView);
        }

        protected abstract void bind(Object o);
    }


    class CamItemViewHolder extends CamViewHolder implements View.OnClickListener {
        HomeCamDetails data;
        AspectRatioImageView img;
        TextView title;
        ImageView overflow;
        TextView place;
        ProgressBar progressBar;

        public CamItemViewHolder(View v) {
            super(v);
            // data is read when the click happens, so the HomeCam screen gets the camera from the
            // most recent bind of this recycled holder.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, HomeCam.class);
                    intent.putExtra("id", data.getId());
                    intent.putExtra("image_medium", data.getImageMedium());
                    intent.putExtra("x", data.getRatioX());
                    intent.putExtra("y", data.getRatioY());
                    intent.putExtra("title", data.getTitle());
                    intent.putExtra("house_id", data.getHouse().getId());
                    context.startActivity(intent);

                }
            });
            img = (AspectRatioImageView) v.findViewById(R.id.cam_image);
            title = (TextView) v.findViewById(R.id.title);
            overflow = (ImageView) v.findViewById(R.id.overflow);
            place = (TextView) v.findViewById(R.id.description);
            progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
            // The spinner stays visible until the Picasso success callback in bind hides it.
            progressBar.setVisibility(View.VISIBLE);

            overflow.setOnClickListener(this);

        }

        /**
         * Builds a new popup on every tap and stores id in adapter fields before showing it. The
         * is_favorite string is compared with "false", so any other non-null value, such as
         * "true", offers removal. When it is null, no item is added and the menu is empty.
         */
        @Override
        public void onClick(View v) {

            popupMenu = new PopupMenu(context, overflow);

            //here we get value to id and adapter position
            id = data.getId();
            pos = getAdapterPosition();

            if (data.getIs_favorite() != null) {
                if (data.getIs_favorite().equals("false")) {
                    CheckReadyBookmark = false;
                    popupMenu.getMenu().add(1, R.id.menu, 1, R.string.isFavoriteFalse);
                } else { //if data.getIs_favorite() be equals True
                    CheckReadyBookmark = true;
                    popupMenu.getMenu().add(1, R.id.menu, 1, R.string.removeFavorite);
                }
            }


            popupMenu.show();
            // R.id.menu is the only item handled; the branch is chosen by CheckReadyBookmark as it
            // was set when the popup was built.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {

                        case R.id.menu: //if menu bookmark favorite
                            if (CheckReadyBookmark) {
                                removeFromFavorite(data);
                            } else {
                                addToFavorite(data);
                            }
                            return true;
                        default:
                            return false;
                    }

                }
            });


        }

        @Override
        protected void bind(Object o) {
            data = (HomeCamDetails) o;
            // The same fixed ratio is applied to every card, whatever the camera's own ratio
            // fields hold.
            img.setAspectRatio(0.56f);
            img.setAspectRatioEnabled(true);

            // On error the spinner stays visible, so a failed load shows the spinner rather than
            // an empty image.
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

            // fit() waits for the view to be measured and sizes the request to it; centerCrop then
            // fills the card without distortion.
            Picasso.with(context).
                    load(data.getImageMedium()).fit()
                    .centerCrop()
                    .priority(Picasso.Priority.HIGH)
                    .into(img, callBack);
            title.setTypeface(roboto_light, Typeface.BOLD);
            title.setText(data.getTitle());
            // The description must be non-null, because it is upper-cased directly.
            place.setText(data.getDescription().toUpperCase());
            place.setTypeface(roboto_light);

        }
    }

    /**
     * Bound to the address String that heads each group.
     */
    class HeaderViewHolder extends CamViewHolder {
        TextView addr;

        public HeaderViewHolder(View v) {
            super(v);
            addr = (TextView) v.findViewById(R.id.address);
        }

        @Override
        protected void bind(Object o) {
            addr.setText((String) o);
            addr.setTypeface(roboto_light);
            addr.setTextColor(Color.BLACK);
        }
    }

    /**
     * Reads the full list, so cameras hidden by an active search are still returned; header
     * Strings are dropped.
     */
    public List<HomeCamDetails> getAllCams() {
        ArrayList<HomeCamDetails> homeCams = new ArrayList<>();
        for (Object ob : mStringFilterList) {
            if (ob instanceof HomeCamDetails) {
                homeCams.add((HomeCamDetails) ob);
            }
        }
        return homeCams;
    }

    /**
     * Example: the list is [A, c1] and a page brings c2 at A and c3 at B. cameraMap then holds
     * A:[c1,c2] and B:[c3]. A is already present, so c2 (not yet in the list by equals) goes right
     * after A, giving [A, c2, c1]. B is new, so B and c3 are appended: [A, c2, c1, B, c3]. New
     * groups follow HashMap iteration order, not arrival order. When isStartLoading is true,
     * everything is cleared first.
     */
    public void addNewCams(Boolean isStartLoading, List<HomeCamDetails> homeCams) {
        // New cameras merge into the full list, not into a search's filtered one.
        camList = mStringFilterList;
        if (isStartLoading) {
            cameraMap.clear();
            camList.clear();
            mStringFilterList.clear();
        }

        for (HomeCamDetails homeDetails : homeCams) {

            String address = homeDetails.getHouse().getAddr();
            ArrayList<HomeCamDetails> cameraList = cameraMap.get(address);
            if (cameraList == null) {
                cameraList = new ArrayList<>();
                cameraMap.put(address, cameraList);
            }
            cameraList.add(homeDetails);

        }

        for (String key : cameraMap.keySet()) {

            if (camList.contains(key)) {
                ArrayList<HomeCamDetails> filteredList = new ArrayList<>();
                for (HomeCamDetails c : cameraMap.get(key)) {
                    if (!camList.contains(c)) {
                        filteredList.add(c);
                    }
                }
                // Inserting right after the header places newly added cameras ahead of the group's
                // older ones.
                camList.addAll(camList.indexOf(key) + 1, filteredList);
                Log.d("s", "s");
            } else {
                camList.add(key);
                camList.addAll(cameraMap.get(key));
                Log.d("s", "s");
            }

        }

        // Keeps both fields pointing at the merged list, so the next search filters the up-to-date
        // data.
        mStringFilterList = camList;


        notifyDataSetChanged();


    }

    /**
     * Empties all three collections in place; no change notification is sent here.
     */
    public void clear() {
        if (camList != null && mStringFilterList != null && cameraMap != null) {
            camList.clear();
            mStringFilterList.clear();
            cameraMap.clear();
        }
    }

    public void showSnack(String text, String backgroundColor, String textColor) {
    }

    ;

    public void firstPosition(int pos) {
    }

    @Override
    public int getItemCount() {
        return camList.size();
    }

    /**
     * Ids are adapter positions, so an item's id changes when anything is inserted before it.
     */
    @Override
    public long getItemId(int position) {
        return position;


    }

    public void emptySearchResult() {
    }

    ;

    public void notEmptySearchResult() {
    }

    ;

    /**
     * Created on first use, then reused for every search.
     */
    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }


    private class ValueFilter extends Filter {
        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<Object> filterList = new ArrayList<Object>();
                Object lastHeader = null;
                boolean takeAll = false;

                for (Object data : mStringFilterList) {
                    if (data instanceof HomeCamDetails) {
                        if (takeAll) {
                            filterList.add(data);
                            continue;
                        }

                        if (((HomeCamDetails) data).getTitle() == null) {
                            ((HomeCamDetails) data).setTitle("");
                        }
                        if (((HomeCamDetails) data).getTitle().toUpperCase()
                                .contains(constraint.toString().toUpperCase()) || ((HomeCamDetails) data).getHouse()
                                .getAddr().toUpperCase()
                                .contains(constraint.toString().toUpperCase())) {
                            if (lastHeader != null) {
                                filterList.add(lastHeader);
                                lastHeader = null;
                            }
                            filterList.add(data);
                        }
                    } else {
                        // Cleared at every header so that a camera is never paired with the
                        // previous group's header.
                        lastHeader = null;
                        String header = (String) data;
                        if (header.toUpperCase().contains(constraint.toString().toUpperCase())) {
                            takeAll = true;
                            filterList.add(header);
                        } else {
                            lastHeader = data;
                            takeAll = false;

                        }
                    }

                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // A null or empty query returns the full list object itself, so camList and
                // mStringFilterList become the same object again.
                results.count = mStringFilterList.size();
                results.values = mStringFilterList;
            }
            return results;
        }

        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            if (results.values != null) {
                // The displayed list becomes the filter result, while the full list stays
                // untouched for the next query.
                camList = (ArrayList<Object>) results.values;
                if (camList.size() == 0) emptySearchResult();
                else notEmptySearchResult();
                notifyDataSetChanged();
            }

        }


    }

    //section to Remove + Bookmark

    private boolean addToFavorite(HomeCamDetails data) {

        if (Session.getCheckAuth()) {

            if (hasConnection()) {
                App.tracker().send(new HitBuilders.EventBuilder("Favorite", "add to Favorite " + data.getTitle()).build());
                CheckReadyBookmark = true;
                PostRequestBookmark(data);
            }

        } else {
            showSnack(context.getResources().getString(R.string.notAuth), "#FF7755", "#FFFFFF");
            return false;
        }
        return true;
    }

    /**
     * Asks for confirmation first. The flag is reset to false right after the dialog is shown,
     * before the user answers, so a later confirmed response stores "false".
     */
    private void removeFromFavorite(final HomeCamDetails data) {

        if (Session.getCheckAuth()) {

            if (CheckReadyBookmark) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Удалить с избранного ?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (hasConnection()) {
                                    App.tracker().send(new HitBuilders.EventBuilder("Favorite", "remove from Favorite " + data.getTitle()).build());
                                    PostRequestBookmark(data);
                                }
                            }
                        });
                alert = builder.create();
                alert.show();
                CheckReadyBookmark = false;   //reset bookmark menu
            }

        } else {
            showSnack(context.getResources().getString(R.string.notAuth), "#FF7755", "#FFFFFF");
        }
    }


    //Post Request for and Remove (delete)Bookmark
    public void PostRequestBookmark(final HomeCamDetails data) {
        OkHttpClient client = new OkHttpClient();
        client.setCookieHandler(CookieHandler.getDefault());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL_POST)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        API.APIService service = retrofit.create(API.APIService.class);

        // id comes from the last overflow click; data is used only for the local flag update.
        Call<AddFavoriteDetails> call = service.postBookmark(id, MainActivity.UserAgent);

        call.enqueue(new Callback<AddFavoriteDetails>() {
            @Override
            public void onResponse(Response<AddFavoriteDetails> response, Retrofit retrofit) {

                if (response.isSuccess()) {

                    AddFavoriteDetails result = response.body();
                    // Only "true" and "false" statuses are handled; any other status just closes
                    // the popup below.
                    if (result.getStatus().equals("true")) {
                        if (alert != null) alert.dismiss();
                        // The flag changes only once the server has confirmed.
                        data.setIs_favorite(String.valueOf(CheckReadyBookmark));

                        if (CheckReadyBookmark) {
                            showSnack(context.getResources().getString(R.string.addBookmark), "#ff468c74", "#FFFFFF");
                        } else {
                            showSnack(context.getResources().getString(R.string.removeBookmark), "#828f91", "#FFFFFF");
                        }
                        // Broadcasts the "refreshFavoriteList" action so receivers of that action
                        // can reload.
                        Intent i = new Intent();
                        i.setAction("refreshFavoriteList");
                        context.sendBroadcast(i);
                    } else if (result.getStatus().equals("false")) {
                        showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");

                    }
                } else {
                    showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");

                }

                // Runs after every response but not in onFailure.
                popupMenu.dismiss();

            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("Error", String.valueOf(t.getMessage()));
                showSnack(context.getResources().getString(R.string.cam_not_found), "#FF7755", "#FFFFFF");

            }
        });

    }

    /**
     * Checks Wi-Fi, then mobile, then the active network, and returns true at the first one
     * connected. Any exception is logged and treated as offline.
     */
    public boolean hasConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null && wifiNetwork.isConnected()) {
                return true;
            }

            NetworkInfo mobileNetwork = cm
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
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
