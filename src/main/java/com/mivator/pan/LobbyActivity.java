/*
 * Shows the shared chat lobby as a scrolling message list, lets users send text, images or files,
 * and lets admins delete messages. onCreate paints any cached list first and then fetches the full
 * list, and a polling chain keeps the list current while the screen is resumed. Every fetch passes
 * through apply or applyAppend, which rebuild the adapter, move lastMsgId, report the newest id as
 * read and decide whether to stay at the bottom. Network calls run on plain threads and post their
 * results back through runOnUiThread, so all list and field updates happen on the UI thread. A
 * picked attachment waits in pendingFile until send() uploads it.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the App login and lobby switches, reads and writes the list cache in Db, and caps a
 * typed message at 500 characters before sending.
 */
public class LobbyActivity extends Activity {
    private MsgAdapter adapter;
    private Button btnSend;
    private EditText etMsg;
    /**
     * Attachment picked in onActivityResult; it is only uploaded when send() runs, and it is
     * cleared after a successful send.
     */
    private Uri pendingFile = null;

    /**
     * Main-thread handler that drives the polling chain; startPolling and stopPolling both clear
     * its pending pollTask first.
     */
    private Handler pollHandler = new Handler();

    /**
     * True until the first apply, so the first list shown always lands on the newest message.
     */
    private boolean firstLoad = true;
    /**
     * Whether the user is parked at the last row; it is updated when scrolling stops and decides
     * whether new rows pull the list to the bottom.
     */
    private boolean followLatest = true;
    /**
     * Set in onResume and cleared in onPause; the poll task checks it before fetching and again
     * before rescheduling.
     */
    private boolean resumed = false;
    /**
     * Counts poll rounds so that every third round (ticks 0, 3, 6…) is a full sync; onResume
     * resets it to 0 so the first poll after resuming is full.
     */
    private int pollTick = 0;
    /**
     * Lets onResume skip a refresh on the first resume, because onCreate has just started one.
     */
    private boolean resumedOnce = false;
    // 当前已知的最新消息 id，增量拉取从它之后开始
    private long lastMsgId = 0;
    /**
     * Fingerprint of the last list shown, built as "rowCount:maxId:readSum"; a silent full sync
     * with the same fingerprint skips the UI rebuild.
     */
    private String lastSignature = "";
    /**
     * Highest id already reported through lobby_read, so the same or an older id is not sent
     * twice.
     */
    private long lastReadSent = 0;

    // 轮询间隔（毫秒）
    private static final long POLL_MS = 1500;

    // ── 轮询任务：后台拉取大厅消息，有变化才刷新 UI ──
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The handler can still fire after a pause or finish; this check ends the chain, and
            // onResume starts a new one.
            if (isFinishing() || !resumed) return;

