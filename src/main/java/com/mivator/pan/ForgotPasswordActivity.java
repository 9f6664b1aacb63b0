/*
 * Runs a two-step password reset screen. The send button checks the email, requests a code on a
 * background thread and, on success, starts a cooldown counted down by the main-thread handler.
 * The reset button checks the code and both passwords, calls the reset endpoint off the main
 * thread and, on success, returns to the login screen. The `sending` and `tick` fields record a
 * pending code request or cooldown, and setBusy reads both so that ending a reset does not
 * re-enable the send button early. Results come back through runOnUiThread, and toasts and
 * navigation are skipped once the activity is finishing.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 找回密码。两步：① 6 位验证码发到注册邮箱（60 秒防重发）② 验证码 + 新密码重置。
 */
public class ForgotPasswordActivity extends Activity {
    private EditText etEmail, etCode, etPass, etPass2;
    private TextView btnSendCode;
    private Button btnReset, btnBack;
    /**
     * Bound to the main looper so countdown ticks run on the UI thread and may touch views;
     * onDestroy removes any pending tick from it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Non-null while a cooldown tick is scheduled; the tick sets it back to null when the count
     * reaches zero.
     */
    private Runnable tick;
    /**
     * True from the start of a code request until its result is handled on the UI thread.
     */
    private boolean sending;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_forgot);
        etEmail = findViewById(R.id.etEmail);
        etCode = findViewById(R.id.etCode);
        etPass = findViewById(R.id.etPass);
        etPass2 = findViewById(R.id.etPass2);
        PasswordToggle.attach(etPass);
        PasswordToggle.attach(etPass2);
        btnSendCode = findViewById(R.id.btnSendCode);
        btnReset = findViewById(R.id.btnReset);
        btnBack = findViewById(R.id.btnBack);

        String pre = getIntent().getStringExtra("email");
        // Prefills the email passed in the "email" extra and puts the cursor after it.
        if (pre != null && pre.length() > 0) { etEmail.setText(pre); etEmail.setSelection(pre.length()); }

        btnSendCode.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { BtnFx.tap(v); sendCode(); } });
        btnReset.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { BtnFx.tap(v); reset(); } });
        btnBack.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { BtnFx.tap(v); finish(); } });
    }

    /** 发验证码，成功后开 60 秒冷却防重发。 */
    private void sendCode() {
        final String email = etEmail.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { toast("请填写正确的注册邮箱"); return; }
        // The flag is set before the thread starts, so a setBusy call during the request keeps the
        // send button disabled.
        sending = true; btnSendCode.setEnabled(false); btnSendCode.setText("发送中…");
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("password_send_code", "email", email);
            runOnUiThread(new Runnable() { @Override public void run() {
                // The flag is cleared before the isFinishing check, so it is reset even when the
                // screen is closing.
                sending = false;
                if (isFinishing()) return;
                // A server "msg" is preferred; the fallback text depends only on "ok".
                toast(r.optString("msg", r.optBoolean("ok") ? "验证码已发送" : "发送失败"));
                if (r.optBoolean("ok")) countdown();
                else { btnSendCode.setEnabled(true); btnSendCode.setText("获取验证码"); }
            }});
        }}).start();
    }

    /** 60 秒冷却后才允许再次发送，防刷。 */
    private void countdown() {
        // Cancels an earlier countdown so that two runnables never decrement and repost at the
        // same time.
        if (tick != null) ui.removeCallbacks(tick);
        // A one-element array lets the anonymous runnable change the count it captures.
        final int[] left = {60};
        tick = new Runnable() { @Override public void run() {
            // The first run comes one second after start and shows "59s"; the sixtieth run reaches
            // 0 and re-enables the button.
            left[0]--;
            if (left[0] <= 0) { btnSendCode.setEnabled(true); btnSendCode.setText("获取验证码"); tick = null; }
            else { btnSendCode.setText(left[0] + "s 后重发"); ui.postDelayed(this, 1000); }
        }};
        // The label is set at once because the first decrement only happens after one second.
        btnSendCode.setEnabled(false); btnSendCode.setText("60s 后重发");
        ui.postDelayed(tick, 1000);
    }

    /** 验证通过即重置密码，然后回到登录页。 */
    private void reset() {
        final String email = etEmail.getText().toString().trim();
        final String code = etCode.getText().toString().trim();
        final String pass = etPass.getText().toString();
        final String pass2 = etPass2.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { toast("请填写正确的注册邮箱"); return; }
        if (code.length() != 6) { toast("请填写 6 位验证码"); return; }
        if (pass.length() < 6) { toast("新密码至少 6 位"); return; }
        if (!pass.equals(pass2)) { toast("两次新密码不一致"); return; }
        setBusy(true);
        new Thread(new Runnable() { @Override public void run() {
            final JSONObject r = Api.call("password_reset", "email", email, "code", code, "password", pass, "password2", pass2);
            runOnUiThread(new Runnable() { @Override public void run() {
                setBusy(false);
                if (isFinishing()) return;
                toast(r.optString("msg", r.optBoolean("ok") ? "密码已重置" : "重置失败"));
                if (r.optBoolean("ok")) {
                    Intent i = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                    // CLEAR_TOP removes any activities above an existing LoginActivity in the back
                    // stack, and this screen then finishes itself.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else BtnFx.shake(btnReset);
            }});
        }}).start();
    }

    /** 提交中：重置钮变忙、返回钮与发送钮一并禁用。 */
    private void setBusy(boolean busy) {
        BtnFx.busy(btnReset, busy, "重 置 密 码", "正在重置…");
        // Back is dimmed and disabled during a reset so the request cannot be left mid-flight from
        // this button.
        if (btnBack != null) { btnBack.setEnabled(!busy); btnBack.setAlpha(busy ? 0.55f : 1f); }
        // The send button stays disabled after busy ends while a code request or a cooldown tick
        // is still pending.
        btnSendCode.setEnabled(!busy && tick == null && !sending);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Removing the pending tick stops it from posting again after the activity is destroyed.
     */
    @Override protected void onDestroy() { if (tick != null) ui.removeCallbacks(tick); super.onDestroy(); }
}
