/*
 * Checks what app start leaves behind: the update code and version name in the app's preferences,
 * and the asset font on the splash screen's first text view.
 */
package app.lorvetra.nirousaz;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import app.lorvetra.nirousaz.activitys.ActivitySplash;
import app.lorvetra.nirousaz.common.Keys;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends BackendTest {

    @Test
    public void startStoresVersionAndGivesViewsTheDefaultFont() {
        // Asserted before any activity is built, so both values must already be in preferences
        // once the application itself is up.
        assertEquals(1, prefs().getInt(Keys.ANDROID_UPDATE_CODE.name(), 0));
        assertEquals("1.0", prefs().getString(Keys.VERSION_APP.name(), null));

        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // Assumes the content root's first child is a ViewGroup whose first child is the title
        // TextView; reordering that layout breaks these casts.
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("font/IRANYekanFarsiDigit.ttf", fontOf(title.getTypeface()));
    }
}
