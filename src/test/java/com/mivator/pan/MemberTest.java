/*
 * Tests membership features against the test server. becomeMember sets an account's vip field
 * inside the server's user list by reflection and logs in again, so App picks up the member
 * status. byText and click find views by exact text and tap the nearest clickable ancestor, and
 * Photos answers MediaStore queries with one image for the album backup. The tests check payment
 * orders that stay unpaid, custom amount limits, the gates a new user meets, member tools whose
 * output is uploaded back, offline download from a local HTTP server, downloads through an
 * acceleration node and the quota label.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 会员：新用户走到会员检查为止；测试代码把账号设成会员后跑检查后面的功能 */
public class MemberTest extends ServerTest {

    /** 测试代码直接改替代服务端里的账号，然后按登录页的方式重新登录 */
    static void becomeMember(String user) throws Exception {
        // The server's private users list and its fields are reached by name, so renaming them
        // breaks this helper.
        Field f = server.getClass().getDeclaredField("users");
        f.setAccessible(true);
        for (Object u : (List<?>) f.get(server)) {
            Field name = u.getClass().getDeclaredField("username");
            name.setAccessible(true);
            // Every entry with a matching username is updated, not just the first.
            if (!user.equals(name.get(u))) continue;
            Field vip = u.getClass().getDeclaredField("vip");
            vip.setAccessible(true);
            vip.set(u, true);
        }
        // Logging in again refreshes App's saved member fields from the server; isVipActive then
        // has to report true.
        HomeTest.loginAs(user);
        assertTrue(App.isVipActive());
    }

