/*
 * Shared harness for the Robolectric screen tests. It keeps one stub backend running across tests
 * and tees standard output so the SMS codes the stub prints can be read back. It also offers
 * helpers that run the main looper, read the queue of started activities, switch connectivity and
 * post forms to the stub. Before each test it resets the stub's update code and the captured
 * output. A test that stops the backend leaves the field null, so the next test starts a new
 * backend.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lorvetra.nirousaz.utils.App;

import backend.Backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** Base of the screen tests: the stub backend (stubs/) on App.BASE_URL, and waiting on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    /**
     * The one account the stub knows; screen tests compare displayed text against ALI_NAME and
     * ALI_ID.
     */
    static final String ALI = "09120000001", ALI_PASSWORD = "pass1234", ALI_NAME = "علی رضایی", ALI_ID = "0012345678";
    /**
     * Shared by every test class in the JVM; null means not running.
     */
    static Backend backend;
    /**
     * Every byte written to System.out since the last reset; each access locks on this object
     * because output may come from any thread.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        // Runs once when the class loads: System.out becomes a tee that copies each byte into
        // printed and on to the former stream, so output still reaches the test log.
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                original.write(b);
            }
        }, true));
    }

    @Before
    public void startBackend() throws IOException {
        // Started lazily on the port of App.BASE_URL, so the app's requests reach it; later tests
        // reuse the instance.
        if (backend == null) {
            backend = Backend.start(Uri.parse(App.BASE_URL).getPort());
        }
        // Reset on each test so the update code AppTest asserts does not depend on earlier tests.
        Backend.androidUpdateCode = 1;
        // Clears the capture so awaitSms sees only SMS lines printed during this test.
        synchronized (printed) {
            printed.reset();
        }
    }

    /**
     * Afterwards requests to App.BASE_URL fail to connect, which the unreachable-server tests
     * need.
     */
    static void stopBackend() {
        backend.stop();
        backend = null;
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Checks the condition before each pause, so one that already holds returns at once;
        // otherwise the test fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A real pause lets Volley's network threads finish before their posted responses
                // are run below.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs every task now queued on the main looper, including delivered responses and the
            // UI changes they make.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Moves the paused looper's clock forward and runs delayed tasks that fall due; no real time
     * passes.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SharedPreferences prefs() {
        return App.getAutUser();
    }

    /**
     * Removes and returns the oldest recorded activity start, or null if none, so each call
     * consumes one.
     */
    static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent awaitActivity(Class<? extends Activity> type) {
        await(() -> {
            // Peeking leaves the intent queued; if an earlier start of another class is still at
            // the head, this waits until the timeout fails the test.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        });
        return nextActivity();
    }

    static ShadowWebView web(Activity activity) {
        // Shadow of the screen's webView, through which tests read loaded URLs, headers, clients
        // and the JavaScript bridge.
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** Pulls the screen's swipe layout down, as the user does to refresh. */
    static void refresh(Activity screen) throws ReflectiveOperationException {
        // The layout exposes no getter for its refresh listener, so the private field is read
        // reflectively and called as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipe))).onRefresh();
    }

    /** The page starts a link in a scheme that no installed app handles. */
    static void startUnhandledLink(WebView view) {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // app's handling of that case is exercised.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(view).getWebViewClient().onPageStarted(view, "unhandled-scheme://page", null);
    }

    /** Clicks each link and checks what it opens: ACTION_DIAL for a tel: target, else ACTION_VIEW. */
    static void assertLinksOpen(Activity screen, int[] views, String[] targets) {
        for (int i = 0; i < views.length; i++) {
            screen.findViewById(views[i]).performClick();
            // Takes one started intent per click, so a click that starts two would shift every
            // later check.
            Intent intent = nextActivity();
            assertEquals(targets[i].startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, intent.getAction());
            // Prefix match lets the app append to the target; the actual data string is the
            // failure message.
            assertTrue(intent.getDataString(), intent.getDataString().startsWith(targets[i]));
        }
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Online installs a connected Wi-Fi network; offline installs none, which
        // NetworkUtil.isNetworkAvailable reports as false.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The last SMS the stub printed for this mobile: "code" or "password". */
    static String awaitSms(String mobile, String kind) {
        // Matches output such as "SMS to 09120000001: code 12345" and captures the digits.
        Pattern sms = Pattern.compile("SMS to " + mobile + ": " + kind + " (\\d+)");
        String[] found = new String[1];
        await(() -> {
            synchronized (printed) {
                // Rescans the whole capture on each try and keeps the last match, so after a
                // resend the newest code wins.
                Matcher m = sms.matcher(new String(printed.toByteArray(), StandardCharsets.UTF_8));
                while (m.find()) found[0] = m.group(1);
            }
            return found[0] != null;
        });
        // Clearing afterwards makes a second call for the same mobile wait for a new SMS rather
        // than return the old one.
        synchronized (printed) {
            printed.reset();
        }
        return found[0];
    }

    /** A form POST to the stub, as the app's screens send it; returns the reply. */
    static JSONObject post(String path, String token, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(App.BASE_URL + path).openConnection();
        // A body makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("user-token", token);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the request; a body that is not a JSON object throws and
        // fails the test.
        JSONObject reply = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // A missing Set-Cookie header is stored as the string "null" through String.valueOf.
        reply.put("cookie", String.valueOf(connection.getHeaderField("Set-Cookie")));
        return reply;
    }

    /** Logs Ali in through the stub and stores his token and cookie, as the login screen does. */
    static String signIn() throws Exception {
        JSONObject reply = post("php/script.php", "", "action=LoginWithStaticPassword&mobile=" + ALI + "&password=" + ALI_PASSWORD);
        // Keys TOKEN and COOKIE are the names the tests read through Keys.TOKEN.name() and
        // Keys.COOKIE.name(); apply updates the in-memory preferences at once.
        prefs().edit().putString("TOKEN", reply.getString("token")).putString("COOKIE", reply.getString("cookie")).apply();
        return reply.getString("token");
    }

    static boolean tokenAccepted(String token) throws Exception {
        // MainWebTest uses a false result after logout to show the stub no longer accepts the
        // token.
        return post("php/script.php", token, "action=GetUserDetails&type=users&token=" + token).getInt("status") == 1;
    }

    static String fontOf(Typeface typeface) {
        // Reads the family name from Robolectric's legacy typeface shadow; for asset fonts the
        // tests expect the asset path there.
        return ((ShadowLegacyTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }
}
