/*
 * Signs a user in with a phone number and a static password, then hands a session cookie to the
 * web screen. A valid tap on the sign-in button posts the credentials through HelperVolley, whose
 * listener returns a cookie and a JSON body through separate callbacks. Those callbacks share
 * receiverCookie, mCookie and status, and openWeb runs after each one but moves on only once a
 * non-empty cookie and status 1 are both held. Failures surface as a dialog or a retry card, and
 * closing the dialog re-enables the sign-in button.
 */
package app.lorvetra.nirousaz.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;

import app.lorvetra.nirousaz.Connections.volley.HelperVolley;
import app.lorvetra.nirousaz.Connections.volley.JsonListener;
import app.lorvetra.nirousaz.Connections.volley.NetworkUtil;
import app.lorvetra.nirousaz.R;
import app.lorvetra.nirousaz.common.Keys;
import app.lorvetra.nirousaz.customView.Button_Poppins_Regular;
import app.lorvetra.nirousaz.customView.EditText_Poppins_Regular;
import app.lorvetra.nirousaz.customView.MyTextView_Poppins_Medium;
import app.lorvetra.nirousaz.utils.App;
import app.lorvetra.nirousaz.utils.Vars;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    public EditText_Poppins_Regular phoneNumber, password;
    private Button_Poppins_Regular login;
    /**
     * Set true by the first non-null cookie, which locks out further sign-in taps and cookie
     * callbacks until the error dialog is closed.
     */
    private boolean receiverCookie = false;
    /**
     * Stays null until cookieReceiver stores a cookie, so extractJSON may save null here if the
     * JSON body arrives first.
     */
    private String mCookie = null;
    /**
     * Holds -1 until a reply is parsed, so openWeb cannot pass its status check on a cookie alone.
     */
    private int status = -1;
    private Dialog dialog;
    private Button checkInternet;
    private LinearLayout rootLoading;
    private CardView noInternet;
    private ProgressBar progressCheckInternet, progressLogin;
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later.
     */
    public Boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the locale before the theme and layout are inflated so resources resolve in that
        // locale.
        App.setLocal(getApplicationContext());
        setTheme(R.style.AppTheme);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        phoneNumber = findViewById(R.id.phone_number_login);
        password = findViewById(R.id.pass);
        login = findViewById(R.id.login);
        MyTextView_Poppins_Medium forgetPassword = findViewById(R.id.forget_password);
        MyTextView_Poppins_Medium supportLogin = findViewById(R.id.support_login);
        MyTextView_Poppins_Medium loginWithCode = findViewById(R.id.login_with_code);
        progressLogin = findViewById(R.id.progressLogin);
        noInternet = findViewById(R.id.dialogParent);
        checkInternet = findViewById(R.id.btnSpinAndWinRedeem);
        rootLoading = findViewById(R.id.loading);
        ImageView instagram = findViewById(R.id.instagram);
        ImageView telegram = findViewById(R.id.telegram);
        ImageView facebook = findViewById(R.id.facebook);
        ImageView email = findViewById(R.id.email);
        progressCheckInternet = findViewById(R.id.progressCheckInternet);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A sign-in only starts when the fields validate and no cookie has yet been
                // accepted for the current attempt.
                if (checkFilds() && !receiverCookie) {
                    // The button stays disabled with a waiting label until the error dialog or the
                    // Volley error listener restores it.
                    login.setEnabled(false);
                    login.setText("منتظر بمانید...");
                    progressLogin.setVisibility(View.VISIBLE);
                    String phone = null;
                    if (phoneNumber.getText() != null) {
                        phone = phoneNumber.getText().toString();
                    }
                    String pass = null;
                    if (password.getText() != null) {
                        pass = password.getText().toString();
                    }
                    loginWithPassword(phone, pass);
                }
            }
        });
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Once the number reaches 11 characters, the minimum checkFilds accepts, the
                // keyboard is hidden without waiting for the user.
                if (phoneNumber.getText().toString().length() == 11) {
                    hideKeyboard(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://t.me/sampleco"));
                startActivity(intent);
            }
        });
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.instagram.com/sampleco"));
                startActivity(intent);
            }
        });
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/sampleco"));
                startActivity(intent);
            }
        });
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three blank lines are left for the user's text above the device model, which is
                // appended to the mail body.
                String extra = "\n" + "\n" + "\n" + Build.MODEL;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("mailto:info@sampleco.example?subject=" + "تماس با ما" + "&body=" + extra));
                startActivity(intent);

            }
        });
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
            }
        });
        loginWithCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, LoginByPhone.class);
                startActivity(intent);
            }
        });
        supportLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: +15550100000"));
                startActivity(intent);
            }
        });
    }

    /**
     * Checks the phone first, so with both fields wrong only the phone message shows. For example,
     * a 10-character phone returns false before the password is looked at.
     */
    boolean checkFilds() {
        if (phoneNumber.getText().toString().length() < 11) {
            Toast.makeText(this, "شماره همراه خود را وارد کنید.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (password.getText().toString().isEmpty()) {
            Toast.makeText(this, "رمز عبور خود را وارد کنید.", Toast.LENGTH_SHORT).show();
            return false;
        } else
            return true;
    }

    /**
     * Posts the credentials when a network is available, or else shows the no-internet card with a
     * retry button that calls this method again with the same captured values.
     */
    private void loginWithPassword(String phone, String pass) {
        Log.d("LoginDebug", "Starting loginWithPassword with phone: " + phone);
        if (NetworkUtil.isNetworkAvailable(this)) {
            Log.d("LoginDebug", "Network is available");
            // Hides any retry card left from an earlier offline attempt.
            noInternet.setVisibility(View.GONE);
            progressCheckInternet.setVisibility(View.GONE);
            HashMap<String, String> param = new HashMap<>();
            param.put("action", "LoginWithStaticPassword");
            param.put("mobile", phone);
            param.put("password", pass);
            param.put("login_with_app", "1");
            // Sends the app's force-update value from Vars with every sign-in request.
            param.put("force_update", Vars.FORCE_UPDATE);
            new HelperVolley(LoginActivity.this, App.BASE_URL + "php/script.php", new JsonListener() {
                @Override
                public void dataReceiver(String data) {
                    Log.d("LoginDebug", "Received JSON data");
                    // Only the login progress bar is hidden here, because the button's state is
                    // reset later by the dialog or by navigation.
                    progressLogin.setVisibility(View.GONE);
                    extractJSON(data);
                }

                @Override
                public void cookieReceiver(String cookie) {
                    Log.d("LoginDebug", "Received cookie");
                    // Only the first non-null cookie is kept. If it arrives before the JSON,
                    // openWeb saves it but does not navigate, because status is still -1.
                    if (!receiverCookie && cookie != null) {
                        receiverCookie = true;
                        mCookie = cookie;
                        openWeb();
                    }
                }
            }).ApiPhpPostStringRequestWithError(param, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("LoginDebug", "Volley error: " + (error.getMessage() != null ? error.getMessage() : "unknown"));
                    Toast.makeText(LoginActivity.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                    progressLogin.setVisibility(View.GONE);
                    // Restores the button here because no dialog is shown on a transport error, so
                    // no dismiss handler will reset it.
                    login.setEnabled(true);
                    login.setText("ورود به سامانه");
                }
            });
        } else {
            Log.d("LoginDebug", "No internet connection");
            checkInternet.setText("تلاش مجدد");
            checkInternet.setEnabled(true);
            progressCheckInternet.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
            // The listener is replaced on each offline attempt, so a retry always uses the most
            // recent phone and password.
            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkInternet.setText("درحال بررسی اینترنت...");
                    // The one-shot 100 ms timer lets the checking label draw before the network is
                    // tested again.
                    new CountDownTimer(100, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            loginWithPassword(phone, pass);
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Stores the parsed status in the shared field, so a cookie arriving later can still complete
     * navigation through openWeb.
     */
    void extractJSON(String data) {
        Log.d("LoginDebug", "Parsing JSON");
        try {
            JSONObject Json = new JSONObject(data);
            status = Json.getInt("status");
            Log.d("LoginDebug", "Parsed status: " + status);
            if (status == 1) {
                // Only a successful reply carries "token"; a failed one carries its message.
                String token = Json.getString("token");
                // Token, cookie and status are written together, and mCookie may still be null if
                // the cookie callback has not fired yet.
                SharedPreferences.Editor userAut = App.getAutUser().edit();
                userAut.putString(Keys.TOKEN.name(), token);
                userAut.putString(Keys.COOKIE.name(), mCookie);
                userAut.putInt(Keys.STATUS.name(), status);
                userAut.apply();
                openWeb();
            } else {
                // Any status other than 1 is treated as a failure whose text is shown to the user
                // as it was received.
                final String error = Json.getString("response");
                Log.w("LoginDebug", "Login failed: " + error);
                showDialog(error);
            }
        } catch (JSONException e) {
            Log.e("LoginDebug", "JSON parsing error: " + e.getMessage());
            // A body that is not valid JSON, or that lacks a required key, falls back to a fixed
            // wrong-credentials message.
            showDialog("شماره تلفن یا رمز عبور را اشتباه وارد کردید.");
        }
    }

    /**
     * Runs after both the cookie and the JSON callbacks. For example, data with status 1 then a
     * cookie: the first call saves a null cookie and stays put, and the second saves the cookie
     * and opens MainWeb.
     */
    private void openWeb() {
        SharedPreferences.Editor userAut = App.getAutUser().edit();
        // Rewrites the stored cookie on every call, so the last value received is the one
        // persisted.
        userAut.putString(Keys.COOKIE.name(), mCookie);
        userAut.apply();
        // Opens the web view only once both the cookie and a successful status are in
        if (mCookie != null && !mCookie.isEmpty() && status == 1) {
            Intent intent = new Intent(LoginActivity.this, MainWeb.class);
            intent.putExtra(Keys.COOKIE.name(), mCookie);
            startActivity(intent);
            // Finishing removes the login screen from the back stack once the web screen has
            // started.
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so every view this activity inflates passes through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Builds a fresh dialog on each call. Both closing paths clear receiverCookie and restore the
     * button, so a new sign-in can be tried.
     */
    void showDialog(String body) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        // The transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView bodyDialog = dialog.findViewById(R.id.bodyDialog);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        bodyDialog.setTypeface(Typeface.createFromAsset(getAssets(), "font/IRANYekanFarsiDigit.ttf"));
        btnOk.setTypeface(Typeface.createFromAsset(getAssets(), "font/IRANYekanFarsiDigit.ttf"));
        bodyDialog.setText(body);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Inside this listener, dialog refers to the DialogInterface parameter and not to
                // the field.
                receiverCookie = false;
                login.setEnabled(true);
                login.setText("ورود به سامانه");
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the same state as the dismiss listener, which runs again when dismiss is
                // called below.
                receiverCookie = false;
                login.setEnabled(true);
                login.setText("ورود به سامانه");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Hides the keyboard when out is false and shows it when true.
     */
    public void hideKeyboard(boolean out) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) this.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View v = this.getCurrentFocus();
        // Falls back to a new View when nothing has focus, so the input method calls still get a
        // view to work with.
        if (v == null) {
            v = new View(this);
        }
        if (!out)
            inputMethodManager.hideSoftInputFromWindow(
                    v.getWindowToken(), 0);
        else
            inputMethodManager.showSoftInput(v, 0);
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms sends the task to the back, then ends the process outright
        // instead of just finishing the activity.
        if (doubleBackToExitPressedOnce) {
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "برای خروج دوباره بازگشت را بزنید.", Toast.LENGTH_SHORT).show();
            // Clears the flag after 2000 ms, so a later single press only shows the reminder
            // again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
