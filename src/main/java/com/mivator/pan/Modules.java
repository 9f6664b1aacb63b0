/*
 * Keeps a fixed, lazily built list of feature modules, each tied to an Activity class name, and
 * decides which of them are on. The list is built once and then shared by every caller through
 * all; find, isEnabled, enabledCount and open all read from it. On/off state lives in App.prefs()
 * under module_<id> and falls back to each module's default. Locked modules are always on and
 * ignore setEnabled, and open checks this state before starting the module's Activity.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 功能模块注册表：每个模块都是一项独立功能，可在「插件中心」单独启用 / 关闭。
 *
 * 模块元数据保存在这里的列表里；是否启用保存在 App.prefs()，键为 module_&lt;id&gt;。
 */
public final class Modules {

    public static final String SOURCE = "java/dex";

    /**
     * Built on the first call to all and returned as the same list object from then on.
     */
    private static List<Module> cache;

    private Modules() { }

    /**
     * Synchronized so that two first calls cannot both run build; once cache is set, the method
     * just hands it back.
     */
    public static synchronized List<Module> all(Context ctx) {
        if (cache == null) {
            cache = build();
        }
        return cache;
    }

    /**
     * The order here is the order callers see. Every entry passes defOn true, and only cloud and
     * vip are locked, so those two can never be switched off.
     */
    private static List<Module> build() {
        List<Module> list = new ArrayList<Module>();
        add(list, "work",      "办公与效率", "在线文档、OCR、录音转文字、搜索、传输助手、隐藏空间", "💼",
                "WorkActivity", "效率", true, false);
        add(list, "cloud",     "云盘文件", "浏览、上传、搜索、收藏与回收站", "📁",
                "MainActivity", "核心", true, true);
        add(list, "gallery",   "图片库", "三列宫格，全屏预览与双指缩放", "🖼",
                "GalleryActivity", "效率", true, false);
        add(list, "notes",     "云端笔记", "随手记录灵感，自动存到云盘", "📝",
                "NotesActivity", "效率", true, false);
        add(list, "studio",    "文件工坊", "标签备注、批量改名、查重、PDF/图片/视频/音频本地处理", "🧰",
                "FileStudioActivity", "效率", true, false);
        add(list, "lobby",     "会话大厅", "所有人可见的留言板与文件互传", "💬",
                "LobbyActivity", "核心", true, false);
        add(list, "scan",      "扫一扫", "扫描二维码、打开分享链接、识别文本", "📷",
                "ScanActivity", "效率", true, false);
        add(list, "shares",    "分享管理", "查看分享浏览数、复制链接、取消分享", "🔗",
                "SharesActivity", "管理", true, false);
        add(list, "smart",     "空间清理", "查重复、清回收站、找大文件，释放空间", "🧹",
                "SmartSpaceActivity", "管理", true, false);
        add(list, "stats",     "空间统计", "容量环形图与文件类型分布", "📊",
                "StatsActivity", "管理", true, false);
        add(list, "plugins",   "插件中心", "像插件一样启停上面的功能模块", "🧩",
                "PluginActivity", "系统", true, false);
        add(list, "vip",       "VIP功能", "应用仓库、秒传、分享增强、搜索、保险箱、WebDAV、离线下载", "👑",
                "VipActivity", "会员", true, true);
        add(list, "console",   "网页版全功能", "APP 内打开完整网页端，覆盖全部 PHP 后端功能", "🌐",
                "WebConsoleActivity", "系统", true, false);
        add(list, "settings",  "设置", "缓存清理、错误报告与检查更新", "⚙️",
                "SettingsActivity", "系统", true, false);
        return list;
    }

    private static void add(List<Module> list, String id, String name, String desc, String icon,
                            String cls, String group, boolean defOn, boolean locked) {
        Module m = new Module(id, name, desc, icon, cls, group);
        m.defaultOn = defOn;
        m.locked = locked;
        list.add(m);
    }

    /**
     * Scans in list order and returns null for an unknown id, which isEnabled(ctx, id) then
     * reports as disabled.
     */
    public static Module find(Context ctx, String id) {
        Iterator<Module> it = all(ctx).iterator();
        while (it.hasNext()) {
            Module m = it.next();
            if (m.id.equals(id)) return m;
        }
        return null;
    }

    public static boolean isEnabled(Context ctx, Module m) {
        if (m == null) return false;
        if (m.locked) return true;
        // A module that was never toggled has no stored key, so its defaultOn decides; for
        // example, an absent module_notes gives true.
        return App.prefs().getBoolean("module_" + m.id, m.defaultOn);
    }

    public static boolean isEnabled(Context ctx, String id) {
        return isEnabled(ctx, find(ctx, id));
    }

    public static void setEnabled(Context ctx, Module m, boolean on) {
        // Null and locked modules are ignored. apply() writes to disk in the background, but the
        // in-memory preferences already return the new value to the next isEnabled.
        if (m == null || m.locked) return;
        App.prefs().edit().putBoolean("module_" + m.id, on).apply();
    }

    public static int enabledCount(Context ctx) {
        int c = 0;
        for (Module m : all(ctx)) if (isEnabled(ctx, m)) c++;
        return c;
    }

    /** 启动一个模块对应的 Activity；模块已关闭或无法启动时返回 false。 */
    public static boolean open(Context ctx, Module m) {
        if (m == null || m.activity == null || m.activity.length() == 0) return false;
        if (!isEnabled(ctx, m)) return false;
        try {
            // The name is resolved inside this package, e.g. "NotesActivity" becomes
            // com.mivator.pan.NotesActivity. A missing class or an undeclared activity falls into
            // the catch and returns false.
            Class<?> cls = Class.forName("com.mivator.pan." + m.activity);
            Intent i = new Intent(ctx, cls);
            // Starting an Activity from a non-Activity context, such as the application context,
            // requires FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
