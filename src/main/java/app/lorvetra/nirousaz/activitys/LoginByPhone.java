/*
 * Runs a two-step phone login: once an 11-digit number is typed into phone_input it is posted with
 * action UserLoginForm, and a status of 1 opens a dialog where a 5-digit code is posted with
 * action VerificationCodeForm. Both requests go through HelperVolley after a NetworkUtil check,
 * and with no network the noInternet card is shown while checkInternet retries the same call. The
 * field dialog1 is the shared state: it is non-null while the code dialog is open, which stops a
 * re-sent number from opening a second dialog. On a verified code the token and a PHPSESSID cookie
 * string are saved, and MainWeb is started with the cookie.
 */
package app.lorvetra.nirousaz.activitys;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.lorvetra.nirousaz.Connections.volley.HelperVolley;
import app.lorvetra.nirousaz.Connections.volley.JsonListener;
import app.lorvetra.nirousaz.Connections.volley.NetworkUtil;
import app.lorvetra.nirousaz.R;
import app.lorvetra.nirousaz.common.Keys;
import app.lorvetra.nirousaz.customView.EditText_Poppins_Regular;
import app.lorvetra.nirousaz.customView.MyTextView_Poppins_Medium;
import app.lorvetra.nirousaz.utils.App;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByPhone extends AppCompatActivity {

    private EditText_Poppins_Regular phone_input;
    /**
     * Retry button inside the noInternet card; each offline path replaces its click listener, so
     * it retries whichever request most recently found no network.
     */
    private Button checkInternet;
    private ProgressBar progressButtonLogin;
    private CardView noInternet;
    private MyTextView_Poppins_Medium loginByPHonePass;
    private MyTextView_Poppins_Medium support;

    /**
     * Last non-empty phone text; sendPhoneToServer posts this value, including on a re-send from
     * the dialog.
     */
    private String txt_phone = "";

    /**
     * Non-null only between showDialogInputVerifyCode and btn_dismiss; extractJSON, the countdown
     * and the verify callback all check it.
     */
    private  Dialog dialog1 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_by_phone);

        phone_input = findViewById(R.id.phone_input);
        checkInternet = findViewById(R.id.btnSpinAndWinRedeem);
        progressButtonLogin = findViewById(R.id.progressButtonLogin);
        noInternet = findViewById(R.id.dialogParent);
        loginByPHonePass = findViewById(R.id.loginByPHonePass);
        support = findViewById(R.id.support);

        loginByPHonePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Submits automatically once a full 11-digit number has been typed
        phone_input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the field, as the error paths do, leaves txt_phone holding the previous
                // number, and no send follows because the length is then 0.
                if(!phone_input.getText().toString().isEmpty())
                    txt_phone = phone_input.getText().toString();

                // Only an exact length of 11 sends. Disabling the field blocks further typing, so
                // one number is not posted twice. Once a path re-enables it, deleting a digit (10)
                // and retyping it (11) posts again.
                if(phone_input.getText().toString().length() == 11) {

                    phone_input.setEnabled(false);
                    sendPhoneToServer();

                }
            }
        });

        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: 00000000000"));
                startActivity(intent);
            }
        });
    }

    private boolean checkFildePhone() {
        if(txt_phone.length() < 11) {
            Toast.makeText(this, "شماره همراه خود را وار کنید!", Toast.LENGTH_SHORT).show();
            return false;
        } else return txt_phone.length() == 11;
    }

    private void sendPhoneToServer() {

        if(NetworkUtil.isNetworkAvailable(this)) {

            progressButtonLogin.setVisibility(View.VISIBLE);
            // Hides the offline card in case a retry from it has just found the network back.
            noInternet.setVisibility(View.GONE);

            HashMap<String, String> request = new HashMap<>();
            request.put("action", "UserLoginForm");
            request.put("mobileNumber", txt_phone);

            new HelperVolley(this, App.BASE_URL + "php/script.php", new JsonListener() {
                @Override
                public void dataReceiver(String response) {
                    // The spinner is hidden before parsing so it also clears when the reply is not
                    // valid JSON.
                    progressButtonLogin.setVisibility(View.INVISIBLE);
                    extractJSON(response);
                }

                @Override
                public void cookieReceiver(String response) {

                }
            }).ApiPhpPostStringRequestWithError(request, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressButtonLogin.setVisibility(View.INVISIBLE);
                    // Re-enables the field but keeps the text, so the number is only re-sent after
                    // it is edited back to 11 digits.
                    phone_input.setEnabled(true);
                    Toast.makeText(LoginByPhone.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                }
            });

        } else {

            progressButtonLogin.setVisibility(View.INVISIBLE);
            checkInternet.setText("تلاش مجدد");
            checkInternet.setEnabled(true);
            noInternet.setVisibility(View.VISIBLE);
            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkInternet.setText("درحال بررسی اینترنت...");
                    // A single 100 ms countdown delays the retry, so the checking label set just
                    // before appears before sendPhoneToServer runs again.
                    new CountDownTimer(100, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            sendPhoneToServer();
                        }
                    }.start();
                }
            });
        }
    }

    private void extractJSON(String response) {
        try {

            JSONObject jsonObject = new JSONObject(response);

            // A status of 1 carries a JSON object in "response". Any other status carries a plain
            // message string there, which the default branch shows.
            switch (jsonObject.getInt("status")) {

                case 1:

                    JSONObject response1 = jsonObject.getJSONObject("response");

                    String fullname = response1.getString("fullname");

                    // A re-send from the dialog calls sendPhoneToServer while dialog1 is still
                    // set, so a second status of 1 only means a new code was sent, and no new
                    // dialog is built.
                    if(dialog1 == null)
                    showDialogInputVerifyCode(fullname);
                    break;

                default:
                    phone_input.setEnabled(true);
                    // Clearing fires the phone watcher with empty text, which neither overwrites
                    // txt_phone nor sends.
                    phone_input.setText("");
                    Toast.makeText(this, jsonObject.getString("response"), Toast.LENGTH_LONG).show();
                    break;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showDialogInputVerifyCode(String fullname) {

        // Assigned first so that a reply arriving while the dialog is being built sees it as open.
        dialog1 = new Dialog(LoginByPhone.this, R.style.df_dialog);
        dialog1.setContentView(R.layout.content_input_veification_code);
        // Back and outside touches cannot close it. Only btn_dismiss or a verified code closes it.
        dialog1.setCancelable(false);
        dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog1.setCanceledOnTouchOutside(false);

        final TextView nameUser = dialog1.findViewById(R.id.nameUser);
        final ProgressBar progress_circle_timeOut = dialog1.findViewById(R.id.progress_circle_timeOut);
        final EditText code_input = dialog1.findViewById(R.id.code_input);
        final ImageView re_send_code = dialog1.findViewById(R.id.re_send_code);
        ImageView btn_dismiss = dialog1.findViewById(R.id.btn_dismiss);

        // Runs 12 seconds with a tick about every 100 ms, roughly 120 ticks. Each tick adds 1 to
        // the progress bar, and only onFinish or a re-send resets it to 0.
        CountDownTimer myCount = new CountDownTimer(12000, 100) {
            public void onTick(long millisUntilFinished) {
                progress_circle_timeOut.setProgress(progress_circle_timeOut.getProgress() + 1);
            }

            public void onFinish() {
                // The timer is not cancelled by btn_dismiss, so this check stops a finish after
                // dismissal from changing the closed dialog's views.
                if(dialog1 != null) {
                    code_input.setHint("ارسال مجدد کد");
                    code_input.setText("");
                    re_send_code.setVisibility(View.VISIBLE);
                    progress_circle_timeOut.setProgress(0);
                }
            }
        };

        btn_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                // Clearing dialog1 lets the next status of 1 from extractJSON build a fresh
                // dialog. The phone field is reset so a new number can be typed.
                dialog1 = null;

                phone_input.setText("");
                phone_input.setEnabled(true);
            }
        });

        re_send_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restores the input state, restarts the countdown from 0 and posts txt_phone
                // again. Because dialog1 is set, the reply does not reopen the dialog.
                re_send_code.setVisibility(View.GONE);
                code_input.setHint("کد تایید را وارد کنید");
                progress_circle_timeOut.setProgress(0);
                myCount.start();
                sendPhoneToServer();
            }
        });

        code_input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Exactly 5 characters sends the code. The field is disabled until the callback
                // answers, so edits cannot start a second request.
                if(code_input.getText().toString().length() == 5) {

                    code_input.setEnabled(false);
                    sendCodeVerifyToServer(code_input.getText().toString(), new callBack() {
                        @Override
                        public void call(boolean status) {
                            if(status) {
                                // btn_dismiss may have closed the dialog while the code was checked.
                                if(dialog1 != null) dialog1.dismiss();
                            } else {
                                code_input.setHint("کد تایید اشتباه است");
                                // Clearing runs afterTextChanged with length 0, so nothing is sent
                                // until five characters are typed again.
                                code_input.setText("");
                                code_input.setEnabled(true);
                            }
                        }
                    });

                }
            }
        });

        myCount.start();
        nameUser.setText(fullname);
        dialog1.show();
    }

    /**
     * Sends the code and reports through callBack: true for status 1, false for any other status or
     * a failed request.
     */
    private void sendCodeVerifyToServer(final String Code, callBack callBack) {

        // Same offline handling as sendPhoneToServer, but the progress bar is not touched. The
        // retry reuses the same code and callback.
        if(NetworkUtil.isNetworkAvailable(this)) {

            noInternet.setVisibility(View.GONE);

            HashMap<String, String> request = new HashMap<>();
            request.put("action", "VerificationCodeForm");
            request.put("verificationCode", Code);

            new HelperVolley(LoginByPhone.this, App.BASE_URL + "php/app/script.php", new JsonListener() {
                @Override
                public void dataReceiver(String response) {
                    try {
                        JSONObject jsonObject  = new JSONObject(response);

                        if(jsonObject.getInt("status") == 1) {

                            // Reported before the preferences are written, so the dialog closes
                            // first, then the session is stored and MainWeb starts.
                            callBack.call(true);

                            // The token and cookie go into the preferences file named by
                            // Keys.AUTH_USER. The values are written by apply() below.
                            SharedPreferences.Editor userData = getSharedPreferences(Keys.AUTH_USER.name(), MODE_PRIVATE).edit();
                            userData.putString(Keys.TOKEN.name(), jsonObject.getString("token"));

                            JSONObject PHPSESSIDCookie = jsonObject.getJSONObject("cookie");
                            // The cookie object's PHPSESSID value is prefixed to form a cookie
                            // string. For example, "abc" is stored as "PHPSESSID=abc".
                            String sessid = "PHPSESSID=" + PHPSESSIDCookie.getString("PHPSESSID");
                            userData.putString(Keys.COOKIE.name(), sessid);
                            userData.apply();

                            openWeb(sessid);

                        } else {
                            callBack.call(false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void cookieReceiver(String response) {

                }
            }).ApiPhpPostStringRequestWithError(request, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(LoginByPhone.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                    // A failed request takes the same path as a rejected code: the input is
                    // cleared and enabled again after the toast.
                    callBack.call(false);
                }
            });

        } else {

            checkInternet.setText("تلاش مجدد");
            checkInternet.setEnabled(true);
            noInternet.setVisibility(View.VISIBLE);
            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkInternet.setText("درحال بررسی اینترنت...");
                    new CountDownTimer(100, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            sendCodeVerifyToServer(Code, callBack);
                        }
                    }.start();
                }
            });
        }
    }

    private void openWeb(String sessid) {

        // The cookie is also stored in the preferences returned by App.getAutUser, separately from
        // the write in sendCodeVerifyToServer.
        SharedPreferences.Editor edit = App.getAutUser().edit();
        edit.putString(Keys.COOKIE.name(), sessid);
        edit.apply();

        Intent intent = new Intent(LoginByPhone.this, MainWeb.class);
        intent.putExtra(Keys.COOKIE.name(), sessid);
        startActivity(intent);
        // Finishing removes the login screen from the back stack once MainWeb has been started.
        finish();
    }

    /**
     * Single-method callback that returns the verification result to the code dialog's watcher.
     */
    interface callBack {
        void call(boolean status);
    }
}