            // The request runs off the main thread, and the next round is posted only after this
            // response is handled, so at most one request is in flight and the real gap is POLL_MS
            // plus the request time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 增量拉取：有 lastMsgId 时每 3 轮做一次全量对账，其余轮次只拉新消息。
                    final long since = lastMsgId;
                    // For example, with lastMsgId 120, tick 0 fetches the latest 100 rows, while
                    // ticks 1 and 2 ask only for rows after id 120 (up to 50); a lastMsgId of 0
                    // always forces a full fetch.
                    boolean useFullSync = since <= 0 || (pollTick++ % 3 == 0);
                    final JSONObject r = useFullSync
                            ? Api.call("lobby_list", "limit", "100")
                            : Api.call("lobby_list", "since_id", String.valueOf(since), "limit", "50");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed fetch with any code other than 403 is skipped quietly, and
                            // polling continues.
                            if (r.optBoolean("ok")) {
                                JSONArray jrows = r.optJSONArray("data");
                                if (useFullSync) {
                                    // 全量结果整体替换列表并写入缓存
                                    String json = r.toString();
                                    // Passing true lets apply skip the rebuild when the
                                    // fingerprint is unchanged; the cache is still rewritten with
                                    // the same json.
                                    apply(json, true);
                                    saveCache(json);
                                } else if (jrows != null && jrows.length() > 0) {
                                    // An incremental reply with no rows changes nothing, and
                                    // applyAppend returns early on an empty array anyway.
                                    applyAppend(jrows);
                                }
                            } else if (r.optInt("code") == 403) {
                                // 大厅已被管理员关闭，直接退出
                                toast(r.optString("msg", "管理员已关闭会话大厅"));
                                finish();
                                return;
                            }
                            // Checked again here because the activity may have paused or finished
                            // while the request was running.
                            if (!isFinishing() && resumed) {
                                pollHandler.postDelayed(pollTask, POLL_MS);
                            }
                        }
                    });
                }
            }).start();
        }
    };
    // ── 大厅生命周期 ──

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Both gates run before setContentView, so a user who is not logged in, or a lobby that is
        // switched off, never builds the layout.
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        if (!App.lobbyEnabled()) {
            Toast.makeText(this, "管理员已关闭会话大厅", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_lobby);

        adapter = new MsgAdapter();
        final ListView lv = findViewById(R.id.list);
        lv.setAdapter(adapter);
        lv.setEmptyView(findViewById(R.id.tvEmpty));
        // With transcript mode, the list follows new rows added at the bottom; apply and
        // applyAppend also scroll explicitly when followLatest holds.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reading position only when scrolling has stopped keeps followLatest from
                // flickering mid-fling; being on the last row counts as following.
                if (scrollState == SCROLL_STATE_IDLE) {
                    followLatest = view.getLastVisiblePosition() >= view.getCount() - 1;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        // 根布局高度变化（如软键盘弹出）时保持停在最新消息
        final View rootView = findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Per-listener memory of the last root height; the first layout always differs from 0,
            // so it also triggers an initial scroll when following.
            private int lastHeight = 0;
            @Override
            public void onGlobalLayout() {
                int h = rootView.getHeight();
                if (h == lastHeight) return;
                lastHeight = h;
                if (followLatest) {
                    // Posted so the scroll runs after the ListView has been laid out at the new
                    // height.
                    lv.post(new Runnable() {
                        @Override
                        public void run() { scrollToBottom(lv); }
                    });
                }
            }
        });

        etMsg = findViewById(R.id.etMsg);
        btnSend = findViewById(R.id.btnSend);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { send(); }
        });

        findViewById(R.id.btnLobbyImage).setOnClickListener(new View.OnClickListener() {
            // 大厅发送关闭时不允许选图片
            public void onClick(View v) {
                // The send switch is checked again at click time, since it can change after
                // applySendState hid or showed these buttons.
                if (!App.lobbySendEnabled()) { toast("管理员已关闭大厅发送"); return; }
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 22 marks an image pick and 21 a generic file pick; onActivityResult
                // accepts both and uses the code only to choose its toast.
                startActivityForResult(Intent.createChooser(i, "选择要发到大厅的图片"), 22);
            }
        });
        findViewById(R.id.btnLobbyFile).setOnClickListener(new View.OnClickListener() {
            // 大厅发送关闭时不允许选文件
            public void onClick(View v) {
                if (!App.lobbySendEnabled()) { toast("管理员已关闭大厅发送"); return; }
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(i, "选择要发到大厅的文件"), 21);
            }
        });
        // Hides the send bar and attach buttons and shows the closed notice when lobby sending is
        // off.
        applySendState();

        ((ListView) findViewById(R.id.list)).setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                // Only a stored role of "admin" can delete; returning false for others leaves the
                // long-press unconsumed.
                final String role = App.prefs().getString("role", "user");
                if (!"admin".equals(role)) return false;
                final JSONObject jr = adapter.item(pos);
                if (jr == null) return false;
                final int mid = jr.optInt("id");
                new GlassDialog.Builder(LobbyActivity.this)
                    .setTitle("删除这条消息")
                    .setMessage(jr.optString("fname", "").length() > 0
                            ? "文件会一并清理，确定删除吗？" : "确定删除这条消息吗？")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final JSONObject r = Api.call("lobby_delete",
                                        "id", String.valueOf(mid));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            toast(r.optString("msg",
                                                r.optBoolean("ok") ? "已删除" : "删除失败"));
                                            // A successful delete reloads the full list in
                                            // non-silent mode, so a later failure of that reload
                                            // is still reported.
                                            if (r.optBoolean("ok")) refresh();
                                        }
                                    });
                                }
                            }).start();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
                return true;
            }
        });

        Api.requestStorage(this);
        // The cached list is painted synchronously before the network refresh, so the screen is
        // not empty while offline or loading.
        loadCache();
        refresh(false);
    }

    private void startPolling() {
        // Removing first keeps a second resume from starting a parallel polling chain.
        pollHandler.removeCallbacks(pollTask);
        pollHandler.postDelayed(pollTask, POLL_MS);
    }
    private void stopPolling() { pollHandler.removeCallbacks(pollTask); }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Later resumes refresh silently, so a failure while returning to the screen raises no
        // toast.
        if (resumedOnce) refresh(true);
        resumedOnce = true;
        pollTick = 0;
        startPolling();
    }

    @Override
    protected void onPause() {
        // Cleared before stopping, so a request already in flight does not re-post the task when
        // it returns.
        resumed = false;
        stopPolling();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopPolling();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes share this path; a cancelled picker or an empty result leaves any
        // earlier selection as it was.
        if ((requestCode == 21 || requestCode == 22) && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Sending may have been switched off while the picker was open, so the pick is
            // dropped.
            if (!App.lobbySendEnabled()) { toast("管理员已关闭大厅发送"); return; }
            pendingFile = data.getData();
            String mime = null;
            // A content provider may throw or return no type; both cases fall back to the file
            // hint.
            try { mime = getContentResolver().getType(pendingFile); } catch (Exception e2) {}
            etMsg.setHint(mime != null && mime.startsWith("image/") ? "给图片说点什么（可不填）" : "给文件说点什么（可不填）");
            toast(requestCode == 22 ? "已选图片，点「发送」上传到大厅" : "已选文件，点「发送」上传到大厅");
        }
    }

    private String cacheKey() {
        // Scoped by username, so each account on the device keeps its own cached lobby, for
        // example "u:<name>|lobby".
        return "u:" + App.prefs().getString("username", "") + "|lobby";
    }

    private void loadCache() {
        String json = Db.get(cacheKey());
        // Uses non-silent apply, so cached content always replaces the list and sets lastSignature
        // and lastMsgId for later polls.
        if (json != null) apply(json);
    }

    private void saveCache(final String json) {
        // The database write is moved off the UI thread; the json string is captured so later list
        // changes don't affect what gets written.
        new Thread(new Runnable() { public void run() { Db.put(cacheKey(), json); } }).start();
    }

    private void refresh(final boolean silent) { new Thread(new Runnable() { @Override public void run() {
        // 拉取完整消息列表
        final JSONObject r = Api.call("lobby_list");
        runOnUiThread(new Runnable() { @Override public void run() {
            if (r.optBoolean("ok")) {
                String json = r.toString();
                // Non-silent apply always rebuilds, even when the fingerprint matches the one
                // already shown.
                apply(json);
                saveCache(json);
            } else if (r.optInt("code") == 403) {
                toast(r.optString("msg", "管理员已关闭会话大厅"));
                finish();
                return;
            } else if (!silent) {
                // 非静默刷新失败时提示：无缓存报错，有缓存提示离线
                if (Db.get(cacheKey()) == null) toast(r.optString("msg", "加载失败"));
                else toast("当前离线，显示缓存消息");
            }
        } });
    } }).start(); }

    private void refresh() { refresh(false); }

    private void scrollToBottom(final ListView lv) {
        // Skips an empty list, where count - 1 would be -1.
        if (lv == null || adapter.getCount() == 0) return;
        // Selects the last row now, then again after queued layout work, so the last row stays
        // selected once new rows have been measured.
        lv.setSelection(adapter.getCount() - 1);
        lv.post(new Runnable() {
            @Override public void run() {
                if (!isFinishing()) lv.setSelection(adapter.getCount() - 1);
            }
        });
    }

    private void apply(String json) {
        apply(json, false);
    }

    private void apply(String json, boolean silenceRefresh) {
        try {
            JSONObject r = new JSONObject(json);
            JSONArray jrows = r.optJSONArray("data");
            // A reply with no data array is treated as an empty list, which clears the adapter.
            if (jrows == null) jrows = new JSONArray();

            // The largest id is taken over all rows, so the order rows arrive in does not matter.
            long maxId = 0;
            for (int i = 0; i < jrows.length(); i++) {
                JSONObject jr = jrows.optJSONObject(i);
                if (jr != null) maxId = Math.max(maxId, jr.optLong("id"));
            }
            // 签名包含总已读人数，内容没变时不刷新 UI
            long readSig = 0;
            for (int i = 0; i < jrows.length(); i++) {
                JSONObject jr = jrows.optJSONObject(i);
                if (jr != null) readSig += jr.optInt("read_count", 0);
            }
            String signature = jrows.length() + ":" + maxId + ":" + readSig;
            if (silenceRefresh && signature.equals(lastSignature)) {
                // Even when nothing changed, the newest id is still reported as read;
                // markReadServer drops it if it was already sent.
                if (maxId > 0) {
                    App.markLobbyRead(maxId);
                    markReadServer(maxId);
                }
                return;
            }
            lastSignature = signature;
            lastMsgId = maxId;

            final ListView lv = findViewById(R.id.list);
            // Measured before replace, because positions change once the new rows are in; being on
            // the last row counts as following even if followLatest was cleared.
            boolean shouldScroll = firstLoad || followLatest || lv.getLastVisiblePosition() >= lv.getCount() - 1;
            // Position and pixel offset of the top row, used to restore the view exactly when the
            // user is reading older messages.
            final int keepFirst = lv.getFirstVisiblePosition();
            View first = lv.getChildAt(0);
            final int keepTop = first == null ? 0 : first.getTop();
            adapter.replace(jrows);
            if (maxId > 0) {
                App.markLobbyRead(maxId);
                markReadServer(maxId);
            }
            firstLoad = false;
            // Posted so scrolling or restoring happens after the list has laid out the replaced
            // rows.
            lv.post(new Runnable() {
                @Override public void run() {
                    if (shouldScroll) {
                        followLatest = true;
                        scrollToBottom(lv);
                    } else {
                        lv.setSelectionFromTop(keepFirst, keepTop);
                    }
                }
            });
        } catch (Exception e) {}
    }

    private void applyAppend(JSONArray jrows) {
        if (jrows == null || jrows.length() == 0) return;
        final ListView lv = findViewById(R.id.list);
        // The follow decision is made before the rows change, as in apply.
        boolean shouldScroll = followLatest || lv.getLastVisiblePosition() >= lv.getCount() - 1;
        JSONArray merged = new JSONArray();
        // Ids seen so far; an id of 0 or below is never treated as a duplicate, so such rows are
        // always appended.
        HashSet<Long> seen = new HashSet<Long>();
        JSONArray old = adapter.rows;
        for (int i = 0; i < old.length(); i++) {
            JSONObject jr = old.optJSONObject(i);
            if (jr == null) continue;
            long id = jr.optLong("id", 0);
            if (id > 0) seen.add(id);
            merged.put(jr);
        }
        // Starts from lastMsgId so the returned max never goes below what was already known.
        long maxId = lastMsgId;
        for (int i = 0; i < jrows.length(); i++) {
            JSONObject jr = jrows.optJSONObject(i);
            if (jr == null) continue;
            long id = jr.optLong("id", 0);
            // For example, old ids 1–5 and incoming 5, 6 give merged ids 1–6 and maxId 6, with the
            // repeated 5 dropped.
            if (id > 0 && seen.contains(id)) continue;
            if (id > 0) seen.add(id);
            merged.put(jr);
            if (id > maxId) maxId = id;
        }
        // No new rows and no higher id means no rebuild, no read report and no cache write.
        if (merged.length() == old.length() && maxId == lastMsgId) return;
        adapter.replace(merged);
        lastMsgId = maxId;
        if (maxId > 0) {
            App.markLobbyRead(maxId);
            markReadServer(maxId);
        }
        if (shouldScroll) {
            followLatest = true;
            lv.post(new Runnable() { @Override public void run() { if (!isFinishing()) scrollToBottom(lv); } });
        }
        // Unlike the full-sync path, the merged list is cached from adapter rows, since the server
        // reply held only the new rows.
        saveMergedCache();
    }

    private void saveMergedCache() {
        try {
            JSONObject r = new JSONObject();
            // Wrapped in the same ok/data shape as a server reply, so loadCache can feed it back
            // into apply.
            r.put("ok", true);
            r.put("data", adapter.rows);
            final String json = r.toString();
            new Thread(new Runnable() { public void run() { Db.put(cacheKey(), json); } }).start();
        } catch (Exception ignored) {}
    }

    private void markReadServer(final long id) {
        // Ids only move forward: after 40 is sent, another 40 or a 39 is ignored and 41 goes out;
        // lastReadSent is set before the request, so a failed call is not retried for the same id.
        if (id <= 0 || id <= lastReadSent) return;
        lastReadSent = id;
        new Thread(new Runnable() {
            @Override
            public void run() { Api.call("lobby_read", "last_id", String.valueOf(id)); }
        }).start();
    }

    private void applySendState() {
        boolean on = App.lobbySendEnabled();
        View bar = findViewById(R.id.sendBar);
        View closed = findViewById(R.id.tvSendClosed);
        View imgBtn = findViewById(R.id.btnLobbyImage);
        View fileBtn = findViewById(R.id.btnLobbyFile);
        // Each view is null-checked, so a layout without one of these ids just skips it.
        if (bar != null) bar.setVisibility(on ? View.VISIBLE : View.GONE);
        if (closed != null) closed.setVisibility(on ? View.GONE : View.VISIBLE);
        if (imgBtn != null) imgBtn.setVisibility(on ? View.VISIBLE : View.GONE);
        if (fileBtn != null) fileBtn.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void send() {
        // Re-reads the switch at send time and refreshes the bar, since the admin setting may have
        // changed since the screen opened.
        if (!App.lobbySendEnabled()) { toast("管理员已关闭大厅发送"); applySendState(); return; }
        final String content = etMsg.getText().toString().trim();
        final Uri fu = pendingFile;
        // An empty message is allowed only when an attachment is pending.
        if (content.length() == 0 && fu == null) { toast("说点什么再发吧"); return; }
        // The limit counts Java chars of the trimmed text, not bytes.
        if (content.length() > 500) { toast("消息最多 500 个字"); return; }
        btnSend.setText("发送中…");
        // Inputs stay disabled until resetSend runs in one of the result callbacks below.
        btnSend.setEnabled(false);
        etMsg.setEnabled(false);
        if (fu != null) {
            // With an attachment, the trimmed text travels as the content field of lobby_upload,
            // and no separate lobby_send is made.
            final TransferTask t = TransferManager.get().upload(this, fu, "lobby_upload",
                "content", content);
            TransferManager.Listener l = new TransferManager.Listener() {
                @Override public void onUpdate(final TransferTask task) {
                    // The manager reports every task to every listener; only the final update for
                    // this task goes on, and the listener then removes itself so it runs once.
                    if (task == null || task.id != t.id || !task.finished()) return;
                    TransferManager.get().removeListener(this);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        resetSend();
                        // 状态 2 为成功，3 为失败
                        if (task.status == 2) {
                            etMsg.setText("");
                            etMsg.setHint("说点什么…");
                            pendingFile = null;
                            followLatest = true;
                            refresh();
                        } else if (task.status == 3) {
                            toast(task.error.length() > 0 ? task.error : "发送失败");
                        }
                    } });
                }
            };
            TransferManager.get().addListener(l);
            // upload() may refuse the file at once; that task has already finished before the listener was attached.
            if (t.finished()) l.onUpdate(t);
            // Shows transfer progress; the result is still handled by the listener above.
            TransferDialog.show(this, t);
            return;
        }
        new Thread(new Runnable() { @Override public void run() {
            // Text-only path: a plain request on a background thread, with the server message
            // preferred for the toast.
            final JSONObject r = Api.call("lobby_send", "content", content);
            runOnUiThread(new Runnable() { @Override public void run() {
                resetSend();
                toast(r.optString("msg", r.optBoolean("ok") ? "已发送" : "发送失败"));
                // On success, the pending attachment is cleared and followLatest set, so the
                // refreshed list jumps to the new message.
                if (r.optBoolean("ok")) { etMsg.setText(""); etMsg.setHint("说点什么…"); pendingFile = null; followLatest = true; refresh(); }
            } });
        } }).start();
    }

    private void resetSend() {
        btnSend.setText("发送"); btnSend.setEnabled(true); etMsg.setEnabled(true);
    }

    // 全屏查看大厅图片
    private void showFullImage(final int mid, String name) {
        // The whole viewer is built in code as a full-screen dialog with a black frame, the
        // zoomable image, a centred spinner, a close button and a name hint.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        final ZoomImageView iv = new ZoomImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        final ProgressBar pb = new ProgressBar(this);
        // 44 dp converted to pixels by screen density; the paddings and margins below use the same
        // conversion.
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
            (int)(44 * getResources().getDisplayMetrics().density),
            (int)(44 * getResources().getDisplayMetrics().density));
        pp.gravity = Gravity.CENTER;
        root.addView(pb, pp);
        dlg.setContentView(root);
        dlg.show();

        TextView close = new TextView(this);
        close.setText("✕ 关闭"); close.setTextColor(0xFFFFFFFF); close.setTextSize(12);
        close.setGravity(Gravity.CENTER);
        close.setPadding((int)(14*getResources().getDisplayMetrics().density),
            (int)(8*getResources().getDisplayMetrics().density),
            (int)(14*getResources().getDisplayMetrics().density),
            (int)(8*getResources().getDisplayMetrics().density));
        close.setBackgroundColor(0x66000000);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); }
        });
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2);
        cp.gravity = Gravity.TOP | Gravity.RIGHT;
        cp.topMargin = (int)(12*getResources().getDisplayMetrics().density);
        cp.rightMargin = (int)(12*getResources().getDisplayMetrics().density);
        root.addView(close, cp);

        // The image bytes are cached under "lobby:"+id, so reopening the same message may skip the
        // download, depending on ContentCache.
        new Thread(new Runnable() { @Override public void run() {
            byte[] data = ContentCache.get("lobby:" + mid,
                    Api.lobbyUrl("lobby_download", String.valueOf(mid)));
            final Bitmap bmp = decodeForScreen(data);
            runOnUiThread(new Runnable() { @Override public void run() {
                // If the activity finished during the download, the dialog is dismissed rather
                // than left over a closing window.
                if (isFinishing()) { dlg.dismiss(); return; }
                pb.setVisibility(View.GONE);
                // A null bitmap covers empty data, an undecodable image and running out of memory
                // during decode.
                if (bmp == null) toast("图片加载失败，请检查网络");
                else iv.setImageBitmap(bmp);
            } });
        } }).start();

        TextView hint = new TextView(this);
        hint.setText(name + " · 双指缩放，拖动查看");
        hint.setTextColor(0xCCFFFFFF); hint.setTextSize(11);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, (int)(12*getResources().getDisplayMetrics().density), 0, 0);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-1, -2);
        hp.gravity = Gravity.BOTTOM;
        hp.bottomMargin = (int)(22*getResources().getDisplayMetrics().density);
        root.addView(hint, hp);
    }

    /**
     * Decodes image bytes at a size near the screen, and returns null instead of throwing on bad
     * or oversized input.
     */
    private Bitmap decodeForScreen(byte[] data) {
        if (data == null || data.length == 0) return null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int w = opts.outWidth, h = opts.outHeight;
            if (w <= 0 || h <= 0) return null;
            // The longer screen side is the target, so a rotated view still has enough pixels.
            int maxDim = Math.max(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            int sample = 1;
            // The sample size doubles only while both halved sides stay at least maxDim; with
            // maxDim 1920, an 8000×6000 image gets 2 (4000×3000), while 4000×3000 stays at 1
            // because 1500 falls below 1920.
            while ((w / (sample * 2)) >= maxDim && (h / (sample * 2)) >= maxDim) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // RGB_565 uses two bytes per pixel instead of four, dropping alpha to save memory.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError oom) {
            return null;
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    private String lobbyTime(String raw) {
        // The substring positions below assume timeOf yields "yyyy-MM-dd HH:mm" or longer;
        // anything shorter than 16 chars is shown as is, and null as empty.
        String time = FileAdapter.timeOf(raw);
        if (time == null || time.length() < 16) return time == null ? "" : time;
        String day = time.substring(0, 10);
        String hm = time.substring(11, 16);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Today shows only HH:mm, yesterday gets a yesterday prefix, and other days show MM-dd
        // HH:mm, taken from substring(5).
        if (day.equals(df.format(new Date()))) return hm;
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (day.equals(df.format(yesterday.getTime()))) return "昨天 " + hm;
        return day.substring(5) + " " + hm;
    }

    /**
     * The rows field is the adapter's only data; replace swaps it whole, and applyAppend reads it
     * to merge new rows.
     */
    class MsgAdapter extends BaseAdapter {
        JSONArray rows = new JSONArray();
        void replace(JSONArray r) {
            rows = r == null ? new JSONArray() : r;
            notifyDataSetChanged();
        }
        public int getCount() { return rows.length(); }
        public Object getItem(int i) { return rows.optJSONObject(i); }
        JSONObject item(int i) { return rows.optJSONObject(i); }
        /**
         * Ids are positions, not message ids; the long-click handler reads the message id from the
         * row json instead.
         */
        public long getItemId(int i) { return i; }
        @Override public View getView(int pos, View convertView, ViewGroup parent) {
            JSONObject jr = rows.optJSONObject(pos);
            // A non-object entry returns the recycled view unchanged, which may be null.
            if (jr == null) return convertView;
            final String u = jr.optString("username", "?");
            String me = App.prefs().getString("username", "");
            boolean isSelf = me != null && me.length() > 0 && me.equals(u);
            Holder h;
            // A recycled view is reused only if its holder matches the self/other layout, because
            // the two row layouts differ.
            if (convertView == null || !(convertView.getTag() instanceof Holder)
                    || ((Holder)convertView.getTag()).self != isSelf) {
                // 自己和他人的消息用不同布局，类型不符时重新创建
                convertView = LayoutInflater.from(LobbyActivity.this).inflate(isSelf ? R.layout.item_msg_self : R.layout.item_msg, parent, false);
                h = new Holder();
                h.avatarText = convertView.findViewById(R.id.tvMAvatar);
                h.avatarImage = convertView.findViewById(R.id.ivMAvatar);
                h.userView = convertView.findViewById(R.id.tvUser);
                h.timeView = convertView.findViewById(R.id.tvTime);
                h.contentView = convertView.findViewById(R.id.tvContent);
                h.fileView = convertView.findViewById(R.id.tvFile);
                h.imageView = convertView.findViewById(R.id.ivMsgImage);
                h.adminView = convertView.findViewById(R.id.tvAdmin);
                h.readView = convertView.findViewById(R.id.tvRead);
                h.self = isSelf;
                convertView.setTag(h);
            } else {
                h = (Holder)convertView.getTag();
            }

            TextView uv = h.userView;
            TextView tv = h.timeView;
            TextView cv = h.contentView;
            TextView fv = h.fileView;
            ImageView iv = h.imageView;
            // VIP status is accepted either as a JSON boolean or as the integer 1.
            boolean vipActive = jr.optBoolean("vip_active", false) || jr.optInt("vip_active", 0) == 1;
            String uname = u + (vipActive ? "  VIP" : "");
            uv.setText(uname); uv.setTextColor(isSelf ? 0xFFFFFFFF : 0xFF4C46C8);
            if (vipActive) {
                SpannableString ss = new SpannableString(uname);
                // The span covers the two spaces plus "VIP" after the name, shrinking it to 78%
                // and recolouring it.
                int start = u.length();
                int end = uname.length();
                ss.setSpan(new ForegroundColorSpan(isSelf ? 0xFFFFD36E : 0xFFB17A12),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.78f),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                uv.setText(ss);
            }
            // The fallback avatar is the first character of the name, uppercased, or "?" when the
            // name is empty.
            h.avatarText.setText(u.length() > 0 ? u.substring(0, 1).toUpperCase() : "?");
            h.avatarText.setBackgroundResource(isSelf ? R.drawable.avatar_self_bg : R.drawable.avatar_soft);
            final String avatarPath = jr.optString("avatar", "");
            if (h.avatarImage != null) {
                if (avatarPath.length() > 0) {
                    h.avatarImage.setTag("lobbyava:" + avatarPath);
                    h.avatarImage.setVisibility(View.VISIBLE);
                    h.avatarText.setVisibility(View.GONE);
                    AvatarLoader.load(h.avatarImage, avatarPath, new AvatarLoader.Callback() {
                        // 头像加载失败时退回文字头像
                        @Override public void onLoaded(boolean ok) {
                            // On failure the image is hidden and the letter avatar shown, as in
                            // the no-avatar branch.
                            if (ok) return;
                            h.avatarImage.setVisibility(View.GONE);
                            h.avatarText.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    h.avatarImage.setTag("");
                    h.avatarImage.setVisibility(View.GONE);
                    h.avatarText.setVisibility(View.VISIBLE);
                }
            }

            // 管理员发的消息显示徽章
            String role = jr.optString("role");
            h.adminView.setVisibility("admin".equals(role) ? View.VISIBLE : View.GONE);

            tv.setText(lobbyTime(jr.optString("created_at", "")));

            // 已读人数标签
            int rc = jr.optInt("read_count", 0);
            // Your own messages always show a read label, even with zero readers, while other
            // people's show one only once someone has read them.
            if (isSelf) {
                h.readView.setText(rc > 0 ? (rc + " 人已读") : "未读");
                h.readView.setVisibility(View.VISIBLE);
            } else if (rc > 0) {
                h.readView.setText(rc + " 人已读");
                h.readView.setVisibility(View.VISIBLE);
            } else {
                h.readView.setVisibility(View.GONE);
            }
            h.readView.setTextColor(isSelf ? 0xFFE8E6FF : 0xFF8D95A8);

            String content = jr.optString("content", "");
            cv.setText(content);

            String fname = Formats.prettyName(jr.optString("fname", ""));
            final int mid = jr.optInt("id");
            String fmime = jr.optString("fmime", "");
            // A message counts as an image if flagged or if its mime type starts with image/, in
            // any case.
            boolean isImg = jr.optBoolean("is_image", false)
                    || (fmime != null && fmime.toLowerCase().startsWith("image/"));
            if (isImg) {
                fv.setVisibility(View.GONE);
                iv.setVisibility(View.VISIBLE);
                String thumb = jr.optString("thumb_url", "");
                // Without a thumbnail URL, the full download URL with the encoded login token is
                // used as the thumbnail source.
                if (thumb.length() <= 0) {
                    thumb = Api.lobbyUrl("lobby_download", String.valueOf(mid))
                            + "&x_token=" + Uri.encode(App.token() != null ? App.token() : "");
                }
                String tag = "lobbyimg:" + mid + ":" + thumb;
                // The tag combines message id and URL, so a view already bound to the same image
                // is not cleared and reloaded on every rebind.
                if (!tag.equals(iv.getTag())) {
                    iv.setTag(tag);
                    iv.setImageBitmap(null);
                    ThumbLoader.load(iv, thumb);
                }
                final String showName = fname.length() > 0 ? fname : "大厅图片";
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { showFullImage(mid, showName); }
                });
            } else {
                // Image state and tag are cleared so a recycled view cannot keep an earlier
                // message's picture or skip a later load.
                iv.setVisibility(View.GONE); iv.setImageBitmap(null); iv.setTag(null);
                if (fname.length() > 0) {
                    fv.setVisibility(View.VISIBLE);
                    fv.setText("文件 · " + fname + "（点我下载）");
                    fv.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Each tap starts a new download task for the message's file and opens
                            // the progress dialog for it.
                            TransferTask dt = TransferManager.get().download(LobbyActivity.this,
                                Api.lobbyUrl("lobby_download", String.valueOf(mid)), fname, false);
                            TransferDialog.show(LobbyActivity.this, dt);
                        }
                    });
                } else fv.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the row's child views; self records which layout was inflated, so getView can
         * reject a holder of the wrong kind.
         */
        private class Holder {
            TextView avatarText;
            ImageView avatarImage;
            TextView userView;
            TextView timeView;
            TextView contentView;
            TextView fileView;
            ImageView imageView;
            TextView adminView;
            TextView readView;
            boolean self;
        }
    }
}
