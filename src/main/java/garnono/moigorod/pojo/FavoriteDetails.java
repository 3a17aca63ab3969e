/*
 * Gson-mapped favourite camera entry with the same camera keys as CamDetails plus description and
 * order. It is read from API JSON or built locally through the constructor.
 * CameraUtils.removeExcessFavoritesCams keeps only entries whose moigorod_id is non-null.
 * getRatioX and getRatioY read the first two entries of ratio.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FavoriteDetails {
    @SerializedName(value = "id")
    @Expose
    private String id;
    @SerializedName(value = "title")
    @Expose
    private String title;
    @SerializedName(value = "views")
    @Expose
    private String views;

    @SerializedName(value = "ratio")
    @Expose
    private ArrayList<String> ratio;
    @SerializedName(value = "image_medium")
    @Expose
    private String imageMedium;
    /**
     * The JSON key is spelled "is_favorit"; the constructor parameter of the same spelling feeds
     * this field.
     */
    @SerializedName(value = "is_favorit")
    @Expose
    private String is_favorite;
    @SerializedName(value = "hls")
    @Expose
    private String hls;
    @SerializedName(value = "status")
    @Expose
    private String status;
    @SerializedName(value = "image_small")
    @Expose
    private String imageSmall;
    @SerializedName(value = "image")
    @Expose
    private String image;
    @SerializedName(value = "comment_count")
    @Expose
    private String comment_count;
    @SerializedName(value = "place")
    @Expose
    private String place;
    @SerializedName(value = "moigorod_id")
    @Expose
    private String moigorod_id;
    @SerializedName(value = "house")
    @Expose
    private House house;
    @SerializedName(value = "description")
    @Expose
    private String description;
    /**
     * Kept as the text delivered under the "order" key; nothing here parses it as a number.
     */
    @SerializedName(value = "order")
    @Expose
    private String order;

    /**
     * Sets eleven fields but leaves hls, status, imageSmall, image and moigorod_id null. Code that
     * passes the result to CameraUtils.removeExcessFavoritesCams must call setMoigorod_id first,
     * or the entry is filtered out.
     */
    public FavoriteDetails(String id, String title, String image_medium, String views, String place, String comment_count, ArrayList<String> ratio, House house, String description, String is_favorit, String order) {

        this.id = id;
        this.title = title;
        this.imageMedium = image_medium;
        this.views = views;
        this.place = place;
        this.comment_count = comment_count;
        this.ratio = ratio;
        this.house = house;
        this.description = description;
        this.is_favorite = is_favorit;
        this.order = order;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getMoigorod_id() {
        return moigorod_id;
    }

    public void setMoigorod_id(String moigorod_id) {
        this.moigorod_id = moigorod_id;
    }

    /**
     * Hands back the stored list rather than a copy.
     */
    public ArrayList<String> getRatioAll() {
        return ratio;
    }

    /**
     * Reads index 0 of ratio and throws if ratio is null or empty. getRatioY reads index 1 and so
     * needs at least two entries.
     */
    public String getRatioX() {
        return ratio.get(0);
    }

    public String getRatioY() {
        return ratio.get(1);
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public void setTitle(String title) {
        this.title = title;
    }
}
