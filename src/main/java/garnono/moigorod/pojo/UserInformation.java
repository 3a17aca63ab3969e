/*
 * Gson-mapped profile of the current user, also constructible directly with all six values. Every
 * value, including the logged-in flag, is kept as the string sent under its JSON key.
 */
package garnono.moigorod.pojo;

import com.google.gson.annotations.SerializedName;

public class UserInformation {
    @SerializedName("login")
    private String login;
    /**
     * Stored as text rather than boolean, so nothing in this class interprets it.
     */
    @SerializedName("is_user_logged_in")
    private String IsUserLog;
    @SerializedName("nickname")
    private String nick;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("sex")
    private String sex;
    @SerializedName("default_city")
    private String default_city;

    public UserInformation(String login, String IsUserLog, String nick, String avatar, String sex, String default_city) {
        this.login = login;
        this.IsUserLog = IsUserLog;
        this.nick = nick;
        this.avatar = avatar;
        this.sex = sex;
        this.default_city = default_city;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getIsUserLog() {
        return IsUserLog;
    }

    /**
     * The parameter differs from the field only in the case of its first letter, so a plain
     * assignment reaches the field without needing this.
     */
    public void setIsUserLog(String isUserLog) {
        IsUserLog = isUserLog;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getDefault_city() {
        return default_city;
    }

    public void setDefault_city(String default_city) {
        this.default_city = default_city;
    }
}
