/*
 * Exercises the home screen file browser through MainActivity's UI against the test server. It
 * covers folders, uploads, the bin, moves, renames, search, stars, sharing, multi-select download,
 * paging, sorting, the grid view, opening files by kind, archive browsing, member-only document
 * preview, and tags with notes. Static helpers find rows by their name field through the list's
 * FileAdapter and press controls inside the latest dialog. Server state is seeded directly with
 * Api calls or TransferTest.uploaded. Most tests start with HomeTest.loggedIn() and then wait for
 * the UI to reflect each action.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 首页的文件浏览与管理，全部经由 MainActivity 的界面操作 */
public class FilesTest extends ServerTest {

    /**
     * Builds and fully starts a new MainActivity; each call gives a fresh instance that loads its
     * own list.
     */
    static MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Every helper that reads rows goes through this adapter of the list view, cast to
     * FileAdapter.
     */
    static FileAdapter adapter(MainActivity a) { return (FileAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter(); }

    /**
     * Collects the name field of each adapter row in display order, so tests can assert on order
     * after sorting and on counts after paging.
     */
    static List<String> names(MainActivity a) {
        List<String> out = new ArrayList<>();
        FileAdapter ad = adapter(a);
        for (int i = 0; i < ad.getCount(); i++) out.add(ad.item(i).optString("name"));
        return out;
    }

    /**
     * Builds a new row view for the first item whose name matches, passing no convert view; when
     * nothing matches, the error lists the names currently loaded.
     */
    static View row(MainActivity a, String name) {
        FileAdapter ad = adapter(a);
        for (int i = 0; i < ad.getCount(); i++) if (name.equals(ad.item(i).optString("name"))) return ad.getView(i, null, a.findViewById(R.id.list));
        throw new AssertionError("没有这一行：" + name + " " + names(a));
    }

    /**
     * The tap goes to the row's swipeContent child rather than to the row root.
     */
    static void tap(MainActivity a, String name) { row(a, name).findViewById(R.id.swipeContent).performClick(); }

    static String path(MainActivity a) { return ((TextView) a.findViewById(R.id.tvPath)).getText().toString(); }

    /** 在对话框里找文字为 label 的视图并点它（菜单格子点的是它的父视图） */
    static void press(Dialog d, String label) {
        View v = MemberTest.byText(d.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("对话框里没有：" + label);
        // performClick returns false when the view has no click listener, and in that case the
        // click is passed to the parent, as a menu cell's label needs.
        if (!v.performClick()) ((View) v.getParent()).performClick();
    }

    /** 长按一行，在弹出的文件菜单里点 label */
    static void menu(MainActivity a, String name, String label) {
        row(a, name).findViewById(R.id.swipeContent).performLongClick();
        press(ShadowDialog.getLatestDialog(), label);
    }

    /** 在最新的对话框里填输入框并点确定 */
    static void fill(String text) {
        // The input is taken as the first child of the dglCustom container, so this fits only
        // dialogs that place their EditText there.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(R.id.dglCustom)).getChildAt(0)).setText(text);
        d.findViewById(R.id.dglPositive).performClick();
    }

    /**
     * Clicks the positive button of whichever dialog was shown last.
     */
    static void confirm() { ShadowDialog.getLatestDialog().findViewById(R.id.dglPositive).performClick(); }

    static void choose(int index) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.dglList);
        // Passes a null view and id 0, so it suits item listeners that read only the position.
        items.performItemClick(null, index, 0);
    }

    static int folder(String name) {
        // Creates a folder under the root (parent_id 0) straight through the API and returns its
        // id; if the reply has no data object, the chained call throws a NullPointerException.
        return Api.call("folder_create", "name", name, "parent_id", "0").optJSONObject("data").optInt("id");
    }

    /**
     * kv is a flat run of alternating keys and values passed to file_list, for example folder_id
     * then 0; the result is the files array of the reply.
     */
    static JSONArray serverFiles(String... kv) { return Api.call("file_list", kv).optJSONObject("data").optJSONArray("files"); }

