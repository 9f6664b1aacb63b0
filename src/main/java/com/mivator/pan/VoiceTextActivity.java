/*
 * Turns speech into editable text with the system SpeechRecognizer in zh-CN, then hands the text
 * to NotesActivity as a note template. start snapshots the current box into done, so each
 * listening session appends to what is already there, including manual edits. Partial results show
 * as done plus the current guess, and final results are folded into done. Microphone permission is
 * requested on demand and start runs again once it is granted. The recognizer is created lazily
 * and destroyed with the activity.
 */
package com.mivator.pan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** 录音转文字：系统语音识别（zh-CN），边说边显示，存成云端笔记（经 NotesActivity 的模板 extras）。 */
public class VoiceTextActivity extends Activity {
    private static final int REQ_MIC = 81;
    private SpeechRecognizer recognizer;
    private TextView status;
    private EditText text;
    /** 已经定稿的文字；正在说的这一句显示在它后面 */
    private String done = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        LinearLayout page = WorkUi.page(this);
        page.addView(WorkUi.topBar(this, "录音转文字", "会议、课堂边说边转，存为笔记", null, null, null), new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 54)));
        LinearLayout body = WorkUi.card(this);
        status = WorkUi.sub(this, "点「开始录音」后说话");
        status.setGravity(Gravity.CENTER);
        body.addView(status);
        text = new EditText(this);
        text.setHint("识别出的文字会出现在这里，可直接修改");
        text.setGravity(Gravity.TOP | Gravity.START);
        text.setBackgroundResource(R.drawable.glass_input);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 220));
        tp.topMargin = WorkUi.dp(this, 10);
        body.addView(text, tp);
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, WorkUi.dp(this, 10), 0, 0);
        row.addView(WorkUi.button(this, "开始录音", true, new View.OnClickListener() { public void onClick(View v) { start(); } }), new LinearLayout.LayoutParams(0, WorkUi.dp(this, 42), 1));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, WorkUi.dp(this, 42), 1);
        sp.leftMargin = WorkUi.dp(this, 10);
        // Before the first successful start the recognizer is null, so Stop does nothing.
        row.addView(WorkUi.button(this, "停止", false, new View.OnClickListener() { public void onClick(View v) { if (recognizer != null) recognizer.stopListening(); } }), sp);
        body.addView(row);
        LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(-1, WorkUi.dp(this, 42));
        svp.topMargin = WorkUi.dp(this, 10);
        body.addView(WorkUi.button(this, "保存为笔记", true, new View.OnClickListener() { public void onClick(View v) { save(); } }), svp);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.setMargins(WorkUi.dp(this, 16), WorkUi.dp(this, 14), WorkUi.dp(this, 16), 0);
        page.addView(body, bp);
        setContentView(page);
    }

    private void start() {
        // Without RECORD_AUDIO the permission request is made and this call ends;
        // onRequestPermissionsResult calls start again on grant.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { toast("手机没有可用的语音识别服务"); return; }
        // One recognizer is created on first use and reused across sessions, all reporting to the
        // same listener.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(listener);
        }
        // The snapshot is taken now, so text typed or edited since the last result becomes the
        // prefix of the new session.
        done = text.getText().toString();
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        // Partial results drive the live display in onPartialResults.
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(i);
        status.setText("正在听…");
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        if (code != REQ_MIC) return;
        // Only the first grant result is checked because only RECORD_AUDIO was requested.
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) start();
        else toast("没有麦克风权限，无法录音");
    }

    /**
     * Takes the top candidate from a results bundle. A null bundle or a missing or empty list
     * gives an empty string, so appending adds nothing.
     */
    private static String first(Bundle b) {
        ArrayList<String> l = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return l == null || l.isEmpty() ? "" : l.get(0);
    }

    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) { status.setText("正在听…"); }
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() { status.setText("正在识别…"); }
        // ERROR_NO_MATCH gets a say-it-again hint; any other code is shown as its raw number.
        @Override public void onError(int error) { status.setText(error == SpeechRecognizer.ERROR_NO_MATCH ? "没有听清，请再说一遍" : "语音识别出错（" + error + "）"); }
        // Each partial replaces the whole box with done plus the current guess, so guesses for
        // this utterance overwrite rather than stack. For example, done 你好 and partial 世 shows
        // 你好世.
        @Override public void onPartialResults(Bundle partial) { text.setText(done + first(partial)); }
        @Override public void onResults(Bundle results) {
            // The final text is appended to done once, and the cursor moves to its end so further
            // typing continues there.
            done = done + first(results);
            text.setText(done);
            text.setSelection(done.length());
            status.setText("识别完成，可以继续录音或保存");
        }
        @Override public void onEvent(int eventType, Bundle params) {}
    };

    private void save() {
        // Whitespace-only text counts as empty, and nothing is opened.
        String body = text.getText().toString().trim();
        if (body.length() == 0) { toast("还没有识别到文字"); return; }
        Intent i = new Intent(this, NotesActivity.class);
        // The title adds Formats.shortTime of the current time in whole seconds, passed as a
        // string.
        i.putExtra("template_title", "录音转文字 " + Formats.shortTime(String.valueOf(System.currentTimeMillis() / 1000)));
        i.putExtra("template_body", body);
        startActivity(i);
    }

    @Override protected void onDestroy() {
        // The recognizer exists only if start got past the permission and availability checks.
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
