/*
 * Holds session state in static fields shared across the app: the checkAuth and fromLocalAuth
 * flags, both starting false, and a cookie string that starts null.
 */
package garnono.moigorod.pojo;

public class Session {
    /**
     * This is a boxed Boolean, so a setter given null makes the getter return null.
     */
    static Boolean checkAuth = false;
    static String cookies;
    static Boolean fromLocalAuth = false;

    public static Boolean getFromLocalAuth() {
        return fromLocalAuth;
    }

    public static void setFromLocalAuth(Boolean fromLocalAuth) {
        Session.fromLocalAuth = fromLocalAuth;
    }

    public static Boolean getCheckAuth() {
        return checkAuth;
    }

    public static void setCheckAuth(Boolean checkAuth) {
        Session.checkAuth = checkAuth;
    }

    public static String getCookies() {
        return cookies;
    }

    public static void setCookies(String cookies) {
        Session.cookies = cookies;
    }

}
