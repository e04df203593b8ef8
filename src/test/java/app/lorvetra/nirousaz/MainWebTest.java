/*
 * Drives MainWeb after a real sign-in through the stub. open() stores a token and cookie, then
 * starts the panel with the cookie as an extra. The first page load should carry the token header
 * and cookie, and the drawer should show the user and the menu font. Further tests cover menu and
 * toolbar navigation, the page bridge, routing when a page starts, the file chooser, confirms and
 * downloads. The rest cover the offline card, back handling and logout. Assertions read what the
 * WebView shadow recorded rather than rendered pages.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import app.lorvetra.nirousaz.activitys.LoginActivity;
import app.lorvetra.nirousaz.activitys.MainWeb;
import app.lorvetra.nirousaz.activitys.openWebActivity;
import app.lorvetra.nirousaz.common.Keys;
import app.lorvetra.nirousaz.customView.CustomTypefaceSpan;
import app.lorvetra.nirousaz.utils.App;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main panel and logout. */
public class MainWebTest extends BackendTest {
    /**
     * Token from the latest open(); headers are compared with it, and logout must revoke it.
     */
    private String token;

    /**
     * Signs in again each call, so every test gets a fresh token and stored cookie.
     */
    private MainWeb open() throws Exception {
        token = signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainWeb.class)
                .putExtra(Keys.COOKIE.name(), prefs().getString(Keys.COOKIE.name(), ""));
        return Robolectric.buildActivity(MainWeb.class, intent).setup().get();
    }

    @Test
    public void opensThePanelWithTokenAndCookieAndShowsTheUserInTheDrawer() throws Exception {
        MainWeb main = open();
        // The first load is the bare base URL, sent with the token in a user-token header.
        assertEquals(App.BASE_URL, web(main).getLastLoadedUrl());
        assertEquals(token, web(main).getLastAdditionalHttpHeaders().get("user-token"));
        // Only the first name=value pair of the stored cookie is compared, dropping any attributes
        // after the first semicolon.
        String cookie = prefs().getString(Keys.COOKIE.name(), "").split(";")[0];
        assertTrue(CookieManager.getInstance().getCookie(App.BASE_URL).contains(cookie));

        NavigationView nav = main.findViewById(R.id.nav_view);
        TextView name = nav.getHeaderView(0).findViewById(R.id.nav_header_name);
        // The header fills in asynchronously from the user-details reply, so the name is awaited.
        await(() -> name.getText().toString().equals(ALI_NAME));
        assertEquals("کد ملی: " + ALI_ID, ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_email)).getText().toString());

        SpannableString title = (SpannableString) nav.getMenu().findItem(R.id.nav_exit).getTitle();
        TextPaint paint = new TextPaint();
        // Applying the exit title's span to a new paint exposes the typeface the span sets.
        title.getSpans(0, title.length(), CustomTypefaceSpan.class)[0].updateDrawState(paint);
        assertEquals("font/IRANYekanFarsiDigit.ttf", fontOf(paint.getTypeface()));
    }

    @Test
    public void loadingOverlayShowsWhileAPageLoads() throws Exception {
        MainWeb main = open();
        View loading = main.findViewById(R.id.loading);
        // The loading overlay is visible right after opening.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Calling onPageFinished directly stands for the load ending; once delayed work runs, the
        // overlay is gone.
        web(main).getWebViewClient().onPageFinished((WebView) main.findViewById(R.id.webView), App.BASE_URL);
        idleFor(200);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void drawerItemsSupportIconAndSwipeLoadTheirPages() throws Exception {
        MainWeb main = open();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Parallel arrays: each item must load BASE_URL plus its page, and the dashboard loads the
        // bare base URL.
        int[] items = {R.id.nav_my_dashboard, R.id.nav_info_user, R.id.newTicket, R.id.listTicketActive,
                R.id.listTicketInactive, R.id.listContract, R.id.listPayslip, R.id.listLeaveRequests, R.id.nav_change_pass};
        String[] pages = {"", "pages/Profile.php", "pages/newTicket.php", "pages/listTicket.php?a=active",
                "pages/listTicket.php?a=close", "pages/listContract.php", "pages/listPayslip.php",
                "pages/listLeaveRequests.php", "pages/changePassword.php"};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(App.BASE_URL + pages[i], web(main).getLastLoadedUrl());
        }
        // This item runs page JavaScript instead of loading an address.
        menu.performIdentifierAction(R.id.food_status_report, 0);
        assertEquals("showFoodStatusModal();", web(main).getLastEvaluatedJavascript());
        main.findViewById(R.id.supportInToolbar).performClick();
        assertEquals(App.BASE_URL + "new_report.php", web(main).getLastLoadedUrl());

        // The history entry stands for the current page, so swipe refresh reloads that address
        // rather than the base URL.
        web(main).pushEntryToHistory(App.BASE_URL + "pages/listPayslip.php");
        refresh(main);
        assertEquals(App.BASE_URL + "pages/listPayslip.php", web(main).getLastLoadedUrl());
    }

    @Test
    public void thePagesBridgeRunsTheFoodReportOnTheUiThread() throws Exception {
        MainWeb main = open();
        // The object the page reaches under the JavaScript name Android.
        Object bridge = web(main).getJavascriptInterface("Android");
        Method showModal = bridge.getClass().getMethod("showModal");
        showModal.setAccessible(true);
        // Calls the bridge from another thread, as the WebView's bridge thread would.
        Thread javaBridge = new Thread(() -> {
            try {
                showModal.invoke(bridge);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        javaBridge.start();
        javaBridge.join();
        // Nothing yet: the call only posted work to the main looper, and running the looper
        // evaluates the script.
        assertNull(web(main).getLastEvaluatedJavascript());
        idleFor(10);
        assertEquals("showFoodStatusModal();", web(main).getLastEvaluatedJavascript());
    }

    @Test
    public void pageStartsAreRoutedByAddress() throws Exception {
        MainWeb main = open();
        WebView view = main.findViewById(R.id.webView);
        WebViewClient client = web(main).getWebViewClient();

        // Starting the new-ticket page hands it to openWebActivity, which loads it without the
        // query string and with the same user-token header.
        client.onPageStarted(view, App.BASE_URL + "pages/newTicket.php?from=menu", null);
        Intent ticket = nextActivity();
        assertEquals(openWebActivity.class.getName(), ticket.getComponent().getClassName());
        openWebActivity page = Robolectric.buildActivity(openWebActivity.class, ticket).setup().get();
        assertEquals(App.BASE_URL + "pages/newTicket.php", web(page).getLastLoadedUrl());
        assertEquals(token, web(page).getLastAdditionalHttpHeaders().get("user-token"));

        // The idles between page starts let delayed work from the previous routing run first.
        idleFor(200);
        // A page on the payment host stays in the WebView, so no activity starts.
        client.onPageStarted(view, "https://pay.shaparak.ir/pay", null);
        assertNull(nextActivity());
        idleFor(200);
        // This host only begins with the payment host's name and belongs to another domain, so it
        // opens outside the app; the match is on the real host.
        client.onPageStarted(view, "https://shaparak.ir.example.org/pay", null);
        Intent outside = nextActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://shaparak.ir.example.org/pay", outside.getDataString());

        idleFor(200);
        // Reaching the site's login page signs out locally: LoginActivity starts, TOKEN and COOKIE
        // become empty and STATUS becomes -1.
        client.onPageStarted(view, App.BASE_URL + "login.php", null);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("", prefs().getString(Keys.TOKEN.name(), null));
        assertEquals("", prefs().getString(Keys.COOKIE.name(), null));
        assertEquals(-1, prefs().getInt(Keys.STATUS.name(), 0));

        idleFor(200);
        // An unresolvable scheme comes last; the test passes only if the client keeps the failed
        // start from throwing.
        startUnhandledLink(view);
    }

    @Test
    public void fileChooserConfirmAndDownloadAnswerThePage() throws Exception {
        MainWeb main = open();
        WebView view = main.findViewById(R.id.webView);
        WebChromeClient chrome = web(main).getWebChromeClient();
        Uri file = Uri.parse("content://files/1");
        // Outer array of one holds whatever the chooser callback receives, including null.
        Uri[][] chosen = new Uri[1][];

        chrome.onShowFileChooser(view, value -> chosen[0] = value, null);
        // A result of OK with data delivers a one-element array holding that Uri.
        shadowOf(main).receiveResult(nextActivity(), Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
        chrome.onShowFileChooser(view, value -> chosen[0] = value, null);
        // Cancelling delivers null, so the page's chooser is answered either way.
        shadowOf(main).receiveResult(nextActivity(), Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        boolean[] answered = new boolean[1];
        // The receiver records whether the dialog confirmed or cancelled.
        JsResult result = new JsResult(r -> answered[0] = r.getResult());
        chrome.onJsConfirm(view, App.BASE_URL, "حذف شود؟", result);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's answer reaches the JsResult once the looper runs.
        idleFor(10);
        assertTrue(answered[0]);

        // A file under the base URL must enqueue exactly one DownloadManager request and show a
        // toast.
        web(main).getDownloadListener().onDownloadStart(App.BASE_URL + "uploadedFiles/a.pdf", "", "", "application/pdf", 1);
        assertEquals(1, shadowOf(main.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("دانلود آغاز شد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineShowsTheCardWhoseRetryLoadsThePage() throws Exception {
        // Offline at open, the card shows and no address is loaded.
        setOnline(false);
        MainWeb main = open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dialogParent).getVisibility());
        assertNull(web(main).getLastLoadedUrl());
        // A swipe refresh while still offline is exercised before the network returns.
        refresh(main);

        setOnline(true);
        // Retry with the network back loads the base URL and hides the card.
        main.findViewById(R.id.btnSpinAndWinRedeem).performClick();
        idleFor(200);
        assertEquals(App.BASE_URL, web(main).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.dialogParent).getVisibility());
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThenAsksAgain() throws Exception {
        MainWeb main = open();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens from the right, without animation.
        drawer.openDrawer(Gravity.RIGHT, false);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // Closing animates, so 60 frames of 16 ms, 960 ms in all, are simulated, each calling
        // computeScroll to move the drawer.
        main.onBackPressed();
        for (int i = 0; i < 60; i++) {
            idleFor(16);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));

        // With history, back calls goBack on the WebView once.
        web(main).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web(main).getGoBackInvocations());
        // Without history, back only warns with a toast and does not exit.
        web(main).setCanGoBack(false);
        main.onBackPressed();
        assertEquals("برای خروج دوباره کلیک کنید.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheApp() throws Exception {
        MainWeb main = open();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exit, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Exit asks for confirmation; after the positive button STATUS reaches -1 asynchronously,
        // so it is awaited.
        await(() -> prefs().getInt(Keys.STATUS.name(), 0) == -1);
        assertEquals("", prefs().getString(Keys.TOKEN.name(), null));
        assertEquals("", prefs().getString(Keys.COOKIE.name(), null));
        // Logout clears the WebView's cache and history.
        assertTrue(web(main).wasClearCacheCalled());
        assertTrue(web(main).wasClearHistoryCalled());
        // The stub now rejects the old token, so the session also ended on the server.
        assertFalse(tokenAccepted(token));
    }
}
