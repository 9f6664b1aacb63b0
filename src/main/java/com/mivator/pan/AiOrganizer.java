/*
 * Collects file ids of finished uploads into a shared queue and sends them in batches to the
 * server action "ai_agent_run" on worker threads. Start and finish are reported to the one
 * attached Host on the main thread. onUploadDone adds ids under LOCK and re-arms a delayed flush
 * on the main Handler. flush takes a batch and sets running, and the worker later clears running
 * and re-arms the timer if ids arrived meanwhile. organizeAll runs a separate full scan guarded by
 * scanRunning, and both paths store their text with App.setAiLastResult and, on success, the data
 * with App.setAiAgentReport.
 */
package com.mivator.pan;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 自动整理
 * ------------------------------------------------------------------
 * - 每个文件上传完成（且不是历史记录）后，把它的 fileId 追加到队列。
 * - 队列延迟 1.2s 内如果还有新文件入队，会“重置计时”，把一段时间内
 *   上传完的文件合并为一次接口调用（一次最多 200 个）。
 * - 调用 api.php action=ai_agent_run，结果通过 Host 回调告知界面。
 * - 整个流程只在 App.aiAutoEnabled() 为 true 时启动。
 */
public final class AiOrganizer {

    /** 监听 AI 整理的开始与结束，回调在主线程执行 */
    public interface Host {
        void onAiStarted();
        /**
         * @param summary 展示给用户的结果文字
         * @param ok      请求是否成功
         */
        void onAiDone(String summary, boolean ok);
    }
    private AiOrganizer() {}

    /**
     * Guards PENDING, running and flushRunnable, and scheduleLocked relies on the caller already
     * holding it.
     */
    static final Object LOCK = new Object();
    /**
     * Ids waiting for a request, oldest first.
     */
    static final ArrayList<Long> PENDING = new ArrayList<>();
    /**
     * True from the moment flush takes a batch until its worker thread finishes, so at most one
     * batch request is in flight and onUploadDone does not re-arm the timer meanwhile.
     */
    static boolean running = false;
    /**
     * Set while a full scan from organizeAll is in progress, and a second call during that time
     * returns at once.
     */
    static boolean scanRunning = false;
    static Host host;
    /**
     * The pending delayed flush, kept so the next scheduleLocked can cancel it before posting a
     * new one.
     */
    private static Runnable flushRunnable;
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void attach(Host h) { host = h; }
    /**
     * Clears only if the given Host is the attached one, so a screen detaching late does not drop
     * a newer screen's Host.
     */
    public static void detach(Host h) { if (host == h) host = null; }

    /**
     * 上传完成后调用。仅当 fileId > 0 且用户开了 AI 自动整理才入队。
     */
    public static void onUploadDone(TransferTask t) {
        if (t == null || t.fileId <= 0) return;
        if (t.fromHistory) return;
        if (!App.aiAutoEnabled()) return;
        synchronized (LOCK) {
            // An id already waiting is not added twice, but an id that already went out in an
            // earlier batch can be queued again.
            if (!PENDING.contains(t.fileId)) PENDING.add(t.fileId);
            // While a batch is running no timer is armed; otherwise each new id restarts the
            // delay.
            if (!running) scheduleLocked();
        }
        // onAiStarted is posted for each accepted upload, so a Host may see several starts before
        // a single onAiDone.
        if (host != null) MAIN.post(new Runnable() {
            public void run() { if (host != null) host.onAiStarted(); }
        });
    }

    /** 触发一次全量扫描整理。 */
    public static void organizeAll() {
        if (!App.aiAutoEnabled() || scanRunning) return;
        scanRunning = true;
        if (host != null) MAIN.post(new Runnable() {
            public void run() { if (host != null) host.onAiStarted(); }
        });
        new Thread(new Runnable() {
            public void run() {
                JSONObject j = null;
                boolean ok = false;
                String summary;
                try {
                    // Same action as the batch path, but with scan=1 instead of an id list, so the
                    // server picks the files.
                    j = Api.call("ai_agent_run", "scan", "1",
                            "mode", "smart", "apply", "1");
                    ok = j != null && j.optBoolean("ok");
                } catch (Exception ignored) {}
                if (ok) {
                    JSONObject data = j.optJSONObject("data");
                    // The fallback is the response's own count, so describe gets 0 when count is
                    // missing.
                    summary = describe(data, data == null ? 0 : data.optInt("count", 0));
                } else {
                    // When the call threw or returned nothing, the network-error text is used;
                    // otherwise the server message is trimmed to 48 characters.
                    summary = "AI 整理失败：" + shorten(j == null ? "网络异常" : j.optString("msg", "服务端未返回结果"), 48);
                }
                App.setAiLastResult(summary);
                if (ok) {
                    JSONObject data = j.optJSONObject("data");
                    App.setAiAgentReport(data != null ? data.toString() : j.toString());
                }
                // Cleared before the callback is posted, so a Host reacting to onAiDone can start
                // a new scan at once.
                scanRunning = false;
                final boolean fOk = ok;
                MAIN.post(new Runnable() {
                    public void run() { if (host != null) host.onAiDone(summary, fOk); }
                });
            }
        }, "AiOrganizerScan").start();
    }

