/*
 * Shows a web page from the URL intent extra inside a WebView, but only for addresses under
 * App.BASE_URL; any other address is handed to another app through ACTION_VIEW. getWebView is the
 * single entry point: it checks the network, applies the settings, registers the clients and loads
 * the page with a user-token header read from the stored auth preferences. onCreate, the refresh
 * listener, the retry buttons and the error handler all call back into it with a URL. The
 * WebViewClient keeps the loading overlay visible from page start until shortly after page finish,
 * and a start on either login page clears the stored token, cookie and status and moves to
 * LoginActivity. File picking runs through the chrome client, request code 101 and
 * onActivityResult, and downloads go to DownloadManager.
 */
package app.lorvetra.nirousaz.activitys;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lorvetra.nirousaz.Connections.volley.NetworkUtil;
import app.lorvetra.nirousaz.R;
import app.lorvetra.nirousaz.common.Keys;
import app.lorvetra.nirousaz.customView.Button_Poppins_Regular;
import app.lorvetra.nirousaz.utils.App;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class openWebActivity extends AppCompatActivity {

    /**
     * Loading overlay, shown when a load or navigation starts and hidden about 100 ms after a page
     * finishes or as soon as a download starts.
     */
    private LinearLayout rootLoading;
    /**
     * Callback the WebView handed to onShowFileChooser; it is held until onActivityResult answers
     * it and then set back to null, and a new chooser request replaces it.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;
    private SwipeRefreshLayout swipe;
    private WebView web;
    /**
     * Retry button on the no-internet card; each offline path gives it a new click listener that
     * captures the URL to retry.
     */
    private Button_Poppins_Regular checkInternet;
    private CardView noInternet;
    private ImageView back;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump before anything is inflated, so the views in this
        // screen are created through its wrapper.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "ObsoleteSdkInt"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_web);

        swipe = findViewById(R.id.swipe);
        web = findViewById(R.id.webView);
        checkInternet = findViewById(R.id.btnSpinAndWinRedeem);
        rootLoading = findViewById(R.id.rootLoading);
        noInternet = findViewById(R.id.dialogParent);
        back = findViewById(R.id.back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen at once, without stepping back through the WebView history as
                // onBackPressed does.
                finish();
            }
        });

        // Without a URL extra nothing is loaded, and the WebView stays blank.
        if (getIntent().hasExtra(Keys.URL.name()))
            getWebView(getIntent().getStringExtra(Keys.URL.name()));

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh goes through getWebView so the network check and header setup run again.
                // The swipe spinner is cleared at once; the loading overlay tracks the page
                // instead. With no page loaded yet there is nothing to reload.
                if (web.getUrl() != null)
                    getWebView(web.getUrl());
                swipe.setRefreshing(false);
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "ObsoleteSdkInt"})
    void getWebView(final String url) {

        if (NetworkUtil.isNetworkAvailable(this)) {
            hiddenContentInternet();

            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setDatabaseEnabled(true);
            web.getSettings().setAllowFileAccess(true);
            // With this mode a cached copy is used even if it is stale, and the network is used
            // only when nothing is cached.
            web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            web.getSettings().setAppCacheEnabled(true);
            web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    rootLoading.setVisibility(View.VISIBLE);
                    // Headers added in shouldInterceptRequest never reach the server, so a panel
                    // page the user goes to is loaded here with the token header instead. Other
                    // navigations, and frames inside the page, are left to the WebView.
                    if (request.isForMainFrame() && isPanelUrl(request.getUrl().toString())) {
                        Map<String, String> extraHeaders = new HashMap<>();
                        // With no stored token the header is still sent, with an empty value.
                        extraHeaders.put("user-token", App.getAutUser().getString(Keys.TOKEN.name(), ""));
                        view.loadUrl(request.getUrl().toString(), extraHeaders);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // An error whose text contains this class name reruns getWebView with the
                    // current URL; every other error gets the default handling.
                    if (error.toString().contains("com.android.webview.chromium.WebViewContentsClientAdapter")) {
                        getWebView(view.getUrl());
                    } else {
                        super.onReceivedError(view, request, error);
                    }
                }

                @Nullable
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        request.getRequestHeaders().put("user-token", App.getAutUser().getString(Keys.TOKEN.name(), ""));
                    } else {
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("user-token", App.getAutUser().getString(Keys.TOKEN.name(), ""));
                        web.loadUrl(web.getUrl(), extraHeaders);
                    }
                    // Returning the default response lets the WebView fetch the resource itself.
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    // A 100 ms timer with a 100 ms interval, so onFinish runs once after about 100
                    // ms and onTick does nothing; the overlay is hidden after that short delay.
                    new CountDownTimer(100, 100) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            rootLoading.setVisibility(View.GONE);
                        }
                    }.start();
                    super.onPageFinished(view, url);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                @Override
                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                    super.onReceivedClientCertRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                    rootLoading.setVisibility(View.VISIBLE);

                    // Panel URLs and the three listed domains stay in the WebView; isHostOf also
                    // accepts their subdomains. Every other address goes to the else branch.
                    if (isPanelUrl(url) || isHostOf(url, "shaparak.ir") || isHostOf(url, "pishroara.com") || isHostOf(url, "tapishro.ir")) {

                        // Exact string match: BASE_URL + "login/" matches, but the same address
                        // with a query string appended does not.
                        if (url.equals(App.BASE_URL + "pages/login.php") || url.equals(App.BASE_URL + "login/")) {
                            SharedPreferences.Editor editor = App.getAutUser().edit();
                            editor.putString(Keys.TOKEN.name(), "");
                            editor.putString(Keys.COOKIE.name(), "");
                            // Status -1 is stored along with the emptied token and cookie.
                            editor.putInt(Keys.STATUS.name(), -1);
                            editor.apply();

                            Intent i = new Intent(openWebActivity.this, LoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            openWebActivity.this.startActivity(i);
                            openWebActivity.this.finish();
                        }

                        // If the network is gone, the page keeps loading unstopped, the card is
                        // shown and the retry button reruns getWebView for this URL.
                        if (NetworkUtil.isNetworkAvailable(openWebActivity.this)) {
                            super.onPageStarted(view, url, favicon);
                        } else {
                            noInternet.setVisibility(View.VISIBLE);
                            checkInternet.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hiddenContentInternet();
                                    getWebView(url);
                                }
                            });
                        }
                    } else {
                        // The page is stopped, the WebView returns to the previous entry, and the
                        // address is offered to another app; if no app can open it, the exception
                        // is printed and the screen stays as it is.
                        web.stopLoading();
                        web.goBack();
                        try {
                            openWebActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            web.setWebChromeClient(new WebChromeClient() {
                @SuppressLint("JavascriptInterface")
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Returning true tells the WebView the app will answer this callback, which
                    // happens in onActivityResult.
                    mFilePathCallback = filePathCallback;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // Request code 101 is the one onActivityResult checks.
                    openWebActivity.this.startActivityForResult(Intent.createChooser(intent, ""), 101);
                    return true;
                }

                @Override
                public boolean onJsConfirm(final WebView view, String url, String message, final JsResult res) {
                    // A native yes/no dialog replaces the page's confirm box; the positive button
                    // confirms, the negative cancels, and returning true tells the WebView the
                    // result comes from this dialog.
                    new AlertDialog.Builder(view.getContext())
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    res.confirm();
                                }
                            })
                            .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    res.cancel();
                                }
                            })
                            .create()
                            .show();
                    return true;
                }
            });

            web.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // The URL is queued with DownloadManager, which shows a notification that
                    // stays after completion; the overlay is hidden because no page will finish
                    // for a download.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                    rootLoading.setVisibility(View.GONE);
                    Toast.makeText(openWebActivity.this, "دانلود آغاز شد.", Toast.LENGTH_LONG).show();
                }
            });

            // The overlay is shown and the card hidden before loading, so a retry from the card
            // switches straight back to the loading state.
            rootLoading.setVisibility(View.VISIBLE);
            noInternet.setVisibility(View.GONE);

            // Only a panel URL loads here, with the token header. Anything else opens in another
            // app, and this WebView loads nothing.
            if (isPanelUrl(url)) {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("user-token", App.getAutUser().getString(Keys.TOKEN.name(), ""));
                web.loadUrl(url, extraHeaders);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else {
            showContentInternet();

            // Offline branch: the card is shown and the button is given the retry label.
            checkInternet.setText("تلاش مجدد");
            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkInternet.setText("درحال بررسی اینترنت...");
                    checkInternet.setEnabled(false);
                    // The button stays disabled during the 100 ms wait; the next getWebView call
                    // enables it again, through hiddenContentInternet when online or through
                    // showContentInternet when still offline.
                    new CountDownTimer(100, 100) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            getWebView(url);
                        }
                    }.start();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the screen only when there is no
        // earlier page.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 101 matches the request code used in onShowFileChooser.
        if (requestCode == 101) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A successful result can still carry no intent or no data; both cases hand null
                // to the callback.
                Uri result = intent != null ? intent.getData() : null;
                results = new Uri[]{result};
                if (result != null) {
                    // Received a file
                    mFilePathCallback.onReceiveValue(results);
                } else {
                    // Reset the callback
                    mFilePathCallback.onReceiveValue(null);
                }
            } else {
                mFilePathCallback.onReceiveValue(null);
            }
            // Cleared so that a later result is never delivered to a callback that has already
            // been answered.
            mFilePathCallback = null;
        }
    }

    /**
     * A URL counts as a panel URL when its scheme and host equal those of BASE_URL, ignoring case,
     * and its path starts with BASE_URL's path. For a base path of "/app/", "/app/pages/a.php"
     * matches and "/other/a.php" does not; a null URL gives false.
     */
    private static boolean isPanelUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(App.BASE_URL);
        String path = uri.getPath();
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith(base.getPath());
    }

    /**
     * Only the host is lowercased, so the domain must be passed in lowercase. For the domain
     * "example.ir", the hosts "example.ir" and "pay.example.ir" match, but "otherexample.ir" does
     * not, because a dot must come before the domain.
     */
    private static boolean isHostOf(String url, String domain) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Shows the card and enables the button but leaves its text as it is.
     */
    private void showContentInternet() {
        checkInternet.setEnabled(true);

        noInternet.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the card and restores the button to its enabled state with the retry label, undoing
     * the checking state set by the retry click.
     */
    private void hiddenContentInternet() {
        checkInternet.setEnabled(true);
        checkInternet.setText("تلاش مجدد");

        noInternet.setVisibility(View.GONE);
    }
}
