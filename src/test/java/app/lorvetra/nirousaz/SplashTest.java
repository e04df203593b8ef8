/*
 * Checks where ActivitySplash sends the user, depending on the token stored in preferences and the
 * backend's answer to it. Each test launches the splash through launch and then waits for or reads
 * the next started activity. An accepted token opens MainWeb and stores the user's details, and a
 * higher update code opens ActivityUpdate. No token, or a refused one, opens LoginActivity. With
 * no network or no server, the splash shows a retry card and starts nothing until retry is
 * pressed.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.lorvetra.nirousaz.activitys.ActivitySplash;
import app.lorvetra.nirousaz.activitys.ActivityUpdate;
import app.lorvetra.nirousaz.activitys.LoginActivity;
import app.lorvetra.nirousaz.activitys.MainWeb;
import app.lorvetra.nirousaz.common.Keys;
import app.lorvetra.nirousaz.utils.App;

import backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher routes by the stored token and the backend's answer. */
public class SplashTest extends BackendTest {

    private static ActivitySplash launch(Intent intent) {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
        // Startup work may be posted with a delay; this lets it run before the caller checks what
        // started.
        idleFor(200);
        return splash;
    }

    @Test
    public void acceptedTokenStoresDetailsAndOpensMainWebWithTheLink() throws Exception {
        signIn();
        String link = App.BASE_URL + "pages/listPayslip.php";
        // The launch intent carries a panel link as its data. The splash must pass it on to
        // MainWeb in the URL extra, along with the stored cookie.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

        Intent main = awaitActivity(MainWeb.class);
        assertEquals(prefs().getString(Keys.COOKIE.name(), null), main.getStringExtra(Keys.COOKIE.name()));
        assertEquals(link, main.getStringExtra(Keys.URL.name()));
        // The details the backend returns for the token are saved into preferences under these
        // keys.
        assertEquals(1, prefs().getInt(Keys.STATUS.name(), 0));
        assertEquals(ALI_NAME, prefs().getString(Keys.FULL_NAME.name(), null));
        assertEquals(ALI_ID, prefs().getString(Keys.AMOUNT.name(), null));
    }

    @Test
    public void withoutTokenOpensLogin() {
        launch(null);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void newerUpdateCodeOpensTheUpdatePage() throws Exception {
        signIn();
        // Raising the announced update code above the backend's default of 1 makes the splash open
        // the update page.
        Backend.androidUpdateCode = 2;
        launch(null);

        Intent update = awaitActivity(ActivityUpdate.class);
        // Only the authority is compared, because the backend builds update_url from the request's
        // Host header. It must match the base address's host and port.
        assertEquals(Uri.parse(App.BASE_URL).getAuthority(), Uri.parse(update.getStringExtra(Keys.URL.name())).getAuthority());
    }

    @Test
    public void refusedTokenClearsTheSessionAndOpensLogin() {
        // An unknown token with an old cookie. The backend refuses it, so the splash blanks both
        // and sets STATUS to -1.
        prefs().edit().putString(Keys.TOKEN.name(), "expired").putString(Keys.COOKIE.name(), "PHPSESSID=old").apply();
        launch(null);

        awaitActivity(LoginActivity.class);
        assertEquals("", prefs().getString(Keys.TOKEN.name(), null));
        assertEquals("", prefs().getString(Keys.COOKIE.name(), null));
        assertEquals(-1, prefs().getInt(Keys.STATUS.name(), 0));
    }

    @Test
    public void unreachableServerShowsTheCardWhoseRetryChecksAgain() throws Exception {
        // A token is stored so the splash reaches its network check, and the server is stopped so
        // that check fails. await polls until the card shows.
        prefs().edit().putString(Keys.TOKEN.name(), "expired").apply();
        stopBackend();
        ActivitySplash splash = launch(null);
        await(() -> splash.findViewById(R.id.dialogParent).getVisibility() == View.VISIBLE);
        assertNull(nextActivity());

        // After the restart, retry repeats the check. The token is still refused, so LoginActivity
        // opens.
        startBackend();
        splash.findViewById(R.id.btnSpinAndWinRedeem).performClick();
        awaitActivity(LoginActivity.class);
    }

    @Test
    public void offlineShowsTheCardWhoseRetryChecksAgain() {
        // No network and no token: the card shows and nothing starts. Once connectivity returns,
        // retry goes to LoginActivity because no token is stored.
        setOnline(false);
        ActivitySplash splash = launch(null);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.dialogParent).getVisibility());
        assertNull(nextActivity());

        setOnline(true);
        splash.findViewById(R.id.btnSpinAndWinRedeem).performClick();
        idleFor(200);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
