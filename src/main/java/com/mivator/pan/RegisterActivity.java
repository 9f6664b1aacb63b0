/*
 * Runs the sign-up screen. It loads a captcha question and the server's registration switches, can
 * send an email code, and then registers and logs straight in. Each network call runs on a new
 * thread and posts its result back with runOnUiThread, skipping UI work once the activity is
 * finishing. captchaId, emailVerify and allowRegister drive the checks in sendCode and doRegister.
 * codeTick marks a running 60-second resend countdown, which setBusy checks before it re-enables
 * the send button. Cached switches are applied first, so the form is already in the right mode
 * before the server answers.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 注册页面
 *
 * 流程：输入用户名 + 邮箱 +（开邮件验证则验证码）+ 密码 → register → 自动登录 → 进入主界面。
 * 根据站点配置的 email_verify 切换是否展示验证码输入与发送按钮；allow_register 关闭时禁用提交。
 */
public class RegisterActivity extends Activity {

    private EditText etUser, etEmail, etCode, etPass, etPass2;
    private EditText etCaptcha;
    private TextView tvCaptchaQ, btnRefreshCaptcha;
    private Button btnRegister, btnBackLogin;
    private TextView btnSendCode;
    private LinearLayout codeRow;
    private TextView tvEmailLabel;

    /**
     * Empty means no valid captcha question is loaded, and both sendCode and doRegister refuse to
     * submit in that state.
     */
    private String captchaId = "";
    private boolean emailVerify = false;
    private boolean allowRegister = true;

    /** 验证码发送后的 60 秒重发倒计时 */
    private final Handler codeHandler = new Handler(Looper.getMainLooper());
    private Runnable codeTick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An already logged-in user skips the form, and the return is needed because no views are
        // inflated on this path.
        if (App.isLogin()) { goMain(); finish(); return; }
        setContentView(R.layout.activity_register);
        applyWideCard();

        etUser = findViewById(R.id.etUser);
        etEmail = findViewById(R.id.etEmail);
        AvatarPreview.bind(etEmail, findViewById(R.id.emailAvatarBox),
                findViewById(R.id.ivEmailAvatar), findViewById(R.id.tvEmailAvatarLetter));
        etCode = findViewById(R.id.etCode);
        etPass = findViewById(R.id.etPass);
        etPass2 = findViewById(R.id.etPass2);
        PasswordToggle.attach(etPass);
        PasswordToggle.attach(etPass2);
        etCaptcha = findViewById(R.id.etCaptcha);
        tvCaptchaQ = findViewById(R.id.tvCaptchaQ);
        btnRefreshCaptcha = findViewById(R.id.btnRefreshCaptcha);
        codeRow = findViewById(R.id.codeRow);
        tvEmailLabel = findViewById(R.id.tvEmailLabel);
        btnSendCode = findViewById(R.id.btnSendCode);

        // 先按全局缓存快速切换，再向服务器拉取最新配置
        applyEmailMode(App.emailVerify(), App.allowRegister());
        loadConfig();

