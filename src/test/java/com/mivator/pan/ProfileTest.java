/*
 * Robolectric tests for the profile screen and the screens it opens: daily check-in points, one
 * navigation row per screen, the admin-only row, the profile centre dialogs for avatar, email and
 * password, the group number and app sharing, the AI organiser, storage stats and cleanup, and the
 * settings subscreens. Tests that change server config through server.setConfig put the old value
 * back in a finally block, so a failed wait does not leak that setting into later tests. Started
 * activities are checked by reading the next started intent from the shadow activity and comparing
 * its component class name.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends ServerTest {

    /**
     * Opens the profile through the home screen's navMe button and builds ProfileActivity from the
     * intent it started.
     */
    static ProfileActivity openFromHome() {
        MainActivity home = FilesTest.open();
        home.findViewById(R.id.navMe).performClick();
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads a TextView's text by view id; callers must pass the id of a TextView or the cast
     * fails.
     */
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void profileChecksInOnceAndOpensEveryRow() throws Exception {
        HomeTest.loggedIn();
        // Turning lobby_enabled off on the server checks that the profile load stores that flag
        // locally.
        server.setConfig("lobby_enabled", "0");
        ProfileActivity p;
        try {
            p = openFromHome();
            // A new account starts at level 1 with 0 points.
            waitFor(() -> text(p, R.id.tvLevel).startsWith("Lv.1 · 积分 0"));
            // 设置里的大厅开关随 config_get 存到本机
            assertFalse(App.lobbyEnabled());
        } finally {
            server.setConfig("lobby_enabled", "1");
        }
        p.findViewById(R.id.btnCheckin).performClick();
        waitFor(() -> "签到成功，积分 +10".equals(ShadowToast.getTextOfLatestToast()));
        // The first check-in of the day adds 10 points, raising "积分 0" to "积分 10"; the second
        // click the same day is refused with a toast.
        waitFor(() -> text(p, R.id.tvLevel).startsWith("Lv.1 · 积分 10"));
        p.findViewById(R.id.btnCheckin).performClick();
        waitFor(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));

        // rows and screens are parallel arrays: clicking rows[i][0] must start the activity named
        // screens[i]; each row is a one-element array and only index 0 is used.
        int[][] rows = {{R.id.btnMember}, {R.id.btnTransfer}, {R.id.btnShares}, {R.id.btnStats}, {R.id.btnPlugins},
                {R.id.btnSettings}, {R.id.btnUpdate}, {R.id.btnPermission}, {R.id.btnAiManage}};
        String[] screens = {"MemberActivity", "TransferActivity", "SharesActivity", "StatsActivity", "PluginActivity",
                "SettingsActivity", "UpdateActivity", "PermissionActivity", "AiAgentActivity"};
        for (int i = 0; i < rows.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent started by its own click.
            p.findViewById(rows[i][0]).performClick();
            assertEquals("com.mivator.pan." + screens[i], shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        }
        // An ordinary user does not see the admin row.
        assertEquals(View.GONE, p.findViewById(R.id.btnAdmin).getVisibility());
        p.findViewById(R.id.btnLogout).performClick();
        Intent out = shadowOf(p).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), out.getComponent().getClassName());
        // Logout goes back to LoginActivity with FLAG_ACTIVITY_CLEAR_TOP set and clears the local
        // login state.
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(App.isLogin());
    }

    @Test public void adminRowOpensConsole() throws Exception {
        HomeTest.loginAs(ADMIN);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Logged in as ADMIN, the admin row is visible and opens the admin console.
        assertEquals(View.VISIBLE, p.findViewById(R.id.btnAdmin).getVisibility());
        p.findViewById(R.id.btnAdmin).performClick();
        assertEquals(AdminActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void profileCentreChangesAvatarEmailAndPassword() throws Exception {
        String user = HomeTest.loggedIn();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // 等首屏资料读完：它也会写本机头像，晚到会盖掉新上传的
        waitFor(() -> text(p, R.id.tvLevel).startsWith("Lv."));
        p.findViewById(R.id.btnProfileInfo).performClick();
        android.app.Dialog centre = ShadowDialog.getLatestDialog();
        // The profile centre dialog loads asynchronously, so the level text is awaited before its
        // rows are used.
        waitFor(() -> "Lv.1 新手".equals(((TextView) centre.findViewById(R.id.tvProfileLevel)).getText().toString()));
        centre.findViewById(R.id.btnProfileChangeAvatar).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
        // The image picker request is answered directly with a local PNG file URI, as if the user
        // picked it.
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(localFile("me.png", GalleryTest.png())));
        waitFor(() -> App.avatar().contains("avatar.php"));
        // Once App.avatar points at an avatar.php URL, fetching that URL must return HTTP 200,
        // proving the upload reached the server.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(App.avatar()).openConnection()).getResponseCode());

        p.findViewById(R.id.btnProfileInfo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rowProfileEmail).performClick();
        // fillAll fills the email dialog with the new address; the change counts as saved only
        // when App.email reports it.
        AdminTest.fillAll(user + "@example.com");
        waitFor(() -> (user + "@example.com").equals(App.email()));

        p.findViewById(R.id.btnProfileInfo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rowProfilePassword).performClick();
        // A wrong old password is rejected with "原密码不正确" and nothing changes.
        AdminTest.fillAll("wrong-old", "newpass1", "newpass1");
        waitFor(() -> "原密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        p.findViewById(R.id.btnProfileInfo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rowProfilePassword).performClick();
        // "secret1" is the account's current password here, so this attempt succeeds.
        AdminTest.fillAll("secret1", "newpass1", "newpass1");
        waitFor(() -> "密码已修改".equals(ShadowToast.getTextOfLatestToast()));
        // Logging in with the new password through the API confirms the server stored the change.
        assertTrue(Api.call("login", "username", user, "password", "newpass1").optBoolean("ok"));

        p.findViewById(R.id.btnProfileInfo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rowProfileForgot).performClick();
        // The forgot-password row starts ForgotPasswordActivity.
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void qqGroupAndShareApp() throws Exception {
        HomeTest.loggedIn();
        // With an empty saved group number, tapping the row only shows a toast.
        App.saveQqGroup("");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        p.findViewById(R.id.btnQq).performClick();
        assertEquals("管理员暂未设置 QQ 群", ShadowToast.getTextOfLatestToast());
        // A second activity is built after the config change, so its first load reads "123456"
        // from the server.
        server.setConfig("qq_group", "123456");
        try {
            ProfileActivity q = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            waitFor(() -> text(q, R.id.tvQqValue).startsWith("QQ 群 123456"));
            q.findViewById(R.id.btnQq).performClick();
            assertEquals("123456", ((ClipboardManager) q.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
            // Tapping the row copies the number to the clipboard and starts an intent whose data
            // carries uin=123456.
            assertTrue(shadowOf(q).getNextStartedActivity().getDataString().contains("uin=123456"));

            // 本机安装包经 ApkProvider 分享（Robolectric 里的安装包就是构建出的资源包）
            q.findViewById(R.id.btnShareApp).performClick();
            // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT; the
            // stream URI is read from that inner intent.
            Intent send = shadowOf(q).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://com.mivator.pan.apk/share/" + android.net.Uri.encode("易云储.apk"), uri.toString());
            // The shared content must be byte-for-byte the installed package at sourceDir, read
            // through the content resolver.
            assertArrayEquals(Files.readAllBytes(new File(q.getApplicationInfo().sourceDir).toPath()),
                    q.getContentResolver().openInputStream(uri).readAllBytes());
        } finally {
            server.setConfig("qq_group", "");
        }
    }

    @Test public void aiOrganiserSortsFilesAndReports() throws Exception {
        HomeTest.loggedIn();
        TransferTest.uploaded("海.png", GalleryTest.png());
        TransferTest.uploaded("合同.pdf", new byte[30]);
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The flag is cleared first so the switch click turns it on through the confirm dialog.
        App.setAiAutoEnabled(false);
        p.findViewById(R.id.swAiProfile).performClick();
        FilesTest.confirm();   // 开启
        assertTrue(App.aiAutoEnabled());
        // Enabling the organiser runs it at once; the summary reports the 2 uploaded files, which
        // end up in 2 folders at the root.
        waitFor(() -> App.aiLastResult().startsWith("AI 已归类 2 个文件"));
        JSONArray folders = Api.call("file_list", "folder_id", "0").optJSONObject("data").optJSONArray("folders");
        assertEquals(2, folders.length());

        AiAgentActivity agent = Robolectric.buildActivity(AiAgentActivity.class).setup().get();
        // The agent screen shows the same stored summary and one category row per folder.
        assertEquals(App.aiLastResult(), text(agent, R.id.tvAgentSummary));
        ListView cats = agent.findViewById(R.id.categoryList);
        assertEquals(2, cats.getAdapter().getCount());
        // Turning the switch off here needs no confirmation, and running while it is off is
        // refused with a toast.
        agent.findViewById(R.id.swAgent).performClick();
        assertFalse(App.aiAutoEnabled());
        agent.findViewById(R.id.btnRun).performClick();
        assertEquals("先打开 AI 自动整理", ShadowToast.getTextOfLatestToast());
    }

    @Test public void statsAndSpaceCleanUp() throws Exception {
        HomeTest.loggedIn();
        TransferTest.uploaded("一.txt", "same".getBytes("UTF-8"));
        TransferTest.uploaded("二.txt", "same".getBytes("UTF-8"));
        TransferTest.uploaded("大.bin", new byte[5000]);
        int old = TransferTest.uploaded("旧.png", GalleryTest.png());
        // Four uploads with one deleted leave 3 files counted and 1 item in the recycle bin.
        Api.call("file_delete", "ids", String.valueOf(old));

        StatsActivity s = Robolectric.buildActivity(StatsActivity.class).setup().get();
        waitFor(() -> "共 3 个文件".equals(text(s, R.id.tvFiles)));
        ListView kinds = s.findViewById(R.id.typeList);
        assertEquals(2, kinds.getAdapter().getCount());
        // Each type row is an Object[] whose first element is its label; the first row is "文件".
        assertEquals("文件", ((Object[]) kinds.getAdapter().getItem(0))[0]);

        SmartSpaceActivity c = Robolectric.buildActivity(SmartSpaceActivity.class).setup().get();
        ListView dup = c.findViewById(R.id.listDup), large = c.findViewById(R.id.listLarge);
        waitFor(() -> dup.getAdapter().getCount() == 1);
        // The two "same" files form one duplicate group, listed under the later upload "二.txt";
        // the 5000-byte file heads the large-file list.
        assertTrue(((String) dup.getAdapter().getItem(0)).startsWith("二.txt"));
        assertTrue(((String) large.getAdapter().getItem(0)).startsWith("大.bin"));
        assertTrue(text(c, R.id.tvTrash).startsWith("回收站 1 个"));
        c.findViewById(R.id.btnEmptyTrash).performClick();
        FilesTest.confirm();
        // Emptying the bin is confirmed through a dialog and drops the count to 0.
        waitFor(() -> text(c, R.id.tvTrash).startsWith("回收站 0 个"));
        dup.performItemClick(null, 0, 0);
        FilesTest.confirm();   // 删除重复的一份
        // Deleting the extra copy leaves no duplicates, so the list empties.
        waitFor(() -> dup.getAdapter().getCount() == 0);
        c.findViewById(R.id.btnOpenStudio).performClick();
        assertEquals(FileStudioActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void settingsScreensWork() throws Exception {
        HomeTest.loggedIn();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // noRecycle is set false before and after the click, so the toggle is seen turning it on
        // and later tests start with it off.
        App.setNoRecycle(false);
        s.findViewById(R.id.btnNoRecycle).performClick();
        assertTrue(App.noRecycle());
        App.setNoRecycle(false);
        // 下载目录：系统目录选择器选内部存储里的文件夹；Android/data 不收；长按恢复默认
        String tree = "content://com.android.externalstorage.documents/tree/";
        s.findViewById(R.id.btnDownloadDir).performClick();
        ShadowActivity.IntentForResult pickDir = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pickDir.intent.getAction());
        // The tree URI decodes to primary:Android/data, which is refused with the "这个目录不能用"
        // dialog; primary:Download/pan is accepted and saved.
        shadowOf(s).receiveResult(pickDir.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(tree + "primary%3AAndroid%2Fdata")));
        assertEquals("这个目录不能用", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dglTitle)).getText().toString());
        shadowOf(s).receiveResult(pickDir.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse(tree + "primary%3ADownload%2Fpan")));
        assertEquals("下载目录已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadDir.dir(s, true).getPath().endsWith("Download/pan"));
        // Long-press plus confirm restores the default folder, whose path ends in "易云储".
        s.findViewById(R.id.btnDownloadDir).performLongClick();
        FilesTest.confirm();
        assertEquals("已恢复默认目录", ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadDir.dir(s, true).getPath().endsWith("易云储"));

        s.findViewById(R.id.btnEnv).performClick();
        EnvActivity env = Robolectric.buildActivity(EnvActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        // The check list fills in after the score appears; entry 4 is the server connection check,
        // marked as passed.
        waitFor(() -> !text(env, R.id.tvScore).isEmpty());
        ListView checks = env.findViewById(R.id.listExt);
        assertEquals("✓ 服务器连接", checks.getAdapter().getItem(4));
        env.findViewById(R.id.btnRepair).performClick();
        assertEquals(PermissionActivity.class.getName(), shadowOf(env).getNextStartedActivity().getComponent().getClassName());

        s.findViewById(R.id.btnHelp).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        help.findViewById(R.id.btnHelpUpdate).performClick();
        assertEquals(UpdateActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        // A crash log is saved with a marker message, so the uploaded report can be found by that
        // text in its stack.
        CrashLogs.save(s, Thread.currentThread(), new IllegalStateException("settings-crash-test"));
        s.findViewById(R.id.btnReport).performClick();
        CrashLogActivity logs = Robolectric.buildActivity(CrashLogActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        ListView list = logs.findViewById(R.id.crashList);
        assertTrue(list.getAdapter().getCount() >= 1);
        logs.findViewById(R.id.btnUploadAll).performClick();
        // Uploading all reports clears the local list, and the stub server must have received one
        // whose stack contains the marker.
        waitFor(() -> list.getAdapter().getCount() == 0);
        boolean sent = false;
        for (JSONObject r : server.crashReports()) if (r.optString("stack").contains("settings-crash-test")) sent = true;
        assertTrue(sent);
    }
}
