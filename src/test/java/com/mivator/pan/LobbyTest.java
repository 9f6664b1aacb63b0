/*
 * Drives the chat lobby, LobbyActivity, against the test server, switching App's single stored
 * login between accounts to act as sender, reader or admin. The helpers find a message by its
 * content in the activity's list, render its row, fire the list's long-press listener and
 * type-and-send through the real views. Each check that depends on a background request waits with
 * waitFor. The tests cover input limits, read receipts across two accounts, image and file
 * attachments through upload and download, admin-only deletion, and the server switches that close
 * the lobby or refuse sending.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LobbyTest extends ServerTest {

    static ListView list(LobbyActivity a) { return a.findViewById(R.id.list); }

    /** 内容为 content 的消息在列表里的位置，没有时为 -1 */
    static int pos(LobbyActivity a, String content) {
        // This is a linear scan over the adapter that returns the first message whose content
        // matches.
        ListView l = list(a);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (content.equals(((JSONObject) l.getAdapter().getItem(i)).optString("content"))) return i;
        return -1;
    }

    static View row(LobbyActivity a, String content) {
        int i = pos(a, content);
        // The row is null when the message is absent, so waitFor can wait for a message both to
        // appear and to be removed.
        return i < 0 ? null : list(a).getAdapter().getView(i, null, list(a));
    }

    /** 长按这条消息；返回长按是否被接住 */
    static boolean longPress(LobbyActivity a, String content) {
        int i = pos(a, content);
        // The listener is called directly, with a null view and the position reused as the id. Its
        // return value tells whether the long press was handled.
        return list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, i, i);
    }

    static void send(LobbyActivity a, String text) {
        ((EditText) a.findViewById(R.id.etMsg)).setText(text);
        // Sending goes through the real button, so the same input checks apply as for a user.
        a.findViewById(R.id.btnSend).performClick();
    }

    @Test public void messageSentByOneUserIsSeenAndReadByAnother() throws Exception {
        String alice = HomeTest.loggedIn();
        LobbyActivity a = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        // Empty input is refused with a toast at once, with no wait.
        send(a, "");
        assertEquals("说点什么再发吧", ShadowToast.getTextOfLatestToast());
        StringBuilder tooLong = new StringBuilder();
        // 501 characters, one more than the 500 allowed.
        for (int i = 0; i < 501; i++) tooLong.append('字');
        send(a, tooLong.toString());
        assertEquals("消息最多 500 个字", ShadowToast.getTextOfLatestToast());
        String text = "大家好 " + uniqueName("m");
        send(a, text);
        waitFor(() -> row(a, text) != null);
        // The message shows as unread until another account reads it.
        assertEquals("未读", ((TextView) row(a, text).findViewById(R.id.tvRead)).getText().toString());

        // bob 在另一台手机上：本机已读标记从头算
        App.prefs().edit().putLong("last_lobby_id", 0).apply();
        // A second account replaces the first in App's stored login.
        HomeTest.loggedIn();
        MainActivity home = FilesTest.open();
        TextView badge = home.findViewById(R.id.badgeLobby);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        home.findViewById(R.id.navLobby).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // The lobby is built from the intent the home screen started.
        LobbyActivity b = Robolectric.buildActivity(LobbyActivity.class, open).setup().get();
        waitFor(() -> row(b, text) != null);
        assertEquals(alice, ((TextView) row(b, text).findViewById(R.id.tvUser)).getText().toString());
        // 已读标记在后台发出：等服务端记上再换回 alice 登录，免得它带着 alice 的登录发
        waitFor(() -> {
            // The check reads the last entry of lobby_list, so it relies on the message just sent
            // being last there.
            JSONArray all = Api.call("lobby_list").optJSONArray("data");
            return all.optJSONObject(all.length() - 1).optInt("read_count") == 1;
        });
        // bob 读过之后，alice 开着的大厅轮询到已读
        HomeTest.loginAs(alice);
        waitFor(() -> {
            // Each poll advances the main clock by 1.5 s so the lobby's periodic refresh runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            return "1 人已读".equals(((TextView) row(a, text).findViewById(R.id.tvRead)).getText().toString());
        });
    }

    @Test public void imageAndFileGoThroughUploadAndDownload() throws Exception {
        HomeTest.loggedIn();
        LobbyActivity a = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        a.findViewById(R.id.btnLobbyImage).performClick();
        Intent pickImage = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker result carries the local file's URI as its data, which attaches the image to
        // the next message.
        shadowOf(a).receiveResult(pickImage, Activity.RESULT_OK, new Intent().setData(localFile("合影.png", GalleryTest.png())));
        String caption = "看图 " + uniqueName("c");
        send(a, caption);
        // runServices drives the attachment upload; the message row appears only after it.
        waitFor(() -> { runServices(); return row(a, caption) != null; });
        View img = row(a, caption).findViewById(R.id.ivMsgImage);
        assertEquals(View.VISIBLE, img.getVisibility());
        img.performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        // The full-screen viewer labels itself with the file name and a zoom hint.
        waitFor(() -> MemberTest.byText(full.getWindow().getDecorView(), "合影.png · 双指缩放，拖动查看") != null);

        // 3000 random bytes, compared byte for byte after the download.
        byte[] doc = randomBytes(3000);
        a.findViewById(R.id.btnLobbyFile).performClick();
        Intent pickFile = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pickFile, Activity.RESULT_OK, new Intent().setData(localFile("说明.bin", doc)));
        String note = "附件 " + uniqueName("f");
        send(a, note);
        waitFor(() -> { runServices(); return row(a, note) != null; });
        TextView file = row(a, note).findViewById(R.id.tvFile);
        assertEquals("文件 · 说明.bin（点我下载）", file.getText().toString());
        // Tapping the file line starts a download, and finish waits for that transfer.
        file.performClick();
        TransferTask t = finish(TransferManager.get().latestActive());
        assertArrayEquals(doc, Files.readAllBytes(t.file.toPath()));

        // 超过服务器单文件上限的附件当场被拒：发送键马上恢复，并说明原因
        App.saveServerInfo(5000, 1);
        a.findViewById(R.id.btnLobbyFile).performClick();
        Intent pickBig = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pickBig, Activity.RESULT_OK, new Intent().setData(localFile("太大.bin", randomBytes(10000))));
        send(a, "太大");
        // The send button shows its normal text right away, with no waitFor needed.
        assertEquals("发送", ((TextView) a.findViewById(R.id.btnSend)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("服务器单文件上限 "));
    }

    @Test public void onlyAdminDeletesMessages() throws Exception {
        HomeTest.loggedIn();
        String text = "要删的 " + uniqueName("d");
        // The message is posted straight through Api as the ordinary user.
        assertTrue(Api.call("lobby_send", "content", text).optBoolean("ok"));
        // 普通用户长按消息不出删除菜单
        LobbyActivity u = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        waitFor(() -> row(u, text) != null);
        // false means the long press was not handled, so no delete menu opened.
        assertFalse(longPress(u, text));

        HomeTest.loginAs(ADMIN);
        LobbyActivity a = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        waitFor(() -> row(a, text) != null);
        // For the admin the long press is handled, and confirm accepts the deletion dialog.
        assertTrue(longPress(a, text));
        FilesTest.confirm();
        waitFor(() -> row(a, text) == null);
    }

    @Test public void lobbySwitchedOffClosesAndRefusesSending() throws Exception {
        HomeTest.loggedIn();
        // The server config is shared by all tests, so finally puts both switches back on.
        server.setConfig("lobby_send_enabled", "0");
        try {
            // 本机还当大厅能发（只有个人页会同步开关）：照常发出，显示服务端的拒绝，发送键恢复
            LobbyActivity s = Robolectric.buildActivity(LobbyActivity.class).setup().get();
            // The client still sends, and the server's refusal comes back as a toast.
            send(s, "hi");
            waitFor(() -> "管理员已关闭大厅发送".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("发送", ((TextView) s.findViewById(R.id.btnSend)).getText().toString());
            server.setConfig("lobby_enabled", "0");
            LobbyActivity a = Robolectric.buildActivity(LobbyActivity.class).setup().get();
            // With the lobby switched off, a newly opened lobby finishes itself.
            waitFor(a::isFinishing);
            assertEquals("管理员已关闭会话大厅", ShadowToast.getTextOfLatestToast());
        } finally {
            server.setConfig("lobby_send_enabled", "1");
            server.setConfig("lobby_enabled", "1");
        }
    }
}
