/*
 * End-to-end transfer tests. Each test logs in, pushes an upload or download through
 * TransferManager and the service via finish(), then checks the result against the server's file
 * list or the local file. Helpers look files up by name in the root folder, hash bytes with SHA-1
 * to compare with the server's hash field, and upload directly through Api to seed downloads.
 * Cases covered are small and chunked uploads, member parallelism, download naming and resuming,
 * slow links, cancelling and size limits.
 */
package com.mivator.pan;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TransferTest extends ServerTest {

    static JSONObject serverFile(String name) {
        JSONArray files = Api.call("file_list", "folder_id", "0").optJSONObject("data").optJSONArray("files");
        // Returns the first root-folder entry with that exact name, or null when none matches.
        for (int i = 0; i < files.length(); i++) if (name.equals(files.optJSONObject(i).optString("name"))) return files.optJSONObject(i);
        return null;
    }

    static String sha1(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Masking to 0..255 makes each byte print as exactly two lowercase hex digits, for example
        // -1 as ff.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** 上传一个文件并返回它在服务端的 id */
    static int uploaded(String name, byte[] data) throws Exception {
        // Calls Api.upload directly rather than TransferManager, so no TransferTask is created.
        JSONObject r = Api.upload("file_upload", localFile(name, data), "folder_id", "0");
        assertTrue(r.toString(), r.optBoolean("ok"));
        return r.optJSONObject("data").optInt("id");
    }

    private static Context ctx() { return RuntimeEnvironment.getApplication(); }

    @Test public void smallUploadGoesThroughFileUpload() throws Exception {
        HomeTest.loggedIn();
        byte[] data = randomBytes(3000);
        TransferTask t = finish(TransferManager.get().upload(ctx(), localFile("小文件.bin", data), 0));
        // t.error is the assertion message, so a failure shows why the task failed.
        assertEquals(t.error, 2, t.status);
        JSONObject f = serverFile("小文件.bin");
        assertEquals(sha1(data), f.optString("hash"));
        assertEquals(f.optLong("id"), t.fileId);
    }

    @Test public void chunkedUploadOverEightMiBArrivesWhole() throws Exception {
        HomeTest.loggedIn();
        // 8 MiB plus 1234 bytes, just over eight MiB. Both size and hash must match, so a lost or
        // repeated chunk fails the test.
        byte[] data = randomBytes(8 * 1024 * 1024 + 1234);
        TransferTask t = finish(TransferManager.get().upload(ctx(), localFile("大文件.bin", data), 0));
        assertEquals(t.error, 2, t.status);
        JSONObject f = serverFile("大文件.bin");
        assertEquals(data.length, f.optLong("size"));
        assertEquals(sha1(data), f.optString("hash"));
    }

    @Test public void memberUploadsChunksInParallelWithMemberThreadCount() throws Exception {
        String user = HomeTest.loggedIn();
        // 测试代码把账号设成会员；会员的并发数由登录应答带回（服务端设为 3），经登录页保存
        MemberTest.becomeMember(user);
        App.logout();
        server.setConfig("vip_upload_threads", "3");
        try {
            // Marking onboarding as done stops LoginActivity from starting the permission screen.
            App.prefs().edit().putBoolean("perm_onboard_v14", true).apply();
            LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((android.widget.EditText) login.findViewById(R.id.etUser)).setText(user);
            ((android.widget.EditText) login.findViewById(R.id.etPass)).setText("secret1");
            login.findViewById(R.id.btnLogin).performClick();
            waitFor(login::isFinishing);
        } finally {
            // The config goes back to 8 even if login fails, so later tests see the usual value.
            server.setConfig("vip_upload_threads", "8");
        }
        // 16 MiB plus 10 bytes, over the eight MiB of the chunked test above.
        byte[] data = randomBytes(4 * 4 * 1024 * 1024 + 10);
        TransferTask t = finish(TransferManager.get().upload(ctx(), localFile("会员.bin", data), 0));
        assertEquals(t.error, 2, t.status);
        assertTrue(t.vip);
        assertEquals(3, t.threads);
        assertEquals(sha1(data), serverFile("会员.bin").optString("hash"));
    }

    @Test public void downloadLandsInDownloadDir() throws Exception {
        HomeTest.loggedIn();
        byte[] data = randomBytes(50000);
        int id = uploaded("下载我.bin", data);
        TransferTask t = finish(TransferManager.get().download(ctx(), Api.fileUrl("file_download", String.valueOf(id)), "下载我.bin", false));
        assertEquals(t.error, 2, t.status);
        // The task's file must be exactly the path DownloadDir.fileFor chooses for this name.
        assertEquals(DownloadDir.fileFor(ctx(), "下载我.bin", false), t.file);
        assertArrayEquals(data, Files.readAllBytes(t.file.toPath()));
        // 超长文件名、唯一的点在开头：截到 150 个字符，不因扩展名过长而出错
        TransferTask longName = finish(TransferManager.get().download(ctx(), Api.fileUrl("file_download", String.valueOf(id)), "a." + "x".repeat(170), false));
        assertEquals(longName.error, 2, longName.status);
        assertEquals(150, longName.file.getName().length());
    }

    @Test public void slowDownloadOutlastingProgressBroadcastsArrivesWhole() throws Exception {
        HomeTest.loggedIn();
        byte[] data = randomBytes(4 * 1024 * 1024);
        int id = uploaded("慢链路.bin", data);
        // 经慢速代理要下好几秒，其间的进度广播都比工作线程的计数晚到
        App.setBaseUrl(slowLink(1536 * 1024));
        TransferTask t = finish(TransferManager.get().download(ctx(), Api.fileUrl("file_download", String.valueOf(id)), "慢链路.bin", false));
        assertEquals(t.error, 2, t.status);
        assertArrayEquals(data, Files.readAllBytes(t.file.toPath()));
    }

    @Test public void downloadResumesFromPart() throws Exception {
        HomeTest.loggedIn();
        byte[] data = randomBytes(40000);
        int id = uploaded("续传.bin", data);
        File target = DownloadDir.fileFor(ctx(), "续传.bin", false);
        target.getParentFile().mkdirs();
        // 已下好的前半段故意写成别的内容：续传只取后半段，前半段原样留下
        byte[] head = new byte[15000];
        Arrays.fill(head, (byte) 7);
        // The partial file sits beside the target with a .part suffix.
        Files.write(new File(target.getPath() + ".part").toPath(), head);
        TransferTask t = finish(TransferManager.get().download(ctx(), Api.fileUrl("file_download", String.valueOf(id)), "续传.bin", false));
        assertEquals(t.error, 2, t.status);
        byte[] got = Files.readAllBytes(target.toPath());
        assertEquals(data.length, got.length);
        // The head check confirms bytes 0..14999 are still sevens, and the tail check confirms
        // bytes 15000..39999 match the upload, so only the last 25000 bytes were fetched.
        assertArrayEquals(head, Arrays.copyOfRange(got, 0, head.length));
        assertArrayEquals(Arrays.copyOfRange(data, head.length, data.length), Arrays.copyOfRange(got, head.length, got.length));
    }

    @Test public void canceledTaskEndsAsFourAndIsLoggedCanceled() throws Exception {
        HomeTest.loggedIn();
        TransferTask t = TransferManager.get().upload(ctx(), localFile("取消.bin", randomBytes(2000)), 0);
        // Cancel is issued right after queuing and must report success.
        assertTrue(TransferManager.get().cancel(t.id));
        finish(t);
        assertEquals(4, t.status);
        waitFor(() -> {
            JSONArray items = TransferHistory.list(120).optJSONObject("data").optJSONArray("items");
            return items.length() == 1 && "canceled".equals(items.optJSONObject(0).optString("status"))
                    && "取消.bin".equals(items.optJSONObject(0).optString("name"));
        });
        assertEquals(null, serverFile("取消.bin"));
    }

    @Test public void uploadOverLimitFails() throws Exception {
        HomeTest.loggedIn();
        Uri big = localFile("超限.bin", randomBytes(10000));
        // 客户端按服务器声明的上限拦下非网盘上传
        App.saveServerInfo(5000, 1);
        TransferTask t = TransferManager.get().upload(ctx(), big, "lobby_upload", "content", "");
        assertEquals(3, t.status);
        assertTrue(t.error, t.error.startsWith("服务器单文件上限 "));
        // 服务端自己也拦
        server.setConfig("max_upload", "5000");
        try {
            TransferTask u = finish(TransferManager.get().upload(ctx(), big, 0));
            assertEquals(3, u.status);
            assertEquals("文件超过上传上限", u.error);
        } finally {
            // Resetting to 0 in finally keeps the limit from reaching later tests.
            server.setConfig("max_upload", "0");
        }
    }
}
