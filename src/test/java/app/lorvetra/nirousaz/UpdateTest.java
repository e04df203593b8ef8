/*
 * Checks ActivityUpdate, which loads the address from its URL extra in a WebView and passes
 * anything outside that address to other apps. Page starts under the update address stay in place,
 * while other addresses and downloads become ACTION_VIEW intents. The cancel button finishes the
 * activity, and when offline the retry card loads the same address again.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import app.lorvetra.nirousaz.activitys.ActivityUpdate;
import app.lorvetra.nirousaz.common.Keys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The update page the splash opens. */
public class UpdateTest extends BackendTest {
    /**
     * The address given to the activity. Page starts under this prefix stay inside the WebView.
     */
    private static final String UPDATE = "http://127.0.0.1/update/";

    private static ActivityUpdate open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityUpdate.class).putExtra(Keys.URL.name(), UPDATE);
        return Robolectric.buildActivity(ActivityUpdate.class, intent).setup().get();
    }

    @Test
    public void loadsTheUpdatePageAndOpensAnythingElseOutside() {
        ActivityUpdate update = open();
        WebView view = update.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        assertEquals(UPDATE, web.getLastLoadedUrl());

        web.getWebViewClient().onPageStarted(view, UPDATE + "notes", null);
        assertNull(nextActivity());
        web.getWebViewClient().onPageStarted(view, "https://example.org/", null);
        assertEquals("https://example.org/", nextActivity().getDataString());
        // A download here is not put into DownloadManager, as it is in openWebActivity. It is
        // handed out as an ACTION_VIEW intent on the file's address.
        web.getDownloadListener().onDownloadStart(UPDATE + "app.apk", "", "", "application/vnd.android.package-archive", 1);
        Intent download = nextActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(UPDATE + "app.apk", download.getDataString());

        // Cancel finishes the activity.
        update.findViewById(R.id.cancle).performClick();
        assertTrue(update.isFinishing());
        startUnhandledLink(view);
    }

    @Test
    public void offlineShowsTheCardWhoseRetryLoadsThePage() {
        // Offline before the build, so the first load shows the card instead.
        setOnline(false);
        ActivityUpdate update = open();
        assertEquals(View.VISIBLE, update.findViewById(R.id.dialogParent).getVisibility());
        setOnline(true);
        // The retry loads UPDATE at once; unlike the other offline tests, there is no idling
        // before the check.
        update.findViewById(R.id.btnSpinAndWinRedeem).performClick();
        assertEquals(UPDATE, shadowOf((WebView) update.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
