/*
 * Gson model of an add-favourite reply, holding only the status string the server returns.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddFavoriteDetails {
    @SerializedName(value = "status")
    @Expose private String status;

    public String getStatus() {
        return status;
    }
}
