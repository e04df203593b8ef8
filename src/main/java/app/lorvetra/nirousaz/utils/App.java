/*
 * Application subclass that sets up process-wide state at each start: it installs a ViewPump
 * interceptor so inflated views get a default font, opens the private preferences store for login
 * state, and writes the current version code and name into it. Other code reaches that store
 * through the static getter, which returns null until onCreate has run, and can call setLocal to
 * force English resources on a given context.
 */
package app.lorvetra.nirousaz.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import app.lorvetra.nirousaz.R;
import app.lorvetra.nirousaz.common.Keys;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Locale;

public class App extends Application {
    /**
     * Read once at class load from a JVM system property, falling back to the built-in URL when
     * that property is not set.
     */
    public static final String BASE_URL = System.getProperty("app.base.url", "https://www.app-backend.example/userPanel/");
    private static SharedPreferences auth_user;

    @Override
    public void onCreate() {
        super.onCreate();

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("font/IRANYekanFarsiDigit.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        auth_user  = getApplicationContext().getSharedPreferences(Keys.AUTH_USER.name(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = auth_user.edit();
        if (auth_user == null) {
            editor = auth_user.edit();
            editor.putString(Keys.TOKEN.name(), null);
            editor.putBoolean(Keys.SPLASH.name(), false);
            editor.putInt(Keys.ANDROID_UPDATE_CODE.name(), Vars.VERSION_INT);
            editor.apply();
        }
        // Runs on every start, so after each launch the stored version code and name match the
        // constants in Vars.
        editor.putInt(Keys.ANDROID_UPDATE_CODE.name(), Vars.VERSION_INT);
        editor.putString(Keys.VERSION_APP.name(),Vars.VERSION_NAME);
        editor.apply();
    }

    public static SharedPreferences getAutUser() {
        return auth_user;
    }

    public static void setLocal(Context context) {
        Resources resources =context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(new Locale("en"));
        resources.updateConfiguration(configuration,displayMetrics);
    }
}
