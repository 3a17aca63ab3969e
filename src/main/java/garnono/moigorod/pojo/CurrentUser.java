/*
 * Holds the signed-in user's profile in static fields, so every part of the app reads and writes
 * one shared copy through the static getters and setters. Constructing an instance only overwrites
 * those shared fields, and the instance itself carries no state of its own.
 */
package garnono.moigorod.pojo;

public class CurrentUser {
    static String nickname;
    static String isAuth;
    static String avatar;
    static String login;
    static String sex;
    static String default_city;
    static String profile_link;


    /**
     * Sets login, nickname, avatar, sex and profile_link for the whole app, with the last argument
     * landing in profile_link. isAuth and default_city keep whatever values they had.
     */
    public CurrentUser(String login, String nickname, String avatar, String sex, String moiGorodId) {
        this.nickname = nickname;
        this.login = login;
        this.avatar = avatar;
        this.sex = sex;
        this.profile_link = moiGorodId;
    }

    public static String getLogin() {
        return login;
    }

    public static void setLogin(String login) {
        CurrentUser.login = login;
    }

    public static String getSex() {
        return sex;
    }

    public static void setSex(String sex) {
        CurrentUser.sex = sex;
    }

    /**
     * Kept as a string, not a boolean.
     */
    public static String getIsAuth() {
        return isAuth;
    }

    public static void setIsAuth(String isAuth) {
        CurrentUser.isAuth = isAuth;
    }

    public static String getDefault_city() {
        return default_city;
    }

    public static void setDefault_city(String default_city) {
        CurrentUser.default_city = default_city;
    }

    public static String getNickname() {
        return nickname;
    }

    public static void setNickname(String nickname) {
        CurrentUser.nickname = nickname;
    }

    public static String getAvatar() {
        return avatar;
    }

    public static void setAvatar(String avatar) {
        CurrentUser.avatar = avatar;
    }

    public static String getProfile_link() {
        return profile_link;
    }

    public static void setProfile_link(String profile_link) {
        CurrentUser.profile_link = profile_link;
    }
}
