/*
 * Base class for the Robolectric tests. Before each test it makes sure one PanServer is running
 * for the whole JVM, points the app at it, and resets the transfer singleton. Its static helpers
 * drive the app the way the system would: they run queued service starts, pump the main looper
 * until a condition holds, write local files, throttle a link through a loopback proxy, register
 * users through the app's own Api, and read a screen's text. Helpers that touch server or the base
 * URL depend on pointAtServer having run first.
 */
package com.mivator.pan;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivator.stub.PanServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 测试基类：整个测试进程共用一个替代服务端，App 的 base_url 指向它。 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * Static, so the first test in the JVM starts the server and every later test class reuses it
     * along with its data.
     */
    static PanServer server;
    static final String ADMIN = "admin0";
    private static int seq;

    @Before public void pointAtServer() throws Exception {
        boolean fresh = server == null;
        // Port 0 lets the OS pick a free port, and the nanoTime suffix gives each run its own data
        // directory.
        if (fresh) server = PanServer.start(0, new File("target/stub-data-test-" + System.nanoTime()));
        App.setBaseUrl(server.baseUrl());
        // 服务端第一个注册的账号是管理员
        if (fresh) registerUser(ADMIN, "secret1", "");
        // TransferManager 是进程级单例，它的广播接收器登记在上一个测试的 Application 上：按新进程重建
        Field inst = TransferManager.class.getDeclaredField("inst");
        // getDeclaredField plus setAccessible reaches the field whatever its access modifier, and
        // setting it to null drops the old instance.
        inst.setAccessible(true);
        inst.set(null, null);
    }

    /** 系统替 App 启动 startService 请求的服务（Robolectric 只记下 Intent） */
    static void runServices() {
        Intent i;
        // Drains the queue: each pending start gets a fresh service instance, created and given
        // one startCommand, until nothing is left queued.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(TransferService.class, i).create().startCommand(0, 1);
        }
    }

    /** 跑完传输服务，等任务结束 */
    static TransferTask finish(TransferTask t) throws Exception {
        // Services run on every poll because a running task can queue further service starts.
        waitFor(() -> { runServices(); return t.finished(); });
        return t;
    }

    /** 在应用缓存目录写一个本地文件，返回它的 Uri */
    static Uri localFile(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        // Seeded with n, so the same length always gives the same bytes, and only a different
        // length gives different content.
        new Random(n).nextBytes(b);
        return b;
    }

    /** 让主线程处理消息，直到条件成立（最多 20 秒）。 */
    static void waitFor(BooleanSupplier cond) throws Exception {
        // Polls every 20 ms for up to 20 s, and the final assert checks once more after the
        // deadline, so a success that lands late still passes.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("等待超时", cond.getAsBoolean());
    }

    /** 测试自己的慢速代理：服务端的应答按每秒 rate 字节转给 App；返回代理的 base_url */
    static String slowLink(int rate) throws Exception {
        // Loopback-only listener on a free port. Each accepted app connection gets its own
        // upstream connection to the server.
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket app = ss.accept(), up = new Socket("127.0.0.1", server.port());
                    pipe(app.getInputStream(), up.getOutputStream(), 0);
                    pipe(up.getInputStream(), app.getOutputStream(), rate);
                }
            } catch (Exception ignored) {}
        });
        return "http://127.0.0.1:" + ss.getLocalPort() + "/";
    }
    private static void pipe(InputStream in, OutputStream out, int rate) {
        daemon(() -> {
            // With a rate, each chunk is rate/100 bytes followed by a 10 ms sleep, which caps the
            // flow near rate bytes per second; 1536*1024 gives 15728-byte chunks. Unthrottled
            // pipes copy up to 64 KiB at a time.
            byte[] buf = new byte[rate > 0 ? rate / 100 : 65536];
            try {
                for (int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); out.flush(); if (rate > 0) Thread.sleep(10); }
            } catch (Exception ignored) {}
            // Closing the output once input ends passes end-of-stream on to the other side of the
            // proxy.
            try { out.close(); } catch (Exception ignored) {}
        });
    }
    private static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    /**
     * For example, prefix "u" on the first call gives "u1_" followed by the last five digits or
     * fewer of nanoTime.
     */
    static String uniqueName(String prefix) { return prefix + (++seq) + "_" + (System.nanoTime() % 100000); }

    /** 人机验证题形如 "3 + 4 = ?"，算出答案 */
    static String solve(String q) {
        // Strips the prefix and "= ?", then splits on whitespace, so "3 + 4 = ?" becomes ["3",
        // "+", "4"] and returns "7". Any operator other than + or - is treated as multiplication.
        String[] p = q.replace("人机验证：", "").replace("= ?", "").trim().split("\\s+");
        int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[2]);
        return String.valueOf("+".equals(p[1]) ? a + b : "-".equals(p[1]) ? a - b : a * b);
    }

    /** 通过 App 自己的 Api 注册一个账号 */
    static void registerUser(String user, String pass, String email) {
        // A fresh captcha is fetched first because the register call needs its id and the solved
        // answer.
        JSONObject c = Api.call("captcha_get").optJSONObject("data");
        JSONObject r = Api.call("register", "username", user, "password", pass, "email", email, "code", "",
                "captcha_id", c.optString("id"), "captcha_answer", solve(c.optString("q")));
        assertTrue(r.toString(), r.optBoolean("ok"));
    }

    /** 页面上所有可见文字，按视图树顺序 */
    static String screenText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }
    private static void collect(View v, StringBuilder sb) {
        // An invisible view ends the walk for its whole subtree, so text inside a hidden container
        // is skipped even if the child itself is visible.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
