/*
 * Robolectric tests that drive the notes screen, the share list and search against the stub
 * server, then check what the server holds by downloading files and share links directly. The
 * static helpers fill the latest note dialog, fetch a URL with the session token, register a fake
 * speech recognition service with audio permission, and build a recognition result bundle. Each
 * test logs in first, then clicks views and waits on list counts, dialog text or summaries before
 * it asserts anything.
 */
package com.mivator.pan;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotesSharesTest extends ServerTest {

    /**
     * Casts the adapter row at position i to JSONObject, because the note list's rows are the
     * server's JSON file records; the tests read "name" and "id" from them.
     */
    static JSONObject note(ListView list, int i) { return (JSONObject) list.getAdapter().getItem(i); }

    /** 笔记对话框（dialog_note）填标题正文，点确定 */
    static void fillNote(String title, String body) {
        // Works on the most recently shown dialog, so call it right after the click that opened
        // the note dialog; a null title or body leaves that field's current text as it is.
        Dialog d = ShadowDialog.getLatestDialog();
        if (title != null) ((EditText) d.findViewById(R.id.etNoteTitle)).setText(title);
        if (body != null) ((EditText) d.findViewById(R.id.etNoteBody)).setText(body);
        d.findViewById(R.id.dglPositive).performClick();
    }

    static String download(String url) throws Exception {
        // The token goes in the X-Token header, so both files the user owns and public share links
        // can be fetched the same way.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("X-Token", App.token());
        // A status of 400 or more gives null instead of an exception, which lets a test assert
        // that a revoked link no longer serves anything; otherwise the whole body is decoded as
        // UTF-8.
        return c.getResponseCode() >= 400 ? null : new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** 手机上的系统语音识别服务 */
    static void speechServiceAvailable() {
        // The resolve entry is registered for the RecognitionService interface intent, so a
        // package manager query for a recognition service finds one, and RECORD_AUDIO is granted
        // so the voice path is not stopped by a permission request.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.speech";
        info.serviceInfo.name = "com.example.speech.Service";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static Bundle heard(String text) {
        // Puts one phrase under RESULTS_RECOGNITION as a one-item list, the shape a recognizer
        // passes to onResults.
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    @Test public void noteRoundTrip() throws Exception {
        HomeTest.loggedIn();
        MainActivity home = FilesTest.open();
        home.findViewById(R.id.btnNote).performClick();
        // NotesActivity is built from the intent that the home screen's note button actually
        // started, so the launch extras match the real app flow.
        NotesActivity a = Robolectric.buildActivity(NotesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = a.findViewById(R.id.list);
        // 加载中再刷新会被丢掉：等首屏读完再新建
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(a, "loading"));
        a.findViewById(R.id.btnNew).performClick();
        fillNote("周会", "第一版");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The title becomes a file name with ".txt" appended: "周会" is listed as "周会.txt".
        assertEquals("周会.txt", note(list, 0).optString("name"));

        list.performItemClick(null, 0, 0);
        FilesTest.choose(0);   // 编辑内容
        // Waits until the edit dialog shows the saved body "第一版" before typing over it, so the new
        // text is not replaced by the loaded one.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etNoteBody) != null
                && "第一版".equals(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etNoteBody)).getText().toString()));
        fillNote("周会纪要", "第二版");
        // Waiting on the renamed row confirms the list was reloaded before its id is read for the
        // download check.
        waitFor(() -> "周会纪要.txt".equals(note(list, 0).optString("name")));
        int id = note(list, 0).optInt("id");
        assertEquals("第二版", download(Api.fileUrl("file_download", String.valueOf(id))));

        list.performItemClick(null, 0, 0);
        FilesTest.choose(2);   // 生成分享链接
        // The share dialog title uses the note title without the ".txt" suffix.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dglTitle) != null
                && "笔记链接 · 周会纪要".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dglTitle)).getText().toString()));
        FilesTest.confirm();   // 复制链接
        // The copied link is read back from the clipboard and downloaded to prove it serves the
        // current body.
        String link = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("第二版", download(link));

        list.performItemClick(null, 0, 0);
        FilesTest.choose(5);   // 删除
        FilesTest.confirm();
        // An empty adapter after the confirm means the server deleted the note and the list
        // reloaded.
        waitFor(() -> list.getAdapter().getCount() == 0);

        // 模板 extras（录音转文字用）：新建对话框预填
        Robolectric.buildActivity(NotesActivity.class, new Intent().putExtra("template_title", "模板").putExtra("template_body", "内容")).setup();
        // A NotesActivity started with template_title and template_body opens a new-note dialog
        // prefilled with that body.
        assertEquals("内容", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etNoteBody)).getText().toString());
    }

    @Test public void shareListedCountedAndRevoked() throws Exception {
        HomeTest.loggedIn();
        int id = TransferTest.uploaded("合同.txt", "合同正文".getBytes("UTF-8"));
        // Creates the share straight through the API with days set to 0, then downloads it once;
        // that single download is the one view the summary is expected to count.
        JSONObject made = Api.call("share_create", "id", String.valueOf(id), "days", "0").optJSONObject("data");
        assertEquals("合同正文", download(made.optString("url")));
        SharesActivity a = Robolectric.buildActivity(SharesActivity.class).setup().get();
        TextView summary = a.findViewById(R.id.tvSummary);
        waitFor(() -> "1 条分享 · 共 1 次浏览".equals(summary.getText().toString()));
        ListView list = a.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dglNeutral).performClick();   // 取消分享
        FilesTest.confirm();
        waitFor(() -> "暂无分享".equals(summary.getText().toString()));
        // After the revoke the link answers with an error status, so download returns null.
        assertEquals(null, download(made.optString("url")));
    }

    @Test public void searchFallsBackForNonMembersAndSearchesTextForMembers() throws Exception {
        String user = HomeTest.loggedIn();
        TransferTest.uploaded("季度报告.docx", new byte[10]);
        Api.call("note_create", "title", "随手记", "content", "下季度报告要提前交");
        MainActivity home = FilesTest.open();
        home.findViewById(R.id.btnSearch).performClick();
        // A non-member search with q "报告" matches the file name only; the note whose text contains
        // the word is not counted, giving "文件名匹配 1 条".
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity().putExtra("q", "报告")).setup().get();
        waitFor(() -> MemberTest.byText(s.getWindow().getDecorView(), "文件名匹配 1 条") != null);
        MemberTest.click(s, "季度报告.docx");
        // Tapping a .docx result opens the document preview.
        assertEquals(DocPreviewActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        MemberTest.becomeMember(user);
        speechServiceAvailable();
        // Built with no q extra; the query comes from the voice result below instead.
        SearchActivity m = Robolectric.buildActivity(SearchActivity.class).setup().get();
        MemberTest.click(m, "语音");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("报告"));
        // As a member, search also looks at note text, so "报告" now finds both the report file and
        // the "随手记" note: 2 results.
        waitFor(() -> MemberTest.byText(m.getWindow().getDecorView(), "找到 2 条结果") != null);
        assertTrue(MemberTest.byText(m.getWindow().getDecorView(), "随手记.txt") != null);
    }
}
