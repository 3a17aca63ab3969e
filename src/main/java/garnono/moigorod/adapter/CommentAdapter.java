/*
 * Binds a list of comment records to list rows, each showing avatar, nickname, a gendered verb for
 * "wrote", trimmed text and a relative timestamp. The caller supplies the list and can replace,
 * clear or append to it, and each of these is followed by notifyDataSetChanged so the list view
 * redraws. getView reuses rows through a ViewHolder stored in the row's tag, then calls
 * CheckCommentStamp, which writes the formatted age into the shared dateText field that getView
 * reads right after. Those two calls must stay in that order. Avatars load asynchronously through
 * Picasso with a rounded-corner transformation.
 */
package garnono.moigorod.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.joda.time.Years;

import garnono.moigorod.R;
import garnono.moigorod.pojo.CommentListDetails;
import garnono.moigorod.tools.PicassoTrustAll;
import garnono.moigorod.views.RoundedCornersTransformation;

public class CommentAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    /**
     * Held by reference, not copied, so ClearItem and addNewItem also change the list object the
     * caller passed in.
     */
    List<CommentListDetails> commentList = null;

    /**
     * dateText is rewritten by each CheckCommentStamp call and read back by getView for the row
     * being bound; the plural strings are intermediate pieces of it.
     */
    String dateText,plurar_hour,plurar_minute,plurar_second;
    Typeface roboto_light,roboto_regular;
    // Indexed by 1-based month number; entry 0 is a filler
    String array_month[] = {"Нуября", "Января", "Февраля", "Марта", "Апреля", "Мая", "Июня", "Июля", "Августа", "Сентября", "Октября", "Ноября", "Декабря"};

    /**
     * Elapsed-time counts from the latest CheckCommentStamp call; being static, they are shared by
     * every adapter instance and overwritten on each call.
     */
    static int DAYS_STAMP = 0,
            HOURS_STAMP = 0,
            MINUTES_STAMP = 0,
            SEC_STAMP = 0,
            YEAR_STAMP = 0;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public class ViewHolder{
        TextView nickname;
        TextView date;
        TextView text;
        TextView sex;
        ImageView avatar;
    }

    public CommentAdapter(Context context,List<CommentListDetails> commentList) {
        this.context = context;
        this.commentList = commentList;
        inflater = LayoutInflater.from(context);
        roboto_light = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Light.ttf");
        roboto_regular = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf");
    }

    public void addItem(List<CommentListDetails> list){
        commentList = list;
        notifyDataSetChanged();
    }

    /**
     * Empties the list in place, which also empties the caller's list object.
     */
    public void ClearItem(){
        commentList.clear();
        notifyDataSetChanged();
    }

    public void addNewItem(List<CommentListDetails> list){
        commentList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return commentList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null view means there is no recycled row, so the layout is inflated without attaching
        // to parent, since the list view attaches it, and its child views are looked up once.
        if (view == null) {
            view = ((Activity) context).getLayoutInflater().inflate(
                    R.layout.comment_item, parent, false);

            holder = new ViewHolder();

            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.nickname = (TextView) view.findViewById(R.id.nickname);
            holder.text = (TextView) view.findViewById(R.id.text);
            holder.date = (TextView) view.findViewById(R.id.date2);
            holder.sex   = (TextView) view.findViewById(R.id.sex);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        String sex;

        // Exactly "m" picks the masculine form of "wrote"; any other value gets the feminine form.
        if(commentList.get(position).getSex().equals("m")){
            sex = "написал";
        }
        else{
            sex = "написала";
        }


        // Called for its side effect: it sets dateText, which must be current before the date view
        // is filled below.
        CheckCommentStamp(commentList.get(position).getDate_create());

        Transformation transformation = new RoundedCornersTransformation(5,0);

        String avatar = commentList.get(position).getAvatar();

        // Scheme-relative avatar URLs get an https prefix
        if(!avatar.contains("http") && !avatar.contains("https")){
            avatar  = "https:"+avatar;
        }

        PicassoTrustAll.getInstance(context)
                .load(avatar)
                .priority(Picasso.Priority.HIGH)
                .placeholder(R.drawable.avatar)
                .transform(transformation)
                .into(holder.avatar);

        holder.text.setTypeface(roboto_light);
        holder.text.setText(commentList.get(position).getText().trim());

        holder.date.setText(dateText);
        holder.date.setTypeface(roboto_light);

        holder.nickname.setText(commentList.get(position).getNickname());
        holder.nickname.setTypeface(roboto_regular);

        holder.sex.setText(sex);
        holder.sex.setTypeface(roboto_light);

        return view;

    }

    /**
     * Computes how long ago date_created, in yyyy-MM-dd HH:mm:ss form, was as whole-unit Joda-Time
     * differences, then picks a Russian phrase by age; the text is both stored in dateText and
     * returned.
     */
    public String CheckCommentStamp(String date_created) {

        Calendar now = Calendar.getInstance();

        Integer year       = now.get(Calendar.YEAR),
                month      = now.get(Calendar.MONTH) +1 ,
                day        = now.get(Calendar.DAY_OF_MONTH),
                hour       = now.get(Calendar.HOUR_OF_DAY),
                minute     = now.get(Calendar.MINUTE),
                second     = now.get(Calendar.SECOND);

        // Now is rebuilt as unpadded text and parsed by the same formatter as the server date, so
        // both are cut to whole seconds and read in the same default time zone.
        String currentDateandTime   = year +"-"+month +"-"+ day+" "+hour+":"+minute+":"+second;

        SimpleDateFormat simpleDate;
        Date createdDate = null;
        Date currentDate = null;

        try{
            simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("ru,RU"));
            createdDate = simpleDate.parse(date_created);
            currentDate = simpleDate.parse(currentDateandTime);

            DateTime startdt = new DateTime(createdDate);
            DateTime enddt = new DateTime(currentDate);

            long date_from_server = createdDate.getTime();

            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(date_from_server);
            int year_from_server_date   = c.get(Calendar.YEAR);
            int month_from_server_date  = c.get(Calendar.MONTH) + 1;
            int day_from_server_date    = c.get(Calendar.DAY_OF_MONTH);
            int hour_from_server        = c.get(Calendar.HOUR_OF_DAY);
            int min_from_server         = c.get(Calendar.MINUTE);

            DAYS_STAMP = Days.daysBetween(startdt, enddt).getDays();
            HOURS_STAMP = Hours.hoursBetween(startdt, enddt).getHours();
            MINUTES_STAMP = Minutes.minutesBetween(startdt, enddt).getMinutes();
            SEC_STAMP = Seconds.secondsBetween(startdt, enddt).getSeconds();
            YEAR_STAMP = Years.yearsBetween(startdt,enddt).getYears();

            // Each count is reduced modulo 60 before pluralizing, so 90 elapsed seconds give
            // MINUTES_STAMP 1 and 90 % 60 = 30 seconds.
            plurar_hour = context.getResources().getQuantityString(R.plurals.hours, HOURS_STAMP % 60, HOURS_STAMP % 60)  ;
            plurar_minute = context.getResources().getQuantityString(R.plurals.minutes, MINUTES_STAMP % 60, MINUTES_STAMP % 60) ;
            plurar_second = context.getResources().getQuantityString(R.plurals.seconds, SEC_STAMP % 60, SEC_STAMP % 60)    ;

            // Under one full year: under 3 seconds is "just now", under 1 hour is minutes plus
            // seconds, and under 4 hours is hours plus minutes. For example, 125 minutes gives
            // HOURS_STAMP 2 and 125 % 60 = 5 minutes.
            if(YEAR_STAMP == 0 ) {
                if(SEC_STAMP < 3){
                    dateText =  "только что";
                }
                else if(HOURS_STAMP < 1){
                    dateText =  plurar_minute + " " +  plurar_second + " назад";
                }
                else if(HOURS_STAMP < 4){
                    dateText =  plurar_hour + " " + plurar_minute + " назад";
                }
                else if (SEC_STAMP > hour*3600+minute*60+second && SEC_STAMP < hour*3600+minute*60+second + 86400){
                    dateText =  "Вчера";
                }
                else if (SEC_STAMP >= hour*3600+minute*60+second + 86400){
                    dateText =  day_from_server_date+" "+array_month[month_from_server_date];
                }
                else{
                    dateText = "в "+hour_from_server +":"+(min_from_server < 10 ? "0" : "")+min_from_server;
                }

            }
            else{
                // At least one full year old shows numeric day.month.year without padding.
                dateText = day_from_server_date+"."+month_from_server_date+"."+year_from_server_date;
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return dateText;
    }

}
