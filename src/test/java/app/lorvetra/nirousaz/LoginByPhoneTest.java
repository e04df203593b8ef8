/*
 * Drives the code-login screen against the stub. Typing ALI's full number sends it with no button
 * press, and the reply opens a dialog. The stub prints an SMS code, awaitSms reads it from the
 * captured output, and typing it into the dialog should start MainWeb with the session stored.
 * Other cases cover dismissing while the code is checked, a stopped backend, a wrong code, an
 * unknown number, and resending after the countdown.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.lorvetra.nirousaz.activitys.LoginByPhone;
import app.lorvetra.nirousaz.activitys.MainWeb;
import app.lorvetra.nirousaz.common.Keys;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Phone number, then the SMS code. */
public class LoginByPhoneTest extends BackendTest {

    /**
     * Setting the text alone must send the number; the helper then waits for the dialog the reply
     * opens and returns it.
     */
    private static Dialog codeDialogFor(LoginByPhone screen) {
        ((EditText) screen.findViewById(R.id.phone_input)).setText(ALI);
        await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static LoginByPhone open() {
        return Robolectric.buildActivity(LoginByPhone.class).setup().get();
    }

    @Test
    public void theSentCodeLogsIn() {
        Dialog dialog = codeDialogFor(open());
        assertEquals(ALI_NAME, ((TextView) dialog.findViewById(R.id.nameUser)).getText().toString());
        // One simulated second of the countdown must push the timeout bar above zero.
        idleFor(1000);
        assertTrue(((ProgressBar) dialog.findViewById(R.id.progress_circle_timeOut)).getProgress() > 0);

        ((EditText) dialog.findViewById(R.id.code_input)).setText(awaitSms(ALI, "code"));
        // A correct code must start MainWeb; its cookie extra is checked below.
        Intent main = awaitActivity(MainWeb.class);
        String cookie = main.getStringExtra(Keys.COOKIE.name());
        // A bare PHPSESSID pair of word characters, equal to the stored cookie.
        assertTrue(cookie, cookie.matches("PHPSESSID=\\w+"));
        assertEquals(cookie, prefs().getString(Keys.COOKIE.name(), null));
        assertFalse(prefs().getString(Keys.TOKEN.name(), "").isEmpty());
    }

    @Test
    public void closingTheDialogWhileTheCodeIsCheckedStillLogsIn() {
        LoginByPhone screen = open();
        Dialog dialog = codeDialogFor(screen);
        ((EditText) dialog.findViewById(R.id.code_input)).setText(awaitSms(ALI, "code"));
        // Dismissing right after typing the code, before the reply, must not stop the login.
        dialog.findViewById(R.id.btn_dismiss).performClick();
        awaitActivity(MainWeb.class);
        // The code screen finishes itself once MainWeb starts.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unreachableServerUnlocksTheCodeAndThePhoneFields() {
        LoginByPhone screen = open();
        Dialog dialog = codeDialogFor(screen);
        // Stopped after the dialog is up, so the code check below fails to connect.
        stopBackend();
        EditText code = dialog.findViewById(R.id.code_input);
        code.setText("12345");
        // The field is disabled while checking; re-enabling marks the failure as handled, and a
        // server-error toast must show.
        await(code::isEnabled);
        assertEquals("خطا در ارتباط با سرور", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.btn_dismiss).performClick();
        // Cleared so the next assertion sees only the phone request's toast.
        ShadowToast.reset();
        EditText phone = screen.findViewById(R.id.phone_input);
        phone.setText(ALI);
        // The phone field locks as soon as the full number is typed, before any reply.
        assertFalse(phone.isEnabled());
        await(phone::isEnabled);
        assertEquals("خطا در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        // The login progress indicator is hidden again after the failure.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressButtonLogin).getVisibility());
    }

    @Test
    public void wrongCodeSetsTheHintAndClearsTheField() {
        Dialog dialog = codeDialogFor(open());
        // Waits until a code has been sent before typing 00000, which must be rejected.
        awaitSms(ALI, "code");
        EditText code = dialog.findViewById(R.id.code_input);
        code.setText("00000");
        await(code::isEnabled);
        // Rejection shows in the field's hint rather than a toast, and the typed text is cleared.
        assertEquals("کد تایید اشتباه است", code.getHint().toString());
        assertEquals("", code.getText().toString());
    }

    @Test
    public void unknownNumberToastsAndResetsTheField() {
        LoginByPhone screen = open();
        EditText phone = screen.findViewById(R.id.phone_input);
        // A number the stub does not know, so the screen toasts, unlocks the field and empties it.
        phone.setText("09129999999");
        await(phone::isEnabled);
        assertEquals("این شماره در سامانه ثبت نشده است.", ShadowToast.getTextOfLatestToast());
        assertEquals("", phone.getText().toString());
    }

    @Test
    public void resendAsksForANewCodeAndDismissResetsTheForm() {
        LoginByPhone screen = open();
        Dialog dialog = codeDialogFor(screen);
        awaitSms(ALI, "code");
        // 12.1 simulated seconds must be enough for the resend link to appear.
        idleFor(12100);
        View resend = dialog.findViewById(R.id.re_send_code);
        assertEquals(View.VISIBLE, resend.getVisibility());

        resend.performClick();
        // Resending hides the link at once; the earlier awaitSms cleared the capture, so this
        // waits for a second SMS.
        assertEquals(View.GONE, resend.getVisibility());
        awaitSms(ALI, "code");

        // Dismissing closes the dialog and leaves the phone field enabled and empty.
        dialog.findViewById(R.id.btn_dismiss).performClick();
        assertFalse(dialog.isShowing());
        EditText phone = screen.findViewById(R.id.phone_input);
        assertTrue(phone.isEnabled());
        assertEquals("", phone.getText().toString());
    }
}
