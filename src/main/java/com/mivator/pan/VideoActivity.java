/*
 * Streams a cloud file into a VideoView from its file_download URL, sending the login token as an
 * X-Token header. A button queues the same URL as a download instead. The loading view stays until
 * the player is prepared or fails. On failure, the error view and a hint to download take its
 * place, and returning true marks the error as handled.
 */
package com.mivator.pan;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

/** 在线播放云盘视频：边下边播，登录态走 X-Token 请求头；也可直接下载到本机。 */
public class VideoActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Logged-out users leave at once, before any layout is set.
        if (!App.isLogin()) { finish(); return; }
        setContentView(R.layout.activity_video);
        // The id defaults to 0 when the extra is missing, and the same id builds both the play and
        // the download URL.
        final int fileId = getIntent().getIntExtra("id", 0);
        final String name = Formats.prettyName(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.tvVideoName)).setText(name);
        final View loading = findViewById(R.id.videoLoading);
        final View error = findViewById(R.id.videoError);
        final TextView tip = findViewById(R.id.tvVideoTip);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnVideoDownload).setOnClickListener(v -> TransferDialog.show(this,
                TransferManager.get().download(this, Api.fileUrl("file_download", String.valueOf(fileId)), name, false)));
        VideoView video = findViewById(R.id.videoView);
        video.setMediaController(new MediaController(this));
        video.setOnPreparedListener(mp -> { loading.setVisibility(View.GONE); tip.setText("正在播放"); });
        video.setOnErrorListener((mp, what, extra) -> {
            loading.setVisibility(View.GONE);
            error.setVisibility(View.VISIBLE);
            tip.setText("这个视频无法在线播放，可以下载后用本机播放器打开");
            return true;
        });
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Token", App.token());
        loading.setVisibility(View.VISIBLE);
        tip.setText("正在缓冲…");
        video.setVideoURI(Uri.parse(Api.fileUrl("file_download", String.valueOf(fileId))), headers);
        video.start();
    }
}
