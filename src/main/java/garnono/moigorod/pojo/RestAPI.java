package garnono.moigorod.pojo;

public class RestAPI {
    static Boolean checkAuth = false;
    static String cookies;
    static Boolean fromLocalAuth = false;

    public static Boolean getFromLocalAuth() {
        return fromLocalAuth;
    }

    public static void setFromLocalAuth(Boolean fromLocalAuth) {
        RestAPI.fromLocalAuth = fromLocalAuth;
    }

    public static Boolean getCheckAuth() {
        return checkAuth;
    }

    public static void setCheckAuth(Boolean checkAuth) {
        RestAPI.checkAuth = checkAuth;
    }

    public static String getCookies() {
        return cookies;
    }

    public static void setCookies(String cookies) {
        RestAPI.cookies = cookies;
    }

}
