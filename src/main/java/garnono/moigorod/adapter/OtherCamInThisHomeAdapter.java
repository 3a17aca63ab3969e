/*
 * Fills a GridView with one house's cameras, each cell showing a scaled image and a title, and
 * opens HomeCam for the tapped camera. The cell width comes from the Bundle given to setArgs, or
 * otherwise from the grid's column width. That width sets the image height and Picasso's target
 * size. addItem replaces the list, and clear empties it.
 */
package garnono.moigorod.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import garnono.moigorod.R;
import garnono.moigorod.activity.HomeCam;
import garnono.moigorod.pojo.HomeCamDetails;

public class OtherCamInThisHomeAdapter extends BaseAdapter {
    Context context;

    LayoutInflater inflater;
    Typeface roboto_regular;
    Typeface roboto_light;
    /**
     * The caller's list object is kept; clear empties that same list in place, and addItem swaps
     * in a new one.
     */
    ArrayList<HomeCamDetails> titleList = null;
    Integer width_grid, height_picasso;
    Bundle bundle;

    public OtherCamInThisHomeAdapter(Context context, ArrayList<HomeCamDetails> titleList) {
        this.context = context;
        this.titleList = titleList;
        inflater = LayoutInflater.from(context);

        // Loading Font Face
        roboto_light = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Light.ttf");
        roboto_regular = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf");

    }

    @Override
    public int getCount() {
        return titleList.size();
    }

    @Override
    public Object getItem(int position) {
        // getView reads titleList directly, so getItem and getItemId are not used for binding.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void addItem(ArrayList<HomeCamDetails> list) {
        this.titleList = list;
        notifyDataSetChanged();
    }

    public void clear() {

        titleList.clear();
        notifyDataSetChanged();
    }

    /**
     * The bundle is read only when a row is inflated, so rows already created keep their heights.
     */
    public void setArgs(Bundle args) {
        this.bundle = args;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder boundHolder;
        View row = view;

        if (row == null) {
            // Requires context to be an Activity, because of this cast.
            row = ((Activity) context).getLayoutInflater().inflate(R.layout.other_home_cams,
                    parent, false);
            ViewHolder holder = new ViewHolder();
            holder.img = (ImageView) row.findViewById(R.id.imgView);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.progressbar);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.title = (TextView) row.findViewById(R.id.cam_name);
            // getInt returns 0 when "width_grid" is missing, which gives a zero-height image. Before
            // HomeCam's first frame hands the width on, the grid's own column width is used.
            width_grid = bundle != null ? bundle.getInt("width_grid") : ((GridView) parent).getColumnWidth();

            // The width is divided by the width-to-height ratio; for example, 320 / 1.78 = 179.77,
            // which truncates to a height of 179. When no bundle is set, parent must be a
            // GridView.
            Double aspectRatio = 1.78;
            height_picasso = (int) (width_grid / aspectRatio);
            holder.img.getLayoutParams().height = height_picasso;
            holder.progressBar.getLayoutParams().height = height_picasso;
            row.setTag(holder);
        }

        boundHolder = (ViewHolder) row.getTag();

        // Scales the downloaded image to width_grid while keeping the image's own ratio; for
        // example, a 640x360 source at width 320 becomes 320x180. The width is part of the key, so
        // cached results at different widths stay separate.
        Transformation transformation = new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                int targetWidth = width_grid;
                Double aspectRatio = (double) source.getHeight() / source.getWidth();
                int targetHeight = (int) (targetWidth * aspectRatio);
                Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                if (result != source) {
                    // Same bitmap is returned if sizes are the same
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                return "transformation" + " desiredWidth" + width_grid;
            }
        };
        Callback callBack = new Callback() {
            @Override
            public void onSuccess() {
                boundHolder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                boundHolder.progressBar.setVisibility(View.VISIBLE);
            }
        };


        Picasso.with(context)
                .load(titleList.get(position).getImageMedium())
                .transform(transformation)
                .priority(Picasso.Priority.HIGH)
                .into(boundHolder.img, callBack);

        // Requests a new layout so the height set on the image's layout params takes effect.
        boundHolder.img.requestLayout();

        boundHolder.title.setText(titleList.get(position).getTitle());
        boundHolder.title.setTypeface(roboto_light);

        // A new listener is set on every bind, so the click uses this call's position, even on
        // recycled rows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HomeCam.class);
                intent.putExtra("id", titleList.get(position).getId());
                intent.putExtra("title", titleList.get(position).getTitle());
                intent.putExtra("image_medium", titleList.get(position).getImageMedium());
                intent.putExtra("place", titleList.get(position).getDescription());
                // The ratio list gives the x value at index 0 and the y value at index 1.
                intent.putExtra("x", titleList.get(position).getRatio().get(0));
                intent.putExtra("y", titleList.get(position).getRatio().get(1));
                intent.putExtra("house_id", titleList.get(position).getHouse().getId());
                // When HomeCam is already in the task, the activities above it are closed and it
                // is reused.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        });

        return row;
    }

    public class ViewHolder {
        ImageView img;
        TextView title;
        ProgressBar progressBar;
    }
}
