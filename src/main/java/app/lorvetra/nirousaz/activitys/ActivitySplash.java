/*
 * Launch screen that decides, after a 100 ms delay, whether to open login, an update page or the
 * main web screen. checkToken drives everything: offline or on a server error it shows a retry
 * card, with no stored token it goes to LoginActivity, and otherwise it posts a GetUserDetails
 * request through HelperVolley. The reply's status and android_update_code pick the next screen,
 * while the Set-Cookie value and user fields are saved to the App.getAutUser() preferences.
 * onPause and onResume work with seePageUpdate so that returning from ActivityUpdate reruns the
 * check and then skips the update page.
 */
package app.lorvetra.nirousaz.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;

import app.lorvetra.nirousaz.Connections.volley.HelperVolley;
import app.lorvetra.nirousaz.Connections.volley.JsonListener;
import app.lorvetra.nirousaz.Connections.volley.NetworkUtil;
import app.lorvetra.nirousaz.R;
import app.lorvetra.nirousaz.common.Keys;
import app.lorvetra.nirousaz.utils.App;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends AppCompatActivity {

    private Button checkInternet;
    private CardView noInternet;
    /**
     * Set by any onPause; once true, the update page is skipped and onResume reruns checkToken, so
     * leaving ActivityUpdate brings the splash back and a newer android_update_code now leads to
     * MainWeb.
     */
    private boolean seePageUpdate = false;
    /**
     * Read once when the activity is constructed; checkToken reuses this value on every retry and
     * resume, even after the response handler clears the stored token.
     */
    String token = App.getAutUser().getString(Keys.TOKEN.name(), "");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setLocal(getApplicationContext());
        // Called before setContentView so the splash layout inflates with this theme.
        setTheme(R.style.ThemeSplash);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_splash);

        noInternet = findViewById(R.id.dialogParent);
        checkInternet = findViewById(R.id.btnSpinAndWinRedeem);
        // Delays the first check by 100 ms; onTick does nothing because the interval equals the
        // whole duration.
        new CountDownTimer(100, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("test", "onCreate: cookie present " + !App.getAutUser().getString(Keys.COOKIE.name(), "").isEmpty());
                checkToken();
            }
        }.start();
    }

    /**
     * Routes on connectivity and the cached token; a retry click or onResume after a pause calls
     * it again, and each call with a token builds and sends a new request.
     */
    private void checkToken() {
        if (NetworkUtil.isNetworkAvailable(ActivitySplash.this)) {
            if (token.isEmpty()) {
                Intent intent = new Intent(ActivitySplash.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK replaces the splash's task, so back from login
                // leaves the app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put("action", "GetUserDetails");
                map.put("token", token);
                map.put("type", "users");

                // The URL is App.BASE_URL plus the script path; action, token and type go in the
                // form body, and HelperVolley also copies the token into the user-token header.
                HelperVolley volley = new HelperVolley(ActivitySplash.this, App.BASE_URL + "php/script.php", new JsonListener() {
                    @Override
                    public void dataReceiver(String data) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // Only status 1 continues; any other value clears the saved session
                            // and returns to login.
                            if (jsonObject.getInt("status") == 1) {
                                JSONObject response = jsonObject.getJSONObject("response");
                                // An update is offered only when the server's code exceeds the
                                // stored one (default 0); for example, server 7 against stored 5
                                // opens ActivityUpdate unless seePageUpdate is already true.
                                if (response.getInt("android_update_code") > App.getAutUser().getInt(Keys.ANDROID_UPDATE_CODE.name(), 0) &&
                                        !seePageUpdate) {
                                    Intent intent = new Intent(ActivitySplash.this, ActivityUpdate.class);
                                    intent.putExtra(Keys.URL.name(), response.getString("update_url"));
                                    // The splash is not finished here, so closing the update page
                                    // resumes it and onResume repeats the check.
                                    startActivity(intent);
                                } else {
                                    SharedPreferences.Editor editor = App.getAutUser().edit();
                                    // This apply already commits STATUS; the later apply commits
                                    // the two strings added through the same editor.
                                    editor.putInt(Keys.STATUS.name(), jsonObject.getInt("status")).apply();
                                    editor.putString(Keys.FULL_NAME.name(), response.getString("fullname"));
                                    // AMOUNT is filled from the response's national_id field.
                                    editor.putString(Keys.AMOUNT.name(), response.getString("national_id"));
                                    editor.apply();
                                    // The cookie is already in preferences here, because
                                    // cookieReceiver runs from parseNetworkResponse before
                                    // dataReceiver.
                                    openMainWeb();
                                }

                            } else {
                                // Token, cookie and status are reset together so the next launch
                                // goes straight to login.
                                SharedPreferences.Editor editor = App.getAutUser().edit();
                                editor.putString(Keys.TOKEN.name(), "");
                                editor.putString(Keys.COOKIE.name(), "");
                                editor.putInt(Keys.STATUS.name(), -1);
                                editor.apply();
                                Intent intent = new Intent(ActivitySplash.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON, or lacks a field read above, is only
                            // logged and no screen is opened.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void cookieReceiver(String cookie) {
                        // Runs on Volley's network thread, before dataReceiver, and saves the
                        // Set-Cookie value for openMainWeb.
                        SharedPreferences.Editor editor = App.getAutUser().edit();
                        editor.putString(Keys.COOKIE.name(), cookie);
                        editor.apply();
                    }
                });
                // Reached only while online, so this listener handles server and timeout failures
                // rather than a missing network.
                volley.ApiPhpPostStringRequestWithError(map, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The server could not be reached: the card's retry sends the check again.
                        Toast.makeText(ActivitySplash.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                        checkInternet.setText("تلاش مجدد");
                        checkInternet.setEnabled(true);
                        noInternet.setVisibility(View.VISIBLE);
                        // Replaces any earlier click listener, so after each failure one handler
                        // remains and it calls checkToken directly.
                        checkInternet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkInternet.setEnabled(false);
                                checkToken();
                            }
                        });
                    }
                });
            }
        } else {
            // Offline: the card and button are shown, and the click listener below waits 100 ms
            // before checking again.
            checkInternet.setText("تلاش مجدد");
            checkInternet.setEnabled(true);
            noInternet.setVisibility(View.VISIBLE);

            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkInternet.setText("درحال بررسی اینترنت...");
                    checkInternet.setEnabled(false);
                    new CountDownTimer(100, 100) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            checkToken();
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Passes the saved cookie to MainWeb and forwards a target URL: an explicit URL extra wins
     * over the launch intent's data URI, and with neither present no URL extra is added.
     */
    private void openMainWeb() {
        Intent intent = new Intent(this, MainWeb.class);
        intent.putExtra(Keys.COOKIE.name(), App.getAutUser().getString(Keys.COOKIE.name(), ""));

        if (getIntent().hasExtra(Keys.URL.name())) {
            intent.putExtra(Keys.URL.name(), getIntent().getStringExtra(Keys.URL.name()));
        } else if (getIntent().getData() != null) {
            Log.d("test", "openMainWeb: cookie present " + !App.getAutUser().getString(Keys.COOKIE.name(), "").isEmpty());
            intent.putExtra(Keys.URL.name(), getIntent().getData().toString());

        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with ViewPump so its inflation interceptors apply to this screen's
        // views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause counts, including the one caused by opening ActivityUpdate.
        seePageUpdate = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start this is false, so only the timer triggers the check; after any pause the
        // check runs again and sends another request.
        if (seePageUpdate)
            checkToken();
    }
}
