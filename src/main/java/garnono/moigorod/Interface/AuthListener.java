/*
 * Callback pair for reporting whether the user is authenticated.
 */
package garnono.moigorod.Interface;

public interface AuthListener {
    public void onAuth();

    public void notAuth();
}
