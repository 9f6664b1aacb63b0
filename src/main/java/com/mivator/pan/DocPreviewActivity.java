/*
 * Shows one file's server-side preview page in a WebView with editing turned on, and leaves at
 * once unless the user is logged in and has an active VIP membership. The file id and name come
 * from the intent. The download button hands the file URL to TransferManager and shows a
 * TransferDialog for the task. The session token travels as the x_token query parameter, and the
 * WebView follows only links under App.baseUrl().
 */
package com.mivator.pan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

/**
 * 文档/代码在线查看编辑：WebView 打开服务端 preview.php 的可编辑页面，
 * 登录态通过 x_token 参数传递。
 */
public class DocPreviewActivity extends Activity {
    private int fileId;
    private String fileName;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // finish() is called before setContentView, and the return stops the rest of setup from
        // running.
        if (!App.isLogin()) { finish(); return; }
        if (!App.isVipActive()) {
            Toast.makeText(this, "VIP 会员可在线查看和编辑文档/代码", Toast.LENGTH_SHORT).show();
            finish(); return;
        }
        setContentView(R.layout.activity_doc_preview);
        // A missing extra gives id 0, which is still sent to the server in the preview URL.
        fileId = getIntent().getIntExtra("id", 0);
        fileName = Formats.prettyName(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.tvDocTitle)).setText(fileName);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btnDocDownload).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TransferTask t = TransferManager.get().download(DocPreviewActivity.this,
                        Api.fileUrl("file_download", String.valueOf(fileId)), fileName, false);
                TransferDialog.show(DocPreviewActivity.this, t);
            }
        });
        final WebView web = findViewById(R.id.docWeb);
        final View loading = findViewById(R.id.docLoading);
        WebSettings ws = web.getSettings();
        // JavaScript and DOM storage are enabled for the server page, and every form of zoom is
        // turned off.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(false);
        web.setBackgroundColor(0xFFF5F7FC);
        web.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the URL itself; returning true drops the
            // navigation without opening any other app.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                if (url != null && url.startsWith(App.baseUrl())) return false; // 服务器内页面放行
                return true;                                                     // 外链拦截
            }
            // Hides the spinner when any page finishes, including error pages.
            @Override public void onPageFinished(WebView v, String url) { loading.setVisibility(View.GONE); }
        });
        try {
            // URLEncoder.encode throws on a null token, which takes the catch path below: the
            // spinner is hidden and a toast is shown.
            String t = URLEncoder.encode(App.token(), "UTF-8");
            String url = App.baseUrl() + "preview.php?id=" + fileId + "&edit=1&x_token=" + t;
            loading.setVisibility(View.VISIBLE);
            web.loadUrl(url);
        } catch (Exception e) {
            loading.setVisibility(View.GONE);
            Toast.makeText(this, "预览加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the screen directly instead of stepping back through the WebView's history.
     */
    @Override public void onBackPressed() { finish(); }
}
