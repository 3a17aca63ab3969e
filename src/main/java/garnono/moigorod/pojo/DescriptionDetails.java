/*
 * Gson model of a reply carrying one description string, read through getDescription.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DescriptionDetails {
    @SerializedName(value = "description")
    @Expose private String description;

    public String getDescription() {
        return description;
    }
}
