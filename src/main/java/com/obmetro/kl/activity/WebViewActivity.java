package com.obmetro.kl.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmetro.kl.R;
import com.obmetro.kl.tools.OnMultiClickListener;
import com.obmetro.kl.tools.WebUrlIntercept;

/**
 * 网页页面
 * Loads the "url" extra under a header showing the "title" extra. Every navigation goes through
 * WebUrlIntercept, which may handle it (and finish this screen) instead. "id" 100 is the emergency
 * exit page opened when the API is unreachable: no screen is behind it, so leaving it exits the app.
 */
public class WebViewActivity extends BaseActivity {

    RelativeLayout button_return;
    private TextView title;
    private WebView webView;
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        getSupportActionBar().hide();
        init();
    }

    private void init() {
        id = getIntent().getIntExtra("id", 0);
        title = (TextView) findViewById(R.id.web_title);
        title.setText(getIntent().getStringExtra("title"));
        webView = (WebView) findViewById(R.id.web_view);
        button_return = (RelativeLayout) findViewById(R.id.button_return);
        button_return.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                close();
            }
        });
        setWebViewSettings();
        setWebClient();
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void setWebViewSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // 启用localStorage 和 sessionStorage
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setBlockNetworkImage(false);
    }

    private void setWebClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loaded in place only when WebUrlIntercept leaves the link to the page.
                if (WebUrlIntercept.WebUrlIntercept(WebViewActivity.this, Uri.parse(url)))
                    view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Callers that pass an empty title get the page's own.
                if (title.getText().length() == 0)
                    title.setText(pageTitle);
            }
        });
    }

    private void close() {
        if (id == 100)
            finishAffinity();
        else
            finish();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else
            close();
    }
}
