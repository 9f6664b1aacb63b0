/*
 * Tests the in-app update flow against releases written into the server's data directory. publish
 * drops an APK and a release.json naming the version, the APK file and the force flag. unpublish
 * removes them and clears UpdateGuard after every test, so no release carries over to the next
 * one. The cases are no release, a normal download that opens the installer, a checksum mismatch,
 * and a forced update that blocks leaving.
 */
package com.mivator.pan;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends ServerTest {

    /** 发布包放在替代服务端数据目录的 release/ 下 */
    static File releaseDir() { return new File(server.outbox().getParentFile(), "release"); }

    /**
     * Writes pan-<code>.apk and a release.json that points at it; version_name is always "1.1".
     */
    static File publish(int code, boolean force, byte[] apk) throws Exception {
        File dir = releaseDir();
        dir.mkdirs();
        File file = new File(dir, "pan-" + code + ".apk");
        Files.write(file.toPath(), apk);
        Files.write(new File(dir, "release.json").toPath(), new JSONObject().put("version_code", code).put("version_name", "1.1")
                .put("apk_name", file.getName()).put("force", force).put("notes", "修复问题").toString().getBytes("UTF-8"));
        return file;
    }

    @After public void unpublish() throws Exception {
        File dir = releaseDir();
        File[] all = dir.listFiles();
        if (all != null) for (File f : all) f.delete();
        dir.delete();
        // UpdateGuard is cleared as well, since a forced release leaves it active.
        UpdateGuard.clear();
    }

    static String latest(UpdateActivity a) { return ((TextView) a.findViewById(R.id.tvLatestVersion)).getText().toString(); }

    @Test public void saysUpToDateWithoutNewerRelease() throws Exception {
        HomeTest.loggedIn();
        UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // With no release, the page reports the current code 1048 against online 0.
        waitFor(() -> latest(a).startsWith("已是最新版本 · 当前 1048 / 线上 0"));
    }

    @Test public void newerReleaseIsDownloadedCheckedAndInstalled() throws Exception {
        HomeTest.loggedIn();
        publish(1049, false, randomBytes(3000));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        waitFor(() -> latest(a).equals("发现新版本 v1049（1.1） · 可下载"));
        a.findViewById(R.id.btnUpdateNow).performClick();
        TextView progress = a.findViewById(R.id.tvUpdateProgress);
        waitFor(() -> { runServices(); return progress.getText().toString().startsWith("下载完成，正在打开系统安装器"); });
        Intent install = shadowOf(a).getNextStartedActivity();
        // The installer URI uses a fixed file name, not the published APK name.
        assertEquals("content://com.mivator.pan.apk/yiyunchu-update.apk", install.getDataString());
    }

    @Test public void packageWithWrongChecksumIsNotInstalled() throws Exception {
        HomeTest.loggedIn();
        File apk = publish(1050, false, randomBytes(3000));
        UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        waitFor(() -> latest(a).startsWith("发现新版本 v1050"));
        // 检查之后服务器上的包被换掉：下到的文件和公布的 SHA-256 对不上
        Files.write(apk.toPath(), randomBytes(2999));
        a.findViewById(R.id.btnUpdateNow).performClick();
        TextView progress = a.findViewById(R.id.tvUpdateProgress);
        waitFor(() -> { runServices(); return "安装包校验失败，请重新下载".equals(progress.getText().toString()); });
        // The failed check must leave no installer activity started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void forcedUpdateKeepsUserInUpdateScreen() throws Exception {
        HomeTest.loggedIn();
        publish(1051, true, randomBytes(100));
        MainActivity home = FilesTest.open();
        // The home screen starts UpdateActivity by itself once it sees the forced release, so the
        // test only waits for a started activity.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent toUpdate = shadowOf(home).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), toUpdate.getComponent().getClassName());
        assertTrue(UpdateGuard.active());
        UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class, toUpdate).setup().get();
        waitFor(() -> latest(a).endsWith("· 强制更新"));
        a.onBackPressed();
        assertEquals("强制更新完成前不能退出", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
