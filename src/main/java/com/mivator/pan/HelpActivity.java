/*
 * Shows the help screen; the back button finishes the activity, and the update button opens
 * UpdateActivity on top of it.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/** 使用帮助；「检查更新」打开更新页。 */
public class HelpActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_help);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        findViewById(R.id.btnHelpUpdate).setOnClickListener(new View.OnClickListener() {
            // HelpActivity stays in the back stack, so leaving the update page returns here.
            public void onClick(View v) { startActivity(new Intent(HelpActivity.this, UpdateActivity.class)); }
        });
    }
}
