/*
 * Opens a page of the site in an in-app WebView: App.baseUrl() plus the to extra, with the login
 * token appended as the x_token query parameter so the page sees the same user. A header row shows
 * the title extra, which defaults to a fixed label, and a back arrow that closes the screen. URLs
 * outside baseUrl are not loaded in the WebView. The system back key steps through WebView history
 * before closing.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

/**
 * 网页版全功能（模块 console，管理后台的「网页后台」也走这里）：WebView 打开 App.baseUrl() + to，
 * 登录态和在线查看页一样通过 x_token 参数传递。extras：to（默认首页）、title。
 */
public class WebConsoleActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        String to = getIntent().getStringExtra("to");
        String title = getIntent().getStringExtra("title");
        // A missing to leaves just the base URL, which opens the site's home page.
        if (to == null) to = "";
        if (title == null || title.length() == 0) title = "网页版全功能";

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(WorkUi.dp(this, 8), 0, WorkUi.dp(this, 8), 0);
        TextView back = new TextView(this); back.setText("‹"); back.setTextSize(24); back.setTextColor(0xFF1B1F2A); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        head.addView(back, new LinearLayout.LayoutParams(WorkUi.dp(this, 40), WorkUi.dp(this, 48)));
        TextView tvTitle = new TextView(this); tvTitle.setText(title); tvTitle.setTextSize(17); tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(0xFF1B1F2A); tvTitle.setSingleLine(true);
        head.addView(tvTitle, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(head, new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 52)));
        web = new WebView(this);
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so a null URL or any address not starting
            // with baseUrl goes nowhere. Same-site links return false and load here.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return url == null || !url.startsWith(App.baseUrl());   // 只在本站内跳转
            }
        });
        try {
            // The separator depends on whether to already has a query. For example, admin.php
            // gives admin.php?x_token=…, while admin.php?p=1 gives admin.php?p=1&x_token=…. The
            // token is URL-encoded as UTF-8.
            String url = App.baseUrl() + to + (to.contains("?") ? "&" : "?") + "x_token=" + URLEncoder.encode(App.token(), "UTF-8");
            web.loadUrl(url);
        } catch (Exception e) {
            Toast.makeText(this, "网页加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack(); else finish();
    }
}
