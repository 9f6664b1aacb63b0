/*
 * Settings screen that sends logged-out users to the login page and otherwise wires each button to
 * another screen, a stored preference in App or DownloadDir, or a confirmation dialog. bind()
 * rebuilds every summary label from the current stored state. It runs at the end of setup, on
 * every resume, and after each change, so the labels never have to be edited by hand. The download
 * folder is chosen through the system folder picker, and its result comes back through
 * onActivityResult under a private request code. Cache size and cache clearing both walk the app's
 * internal and external cache directories recursively.
 */
package com.mivator.pan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class SettingsActivity extends Activity {
    /**
     * Request code that ties the folder picker's result back to onActivityResult; results with any
     * other code are ignored there.
     */
    private static final int REQ_DOWNLOAD_DIR = 0x1201;

    private TextView tvCache, tvVersion, tvPermission, tvDownloadDir, tvAccel;
    private TextView tvNoRecycle, tvReportState;
    private Switch swNoRecycle;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Returning right after finish() skips all view setup, so the fields stay null on this
        // path and bind() is never reached from onCreate.
        if (!App.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_settings);
        tvCache = findViewById(R.id.tvCache);
        tvReportState = findViewById(R.id.tvReportState);
        tvPermission = findViewById(R.id.tvPermission);
        tvVersion = findViewById(R.id.tvVersion);
        tvDownloadDir = findViewById(R.id.tvDownloadDir);
        tvAccel = findViewById(R.id.tvAccel);
        tvNoRecycle = findViewById(R.id.tvNoRecycle);
        swNoRecycle = findViewById(R.id.swNoRecycle);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        // 进入权限页
        findViewById(R.id.btnPermission).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, PermissionActivity.class)); }
        });
        // 下载目录：点击选择，长按恢复默认
        findViewById(R.id.btnDownloadDir).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickDownloadDir(); }
        });
        findViewById(R.id.btnDownloadDir).setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { resetDownloadDir(); return true; }
        });
        // 下载加速：智能单线满速续传
        findViewById(R.id.btnAccel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { useSingleThreadAccel(); }
        });
        findViewById(R.id.btnAccel).setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // Writes the same value as a normal click (one thread); only the toast text
                // differs.
                App.setDownloadThreads(1); // 长按恢复智能单线满速模式
                bind(); toast("已恢复智能单线满速模式");
                return true;
            }
        });
        // 不回收开关：开启后删除文件不再进入回收站
        findViewById(R.id.btnNoRecycle).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the stored flag and writes its inverse; the Switch only displays the flag,
                // and bind() sets it from App.noRecycle().
                boolean next = !App.noRecycle();
                App.setNoRecycle(next);
                bind();
                toast(next ? "不回收已开启：删除文件不可恢复" : "已恢复回收站：删除文件可还原");
            }
        });
        findViewById(R.id.btnClearCache).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { clearCache(); }
        });
        findViewById(R.id.btnEnv).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, EnvActivity.class)); }
        });
        findViewById(R.id.btnCheckUpdate).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, UpdateActivity.class)); }
        });
        findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, HelpActivity.class)); }
        });
        findViewById(R.id.btnReport).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, CrashLogActivity.class)); }
        });
        findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { about(); }
        });
        // Fills the labels for the first time; onResume refreshes them again whenever the screen
        // comes back.
        bind();
    }

    /**
     * Refreshes after returning from other screens, for example a storage grant in
     * PermissionActivity changes the permission summary, or uploads in CrashLogActivity change the
     * pending log count.
     */
    @Override protected void onResume() { super.onResume(); bind(); }

    private void bind() {
        tvVersion.setText("v" + versionName() + " · build " + App.appVersionCode());
        // Adds a note that downloads are kept in the app directory only when storage permission is
        // missing.
        tvPermission.setText(Perms.summary(this) + (Perms.hasStorage(this) ? "" : " · 下载暂存应用目录"));
        tvCache.setText(cacheSize());
        // These rows are null-checked, so the layout may omit them; tvVersion, tvPermission and
        // tvCache are used unchecked, so the layout must contain those three.
        if (tvDownloadDir != null) tvDownloadDir.setText(DownloadDir.display(this));
        if (tvAccel != null) tvAccel.setText("智能单线 · 满速续传");
        if (swNoRecycle != null) swNoRecycle.setChecked(App.noRecycle());
        if (tvNoRecycle != null) tvNoRecycle.setText(App.noRecycle() ? "开启：删除文件不进回收站，不可恢复" : "关闭：删除文件移入回收站");
        if (tvReportState != null) {
            int pending = CrashLogs.pendingCount(this);
            // For example, 2 pending logs show "有 2 份待上传日志 · 点此查看"; zero shows the
            // automatic-upload note.
            tvReportState.setText(pending > 0 ? "有 " + pending + " 份待上传日志 · 点此查看" : "崩溃日志会自动上传服务器");
        }
    }

    private void useSingleThreadAccel() {
        // 不再做多线程模式切换：固定为智能单线满速模式。
        App.downloadThreads();
        // Sets the thread count to 1 whatever it was before.
        App.setDownloadThreads(1);
        bind();
        toast("已启用智能单线满速模式：线路最快，不再多线程抢带宽");
    }

    private void pickDownloadDir() {
        // The document-tree picker lets the user choose a folder; the flags request read, write
        // and persistable access to the chosen tree URI.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Catches devices with no activity for this intent; the stored download folder is left as
        // it is.
        try { startActivityForResult(it, REQ_DOWNLOAD_DIR); }
        catch (Exception e) { toast("手机没有目录选择器，继续使用默认下载目录"); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_DOWNLOAD_DIR) return;
        // A cancelled picker or a result without data leaves the setting unchanged and shows
        // nothing.
        if (resultCode != RESULT_OK || data == null) return;
        // setFromTree reports whether the chosen tree was accepted; on false, the dialog can
        // reopen the picker, which repeats until a usable folder is chosen or the user cancels.
        if (DownloadDir.setFromTree(this, data.getData())) {
            bind();
            toast("下载目录已保存");
        } else {
            new GlassDialog.Builder(this)
                .setTitle("这个目录不能用")
                .setMessage("请选择「内部存储」里的文件夹（例如 Download 或新建的易云储）；部分系统限制目录（Android/data）无法直接写入。")
                .setPositiveButton("重新选择", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) { pickDownloadDir(); }
                })
                .setNegativeButton("取消", null)
                .show();
        }
    }

    private void resetDownloadDir() {
        new GlassDialog.Builder(this)
            .setTitle("恢复默认下载目录")
            .setMessage("之后的下载会保存到「内部存储/Download/易云储」，已经下载的文件不会被移动。")
            .setPositiveButton("恢复默认", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // The folder is only reset after the user confirms; already downloaded files
                    // stay where they are.
                    DownloadDir.reset(); bind(); toast("已恢复默认目录");
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private String versionName() { return "1.0"; }

    private void clearCache() {
        new GlassDialog.Builder(this)
            .setTitle("清理缓存")
            .setMessage("会清空离线文件列表缓存，不会删除云端文件和已下载的文件。")
            .setPositiveButton("清理", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // The offline list database is cleared first, then both cache trees are
                    // deleted, and bind() then recomputes the size so the label shows whatever
                    // remains.
                    Db.clearAll();
                    deleteTree(getCacheDir());
                    deleteTree(getExternalCacheDir());
                    bind();
                    toast("缓存已清理");
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    private void about() {
        new GlassDialog.Builder(this)
            .setTitle("关于易云储")
            .setMessage("易云储 APP v" + versionName()
                + "\n\n一个轻量的私人云盘客户端：文件管理、上传下载进度、图片库、笔记、分享、会话大厅与管理后台。"
                + "\n\n模块化设计：功能以插件形式启停，详见「插件中心」。"
                + "\n\n数据只保存在你自己的私有云。")
            .setPositiveButton("知道了", null)
            .show();
    }

    private String cacheSize() {
        // getExternalCacheDir can return null when external storage is unavailable; sizeOf counts
        // null as 0.
        long s = sizeOf(getCacheDir()) + sizeOf(getExternalCacheDir());
        // When both directories are empty, the label is "0 B" without calling Formats.human.
        return s <= 0 ? "0 B" : Formats.human(s);
    }

    /**
     * Sums file lengths depth-first; directories add nothing themselves, and a listFiles() result
     * of null (unreadable directory or I/O error) counts as 0.
     */
    private long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        File[] kids = f.listFiles();
        if (kids == null) return 0;
        long sum = 0L;
        for (int i = 0; i < kids.length; i++) sum += sizeOf(kids[i]);
        return sum;
    }

    /**
     * Deletes children before their parent because File.delete only removes empty directories; the
     * cache directory itself is deleted too. The boolean result of delete is not checked, so
     * anything left behind is still counted by the next cacheSize().
     */
    private void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (int i = 0; i < kids.length; i++) deleteTree(kids[i]);
        }
        f.delete();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
