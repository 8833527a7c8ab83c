/*
 * Loads the URL from the intent in a full-screen WebView with JavaScript on, and can be told to
 * ignore Back.
 */
package com.ralnoro.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "url" extra. With "backBtnDisabled" true, Back does not leave this screen.
 */
public class WebViewActivity extends Activity {

    private boolean backBtnDisabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; a missing extra means false, so Back works normally.
        backBtnDisabled = getIntent().getBooleanExtra("backBtnDisabled", false);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps followed links inside this WebView instead of handing them to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
        setContentView(webView);
    }

    @Override
    public void onBackPressed() {
        if (!backBtnDisabled)
            super.onBackPressed();
    }
}
