/*
 * Tests the launch path by starting LoginActivity from the package's launcher intent. They check
 * that onboarding appears only on the first launch and that the server-address dialog normalises
 * what the user types.
 */
package com.mivator.pan;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 启动：App 初始化、启动页、权限引导只出现一次、长按 Logo 设置服务器地址。 */
public class StartTest extends ServerTest {

    private LoginActivity launch() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivator.pan");
        // setup runs the activity through create, start and resume, so any activity it starts is
        // already recorded when this returns.
        return Robolectric.buildActivity(LoginActivity.class, main).setup().get();
    }

    @Test public void appStartsOnLoginWithOnboardingOnce() {
        assertNotNull(App.prefs());
        assertNotNull(App.database());
        LoginActivity login = launch();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        PermissionActivity perm = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
        perm.findViewById(R.id.btnLater).performClick();
        assertTrue(perm.isFinishing());
        // A second launch records no started activity, which shows that choosing "later" is
        // remembered.
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test public void longPressLogoSetsServer() {
        LoginActivity login = launch();
        login.findViewById(R.id.imgLogo).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The entry field is the first child of the dialog's custom-content frame.
        EditText et = (EditText) ((FrameLayout) d.findViewById(R.id.dglCustom)).getChildAt(0);
        et.setText("127.0.0.1:9/pan");
        d.findViewById(R.id.dglPositive).performClick();
        assertEquals("https://127.0.0.1:9/pan/", App.baseUrl());
        assertTrue(!d.isShowing());
        // 存着旧的 https 域名：改写成新域名仍走 https
        App.setBaseUrl("https://legacy-a.example/pan");
        assertEquals("https://pan.example/pan/", App.baseUrl());
    }
}
