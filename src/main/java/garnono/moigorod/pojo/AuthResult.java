/*
 * Gson-mapped reply of an authentication call: the JSON "success" key fills status and "error"
 * fills error.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.SerializedName;

public class AuthResult {
    @SerializedName("success")
    private String status;
    @SerializedName("error")
    private String error;
    public String getStatus() {
        return status;
    }
    public String getError() {
        return error;
    }
}
