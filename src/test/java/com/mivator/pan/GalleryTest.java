/*
 * Tests the image gallery and viewer against the test server. The gallery lists only images,
 * uploads through a system chooser and opens PreviewActivity with its rows as JSON. Thumbnails
 * stay within 500 pixels a side, and ZoomImageView fits and drags correctly. The viewer pages,
 * stars and downloads, and a late image never replaces the one now shown. png() and noisePng()
 * make images in memory, and touch() builds multi-pointer MotionEvents.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends ServerTest {

    /**
     * A blank 4x4 bitmap encoded with Android's PNG encoder, for tests that only need a valid
     * small image.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** 真正的 PNG，满是杂点（压不小，慢链路上要传一阵） */
    static byte[] noisePng(int side) throws Exception {
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        // Seeding with side makes each size produce the same pixels on every run.
        Random r = new Random(side);
        for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) img.setRGB(x, y, r.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test public void galleryListsImagesUploadsAndOpensViewer() throws Exception {
        HomeTest.loggedIn();
        TransferTest.uploaded("海边.png", png());
        TransferTest.uploaded("说明.txt", "不是图片".getBytes("UTF-8"));
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        TextView title = a.findViewById(R.id.tvTitle);
        // The text file is not counted, so only images appear in the gallery.
        waitFor(() -> "图片库 · 1 张".equals(title.getText().toString()));

        // 从系统选图器选一张上传，传完自动刷新
        a.findViewById(R.id.btnUpload).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(localFile("山顶.png", png())));
        // runServices is called on every poll to move the upload forward until the gallery
        // refreshes to two pictures.
        waitFor(() -> { runServices(); return "图片库 · 2 张".equals(title.getText().toString()); });

        GridView grid = a.findViewById(R.id.grid);
        grid.performItemClick(null, 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), open.getComponent().getClassName());
        // Grid position 0 is the picture just uploaded, and the viewer receives the whole row list
        // as a JSON string.
        assertEquals("山顶.png", new JSONArray(open.getStringExtra("rows")).getJSONObject(0).getString("name"));
    }

    @Test public void galleryThumbnailsStayWithin500px() throws Exception {
        HomeTest.loggedIn();
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        // At 1200x1000, a thumbnail decoded at full size would break the 500 pixel limit checked
        // below.
        ImageIO.write(new BufferedImage(1200, 1000, BufferedImage.TYPE_INT_RGB), "png", big);
        TransferTest.uploaded("全景.png", big.toByteArray());
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.grid);
        // Reads the bitmap of the first grid cell, or null while the grid has no children yet.
        Supplier<Bitmap> shown = () -> grid.getChildCount() == 0 ? null : ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.ivThumb)).getDrawable()).getBitmap();
        waitFor(() -> shown.get() != null);
        Bitmap thumb = shown.get();
        assertTrue(thumb.getWidth() + "x" + thumb.getHeight(), thumb.getWidth() <= 500 && thumb.getHeight() <= 500);
    }

    /**
     * xy holds one x,y pair per pointer, and pointer ids equal their index. The action may carry a
     * pointer index in its upper bits.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pp.length; i++) {
            pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords(); pc[i].x = xy[2 * i]; pc[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void zoomViewFitsItsOwnSizeAndDragsOnAfterPinch() {
        ZoomImageView z = new ZoomImageView(RuntimeEnvironment.getApplication());
        // 图片在布局前就设好：量出尺寸后按控件自己的大小重新适配居中
        z.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        z.layout(0, 0, 100, 100);
        float[] m = new float[9];
        z.getImageMatrix().getValues(m);
        // A 200x100 bitmap in a 100x100 view scales by 0.5 to 100x50, leaving (100 - 50) / 2 = 25
        // pixels above it to center it vertically.
        assertEquals(0.5f, m[Matrix.MSCALE_X], 0.001f);
        assertEquals(25f, m[Matrix.MTRANS_Y], 0.001f);
        // 双指缩放后抬起第一根手指，剩下那根接着拖：只移动它自己走的 2 像素
        z.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // The second finger goes down as pointer index 1, encoded into the action by shifting the
        // index left by ACTION_POINTER_INDEX_SHIFT.
        z.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 60, 10));
        z.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 70, 10));
        // POINTER_UP without index bits lifts index 0, leaving the finger at x 70 as the only one.
        // The next move reports it at 72, so the picture must shift by 72 - 70 = 2.
        z.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 10, 10, 70, 10));
        z.getImageMatrix().getValues(m);
        float x = m[Matrix.MTRANS_X];
        z.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 72, 10));
        z.getImageMatrix().getValues(m);
        assertEquals(2f, m[Matrix.MTRANS_X] - x, 0.001f);
    }

    @Test public void viewerPagesStarsAndDownloads() throws Exception {
        HomeTest.loggedIn();
        byte[] first = png();
        TransferTest.uploaded("一.png", first);
        TransferTest.uploaded("二.png", png());
        JSONArray rows = Api.call("file_list", "type", "image", "folder_id", "0").optJSONObject("data").optJSONArray("files");
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("rows", rows.toString()).putExtra("pos", 0)).setup().get();
        TextView name = a.findViewById(R.id.tvPName);
        // Position 0 of the listed rows is 二.png, so the label reads 1/2 and moving back from it
        // only shows a toast.
        assertEquals("1/2 · 二.png", name.getText().toString());
        a.findViewById(R.id.btnPrev).performClick();
        assertEquals("已经是第一张了", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("2/2 · 一.png", name.getText().toString());

        a.findViewById(R.id.btnStar).performClick();
        waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject f = TransferTest.serverFile("一.png");
        // The star is checked on the server record, where starred reads as the string 1.
        assertEquals("1", f.optString("starred"));

        a.findViewById(R.id.btnDown).performClick();
        assertEquals("普通下载已加入传输中心", ShadowToast.getTextOfLatestToast());
        TransferTask t = finish(TransferManager.get().latestActive());
        assertEquals(2, t.status);
        // The saved file must equal the first picture byte for byte.
        assertArrayEquals(first, Files.readAllBytes(t.file.toPath()));
    }

    @Test public void viewerKeepsTheNextPictureWhenThePreviousArrivesLate() throws Exception {
        HomeTest.loggedIn();
        TransferTest.uploaded("湖泊.png", noisePng(8));
        TransferTest.uploaded("森林.png", noisePng(300));
        JSONArray rows = Api.call("file_list", "type", "image", "folder_id", "0").optJSONObject("data").optJSONArray("files");
        // 第一张大图经慢速代理要一秒多才到，其间翻到下一张
        App.setBaseUrl(slowLink(150 * 1024));
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("rows", rows.toString()).putExtra("pos", 0)).setup().get();
        a.findViewById(R.id.btnNext).performClick();
        ZoomImageView zoom = a.findViewById(R.id.zoom);
        // Once any bitmap shows, the main looper keeps running for four seconds, and the shown
        // bitmap must stay 8 pixels wide. That is the small picture paged to, even after the 300
        // pixel one finishes arriving.
        waitFor(() -> zoom.getDrawable() != null && ((BitmapDrawable) zoom.getDrawable()).getBitmap() != null);
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(8, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth());
            Thread.sleep(50);
        }
        assertEquals("2/2 · 湖泊.png", ((TextView) a.findViewById(R.id.tvPName)).getText().toString());
    }
}
