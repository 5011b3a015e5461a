/*
 * Shows a web page in a WebView, picking one of two addresses by AppMode.isHxBuild(), and falls
 * back to a visit-address layout when loading fails. initViews reads the page type from the intent
 * and binds the views. initData needs those views: it installs AboutWebViewClient and starts the
 * load. afterCreate fills the version label only for page type 1. The client hides the progress
 * bar when a page finishes and injects script that zooms the page body to about 90% of the screen
 * width in density-independent pixels.
 */
package com.evrotro.app.ui.settings.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koofy.evrotro.R;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.ui.base.BaseActivity;
import com.evrotro.app.widgets.SuperImageButton;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    protected final static String LOG_TAG = "SW->" + AboutActivity.class
            .getSimpleName();


    int pageType;
    ProgressBar progressBar;
    /**
     * UI Components
     */
    protected SuperImageButton backButton;
    protected TextView versionText;
    protected TextView aboutUrlText;
    private WebView webView;

    @Override
    protected void initViews(Bundle savedInstanceState) {

        // If the extra is missing, the value is 0, and afterCreate leaves versionText as the
        // layout defines it.
        pageType = getIntent().getIntExtra("typeKey", 0);
        setContentView(R.layout.activity_about);
        backButton = (SuperImageButton) this.findViewById(R.id.btnNavBack);
        versionText = (TextView) this.findViewById(R.id.tvAppAboutVersion);
        aboutUrlText = (TextView) findViewById(R.id.aboutUrl);
        webView = (WebView) findViewById(R.id.wvAboutWebView);
        progressBar = (ProgressBar) findViewById(R.id.pbAboutBar);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {

        webView.setWebViewClient(new AboutWebViewClient());
        // JavaScript is required by the zoom script that onPageFinished loads as a javascript:
        // URL.
        webView.getSettings().setJavaScriptEnabled(true);

        // mode 1 is the partner-branded build
        if (AppMode.isHxBuild() == 1) {
            webView.loadUrl("https://firmware.vendor.example/product/intro/training_hx/");
        } else {
            webView.loadUrl("https://firmware.vendor.example/product/intro/training/");
        }
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {

        // Only page type 1 overwrites the version label, and it uses the same build check that
        // chose the URL.
        if (pageType == 1) {
            if (AppMode.isHxBuild() == 1) {
                versionText.setText("Partner");
            } else {
                versionText.setText("RideCo");

            }
        }


    }

    @Override
    protected void setupListeners(Bundle savedInstanceState) {

        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        }

    }

    public class AboutWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            WindowManager wm = (WindowManager) view.getContext().getSystemService(Context
                    .WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            float density = outMetrics.density;
            int width = outMetrics.widthPixels;
            // Converts pixels to dp and keeps 90% with integer arithmetic. For example, 1080 px at
            // density 3 gives 360, and 360 * 9 / 10 gives 324.
            width = (int) (width / density);
            width = width * 9 / 10;
            // The page body is zoomed by width / scrollWidth. A body 648 wide with a width of 324
            // gets zoom 0.5, so the content fits the computed width.
            String javascript = "javascript:var scale = " + width + " / document.body" +
                    ".scrollWidth; document.body.style.zoom = scale;";
            view.loadUrl(javascript);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String
                failingUrl) {
            Log.e(LOG_TAG, " Error occured while loading the web page at Url" + failingUrl + "." + description);
            // Loads a blank page over the failed one, then hides the WebView and reveals the
            // fallback layout. The address text is replaced only when isHxBuild() returns 1, and
            // otherwise keeps its layout value.
            view.loadUrl("about:blank");
            super.onReceivedError(view, errorCode, description, failingUrl);
            webView.setVisibility(View.GONE);
            if (AppMode.isHxBuild() == 1) {
                aboutUrlText.setText("www.partner.example");
            }
            ((LinearLayout) findViewById(R.id.llAboutVisitUrl)).setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keeps every followed link inside this WebView. Returning true tells the WebView that
            // this method handled the load.
            view.loadUrl(url);
            return true;
        }


    }
}
