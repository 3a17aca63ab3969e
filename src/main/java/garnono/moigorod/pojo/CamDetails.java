/*
 * Gson-mapped description of one camera from the API, also buildable through the constructor.
 * CameraUtils.removeExcessCams keeps only instances whose moigorod_id is non-null. Counts such as
 * views and comment_count stay strings as sent. getRatioX and getRatioY read the first two entries
 * of the ratio list.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CamDetails {
    /**
     * Fills only six fields, so hls, status, image, imageSmall, comment_count, place, moigorod_id
     * and house stay null. An object built here is dropped by CameraUtils.removeExcessCams until
     * setMoigorod_id is called.
     */
    public CamDetails(String id, String title, String image_medium, String views, ArrayList<String> ratio, String is_favorite) {
        this.id = id;
        this.title = title;
        this.imageMedium = image_medium;
        this.views = views;
        this.ratio = ratio;
        this.is_favorite = is_favorite;
    }

    @SerializedName(value = "id")
    @Expose private String id;
    @SerializedName(value = "title")
    @Expose private String title;
    @SerializedName(value = "views")
    @Expose private String views;

    @SerializedName(value = "ratio")
    @Expose private ArrayList<String> ratio;
    @SerializedName(value = "image_medium")
    @Expose private String imageMedium;
    /**
     * The JSON key is spelled "is_favorit", unlike the field name; changing the key string would
     * stop Gson from filling this value.
     */
    @SerializedName(value = "is_favorit")
    @Expose private String is_favorite;
    @SerializedName(value = "hls")
    @Expose private String hls;
    @SerializedName(value = "status")
    @Expose private String status;
    @SerializedName(value = "image_small")
    @Expose private String imageSmall;
    @SerializedName(value = "image")
    @Expose private String image;
    @SerializedName(value = "comment_count")
    @Expose private String comment_count;
    @SerializedName(value = "place")
    @Expose private String place;
    @SerializedName(value = "moigorod_id")
    @Expose private String moigorod_id;
    @SerializedName(value = "house")
    @Expose private House house;

    public String getMoigorod_id() {
        return moigorod_id;
    }

    public void setMoigorod_id(String moigorod_id) {
        this.moigorod_id = moigorod_id;
    }

    public String getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(String is_favorite) {
        this.is_favorite = is_favorite;
    }

    public House getHouse() {
        return house;
    }

    public void setHouse(House house) {
        this.house = house;
    }

    public String getHls() {
        return hls;
    }

    public void setHls(String hls) {
        this.hls = hls;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    /**
     * Returns the stored list itself, so changes made by the caller show up in getRatioX and
     * getRatioY.
     */
    public ArrayList<String> getRatioAll() {
        return ratio;
    }
    /**
     * Needs ratio to be non-null with at least one entry, and getRatioY needs a second entry;
     * otherwise the list access throws.
     */
    public String getRatioX() {
        return ratio.get(0);
    }
    public String getRatioY() {
        return ratio.get(1);
    }
    public String getComment_count() {
        return comment_count;
    }
    public void setComment_count(String comment_count) {
        this.comment_count = comment_count;
    }
    public String getPlace() {
        return place;
    }
    public void setPlace(String place) {
        this.place = place;
    }
    public String getViews() {
        return views;
    }
    public void setViews(String views) {
        this.views = views;
    }
    public String getImage_medium() {
        return imageMedium;
    }
    public void setImage_medium(String image_medium) {
        this.imageMedium = image_medium;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getTitle() {
        return title;
    }

}
