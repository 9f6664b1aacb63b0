/*
 * Shows the module list, lets the user enable or disable each module and open the enabled ones,
 * and keeps a header count of enabled modules. A user who is not logged in is sent to the login
 * screen instead.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class PluginActivity extends Activity implements ModuleAdapter.Callback {
    private ModuleAdapter adapter;
    private TextView tvCount;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!App.isLogin()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_plugins);
        tvCount = findViewById(R.id.tvCount);
        adapter = new ModuleAdapter(this, this);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        reload();
    }
    private void reload() {
        // After each toggle, both the list and the count are rebuilt from Modules, so the screen
        // shows the stored state rather than only the switch the user touched.
        adapter.replace(Modules.all(this));
        tvCount.setText("已启用 " + Modules.enabledCount(this) + " / " + Modules.all(this).size() + " 个模块");
    }
    public void onToggle(Module m, boolean on) { Modules.setEnabled(this, m, on); reload(); toast((on ? "已启用「" : "已停用「") + m.name + "」"); }
    public void onOpen(Module m) {
        // A disabled module is not opened; the toast asks the user to enable it with the switch
        // first.
        if (!Modules.isEnabled(this, m)) { toast("「" + m.name + "」已停用，先点右侧开关启用"); return; }
        if (!Modules.open(this, m)) toast("这个模块暂时打不开");
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