    @Test public void browseIntoFolderUploadThereAndBack() throws Exception {
        HomeTest.loggedIn();
        MainActivity a = open();
        a.findViewById(R.id.btnNewFolder).performClick();
        fill("资料");
        waitFor(() -> names(a).contains("资料"));
        // 文件夹行由 parent_id 认出，点开进入
        tap(a, "资料");
        // The path label shows the breadcrumb followed by the item count, so this checks both that
        // the folder opened and that it is empty.
        waitFor(() -> path(a).equals("全部文件 › 资料 · 0 项"));

        a.findViewById(R.id.btnUploadFab).performClick();
        // Index 0 of the upload chooser starts a picker for a result, which is answered below with
        // a local file.
        choose(0);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(localFile("合同.pdf", randomBytes(300))));
        // The transfer bar is already visible right after the pick, before any service work runs.
        assertEquals(View.VISIBLE, a.findViewById(R.id.transferBar).getVisibility());
        // runServices is called on every poll so the upload advances; the file must land in the
        // opened folder while the root holds no files.
        waitFor(() -> { runServices(); return names(a).contains("合同.pdf"); });
        assertEquals(0, serverFiles("folder_id", "0").length());

        a.onBackPressed();
        // Back returns to the root, whose count of one is the folder created above.
        waitFor(() -> path(a).equals("全部文件 · 1 项"));
    }

    @Test public void deleteToBinRestoreAndDeleteForGood() throws Exception {
        HomeTest.loggedIn();
        TransferTest.uploaded("旧.txt", "old".getBytes("UTF-8"));
        MainActivity a = open();
        waitFor(() -> names(a).contains("旧.txt"));
        // With the bin enabled, deleting removes the file from the root list.
        menu(a, "旧.txt", "删除");
        confirm();
        waitFor(() -> names(a).isEmpty());

        ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(2).performClick();
        // Tab 2 lists the bin; tapping the file there opens a dialog with a restore action, and
        // tab 0 goes back to all files.
        waitFor(() -> names(a).contains("旧.txt"));
        tap(a, "旧.txt");
        press(ShadowDialog.getLatestDialog(), "还原");
        waitFor(() -> names(a).isEmpty());
        ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0).performClick();
        waitFor(() -> names(a).contains("旧.txt"));

        // 设置里关掉回收站：左滑删除直接彻底删除
        App.setNoRecycle(true);
        row(a, "旧.txt").findViewById(R.id.swipeAction).performClick();
        confirm();
        waitFor(() -> names(a).isEmpty());
        // The server's trash view is empty, so the swipe delete removed the file outright instead
        // of moving it to the bin.
        assertEquals(0, serverFiles("view", "trash").length());
    }

    @Test public void moveAndRename() throws Exception {
        HomeTest.loggedIn();
        int target = folder("目标");
        TransferTest.uploaded("甲.txt", "a".getBytes("UTF-8"));
        TransferTest.uploaded("乙.txt", "b".getBytes("UTF-8"));
        MainActivity a = open();
        // Three rows are expected: the target folder plus the two uploads.
        waitFor(() -> names(a).size() == 3);
        menu(a, "甲.txt", "移动");
        // The move dialog lists two destinations once loaded; after index 1 is picked, the server
        // listing of the target folder confirms where the file went.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dglList) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dglList)).getCount() == 2);
        choose(1);
        waitFor(() -> !names(a).contains("甲.txt"));
        assertEquals("甲.txt", serverFiles("folder_id", String.valueOf(target)).getJSONObject(0).getString("name"));

        menu(a, "乙.txt", "重命名");
        fill("丙.txt");
        waitFor(() -> names(a).contains("丙.txt"));
    }

    @Test public void searchStarSelectAndShare() throws Exception {
        HomeTest.loggedIn();
        TransferTest.uploaded("报表一.xlsx", new byte[10]);
        TransferTest.uploaded("报表二.xlsx", new byte[20]);
        TransferTest.uploaded("照片.png", GalleryTest.png());
        MainActivity a = open();
        waitFor(() -> names(a).size() == 3);
        // Search takes its query from a dialog, narrows the list to the two matching names and
        // shows the query in the path label; clearing restores all three.
        a.findViewById(R.id.btnSearchBar).performClick();
        fill("报表");
        waitFor(() -> names(a).size() == 2);
        assertTrue(path(a), path(a).contains("搜索「报表」"));
        a.findViewById(R.id.btnClearSearch).performClick();
        waitFor(() -> names(a).size() == 3);

        // Starring happens from the row's star icon, after which tab 1 lists only the one starred
        // file.
        row(a, "照片.png").findViewById(R.id.ivStar).performClick();
        waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
        ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(1).performClick();
        waitFor(() -> names(a).size() == 1);

        menu(a, "照片.png", "分享");
        waitFor(() -> MemberTest.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "复制链接") != null);
        press(ShadowDialog.getLatestDialog(), "复制链接");
        // The copied link is read back from the system clipboard and must point at the server's
        // s.php page.
        String link = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith(server.baseUrl() + "s.php?"));

        ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0).performClick();
        waitFor(() -> names(a).size() == 3);
        // Multi-select from the menu starts with that row selected. Select-all then covers all
        // three rows. Batch download queues one task per row and closes the selection bar.
        menu(a, "照片.png", "多选");
        assertEquals("已选 1 项", ((TextView) a.findViewById(R.id.tvSelected)).getText().toString());
        a.findViewById(R.id.btnSelAll).performClick();
        assertEquals("已选 3 项", ((TextView) a.findViewById(R.id.tvSelected)).getText().toString());
        a.findViewById(R.id.btnSelDownload).performClick();
        assertEquals("已加入 3 个下载任务", ShadowToast.getTextOfLatestToast());
        assertEquals(3, TransferManager.get().activeDownloadCount());
        assertEquals(View.GONE, a.findViewById(R.id.selectionBar).getVisibility());
    }

    @Test public void pagingSortAndGrid() throws Exception {
        HomeTest.loggedIn();
        // Files f31 down to f01 are uploaded with sizes equal to their number, so name order and
        // size order agree. The first page holds 30 rows, and load-more adds the 31st and then
        // hides itself.
        for (int i = 31; i >= 1; i--) TransferTest.uploaded(String.format("f%02d.bin", i), new byte[i]);
        MainActivity a = open();
        waitFor(() -> path(a).equals("全部文件 · 31 项"));
        assertEquals(30, adapter(a).getCount());
        a.findViewById(R.id.btnLoadMore).performClick();
        assertEquals(31, adapter(a).getCount());
        assertEquals(View.GONE, a.findViewById(R.id.btnLoadMore).getVisibility());
        a.findViewById(R.id.btnSort).performClick();
        assertEquals("按名称", ((TextView) a.findViewById(R.id.tvSort)).getText().toString());
        assertEquals("f01.bin", names(a).get(0));
        a.findViewById(R.id.btnSort).performClick();
        assertEquals("f31.bin", names(a).get(0));

        a.findViewById(R.id.btnViewToggle).performClick();
        GridView grid = a.findViewById(R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // 网格格子点按和列表行一样打开文件：其他类型直接下载
        grid.performItemClick(null, 0, 0);
        assertEquals("f31.bin", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDName)).getText().toString());
    }

    /**
     * Builds an in-memory zip with a docs/ directory entry, a UTF-8 text file and a .docx that is
     * itself a nested zip holding word/document.xml with one text run. The inner stream is closed
     * before its bytes are read, so the nested archive is complete when written as the outer
     * entry.
     */
    static byte[] zip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("docs/"));
            z.putNextEntry(new ZipEntry("docs/读我.txt"));
            z.write("压缩包里的字".getBytes("UTF-8"));
            // Office 文档本身也是 zip 容器
            ByteArrayOutputStream docx = new ByteArrayOutputStream();
            try (ZipOutputStream d = new ZipOutputStream(docx)) {
                d.putNextEntry(new ZipEntry("word/document.xml"));
                d.write("<w:document><w:body><w:p><w:r><w:t>文档里的字</w:t></w:r></w:p></w:body></w:document>".getBytes("UTF-8"));
            }
            z.putNextEntry(new ZipEntry("docs/报告.docx"));
            z.write(docx.toByteArray());
        }
        return out.toByteArray();
    }

    @Test public void opensFilesByKind() throws Exception {
        HomeTest.loggedIn();
        TransferTest.uploaded("图.png", GalleryTest.png());
        TransferTest.uploaded("包.zip", zip());
        TransferTest.uploaded("说明.txt", "文档正文".getBytes("UTF-8"));
        TransferTest.uploaded("片段.mp4", new byte[100]);
        MainActivity a = open();
        waitFor(() -> names(a).size() == 4);
        // Each kind must start its own activity. Only PreviewActivity is not checked for a name
        // extra. The loop leaves it holding the last intent, the video one, for the download step.
        String[][] cases = {{"图.png", "PreviewActivity"}, {"包.zip", "ArchiveActivity"}, {"说明.txt", "DocPreviewActivity"}, {"片段.mp4", "VideoActivity"}};
        Intent it = null;
        for (String[] c : cases) {
            tap(a, c[0]);
            it = shadowOf(a).getNextStartedActivity();
            assertEquals(c[0], "com.mivator.pan." + c[1], it.getComponent().getClassName());
            if (!"PreviewActivity".equals(c[1])) assertEquals(c[0], it.getStringExtra("name"));
        }
        // 视频页也能把文件下载到本机
        VideoActivity v = Robolectric.buildActivity(VideoActivity.class, it).setup().get();
        v.findViewById(R.id.btnVideoDownload).performClick();
        // The task returned by finish must hold exactly the 100 bytes uploaded.
        TransferTask t = finish(TransferManager.get().latestActive());
        assertEquals(100, t.file.length());
    }

    @Test public void archiveListsFoldersAndPreviewsText() throws Exception {
        HomeTest.loggedIn();
        int id = TransferTest.uploaded("包.zip", zip());
        // The archive screen is opened straight from an intent carrying the file id and name,
        // without going through the home screen.
        ArchiveActivity a = Robolectric.buildActivity(ArchiveActivity.class,
                new Intent().putExtra("id", id).putExtra("name", "包.zip")).setup().get();
        ListView list = a.findViewById(R.id.archiveList);
        // The archive root shows one row, the docs/ folder. Clicking it enters a level with two
        // entries, where row 0 is the text file and row 1 the docx.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals("当前：docs/ · 2 个条目", ((TextView) a.findViewById(R.id.tvArchiveSub)).getText().toString());
        list.performItemClick(null, 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && MemberTest.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "压缩包里的字") != null);
        // 文档显示其中的文字，而不是把容器字节当文本
        list.performItemClick(null, 1, 0);
        waitFor(() -> MemberTest.byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "文档里的字") != null);
    }

    @Test public void documentPreviewIsForMembers() throws Exception {
        HomeTest.loggedIn();
        int id = TransferTest.uploaded("说明.txt", "文档正文".getBytes("UTF-8"));
        Intent it = new Intent().putExtra("id", id).putExtra("name", "说明.txt");
        // Without membership the preview screen finishes at once and explains why in a toast.
        DocPreviewActivity free = Robolectric.buildActivity(DocPreviewActivity.class, it).setup().get();
        assertTrue(free.isFinishing());
        assertEquals("VIP 会员可在线查看和编辑文档/代码", ShadowToast.getTextOfLatestToast());
        // 测试代码把本机账号设成会员
        App.saveMember(true, true, 0, 0, true, "");
        DocPreviewActivity doc = Robolectric.buildActivity(DocPreviewActivity.class, it).setup().get();
        // For a member, the WebView loads the server's preview page with edit=1 and a token;
        // fetching that URL directly checks that the page shows the file name and its text.
        String url = shadowOf((android.webkit.WebView) doc.findViewById(R.id.docWeb)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "preview.php?id=" + id + "&edit=1&x_token="));
        String page = new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("<h3>说明.txt</h3>") && page.contains("文档正文"));
    }

    @Test public void tagsAndNoteSavedAndReadBack() throws Exception {
        HomeTest.loggedIn();
        TransferTest.uploaded("方案.docx", new byte[50]);
        MainActivity a = open();
        waitFor(() -> names(a).size() == 1);
        menu(a, "方案.docx", "标签备注");
        // The menu entry starts FileTagActivity, which is then built from that same intent.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(FileTagActivity.class.getName(), it.getComponent().getClassName());
        FileTagActivity t = Robolectric.buildActivity(FileTagActivity.class, it).setup().get();
        // The loading dialog must be gone before the fields are filled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        List<EditText> fields = new ArrayList<>();
        // Fields are taken in tree order: the first holds tags, the second the note.
        collectEdits(t.getWindow().getDecorView(), fields);
        fields.get(0).setText("工作, 重要");
        fields.get(1).setText("最终版");
        MemberTest.byText(t.getWindow().getDecorView(), "保存标签与备注").performClick();
        waitFor(() -> "标签与备注已保存".equals(ShadowToast.getTextOfLatestToast()));

        // A second screen built from the same intent has to show the saved tags and note when it
        // loads.
        FileTagActivity again = Robolectric.buildActivity(FileTagActivity.class, it).setup().get();
        List<EditText> read = new ArrayList<>();
        collectEdits(again.getWindow().getDecorView(), read);
        waitFor(() -> "工作, 重要".equals(read.get(0).getText().toString()));
        assertEquals("最终版", read.get(1).getText().toString());
    }

    /**
     * Depth-first walk, so fields are collected in layout order.
     */
    private static void collectEdits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectEdits(((ViewGroup) v).getChildAt(i), out);
    }
}
