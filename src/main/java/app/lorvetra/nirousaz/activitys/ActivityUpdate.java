/*
 * Shows an update page in a WebView, loading the address that ActivitySplash passes in the URL
 * extra. Navigation stays inside the WebView only for addresses containing that extra, while other
 * pages and downloads are handed to outside apps through ACTION_VIEW. A loading overlay is shown
 * on each navigation and hidden 100 ms after a page finishes. Offline, a retry card calls
 * getWebView again with the same URL until a network is found.
 */
package app.lorvetra.nirousaz.activitys;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.lorvetra.nirousaz.Connections.volley.NetworkUtil;
import app.lorvetra.nirousaz.R;
import app.lorvetra.nirousaz.common.Keys;
import app.lorvetra.nirousaz.customView.Button_Poppins_Regular;
import app.lorvetra.nirousaz.utils.App;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ActivityUpdate extends AppCompatActivity {

    private WebView web;
    private LinearLayout rootLoading;
    private CardView rootNoInternet;
    private Button_Poppins_Regular checkInternet;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setLocal(getApplicationContext());
        setContentView(R.layout.activity_update);

        // CHECK_UPDATE is set true as soon as this screen opens, before any page loads.
        App.getAutUser().edit().putBoolean(Keys.CHECK_UPDATE.name(), true).apply();
        web = findViewById(R.id.webView);
        rootLoading = findViewById(R.id.loading);
        ImageView cancle = findViewById(R.id.cancle);
        progress = findViewById(R.id.progress);
        rootNoInternet = findViewById(R.id.dialogParent);
        checkInternet = findViewById(R.id.btnSpinAndWinRedeem);

        // Back finishes this screen; when it was opened from ActivitySplash, the splash resumes
        // and its onResume reruns the check.
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Without a URL extra nothing is loaded and the WebView stays empty.
        if (getIntent().hasExtra(Keys.URL.name())) {
            getWebView(getIntent().getStringExtra(Keys.URL.name()));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Settings, clients and listeners are installed again on each call, so a retry after being
     * offline configures the WebView from scratch.
     */
    void getWebView(String url) {

        if (NetworkUtil.isNetworkAvailable(this)) {
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setDatabaseEnabled(true);
            web.getSettings().setAllowFileAccess(true);
            // LOAD_DEFAULT uses a cached copy only when the HTTP cache headers allow it.
            web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            web.getSettings().setAppCacheEnabled(true);
            web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    rootLoading.setVisibility(View.VISIBLE);
                    // Returning false lets the WebView load the link itself; the overlay stays
                    // until onPageFinished hides it.
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    // A one-shot timer on the main thread hides the overlay 100 ms after the page
                    // reports finished.
                    new CountDownTimer(100, 100) {
                        public void onTick(long millisUntilFinished) {
                        }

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
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {


                }

                @Override
                public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                    super.onReceivedClientCertRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Pages outside the update URL are opened in an external browser
                    if (getIntent().hasExtra(Keys.URL.name()) && getIntent().getStringExtra(Keys.URL.name()) != null
                            && !url.contains(getIntent().getStringExtra(Keys.URL.name())
                    )) {
                        // The match is a substring test: an address containing the extra, such as
                        // the extra with a path appended, stays here, while any other is stopped,
                        // the WebView steps back and the address goes to an ACTION_VIEW intent.
                        rootLoading.setVisibility(View.GONE);
                        web.stopLoading();
                        web.goBack();

                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        // If no app can view the address, the exception is only logged.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });

            web.setWebChromeClient(new WebChromeClient() {
                // Returning true claims the file-chooser request, and filePathCallback is not
                // called here, so the page receives no file.
                @Override
                public boolean onShowFileChooser(WebView webView,
                                                 ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    return true;
                }
            });

            web.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // Each download URL is given to an ACTION_VIEW activity instead of being
                    // fetched by the WebView.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
            // The overlay is shown before loadUrl so it covers the first page until
            // onPageFinished.
            rootLoading.setVisibility(View.VISIBLE);
            web.loadUrl(url);
        } else {
            // Offline: the spinner is hidden and the card shown; each retry click shows the
            // spinner and calls this method again, which hides it once more if still offline.
            progress.setVisibility(View.GONE);
            rootNoInternet.setVisibility(View.VISIBLE);
            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progress.setVisibility(View.VISIBLE);
                    getWebView(url);
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with ViewPump so its inflation interceptors apply to this screen's
        // views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
