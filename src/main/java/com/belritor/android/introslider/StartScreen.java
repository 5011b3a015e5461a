/*
 * Runs a three-page intro pager, each page a WebView loading a remote page, before handing over to
 * BLEScanActivity. onCreate fills parallel arrays of layouts, web view ids, progress bar ids and
 * two URL sets, and the adapter and page listener read them by page position. Right after setup it
 * decides from connectivity, build type and LaunchCounter whether to go straight to the main
 * screen. next moves one page on or, past the last page, leaves, while skip always leaves through
 * openMainScreen.
 */
package com.belritor.android.introslider;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koofy.evrotro.R;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.ui.main.activity.BLEScanActivity;

public class StartScreen extends AppCompatActivity {

    protected static final String logTag = "SW->" + StartScreen.class.getSimpleName();

    ViewPager viewPager;
    LinearLayout dotsLayout;

    int[] layouts;
    int[] webViewIds;
    int[] progressBarIds;
    String[] urls;
    String[] hxUrls;

    TextView[] dots;
    Button nextButton;

    Button skipButton;

    IntroPagerAdapter adapter;

    LaunchCounter launchCounter;

    /**
     * Finishing here keeps back on BLEScanActivity from returning to the intro.
     */
    private void openMainScreen() {
        launchCounter.setIntroShown(false);
        Intent i = new Intent(StartScreen.this, BLEScanActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * On every page change the dots are redrawn; on the last page next is relabelled "start" and
     * skip hidden, because next then leaves the intro. With three layouts, position 2 is the last.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            if (position == layouts.length - 1) {
                nextButton.setText("start");
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Rebuilds the indicator from scratch: clears dotsLayout and adds one TextView per layout, the
     * current page with one glyph and the rest with another, all in the first colour of the
     * dot_on_page_white array. With currentPage 1 of 3, only the middle dot gets the current-page
     * glyph.
     */
    private void updateDots(int currentPage) {
        int whiteColor;
        Resources res = getResources();
        res.getIntArray(R.array.dot_on_page_not_active);
        res.getIntArray(R.array.dot_on_page_active);
        int[] whiteColors = res.getIntArray(R.array.dot_on_page_white);


        // A new array on each call keeps the dot count equal to layouts.length.
        dots = new TextView[layouts.length];
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setTextSize(30);
            if (i == currentPage) {
                dots[i].setText(Html.fromHtml(" &#x25AC; "));
            } else {
                dots[i].setText(Html.fromHtml(" &#x25AD; "));
            }

            dotsLayout.addView(dots[i]);
            whiteColor = whiteColors[0];
            dots[i].setTextColor(whiteColor);
        }
    }

    /**
     * True only when an active network exists and reports itself both available and connected.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * No bounds check here; callers compare the result with layouts.length.
     */
    private int getRelativePage(int delta) {
        return viewPager.getCurrentItem() + delta;
    }

    /**
     * From page 0 or 1 it moves to the following page; from page 2, current is 3, not below
     * layouts.length, so the main screen opens instead.
     */
    public void next(View view) {
        int current = getRelativePage(+1);
        if (current < layouts.length) {
            viewPager.setCurrentItem(current);
        } else {
            openMainScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_screen);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutBars);
        skipButton = (Button) findViewById(R.id.skip);
        nextButton = (Button) findViewById(R.id.next);

        // These arrays and the two URL arrays are indexed by the same page position, so they must
        // keep the same length and order; a new page needs an entry in each.
        layouts = new int[]{
                R.layout.intro_screen1,
                R.layout.intro_screen2,
                R.layout.intro_screen3
        };

        webViewIds = new int[]{
                R.id.wvIntroWebView1,
                R.id.wvIntroWebView2,
                R.id.wvIntroWebView3
        };

        urls = new String[]{
                "https://firmware.boardco.example/app/intro/training/step1.html",
                "https://firmware.boardco.example/app/intro/training/step2.html",
                "https://firmware.boardco.example/app/intro/training/step3.html"
        };

        hxUrls = new String[]{
                "https://firmware.boardco.example/app/intro/training_hx/step1.html",
                "https://firmware.boardco.example/app/intro/training_hx/step2.html",
                "https://firmware.boardco.example/app/intro/training_hx/step3.html"
        };

        progressBarIds = new int[]{
                R.id.pbIntroBar1,
                R.id.pbIntroBar2,
                R.id.pbIntroBar3
        };

        // The adapter reads the arrays above, so they are filled before setAdapter.
        adapter = new IntroPagerAdapter();

        viewPager.setAdapter(adapter);

        // Created before the skip check, because openMainScreen calls launchCounter.
        launchCounter = new LaunchCounter(this);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // the intro is skipped when offline, in mode 4, or once the launch limit is reached
        boolean isConnected = isNetworkAvailable(this);
        boolean skipIntro = false;
        if (!isConnected) {
            skipIntro = true;
        }
        if (AppMode.getBuildType() == 4) {
            skipIntro = true;
        }
        // shouldShowIntro is called only when nothing else skipped, since each true result raises
        // the stored count; offline or build-type-4 launches therefore use up no showing.
        if (!skipIntro && !launchCounter.shouldShowIntro()) {
            skipIntro = true;
        }
        if (skipIntro) {
            openMainScreen();
            finish();
        } else {
            // The listener fires only on changes, so the dots for the first page are drawn here.
            updateDots(0);
        }
    }

    public void skip(View view) {
        openMainScreen();
    }

    /**
     * Builds each page when the pager asks: inflates the layout for its position, attaches a
     * client tied to that page's progress bar, enables JavaScript and loads the URL for the build.
     * The inflated view is the page key, so isViewFromObject compares identity.
     */
    public class IntroPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layouts[position], container, false);
            WebView webView = (WebView) view.findViewById(webViewIds[position]);
            IntroWebViewClient introWebViewClient = new IntroWebViewClient(progressBarIds[position]);
            webView.setWebViewClient(introWebViewClient);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // A result of 1 selects the hxUrls set; any other value loads urls.
            if (AppMode.isHxBuild() == 1) {
                webView.loadUrl(hxUrls[position]);
            } else {
                webView.loadUrl(urls[position]);
            }
            // The layout was inflated without attaching, so the view is added to the pager here.
            container.addView(view);
            webView.setVisibility(View.VISIBLE);
            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Only the view is removed; if the pager needs the page again, instantiateItem
            // inflates it anew and reloads its URL.
            container.removeView(view);
        }
    }

    /**
     * Bound to one page through the progress bar id passed in; when loading ends it hides that bar
     * and scales the content to the screen.
     */
    public class IntroWebViewClient extends WebViewClient {

        private int progressBarId;

        public IntroWebViewClient(int progressBarId) {
            this.progressBarId = progressBarId;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The progress bar is looked up from the page's root, which still holds it after the
            // pager has destroyed the page.
            ProgressBar progressBar = (ProgressBar) view.getRootView().findViewById(this.progressBarId);
            progressBar.setVisibility(View.GONE);
            WindowManager windowManager = (WindowManager) view.getContext().getSystemService(view.getContext().WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            // scale the page to 90% of the screen width in dp
            int pixels = (int) (displayMetrics.widthPixels / displayMetrics.density);
            pixels = pixels * 9 / 10;
            // The page is zoomed by the target width over its scroll width, so a 648 px wide body
            // with target 324 gets zoom 0.5.
            String script = "scale = " + pixels + " / document.body.scrollWidth; " +
                    "document.body.style.zoom = scale;";

            // The javascript: URL runs the script inside the loaded page, which relies on
            // JavaScript being enabled in instantiateItem.
            view.loadUrl("javascript:var " + script + "");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(logTag, " Error occured while loading the web page at Url" + failingUrl + "." + description);
            // The failed content is replaced by a blank page, so the WebView does not show its own
            // error page.
            view.loadUrl("about:blank");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the link here keeps every navigation inside this
            // WebView instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
