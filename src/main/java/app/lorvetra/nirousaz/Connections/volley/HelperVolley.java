/*
 * Wraps Volley to send form POSTs and cookie-bearing GETs to one URL fixed at construction,
 * handing each response body to a JsonListener. One static RequestQueue is shared by every
 * instance and created lazily by whichever call first finds it null, from that caller's Activity
 * context. For POSTs, parseNetworkResponse runs before onResponse, so cookieReceiver gets any
 * Set-Cookie value before dataReceiver gets the body. A POST is queued only while NetworkUtil
 * reports a network; otherwise neither the data listener nor the error listener is called.
 */
package app.lorvetra.nirousaz.Connections.volley;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class HelperVolley {

    private JsonListener dataRecivedListener;
    private String url;
    private Activity activity;
    /**
     * Shared by all instances and never cleared, so it keeps the context of whichever request
     * first found it null.
     */
    static RequestQueue queue;

    public HelperVolley(Activity activity, String url, JsonListener dataRecivedListener) {
        this.activity = activity;
        this.url = url;
        this.dataRecivedListener = dataRecivedListener;
    }

    /**
     * Sends a GET to url with the given value as the cookie header and passes the body to
     * dataReceiver; the method always returns null.
     */
    public HelperVolley ApiGetMethode(final String Cookie) {

        if (queue == null)
            queue = Volley.newRequestQueue(activity.getBaseContext());

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,

                new Response.Listener<String>() {

                    @Override

                    public void onResponse(String strResponse) {
                        dataRecivedListener.dataReceiver(strResponse);
                    }

                },

                new Response.ErrorListener() {

                    @Override

                    public void onErrorResponse(VolleyError error) {

                    }

                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("cookie", Cookie);
                return headers;
            }
        };
        // The first attempt times out after 60000 ms; with Volley's default of one retry and a
        // backoff multiplier of 1.0, the retry's timeout doubles to 120000 ms.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                1.0f
        ));
        queue.add(getRequest);

        return null;
    }

    /**
     * Posts formParams as a form-encoded body, copies their token entry into a user-token header,
     * passes the body to dataReceiver and forwards failures to the given error listener.
     */
    public void ApiPhpPostStringRequestWithError(final Map<String, String> formParams, final Response.ErrorListener volleyerrorlistener) {


        if (queue == null)
            queue = Volley.newRequestQueue(this.activity.getApplicationContext());

        StringRequest postRequest = new StringRequest(Request.Method.POST, this.url,

                new Response.Listener<String>() {

                    @Override

                    public void onResponse(String strResponse) {
                        dataRecivedListener.dataReceiver(strResponse);
                    }

                },

                new Response.ErrorListener() {

                    @Override

                    public void onErrorResponse(VolleyError error) {
                        // A failure is forwarded only when it is non-null and its string form is
                        // non-empty.
                        if (error != null) {
                            if (error.toString().length() > 0) {
                                volleyerrorlistener.onErrorResponse(error);
                            }
                        }
                    }

                }) {
            // getParams and getPostParams return the same map, so the body is identical whichever
            // one Volley reads.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return formParams;
            }

            @Override
            protected Map<String, String> getPostParams() throws AuthFailureError {
                return formParams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Without a token entry the header is still sent, with an empty string as its
                // value.
                if (formParams.containsKey("token"))
                    headers.put("user-token", formParams.get("token"));
                else
                    headers.put("user-token", "");
                return headers;
            }

            // Volley calls this on its network thread before onResponse is delivered, so a
            // received cookie reaches the listener first; the body parsing itself is left to
            // StringRequest.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String cookie = response.headers.get("Set-Cookie");

                if (cookie != null) {
                    dataRecivedListener.cookieReceiver(cookie);
                }
                return super.parseNetworkResponse(response);
            }
        };

        // The first attempt times out after 30000 ms, and with the 1.0 multiplier Volley's default
        // single retry waits 60000 ms.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                1.0f
        ));

        // Offline, the request is never queued and no callback runs, so a caller that must react
        // to being offline checks NetworkUtil itself, as ActivitySplash does.
        if (NetworkUtil.isNetworkAvailable(this.activity))
        {
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    1.0f
            ));
            queue.add(postRequest);
        }


    }
}
