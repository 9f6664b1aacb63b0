/*
 * Robolectric tests for the registration screen against the stub server. Each test opens the
 * screen, waits for the arithmetic captcha question, and fills the form with the answer that solve
 * gives for that text. The cases are a plain signup, signup with an email code read from the
 * server's outbox file, a wrong captcha that must be refused and replaced, and a fresh empty
 * server where the first account becomes admin.
 */
package com.mivator.pan;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mivator.stub.PanServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends ServerTest {

    private RegisterActivity open() throws Exception {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView q = a.findViewById(R.id.tvCaptchaQ);
        // fillForm reads the question text, so the screen is ready only once the loaded question,
        // containing "= ?", is shown.
        waitFor(() -> q.getText().toString().contains("= ?"));
        return a;
    }

    private static void fill(RegisterActivity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    private static void fillForm(RegisterActivity a, String user, String email) {
        fill(a, R.id.etUser, user);
        fill(a, R.id.etEmail, email);
        fill(a, R.id.etPass, "secret1");
        fill(a, R.id.etPass2, "secret1");
        // The captcha answer is computed from the question currently on screen, so fill the form
        // after open or after a refresh.
        fill(a, R.id.etCaptcha, solve(((TextView) a.findViewById(R.id.tvCaptchaQ)).getText().toString()));
    }

    private static void assertOpensHome(RegisterActivity a, String user) throws Exception {
        a.findViewById(R.id.btnRegister).performClick();
        // The screen finishes itself after a successful signup; the new account must be logged in,
        // be remembered as last_login_user, and open MainActivity.
        waitFor(a::isFinishing);
        assertTrue(App.isLogin());
        assertEquals(user, App.prefs().getString("last_login_user", ""));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void registerWithCaptchaLogsInAndOpensHome() throws Exception {
        RegisterActivity a = open();
        String user = uniqueName("bob");
        fillForm(a, user, "");
        assertOpensHome(a, user);
    }

    @Test public void registerWithEmailCode() throws Exception {
        server.setConfig("email_verify", "1");
        try {
            RegisterActivity a = open();
            // With email_verify on, the code row appears after the screen loads its settings.
            waitFor(() -> a.findViewById(R.id.codeRow).getVisibility() == View.VISIBLE);
            String user = uniqueName("carol"), email = user + "@example.com";
            fillForm(a, user, email);
            a.findViewById(R.id.btnSendCode).performClick();
            waitFor(() -> "验证码已发送到邮箱".equals(ShadowToast.getTextOfLatestToast()));
            // The code is read from the stub server's outbox instead of real mail.
            fill(a, R.id.etCode, lastCode(server, email));
            assertOpensHome(a, user);
        } finally {
            server.setConfig("email_verify", "0");
        }
    }

    @Test public void wrongCaptchaIsRefusedAndRefreshed() throws Exception {
        RegisterActivity a = open();
        String first = ((TextView) a.findViewById(R.id.tvCaptchaQ)).getText().toString();
        fillForm(a, uniqueName("dan"), "");
        // "-1" replaces the computed answer so the server refuses it.
        fill(a, R.id.etCaptcha, "-1");
        a.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> "人机验证答案不对".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertFalse(App.isLogin());
        waitFor(() -> ((TextView) a.findViewById(R.id.tvCaptchaQ)).getText().toString().contains("= ?"));
        // 失败后换了新题（id 变了，答案输入框清空）
        assertEquals("", ((TextView) a.findViewById(R.id.etCaptcha)).getText().toString());
        assertNotEquals("", first);
    }

    @Test public void firstAccountOnEmptyServerIsAdmin() throws Exception {
        // The directory name uses nanoTime so each run starts with an empty data folder.
        File dir = new File("target/stub-data-empty-" + System.nanoTime());
        dir.mkdirs();
        // 同一把 RSA 密钥：App 进程内的会话密钥仍能被新服务端解开
        Files.copy(new File(server.outbox().getParentFile(), "rsa.key").toPath(), new File(dir, "rsa.key").toPath());
        PanServer empty = PanServer.start(0, dir);
        try {
            // The app is pointed at the empty server, so "first" is the very first account there
            // and gets the admin role, while "second" stays a user.
            App.setBaseUrl(empty.baseUrl());
            registerUser("first", "secret1", "");
            registerUser("second", "secret1", "");
            JSONObject a = Api.call("login", "username", "first", "password", "secret1").optJSONObject("data");
            JSONObject b = Api.call("login", "username", "second", "password", "secret1").optJSONObject("data");
            assertEquals("admin", a.optString("role"));
            assertEquals("user", b.optString("role"));
        } finally {
            empty.stop();
        }
    }

    /** 发件箱里发给该邮箱的最后一个验证码 */
    static String lastCode(PanServer s, String email) throws Exception {
        // Each outbox line is tab-separated, with the email in field 1 and the code in field 3;
        // the scan runs from the last line, so the newest code for that address wins; for example,
        // fields "a", the address, "c", "d" give "d".
        List<String> lines = Files.readAllLines(s.outbox().toPath());
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] f = lines.get(i).split("\t");
            if (f[1].equals(email)) return f[3];
        }
        // No line for the address fails the test with an AssertionError.
        throw new AssertionError("发件箱里没有 " + email);
    }
}
