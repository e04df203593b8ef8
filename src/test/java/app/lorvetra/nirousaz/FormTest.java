/*
 * Checks the login screen's phone field and the offline guard of HelperVolley. The phone field
 * should use the asset font, and its horizontal gravity should follow whether it holds text. Two
 * requests are sent, one offline and one online, and each sets its own flag when any answer
 * arrives.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.Gravity;

import app.lorvetra.nirousaz.Connections.volley.HelperVolley;
import app.lorvetra.nirousaz.Connections.volley.JsonListener;
import app.lorvetra.nirousaz.activitys.LoginActivity;
import app.lorvetra.nirousaz.customView.EditText_Poppins_Regular;
import app.lorvetra.nirousaz.utils.App;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The input fields, and the request helper every form sends through. */
public class FormTest extends BackendTest {

    @Test
    public void inputFieldHasTheAssetFontAndAlignsByItsText() {
        EditText_Poppins_Regular phone = Robolectric.buildActivity(LoginActivity.class).setup().get().phoneNumber;
        assertEquals("font/IRANYekanFarsiDigit.ttf", fontOf(phone.getTypeface()));
        // The mask keeps only the horizontal bits, including relative START and END; an empty
        // field aligns to START.
        assertEquals(Gravity.START, phone.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        phone.setText("0912");
        // Any typed text flips the alignment to END; clearing the field flips it back.
        assertEquals(Gravity.END, phone.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        phone.setText("");
        assertEquals(Gravity.START, phone.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void noRequestLeavesWhileOffline() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Index 0 marks the offline request and index 1 the online one; either a reply or an error
        // sets the flag.
        boolean[] answered = new boolean[2];
        Map<String, String> form = new HashMap<>();
        form.put("action", "UserLoginForm");
        form.put("mobileNumber", ALI);
        setOnline(false);
        send(screen, form, answered, 0);
        setOnline(true);
        send(screen, form, answered, 1);
        await(() -> answered[1]);
        // A further half second after the online answer gives a late reply to the offline request
        // time to arrive before asserting none came.
        long settled = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > settled);
        assertFalse(answered[0]);
    }

    /**
     * A new HelperVolley per call, with success and error both marking the same index; the cookie
     * callback is ignored.
     */
    private static void send(LoginActivity screen, Map<String, String> form, boolean[] answered, int index) {
        new HelperVolley(screen, App.BASE_URL + "php/script.php", new JsonListener() {
            @Override
            public void dataReceiver(String data) {
                answered[index] = true;
            }

            @Override
            public void cookieReceiver(String cookie) {
            }
        }).ApiPhpPostStringRequestWithError(form, error -> answered[index] = true);
    }
}
