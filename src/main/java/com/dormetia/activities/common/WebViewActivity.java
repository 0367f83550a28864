/*
 * Shows the page named by the "url" extra, or, when that is missing or empty, the HTML string in
 * the "content" extra, in a WebView with JavaScript turned on.
 */
package com.dormetia.activities.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dormetia.R;

public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_webview);

        String url = this.getIntent().getStringExtra("url");
        String content = this.getIntent().getStringExtra("content");

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        if ( url != null && url.length() > 0 ) {
            webView.loadUrl(url);
        }
        else {
            // The fallback renders the content string as UTF-8 text/html.
            webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
        }
    }

    public void backAction(View view) {
        finish();
    }
}
