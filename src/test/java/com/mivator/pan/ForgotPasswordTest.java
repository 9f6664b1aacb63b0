/*
 * Tests the password reset screen. An email passed in the intent fills the field, and sending a
 * code shows a confirmation toast. Resetting with the code that RegisterTest.lastCode reads from
 * the test server changes the password and returns to login. A wrong code leaves the screen open
 * and the old password still working.
 */
package com.mivator.pan;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForgotPasswordTest extends ServerTest {

    /**
     * Shared first half of both tests; it returns the open screen so the reset form can be filled
     * next.
     */
    private ForgotPasswordActivity sendCode(String email) throws Exception {
        Intent it = new Intent().putExtra("email", email);
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class, it).setup().get();
        assertEquals(email, ((TextView) a.findViewById(R.id.etEmail)).getText().toString());
        a.findViewById(R.id.btnSendCode).performClick();
        waitFor(() -> "验证码已发送到邮箱".equals(ShadowToast.getTextOfLatestToast()));
        return a;
    }

    /**
     * Both password fields get the same value, so only the code decides the outcome.
     */
    private static void fillReset(ForgotPasswordActivity a, String code, String pass) {
        ((TextView) a.findViewById(R.id.etCode)).setText(code);
        ((TextView) a.findViewById(R.id.etPass)).setText(pass);
        ((TextView) a.findViewById(R.id.etPass2)).setText(pass);
        a.findViewById(R.id.btnReset).performClick();
    }

    @Test public void resetWithMailedCodeThenLogin() throws Exception {
        String user = uniqueName("erin"), email = user + "@example.com";
        registerUser(user, "secret1", email);
        ForgotPasswordActivity a = sendCode(email);
        fillReset(a, RegisterTest.lastCode(server, email), "newpass9");
        waitFor(a::isFinishing);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // LoginActivity is started with CLEAR_TOP, so screens stacked above it are cleared.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(Api.call("login", "username", user, "password", "secret1").optBoolean("ok"));
        assertTrue(Api.call("login", "username", user, "password", "newpass9").optBoolean("ok"));
    }

    @Test public void wrongCodeKeepsOldPassword() throws Exception {
        String user = uniqueName("finn"), email = user + "@example.com";
        registerUser(user, "secret1", email);
        ForgotPasswordActivity a = sendCode(email);
        String code = RegisterTest.lastCode(server, email);
        // Choosing between two fixed six-digit values guarantees the submitted code differs from
        // the mailed one.
        fillReset(a, code.equals("123456") ? "654321" : "123456", "newpass9");
        waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // Logging in with the old password through the API confirms the account was left
        // unchanged.
        assertTrue(Api.call("login", "username", user, "password", "secret1").optBoolean("ok"));
    }
}
