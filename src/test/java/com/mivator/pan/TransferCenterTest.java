/*
 * Tests the transfer centre screen, which merges in-memory tasks from TransferManager with the
 * server's transfer history, and also tests the per-task dialog. Each test creates real uploads
 * and downloads, drives them with finish(), then opens TransferActivity and inspects list rows,
 * the summary line, tabs, filters and dialogs. The status numbers seen here are 2 for done, 3 for
 * failed and 4 for canceled.
 */
package com.mivator.pan;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TransferCenterTest extends ServerTest {

    /**
     * Counts server-side history items as returned by TransferHistory.list(120).
     */
    private static int historyCount() {
        JSONArray items = TransferHistory.list(120).optJSONObject("data").optJSONArray("items");
        return items.length();
    }

    /** 列表里的任务行（去掉日期段头） */
    private static int taskRows(ListView list) {
        int n = 0;
        // Only TransferTask items are counted, so date header rows are left out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof TransferTask) n++;
        return n;
    }

    private static TextView view(TransferActivity a, int id) { return a.findViewById(id); }

    @Test public void centreMergesHistoryFiltersRetriesAndClears() throws Exception {
        HomeTest.loggedIn();
        TransferTask done = finish(TransferManager.get().upload(RuntimeEnvironment.getApplication(), localFile("传好了.bin", randomBytes(100)), 0));
        // File id 999999 is never uploaded here, so this download ends failed.
        TransferTask failed = finish(TransferManager.get().download(RuntimeEnvironment.getApplication(), Api.fileUrl("file_download", "999999"), "没有这个.bin", false));
        assertEquals(2, done.status);
        assertEquals(3, failed.status);
        // 失败记录的 remoteId 在记上之后才回填：等它回填，中心才认得出是同一条
        waitFor(() -> historyCount() == 2 && failed.remoteId > 0);
        // 另一台设备留下的记录：只在服务端历史里
        Api.call("transfer_log_add", "dir", "down", "name", "别处下载.zip", "size", "10", "status", "done",
                "message", "", "created_at", String.valueOf(System.currentTimeMillis() / 1000), "file_id", "0");

        ActivityController<TransferActivity> c = Robolectric.buildActivity(TransferActivity.class).setup();
        TransferActivity a = c.get();
        ListView list = a.findViewById(R.id.list);
        // Three rows: the finished upload, the failed download matched to its own history record
        // instead of appearing twice, and the record that exists only on the server.
        waitFor(() -> taskRows(list) == 3);
        assertEquals("进行中 0 个 · 已完成 2 个 · 失败 1 个", view(a, R.id.tvSummary).getText().toString());
        // 过了 15 秒节流后断网回到页面：记录读不到，已显示的记录照旧
        String base = App.baseUrl();
        // The new base URL makes the history reload fail. Setting lastHistoryLoad to 1 makes the
        // throttle see the last load as long past, so pause and resume trigger a reload.
        App.setBaseUrl("http://127.0.0.1:1/");
        ReflectionHelpers.setField(a, "lastHistoryLoad", 1L);
        c.pause().resume();
        // Waits for the reload attempt to end before checking that the three rows survived it.
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(a, "loadingHistory"));
        assertEquals(3, taskRows(list));
        App.setBaseUrl(base);
        view(a, R.id.tabUp).performClick();
        assertEquals(1, taskRows(list));
        // 普通上传只用一条连接
        list.getAdapter().getView(1, null, list).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("普通上传 · 1 路并发 · 关闭弹窗不会中断", ((TextView) d.findViewById(R.id.tvDSub)).getText().toString());
        d.dismiss();
        view(a, R.id.tabAll).performClick();
        view(a, R.id.filterFail).performClick();
        assertEquals(1, taskRows(list));
        view(a, R.id.filterDone).performClick();
        assertEquals(2, taskRows(list));

        view(a, R.id.btnRetryFailed).performClick();
        assertEquals("已重新加入 1 个任务", ShadowToast.getTextOfLatestToast());
        // 原任务已交给新任务：不再算失败，再按一次也不会再下一遍
        assertEquals("进行中 1 个 · 已完成 2 个", view(a, R.id.tvSummary).getText().toString());
        view(a, R.id.btnRetryFailed).performClick();
        assertEquals("没有失败任务", ShadowToast.getTextOfLatestToast());
        // 重试的任务结束后另记一条（异步）：等它记上再清，免得清完才到
        waitFor(() -> { runServices(); return TransferManager.get().activeCount() == 0 && historyCount() == 4; });
        view(a, R.id.filterAll).performClick();
        // Clearing empties the list at once and the server history afterwards, which is why the
        // next wait polls historyCount.
        view(a, R.id.btnClear).performClick();
        assertEquals(0, taskRows(list));
        waitFor(() -> historyCount() == 0);
    }

    @Test public void dialogShowsProgressCancelsAndCloses() throws Exception {
        HomeTest.loggedIn();
        TransferTask t = TransferManager.get().upload(RuntimeEnvironment.getApplication(), localFile("弹窗.bin", randomBytes(100)), 0);
        TransferActivity a = Robolectric.buildActivity(TransferActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        waitFor(() -> taskRows(list) == 1);
        // 点任务行打开传输弹窗
        list.getAdapter().getView(1, null, list).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView btn = d.findViewById(R.id.btnDCancel);
        assertEquals("弹窗.bin", ((TextView) d.findViewById(R.id.tvDName)).getText().toString());
        assertEquals("取消排队", btn.getText().toString());
        // While queued, the button cancels the task, and finish then runs the service until the
        // task reports finished.
        btn.performClick();
        finish(t);
        assertEquals(4, t.status);
        assertEquals("已取消，可回传输中心重试", ((TextView) d.findViewById(R.id.tvDStatus)).getText().toString());
        assertEquals("关闭", btn.getText().toString());
        btn.performClick();
        assertTrue(!d.isShowing());
    }

    @Test public void dialogLeftOpenStopsListeningWhenItsPageCloses() throws Exception {
        HomeTest.loggedIn();
        TransferTask t = TransferManager.get().upload(RuntimeEnvironment.getApplication(), localFile("没关.bin", randomBytes(100)), 0);
        ActivityController<TransferActivity> c = Robolectric.buildActivity(TransferActivity.class).setup();
        // The manager's listener list is read directly so registrations can be counted.
        List<?> listeners = ReflectionHelpers.getField(TransferManager.get(), "listeners");
        int before = listeners.size();
        TransferDialog.show(c.get(), t, true);
        Dialog d = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Showing the dialog adds exactly one listener once the main looper has run.
        assertEquals(before + 1, listeners.size());
        c.pause().stop().destroy();
        // 系统销毁页面时收起它没关的窗口（Robolectric 不做这一步，这里照做）
        d.getWindow().getWindowManager().removeViewImmediate(d.getWindow().getDecorView());
        // before already included the activity's own listener, so before - 1 means both the page's
        // and the dialog's listeners were removed.
        assertEquals(before - 1, listeners.size());
    }

    @Test public void finishedApkDownloadOpensInstaller() throws Exception {
        HomeTest.loggedIn();
        byte[] apk = randomBytes(2048);
        int id = TransferTest.uploaded("新版本.apk", apk);
        // Allowing install requests lets the finished download go straight to the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        TransferTask t = TransferManager.get().download(RuntimeEnvironment.getApplication(), Api.fileUrl("file_download", String.valueOf(id)), "新版本.apk", true);
        TransferActivity a = Robolectric.buildActivity(TransferActivity.class).setup().get();
        TransferDialog.show(a, t, true);
        Dialog d = ShadowDialog.getLatestDialog();
        finish(t);
        waitFor(() -> "安装".equals(((TextView) d.findViewById(R.id.btnDCancel)).getText().toString()));
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        Uri uri = install.getData();
        // The installer gets a content URI under the app's apk authority with the encoded file
        // name, and reading that URI yields exactly the uploaded bytes.
        assertEquals("content://com.mivator.pan.apk/" + Uri.encode("新版本.apk"), uri.toString());
        assertArrayEquals(apk, RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes());
    }
}
