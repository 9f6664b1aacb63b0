/*
 * Routes a launcher shortcut by its "shortcut" extra and then closes itself. Logged-out users go
 * to LoginActivity, which receives the same extra. "scan" opens ScanActivity, and the two upload
 * actions are forwarded to MainActivity with the extra. Any other value, including a missing
 * extra, opens MainActivity plainly.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** 长按图标快捷入口：未登录先转登录页，登录后打开扫码页，或把上传参数转给 MainActivity。 */
public class ShortcutActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        String action = getIntent().getStringExtra("shortcut");
        if (!App.isLogin()) {
            Intent login = new Intent(this, LoginActivity.class);
            login.putExtra("shortcut", action);
            startActivity(login);
            finish();
            return;
        }
        // Calling equals on the constant means a null action falls through to the default branch.
        if ("scan".equals(action)) {
            startActivity(new Intent(this, ScanActivity.class));
        } else if ("upload_file".equals(action) || "upload_image".equals(action)) {
            Intent main = new Intent(this, MainActivity.class);
            main.putExtra("shortcut", action);
            startActivity(main);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
