/*
 * Checks the crash log path. With the server unreachable, the default handler that
 * CrashLogs.install sets stores one pending report for an uncaught exception. After the base URL
 * points back at the test server, CrashLogs.flushPending uploads that report until none are
 * pending. The uploaded report must carry the saved user name, the thread name and the version
 * code.
 */
package com.mivator.pan;

import android.content.Context;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashLogsTest extends ServerTest {

    @Test public void crashIsSavedThenSentOnNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        App.prefs().edit().putString("username", "henry").apply();
        // 崩溃时服务器连不上：日志留在本机
        App.setBaseUrl("http://127.0.0.1:9/");
        // 每个测试的 Application 是新的，而 installed 标记是进程级的：按新进程重新安装处理器
        Field installed = CrashLogs.class.getDeclaredField("installed");
        installed.setAccessible(true);
        // Clearing the default handler as well makes the handler fetched below the one this
        // install() call registers.
        installed.set(null, false);
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashLogs.install(app);
        // Counting relative to the starting value keeps the check valid if reports from earlier
        // runs are still pending.
        int before = CrashLogs.pendingCount(app);
        // App.onCreate 装的全局处理器接住未捕获异常
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("worker-x"), new IllegalStateException("boom-crash-test"));
        assertEquals(before + 1, CrashLogs.pendingCount(app));

        // 下次启动（flushPending）补传
        App.setBaseUrl(server.baseUrl());
        CrashLogs.flushPending(app);
        waitFor(() -> CrashLogs.pendingCount(app) == 0);
        JSONObject sent = null;
        // If several uploaded reports mention the marker text, the last one in the list is the one
        // checked.
        for (JSONObject r : server.crashReports()) if (r.optString("stack").contains("boom-crash-test")) sent = r;
        assertTrue(sent != null);
        assertEquals("henry", sent.optString("username"));
        assertEquals("worker-x", sent.optString("thread"));
        assertEquals("1048", sent.optString("version_code"));
    }
}
