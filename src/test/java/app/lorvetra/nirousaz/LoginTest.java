/*
 * Tests LoginActivity's password login against the stub. submit() fills both fields and clicks
 * login, and each test checks one outcome. Right credentials store a session and start MainWeb,
 * while short input fails locally with a toast. A wrong password shows the backend's message in a
 * dialog, a stopped backend gives a connection toast, and going offline shows a card whose retry
 * resends. The last tests reach an icon through its label, check each link's intent and the two
 * sub-screens, and press back once.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.lorvetra.nirousaz.activitys.LoginActivity;
import app.lorvetra.nirousaz.activitys.LoginByPhone;
import app.lorvetra.nirousaz.activitys.MainWeb;
import app.lorvetra.nirousaz.activitys.ResetPasswordActivity;
import app.lorvetra.nirousaz.common.Keys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Password login and the login screen's links. */
public class LoginTest extends BackendTest {

    /**
     * Builds a fresh activity each call, so fields start empty; it clicks without waiting, so
     * callers await the result.
     */
    private static LoginActivity submit(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.phoneNumber.setText(phone);
        login.password.setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void rightCredentialsStoreTheSessionAndOpenMainWeb() {
        submit(ALI, ALI_PASSWORD);

        Intent main = awaitActivity(MainWeb.class);
        String cookie = prefs().getString(Keys.COOKIE.name(), "");
        assertTrue(cookie, cookie.startsWith("PHPSESSID="));
        assertEquals(cookie, main.getStringExtra(Keys.COOKIE.name()));
        assertFalse(prefs().getString(Keys.TOKEN.name(), "").isEmpty());
        // STATUS 1 marks a signed-in user; logout sets it to -1.
        assertEquals(1, prefs().getInt(Keys.STATUS.name(), 0));
    }

    @Test
    public void shortPhoneOrEmptyPasswordToastsWithoutARequest() {
        // Four digits, well short of an eleven-digit number like ALI, so the screen rejects it
        // locally.
        LoginActivity login = submit("0912", ALI_PASSWORD);
        assertEquals("شماره همراه خود را وارد کنید.", ShadowToast.getTextOfLatestToast());
        login.phoneNumber.setText(ALI);
        login.password.setText("");
        login.findViewById(R.id.login).performClick();
        assertEquals("رمز عبور خود را وارد کنید.", ShadowToast.getTextOfLatestToast());
        // The login button stays enabled, since no request was sent.
        assertTrue(login.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessageAndUnlocksTheForm() {
        LoginActivity login = submit(ALI, "wrong");
        // The backend's error text comes in a dialog, not a toast.
        await(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("شماره همراه یا رمز عبور نادرست است.", ((TextView) dialog.findViewById(R.id.bodyDialog)).getText().toString());
        dialog.findViewById(R.id.btnOk).performClick();
        // Confirming the dialog re-enables login, and no activity was started.
        assertTrue(login.findViewById(R.id.login).isEnabled());
        assertNull(nextActivity());
    }

    @Test
    public void unreachableServerToastsAndRestoresTheButton() {
        // Stopped before submitting, so the login request fails to connect.
        stopBackend();
        LoginActivity login = submit(ALI, ALI_PASSWORD);
        Button button = login.findViewById(R.id.login);
        await(button::isEnabled);
        assertEquals("خطا در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        // The button's label returns to its idle text after the failure.
        assertEquals("ورود به سامانه", button.getText().toString());
    }

    @Test
    public void offlineShowsTheCardWhoseRetrySendsTheLogin() {
        setOnline(false);
        LoginActivity login = submit(ALI, ALI_PASSWORD);
        // Offline, submitting shows the dialogParent card instead of sending.
        assertEquals(View.VISIBLE, login.findViewById(R.id.dialogParent).getVisibility());

        setOnline(true);
        // btnSpinAndWinRedeem is the card's retry; with the network back it resends the login.
        login.findViewById(R.id.btnSpinAndWinRedeem).performClick();
        // Runs any delayed retry work before waiting for MainWeb.
        idleFor(200);
        awaitActivity(MainWeb.class);
    }

    @Test
    public void aTapOnAnIconsWordReachesTheIcon() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The icon and its label share a parent frame, and child 1 is the label.
        ViewGroup frame = (ViewGroup) login.findViewById(R.id.telegram).getParent();
        TextView word = (TextView) frame.getChildAt(1);
        assertEquals("تلگرام", word.getText().toString());
        // The centre of the label, in the frame's coordinates.
        float x = word.getX() + word.getWidth() / 2f, y = word.getY() + word.getHeight() / 2f;
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The click that the touch's ACTION_UP posts runs only when the looper idles.
        idleFor(0);
        // A tap on the label must reach the icon and open its link.
        assertEquals("https://t.me/sampleco", nextActivity().getDataString());
    }

    @Test
    public void linksOpenTheirScreensAndIntents() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] views = {R.id.telegram, R.id.instagram, R.id.facebook, R.id.email, R.id.support_login};
        String[] targets = {"https://t.me/sampleco", "https://www.instagram.com/sampleco",
                "https://www.facebook.com/sampleco", "mailto:info@sampleco.example", "tel: +15550100000"};
        // The email and phone targets sit alongside the web links; the tel: target expects
        // ACTION_DIAL.
        assertLinksOpen(login, views, targets);
        login.findViewById(R.id.forget_password).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), nextActivity().getComponent().getClassName());
        login.findViewById(R.id.login_with_code).performClick();
        assertEquals(LoginByPhone.class.getName(), nextActivity().getComponent().getClassName());

        // One back press only toasts; the activity keeps running.
        login.onBackPressed();
        assertEquals("برای خروج دوباره بازگشت را بزنید.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
