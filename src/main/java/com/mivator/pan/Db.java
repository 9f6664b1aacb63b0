/*
 * Provides a string cache with two levels: a static in-memory LruCache in front of a SQLite cache
 * table reached through App.database(). put writes to both levels and stamps the row with the
 * current time. get answers from memory when it can, otherwise reads the table and refills memory.
 * age reads that stamp, and remove, removeByPrefix and clearAll drop entries. Every database error
 * is swallowed and treated as a miss.
 */
package com.mivator.pan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.LruCache;

/**
 * 响应的双层缓存：内存 LRU + SQLite（持久）。
 */
public class Db extends SQLiteOpenHelper {
    // 进程内内存缓存，最多 80 个条目
    private static final LruCache<String, String> MEM = new LruCache<>(80);

    /**
     * Schema version 1 with an empty onUpgrade, so raising the version would leave the existing
     * table unchanged.
     */
    public Db(Context c) { super(c, "xingyunpan.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cache(k TEXT PRIMARY KEY, v TEXT, ts INTEGER)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public static void put(String k, String v) {
        if (k == null) return;
        // A null value clears the memory entry but still writes a row whose v is null, so a later
        // get returns null for that key.
        if (v != null) MEM.put(k, v); else MEM.remove(k);
        try {
            SQLiteDatabase db = App.database();
            ContentValues cv = new ContentValues();
            cv.put("k", k); cv.put("v", v); cv.put("ts", System.currentTimeMillis());
            // CONFLICT_REPLACE keeps one row per key and refreshes its ts on every write.
            db.insertWithOnConflict("cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignored) {}
    }

    public static String get(String k) {
        if (k == null) return null;
        // A memory hit returns without touching SQLite.
        String m = MEM.get(k); if (m != null) return m;
        try {
            SQLiteDatabase db = App.database();
            Cursor c = db.rawQuery("SELECT v FROM cache WHERE k=?", new String[]{k});
            String v = null;
            if (c.moveToFirst()) v = c.getString(0);
            c.close();
            // Refills memory so the next get for this key skips the query.
            if (v != null) MEM.put(k, v);
            return v;
        } catch (Exception e) { return null; }
    }

    /** 缓存写入距今毫秒数；0 表示没有缓存时间。 */
    public static long age(String k) {
        if (k == null) return 0;
        try {
            SQLiteDatabase db = App.database();
            Cursor c = db.rawQuery("SELECT ts FROM cache WHERE k=?", new String[]{k});
            long ts = 0;
            if (c.moveToFirst()) ts = c.getLong(0);
            c.close();
            // Example: ts = 1000 and now = 61000 gives 60000 ms. A missing row gives 0, the same
            // as no timestamp, and Math.max keeps a clock set backwards from producing a negative
            // age.
            return ts > 0 ? Math.max(0, System.currentTimeMillis() - ts) : 0;
        } catch (Exception e) { return 0; }
    }

    public static void remove(String k) {
        if (k == null) return;
        MEM.remove(k);
        try { App.database().delete("cache", "k=?", new String[]{k}); } catch (Exception ignored) {}
    }

    /** 按前缀清除持久缓存，并清空内存缓存 */
    public static void removeByPrefix(String p) {
        if (p == null || p.length() == 0) return;
        // Matches every key starting with p using SQLite LIKE, where % and _ inside p also act as
        // wildcards.
        try { App.database().delete("cache", "k LIKE ?", new String[]{p + "%"}); } catch (Exception ignored) {}
        // LruCache cannot evict by prefix, so the whole memory level is cleared; later gets reload
        // their values from SQLite.
        MEM.evictAll();
    }

    public static void clearAll() {
        MEM.evictAll();
        try { App.database().delete("cache", null, null); } catch (Exception ignored) {}
    }
}
