/*
 * Lets a logged-in VIP user queue a download link for the server, then lists, starts and deletes
 * those jobs. Each server call runs on a new background thread through Api.call, and its reply is
 * handled on the UI thread through runOnUiThread. load rebuilds the whole job list from the
 * vip_offline_list reply. addJob calls load again only on success, while runJob and deleteJob call
 * it after any reply, so the list refreshes after each action. The busy flag is shared between the
 * add click handler and its reply callback, and blocks a second add while one is in flight.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/** VIP 离线下载：填链接排队，服务器后台下载，完成后存入网盘。 */
public class OfflineActivity extends Activity {
    private EditText etUrl, etName;
    private TextView btnAdd, tvStatus, tvCount;
    private LinearLayout listJobs;
    /**
     * Set when an add request starts and cleared in its UI-thread callback; addJob returns early
     * while it is true, so a second tap does not queue the link again.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The guards run in order, so the VIP check applies only to signed-in users; each guard
        // finishes the activity and returns before setContentView, so none of the view fields are
        // set.
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        if (!App.isVipActive()) { Toast.makeText(this, "离线下载是 VIP 功能，开通后使用", Toast.LENGTH_SHORT).show(); startActivity(new Intent(this, VipActivity.class)); finish(); return; }
        setContentView(R.layout.activity_offline);
        etUrl = findViewById(R.id.etUrl); etName = findViewById(R.id.etName);
        btnAdd = findViewById(R.id.btnAdd);
        tvStatus = findViewById(R.id.tvStatus); tvCount = findViewById(R.id.tvCount);
        listJobs = findViewById(R.id.listJobs);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        btnAdd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { addJob(); } });
        // Fetches the job list at once so existing jobs appear when the screen opens.
        load();
    }

    private void addJob() {
        if (busy) return;
        final String url = etUrl.getText().toString().trim();
        if (!(url.startsWith("http://") || url.startsWith("https://")) || url.length() < 12) {
            Toast.makeText(this, "请填写完整的 http/https 链接", Toast.LENGTH_SHORT).show(); return;
        }
        // Dims the button while the request runs; the callback restores it whatever the outcome.
        busy = true; btnAdd.setAlpha(0.5f);
        // The name is optional here; an empty string is sent as is.
        final String name = etName.getText().toString().trim();
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.call("vip_offline_add", "url", url, "name", name);
                runOnUiThread(new Runnable() {
                    public void run() {
                        busy = false; btnAdd.setAlpha(1f);
                        // The server's msg is shown on both success and failure; the fallback text
                        // is used only when the reply has no msg.
                        Toast.makeText(OfflineActivity.this, r.optString("msg", "已加入队列"), Toast.LENGTH_SHORT).show();
                        // The inputs are cleared and the list reloaded only on ok, so a rejected
                        // link stays in the field for editing.
                        if (r.optBoolean("ok")) { etUrl.setText(""); etName.setText(""); load(); }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends vip_offline_list off the UI thread, then on the UI thread replaces the rows in
     * listJobs with one card per job object in the reply.
     */
    private void load() {
        tvStatus.setText("正在读取任务…");
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.call("vip_offline_list");
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The reply can arrive after the user has left the screen; returning here
                        // keeps it from touching the views of a finishing activity.
                        if (isFinishing()) return;
                        // On failure the existing rows and count stay as they were, and only the
                        // status line shows the error.
                        if (!r.optBoolean("ok")) { tvStatus.setText(r.optString("msg", "读取失败")); return; }
                        JSONObject data = r.optJSONObject("data");
                        // A missing data object or jobs array counts as zero jobs rather than as
                        // an error.
                        JSONArray arr = data == null ? null : data.optJSONArray("jobs");
                        int n = arr == null ? 0 : arr.length();
                        tvCount.setText(n == 0 ? "0 个任务" : n + " 个任务");
                        tvStatus.setText(n == 0 ? "还没有离线任务，贴一个链接试试" : "任务会由服务器后台下载，完成后自动入库");
                        // Clearing first keeps repeated loads from stacking duplicate rows.
                        listJobs.removeAllViews();
                        for (int i = 0; i < n; i++) {
                            JSONObject j = arr.optJSONObject(i);
                            // Entries that are not objects are skipped, so fewer than n rows can
                            // appear.
                            if (j != null) listJobs.addView(jobRow(j));
                        }
                    }
                });
            }
        }).start();
    }

    private View jobRow(final JSONObject j) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE); bg.setCornerRadius(Ui.dp(this,12)); bg.setStroke(Ui.dp(this,1), 0xFFE9EDF5);
        box.setBackground(bg);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2); blp.bottomMargin = Ui.dp(this,8); box.setLayoutParams(blp);

        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView tName = new TextView(this);
        tName.setText(j.optString("name", "离线文件")); tName.setTextSize(12.5f); tName.setTextColor(0xFF1F2329);
        tName.setSingleLine(true); tName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Weight 1 with zero width lets the name fill the space the badge leaves; the middle
        // ellipsis keeps both ends of a long name visible.
        top.addView(tName, new LinearLayout.LayoutParams(0, -2, 1));
        TextView tStatus = new TextView(this);
        // A missing status reads as queued, and any unrecognised value also falls into the last
        // branch and is labelled as queued.
        String st = j.optString("status", "queued"); String stText; int stColor;
        if ("running".equals(st)) { stText = "下载中"; stColor = 0xFF2F6BFF; }
        else if ("done".equals(st)) { stText = "已完成"; stColor = 0xFF237A4B; }
        else if ("failed".equals(st)) { stText = "失败"; stColor = 0xFFB33A3A; }
        else { stText = "排队中"; stColor = 0xFF8A6D1F; }
        tStatus.setText(stText); tStatus.setTextSize(10.5f); tStatus.setTextColor(stColor);
        tStatus.setGravity(Gravity.CENTER); tStatus.setPadding(Ui.dp(this,8), Ui.dp(this,4), Ui.dp(this,8), Ui.dp(this,4));
        GradientDrawable sp = new GradientDrawable();
        sp.setColor(0xFFF5F7FB); sp.setCornerRadius(Ui.dp(this,6)); tStatus.setBackground(sp);
        top.addView(tStatus); box.addView(top);

        TextView tUrl = new TextView(this);
        long sz = j.optLong("size", 0);
        // Joins the shortened URL, a human-readable size when size is positive, and the server's
        // error text when present, separated by dots; a job with size 0 and no error shows only
        // the host and path.
        String info = shortUrl(j.optString("url", "")) + (sz > 0 ? " · " + Formats.human(sz) : "") + (j.optString("error", "").length() > 0 ? " · " + j.optString("error", "") : "");
        tUrl.setText(info);
        tUrl.setTextSize(9.5f); tUrl.setTextColor(0xFF9AA1AE); tUrl.setSingleLine(true); tUrl.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tUrl.setPadding(0, Ui.dp(this,4), 0, Ui.dp(this,6)); box.addView(tUrl);

        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL);
        // These branches test the raw status string, so an unrecognised value that was labelled as
        // queued gets no start button, only delete.
        if ("queued".equals(st) || "failed".equals(st)) {
            TextView run = pill("开始下载", 0xFF2F6BFF, 0xFFEFF4FF);
            // A failed job is retried through the same call that starts a queued one; the id falls
            // back to 0 if the reply lacks it.
            run.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { runJob(j.optInt("id"), j.optString("name", "文件")); } });
            actions.addView(run);
        } else if ("done".equals(st)) {
            actions.addView(pill("已存入网盘", 0xFF237A4B, 0xFFEAF7EF));
        } else if ("running".equals(st)) {
            actions.addView(pill("服务器下载中…", 0xFF8A6D1F, 0xFFFFF7E6));
        }
        TextView del = pill("删除任务", 0xFFB45309, 0xFFFFF7E6);
        // Delete is offered for every status, including running jobs.
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { deleteJob(j.optInt("id")); } });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2); dlp.leftMargin = Ui.dp(this,7);
        actions.addView(del, dlp);
        box.addView(actions);
        return box;
    }

    /**
     * Shows a spinner that cannot be cancelled while vip_offline_run is pending, then shows the
     * server's message and reloads the list whether the run succeeded or not.
     */
    private void runJob(final int id, final String name) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("服务器正在下载「" + name + "」…"); pd.setCancelable(false); pd.show();
        new Thread(new Runnable() {
            public void run() {
                final JSONObject r = Api.call("vip_offline_run", "id", String.valueOf(id));
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pd.isShowing()) pd.dismiss();
                        Toast.makeText(OfflineActivity.this, r.optString("msg", "任务结束"), Toast.LENGTH_LONG).show();
                        load();
                    }
                });
            }
        }).start();
    }

    /**
     * Asks for confirmation first; only the positive button sends vip_offline_delete, and the list
     * is reloaded after any reply.
     */
    private void deleteJob(final int id) {
        new GlassDialog.Builder(this)
                .setTitle("删除离线任务").setMessage("只删除任务记录，已下载完成的文件仍保留在网盘。")
                .setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) {
                        new Thread(new Runnable() {
                            public void run() {
                                final JSONObject r = Api.call("vip_offline_delete", "id", String.valueOf(id));
                                runOnUiThread(new Runnable() {
                                    public void run() { Toast.makeText(OfflineActivity.this, r.optString("msg", "已删除"), Toast.LENGTH_SHORT).show(); load(); }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Builds a rounded, padded label that serves both as a plain badge and as a button; callers
     * attach any click listener themselves.
     */
    private TextView pill(String text, int textColor, int bgColor) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(11f); t.setTextColor(textColor); t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this,11), Ui.dp(this,7), Ui.dp(this,11), Ui.dp(this,7));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor); bg.setCornerRadius(Ui.dp(this,8)); t.setBackground(bg);
        return t;
    }

    /** 链接缩短显示，别把整串长链糊脸上 */
    private String shortUrl(String u) {
        // Keeps only host and path, dropping the scheme, query and fragment; a path over 40
        // characters becomes its first 37 plus an ellipsis. Strings that URI cannot parse, or that
        // have no host, come back unchanged.
        try {
            URI uri = new URI(u); String host = uri.getHost(); String path = uri.getPath();
            if (host == null) return u;
            if (path != null && path.length() > 40) path = path.substring(0, 37) + "…";
            return host + (path == null ? "" : path);
        } catch (Exception e) { return u; }
    }
}
