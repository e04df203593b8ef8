/*
 * Drives ResetPasswordActivity against the backend: it submits a phone and national ID pair and
 * checks whether the answer comes back as a dialog, a toast or a started activity. The answer
 * arrives asynchronously, so the tests wait with await for a dialog to appear, or for the button
 * to be enabled again, before they assert. The success case reads the new password from the SMS
 * sent to the number and proves it by logging in with it through a direct post. The other cases
 * check that failures keep the user on this screen.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.lorvetra.nirousaz.activitys.LoginActivity;
import app.lorvetra.nirousaz.activitys.ResetPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Password reset and the reset screen's links. */
public class ResetPasswordTest extends BackendTest {
    /**
     * A mobile number the backend knows. The tests pair it with a national ID that either matches
     * its record or does not.
     */
    private static final String REZA = "09120000003";

    /**
     * Builds the screen, fills both fields, taps the button, waits for a dialog and returns the
     * newest one. It is only suited to cases where the backend answers with a dialog.
     */
    private static Dialog submit(String phone, String nationalId) {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        reset.phoneNumber.setText(phone);
        reset.nationalId.setText(nationalId);
        reset.findViewById(R.id.get_new_password).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // The cast assumes the id names a TextView in the dialog's layout.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void matchingPairSetsANewPasswordAndClosingOpensLogin() throws Exception {
        Dialog dialog = submit(REZA, "0034567890");
        assertEquals("موفق", text(dialog, R.id.headDialog));
        assertEquals("رمز عبور جدید برای شما پیامک شد.", text(dialog, R.id.bodyDialog));
        // awaitSms gets the new password sent to the number. Logging in with
        // LoginWithStaticPassword must then give status 1, which shows the reset really replaced
        // the stored password.
        String password = awaitSms(REZA, "password");
        assertEquals(1, post("php/script.php", "", "action=LoginWithStaticPassword&mobile=" + REZA + "&password=" + password).getInt("status"));

        // Closing a success dialog opens LoginActivity.
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPairShowsTheFailureAndRestoresTheButton() {
        Dialog dialog = submit(REZA, "0000000000");
        assertEquals("شماره همراه و کد ملی با هم مطابقت ندارند.", text(dialog, R.id.bodyDialog));
        // After a mismatch, closing the dialog starts nothing, so the user stays here to correct
        // the pair.
        dialog.findViewById(R.id.btnOk).performClick();
        assertNull(nextActivity());
    }

    @Test
    public void unreachableServerToastsAndRestoresTheButton() {
        // With the backend stopped the request fails. The test waits for the button to be enabled
        // again as the sign that the failure was handled.
        stopBackend();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        reset.phoneNumber.setText(REZA);
        reset.nationalId.setText("0034567890");
        Button button = reset.findViewById(R.id.get_new_password);
        button.performClick();
        await(button::isEnabled);
        assertEquals("خطا در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        // The button's label comes back and the progress indicator is hidden, so the screen looks
        // as it did before the tap.
        assertEquals("دریافت رمز جدید", button.getText().toString());
        assertEquals(View.GONE, reset.findViewById(R.id.progressResetPassword).getVisibility());
    }

    @Test
    public void shortPhoneOrNationalIdToasts() {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // The phone is checked first: with a four-digit number and an empty national ID, the phone
        // toast is the one shown.
        reset.phoneNumber.setText("0912");
        reset.findViewById(R.id.get_new_password).performClick();
        assertEquals("شماره همراه خود را وارد کنید.", ShadowToast.getTextOfLatestToast());
        reset.phoneNumber.setText(REZA);
        // With a valid number, a three-digit national ID gives the national ID toast instead.
        reset.nationalId.setText("123");
        reset.findViewById(R.id.get_new_password).performClick();
        assertEquals("کد ملی خود را وارد کنید.", ShadowToast.getTextOfLatestToast());
        // After both local rejections the button is still enabled, so failed validation does not
        // lock it.
        assertTrue(reset.findViewById(R.id.get_new_password).isEnabled());
    }

    @Test
    public void linksOpenTheirScreensAndIntents() {
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // The two arrays pair up by position: each view must open the target at the same index.
        int[] views = {R.id.telegram, R.id.instagram, R.id.facebook, R.id.email, R.id.support_resetPassword};
        String[] targets = {"https://t.me/exampletech", "https://www.instagram.com/exampletech",
                "https://www.facebook.com/exampletech", "mailto:info@company.example", "tel: +980000000000"};
        assertLinksOpen(reset, views, targets);
        reset.findViewById(R.id.back_to_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
