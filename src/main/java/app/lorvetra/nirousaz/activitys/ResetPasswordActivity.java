/*
 * Lets a user ask for a new password by entering a mobile number and a national ID, sends both to
 * the server and shows the reply in a dialog. A tap on the reset button runs the length checks in
 * checkFilds, disables the button and calls getNewPassword. getNewPassword either posts the
 * request through HelperVolley or, when offline, shows a retry panel that calls it again with the
 * same values. A reply passes through extractJSON to showResetPasswordDialog, whose close handlers
 * restore the button and, on status 1, open LoginActivity. Other taps open social pages, an email
 * draft, the phone dialer or the login screen.
 */
package app.lorvetra.nirousaz.activitys;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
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
import app.lorvetra.nirousaz.customView.Button_Poppins_Regular;
import app.lorvetra.nirousaz.customView.EditText_Poppins_Regular;
import app.lorvetra.nirousaz.customView.MyTextView_Poppins_Medium;
import app.lorvetra.nirousaz.utils.App;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    private CardView noInternet;
    private ProgressBar progressCheckInternet;
    private Button checkInternet;
    private ProgressBar progressBar;
    private Button_Poppins_Regular resetPassword;
    public EditText_Poppins_Regular nationalId;
    public EditText_Poppins_Regular phoneNumber;
    private Dialog dialog;
    private LinearLayout rootLoading;
    /**
     * The reset button only sends a request while this flag is false; the shown code reads it but
     * never sets it.
     */
    private boolean receiverCookie = false;

    private String mCookie = null;
    /**
     * Holds the status that extractJSON read from the last reply, and stays -1 until a reply
     * parses.
     */
    private int status = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setLocal(getApplicationContext());

        setTheme(R.style.AppTheme);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reset_password);

        phoneNumber = findViewById(R.id.phone_number_reset_password);
        nationalId = findViewById(R.id.national_id);
        resetPassword = findViewById(R.id.get_new_password);
        MyTextView_Poppins_Medium backToLogin = findViewById(R.id.back_to_login);
        MyTextView_Poppins_Medium supportResetPassword = findViewById(R.id.support_resetPassword);
        progressBar = findViewById(R.id.progressResetPassword);
        noInternet = findViewById(R.id.dialogParent);
        checkInternet = findViewById(R.id.btnSpinAndWinRedeem);
        rootLoading = findViewById(R.id.loading);
        ImageView telegram = findViewById(R.id.telegram);
        ImageView instagram = findViewById(R.id.instagram);
        ImageView facebook = findViewById(R.id.facebook);
        ImageView email = findViewById(R.id.email);
        progressCheckInternet = findViewById(R.id.progressCheckInternet);

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check FILDS
                if (checkFilds()) {
                    if (!receiverCookie) {
                        // The button is disabled while the request is in flight, so a second tap
                        // cannot send again. It is re-enabled by the error handler or when the
                        // result dialog closes.
                        resetPassword.setEnabled(false);
                        resetPassword.setText("منتظر بمانید...");
                        progressBar.setVisibility(View.VISIBLE);

                        // If an Editable is null, its value is passed on as null rather than
                        // converted.
                        Editable editablePhone = phoneNumber.getText();
                        String phone = editablePhone == null ? null : editablePhone.toString();
                        Editable editableNational = nationalId.getText();
                        String nationalID = editableNational == null ? null : editableNational.toString();

                        getNewPassword(phone, nationalID);
                    }
                }
            }
        });
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This reads the field, not s. The keyboard hides each time the text becomes
                // exactly 11 characters, for example when the 11th digit is typed, but not at 12.
                // Passing false means hide.
                if (phoneNumber.getText().toString().length() == 11) {
                    hideKeyboard(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        nationalId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the phone field, with exactly 10 characters for the national ID.
                if (nationalId.getText().toString().length() == 10) {
                    hideKeyboard(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://t.me/exampletech"));
                startActivity(intent);
            }
        });
        instagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.instagram.com/exampletech"));
                startActivity(intent);
            }
        });
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/exampletech"));
                startActivity(intent);
            }
        });
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body is three blank lines followed by the device model, leaving room for the
                // user to write above it.
                String bodyText = "\n\n\n" + Build.MODEL;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("mailto:info@company.example?subject=" + "تماس با ما" + "&body=" + bodyText));
                startActivity(intent);
            }
        });
        backToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ResetPasswordActivity.this, LoginActivity.class));
            }
        });
        supportResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + "+980000000000"));
                startActivity(intent);
            }
        });
    }

    /**
     * Checks only minimum lengths: the phone needs at least 11 characters and the national ID at
     * least 10, so longer or non-digit text passes. The phone is checked first, so when both are
     * short only the phone toast shows. Returns true when both pass.
     */
    boolean checkFilds() {
        if (phoneNumber.getText().toString().length() < 11) {
            Toast.makeText(this, "شماره همراه خود را وارد کنید.", Toast.LENGTH_SHORT).show();
            return false;
        } else if (nationalId.getText().toString().length() < 10) {
            Toast.makeText(this, "کد ملی خود را وارد کنید.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void getNewPassword(final String phone, final String nationalId) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            // With a connection, this hides the offline panel in case an earlier pass showed it.
            noInternet.setVisibility(View.GONE);
            progressCheckInternet.setVisibility(View.GONE);

            HashMap<String, String> params = new HashMap<>();
            params.put("action", "GetNewStaticPassword2");
            params.put("mobile", phone);
            params.put("national_code", nationalId);

            // The reply string goes to extractJSON, and the cookie callback is ignored here. The
            // success path hides the progress bar but leaves the button disabled until the dialog
            // closes.
            new HelperVolley(this, App.BASE_URL + "php/script.php", new JsonListener() {
                @Override
                public void dataReceiver(String data) {
                    progressBar.setVisibility(View.GONE);
                    extractJSON(data);
                }

                @Override
                public void cookieReceiver(String cookie) {
                }
            }).ApiPhpPostStringRequestWithError(params, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or server error shows no dialog, so the button and its label are
                    // restored here instead.
                    progressBar.setVisibility(View.GONE);
                    resetPassword.setEnabled(true);
                    resetPassword.setText("دریافت رمز جدید");
                    Toast.makeText(ResetPasswordActivity.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            checkInternet.setText("تلاش مجدد");
            checkInternet.setEnabled(true);
            progressCheckInternet.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);

            // The listener captures the phone and ID from this call, so a retry resends these
            // values even if the fields were edited since. Each offline pass replaces the previous
            // listener.
            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkInternet.setText("درحال بررسی اینترنت...");

                    // A single 100 ms countdown runs after the checking label is set. It then
                    // calls getNewPassword, which repeats the network check and either sends the
                    // request or shows the panel again.
                    new CountDownTimer(100, 100) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            getNewPassword(phone, nationalId);
                        }
                    }.start();
                }
            });
        }
    }

    /**
     * Expects an object with an int "status" and a string "response". For example,
     * {"status":1,"response":"..."} gives the success dialog. Malformed data or a missing key
     * throws JSONException, which shows a fixed wrong-credentials message with status -1, so the
     * failure branch is taken.
     */
    void extractJSON(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            status = jsonObject.getInt("status");

            showResetPasswordDialog(jsonObject.getString("response"), status);
        } catch (JSONException e) {
            showResetPasswordDialog("شماره تلفن یا کد ملی را اشتباه وارد کردید.", -1);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so views inflated by this activity pass through its
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    // Shows the server reply; on success (status 1) closing it goes back to login
    void showResetPasswordDialog(String message, int status) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        // A transparent window background leaves only the dialog layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView bodyDialog = dialog.findViewById(R.id.bodyDialog);
        TextView headDialog = dialog.findViewById(R.id.headDialog);
        ImageView statusImage = dialog.findViewById(R.id.ic_show_status);
        Button btnDialog = dialog.findViewById(R.id.btnOk);

        // The font is loaded from assets each time a dialog is built.
        Typeface typeface = Typeface.createFromAsset(getAssets(),
                "font/IRANYekanFarsiDigit.ttf");
        bodyDialog.setTypeface(typeface);
        btnDialog.setTypeface(typeface);

        bodyDialog.setText(message);

        // Only status 1 counts as success. Any other value, including the -1 from a parse failure,
        // takes the failure branch.
        if (status == 1) {
            headDialog.setText("موفق");
            statusImage.setImageResource(R.drawable.ic_check);

            // This listener covers closing by the back key or an outside touch, which skips the OK
            // button, so login still opens on success.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resetPassword.setEnabled(true);
                    resetPassword.setText("دریافت رمز جدید");
                    startActivity(new Intent(ResetPasswordActivity.this, LoginActivity.class));
                    dialog.dismiss();
                }
            });

            btnDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetPassword.setEnabled(true);
                    resetPassword.setText("دریافت رمز جدید");
                    startActivity(new Intent(ResetPasswordActivity.this, LoginActivity.class));
                    // Login is already started here; the dismiss listener would start it again.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                }
            });
        } else {
            // In the failure branch, the button click resets the button and then the dismiss fires
            // this listener too. The reset therefore runs twice, setting the same values both
            // times.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resetPassword.setEnabled(true);
                    resetPassword.setText("دریافت رمز جدید");
                    dialog.dismiss();
                }
            });

            btnDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetPassword.setEnabled(true);
                    resetPassword.setText("دریافت رمز جدید");
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * Passing true shows the soft keyboard for the focused view, and false hides it from that
     * view's window; both text watchers pass false.
     */
    public void hideKeyboard(boolean statusKeyboard) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }

        if (statusKeyboard) {
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
