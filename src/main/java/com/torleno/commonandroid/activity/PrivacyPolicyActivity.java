package com.torleno.commonandroid.activity;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the privacy policy page whose address comes as the "url" extra. The action bar's up
 * arrow goes back.
 */
public class PrivacyPolicyActivity extends BaseBackMenuActivity {
    public static final String EXTRA_URL = "url";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        setTitle("Privacy Policy");

        webView = new WebView(this);
        // Links on the page open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        setContentView(webView);
    }
}
