/*
 * Runs the real app inside Robolectric as a manual launcher. It resolves the package's launch
 * intent, builds LoginActivity from it and prints the visible text of its view tree. When a user
 * name is supplied, it types the credentials and clicks login. It then pumps the main looper until
 * the activity finishes, a toast appears or 15 seconds pass. Next it looks for a started
 * MainActivity intent and builds that screen. Finally it waits up to 5 seconds for list rows, lays
 * the list out and prints the home screen.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * README 的启动命令：在 Robolectric 里从桌面入口启动 App，连 -Dpan.server 指定的服务端，打印屏幕内容；
 * 给了 -Dpan.user / -Dpan.pass 就登录并打印首页。不在默认测试集里（类名不以 Test 结尾）。
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void start() throws Exception {
        // The address is set before the first activity is built, so every call the screens make
        // goes to it; without the property a local port is used.
        App.setBaseUrl(System.getProperty("pan.server", "http://127.0.0.1:8765/"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivator.pan");
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        print("启动页 " + login.getClass().getSimpleName(), login);
        String user = System.getProperty("pan.user", ""), pass = System.getProperty("pan.pass", "");
        if (user.isEmpty()) return;
        ((TextView) login.findViewById(R.id.etUser)).setText(user);
        ((TextView) login.findViewById(R.id.etPass)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
        long end = System.currentTimeMillis() + 15000;
        while (!login.isFinishing() && ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) next = shadowOf(login).getNextStartedActivity();
        if (next == null) { System.out.println("登录失败：" + ShadowToast.getTextOfLatestToast()); return; }
        Activity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = home.findViewById(R.id.list);
        end = System.currentTimeMillis() + 5000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) idle();
        idle();
        // The list is measured exactly 1080 wide and at most 4000 tall, then laid out, so its row
        // views exist as children before dump() walks the tree.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        print("首页 " + home.getClass().getSimpleName(), home);
    }

    /**
     * Runs every task queued on the main looper, then sleeps 50 ms so work on other threads has
     * time to post back before the next pass.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    private static void print(String title, Activity a) {
        System.out.println("===== " + title + " =====");
        dump(a.getWindow().getDecorView(), 0);
    }

    /**
     * A hidden view is skipped with its whole subtree. Indent grows by two spaces only when
     * passing through a ListView, not for other nested layouts. Edit fields print their hint and
     * current text, while other TextViews print only when non-empty.
     */
    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.EditText) {
            System.out.println("  ".repeat(depth) + "[输入框：" + ((TextView) v).getHint() + "] " + ((TextView) v).getText());
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println("  ".repeat(depth) + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + (v instanceof ListView ? 1 : 0));
    }
}
