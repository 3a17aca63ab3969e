/*
 * Gson model of the house a camera belongs to: its id and its address, both kept as strings.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class House {
    @SerializedName(value = "id")
    @Expose private String id;
    @SerializedName(value = "addr")
    @Expose private String addr;

    public String getId() {
        return id;
    }

    public String getAddr() {
        return addr;
    }
}
