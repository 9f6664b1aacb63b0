/*
 * Holds process-wide state behind static accessors. onCreate stores the instance, the
 * SharedPreferences and a Db, and runs a one-time preference migration. It then registers bar
 * styling for each created activity, calls CrashLogs.install and flushPending, and runs
 * DownloadDir.migrate. Most other methods read or write keys in this one preference file: login,
 * member, server, transfer, traffic and AI settings. Those that use sp without a null check need
 * onCreate to have run; the lobby, recycle and AI accessors fall back to defaults when sp is null.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 极简应用级上下文：放置 SharedPreferences + 本地库 + 默认服务器地址。 */
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // The static accessors read inst and sp, so nothing that uses them may run before these
        // assignments.
        inst = this;
        sp = getSharedPreferences("xingyunpan", MODE_PRIVATE);
        db = new Db(this);
        try {
            // The flag makes this a one-time reset: download_threads is forced to 1 on the first
            // start without the flag and never again. Failures are ignored so startup continues.
            if (!sp.getBoolean("v30_speed_migrated", false)) {
                sp.edit().putInt("download_threads", 1)
                        .putBoolean("v30_speed_migrated", true).apply();
            }
        } catch (Exception ignored) { }
        setupStatusBar();
        CrashLogs.install(this);
        CrashLogs.flushPending(this);
        DownloadDir.migrate(this);
    }

    private void setupStatusBar() {
        // The callback styles each activity's system bars as it is created and records the resumed
        // activity's name for currentPage.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                UiMotion.enter(a);
                try {
                    Window w = a.getWindow();
                    // Preview and video pages count as full-screen: their bar colors are not set,
                    // and on API 23+ the light status-bar flag is cleared.
                    boolean full = a instanceof PreviewActivity || a instanceof VideoActivity;
                    boolean dark = (a.getResources().getConfiguration().uiMode
                            & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
                    if (Build.VERSION.SDK_INT >= 23) {
                        int v = w.getDecorView().getSystemUiVisibility();
                        // Dark status icons are set only on a light page that is not full-screen.
                        if (!full && !dark) v |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; else v &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        w.getDecorView().setSystemUiVisibility(v);
                        // Night mode selects the dark color, day mode the light one.
                        if (!full) w.setStatusBarColor(dark ? 0xFF0E1016 : 0xFFF4F6FB);
                        if (Build.VERSION.SDK_INT >= 26 && !full) {
                            // Visibility is read again because it was just changed above.
                            int n = w.getDecorView().getSystemUiVisibility();
                            if (dark) n &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; else n |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                            w.getDecorView().setSystemUiVisibility(n);
                            w.setNavigationBarColor(dark ? 0xFF0E1016 : 0xFFFFFFFF);
                        }
                    } else if (!full) {
                        // Below API 23 only the status-bar color is set, with its own day color,
                        // because the light status-bar flag needs API 23.
                        w.setStatusBarColor(dark ? 0xFF0E1016 : 0xFF2F5BFF);
                    }
                } catch (Exception ignored) { }
            }
            public void onActivityStarted(Activity a) { }
            // Stores the simple class name of each resumed activity. Nothing clears it on pause,
            // so it names the last resumed page.
            public void onActivityResumed(Activity a) { currentPage = a == null ? "" : a.getClass().getSimpleName(); }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    public static String currentPage() { return currentPage == null ? "" : currentPage; }

    public static App app() { return inst; }
    public static SharedPreferences prefs() { return sp; }
    /**
     * Both lobby flags default to true when unset or before prefs exist; sending also requires the
     * lobby itself to be on.
     */
    public static boolean lobbyEnabled() { return sp == null || sp.getBoolean("lobby_enabled", true); }
    public static boolean lobbySendEnabled() {
        return lobbyEnabled() && (sp == null || sp.getBoolean("lobby_send_enabled", true));
    }
    public static void saveLobbyFlags(boolean enabled, boolean sendEnabled) {
        if (sp == null) return;
        sp.edit().putBoolean("lobby_enabled", enabled)
                .putBoolean("lobby_send_enabled", sendEnabled).apply();
    }

    public static SQLiteDatabase database() { return db.getWritableDatabase(); }

    /** 服务器根地址，末尾带 /；旧域名会被改写为新域名并回存。 */
    public static String baseUrl() {
        String url = sp.getString("base_url", "");
        url = url == null ? "" : url.trim();
        if (url.length() > 0) {
            // The scheme-specific replacements run before the bare-name ones. A changed value is
            // written back before the scheme and slash are added, so later reads skip the rewrite
            // and the stored text otherwise keeps its original form.
            String fixed = url.replace("https://legacy-a.example", "https://pan.example")
                    .replace("http://legacy-a.example", "http://pan.example")
                    .replace("legacy-a.example", "pan.example")
                    .replace("legacy-b.example", "pan.example")
                    .replace("legacy-c.example", "pan.example");
            if (!fixed.equals(url)) {
                sp.edit().putString("base_url", fixed).apply();
                url = fixed;
            }
        }
        if (url.length() == 0) url = DEFAULT_BASE_URL;
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
        if (!url.endsWith("/")) url = url + "/";
        return url;
    }

    public static final String DEFAULT_BASE_URL = "https://pan.example/";
    /**
     * Unlike baseUrl, this stores the normalized form. Null or blank input returns false and
     * leaves the stored address unchanged.
     */
    public static boolean setBaseUrl(String raw) {
        if (raw == null) return false;
        String url = raw.trim();
        if (url.length() == 0) return false;
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
        if (!url.endsWith("/")) url = url + "/";
        sp.edit().putString("base_url", url).apply();
        return true;
    }

    public static String token()    { return sp.getString("token", ""); }
    /** 服务器声明的统一单文件上限（字节，0=不限）。 */
    public static long serverMaxUpload() { return sp.getLong("server_max_upload", 0); }
    /** 服务器是否开启邮箱验证码注册验证。 */
    public static boolean emailVerify() { return sp.getBoolean("server_email_verify", false); }
    /** 服务器是否允许自助注册。 */
    public static boolean allowRegister() { return sp.getBoolean("server_allow_register", true); }
    /** 当前登录用户的邮箱（未绑定则空）。用于头像地址兜底。 */
    public static String email()    { return sp.getString("email", ""); }
    /** 后台设的头像地址（自定义图片优先）。 */
    public static String avatar()   { return sp.getString("avatar", ""); }
    /** Gravatar 默认头像地址（邮箱 md5，走 cravatar.cn，d=identicon 几何占位）。无邮箱返回 ""。 */
    public static String gravatarUrl(String email) {
        if (email == null) return "";
        // Lowercasing uses Locale.US so the hash does not depend on the device language; text
        // without '@' is treated as no email.
        String e = email.trim().toLowerCase(Locale.US);
        if (e.length() == 0 || !e.contains("@")) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(e.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            // Each digest byte is masked to 0–255 and printed as two lowercase hex digits, so the
            // 16-byte MD5 becomes 32 characters; byte -1 prints ff, 10 prints 0a.
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return "https://cravatar.cn/avatar/" + sb.toString() + "?d=identicon&s=200";
        } catch (Exception ex) { return ""; }
    }

    /** 当前生效的默认头像地址：自定义 avatar 优先，否则 gravatar 兜底。 */
    public static String effectiveAvatar() {
        String a = avatar();
        // A blank custom avatar counts as unset, so the email-derived address is used instead.
        if (a != null && a.trim().length() > 0) return a.trim();
        return gravatarUrl(email());
    }
    /** QQ 群展示字符串，空=未配置。 */
    public static String qqGroup() { return sp.getString("qq_group", ""); }
    public static void saveQqGroup(String text) {
        sp.edit().putString("qq_group", text == null ? "" : text.trim()).apply();
    }
    public static void saveServerInfo(long maxUpload, int version) {
        // The short form stores email verification off and self-registration allowed.
        saveServerInfo(maxUpload, version, false, true);
    }
    public static void saveServerInfo(long maxUpload, int version, boolean emailVerify, boolean allowRegister) {
        // Zero or negative limits are stored as 0, the unlimited value.
        sp.edit().putLong("server_max_upload", maxUpload > 0 ? maxUpload : 0)
                .putInt("server_api_version", version)
                .putBoolean("server_email_verify", emailVerify)
                .putBoolean("server_allow_register", allowRegister).apply();
    }
    /** 不走回收站的开关。 */
    public static boolean noRecycle() { return sp != null && sp.getBoolean("no_recycle", false); }
    public static void setNoRecycle(boolean on) {
        if (sp != null) sp.edit().putBoolean("no_recycle", on).apply();
    }

    /** AI 自动整理授权开关（默认关）。 */
    public static boolean aiAutoEnabled() { return sp != null && sp.getBoolean("ai_auto_organize", false); }
    public static void setAiAutoEnabled(boolean on) {
        if (sp != null) sp.edit().putBoolean("ai_auto_organize", on).apply();
    }
    /** 最近一次 AI 自动整理的结果文本（空=无）。 */
    public static String aiLastResult() { return sp != null ? sp.getString("ai_last_result", "") : ""; }
    public static void setAiLastResult(String v) {
        // Saving a result also stamps ai_last_time with the current time, so aiLastTime follows
        // the latest saved result.
        if (sp != null) sp.edit().putString("ai_last_result", v == null ? "" : v)
                .putLong("ai_last_time", System.currentTimeMillis()).apply();
    }
    /** AI Agent 报告文本。 */
    public static String aiAgentReport() { return sp != null ? sp.getString("ai_agent_report", "") : ""; }
    public static void setAiAgentReport(String v) {
        if (sp != null) sp.edit().putString("ai_agent_report", v == null ? "" : v).apply();
    }
    /** 最近一次 AI 自动整理时间戳（0=从未）。 */
    public static long aiLastTime() { return sp != null ? sp.getLong("ai_last_time", 0) : 0; }
    /** 当前版本号。 */
    public static int appVersionCode() { return VERSION_CODE; }

    /* ── 累计流量统计（字节） ── */
    public static void addTraffic(int dir, long bytes) {  // dir: 1=上传，其余=下载
        // Non-positive counts are ignored. Otherwise the amount is added to the stored total: 1000
        // stored plus 500 gives 1500.
        if (bytes <= 0) return;
        String k = dir == 1 ? "traffic_up" : "traffic_down";
        sp.edit().putLong(k, sp.getLong(k, 0) + bytes).apply();
    }
    public static long trafficUp()   { return sp.getLong("traffic_up", 0); }
    public static long trafficDown() { return sp.getLong("traffic_down", 0); }

    /* ── 下载线程数 ── */
    public static int  downloadThreads()      { return 1; }
    /**
     * The value passes through DownloadEngine.normalizeThreads before it is stored.
     */
    public static void setDownloadThreads(int v) { sp.edit().putInt("download_threads", DownloadEngine.normalizeThreads(v)).apply(); }

    /* ── 会员传输数据 ── */
    public static long vipSingleLimit()       { return sp.getLong("vip_single_limit", 0); }
    /** 上传线程数，限定在 2~8，默认 8。 */
    public static int  uploadThreads()        { int v = sp.getInt("upload_threads", 8); return v < 2 ? 2 : Math.min(v, 8); }
    /**
     * Uses the same clamp as uploadThreads: a stored 1 reads as 2, 12 as 8, and 5 stays 5.
     */
    public static int  vipUploadThreads()     { int v = sp.getInt("vip_upload_threads", 8); return v < 2 ? 2 : Math.min(v, 8); }
    public static int  vipDownloadThreads()   { return 1; }
    /** 缓存中转节点（JSON 数组）和上传线程上限。 */
    public static void saveVipTransfer(JSONObject me) {
        if (me == null) return;
        // Missing nodes are stored as an empty JSON array so transferNode always has text to
        // parse. The download thread count is saved as 1 whatever the server sends, and the save
        // time is recorded.
        JSONArray nodes = me.optJSONArray("nodes");
        sp.edit().putLong("vip_single_limit", me.optLong("single_limit", 0))
                .putInt("vip_upload_threads", me.optInt("upload_threads", 8))
                .putInt("vip_download_threads", 1)
                .putString("vip_nodes_json", nodes == null ? "[]" : nodes.toString())
                .putLong("vip_transfer_at", System.currentTimeMillis()).apply();
    }
    /** role=upload/download。会员失效或无匹配节点返回空。 */
    public static String transferNode(String role) {
        // Without an active membership no node is returned, even if nodes are cached.
        if (!isVipActive()) return "";
        try {
            JSONArray arr = new JSONArray(sp.getString("vip_nodes_json", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue; // 跳过非对象项
                String u = o.optString("base_url", "").trim();
                String r = o.optString("role", "both");
                // A node without a role counts as both. The first node with a non-empty address
                // and a matching role wins, with a slash added if missing; unparseable JSON or any
                // exception ends in an empty string.
                if (u.length() == 0 || !("both".equals(r) || role.equals(r))) continue;
                return u.endsWith("/") ? u : u + "/";
            }
        } catch (Exception ignored) { }
        return "";
    }
    public static int transferDownloadThreads() {
        return isVipActive() ? vipDownloadThreads() : downloadThreads();
    }
    public static String trafficSummary() {
        return "累计上传 " + Formats.human(trafficUp()) + " · 下载 " + Formats.human(trafficDown());
    }

    /* ── 登录态 ── */
    public static boolean isLogin() { return sp.getString("token", "").length() > 0; }
    /** 不携带邮箱/头像时等同于 saveLogin(..., "", "")。 */
    public static void saveLogin(String token, String username, String role) {
        saveLogin(token, username, role, "", "");
    }
    public static void saveLogin(String token, String username, String role,
                                 String email, String avatar) {
        // A null role is stored as user, and a null email or avatar as empty; token and username
        // are written as given.
        sp.edit().putString("token", token)
                .putString("username", username)
                .putString("role", role == null ? "user" : role)
                .putString("email", email == null ? "" : email)
                .putString("avatar", avatar == null ? "" : avatar).apply();
    }
    /** 回写本机邮箱和头像地址（不动 token/用户名）。 */
    public static void saveAvatar(String email, String avatar) {
        sp.edit().putString("email", email == null ? "" : email)
                .putString("avatar", avatar == null ? "" : avatar).apply();
    }
    public static void logout() {
        // Only login, member and balance keys are removed; the server address, traffic totals,
        // lobby read position and other settings survive logout.
        sp.edit().remove("token").remove("username").remove("role")
                .remove("email").remove("avatar")
                // 会员/余额属于账号态，登出一并抹掉
                .remove("vip_active").remove("is_vip").remove("vip_expire_at")
                .remove("balance_cents").remove("vip_expire_text").apply();
        ContentCache.clear();            // 账号态切断 → 目录缓存一并丢
        // 登出即清磁盘图片缓存，避免切号后看到上个账号的缩略图
        try { ThumbLoader.clearDisk(); } catch (Exception ignored) { }
    }

    /* ── VIP / 余额 ── */
    public static boolean memberEnabled()     { return sp.getBoolean("member_enabled", true); }
    public static boolean isVipActive() {                        // 仅 vip_active=1 才放行
        boolean active = sp.getBoolean("vip_active", false);
        long exp = sp.getLong("vip_expire_at", 0);               // 本地按到期时间（秒）再判一次
        // Expiry is in seconds, so the clock is divided by 1000. With vip_expire_at 1000 and the
        // clock at 2000 s, a stored active flag is overridden to false; an expiry of 0 skips this
        // check.
        if (active && exp > 0 && exp < System.currentTimeMillis() / 1000L) return false;
        return active;
    }
    public static boolean isVipMarked() { return sp.getBoolean("is_vip", false); }
    public static long vipExpireAt() { return sp.getLong("vip_expire_at", 0); }
    public static String vipExpireText() { return sp.getString("vip_expire_text", ""); }
    public static long balanceCents()         { return sp.getLong("balance_cents", 0); }
    /** 会员中心金色。 */
    public static int goldColor() { return 0xFFB8860B; }
    public static void saveMember(boolean vipActive, boolean isVip, long expireAt,
                                  long balanceCents, boolean memberEnabled, String expireText) {
        sp.edit().putBoolean("vip_active", vipActive).putBoolean("is_vip", isVip)
                .putLong("vip_expire_at", expireAt).putLong("balance_cents", balanceCents)
                .putBoolean("member_enabled", memberEnabled)
                .putString("vip_expire_text", expireText == null ? "" : expireText).apply();
    }
    /** member_enabled 字段缺失时视为开启。 */
    public static void saveMemberFromJson(org.json.JSONObject me) {
        if (me == null) return;
        // Each flag is true if it reads as boolean true or as integer 1. is_vip is also set
        // whenever vip_active is.
        saveMember(me.optBoolean("vip_active", false) || me.optInt("vip_active", 0) == 1,
                me.optBoolean("is_vip", false) || me.optInt("is_vip", 0) == 1
                        || me.optBoolean("vip_active", false) || me.optInt("vip_active", 0) == 1,
                me.optLong("vip_expire_at", 0),
                me.optLong("balance_cents", 0),
                me.has("member_enabled") ? (me.optBoolean("member_enabled", false)
                        || me.optInt("member_enabled", 0) == 1) : true,
                me.optString("vip_expire_text", ""));
    }

    /** 大厅未读：已读到的最新消息 id */
    public static long lastReadLobbyId() { return sp.getLong("last_lobby_id", 0L); }
    public static void markLobbyRead(long id) {
        // The read position only moves forward: with 50 stored, marking 40 changes nothing and
        // marking 60 stores 60.
        if (id > lastReadLobbyId()) sp.edit().putLong("last_lobby_id", id).apply();
    }

    public static final int VERSION_CODE = 1048;
    public static final String VERSION_NAME = "1.0";
    /**
     * Set once in onCreate and shared by all static accessors.
     */
    private static App inst; private static SharedPreferences sp; private static Db db;
    /**
     * Written by the resume callback; volatile, so a read on another thread sees the latest page
     * name.
     */
    private static volatile String currentPage = "";
}
