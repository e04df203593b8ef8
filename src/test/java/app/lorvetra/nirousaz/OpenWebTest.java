/*
 * Drives openWebActivity under Robolectric against the running backend and checks how it picks
 * between loading an address in its WebView, with the session token attached, and handing the
 * address to another app. Each test builds the activity through open, which passes the address in
 * the URL extra. The tests then fire page starts, navigations, file choices and downloads by hand
 * through the WebView's clients, which they reach with the inherited helpers. Most tests call
 * signIn first because the user-token header must carry the token that call returns.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.lorvetra.nirousaz.activitys.LoginActivity;
import app.lorvetra.nirousaz.activitys.openWebActivity;
import app.lorvetra.nirousaz.common.Keys;
import app.lorvetra.nirousaz.utils.App;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A sub page opened from the main panel. */
public class OpenWebTest extends BackendTest {
    /**
     * A panel page under App.BASE_URL, so the activity loads it in place rather than sending it
     * out.
     */
    private static final String PAGE = App.BASE_URL + "pages/newTicket.php";

    private static openWebActivity open(String url) {
        // Puts the address in the Keys.URL extra and runs setup, so onCreate and the first load
        // have already happened when this returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), openWebActivity.class).putExtra(Keys.URL.name(), url);
        return Robolectric.buildActivity(openWebActivity.class, intent).setup().get();
    }

    @Test
    public void loadsAPanelPageWithTheTokenAndSendsOtherPagesOut() throws Exception {
        String token = signIn();
        openWebActivity page = open(PAGE);
        assertEquals(PAGE, web(page).getLastLoadedUrl());
        // The first load carries the token from signIn as the user-token header.
        assertEquals(token, web(page).getLastAdditionalHttpHeaders().get("user-token"));
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());

        // This has the same path and file as a panel page but a different host. It must not be
        // loaded; an ACTION_VIEW intent starts instead, so the host decides and the path does not.
        openWebActivity outside = open("https://example.org/userPanel/pages/newTicket.php");
        assertNull(web(outside).getLastLoadedUrl());
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());

        // Built with no intent, so there is no URL extra. Refreshing must then neither load
        // anything nor start another app.
        openWebActivity blank = Robolectric.buildActivity(openWebActivity.class).setup().get();
        refresh(blank);
        assertNull(web(blank).getLastLoadedUrl());
        assertNull(nextActivity());
    }

    @Test
    public void pageStartsAreRoutedByAddress() throws Exception {
        signIn();
        openWebActivity page = open(PAGE);
        WebView view = page.findViewById(R.id.webView);
        WebViewClient client = web(page).getWebViewClient();
        // Parsed so the outside cases below can reuse the base address's real scheme, host and
        // authority.
        Uri base = Uri.parse(App.BASE_URL);

        // A page on the payment host and a panel page with a query both stay in the WebView, and
        // no activity starts for either.
        client.onPageStarted(view, "https://pay.shaparak.ir/pay", null);
        client.onPageStarted(view, PAGE + "?id=2", null);
        assertNull(nextActivity());
        // Three near misses that must leave the app: a host that only ends with the payment
        // domain's name and has no dot before it, the base host used as a subdomain of another
        // domain, and the base authority with a path outside the base path. Each one is handed out
        // unchanged as the intent's data.
        String[] outside = {"https://evilshaparak.ir/pay", base.getScheme() + "://" + base.getHost() + ".example.org/userPanel/",
                base.getScheme() + "://" + base.getAuthority() + "/other/"};
        for (String url : outside) {
            client.onPageStarted(view, url, null);
            assertEquals(url, nextActivity().getDataString());
        }

        startUnhandledLink(view);
        // A page start on the panel's login page ends the session here. It opens LoginActivity,
        // blanks TOKEN to an empty string, sets STATUS to -1 and finishes this activity.
        client.onPageStarted(view, App.BASE_URL + "pages/login.php", null);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("", prefs().getString(Keys.TOKEN.name(), null));
        assertEquals(-1, prefs().getInt(Keys.STATUS.name(), 0));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPanelLinkLoadsWithTheTokenAndAFrameOrAnOutsideLinkIsLeftToTheWebView() throws Exception {
        String token = signIn();
        openWebActivity page = open(PAGE);
        WebView view = page.findViewById(R.id.webView);
        String next = App.BASE_URL + "pages/listTicket.php";
        // The activity takes over a main-frame link inside the panel: shouldOverrideUrlLoading
        // returns true and the activity loads the link itself, so the user-token header goes with
        // it.
        assertTrue(web(page).getWebViewClient().shouldOverrideUrlLoading(view, navigation(next, true)));
        assertEquals(next, web(page).getLastLoadedUrl());
        assertEquals(token, web(page).getLastAdditionalHttpHeaders().get("user-token"));

        // A subframe request for a panel page and a main-frame link to another host both return
        // false, leaving them to the WebView. The last loaded address is still the earlier panel
        // link, which shows the activity loaded neither of them.
        assertFalse(web(page).getWebViewClient().shouldOverrideUrlLoading(view, navigation(PAGE, false)));
        assertFalse(web(page).getWebViewClient().shouldOverrideUrlLoading(view, navigation("https://pay.shaparak.ir/pay", true)));
        assertEquals(next, web(page).getLastLoadedUrl());
    }

    /**
     * A minimal GET request with a gesture and no redirect; only the address and the main-frame
     * flag change between calls.
     */
    private static WebResourceRequest navigation(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void fileChooserAndDownloadAnswerThePage() {
        openWebActivity page = open(PAGE);
        WebChromeClient chrome = web(page).getWebChromeClient();
        Uri file = Uri.parse("content://files/2");
        // A one-slot holder, because the lambda can only assign into an effectively final
        // variable. The chooser's callback stores the Uri array it receives here.
        Uri[][] chosen = new Uri[1][];
        chrome.onShowFileChooser(page.findViewById(R.id.webView), value -> chosen[0] = value, null);
        // The chooser starts an activity. Sending back RESULT_OK with a data Uri must reach the
        // page's callback as an array whose first element is that Uri.
        shadowOf(page).receiveResult(nextActivity(), Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);

        // A download start must put exactly one request into the system DownloadManager.
        web(page).getDownloadListener().onDownloadStart(PAGE, "", "", "text/html", 1);
        assertEquals(1, shadowOf(page.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void offlineShowsTheCardWhoseRetryLoadsThePage() {
        // Connectivity is off before the activity is built, so its first load finds no network and
        // shows the dialogParent card.
        setOnline(false);
        openWebActivity page = open(PAGE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.dialogParent).getVisibility());
        setOnline(true);
        // The card's retry button loads PAGE again. idleFor(200) lets delayed work run before the
        // check.
        page.findViewById(R.id.btnSpinAndWinRedeem).performClick();
        idleFor(200);
        assertEquals(PAGE, web(page).getLastLoadedUrl());
    }
}
