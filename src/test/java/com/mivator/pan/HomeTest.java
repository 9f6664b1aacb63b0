/*
 * Exercises the home screen, MainActivity, against the test server. The static helpers register an
 * account and store its login, member and VIP-transfer fields the way the login screen does, and
 * LobbyTest and MemberTest reuse them. Each test then builds the activity with Robolectric and
 * polls with waitFor, because listings, notices and thumbnails arrive asynchronously after setup.
 * The last test leaves the server aside and checks PullRefreshLayout's touch interception and
 * RefreshIndicatorView's arc geometry directly.
 */
package com.mivator.pan;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends ServerTest {

    /** 注册并以 App 自己的方式保存登录态 */
    static String loggedIn() {
        // The password given here has to match the one loginAs sends, or the login that follows
        // fails.
        String user = uniqueName("gina");
        registerUser(user, "secret1", "");
        // The login is stored in App before any activity is built, so activities read it during
        // setup.
        loginAs(user);
        return user;
    }

    /** 像登录页那样保存登录态和会员字段 */
    static void loginAs(String user) {
        // The password is fixed, so loginAs only works for accounts created with it. On a failed
        // login d is null and the next line throws, which fails the calling test at setup.
        JSONObject d = Api.call("login", "username", user, "password", "secret1", "client", "app").optJSONObject("data");
        // The token and role go in first; the member and VIP-transfer fields are read from the
        // same login response.
        App.saveLogin(d.optString("token"), d.optString("username"), d.optString("role"));
        App.saveMemberFromJson(d);
        App.saveVipTransfer(d);
    }

    @Test public void homeGreetsAndListsRootFolder() throws Exception {
        String user = loggedIn();
        // Five bytes of content, so the listed row's size can be checked as 5.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "报告.txt");
        try (FileOutputStream os = new FileOutputStream(f)) { os.write("hello".getBytes("UTF-8")); }
        // folder_id 0 is the root that the home list opens on. Uploading before the activity is
        // built puts the file in its first load.
        assertTrue(Api.upload("file_upload", Uri.fromFile(f), "folder_id", "0").optBoolean("ok"));

        // setup() runs create, start and resume, but the list fills only after a background
        // request, hence the waitFor below.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The greeting ends with a full-width comma followed by the username.
        assertTrue(((TextView) a.findViewById(R.id.tvGreeting)).getText().toString().endsWith("，" + user));
        ListView list = a.findViewById(R.id.list);
        // A newly registered account has exactly this one file, so a count of 1 means the load is
        // finished.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The adapter's items are the server's JSON rows as they came back.
        JSONObject row = (JSONObject) list.getAdapter().getItem(0);
        assertEquals("报告.txt", row.optString("name"));
        assertEquals(5, row.optLong("size"));
        assertEquals(View.GONE, a.findViewById(R.id.emptyBox).getVisibility());
        // A null convertView makes the adapter inflate a fresh row for the name check.
        View v = list.getAdapter().getView(0, null, list);
        assertEquals("报告.txt", ((TextView) v.findViewById(R.id.tvName)).getText().toString());
    }

    @Test public void emptyRootShowsEmptyBox() throws Exception {
        loggedIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The empty box turning visible is the sign that the load finished with zero rows.
        waitFor(() -> a.findViewById(R.id.emptyBox).getVisibility() == View.VISIBLE);
        // The path label joins the folder name and the item count, giving 0 items for a new
        // account.
        assertEquals("全部文件 · 0 项", ((TextView) a.findViewById(R.id.tvPath)).getText().toString());
    }

    @Test public void withoutLoginGoesBackToLogin() {
        // With no saved login, setup itself finishes the activity and starts LoginActivity.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void headerShowsLevelStorageAndNewNotice() throws Exception {
        String user = loggedIn();
        // App holds one login at a time: switch to the admin to publish a notice, then back so the
        // home screen loads as the user.
        loginAs(ADMIN);
        assertTrue(Api.call("notice_add", "title", "维护通知", "content", "今晚升级", "enabled", "1").optBoolean("ok"));
        loginAs(user);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = a.findViewById(R.id.noticeBanner);
        // The banner shows only after the notice fetch returns.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("维护通知", ((TextView) a.findViewById(R.id.tvNoticeTitle)).getText().toString());
        // A new account starts at level 1 with 0 points.
        assertEquals("Lv.1 · 积分 0", ((TextView) a.findViewById(R.id.tvHeroLevel)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.tvHeroStorage)).getText().toString().startsWith("已用 0"));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the home screen with an unseen notice posts exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // 关掉后再打开首页不再显示，也不再发通知
        a.findViewById(R.id.btnNoticeClose).performClick();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the level text shows that b's header data has arrived, so the hidden-banner
        // check is not made before loading.
        waitFor(() -> "Lv.1 · 积分 0".equals(((TextView) b.findViewById(R.id.tvHeroLevel)).getText().toString()));
        assertEquals(View.GONE, b.findViewById(R.id.noticeBanner).getVisibility());
        // The dismissed notice raises no second notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test public void modulesOpenAndCanBeSwitchedOff() throws Exception {
        loggedIn();
        // The controller is kept so the activity can be paused and resumed after the module
        // change.
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        GridView modules = a.findViewById(R.id.moduleBox);
        int gallery = -1;
        // The gallery module is found by id because its grid position is not fixed; gallery stays
        // -1 if it is absent.
        for (int i = 0; i < modules.getCount(); i++) if ("gallery".equals(((Module) modules.getItemAtPosition(i)).id)) gallery = i;
        modules.performItemClick(null, gallery, 0);
        assertEquals(GalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The manage button's intent is passed on to PluginActivity, so the plugin screen opens
        // exactly as the app starts it.
        a.findViewById(R.id.btnManageModules).performClick();
        Intent manage = shadowOf(a).getNextStartedActivity();
        PluginActivity p = Robolectric.buildActivity(PluginActivity.class, manage).setup().get();
        ListView list = p.findViewById(R.id.list);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) if ("gallery".equals(((Module) list.getItemAtPosition(i)).id)) row = i;
        // Tapping the state label of the gallery row switches that module off and confirms with a
        // toast.
        list.getAdapter().getView(row, null, list).findViewById(R.id.tvMState).performClick();
        assertEquals("已停用「图片库」", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Pause and resume make MainActivity rebuild the module grid from the changed settings.
        c.pause().resume();
        // After the rebuild, no grid entry may carry the gallery id.
        for (int i = 0; i < modules.getCount(); i++) assertTrue(!"gallery".equals(((Module) modules.getItemAtPosition(i)).id));

        a.findViewById(R.id.btnScan).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btnTransferCenter).performClick();
        assertEquals(TransferActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The bottom-bar gallery entry still opens GalleryActivity after the gallery module is
        // switched off.
        a.findViewById(R.id.navGallery).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void uploadShortcutOpensImagePicker() {
        loggedIn();
        // The shortcut extra makes the activity open the picker during setup, with no click.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("shortcut", "upload_image")).setup().get();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test public void aiFooterReportsOrganisedUpload() throws Exception {
        loggedIn();
        // Auto-organising is switched on before the activity exists, so it applies to the upload
        // below.
        App.setAiAutoEnabled(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView footer = a.findViewById(R.id.tvAiFooter);
        // The image goes into the root folder, where the organiser then files it.
        TransferManager.get().upload(a, localFile("相册.png", GalleryTest.png()), 0);
        // 上传完成后整理队列等 1.2 秒再发：推进主线程时钟
        waitFor(() -> {
            // Each poll runs queued services to push the upload forward, then advances the main
            // clock by 400 ms. The 1.2-second delay therefore passes after about three polls.
            runServices();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            return footer.getText().toString().startsWith("AI 已归类");
        });
        // One PNG goes into one folder, named by file type.
        assertEquals("AI 已归类 1 个文件。按文件类型归入 1 个文件夹", footer.getText().toString());
        // The new folder appears in the home listing.
        waitFor(() -> FilesTest.names(a).contains("图片"));
    }

    @Test public void imageRowShowsItsThumbnail() throws Exception {
        loggedIn();
        // The thumbnail check below expects a bitmap 20 pixels wide, matching the argument passed
        // here.
        TransferTest.uploaded("风景.png", GalleryTest.noisePng(20));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The row is inflated once; the same ImageView is later updated in place when the
        // thumbnail arrives.
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.ivIcon);
        // 类型图标先占位，缩略图取回后换成图片本身
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 20);
    }

    @Test public void transferButtonLoopsOnlyWhileOnScreen() throws Exception {
        loggedIn();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 100-byte upload keeps a transfer active so the button starts its flow animation.
        TransferManager.get().upload(a, localFile("在传.bin", randomBytes(100)), 0);
        TransferCenterButton b = a.findViewById(R.id.btnTransferCenter);
        // flowAnim becomes non-null once the button sees the active transfer while it is attached.
        waitFor(() -> ReflectionHelpers.getField(b, "flowAnim") != null);
        ViewGroup parent = (ViewGroup) b.getParent();
        // The index is kept so the button returns to the same place in its parent.
        int at = parent.indexOfChild(b);
        parent.removeView(b);
        // Detaching from the window clears the animation.
        assertNull(ReflectionHelpers.getField(b, "flowAnim"));
        parent.addView(b, at);
        // Re-attaching while the transfer is still active restarts it.
        assertNotNull(ReflectionHelpers.getField(b, "flowAnim"));
    }

    @Test public void pullRefreshLeavesAScrolledListAndMarksTheArcEnd() {
        Context ctx = RuntimeEnvironment.getApplication();
        PullRefreshLayout pull = new PullRefreshLayout(ctx);
        ListView rows = new ListView(ctx);
        // 100 rows are enough for the list to scroll within a 400-pixel-high layout.
        rows.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, Collections.nCopies(100, "行")));
        pull.addView(rows);
        // Row 50 is selected, so the list is no longer at its top.
        rows.setSelection(50);
        // Measure and layout give the list a real size, so it can tell it is scrolled.
        pull.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pull.layout(0, 0, 300, 400);
        // 列表已往下翻：向下拖是列表自己往回滚，不拦下来刷新
        pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // The MOVE to y 250 is a 200-pixel downward drag. It is not intercepted because the list
        // can still scroll up.
        assertFalse(pull.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 250, 0)));

        // 拉到九成：弧段从 -90° 扫过 292×0.9+18 度，头点落在弧的末端
        RefreshIndicatorView ring = new RefreshIndicatorView(ctx);
        // A 100×100 layout puts the ring's centre at (50, 50), which the angle check below
        // measures from.
        ring.layout(0, 0, 100, 100);
        ring.setPull(0.9f);
        float[] dot = new float[2];
        // The Canvas override records the centre of the last drawCircle call, expected to be the
        // head dot.
        ring.onDraw(new Canvas() {
            @Override public void drawCircle(float x, float y, float r, Paint p) { dot[0] = x; dot[1] = y; }
        });
        // 292 × 0.9 + 18 = 280.8, so the expected end is -90 + 280.8 = 190.8°. atan2 around (50,
        // 50) returns -169.2°, and adding 360 gives 190.8°.
        assertEquals(-90 + 292 * 0.9 + 18, Math.toDegrees(Math.atan2(dot[1] - 50, dot[0] - 50)) + 360, 0.01);
    }
}