    // -- 队列调度（必须持有 LOCK） ----------------------------------
    static void scheduleLocked() {
        // Cancelling the earlier runnable is what makes each new id restart the 1.2 s wait instead
        // of adding a second flush.
        if (flushRunnable != null) MAIN.removeCallbacks(flushRunnable);
        flushRunnable = new Runnable() {
            public void run() { flush(); }
        };
        MAIN.postDelayed(flushRunnable, 1200);
    }

    private static void flush() {
        final List<Long> batch;
        synchronized (LOCK) {
            // Covers a timer that fires while a batch is still running or after the queue was
            // cleared.
            if (running || PENDING.isEmpty()) return;
            batch = new ArrayList<>();
            int n = Math.min(200, PENDING.size());
            // The oldest ids go first; with 250 queued, 200 are sent now and 50 wait for the next
            // round.
            for (int i = 0; i < n; i++) batch.add(PENDING.remove(0));
            running = true;
        }
        // The setting is checked again after dequeuing. If it was switched off during the delay,
        // the batch and the rest of the queue are dropped without a request, and the screen that
        // saw onAiStarted still gets its onAiDone (flush runs on the main thread).
        if (!App.aiAutoEnabled()) {
            synchronized (LOCK) { running = false; PENDING.clear(); }
            if (host != null) host.onAiDone("自动整理已关闭，本次未整理", false);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                JSONObject j = null;
                boolean ok = false;
                String summary;
                try {
                    j = Api.call("ai_agent_run",
                            "ids", joinIds(batch),
                            "mode", "smart", "apply", "1");
                    ok = j != null && j.optBoolean("ok");
                } catch (Exception ignored) {}
                if (ok) {
                    // Falls back to the batch size when data has no count; with 3 ids and no count
                    // or moved, the text reports 3 files moved.
                    summary = describe(j.optJSONObject("data"), batch.size());
                } else {
                    summary = "AI 整理失败：" + shorten(j == null ? "网络异常" : j.optString("msg", "服务端未返回结果"), 48);
                }
                App.setAiLastResult(summary);
                if (ok) {
                    JSONObject data = j.optJSONObject("data");
                    App.setAiAgentReport(data != null ? data.toString() : j.toString());
                }
                synchronized (LOCK) {
                    running = false;
                    // Ids that arrived during the request get a fresh 1.2 s delay, but if the
                    // setting was turned off meanwhile they are dropped.
                    if (!PENDING.isEmpty() && App.aiAutoEnabled()) {
                        scheduleLocked();
                    } else if (!PENDING.isEmpty()) {
                        PENDING.clear();
                    }
                }
                final boolean fOk = ok;
                MAIN.post(new Runnable() {
                    public void run() { if (host != null) host.onAiDone(summary, fOk); }
                });
            }
        }, "AiOrganizer").start();
    }

    /**
     * 把服务端结果转成人读文字：count 或 moved 为 0 时只报“已完成检查”
     * 或 agent.summary；只有 moved>0 才报归类数量。
     */
    static String describe(JSONObject data, int fallbackCount) {
        if (data == null) return "AI 已完成检查";
        int count = data.optInt("count", fallbackCount);
        // moved defaults to count, so a response with count 5 and no moved reports 5 moved files.
        int moved = data.optInt("moved", count);
        JSONObject agent = data.optJSONObject("agent");
        String summary = agent == null ? "" : agent.optString("summary", "");
        if (count <= 0) {
            return summary.length() > 0 ? "AI 智能体：" + summary : "AI 智能体已完成检查，没有需要归类的文件";
        }
        if (moved <= 0) {
            return summary.length() > 0 ? "AI 智能体：" + summary : "AI 智能体已完成检查，文件已经在合适分类";
        }
        StringBuilder s = new StringBuilder();
        JSONArray folders = data.optJSONArray("folders");
        if (folders != null) {
            // Only the first four entries are looked at, and entries without a name or with a zero
            // count are skipped but still use up one of the four.
            for (int i = 0; i < folders.length() && i < 4; i++) {
                JSONObject folder = folders.optJSONObject(i);
                if (folder == null) continue;
                String name = folder.optString("name", "");
                int fileCount = folder.optInt("count", 0);
                if (name.length() == 0 || fileCount <= 0) continue;
                if (s.length() > 0) s.append(" · ");
                s.append(name).append(" ").append(fileCount);
            }
            // The trailing marker is added whenever there are more than four entries, even if some
            // of the listed ones were skipped.
            if (folders.length() > 4) s.append(" 等");
        }
        String head = "AI 已归类 " + moved + " 个文件";
        // A non-empty agent summary takes precedence over the folder list and is trimmed to 100
        // characters.
        if (summary.length() > 0) return head + "。" + shorten(summary, 100);
        return s.length() > 0 ? head + "：" + s : head;
    }

    /**
     * Joins ids with commas, so [7, 12, 30] gives "7,12,30" and an empty list gives "".
     */
    static String joinIds(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(ids.get(i));
        }
        return sb.toString();
    }

    /**
     * Trims, then cuts at max characters and adds an ellipsis, and null becomes "". With max 48, a
     * 60-character message keeps its first 48 characters plus "…".
     */
    static String shorten(String s, int max) {
        String x = s == null ? "" : s.trim();
        if (x.length() <= max) return x;
        return x.substring(0, max) + "…";
    }
}
