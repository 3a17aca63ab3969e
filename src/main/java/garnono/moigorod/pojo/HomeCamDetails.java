/*
 * Gson model of one camera in the home list: id, title, preview image, stream address, status,
 * description, favourite flag, width-to-height ratio and its house. Two instances are equal when
 * they share a non-null id, and hashCode follows the same id, so list lookups and hash sets tell
 * cameras apart by id alone.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HomeCamDetails {
    @SerializedName(value = "id")
    @Expose private String id;
    @SerializedName(value = "title")
    @Expose private String title;
    @SerializedName(value = "ratio")
    @Expose private ArrayList<String> ratio;
    @SerializedName(value = "image_medium")
    @Expose private String imageMedium;
    @SerializedName(value = "is_favorit")
    @Expose private String is_favorite;
    @SerializedName(value = "hls")
    @Expose private String hls;
    @SerializedName(value = "status")
    @Expose private String status;
    @SerializedName(value = "description")
    @Expose private String description;
    @SerializedName(value = "house")
    @Expose private House house;

    // The home list's adapter drops a camera it already lists by contains(), that is by id.
    @Override
    public boolean equals(Object o) {
        // A camera whose id is null equals nothing, not even itself, because the null check comes
        // before the comparison.
        return o instanceof HomeCamDetails && id != null && id.equals(((HomeCamDetails) o).id);
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which keeps hashCode consistent with equals.
        return id == null ? 0 : id.hashCode();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageMedium() {
        return imageMedium;
    }

    public ArrayList<String> getRatio() {
        return ratio;
    }

    /**
     * Reads the first element of ratio, so a missing or empty ratio list throws here.
     */
    public String getRatioX() {
        return ratio.get(0);
    }

    /**
     * Second element, so the list must hold at least two entries.
     */
    public String getRatioY() {
        return ratio.get(1);
    }

    public House getHouse() {
        return house;
    }

    public String getDescription() {
        return description;
    }

    public String getIs_favorite() {
        return is_favorite;
    }

    public void setIs_favorite(String is_favorite) {
        this.is_favorite = is_favorite;
    }

    public String getStatus() {
        return status;
    }

    public String getHls() {
        return hls;
    }
}
