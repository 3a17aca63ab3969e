/*
 * Gson model of one comment in a comment list: the author's nickname, sex and avatar, the comment
 * text and its creation time, all kept as strings just as they arrive.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommentListDetails {
    @SerializedName(value = "nickname")
    @Expose private String nickname;
    @SerializedName(value = "sex")
    @Expose private String sex;
    @SerializedName(value = "avatar")
    @Expose private String avatar;
    @SerializedName(value = "text")
    @Expose private String text;
    // "yyyy-MM-dd HH:mm:ss"
    @SerializedName(value = "date_create")
    @Expose private String date_create;

    public String getNickname() {
        return nickname;
    }

    public String getSex() {
        return sex;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the raw string, so any parsing into a date is up to the caller.
     */
    public String getDate_create() {
        return date_create;
    }
}
