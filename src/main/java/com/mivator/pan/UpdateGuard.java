/*
 * Keeps the pending forced release in static volatile fields so that other screens can check it.
 * pending() only stores forced releases newer than the installed build, and active() checks the
 * same conditions again. clear() resets both the release and the dialog flag.
 */
package com.mivator.pan;

import org.json.JSONObject;

/** 在内存中保存尚未完成的强制更新信息。 */
public final class UpdateGuard {

    private static volatile JSONObject pending;
    private static volatile boolean dialogShowing;

    private UpdateGuard() {}

    public static synchronized void pending(JSONObject release) {
        if (release == null || !release.optBoolean("force", false)) return;
        if (release.optInt("version_code", 0) <= App.appVersionCode()) return;
        try {
            // A copy made through a string round trip means later edits to the caller's object
            // don't change the stored one; if copying fails, the original reference is kept.
            pending = new JSONObject(release.toString());
        } catch (Exception e) {
            pending = release;
        }
    }

    public static JSONObject data() { return pending; }

    public static boolean active() {
        JSONObject d = pending;
        return d != null && d.optBoolean("force", false)
                && d.optInt("version_code", 0) > App.appVersionCode();
    }

    public static boolean dialogShowing() { return dialogShowing; }

    public static void dialogShowing(boolean v) { dialogShowing = v; }

    public static void clear() {
        pending = null;
        dialogShowing = false;
    }
}