        btnRegister = findViewById(R.id.btnRegister);
        btnBackLogin = findViewById(R.id.btnBackLogin);
        btnRegister.setOnClickListener(v -> { BtnFx.tap(v); doRegister(); });
        btnBackLogin.setOnClickListener(v -> finish());
        btnSendCode.setOnClickListener(v -> sendCode());
        btnRefreshCaptcha.setOnClickListener(v -> {
            BtnFx.tap(v);
            // The rotation is reset before and after each animation, so every tap turns the icon
            // exactly 180 degrees from upright, even when taps overlap.
            v.setRotation(0);
            v.animate().rotationBy(180f).setDuration(350).withEndAction(new Runnable() {
                @Override public void run() { v.setRotation(0); }
            }).start();
            refreshCaptcha();
        });
        refreshCaptcha();
    }

    private void refreshCaptcha() {
        // Disabled until the answer arrives, so taps cannot stack up overlapping captcha requests.
        if (btnRefreshCaptcha != null) btnRefreshCaptcha.setEnabled(false);
        if (tvCaptchaQ != null) tvCaptchaQ.setText("人机验证加载中…");
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject r = Api.call("captcha_get");
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        if (btnRefreshCaptcha != null) btnRefreshCaptcha.setEnabled(true);
                        JSONObject d = r.optJSONObject("data");
                        if (r.optBoolean("ok") && d != null) {
                            // A new question makes the old answer meaningless, so the answer field
                            // is cleared along with storing the new id.
                            captchaId = d.optString("id", "");
                            if (tvCaptchaQ != null) tvCaptchaQ.setText("人机验证：" + d.optString("q", ""));
                            if (etCaptcha != null) etCaptcha.setText("");
                        } else {
                            // Clearing the id on failure blocks submission until a later refresh
                            // succeeds.
                            captchaId = "";
                            if (tvCaptchaQ != null) tvCaptchaQ.setText("人机验证加载失败，点「换一题」重试");
                        }
                    }
                });
            }
        }).start();
    }

    /** 大屏下把表单卡片锁宽 */
    private void applyWideCard() {
        // Only screens at least 600dp wide on their smallest side get a fixed-width card. At
        // density 2 the card becomes 1040px wide.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) return;
        View card = findViewById(R.id.authCard);
        if (card == null) return;
        // The cast requires the card's parent to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) card.getLayoutParams();
        lp.width = (int) (520 * getResources().getDisplayMetrics().density);
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        card.setLayoutParams(lp);
    }

    /** 从服务器读取注册相关开关（邮件验证 / 是否允许注册） */
    private void loadConfig() {
        new Thread(new Runnable() {
            @Override public void run() {
                JSONObject r = Api.call("app_handshake", "app", "yiyunchu");
                // A failed request or missing data returns silently, so the cached switches
                // already applied in onCreate stay in effect.
                if (!r.optBoolean("ok")) return;
                JSONObject d = r.optJSONObject("data");
                if (d == null) return;
                // Missing fields default to no email verification and registration allowed.
                final boolean verify = d.optBoolean("email_verify", false);
                final boolean allow  = d.optBoolean("allow_register", true);
                // Stores the switches so the next screen start can apply them straight from the
                // cache.
                App.saveServerInfo(d.optLong("max_upload", 0), d.optInt("api_version", 0), verify, allow);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        applyEmailMode(verify, allow);
                    }
                });
            }
        }).start();
    }

    /** 应用注册开关：显隐邮箱验证区、调整邮箱提示文案、必要时禁用注册 */
    private void applyEmailMode(boolean verify, boolean allow) {
        // Captured before the fields are overwritten, so the buttons are re-enabled only on a
        // change from closed to open. An ordinary open-to-open update leaves alone a send button
        // that a countdown has disabled.
        boolean wasClosed = !allowRegister;
        emailVerify = verify;
        allowRegister = allow;
        // 邮箱仅开邮件验证时必填；关闭验证时可留空
        if (codeRow != null) codeRow.setVisibility(verify ? View.VISIBLE : View.GONE);
        if (tvEmailLabel != null) tvEmailLabel.setText(verify ? "邮箱（必填，用于接收验证码）" : "邮箱（选填，用于邮箱头像）");
        if (etEmail != null) etEmail.setHint(verify ? "name@example.com（必填）" : "name@example.com（选填）");
        if (etCode != null) etCode.setVisibility(verify ? View.VISIBLE : View.GONE);
        // With both the cached call and the server call, a closed setting can show this toast
        // twice.
        if (!allow) {
            findViewById(R.id.btnRegister).setEnabled(false);
            btnSendCode.setEnabled(false);
            toast("管理员已关闭注册");
        } else if (wasClosed) {
            // 服务器最新配置重新开放注册：恢复按缓存的关闭状态禁用的按钮
            findViewById(R.id.btnRegister).setEnabled(true);
            btnSendCode.setEnabled(true);
        }
    }

    /** 点「获取验证码」：向邮箱发送验证码，并发起 60 秒冷却 */
    private void sendCode() {
        final String email = etEmail.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toast("请先填写正确的邮箱"); return;
        }
        final String capAnswer = etCaptcha.getText().toString().trim();
        // A missing question triggers a refresh as well as the toast, so the user gets a question
        // to answer.
        if (captchaId.length() == 0 || capAnswer.length() == 0) {
            toast("请先完成人机验证"); refreshCaptcha(); return;
        }
        // Snapshot of the id, so a captcha refresh during the request cannot change the id that is
        // sent.
        final String capId = captchaId;
        btnSendCode.setEnabled(false);
        btnSendCode.setText("发送中…");
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject r = Api.call("email_send_code", "email", email, "captcha_id", capId, "captcha_answer", capAnswer);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        // The server's msg is shown when present; otherwise the text depends on
                        // ok.
                        toast(r.optString("msg", r.optBoolean("ok") ? "验证码已发送" : "发送失败"));
                        if (r.optBoolean("ok")) {
                            startCodeCountdown();
                        } else {
                            // Only a failed send restores the button at once; a successful send
                            // leaves it to the countdown.
                            btnSendCode.setEnabled(true);
                            btnSendCode.setText("获取验证码");
                        }
                    }
                });
            }
        }).start();
    }

    /** 发码后锁定按钮 60 秒，每秒刷新剩余时间文案 */
    private void startCodeCountdown() {
        // Removes any earlier tick, so two countdowns never run on the same button.
        if (codeTick != null) codeHandler.removeCallbacks(codeTick);
        // A one-element array gives the anonymous Runnable a counter it can change. The first
        // tick, one second in, shows 59, and the sixtieth tick reaches 0, re-enables the button
        // and clears codeTick.
        final int[] left = {60};
        codeTick = new Runnable() {
            @Override public void run() {
                left[0]--;
                if (left[0] <= 0) {
                    btnSendCode.setEnabled(true);
                    btnSendCode.setText("获取验证码");
                    codeTick = null;
                } else {
                    btnSendCode.setText(left[0] + "s 后重发");
                    codeHandler.postDelayed(this, 1000);
                }
            }
        };
        btnSendCode.setEnabled(false);
        btnSendCode.setText("60s 后重发");
        codeHandler.postDelayed(codeTick, 1000);
    }

    /** 提交注册：本地校验后调用 register，成功则自动登录并进入主界面 */
    private void doRegister() {
        final String username = etUser.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        final String code = etCode.getText().toString().trim();
        final String password = etPass.getText().toString();
        final String password2 = etPass2.getText().toString();

        // Checks run in order and stop at the first failure. Email is required only when
        // verification is on, but any email that is entered must be well-formed. Passwords are not
        // trimmed, so spaces count toward the 6-character minimum.
        if (!allowRegister) { toast("管理员已关闭注册"); return; }
        if (username.length() < 2) { toast("用户名至少 2 位"); return; }
        if (emailVerify && email.length() == 0) { toast("请填写邮箱并获取验证码"); return; }
        if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) { toast("邮箱格式不对"); return; }
        if (emailVerify && code.length() == 0) { toast("请填写邮箱验证码"); return; }
        final String capAnswer = etCaptcha.getText().toString().trim();
        if (captchaId.length() == 0 || capAnswer.length() == 0) { toast("请完成人机验证"); refreshCaptcha(); return; }
        final String capId = captchaId;
        if (password.length() < 6) { toast("密码至少 6 位"); return; }
        if (!password.equals(password2)) { toast("两次输入的密码不一样"); return; }

        // Locks the form before the worker thread starts, so a second tap cannot submit twice.
        setBusy(true);
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject r = Api.call("register",
                        "username", username, "password", password, "email", email,
                        "code", code, "captcha_id", capId, "captcha_answer", capAnswer);
                // The login runs on the same worker thread right after a successful register, so
                // both results are known before the UI thread is touched.
                if (r.optBoolean("ok")) {
                    // 注册成功后立即用同一账号登录
                    final JSONObject l = Api.call("login", "username", username, "password", password);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // setBusy(false) comes before the isFinishing check, so the buttons
                            // are restored even when the result is discarded.
                            setBusy(false);
                            if (isFinishing()) return;
                            if (l.optBoolean("ok")) {
                                JSONObject d = l.optJSONObject("data");
                                if (d != null) {
                                    String em = d.optString("email", "");
                                    // When the response omits a field, the email falls back to the
                                    // one entered and the avatar falls back to App.gravatarUrl of
                                    // that email.
                                    if (em.length() == 0) em = email;
                                    String av = d.optString("avatar", "");
                                    if (av.length() == 0) av = App.gravatarUrl(em);
                                    App.saveLogin(d.optString("token"), d.optString("username"),
                                            d.optString("role"), em, av);
                                    App.prefs().edit().putString("last_login_user",
                                            d.optString("username", username)).apply();
                                    App.saveMemberFromJson(d);
                                    App.saveVipTransfer(d);
                                    toast("注册成功，欢迎加入 ✨");
                                    goMain();
                                    finish();
                                    return;
                                }
                            }
                            // Reached when login fails or returns no data; the account already
                            // exists, so the screen just closes with a prompt to log in.
                            toast("注册成功，请登录");
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            setBusy(false);
                            if (isFinishing()) return;
                            toast(r.optString("msg", "注册失败"));
                            // Each failed attempt loads a fresh captcha question.
                            refreshCaptcha();
                        }
                    });
                }
            }
        }).start();
    }

    private void setBusy(boolean busy) {
        BtnFx.busy(btnRegister, busy, "创建账号", "正在注册…");
        if (btnBackLogin != null) { btnBackLogin.setEnabled(!busy); btnBackLogin.setAlpha(busy ? 0.55f : 1f); }
        // The send button stays disabled while a resend countdown is running, even after the form
        // stops being busy.
        btnSendCode.setEnabled(!busy && codeTick == null);
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    @Override
    protected void onDestroy() {
        // Drops the pending tick, so it never updates the button of a destroyed activity.
        if (codeTick != null) codeHandler.removeCallbacks(codeTick);
        super.onDestroy();
    }
}
