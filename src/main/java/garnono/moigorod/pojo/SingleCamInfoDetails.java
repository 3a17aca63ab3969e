/*
 * Gson model of the details for a single camera: title, view count, preview image, favourite flag,
 * stream address, status and comment count. Every field is kept as a string as it arrives,
 * including the two counts, so any numeric use needs parsing first.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SingleCamInfoDetails {
    @SerializedName(value = "title")
    @Expose private String title;
    @SerializedName(value = "views")
    @Expose private String views;
    @SerializedName(value = "image_medium")
    @Expose private String imageMedium;
    /**
     * The JSON key is is_favorit; it is read into is_favorite and exposed as getIsFavorite.
     */
    @SerializedName(value = "is_favorit")
    @Expose private String is_favorite;
    @SerializedName(value = "hls")
    @Expose private String hls;
    @SerializedName(value = "status")
    @Expose private String status;
    @SerializedName(value = "comment_count")
    @Expose private String comment_count;

    public String getStatus() {
        return status;
    }

    public String getHls() {
        return hls;
    }

    public String getTitle() {
        return title;
    }

    public String getImage_medium() {
        return imageMedium;
    }

    public String getViews() {
        return views;
    }

    public String getComment_count() {
        return comment_count;
    }

    public String getIsFavorite() {
        return is_favorite;
    }
}
