/*
 * Shows a server page in a WebView; the page is named by the "whoUrl" extra. onCreate sets the
 * toolbar title from that name, configures JavaScript and storage, and loads server_url + name +
 * "/" only when the device is online. A WebChromeClient feeds the progress bar and cancels every
 * JavaScript alert, confirm and prompt. A WebViewClient shows the bar during each load, sends
 * mailto, tel, sms and map links to other apps, and consumes whatsapp links. Back moves through
 * the WebView history before leaving the screen.
 */
package biblia.reina.valera.gratis.completa;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class NacionesSenor extends BaseActivity {

    private Context context;
    private final Analytics analytics = Analytics.hsantuarioHubieres;
    private final Helpers utils = Helpers.hsantuarioHubieres;
    private String pageName;
    private WebView webView;
    private TextView titleView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hombre_lugar);

        context = this;
        // The bar is final because both inner clients capture it; it stays hidden until a page
        // starts loading.
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);

        webView = findViewById(R.id.browser_view);

        utils.colorStatusBar(context, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.israel_delante, null);
            // titleView is only assigned when an action bar exists, and the title is set on it
            // below.
            titleView = view.findViewById(R.id.toolbar_title);
            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pageName = extras.getString("whoUrl");
            if (pageName != null) {
                // Default title. For example, "str" picks the store title and "vid" the video
                // title; any other name keeps this one.
                int title = R.string.title;
                switch (pageName) {
                    case "str":
                        title = R.string.store;
                    break;
                    case "vid":
                        title = R.string.video;
                    break;
                }
                // The screen is tracked under the raw page name, not the title.
                if (analytics != null) analytics.trackScreen(this, pageName);

                titleView.setText(getResources().getString(title));
            }
        }

        // Hardware layers are used from KitKat on; older versions render in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings webSettings = webView.getSettings();

        webView.setWebChromeClient (
            new WebChromeClient() {
                @Override
                public void onProgressChanged (WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    progressBar.setProgress(newProgress);
                }
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Cancelling the result and returning true means no dialog appears, and the
                    // page's alert returns at once.
                    result.cancel();
                    return true;
                }
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    // To the page, a cancelled confirm reads as false.
                    result.cancel();
                    return true;
                }
                @Override
                public boolean onJsPrompt (WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    // To the page, a cancelled prompt returns null.
                    result.cancel();
                    return true;
                }
            }
        );

        // Scripts run, but they cannot open windows on their own, and multiple-window support is
        // off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(false);

        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Focus and a reset progress value are applied at the start of every navigation,
                // not only the first load.
                webView.requestFocus();
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. Any URL that
                // matches none of the checks, such as http, loads in place.
                boolean handled = false;
                if (MailTo.isMailTo(url)) {
                    MailTo mailTo = MailTo.parse(url);
                    // Empty defaults mean a mailto without a subject or body still builds the
                    // intent, with empty extras instead of nulls.
                    String recipient = "", subject = "", message = "";
                    if (mailTo.getTo() != null) recipient = mailTo.getTo();
                    if (mailTo.getSubject() != null) subject = mailTo.getSubject();
                    if (mailTo.getBody() != null) message = mailTo.getBody();
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    emailIntent.setType("message/rfc822");
                    // If no app can send email, only a stack trace is printed, and the link is
                    // still consumed.
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send email using:"));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    handled = true;
                }
                if (url.startsWith("tel:")) {
                    Intent sendIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    handled = true;
                }
                if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    handled = true;
                }
                // whatsapp links are swallowed: nothing is launched and the WebView does not load
                // them.
                if (url.startsWith("whatsapp:")) {
                    handled = true;
                }
                if (url.startsWith("map:")) {
                    String mapsUrl = "http://maps.google.com/maps?q=" + url.substring(4);
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl));
                    handled = true;
                    try {
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return handled;
            }
        };

        webView.setWebViewClient(webViewClient);
        // If the device is offline or there is no page name, nothing is loaded; a toast is shown
        // and the view stays blank.
        if (utils.isNetworkAvailable(context) && pageName != null) {
            webView.loadUrl(context.getResources().getString(R.string.server_url) + pageName + "/");
        } else {
            utils.showToast(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.no_internet)), "LONG");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity directly, skipping the WebView history that back walks
        // through.
        if (item.getItemId() == android.R.id.home ) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed () {
        // Each back press goes one page back in the WebView; it only leaves the screen once there
        // is no history left.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed, and in onPause paused, only while the network is reported
        // available.
        if (utils.isNetworkAvailable(context) && webView != null) webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (utils.isNetworkAvailable(context) && webView != null) webView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after super, and the null check covers the case where it was
        // never found.
        if (webView != null) webView.destroy();
    }

}
