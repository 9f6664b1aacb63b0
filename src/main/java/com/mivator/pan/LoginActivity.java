/*
 * Shows the login screen, or skips it when a session already exists: the activity then opens the
 * main screen, and the permission screen if needed, and closes itself. On a fresh screen it fills
 * in the last username, wires the login, register and forgot-password buttons, and lets a long
 * press on the logo change the server address. doLogin sends the credentials through Api.call on a
 * worker thread and handles the reply on the UI thread. A successful reply is stored through App
 * before moving on to MainActivity.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class LoginActivity extends Activity {

    private EditText etUser, etPass;
    private Button btnLogin, btnGoRegister;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // With a session, goMain runs first. The permission screen is added only when no shortcut
        // extra came in and the onboarding flag in prefs is false. The return skips inflating the
        // login layout.
        if (App.isLogin()) { goMain(); String sc = getIntent().getStringExtra("shortcut");
            if ((sc == null || sc.length() == 0) && !App.prefs().getBoolean("perm_onboard_v14", false)) startActivity(new Intent(this, PermissionActivity.class));
            finish(); return; }
        setContentView(R.layout.activity_login);
        applyWideCard();
        etUser = findViewById(R.id.etUser);
        etPass = findViewById(R.id.etPass);
        PasswordToggle.attach(etPass);
        String last = App.prefs().getString("last_login_user", "");
        // The stored username is applied only to an empty field, and the cursor is moved to its
        // end so typing continues after it.
        if (last.length() > 0 && etUser.getText().length() == 0) { etUser.setText(last); etUser.setSelection(last.length()); }
        AvatarPreview.bind(etUser, findViewById(R.id.emailAvatarBox), findViewById(R.id.ivEmailAvatar), findViewById(R.id.tvEmailAvatarLetter));
        btnLogin = findViewById(R.id.btnLogin);
        btnGoRegister = findViewById(R.id.btnGoRegister);
        btnLogin.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ BtnFx.tap(v); doLogin(); }});
        btnGoRegister.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ BtnFx.tap(v); startActivity(new Intent(LoginActivity.this, RegisterActivity.class)); }});
        BtnFx.bindReady(btnLogin, etUser, etPass);
        findViewById(R.id.btnForgot).setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ BtnFx.tap(v); Intent it = new Intent(LoginActivity.this, ForgotPasswordActivity.class); String em = etUser.getText().toString().trim(); if (em.indexOf('@') > 0) it.putExtra("email", em); startActivity(it); }});
        // Long-pressing the logo opens the server address settings
        findViewById(R.id.imgLogo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { changeServer(); return true; }
        });
        // Unlike the logged-in path, this ignores any shortcut and shows the permission screen on
        // top of the login screen whenever the flag is false.
        if (!App.prefs().getBoolean("perm_onboard_v14", false)) startActivity(new Intent(this, PermissionActivity.class));
    }

    /**
     * Only screens whose smallest width is at least 600dp are changed. The card is fixed at 520dp
     * converted to pixels, so density 2.0 gives 1040px, and it is centred. The cast requires the
     * card's parent to be a LinearLayout.
     */
    private void applyWideCard() {
        int sw = getResources().getConfiguration().smallestScreenWidthDp;
        if (sw < 600) return;
        View card = findViewById(R.id.authCard);
        if (card == null) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) card.getLayoutParams();
        float den = getResources().getDisplayMetrics().density;
        lp.width = (int) (520 * den);
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        card.setLayoutParams(lp);
    }

    /**
     * App.setBaseUrl both validates and saves the typed address, and its boolean result picks the
     * toast. Cancel just closes the dialog.
     */
    private void changeServer() {
        final EditText et = new EditText(this);
        et.setHint("https://或http://你的域名/");
        new GlassDialog.Builder(this).setTitle("连接设置")
                .setMessage("填 PHP 根目录，http:// 或 https:// 都行；有证书优先 https，没证书会自动走 http")
                .setView(et).setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (App.setBaseUrl(et.getText().toString())) toast("已保存，返回登录即可");
                        else toast("地址格式不对");
                    }}).setNegativeButton("取消", null).show();
    }

    /**
     * The username is trimmed but the password is sent exactly as typed. setBusy(true) runs before
     * the network thread starts, and the callback undoes it.
     */
    private void doLogin() {
        final String u = etUser.getText().toString().trim();
        final String p = etPass.getText().toString();
        if (u.length() == 0 || p.length() == 0) { toast("用户名和密码不能为空"); return; }
        setBusy(true);
        new Thread(new Runnable() { public void run() {
            final JSONObject r = Api.call("login", "username", u, "password", p, "client", "app");
            runOnUiThread(new Runnable() { public void run() {
                setBusy(false);
                // setBusy runs before this check so the buttons are restored even if the activity
                // is closing. No login data is saved once it is finishing.
                if (isFinishing()) return;
                if (r.optBoolean("ok")) {
                    JSONObject d = r.optJSONObject("data");
                    if (d == null) { toast("登录失败，服务器返回异常"); return; }
                    String em = d.optString("email", "");
                    // If the server sends no email and the typed username has '@' after its first
                    // character, the username is used as the email. It is then the source for the
                    // Gravatar fallback below.
                    if (em.length() == 0 && u.indexOf('@') > 0) em = u;
                    String av = d.optString("avatar", "");
                    if (av.length() == 0) av = App.gravatarUrl(em);
                    // The session, member data and transfer data are all saved before MainActivity
                    // starts, so the next screen reads the new login.
                    App.saveLogin(d.optString("token"), d.optString("username"), d.optString("role"), em, av);
                    App.saveMemberFromJson(d);
                    App.saveVipTransfer(d);
                    goMain(); finish();
                } else { BtnFx.shake(btnLogin); toast(r.optString("msg", "登录失败")); }
            }});
        }}).start();
    }

    /**
     * While busy, the register button is disabled and dimmed to 55% opacity. When busy ends,
     * BtnFx.refresh re-checks the login button against the two fields.
     */
    private void setBusy(boolean busy) {
        if (btnLogin != null) { BtnFx.busy(btnLogin, busy, "登 录", "正在登录…"); if (!busy) BtnFx.refresh(btnLogin, etUser, etPass); }
        if (btnGoRegister != null) { btnGoRegister.setEnabled(!busy); btnGoRegister.setAlpha(busy ? 0.55f : 1f); }
    }

    /**
     * Only the "upload_file" and "upload_image" shortcuts are forwarded to MainActivity. "scan"
     * opens ScanActivity after MainActivity so it lands on top, and any other value is dropped.
     */
    private void goMain() {
        String sc = getIntent().getStringExtra("shortcut");
        Intent it = new Intent(this, MainActivity.class);
        if ("upload_file".equals(sc) || "upload_image".equals(sc)) it.putExtra("shortcut", sc);
        startActivity(it);
        if ("scan".equals(sc)) startActivity(new Intent(this, ScanActivity.class));
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
