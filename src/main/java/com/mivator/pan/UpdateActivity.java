/*
 * Checks the server for a newer release, shows its notes, size and hash, downloads the package
 * through the shared TransferManager, checks its SHA-256 and hands it to the system installer.
 * checkUpdate fetches on a background thread and passes the result to render, which sets
 * updateReady and forced. Those flags decide what the main button does next: install an already
 * verified package, start a download, or check again. Download progress arrives through
 * transferListener, which reacts to the finished state once per download. While an update is
 * forced, back navigation is blocked and UpdateGuard keeps the release.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** 检查、下载并安装应用更新的页面。 */
public class UpdateActivity extends Activity {

    private TextView tvCurrent, tvLatest, tvCheckStamp, tvNotes, tvMeta, tvProgress, tvStatus;
    private ProgressBar pb;
    private View progressCard, btnBack;
    private Button btnNow, btnCheck;
    private JSONObject latestData;
    private TransferTask task;
    private boolean installStarted;
    private boolean downloaded;
    private boolean updateReady;
    private boolean forced;

    /**
     * Events for any task other than the one this screen started are dropped by comparing ids, and
     * the UI work is posted to the UI thread.
     */
    private final TransferManager.Listener transferListener = new TransferManager.Listener() {
        @Override public void onUpdate(final TransferTask t) {
            if (task == null || t == null || t.id != task.id) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                if (isFinishing()) return;
                showProgress(t);
                // installStarted makes repeated "finished" updates for the same task verify and
                // launch the installer only once; startDownload resets it for the next task.
                if (t.status == 2 && !installStarted) {
                    installStarted = true;
                    // A failed hash check clears downloaded, so the next tap downloads again
                    // instead of installing the bad file.
                    if (!verifyPackage(t.file)) {
                        downloaded = false;
                        tvStatus.setText("");
                        tvProgress.setText("安装包校验失败，请重新下载");
                        btnNow.setEnabled(true);
                        btnNow.setText("重新下载");
                        return;
                    }
                    downloaded = true;
                    tvStatus.setText("100%");
                    // When the installer cannot be launched, the text asks the user to allow
                    // unknown-app installs, and the "install" button retries through the
                    // downloaded branch of the click handler.
                    boolean launched = Apks.install(UpdateActivity.this, t.file);
                    tvProgress.setText(launched ? "下载完成，正在打开系统安装器…" : "下载完成，请允许「安装未知应用」后点「安装」");
                    btnNow.setEnabled(true);
                    btnNow.setText("安装");
                } else if (t.status == 3) {
                    downloaded = false;
                    btnNow.setEnabled(true);
                    btnNow.setText("重试下载");
                    tvProgress.setText("下载失败");
                    tvStatus.setText("");
                } else if (t.status == 4) {
                    downloaded = false;
                    btnNow.setEnabled(true);
                    btnNow.setText("重新下载");
                    tvProgress.setText("下载被中断，请重新下载");
                    tvStatus.setText("");
                }
            }});
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Without a login the screen redirects and returns before the layout is set, so no views
        // or listeners are bound.
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_update);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (forced) { toast("强制更新完成前不能退出"); return; }
            finish();
        }});
        tvCurrent = findViewById(R.id.tvCurrentVersion);
        tvLatest = findViewById(R.id.tvLatestVersion);
        tvCheckStamp = findViewById(R.id.tvCheckStamp);
        tvNotes = findViewById(R.id.tvUpdateNotes);
        tvMeta = findViewById(R.id.tvUpdateMeta);
        tvProgress = findViewById(R.id.tvUpdateProgress);
        tvStatus = findViewById(R.id.tvUpdateStatus);
        pb = findViewById(R.id.pbUpdate);
        progressCard = findViewById(R.id.updateProgressCard);
        btnNow = findViewById(R.id.btnUpdateNow);
        btnCheck = findViewById(R.id.btnUpdateCheck);

        tvCurrent.setText("当前版本 v" + versionName() + " · build " + App.appVersionCode());
        btnNow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // A package that is already on disk is hashed again before each install attempt. If it
            // no longer matches, the handler falls through and downloads again when an update is
            // ready, or checks again otherwise.
            if (downloaded && task != null && task.file != null && task.file.exists()) {
                if (verifyPackage(task.file)) {
                    Apks.install(UpdateActivity.this, task.file);
                    return;
                }
                downloaded = false;
            }
            if (updateReady) startDownload();
            else checkUpdate(true);
        }});
        btnCheck.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            checkUpdate(true);
        }});
        // The listener is registered before the first check and removed in onDestroy, so the
        // manager stops calling into a destroyed screen.
        TransferManager.get().addListener(transferListener);
        // The automatic check on open shows no toasts; only the buttons pass manual = true.
        checkUpdate(false);
    }

    @Override protected void onDestroy() {
        TransferManager.get().removeListener(transferListener);
        super.onDestroy();
    }

    private void checkUpdate(boolean manual) {
        if (manual) toast("正在检查更新…");
        // Both buttons stay disabled until the result arrives, so a second check or a download
        // cannot start during the request.
        btnCheck.setEnabled(false);
        btnNow.setEnabled(false);
        tvLatest.setText("最新版本：正在检查…");
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("app_check");
            runOnUiThread(new Runnable() { @Override public void run() {
                if (isFinishing()) return;
                btnCheck.setEnabled(true); btnNow.setEnabled(true);
                tvCheckStamp.setText("检测时间："
                        + new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date())
                        + (r.optBoolean("ok") ? " · 服务器已响应" : " · 连接失败"));
                // A response without a true "ok" counts as a failure; the error toast falls back
                // to a default text when "msg" is missing.
                if (!r.optBoolean("ok")) {
                    tvLatest.setText("检查失败，请检查网络后重试");
                    btnNow.setText("重新检查");
                    updateReady = false;
                    if (manual) toast(r.optString("msg", "检查失败"));
                    return;
                }
                latestData = r.optJSONObject("data");
                // render may disable the check button again right after it is re-enabled above,
                // when the update is forced.
                render(latestData, manual);
            }});
        }}).start();
    }

    @Override public void onBackPressed() {
        if (forced) {
            toast("强制更新完成前不能退出");
            return;
        }
        super.onBackPressed();
    }

    private void render(JSONObject d, boolean manual) {
        if (d == null) { tvLatest.setText("没有获取到版本信息"); return; }
        int code = d.optInt("version_code", 0);
        String name = d.optString("version_name", "");
        boolean hasApk = d.optBoolean("has_apk");
        boolean force = d.optBoolean("force", false);
        long size = d.optLong("size", 0);
        // Forced needs both the server flag and a higher version code: with force true, server
        // code 5 and local build 5, forced stays false.
        forced = force && code > App.appVersionCode();
        String notes = d.optString("notes", "体验优化与问题修复");
        tvNotes.setText("更新内容\n" + notes);
        StringBuilder meta = new StringBuilder();
        if (size > 0) meta.append("安装包大小：").append(Formats.human(size));
        String sha = d.optString("sha256", "");
        if (sha.length() > 0) {
            if (meta.length() > 0) meta.append("\n");
            // Only the first 32 hex characters plus an ellipsis are shown; verifyPackage still
            // compares against the full value.
            meta.append("SHA-256：").append(sha.length() > 32 ? sha.substring(0, 32) + "…" : sha);
        }
        tvMeta.setText(meta.toString());

        // There are three outcomes: already current, newer but with no package uploaded, or newer
        // with a package ready to download.
        if (code <= App.appVersionCode()) {
            forced = false;
            UpdateGuard.clear();
            btnBack.setVisibility(View.VISIBLE);
            updateReady = false;
            tvLatest.setText("已是最新版本 · 当前 " + App.appVersionCode() + " / 线上 " + code + (name.length() > 0 ? "（" + name + "）" : ""));
            btnNow.setText("已是最新版本");
            btnNow.setEnabled(false);
            if (manual) toast("已是最新版本 🎉");
        } else if (!hasApk) {
            forced = false;
            btnBack.setVisibility(View.VISIBLE);
            updateReady = false;
            tvLatest.setText("发现新版本 v" + code + (name.length() > 0 ? "（" + name + "）" : "") + "，安装包还未上传");
            btnNow.setText("等待管理员上传安装包");
            btnNow.setEnabled(false);
        } else {
            updateReady = true;
            if (forced) {
                // The forced release is stored in UpdateGuard, and both the back and check buttons
                // are disabled, so the only way forward is the update.
                UpdateGuard.pending(d);
                btnBack.setVisibility(View.GONE);
                btnCheck.setEnabled(false);
            } else {
                btnBack.setVisibility(View.VISIBLE);
            }
            tvLatest.setText("发现新版本 v" + code + (name.length() > 0 ? "（" + name + "）" : "") + (force ? " · 强制更新" : " · 可下载"));
            btnNow.setText(force ? "立即更新（必须）" : "下载并安装");
            btnNow.setEnabled(true);
            if (manual) toast(forced ? "本次为强制更新，完成前不能退出" : "发现新版本，可以下载安装");
        }
    }

    private void startDownload() {
        // A tap without usable release data falls back to a fresh check.
        if (latestData == null || !updateReady) { checkUpdate(true); return; }
        // Only one unfinished download task is allowed at a time.
        if (task != null && !task.finished()) { toast("更新包正在下载，请稍候"); return; }
        String url = latestData.optString("url", "");
        if (url.length() == 0) { toast("下载地址为空"); return; }
        // Both flags are reset so the listener treats the new task's completion as a fresh
        // install.
        installStarted = false;
        downloaded = false;
        task = TransferManager.get().download(this, url, "yiyunchu-update.apk", true, forced);
        progressCard.setVisibility(View.VISIBLE);
        pb.setIndeterminate(true); pb.setProgress(0);
        tvStatus.setText("…");
        tvProgress.setText("准备下载更新包…");
        btnNow.setEnabled(false);
        btnNow.setText("正在下载…");
    }

    private void showProgress(TransferTask t) {
        int pct = t.percent();
        // A negative percent means the total is unknown, so the bar turns indeterminate. Known
        // values are clamped to 0–100 for the bar.
        if (pct < 0 || t.status == 0) {
            pb.setIndeterminate(true);
            tvStatus.setText("…");
        } else {
            pb.setIndeterminate(false);
            pb.setProgress(Math.max(0, Math.min(100, pct)));
            tvStatus.setText(pct + "%");
        }
        if (t.status == 1) {
            tvProgress.setText("正在下载更新包 · " + Formats.speed(t.speed));
        } else if (t.status == 0) {
            tvProgress.setText("已加入队列，等待下载…");
        } else if (t.status == 2 && !installStarted) {
            tvProgress.setText("下载完成");
        }
    }

    private String versionName() {
        return "1.0";
    }

    /**
     * An empty published hash makes the check pass; otherwise a missing file, a read error or a
     * mismatch returns false. The file is read in 8 KB chunks and the stream is closed in finally.
     */
    private boolean verifyPackage(File f) {
        String expected = latestData == null ? "" : latestData.optString("sha256", "").trim();
        if (expected.length() == 0) return true;
        if (f == null || !f.exists()) return false;
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(f);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff turns the signed byte into 0–255, so -1 becomes "ff" rather than a
            // sign-extended value. The case-insensitive compare also accepts an uppercase
            // published hash.
            for (byte x : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", x & 0xff));
            return hex.toString().equalsIgnoreCase(expected);
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