    static View byText(View root, String text) {
        // Depth-first search with exact whole-text matching; the first match in child order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View v = byText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /** 点文字所在的、能点的那一层 */
    static void click(Activity a, String text) {
        View v = byText(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("页面上没有：" + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    @Test public void payFlowCreatesOrderThatStaysUnpaid() throws Exception {
        HomeTest.loggedIn();
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        click(vip, "开通 VIP");
        Intent toMember = shadowOf(vip).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), toMember.getComponent().getClassName());
        MemberActivity m = Robolectric.buildActivity(MemberActivity.class, toMember).setup().get();
        LinearLayout plans = m.findViewById(R.id.memberPlanBox);
        // The server offers two plans; the first is the monthly plan used below.
        waitFor(() -> plans.getChildCount() == 2);
        plans.getChildAt(0).performClick();
        assertEquals("会员 · 月度会员 · 支付替身（不收款）", ((TextView) m.findViewById(R.id.tvPayHint)).getText().toString());
        m.findViewById(R.id.btnPay).performClick();
        // Order creation is asynchronous, so the test waits until the pay screen has been started.
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent toPay = shadowOf(m).getNextStartedActivity();
        // 1500 cents is the ¥15.00 shown in the order list at the end.
        assertEquals(1500, toPay.getLongExtra("amount_cents", 0));

        PayActivity pay = Robolectric.buildActivity(PayActivity.class, toPay).setup().get();
        assertEquals("支付方式：standin", ((TextView) pay.findViewById(R.id.tvPayMethod)).getText().toString());
        pay.findViewById(R.id.btnOpenPay).performClick();
        Intent page = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The open-pay button views the order's pay_url.
        assertEquals(toPay.getStringExtra("pay_url"), page.getDataString());
        // 自动查询进行中时点按会被忽略：没等到提示就再点一次
        waitFor(() -> {
            // Stop once the not-yet-paid toast appears. Until then, tap again, since taps made
            // during the automatic check are ignored.
            if ("还没有收到支付结果，支付完成后请再刷新".equals(ShadowToast.getTextOfLatestToast())) return true;
            pay.findViewById(R.id.btnCheck).performClick();
            return false;
        });
        // No payment arrives, so the account stays a non-member.
        assertFalse(App.isVipActive());

        m.findViewById(R.id.btnOrders).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "我的订单") != null);
        String orders = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dglMessage)).getText().toString();
        // The order keeps the plan name, its price with two decimals and the unpaid status.
        assertTrue(orders, orders.startsWith("月度会员 · ¥15.00 · 待支付"));
    }

    @Test public void customAmountIsCheckedThenOrdered() throws Exception {
        HomeTest.loggedIn();
        MemberActivity m = Robolectric.buildActivity(MemberActivity.class).setup().get();
        waitFor(() -> m.findViewById(R.id.customPayBox).getVisibility() == View.VISIBLE);
        EditText amount = m.findViewById(R.id.customAmount);
        // Three decimal places fail the amount format check.
        amount.setText("0.001");
        m.findViewById(R.id.btnCustomPay).performClick();
        assertEquals("请输入正确金额，最多两位小数", ShadowToast.getTextOfLatestToast());
        // 20000 is over the 10000.00 ceiling for a single payment.
        amount.setText("20000");
        m.findViewById(R.id.btnCustomPay).performClick();
        assertEquals("单笔金额不能超过 10000.00 元", ShadowToast.getTextOfLatestToast());
        // 12.5 becomes 1250 cents and a title with two decimals, ¥12.50.
        amount.setText("12.5");
        m.findViewById(R.id.btnCustomPay).performClick();
        waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent toPay = shadowOf(m).getNextStartedActivity();
        assertEquals(1250, toPay.getLongExtra("amount_cents", 0));
        assertEquals("自定义充值 ¥12.50", toPay.getStringExtra("title"));
    }

    @Test public void newUserMeetsEveryMemberCheck() throws Exception {
        HomeTest.loggedIn();
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        click(vip, "离线下载");
        // A non-member sees each feature but gets a toast instead of the feature.
        assertEquals("这是 VIP 专属功能，普通用户可以看到但不能使用", ShadowToast.getTextOfLatestToast());
        click(vip, "相册备份");
        assertEquals("VIP 专属功能，开通后使用相册自动备份", ShadowToast.getTextOfLatestToast());

        OfflineActivity off = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        // The gated screens finish during setup and send the user to VipActivity.
        assertTrue(off.isFinishing());
        assertEquals(VipActivity.class.getName(), WorkToolsTest.started(off));
        VipFeatureActivity feature = Robolectric.buildActivity(VipFeatureActivity.class, new Intent().putExtra("key", "vault")).setup().get();
        assertTrue(feature.isFinishing());
        assertEquals(VipActivity.class.getName(), WorkToolsTest.started(feature));

        TransferTest.uploaded("图.png", GalleryTest.png());
        MainActivity main = FilesTest.open();
        waitFor(() -> FilesTest.names(main).size() == 1);
        // The file menu's member-tools entry is gated the same way.
        FilesTest.menu(main, "图.png", "会员工具");
        assertEquals("VIP 专属工具，开通后可直接处理这个文件", ShadowToast.getTextOfLatestToast());
        assertEquals(VipActivity.class.getName(), WorkToolsTest.started(main));
    }

    @Test public void memberOpensFeaturesFromVipCentre() throws Exception {
        String user = HomeTest.loggedIn();
        becomeMember(user);
        // 64 zero bytes under a .mp4 name; the test checks only the name passed to VideoActivity.
        TransferTest.uploaded("片.mp4", new byte[64]);
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        // 功能目录从服务端同步并缓存
        waitFor(() -> App.prefs().getString("vip_feature_catalog_v141", "").contains("视频原画"));
        // The feature list shows the synced entry after it has been cached.
        waitFor(() -> byText(vip.getWindow().getDecorView(), "视频原画") != null);
        click(vip, "离线下载");
        assertEquals(OfflineActivity.class.getName(), WorkToolsTest.started(vip));
        click(vip, "视频原画");
        Intent toFeature = shadowOf(vip).getNextStartedActivity();
        assertEquals("video", toFeature.getStringExtra("key"));
        VipFeatureActivity f = Robolectric.buildActivity(VipFeatureActivity.class, toFeature).setup().get();
        assertTrue(byText(f.getWindow().getDecorView(), "选一个网盘视频直接播放") != null);
        click(f, "选择视频播放");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dglList) != null);
        // The first file in the pick dialog is the only upload, the video.
        FilesTest.choose(0);
        Intent play = shadowOf(f).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("片.mp4", play.getStringExtra("name"));
    }

    @Test public void offlineDownloadFetchesLinkIntoFiles() throws Exception {
        String user = HomeTest.loggedIn();
        becomeMember(user);
        byte[] body = randomBytes(5000);
        // Port 0 takes a free local port, which is read back for the link.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler replies 200 with the body's exact length.
        web.createContext("/files/data.bin", ex -> { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
        web.start();
        try {
            OfflineActivity a = Robolectric.buildActivity(OfflineActivity.class).setup().get();
            ((EditText) a.findViewById(R.id.etUrl)).setText("ftp://example");
            a.findViewById(R.id.btnAdd).performClick();
            assertEquals("请填写完整的 http/https 链接", ShadowToast.getTextOfLatestToast());
            ((EditText) a.findViewById(R.id.etUrl)).setText("http://127.0.0.1:" + web.getAddress().getPort() + "/files/data.bin");
            a.findViewById(R.id.btnAdd).performClick();
            waitFor(() -> byText(a.getWindow().getDecorView(), "开始下载") != null);
            click(a, "开始下载");
            waitFor(() -> "已下载到网盘：data.bin".equals(ShadowToast.getTextOfLatestToast()));
            // The server's hash of the stored file equals the SHA-1 of the served bytes, which
            // proves a complete copy.
            assertEquals(TransferTest.sha1(body), TransferTest.serverFile("data.bin").optString("hash"));
            waitFor(() -> byText(a.getWindow().getDecorView(), "已存入网盘") != null);
            click(a, "删除任务");
            FilesTest.confirm();
            // Deleting the only task brings the count back to 0.
            waitFor(() -> "0 个任务".equals(((TextView) a.findViewById(R.id.tvCount)).getText().toString()));
        } finally {
            // The web server is stopped whatever the outcome, so the port is freed.
            web.stop(0);
        }
    }

    /** 设备上的媒体库：一张照片 */
    public static class Photos extends ContentProvider {
        /**
         * Set by the backup test before the provider is registered; every query and openFile reads
         * this one file.
         */
        static File photo;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED});
            // Only image URIs get a row, with id 7 and the file's real size; other media queries
            // return an empty cursor.
            if (uri.getPath().contains("images")) c.addRow(new Object[]{7L, "IMG_0007.png", photo.length(), 1700000000L});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the same file, read-only.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void albumBackupUploadsEachNewPhotoOnceForMembers() throws Exception {
        Photos.photo = new File(localFile("IMG_0007.png", GalleryTest.png()).getPath());
        // Registering under MediaStore's authority sends the backup service's media queries to
        // Photos.
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        String user = HomeTest.loggedIn();
        // 非会员：服务什么也不做
        Robolectric.buildIntentService(AlbumBackupService.class, new Intent()).create().handleIntent();
        assertEquals(0, TransferManager.get().tasks().size());

        becomeMember(user);
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        // The core permissions are granted before the tap, so the backup can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Perms.corePermissions(vip));
        click(vip, "相册备份");
        Intent backup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlbumBackupService.class.getName(), backup.getComponent().getClassName());
        // The started service is run by hand with its own intent.
        Robolectric.buildIntentService(AlbumBackupService.class, backup).create().handleIntent();
        TransferTask t = finish(TransferManager.get().latestActive());
        assertEquals(2, t.status);
        JSONArray files = FilesTest.serverFiles("folder_id", "0");
        assertEquals("IMG_0007.png", files.getJSONObject(0).getString("name"));
        // 第二次：已备份过的不再上传
        Robolectric.buildIntentService(AlbumBackupService.class, new Intent()).create().handleIntent();
        assertEquals(1, TransferManager.get().tasks().size());
    }

    @Test public void memberToolOutputIsUploadedBack() throws Exception {
        String user = HomeTest.loggedIn();
        becomeMember(user);
        TransferTest.uploaded("风景.png", GalleryTest.png());
        MainActivity main = FilesTest.open();
        waitFor(() -> FilesTest.names(main).size() == 1);
        FilesTest.menu(main, "风景.png", "会员工具");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The watermark tool's result is uploaded beside the original.
        FilesTest.press(sheet, "图片加水印");
        waitFor(() -> { runServices(); return FilesTest.serverFiles("folder_id", "0").length() == 2; });
        // The new file is read from index 0, so this relies on the listing putting it before the
        // original.
        String made = FilesTest.serverFiles("folder_id", "0").getJSONObject(0).getString("name");
        assertTrue(made, made.startsWith("风景") && !made.equals("风景.png"));
    }

    /**
     * Native graphics mode, so compression and PDF drawing produce real image data that ImageIO
     * and PDFBox can read.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void imageToolsCompressAndMakePdf() throws Exception {
        becomeMember(HomeTest.loggedIn());
        TransferTest.uploaded("湖.png", GalleryTest.noisePng(40));
        MainActivity main = FilesTest.open();
        waitFor(() -> FilesTest.names(main).size() == 1);
        // Each pair holds a tool's label and the file name it is expected to upload.
        for (String[] tool : new String[][] {{"高清压缩", "湖_压缩.jpg"}, {"图片转 PDF", "湖.pdf"}}) {
            FilesTest.menu(main, "湖.png", "会员工具");
            FilesTest.press(ShadowDialog.getLatestDialog(), tool[0]);
            // 两个工具共用同一份原图缓存：做完一个再点下一个
            waitFor(() -> { runServices(); return TransferTest.serverFile(tool[1]) != null; });
        }
        // The compressed JPEG keeps the 40-pixel width of the source image.
        File jpg = FileVipLocal.fetch(main, TransferTest.serverFile("湖_压缩.jpg").getInt("id"), "湖_压缩.jpg");
        assertEquals(40, ImageIO.read(jpg).getWidth());
        try (PDDocument d = Loader.loadPDF(FileVipLocal.fetch(main, TransferTest.serverFile("湖.pdf").getInt("id"), "湖.pdf"))) {
            assertEquals(1, d.getNumberOfPages());
            // The single PDF page is sized to the image, 40 units wide.
            assertEquals(40, Math.round(d.getPage(0).getMediaBox().getWidth()));
        }
    }

    @Test public void memberDownloadsThroughTheAccelerationNode() throws Exception {
        // 管理员添加的节点用另一个主机名指回替代服务端
        HomeTest.loginAs(ADMIN);
        // The node points at the same server port under the localhost name, so download URLs
        // through it can be told apart by their prefix.
        String node = "http://localhost:" + server.port() + "/";
        // The node id is kept so finally can delete it, since other tests share the server.
        long nodeId = Api.call("admin_node_save", "name", "本机", "base_url", node, "role", "download").optJSONObject("data").optLong("id");
        try {
            String user = HomeTest.loggedIn();
            becomeMember(user);
            byte[] data = randomBytes(5000);
            int id = TransferTest.uploaded("经节点.bin", data);
            TransferTask t = finish(TransferManager.get().download(RuntimeEnvironment.getApplication(), Api.fileUrl("file_download", String.valueOf(id)), "经节点.bin", false));
            // The member's download URL is rewritten to start at the node.
            assertTrue(t.url, t.url.startsWith(node));
            assertEquals(t.error, 2, t.status);
            assertArrayEquals(data, java.nio.file.Files.readAllBytes(t.file.toPath()));
            // 普通用户不走节点
            HomeTest.loggedIn();
            assertTrue(Api.fileUrl("file_download", "1").startsWith(server.baseUrl()));
        } finally {
            HomeTest.loginAs(ADMIN);
            Api.call("admin_node_delete", "id", String.valueOf(nodeId));
        }
    }

    @Test public void quotaIsShownOnMemberPage() throws Exception {
        HomeTest.loggedIn();
        // The quota is 100000 bytes, which is 97.66 KB after dividing by 1024 and shows as "97.7
        // KB".
        server.setConfig("user_quota", "100000");
        try {
            MemberActivity m = Robolectric.buildActivity(MemberActivity.class).setup().get();
            TextView quota = m.findViewById(R.id.tvMemberQuota);
            waitFor(() -> "容量\n97.7 KB".equals(quota.getText().toString()));
        } finally {
            // A quota of 0 is set back afterwards for the other tests.
            server.setConfig("user_quota", "0");
        }
    }
}
