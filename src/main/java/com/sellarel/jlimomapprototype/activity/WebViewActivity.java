/*
 * Shows one web page inside a WebView under a toolbar titled by the caller. The launcher must put
 * a Bundle under the extra key "ARGS" holding TITLE and URL strings. Without that bundle, or with
 * a blank URL, the activity finishes before building any UI. JavaScript is enabled and caching is
 * turned off before the page loads, and both the toolbar tap and the home arrow leave the screen.
 */
package com.sellarel.jlimomapprototype.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.view.IconButton;
import com.sellarel.jlimomapprototype.view.ToolbarLayout;

public class WebViewActivity extends ActionBarActivity {
    public static final String TAG = WebViewActivity.class.getCanonicalName();

    /**
     * Keys are prefixed with the canonical class name, so the URL key is
     * "com.sellarel.jlimomapprototype.activity.WebViewActivity.URL" and cannot collide with other
     * extras in the args bundle.
     */
    public static final String TITLE = TAG + ".TITLE";
    public static final String URL = TAG + ".URL";

    private WebView webView;

    private Toolbar toolbar;
    private IconButton toolbarBackButton;
    private ToolbarLayout toolbarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // The layout is already set by this point, but returning right after finish() keeps the
        // missing-args case from reaching the toolbar and WebView setup.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("ARGS")) {
            finish();
            return;
        }
        Bundle args = getIntent().getExtras().getBundle("ARGS");

        String title = DeviceUtils.getStringFromBundle(args, TITLE, "");
        String url = DeviceUtils.getStringFromBundle(args, URL, "");

        // A URL of only whitespace, such as "  ", counts as missing and closes the screen.
        if (url == null || url.trim().isEmpty()) {
            finish();
            return;
        }

        toolbarLayout = (ToolbarLayout) findViewById(R.id.primary_toolbar_layout);
        toolbar = (Toolbar) toolbarLayout.findViewById(R.id.general_toolbar);

        toolbarLayout.setActionBarTitle(title);

        // Tapping anywhere on the toolbar closes the page, as the home arrow does.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        setTitle("");

        webView = (WebView)findViewById(R.id.ww_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // LOAD_NO_CACHE makes the page load from the network instead of any cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Loading happens last, so the JavaScript and cache settings apply to the first request.
        webView.loadUrl(url);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
