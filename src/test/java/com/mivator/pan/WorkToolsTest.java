/*
 * Tests the office tools: the work hub tiles, the cloud file picker, OCR, voice-to-text, QR
 * scanning, shortcuts, the transfer assistant and the file studio. Most tests upload seed files,
 * open a screen, and answer the picker by feeding back a result Intent of comma-separated ids and
 * names. They then run services until an output file appears on the server and inspect it. NATIVE
 * graphics mode gives real pixels for bitmaps, PDF rendering and QR decoding, while test PDFs are
 * built with PDFBox and images with AWT.
 */
package com.mivator.pan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 办公工具：真实像素（文字识别、二维码、PDF）要 Robolectric 的原生图形 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkToolsTest extends ServerTest {

    /**
     * Pops the next started activity and returns its class name. Because the start is consumed,
     * repeated calls see successive starts.
     */
    static String started(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

    /** 像 CloudFilePickerActivity 那样回传选中的文件 */
    static Intent picked(String ids, String names) { return new Intent().putExtra("ids", ids).putExtra("names", names); }

    /**
     * Asserts the screen asked CloudFilePickerActivity for a result, then delivers RESULT_OK with
     * the given ids and names.
     */
    static void answerPicker(Activity a, String ids, String names) {
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CloudFilePickerActivity.class.getName(), req.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, picked(ids, names));
    }

    /**
     * Builds a PDF of blank 200 by 300 point pages in memory.
     */
    static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) d.addPage(new PDPage(new PDRectangle(200, 300)));
            d.save(out);
        }
        return out.toByteArray();
    }

    @Test public void workHubTilesOpenTheirScreens() throws Exception {
        HomeTest.loggedIn();
        int doc = TransferTest.uploaded("方案.docx", new byte[20]);
        WorkActivity w = Robolectric.buildActivity(WorkActivity.class).setup().get();
        MemberTest.click(w, "在线文档");
        // The document tile goes through the picker first, and the chosen id then reaches
        // DocPreviewActivity as the id extra.
        answerPicker(w, String.valueOf(doc), "方案.docx");
        Intent open = shadowOf(w).getNextStartedActivity();
        assertEquals(DocPreviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(doc, open.getIntExtra("id", 0));
        String[][] tiles = {{"OCR 文字识别", "OcrActivity"}, {"录音转文字", "VoiceTextActivity"}, {"多维搜索", "SearchActivity"},
                {"文件传输助手", "TransferAssistantActivity"}, {"隐藏空间", "VipFeatureActivity"}, {"打开文件工坊", "FileStudioActivity"}};
        for (String[] t : tiles) {
            MemberTest.click(w, t[0]);
            // Each tile label is also the assertion message, so a failure names the tile.
            assertEquals(t[0], "com.mivator.pan." + t[1], started(w));
        }
    }

    @Test public void pickerReturnsIdsAndNames() throws Exception {
        HomeTest.loggedIn();
        int a = TransferTest.uploaded("甲.txt", new byte[1]);
        int b = TransferTest.uploaded("乙.png", GalleryTest.png());
        CloudFilePickerActivity office = Robolectric.buildActivity(CloudFilePickerActivity.class,
                new Intent().putExtra("filter", "office")).setup().get();
        ListView ol = findList(office);
        // The office filter lists only the .txt file, not the PNG.
        waitFor(() -> ol.getCount() == 1);
        // In single mode one tap returns at once with that file's id.
        ol.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(office).getResultCode());
        assertEquals(String.valueOf(a), shadowOf(office).getResultIntent().getStringExtra("ids"));

        CloudFilePickerActivity multi = Robolectric.buildActivity(CloudFilePickerActivity.class,
                new Intent().putExtra("multi", true).putExtra("filter", "any")).setup().get();
        ListView ml = findList(multi);
        waitFor(() -> ml.getCount() == 2);
        MemberTest.click(multi, "确定");
        assertEquals("先选择文件", ShadowToast.getTextOfLatestToast());
        // 按勾选先后返回：勾乙、勾甲、取消乙、再勾乙
        for (int pos : new int[] {0, 1, 0, 0}) ml.performItemClick(null, pos, 0);
        MemberTest.click(multi, "确定");
        // Tracing the taps with row 0 as 乙 and row 1 as 甲 gives [乙], [乙, 甲], [甲], [甲, 乙], hence
        // ids a then b.
        assertEquals(a + "," + b, shadowOf(multi).getResultIntent().getStringExtra("ids"));
        assertEquals("甲.txt,乙.png", shadowOf(multi).getResultIntent().getStringExtra("names"));
    }

    static ListView findList(Activity a) { return find((ViewGroup) a.getWindow().getDecorView(), ListView.class); }

    /**
     * Depth-first in child order, returning the first match. Only g's descendants are tested,
     * never g itself.
     */
    static <T extends View> T find(ViewGroup g, Class<T> type) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (type.isInstance(v)) return type.cast(v);
            if (v instanceof ViewGroup) { T t = find((ViewGroup) v, type); if (t != null) return t; }
        }
        return null;
    }

    /** 白底黑字 "HELLO 2026" 的 PNG */
    private static byte[] helloPng() throws Exception {
        // A 700 by 160 RGB image, filled white, with 64-point bold black text drawn at baseline
        // 105.
        BufferedImage img = new BufferedImage(700, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 700, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString("HELLO 2026", 30, 105);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    @Test public void ocrRecognisesTextAndSavesNote() throws Exception {
        HomeTest.loggedIn();
        OcrActivity a = Robolectric.buildActivity(OcrActivity.class).setup().get();
        // Picking starts only after the page shows its ready message.
        waitFor(() -> MemberTest.byText(a.getWindow().getDecorView(), "中文模型已就绪，选择试卷、合同或截图开始识别") != null);
        MemberTest.click(a, "选择图片");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(localFile("scan.png", helloPng())));
        // The result box is the first EditText in the view tree.
        EditText result = find((ViewGroup) a.getWindow().getDecorView(), EditText.class);
        waitFor(() -> result.getText().toString().contains("HELLO 2026"));
        MemberTest.click(a, "保存为笔记");
        waitFor(() -> "已保存到云端笔记".equals(ShadowToast.getTextOfLatestToast()));
        // Notes are listed by type in the root folder, and the first one must carry the OCR title
        // prefix.
        JSONArray notes = Api.call("file_list", "type", "note", "folder_id", "0").optJSONObject("data").optJSONArray("files");
        assertTrue(notes.getJSONObject(0).getString("name").startsWith("文字识别 "));
    }

    @Test public void ocrPageDestroyedMidwayLetsRecognitionFinish() throws Exception {
        HomeTest.loggedIn();
        ActivityController<OcrActivity> c = Robolectric.buildActivity(OcrActivity.class).setup();
        waitFor(() -> MemberTest.byText(c.get().getWindow().getDecorView(), "中文模型已就绪，选择试卷、合同或截图开始识别") != null);
        MemberTest.click(c.get(), "选择图片");
        ShadowActivity.IntentForResult pick = shadowOf(c.get()).getNextStartedActivityForResult();
        shadowOf(c.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(localFile("scan.png", helloPng())));
        // 识别中页面被销毁（如旋转）：等识别线程用完引擎和图片再释放，不报识别失败
        c.pause().stop().destroy();
        // The progress dialog closing marks the end of recognition, even though the page is
        // already destroyed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotEquals("识别失败，请换一张更清晰的图片", ShadowToast.getTextOfLatestToast());
    }

    @Test public void voiceTextBecomesNote() throws Exception {
        HomeTest.loggedIn();
        NotesSharesTest.speechServiceAvailable();
        VoiceTextActivity v = Robolectric.buildActivity(VoiceTextActivity.class).setup().get();
        MemberTest.click(v, "开始录音");
        EditText text = find((ViewGroup) v.getWindow().getDecorView(), EditText.class);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(NotesSharesTest.heard("今天"));
        // Partial results already fill the box, and the final result replaces them rather than
        // being appended.
        assertEquals("今天", text.getText().toString());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(NotesSharesTest.heard("今天开会"));
        assertEquals("今天开会", text.getText().toString());
        MemberTest.click(v, "保存为笔记");
        Intent toNotes = shadowOf(v).getNextStartedActivity();
        // Saving hands the text to NotesActivity as template_body, and fillNote then completes the
        // save there.
        assertEquals("今天开会", toNotes.getStringExtra("template_body"));
        Robolectric.buildActivity(NotesActivity.class, toNotes).setup();
        NotesSharesTest.fillNote(null, null);
        waitFor(() -> {
            JSONArray n = Api.call("file_list", "type", "note", "folder_id", "0").optJSONObject("data").optJSONArray("files");
            return n.length() == 1 && n.optJSONObject(0).optString("name").startsWith("录音转文字 ");
        });
    }

    @Test public void scanDecodesPickedImageAndCameraFrame() throws Exception {
        HomeTest.loggedIn();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a URL into a 400-pixel QR bitmap and stores it as PNG for the album path.
        QrUtil.make("https://example.com/s.php?123456", 400).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        MemberTest.click(a, "相册识别");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(localFile("qr.png", png.toByteArray())));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && MemberTest.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "https://example.com/s.php?123456") != null);
        FilesTest.press(ShadowDialog.getLatestDialog(), "继续扫描");

        // 相机：表面就绪后打开相机，预览帧（NV21）里有二维码
        a.surfaceCreated(null);
        Camera camera = ReflectionHelpers.getField(a, "camera");
        assertNotNull(camera);
        int w = ReflectionHelpers.getField(a, "previewW"), h = ReflectionHelpers.getField(a, "previewH");
        // The code is sized min(w, h) - 20, so a 10-pixel white margin fits on every side.
        BitMatrix qr = new QRCodeWriter().encode("CAMERA-QR-42", BarcodeFormat.QR_CODE, Math.min(w, h) - 20, Math.min(w, h) - 20);
        // NV21 holds a w*h luma plane followed by w*h/2 bytes of interleaved chroma. Filling with
        // 255 makes the luma white, and dark modules are then written as 0 into the luma plane
        // only, offset 10 pixels in each direction.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++) for (int x = 0; x < qr.getWidth(); x++) if (qr.get(x, y)) frame[(y + 10) * w + x + 10] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.onPreviewFrame(frame, camera);
        waitFor(() -> MemberTest.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "CAMERA-QR-42") != null);
    }

    @Test public void shortcutsKeepTheirAction() throws Exception {
        Intent scan = new Intent().putExtra("shortcut", "scan");
        ShortcutActivity out = Robolectric.buildActivity(ShortcutActivity.class, scan).setup().get();
        // When logged out, the shortcut routes to LoginActivity and keeps the shortcut extra.
        Intent login = shadowOf(out).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("scan", login.getStringExtra("shortcut"));
        HomeTest.loggedIn();
        ShortcutActivity in = Robolectric.buildActivity(ShortcutActivity.class, scan).setup().get();
        // When logged in, the scan shortcut opens ScanActivity directly.
        assertEquals(ScanActivity.class.getName(), started(in));
        ShortcutActivity up = Robolectric.buildActivity(ShortcutActivity.class, new Intent().putExtra("shortcut", "upload_file")).setup().get();
        Intent main = shadowOf(up).getNextStartedActivity();
        // The upload shortcut passes its action on in the started activity's shortcut extra.
        assertEquals("upload_file", main.getStringExtra("shortcut"));
    }

    @Test public void transferAssistantMakesPickupCodeAndQr() throws Exception {
        HomeTest.loggedIn();
        int id = TransferTest.uploaded("资料包.zip", "zip-bytes".getBytes("UTF-8"));
        TransferAssistantActivity a = Robolectric.buildActivity(TransferAssistantActivity.class).setup().get();
        MemberTest.click(a, "选择云端文件");
        answerPicker(a, String.valueOf(id), "资料包.zip");
        waitFor(() -> MemberTest.byText(a.getWindow().getDecorView(), "已选择：资料包.zip") != null);
        List<TextView> texts = new ArrayList<>();
        collect(a.getWindow().getDecorView(), texts);
        String code = null;
        // Any six-digit text counts as the pickup code, and the last match wins.
        for (TextView t : texts) if (t.getText().toString().matches("[0-9]{6}")) code = t.getText().toString();
        assertNotNull(code);
        // The first ImageView in the tree is the QR image, which must have a drawable.
        ImageView qr = find((ViewGroup) a.getWindow().getDecorView(), ImageView.class);
        assertNotNull(qr.getDrawable());
        MemberTest.click(a, "全屏二维码");
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(QrCodeActivity.class.getName(), full.getComponent().getClassName());
        Robolectric.buildActivity(QrCodeActivity.class, full).setup();

        ((EditText) find((ViewGroup) a.getWindow().getDecorView(), EditText.class)).setText(code);
        MemberTest.click(a, "打开取件链接");
        Intent view = shadowOf(a).getNextStartedActivity();
        // The link is the server base URL plus s.php? and the code, and downloading it yields the
        // uploaded bytes.
        assertEquals(server.baseUrl() + "s.php?" + code, view.getDataString());
        assertEquals("zip-bytes", NotesSharesTest.download(view.getDataString()));
    }

    /**
     * Collects every TextView in pre-order, including hidden ones and subclasses such as EditText
     * and Button.
     */
    static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test public void studioMergesTwoPdfsIntoOne() throws Exception {
        HomeTest.loggedIn();
        // 第一份是整页涂黑的一页
        ByteArrayOutputStream black = new ByteArrayOutputStream();
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage(new PDRectangle(200, 300));
            d.addPage(p);
            // Fills the whole 200 by 300 page black.
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) { cs.addRect(0, 0, 200, 300); cs.fill(); }
            d.save(black);
        }
        int one = TransferTest.uploaded("一.pdf", black.toByteArray());
        int two = TransferTest.uploaded("二.pdf", pdf(2));
        FileStudioActivity s = Robolectric.buildActivity(FileStudioActivity.class).setup().get();
        // Card 0 is the merge tool, and its picker request must allow multiple selection.
        assertTrue(studioPick(s, 0, one + "," + two, "一.pdf,二.pdf").getBooleanExtra("multi", false));
        // Services run on each poll until the merged file appears, named after the first input.
        waitFor(() -> { runServices(); return TransferTest.serverFile("一_合并.pdf") != null; });
        int merged = TransferTest.serverFile("一_合并.pdf").getInt("id");
        try (PDDocument d = Loader.loadPDF(FileVipLocal.fetch(s, merged, "一_合并.pdf"))) {
            // One page plus two pages gives three.
            assertEquals(3, d.getNumberOfPages());
            // 按算出的比例画满整张位图：右下角也是原页的黑色
            BufferedImage first = new PDFRenderer(d).renderImage(0);
            // 0xFF000000 is opaque black, sampled 5 pixels in from the bottom-right corner.
            assertEquals(0xFF000000, first.getRGB(first.getWidth() - 5, first.getHeight() - 5));
        }
    }

    /** 点第 n 张工具卡片的「选择文件」，回传选中的文件；返回打开选择页的 Intent */
    static Intent studioPick(FileStudioActivity s, int card, String ids, String names) {
        List<TextView> texts = new ArrayList<>();
        collect(s.getWindow().getDecorView(), texts);
        int seen = 0;
        // seen++ == card compares before incrementing, so card 0 is the first such label and card
        // 1 the second.
        for (TextView t : texts) if ("选择文件".equals(t.getText().toString()) && seen++ == card) { t.performClick(); break; }
        ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
        shadowOf(s).receiveResult(req.intent, Activity.RESULT_OK, picked(ids, names));
        return req.intent;
    }

    @Test public void studioPicksPagesRotatesAndSplits() throws Exception {
        HomeTest.loggedIn();
        int doc = TransferTest.uploaded("三页.pdf", pdf(3));
        FileStudioActivity s = Robolectric.buildActivity(FileStudioActivity.class).setup().get();
        studioPick(s, 1, String.valueOf(doc), "三页.pdf");
        // The form fields are filled with 2-3, 90 and an empty value.
        AdminTest.fillAll("2-3", "90", "");
        waitFor(() -> { runServices(); return TransferTest.serverFile("三页_处理.pdf") != null; });
        int made = TransferTest.serverFile("三页_处理.pdf").getInt("id");
        try (PDDocument d = Loader.loadPDF(FileVipLocal.fetch(s, made, "三页_处理.pdf"))) {
            // Keeping pages 2 and 3 of the three-page input leaves two pages.
            assertEquals(2, d.getNumberOfPages());
            // 旋转 90 度后页面横过来
            assertTrue(d.getPage(0).getMediaBox().getWidth() > d.getPage(0).getMediaBox().getHeight());
        }
        studioPick(s, 2, String.valueOf(doc), "三页.pdf");
        AdminTest.fillAll("1,3");
        // Splitting out pages 1 and 3 yields a zip of two PDFs, named by page number such as
        // page-003.pdf.
        waitFor(() -> { runServices(); return TransferTest.serverFile("三页_拆分.zip") != null; });
        int zip = TransferTest.serverFile("三页_拆分.zip").getInt("id");
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(FileVipLocal.fetch(s, zip, "三页_拆分.zip"))) {
            assertEquals(2, z.size());
            assertNotNull(z.getEntry("page-003.pdf"));
        }
        // 不是 PDF 的文件不做 PDF 处理
        studioPick(s, 1, String.valueOf(doc), "三页.txt");
        assertEquals("请选择 PDF 文件", ShadowToast.getTextOfLatestToast());
        studioPick(s, 5, String.valueOf(doc), "三页.pdf");
        // Card 5 opens FileTagActivity instead of producing a file.
        assertEquals(FileTagActivity.class.getName(), started(s));
    }

    @Test public void studioMakesGifAndTrimsAudio() throws Exception {
        HomeTest.loggedIn();
        int video = TransferTest.uploaded("片段.mp4", new byte[64]);
        int audio = TransferTest.uploaded("录音.m4a", new byte[64]);
        FileStudioActivity s = Robolectric.buildActivity(FileStudioActivity.class).setup().get();
        // 手机的媒体解码由 Robolectric 的影子类代替：给工坊下载到缓存的那两个文件登记画面和音轨
        org.robolectric.shadows.util.DataSource v = org.robolectric.shadows.util.DataSource.toDataSource(FileVipLocal.fetch(s, video, "片段.mp4").getAbsolutePath());
        // The video gets a duration of 1000 ms and a 64 by 48 red frame at time 0.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(v, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFFFF0000);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(v, 0, frame);
        // The audio gets one 44100 Hz stereo AAC track holding 4000 sample bytes.
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(
                org.robolectric.shadows.util.DataSource.toDataSource(FileVipLocal.fetch(s, audio, "录音.m4a").getAbsolutePath()),
                android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[4000]);

        studioPick(s, 3, String.valueOf(video), "片段.mp4");
        waitFor(() -> { runServices(); return TransferTest.serverFile("片段.gif") != null; });
        byte[] gif = java.nio.file.Files.readAllBytes(FileVipLocal.fetch(s, TransferTest.serverFile("片段.gif").getInt("id"), "片段.gif").toPath());
        // A GIF file begins with the ASCII header GIF89a.
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        studioPick(s, 4, String.valueOf(audio), "录音.m4a");
        AdminTest.fillAll("0", "");
        waitFor(() -> { runServices(); return TransferTest.serverFile("录音_裁剪.m4a") != null; });
        // With fields 0 and empty, the output's size equals the 4000 registered sample bytes.
        assertEquals(4000, TransferTest.serverFile("录音_裁剪.m4a").getLong("size"));
    }
}
