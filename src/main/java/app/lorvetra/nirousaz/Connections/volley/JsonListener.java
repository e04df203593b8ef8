/*
 * Callback pair through which HelperVolley delivers a response body and any Set-Cookie value to
 * its caller.
 */
package app.lorvetra.nirousaz.Connections.volley;

public interface JsonListener {
    void dataReceiver(String data);

    void cookieReceiver(String cookie);
}
