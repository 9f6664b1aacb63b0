/*
 * Robolectric tests that drive AdminActivity against the ServerTest server through its tab bar,
 * search box, row menus and dialogs. Helpers log in as ADMIN, switch tabs, search, tap rows and
 * fill dialog inputs. Each step waits with waitFor for the asynchronous reload it triggers before
 * asserting on adapter rows or the page info text. The tests cover refusal for non-admins,
 * disabling a user and setting points, file paging, restore, rename and download, closing orders,
 * node management with a late reply, notices, crash logs, settings, the version tab and the web
 * console.
 */
package com.mivator.pan;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdminTest extends ServerTest {

    /** 打开后台，等概览第一次加载回来 */
    static AdminActivity open() throws Exception {
        // Logging in as ADMIN comes first because the activity closes itself for other users, as
        // nonAdminCannotOpenConsole checks.
        HomeTest.loginAs(ADMIN);
        AdminActivity a = Robolectric.buildActivity(AdminActivity.class).setup().get();
        // The overview tab counts as loaded once the page info starts with the
        // recent-registrations heading.
        waitFor(() -> info(a).startsWith("最近注册用户"));
        return a;
    }

    /** 切栏目，等这一栏的第一次加载回来 */
    static void tab(AdminActivity a, int index, java.util.function.BooleanSupplier loaded) throws Exception {
        ((LinearLayout) a.findViewById(R.id.adminTabBar)).getChildAt(index).performClick();
        // Clicking a tab starts a reload. Callers pass a condition that only that tab's data can
        // meet, so the wait cannot pass on the previous tab's rows.
        waitFor(loaded);
    }

    static ListView list(AdminActivity a) { return a.findViewById(R.id.list); }

    static String info(AdminActivity a) { return ((TextView) a.findViewById(R.id.tvPageInfo)).getText().toString(); }

    static void search(AdminActivity a, String q) {
        ((EditText) a.findViewById(R.id.etAdminSearch)).setText(q);
        a.findViewById(R.id.btnAdminSearch).performClick();
    }

    /** 点第 i 行，打开它的菜单 */
    static void tapRow(AdminActivity a, int i) { list(a).getAdapter().getView(i, null, list(a)).performClick(); }

    static String field(AdminActivity a, int i, String key) {
        // Rows are JSONObjects held by the adapter. A missing row gives an empty string, so
        // conditions can compare strings without a null check.
        JSONObject o = (JSONObject) list(a).getAdapter().getItem(i);
        return o == null ? "" : o.optString(key);
    }

    /** 用户菜单（先取详情再弹）已经弹出 */
    static boolean menuFor(String user) {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only once the latest dialog is showing and its title equals the user name, meaning
        // the details were fetched and the menu opened.
        return d != null && d.isShowing() && d.findViewById(R.id.dglTitle) != null
                && user.equals(((TextView) d.findViewById(R.id.dglTitle)).getText().toString());
    }

    /** 对话框里的输入框依次填值，再点确定 */
    static void fillAll(String... values) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup custom = d.findViewById(R.id.dglCustom);
        // Inputs sit either directly in dglCustom or in its first child container. Values fill the
        // EditTexts in order, a null value skips one field, and leftover fields are untouched.
        // Positive is clicked at the end.
        ViewGroup box = custom.getChildAt(0) instanceof EditText ? custom : (ViewGroup) custom.getChildAt(0);
        int k = 0;
        for (int i = 0; i < box.getChildCount() && k < values.length; i++) {
            if (!(box.getChildAt(i) instanceof EditText)) continue;
            if (values[k] != null) ((EditText) box.getChildAt(i)).setText(values[k]);
            k++;
        }
        d.findViewById(R.id.dglPositive).performClick();
    }

    @Test public void nonAdminCannotOpenConsole() throws Exception {
        HomeTest.loggedIn();
        // 客户端只给管理员开后台
        assertTrue(Robolectric.buildActivity(AdminActivity.class).setup().get().isFinishing());
    }

    @Test public void usersTabSearchesAndDisablesAccount() throws Exception {
        String user = HomeTest.loggedIn();
        AdminActivity a = open();
        TextView stats = a.findViewById(R.id.tvStats);
        waitFor(() -> stats.getText().toString().startsWith("用户 "));
        tab(a, 1, () -> info(a).startsWith("第 "));
        search(a, user);
        waitFor(() -> list(a).getAdapter().getCount() == 1 && user.equals(field(a, 0, "username")));
        tapRow(a, 0);
        waitFor(() -> menuFor(user));
        FilesTest.choose(5);
        // Menu item 5 disables the account. Once the row's status turns 0, a login for this user
        // is refused with the disabled-account message.
        waitFor(() -> "0".equals(field(a, 0, "status")));
        JSONObject r = Api.call("login", "username", user, "password", "secret1");
        assertEquals("账号已被禁用，请联系管理员", r.optString("msg"));

        tapRow(a, 0);
        waitFor(() -> menuFor(user) && "0".equals(field(a, 0, "status")));
        // Reopening waits for both the menu and the disabled status, so item 3 acts on the
        // refreshed row; it opens a points dialog filled with 120.
        FilesTest.choose(3);
        fillAll("120");
        waitFor(() -> "120".equals(field(a, 0, "points")));
        // 等级按积分算
        String row = screenText(list(a).getAdapter().getView(0, null, list(a)));
        assertTrue(row, row.contains("积分 120 · Lv.2"));
    }

    @Test public void filesTabPagesRenamesRestoresAndDownloads() throws Exception {
        String user = HomeTest.loggedIn();
        // Thirty-one uploads plus one deleted file make the 32 matches that the page info reports
        // as two pages.
        for (int i = 0; i < 31; i++) TransferTest.uploaded(user + "-" + i + ".txt", ("n" + i).getBytes("UTF-8"));
        int id = TransferTest.uploaded(user + "-旧.txt", "旧内容".getBytes("UTF-8"));
        // The deleted file still appears in the admin file list with deleted_at set; the restore
        // step later clears it.
        Api.call("file_delete", "ids", String.valueOf(id));
        AdminActivity a = open();
        // The files tab counts as loaded once the first row carries a folder_name.
        tab(a, 2, () -> !field(a, 0, "folder_name").isEmpty());
        Object shown = list(a).getAdapter().getItem(0);
        search(a, user);
        // 全站列表可能正好也是这 32 条：等搜索这一次回来再翻页
        waitFor(() -> list(a).getAdapter().getItem(0) != shown && info(a).equals("第 1 / 2 页 · 共 32 条"));
        a.findViewById(R.id.btnNext).performClick();
        waitFor(() -> info(a).equals("第 2 / 2 页 · 共 32 条"));
        search(a, user + "-旧");
        waitFor(() -> list(a).getAdapter().getCount() == 1);
        tapRow(a, 0);
        FilesTest.choose(3);   // 恢复
        waitFor(() -> list(a).getAdapter().getCount() == 1 && field(a, 0, "deleted_at").isEmpty());
        tapRow(a, 0);
        FilesTest.choose(1);   // 重命名
        fillAll(user + "-新.txt");
        waitFor(() -> list(a).getAdapter().getCount() == 0);   // 改名后不再匹配原来的搜索
        search(a, user + "-新");
        waitFor(() -> (user + "-新.txt").equals(field(a, 0, "name")));
        tapRow(a, 0);
        // The file's detail message must end with an upload time in yyyy-MM-dd HH:mm form.
        String about = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dglMessage)).getText().toString();
        assertTrue(about, about.matches("(?s).*\\n上传：\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        FilesTest.choose(0);   // 下载到手机
        // The download lands at DownloadDir's path for the new name and must hold the original
        // content, showing the restore and rename kept the data.
        File got = DownloadDir.fileFor(a, user + "-新.txt", false);
        waitFor(got::isFile);
        assertEquals("旧内容", new String(java.nio.file.Files.readAllBytes(got.toPath()), "UTF-8"));
    }

    @Test public void ordersCannotBeConfirmedButCanBeClosed() throws Exception {
        HomeTest.loggedIn();
        // Creates a VIP month order for the logged-in user so the orders tab has a row to find by
        // order_no.
        JSONObject order = Api.call("pay_create", "type", "vip", "plan_id", "month", "plugin", "standin", "channel", "wechat").optJSONObject("data");
        AdminActivity a = open();
        tab(a, 4, () -> !field(a, 0, "order_no").isEmpty());
        search(a, order.optString("order_no"));
        waitFor(() -> list(a).getAdapter().getCount() == 1);
        tapRow(a, 0);
        FilesTest.choose(0);
        // Item 0, confirm payment, is refused with this toast. Item 1 then closes the order, and
        // its status turns closed.
        waitFor(() -> "支付替身不处理任何付款，订单不能确认到账".equals(ShadowToast.getTextOfLatestToast()));
        tapRow(a, 0);
        FilesTest.choose(1);
        waitFor(() -> "closed".equals(field(a, 0, "status")));
    }

    @Test public void nodesAreAddedCheckedToggledAndDeleted() throws Exception {
        AdminActivity a = open();
        // 用户栏的请求经慢速代理迟迟不回，其间切到节点栏：迟到的用户列表不顶替节点栏
        App.setBaseUrl(slowLink(400));
        ((LinearLayout) a.findViewById(R.id.adminTabBar)).getChildAt(1).performClick();
        Thread.sleep(300);
        App.setBaseUrl(server.baseUrl());
        // 先切到节点栏，新增后的刷新就是这一栏
        tab(a, 5, () -> info(a).startsWith("第 "));
        // The five-second wait gives the late users reply time to arrive; afterwards the nodes tab
        // must still show rows without a username.
        long late = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > late);
        assertEquals("", field(a, 0, "username"));
        a.findViewById(R.id.btnMore).performClick();
        // Item 9 of the More menu adds a node; the six values fill its dialog fields in order,
        // with the third set to empty.
        FilesTest.choose(9);
        String name = uniqueName("节点");
        fillAll(name, "https://node.example", "", "香港", "5", "1");
        waitFor(() -> { for (int i = 0; i < list(a).getAdapter().getCount(); i++) if (name.equals(field(a, i, "name"))) return true; return false; });
        int row = -1;
        // The new node's row is looked up by name because other nodes may sort before it.
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) if (name.equals(field(a, i, "name"))) row = i;
        final int r = row;
        Object shown = list(a).getAdapter().getItem(r);
        tapRow(a, r);
        // Item 1 checks the node. The wait needs both the toast naming the node and its URL and a
        // new row object at r, so the post-check refresh has landed before toggling.
        FilesTest.choose(1);
        // 检测完会刷新一次：等这次刷新回来再停用
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("节点「" + name + "」：https://node.example")
                && list(a).getAdapter().getItem(r) != shown);
        tapRow(a, r);
        FilesTest.choose(2);
        waitFor(() -> "0".equals(field(a, r, "enabled")));
        tapRow(a, r);
        FilesTest.choose(3);
        // Delete needs a confirmation before the row disappears from the list.
        FilesTest.confirm();
        waitFor(() -> { for (int i = 0; i < list(a).getAdapter().getCount(); i++) if (name.equals(field(a, i, "name"))) return false; return true; });
    }

    @Test public void noticesCrashLogsSettingsAndRelease() throws Exception {
        AdminActivity a = open();
        tab(a, 10, () -> info(a).startsWith("第 "));
        a.findViewById(R.id.btnMore).performClick();
        // Item 10 of More adds a notice with title, content and 1; the new notice is expected at
        // row 0.
        FilesTest.choose(10);
        String title = uniqueName("公告");
        fillAll(title, "内容", "1");
        waitFor(() -> list(a).getAdapter().getCount() > 0 && title.equals(field(a, 0, "title")));
        tapRow(a, 0);
        FilesTest.choose(1);   // 停用
        waitFor(() -> "0".equals(field(a, 0, "enabled")));
        tapRow(a, 0);
        FilesTest.choose(2);   // 删除
        waitFor(() -> list(a).getAdapter().getCount() == 0 || !title.equals(field(a, 0, "title")));

        // A crash report posted straight to the API gives the crash-log tab at least one row; menu
        // item 1 on it clears the list.
        Api.call("app_crash_report", "page", "MainActivity", "stack", "boom", "username", "x", "app_version", "1.0", "version_code", "1048");
        tab(a, 9, () -> !field(a, 0, "stack").isEmpty());
        tapRow(a, 0);
        FilesTest.choose(1);   // 清空
        waitFor(() -> list(a).getAdapter().getCount() == 0);

        tab(a, 6, () -> !field(a, 0, "key").isEmpty());
        waitFor(() -> list(a).getAdapter().getCount() > 5);
        int row = -1;
        // The qq_group setting is found by key. Tapping it opens a one-field dialog, and the
        // server value is reset to empty after the check.
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) if ("qq_group".equals(field(a, i, "key"))) row = i;
        final int r = row;
        tapRow(a, r);
        fillAll("123456");
        waitFor(() -> "123456".equals(field(a, r, "value")));
        server.setConfig("qq_group", "");

        // Tab 7 lists exactly eight rows, starting with the version-number key.
        tab(a, 7, () -> list(a).getAdapter().getCount() == 8);
        assertEquals("版本号", field(a, 0, "key"));
    }

    @Test public void webConsoleOpensSitePagesForTheUser() throws Exception {
        AdminActivity a = open();
        a.findViewById(R.id.btnMore).performClick();
        FilesTest.choose(13);
        // More item 13 starts WebConsoleActivity with to set to admin.php. The loaded URL must put
        // x_token right after it, and fetching that URL returns the admin page naming ADMIN.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals("admin.php", web.getStringExtra("to"));
        WebConsoleActivity w = Robolectric.buildActivity(WebConsoleActivity.class, web).setup().get();
        assertTrue(MemberTest.byText(w.getWindow().getDecorView(), "全功能管理后台") != null);
        android.webkit.WebView view = WorkToolsTest.find((ViewGroup) w.getWindow().getDecorView(), android.webkit.WebView.class);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "admin.php?x_token="));
        String page = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("<h3>管理后台</h3>") && page.contains(ADMIN));

        // 模块「网页版全功能」：没有 extras，打开首页
        String user = HomeTest.loggedIn();
        // After switching to a normal user with an uploaded file, the console module opens
        // WebConsoleActivity with no extras. It loads that user's drive home page, which must list
        // the file.
        TransferTest.uploaded("网页可见.txt", new byte[3]);
        assertTrue(Modules.open(w, Modules.find(w, "console")));
        WebConsoleActivity home = Robolectric.buildActivity(WebConsoleActivity.class, shadowOf(w).getNextStartedActivity()).setup().get();
        String homeUrl = shadowOf(WorkToolsTest.find((ViewGroup) home.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl();
        String homePage = new String(new java.net.URL(homeUrl).openStream().readAllBytes(), "UTF-8");
        assertTrue(homePage, homePage.contains(user + " 的网盘") && homePage.contains("网页可见.txt"));
    }
}
