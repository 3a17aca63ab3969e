/*
 * Callback pair for reporting whether an internet connection is available.
 */
package garnono.moigorod.Interface;

public interface ConnectionListener {
    public void availableInternet();

    public void notAvailableInternet();
}
