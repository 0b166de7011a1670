/*
 * Shows a URL full-screen in a plain WebView that is built in code. Callers start it for a result
 * through launch, which passes the URL as the url extra.
 */
package com.talrirex.feiniao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class LinkActivity extends AppCompatActivity {
    public static void launch(Activity context, int requestCode, String url) {
        Intent intent = new Intent(context, LinkActivity.class);
        intent.putExtra("url", url);
        // Because it is started for a result, the caller's onActivityResult receives requestCode
        // when this screen finishes.
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The url extra is read here, so its key must match the one launch writes.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
