/*
 * Shows storage, notification and install-permission status and sends the user to the system
 * dialog or settings screen for whichever is missing. Each click starts at most one request;
 * onResume refreshes the rows on return and closes the page once all three are granted during a
 * grant-all pass or first-time onboarding. The back and later buttons, system back and grant-all
 * store the onboarding flag, so later visits are not treated as onboarding.
 */
package com.mivator.pan;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class PermissionActivity extends Activity {
    /**
     * Set by grant-all and cleared once all three are granted; lets onResume close the page after
     * a grant-all pass even outside onboarding.
     */
    private boolean pendingAll = false;
    // 首次进入引导页
    private boolean onboarding = false;
    private TextView tvProgress, tvStorage, tvNotify, tvInstall;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        // 尚未记下引导完成标记 -> 这次是首次引导
        onboarding = !App.prefs().getBoolean("perm_onboard_v14", false);

        tvProgress = findViewById(R.id.tvProgress);
        tvStorage = findViewById(R.id.tvStorageStatus);
        tvNotify = findViewById(R.id.tvNotifyStatus);
        tvInstall = findViewById(R.id.tvInstallStatus);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finishOnboard();
            }
        });
        findViewById(R.id.btnLater).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finishOnboard();
            }
        });

        // Each tap requests only the first missing permission in the order storage, notifications,
        // install; onResume does not launch the next one, so the user taps again until all are on.
        findViewById(R.id.btnGrantAll).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                App.prefs().edit().putBoolean("perm_onboard_v14", true).apply();
                // 按顺序串：存储 -> 通知 -> 安装；回到页面时 onResume 核实
                pendingAll = true;
                if (!Perms.hasStorage(PermissionActivity.this)) {
                    // On API 30 and above all-files access is a settings toggle, not a runtime
                    // permission, so its settings screen opens; otherwise the runtime storage
                    // dialog is shown.
                    if (Build.VERSION.SDK_INT >= 30 && !Perms.hasAllFiles(PermissionActivity.this)) {
                        toast("请打开“所有文件访问”，下载才能保存到手机");
                        Perms.openAllFiles(PermissionActivity.this);
                    } else {
                        Perms.requestStorage(PermissionActivity.this);
                    }
                } else if (!Perms.hasNotifications(PermissionActivity.this)) {
                    toast("请在通知设置里打开“允许通知”");
                    Perms.openNotifications(PermissionActivity.this);
                } else if (!Perms.canInstall(PermissionActivity.this)) {
                    toast("请打开“安装未知应用”");
                    Perms.openInstall(PermissionActivity.this);
                } else {
                    pendingAll = false;
                    toast("全部权限已开启 🎉");
                }
            }
        });
        findViewById(R.id.rowStorage).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (Perms.hasStorage(PermissionActivity.this)) { toast("存储权限已经开启"); return; }
            if (Build.VERSION.SDK_INT >= 30 && !Perms.hasAllFiles(PermissionActivity.this)) Perms.openAllFiles(PermissionActivity.this);
            else Perms.requestStorage(PermissionActivity.this);
        }});
        findViewById(R.id.rowNotify).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (Perms.hasNotifications(PermissionActivity.this)) { toast("通知权限已经开启"); return; }
            toast("请在通知设置里打开“允许通知”");
            Perms.openNotifications(PermissionActivity.this);
        }});
        findViewById(R.id.rowInstall).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (Perms.canInstall(PermissionActivity.this)) { toast("安装权限已经开启"); return; }
            Perms.openInstall(PermissionActivity.this);
        }});
        refresh();
        // 首次引导时若权限其实已授齐，直接结束
        if (onboarding && Perms.grantedCount(this) >= 3) finishOnboard();
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
        // 每次回来核实：授齐且在一键授权或首次引导中就结束
        if (!isFinishing() && Perms.grantedCount(this) >= 3 && (pendingAll || onboarding)) {
            pendingAll = false; toast("全部权限已开启 🎉"); finishOnboard();
        }
    }

    // 申请弹窗关闭后（用户点允许或拒绝都会进这里），刷新并核实所有文件访问
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        afterRuntime();
    }

    /**
     * Runs for any request code: on API 30 and above without all-files access it goes on to that
     * settings screen whether the dialog was allowed or denied.
     */
    private void afterRuntime() {
        refresh();
        if (Build.VERSION.SDK_INT >= 30 && !Perms.hasAllFiles(this)) {
            toast("最后一步：允许访问所有文件，下载才能保存到手机");
            Perms.openAllFiles(this);
        }
    }

    /**
     * The count is shown out of three, e.g. 2 shows "2 / 3" with a fill-the-rest label, while 3
     * disables grant-all and dims it to 0.65 alpha. The title view may be absent from the layout,
     * hence the null check.
     */
    private void refresh() {
        int g = Perms.grantedCount(this);
        tvProgress.setText("已开启 " + g + " / 3");
        TextView pt = findViewById(R.id.tvPermTitle);
        if (pt != null) pt.setText(g >= 3 ? "全部权限已开启" : "开启全部权限");
        setStatus(tvStorage, Perms.storageText(this));
        setStatus(tvNotify, Perms.notifyText(this));
        setStatus(tvInstall, Perms.installText(this));
        TextView grant = findViewById(R.id.btnGrantAll);
        grant.setText(g >= 3 ? "权限已全部开启" : (g == 0 ? "一键授权全部" : "补齐剩余权限"));
        grant.setEnabled(g < 3);
        grant.setAlpha(g < 3 ? 1f : 0.65f);
    }
    /**
     * Green only for the exact enabled text; any other status text is blue.
     */
    private void setStatus(TextView tv, String text) { tv.setText(text); tv.setTextColor("已开启".equals(text) ? 0xFF12A150 : 0xFF2F5BFF); }

    // 完成引导：记下标记并关闭页面
    private void finishOnboard() { App.prefs().edit().putBoolean("perm_onboard_v14", true).apply(); finish(); }
    @Override public void onBackPressed() { finishOnboard(); }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
