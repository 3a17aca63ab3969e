/*
 * Gson model holding one id. It has a setter, so code can build it as well as read it.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderFavorite {
    @SerializedName(value = "id")
    @Expose private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
