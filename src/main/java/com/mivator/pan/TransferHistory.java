/*
 * Reports each finished transfer to the server's transfer log at most once, and wraps the history
 * list and clear calls. logIfNeeded marks the task as logged before sending, then records the
 * returned id in remoteId.
 */
package com.mivator.pan;

import org.json.JSONObject;

public final class TransferHistory {
    private TransferHistory() {}

    public static void logIfNeeded(final TransferTask task) {
        if (task == null || !task.finished() || task.historyLogged || task.fromHistory) return;
        // Returning here leaves historyLogged false, so a later call made while logged in can
        // still log the task.
        if (!App.isLogin()) return;
        // Finished uploads that already have a remote record are not logged again
        if (task.dir == 1 && task.status == 2 && task.remoteId > 0) {
            task.historyLogged = true;
            return;
        }
        // The flag is set on the calling thread before the request starts, so repeated calls do
        // not post twice. A failed request is not retried.
        task.historyLogged = true;
        final String dir = task.dir == 1 ? "up" : "down";
        final String status = task.status == 2 ? "done" : (task.status == 4 ? "canceled" : "failed");
        final String msg = task.error == null ? "" : task.error;
        final long created = task.createdAt > 0 ? task.createdAt : System.currentTimeMillis();
        new Thread(new Runnable() { @Override public void run() {
            try {
                // created_at is sent in seconds; a task without createdAt uses the current time.
                JSONObject r = Api.call("transfer_log_add", "dir", dir, "name", task.name == null ? "" : task.name,
                        "size", String.valueOf(task.total > 0 ? task.total : task.done), "status", status, "message", msg,
                        "created_at", String.valueOf(created / 1000L), "file_id", "0");
                if (r.optBoolean("ok")) {
                    JSONObject d = r.optJSONObject("data");
                    if (d != null) task.remoteId = d.optLong("id", task.remoteId);
                }
            } catch (Exception ignored) {}
        } }).start();
    }

    public static JSONObject list(int limit) { return Api.call("transfer_history", "limit", String.valueOf(limit)); }
    public static JSONObject clear() { return Api.call("transfer_history_clear"); }
}
