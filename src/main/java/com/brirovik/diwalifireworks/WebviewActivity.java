/*
 * Shows the video page whose id arrives in the intent's "path" extra, in a landscape WebView with
 * JavaScript on, and destroys the WebView when the activity goes away.
 */
package com.brirovik.diwalifireworks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Plays the video whose id comes as the "path" extra in a WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends Activity {
    WebView webview;
    String path;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.webview);
        path = getIntent().getStringExtra("path");
        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // The id is appended exactly as given; a missing extra appends the text null.
        webview.loadUrl("https://www.youtube.com/watch?v=" + path);
    }
    @Override
    public void onDestroy() {
        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }
}
