/*
 * Checks LoginActivity end to end: the login button stays disabled until both fields have text, a
 * wrong password shows the server's error and stores no login, and the right one stores the
 * username, finishes the screen and starts MainActivity.
 */
package com.mivator.pan;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends ServerTest {

    @Test public void loginOpensHome() throws Exception {
        String user = uniqueName("alice");
        registerUser(user, "secret1", "");
        // The permission onboarding is marked as seen before the activity is built; the test then
        // expects MainActivity as the next screen.
        App.prefs().edit().putBoolean("perm_onboard_v14", true).apply();
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button btn = a.findViewById(R.id.btnLogin);
        EditText u = a.findViewById(R.id.etUser), p = a.findViewById(R.id.etPass);
        assertFalse(btn.isEnabled());
        u.setText(user);
        assertFalse(btn.isEnabled());
        p.setText("wrong-pass");
        // Both fields now have text, so the button is enabled even though the password is wrong.
        assertTrue(btn.isEnabled());
        btn.performClick();
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves nothing stored.
        assertFalse(App.isLogin());
        p.setText("secret1");
        btn.performClick();
        // The activity finishes only after the successful login response.
        waitFor(a::isFinishing);
        assertTrue(App.isLogin());
        assertEquals(user, App.prefs().getString("username", ""));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
