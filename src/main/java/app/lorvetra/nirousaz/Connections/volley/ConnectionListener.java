/*
 * Callback contract that hands an implementer one boolean connection status.
 */
package app.lorvetra.nirousaz.Connections.volley;

public interface ConnectionListener {
    void isConnected(boolean status);
}
