/*
 * Hosts the signed-in panel in a WebView with a navigation drawer. onCreate wires the toolbar,
 * drawer, menu and WebView. getWebView is the single entry point: it configures the WebView,
 * installs the page clients and loads a panel URL with the stored token in a "user-token" header.
 * Each page start then goes through onPageStarted, which shows the overlay, opens the ticket page
 * in openWebActivity, lets allowed hosts load, returns to login on the login page, or sends other
 * hosts to an external app. When NetworkUtil reports no network, getWebView, doLogout,
 * getDetailsAccount and sendToken show the noInternet card and bind its retry button to call
 * themselves again.
 */
package app.lorvetra.nirousaz.activitys;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.lorvetra.nirousaz.Connections.volley.HelperVolley;
import app.lorvetra.nirousaz.Connections.volley.JsonListener;
import app.lorvetra.nirousaz.Connections.volley.NetworkUtil;
import app.lorvetra.nirousaz.R;
import app.lorvetra.nirousaz.common.Keys;
import app.lorvetra.nirousaz.customView.Button_Poppins_Regular;
import app.lorvetra.nirousaz.customView.CustomTypefaceSpan;
import app.lorvetra.nirousaz.utils.App;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainWeb extends AppCompatActivity {
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private Button_Poppins_Regular checkInternet;
    private DrawerLayout drawerLayout;
    private WebView web;
    private String cookie = "";
    private CookieManager cookieManager = null;
    /**
     * Holds the page's pending file-chooser callback from onShowFileChooser until
     * onActivityResult, which answers it and sets it back to null.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;
    private ValueCallback<Uri> callbackFile = null;
    private NavigationView navigationView;
    private ImageView nv_header_image;
    private TextView nv_header_national_id;
    private TextView nv_header_name;
    private ImageView supportInToolbar;
    private CardView noInternet;
    /**
     * The first back press on the root page sets this, and a Handler resets it 2000 ms later; a
     * second press within that window ends the process.
     */
    public Boolean doubleBackToExitPressedOnce = false;
    private LinearLayout rootLoading;
    private SwipeRefreshLayout swipe;

    /**
     * Order matters: locale and theme are set before setContentView, the drawer and menu are wired
     * next, and the WebView and cookie manager are looked up last, just before the first
     * getWebView call needs them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setLocal(getApplicationContext());
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main_web);
        noInternet = findViewById(R.id.dialogParent);
        checkInternet = findViewById(R.id.btnSpinAndWinRedeem);
        swipe = findViewById(R.id.swipe);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.email);
        rootLoading = findViewById(R.id.loading);
        supportInToolbar = findViewById(R.id.supportInToolbar);
        supportInToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through getWebView like the drawer items, so the report page also gets the
                // token header.
                getWebView(App.BASE_URL + "new_report.php");
            }
        });
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current page through getWebView, so settings, clients and the token
                // header are applied again; before any page has loaded, getUrl is null and only
                // the spinner is dismissed.
                if (web.getUrl() != null)
                    getWebView(web.getUrl());
                // The swipe spinner is stopped at once; the rootLoading overlay shown by
                // getWebView is what tracks the actual load.
                swipe.setRefreshing(false);

            }
        });
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Refreshes the header details every time the drawer opens, so name and avatar follow
        // profile changes made in the web pages.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.Open, R.string.Close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                getDetailsAccount();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        drawerToggle.syncState();
        // Replaces the toggle's default navigation-icon handling with explicit open and close
        // calls.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }

            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        navigationView = findViewById(R.id.nav_view);
        setFontToMenu();
        View headerView = navigationView.getHeaderView(0);
        nv_header_image = headerView.findViewById(R.id.nav_header_icon);
        nv_header_national_id = headerView.findViewById(R.id.nav_header_email);
        nv_header_name = headerView.findViewById(R.id.nav_header_name);
        getDetailsAccount();
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Items that load a page break out to closeDrawers; an unknown id returns early
                // and leaves the drawer open.
                int id = menuItem.getItemId();
                switch (id) {
                    case R.id.newTicket:
                        getWebView(App.BASE_URL + "pages/newTicket.php");
                        break;
                    case R.id.listTicketActive:
                        getWebView(App.BASE_URL + "pages/listTicket.php?a=active");
                        break;
                    case R.id.listTicketInactive:
                        getWebView(App.BASE_URL + "pages/listTicket.php?a=close");
                        break;
                    case R.id.nav_exit:
                        // Logout runs only from the positive button; the negative button just
                        // dismisses the dialog.
                        new AlertDialog.Builder(MainWeb.this)
                                .setMessage("آیا برای خروج از حساب (برنامه) مطمئن هستید؟")
                                .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        doLogout();
                                    }
                                })
                                .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                                .show();

                        break;
                    case R.id.nav_info_user:
                        getWebView(App.BASE_URL + "pages/Profile.php");
                        break;
                    case R.id.listContract:
                        getWebView(App.BASE_URL + "pages/listContract.php");
                        break;
                    case R.id.listPayslip:
                        getWebView(App.BASE_URL + "pages/listPayslip.php");
                        break;
                    case R.id.listLeaveRequests:
                        getWebView(App.BASE_URL + "pages/listLeaveRequests.php");
                        break;
                    case R.id.food_status_report:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // Calls a function of the currently loaded page, so this item only
                            // does something when that page defines it; below KitKat it does
                            // nothing.
                            web.evaluateJavascript("showFoodStatusModal();",null);
                        }
                        break;
                    case R.id.nav_my_dashboard:
                        getWebView(App.BASE_URL);
                        break;
                    case R.id.nav_change_pass:
                        getWebView(App.BASE_URL + "pages/changePassword.php");
                        break;
                    default:
                        return true;
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });

        // Second header refresh in onCreate; it does not touch the WebView, so running it before
        // web is assigned is fine.
        getDetailsAccount();
        web = findViewById(R.id.webView);
        cookieManager = CookieManager.getInstance();
        // An explicit URL extra takes priority; otherwise the dashboard at BASE_URL is opened.
        if (getIntent().hasExtra(Keys.URL.name())) {
            getWebView(getIntent().getStringExtra(Keys.URL.name()));
        } else {
            getWebView(App.BASE_URL);
        }

    }

    /**
     * Each call applies the settings again and replaces the JS bridge, WebViewClient,
     * WebChromeClient and DownloadListener, so the clients always capture the latest url. Only
     * BASE_URL pages load inside the WebView; any other url is handed to ACTION_VIEW.
     */
    void getWebView(final String url) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            hiddenContentInternet();
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setDatabaseEnabled(true);
            web.getSettings().setAllowFileAccess(true);
            // Cached resources are used whenever present, even if expired, and the network is used
            // only on a cache miss.
            web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            web.getSettings().setAppCacheEnabled(true);
            web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // Sets the cookie for this URL from the intent's COOKIE extra, or an empty string if
            // that key is missing; getExtras must not be null, so the activity has to be started
            // with at least one extra.
            cookieManager.setCookie(url, getIntent().getExtras().getString(Keys.COOKIE.name(), ""));
            // Page scripts reach this object as window.Android; showModal calls back into the
            // page's showFoodStatusModal.
            web.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void showModal() {
                    // The page calls this on the WebView's bridge thread; the WebView takes calls
                    // only on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                web.evaluateJavascript("showFoodStatusModal();", null);
                            }
                        }
                    });
                }
            }, "Android");

            // A one-element array so the anonymous client can change it; while true, a further
            // onPageStarted skips the routing below.
            final Boolean[] onLoadWeb = {false};

            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                    // Tests the url captured by getWebView, not the request URL; while that url
                    // contains /uploadedFiles/, every navigation from the page is ignored.
                    if (url.contains("/uploadedFiles/")){
                        return true;
                    }
                    showLoading();
                    // Headers added in shouldInterceptRequest never reach the server, so a panel
                    // page the user goes to is loaded here with the token header instead.
                    if (request.isForMainFrame() && request.getUrl().toString().startsWith(App.BASE_URL)) {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("user-token", App.getAutUser().getString(Keys.TOKEN.name(), ""));
                        view.loadUrl(request.getUrl().toString(), extraHeaders);
                        // Returning true cancels the original navigation, so only the load
                        // carrying the header runs.
                        return true;
                    }
                    // Sub-frame and non-panel URLs go ahead normally and are checked by host in
                    // onPageStarted.
                    return false;
                }


                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // An error whose text names the chromium client adapter triggers a full
                    // getWebView reload of the current page; every other error gets the default
                    // handling.
                    if (error.toString().contains("com.android.webview.chromium.WebViewContentsClientAdapter")){
                      getWebView(view.getUrl());
                    }else {
                        super.onReceivedError( view, request, error);
                    }
                }

                @Nullable
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        request.getRequestHeaders().put("user-token", App.getAutUser().getString(Keys.TOKEN.name(), ""));
                    } else {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("user-token", App.getAutUser().getString(Keys.TOKEN.name(), ""));
                        web.loadUrl(web.getUrl(), extraHeaders);
                    }
                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // CountDownTimer(100, 1000) finishes after 100 ms and never ticks, so the
                    // overlay hides about 100 ms after the page finishes.
                    new CountDownTimer(100, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            hiddenLoading();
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
                public void onPageStarted(WebView view, final String urlBase, Bitmap favicon) {
                    Log.d("urlBase", urlBase);
                    if (NetworkUtil.isNetworkAvailable(MainWeb.this)) {
                        if (!onLoadWeb[0]) {
                            if (urlBase.equals(App.BASE_URL)) {
                                rootLoading.setVisibility(View.VISIBLE);
                            } else if (urlBase.contains("newTicket.php")) {
                                startActivity(App.BASE_URL + "pages/newTicket.php");

                            } else if (urlBase.startsWith(App.BASE_URL) ||
                                    isHostOf(urlBase, "shaparak.ir") ||
                                    isHostOf(urlBase, "partner-one.example") ||
                                    isHostOf(urlBase, Uri.parse(App.BASE_URL).getHost()) ||
                                    isHostOf(urlBase, "partner-two.example")) {

                                // Reaching either login URL clears the stored token and cookie,
                                // sets status to -1, and replaces this activity with
                                // LoginActivity.
                                if (urlBase.equals(App.BASE_URL + "login.php") ||
                                        urlBase.equals(App.BASE_URL + "login/")
                                ) {

                                    SharedPreferences.Editor editor = App.getAutUser().edit();
                                    editor.putString(Keys.TOKEN.name(), "");
                                    editor.putString(Keys.COOKIE.name(), "");
                                    editor.putInt(Keys.STATUS.name(), -1);
                                    editor.apply();
                                    Intent intent = new Intent(MainWeb.this, LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                    MainWeb.this.finish();

                                }
                                // Also runs in the login case, because finish() does not return
                                // from this method.
                                rootLoading.setVisibility(View.VISIBLE);
                                super.onPageStarted(view, urlBase, favicon);
                            } else {
                                // Pages outside the allowed hosts open in an external browser
                                stopLoading();
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBase));
                                try {
                                    // Covers the case where no installed app can open the URL; the
                                    // WebView has already stepped back by then.
                                    startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Offline: step back off the new page, show the card, and bind retry to
                        // load this page through getWebView.
                        web.goBack();
                        noInternet.setVisibility(View.VISIBLE);
                        checkInternet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hiddenContentInternet();
                                getWebView(urlBase);
                            }
                        });

                    }
                    // Every start raises the guard and a 100 ms one-shot timer lowers it again, so
                    // of several starts within 100 ms only the first is routed.
                    onLoadWeb[0] = true;
                    new CountDownTimer(100, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            onLoadWeb[0] = false;
                        }
                    }.start();
                }

            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                    // Kept for onActivityResult; returning true means this activity must deliver a
                    // value to it later.
                    mFilePathCallback = filePathCallback;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // Request code 101 has to match the check in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, ""), 101);
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(view.getContext())
                            .setTitle("")
                            .setMessage(message)
                            .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                            .create()
                            .show();
                    return true;
                }

            });
            web.setDownloadListener(new DownloadListener() {
                // Passes each download to the system DownloadManager by URL alone and hides the
                // overlay, since the download takes the place of a page load.
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    DownloadManager.Request request = new DownloadManager.Request(
                            Uri.parse(url));

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    rootLoading.setVisibility(View.GONE);
                    Toast.makeText(MainWeb.this, "دانلود آغاز شد.", Toast.LENGTH_LONG).show();
                }
            });
            // The overlay is shown and the offline card hidden before loading; onPageFinished
            // hides the overlay again.
            showLoading();
            noInternet.setVisibility(View.GONE);
            // Panel pages get the token header on this first load as well, since later navigations
            // add it only in shouldOverrideUrlLoading.
            if (url.startsWith(App.BASE_URL)) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("user-token", App.getAutUser().getString(Keys.TOKEN.name(), ""));
                web.loadUrl(url, extraHeaders);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else {
            // Offline: the retry click disables the button, shows a checking label and calls
            // getWebView after a 100 ms timer; that call either hides the card or shows it again.
            showContentInternet();
            checkInternet.setText("تلاش مجدد");

            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    checkInternet.setText("درحال بررسی اینترنت...");
                    checkInternet.setEnabled(false);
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

    /**
     * Compares a URL's host with a domain, ignoring case in the host only, so the domain must be
     * given in lowercase. Example: for domain host.example, pay.host.example ends with
     * .host.example and matches, badhost.example does not, and a URL with no host returns false.
     */
    private static boolean isHostOf(String url, String domain) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Wipes all app data: through clearApplicationUserData on API 19+, otherwise through the pm
     * clear shell command. Failures are only logged; clearApplicationUserData also stops the app's
     * process.
     */
    private void clearAppData() {
        try {
            // clearing app data
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
            } else {
                String packageName = getApplicationContext().getPackageName();
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("pm clear "+packageName);
            }

        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Calls the logout endpoint with the intent's COOKIE extra. Any data response clears the
     * stored token, cookie and status, the WebView cache and history, and then all app data. When
     * offline, the retry click calls doLogout directly, without the timer used elsewhere.
     */
    void doLogout() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            hiddenContentInternet();
            showLoading();
            HelperVolley helperVolley = new HelperVolley(this, App.BASE_URL + "logout", new JsonListener() {
                @Override
                public void cookieReceiver(String response) {

                }

                @Override
                public void dataReceiver(String response) {
                    Intent intent = new Intent(MainWeb.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SharedPreferences.Editor editor = App.getAutUser().edit();
                    editor.putString(Keys.TOKEN.name(), "");
                    editor.putString(Keys.COOKIE.name(), "");
                    editor.putInt(Keys.STATUS.name(), -1);
                    editor.apply();
                    web.clearCache(true);
                    web.clearHistory();
                    clearAppData();
                }
            });
            helperVolley.ApiGetMethode(getIntent().getExtras().getString(Keys.COOKIE.name(), ""));
        } else {
            showContentInternet();
            checkInternet.setText("تلاش مجدد");
            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkInternet.setText("درحال بررسی اینترنت...");
                    doLogout();
                }
            });
        }

    }

    private void showLoading() {
        rootLoading.setVisibility(View.VISIBLE);
    }

    private void hiddenLoading() {
        rootLoading.setVisibility(View.GONE);
    }

    private void stopLoading() {
        web.goBack();
    }


    /**
     * Closes an open drawer on either side first, then steps back through WebView history, and
     * only then needs two presses within 2000 ms to exit.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawers();
        } else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else if (web.canGoBack()) {
            stopLoading();
        } else {
            if (doubleBackToExitPressedOnce) {
                moveTaskToBack(true);
                // Moves the task to the background first, then ends the process outright instead
                // of finishing the activity.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            } else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "برای خروج دوباره کلیک کنید.", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);

            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    //For Uploading File
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            Uri[] results = null;
            // A cancelled chooser, a non-OK result or missing data all give null here.
            Uri selectedImageUri = data == null || resultCode != RESULT_OK ? null : data.getData();
            results = new Uri[]{selectedImageUri};
            // The callback must receive a value, even null, or the page's file input stays pending
            // and later chooser requests from the page are not answered.
            if (null != selectedImageUri) {
                mFilePathCallback.onReceiveValue(results);
            } else {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = null;

        }
    }

    /**
     * POSTs action GetUserDetails with the stored token to php/script.php. On status 1 it fills
     * the header name, the national-id line and a circle-cropped avatar with a placeholder. Other
     * statuses, malformed JSON and network errors leave the header unchanged.
     */
    private void getDetailsAccount() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            hiddenContentInternet();
            Map<String, String> params = new HashMap<>();
            params.put("action", "GetUserDetails");
            params.put("token", App.getAutUser().getString(Keys.TOKEN.name(), ""));
            params.put("type", "users");


            HelperVolley helperVolley = new HelperVolley(this, App.BASE_URL + "php/script.php", new JsonListener() {
                @Override
                public void cookieReceiver(String response) {

                }

                @Override
                public void dataReceiver(String response) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response);

                        if (jsonObject.getInt("status") == 1) {

                            final JSONObject details = jsonObject.getJSONObject("response");

                            nv_header_name.setText(details.getString("fullname"));
                            nv_header_national_id.setText("کد ملی: " + details.getString("national_id"));
                            Glide.with(nv_header_image.getContext())
                                    .load(details.getString("avatar"))
                                    .placeholder(R.drawable.ic_person).apply(RequestOptions.circleCropTransform())
                                    .into(nv_header_image);


                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            helperVolley.ApiPhpPostStringRequestWithError(params, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }else {

            showContentInternet();
            checkInternet.setText("تلاش مجدد");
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
                            getDetailsAccount();
                        }
                    }.start();
                }
            });

        }
    }

    /**
     * Set the font throughout the menu
     */
    private void setFontToMenu() {
        // Visits the top-level items and one level of submenu items; items nested deeper are not
        // styled.
        Menu m = navigationView.getMenu();
        for (int i = 0, count = m.size(); i < count; i++) {
            MenuItem mi = m.getItem(i);

            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0, subCount = subMenu.size(); j < subCount; j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);
                }
            }
            applyFontToMenuItem(mi);
        }

    }

    private void applyFontToMenuItem(MenuItem mi) {
        // The typeface is loaded from assets on every call, once per menu item.
        Typeface font = Typeface.createFromAsset(this.getAssets(), "font/IRANYekanFarsiDigit.ttf");
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        // The span covers the whole title, from 0 to its length.
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * POSTs the notification token, update code and user token to php/app/script.php, ignoring
     * both the response and any error. When offline, retry calls it again with the same arguments.
     */
    private void sendToken(final String token, final String notification_token, final int update_code) {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            hiddenContentInternet();
            Map<String, String> params = new HashMap<>();
            params.put("action", "StoreNotificationTokens");
            params.put("token", token);
            params.put("android_update_code", String.valueOf(update_code));
            params.put("notification_token", notification_token);
            HelperVolley helperVolley = new HelperVolley(this, App.BASE_URL + "php/app/script.php", new JsonListener() {
                @Override
                public void cookieReceiver(String response) {

                }

                @Override
                public void dataReceiver(String response) {

                }
            });

            helperVolley.ApiPhpPostStringRequestWithError(params, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        } else {
            showContentInternet();
            checkInternet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendToken(token, notification_token, update_code);
                }
            });
        }
    }

    /**
     * Overloads startActivity with a String: it first steps the WebView back off the page that
     * triggered it, then opens openWebActivity with the URL extra.
     */
    private void startActivity(String url) {
        Intent intent = new Intent(MainWeb.this, openWebActivity.class);
        intent.putExtra(Keys.URL.name(), url);
        stopLoading();
        startActivity(intent);
    }

    private void showContentInternet() {
        // Enables the button again, undoing the disable done by the getWebView and
        // getDetailsAccount retry clicks.
        checkInternet.setEnabled(true);
        noInternet.setVisibility(View.VISIBLE);
    }

    private void hiddenContentInternet() {
        // Also puts back the retry label, which the retry clicks changed to the checking text.
        checkInternet.setEnabled(true);
        checkInternet.setText("تلاش مجدد");
        noInternet.setVisibility(View.GONE);

    }



}
