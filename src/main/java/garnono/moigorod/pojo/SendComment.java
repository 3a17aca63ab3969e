/*
 * Gson model of the reply to posting a comment, holding the success field as a string.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendComment {
    @SerializedName(value = "success")
    @Expose private String success;

    public String getSuccess() {
        return success;
    }
}
