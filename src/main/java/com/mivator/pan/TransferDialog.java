/*
 * Shows one transfer task in a modal progress dialog, or only a toast when the caller does not
 * force the dialog. show() builds the dialog and registers a TransferManager listener that
 * re-renders the views whenever the matching task changes. The listener is removed when the dialog
 * is dismissed or its content view detaches. bind() rewrites every text, color and button state
 * from the task on each call. Locked-update mode makes the dialog impossible to close until the
 * task ends, and a retry replaces it with a new locked dialog for the retried task.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public final class TransferDialog {
    private TransferDialog() {}

    /**
     * Passes force as false, so this overload never opens a dialog; it can only show the download
     * toast.
     */
    public static void show(final Activity a, final TransferTask task) {
        show(a, task, false);
    }

    public static void show(final Activity a, final TransferTask task, boolean force) {
        if (a == null || a.isFinishing() || task == null) return;
        // Locked mode follows the task's own forceUpdate flag.
        show(a, task, force, task.forceUpdate);
    }

    public static void show(final Activity a, final TransferTask task, boolean force, final boolean lockedUpdate) {
        if (a == null || a.isFinishing() || task == null) return;
        // Without force, a download (dir 2) gets a toast naming VIP or normal speed, and any other
        // task gets no feedback at all.
        if (!force) {
            if (task.dir == 2) {
                Toast.makeText(a, task.vip ? "VIP极速下载已加入传输中心" : "普通下载已加入传输中心", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        View v = a.getLayoutInflater().inflate(R.layout.dialog_transfer, null);
        final TextView tvName = v.findViewById(R.id.tvDName);
        final TextView tvSub = v.findViewById(R.id.tvDSub);
        final ImageView ivIcon = v.findViewById(R.id.tvDIcon);
        final TextView tvPct = v.findViewById(R.id.tvDPct);
        final TextView tvSpeed = v.findViewById(R.id.tvDSpeed);
        final TextView tvStatus = v.findViewById(R.id.tvDStatus);
        final ProgressBar pb = v.findViewById(R.id.pbD);
        final TextView btn = v.findViewById(R.id.btnDCancel);
        final Dialog d = new Dialog(a, R.style.GlassDialogTheme);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(v);
        // A locked update also ignores the back key, and touches outside never cancel it.
        d.setCancelable(!lockedUpdate);
        d.setCanceledOnTouchOutside(false);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.42f);
            w.setGravity(Gravity.CENTER);
        }
        d.show();
        // The size is applied after show(), once the window exists: 90% of the screen width,
        // capped at 430dp. For example, 1080px at density 2.75 gives min(972, 1182) = 972px.
        if (w != null) {
            DisplayMetrics dm = a.getResources().getDisplayMetrics();
            int width = Math.min((int)(dm.widthPixels * 0.90f), (int)(430 * dm.density));
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // These first texts are rewritten by the bind() call at the end of show().
        tvName.setText(task.title());
        tvSub.setText(task.dir == 1 ? uploadSub(task) : downloadSub(task));
        ivIcon.setImageResource(task.dir == 1 ? R.drawable.ic_action_upload : R.drawable.ic_action_download);
        if (task.vip) {
            tvName.setTextColor(App.goldColor());
            tvSub.setTextColor(0xFFB17A12);
        } else {
            tvName.setTextColor(a.getResources().getColor(R.color.text));
            tvSub.setTextColor(a.getResources().getColor(R.color.text_sub));
        }
        final TransferManager.Listener listener = new TransferManager.Listener() {
            @Override public void onUpdate(TransferTask t) {
                // The listener hears every task's updates, so it skips other ids and then renders
                // from the captured task.
                if (t == null || t.id != task.id) return;
                bind(a, d, task, tvName, tvSub, ivIcon, tvPct, tvSpeed, tvStatus, pb, btn, lockedUpdate);
            }
        };
        TransferManager.get().addListener(listener);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                TransferManager.get().removeListener(listener);
            }
        });
        // A dialog left open when its activity is destroyed is never dismissed, but its views are
        // detached then, so the listener is dropped there too.
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { TransferManager.get().removeListener(listener); }
        });
        View close = v.findViewById(R.id.btnDClose);
        // A locked dialog hides the close control, and its click handler also refuses to dismiss.
        if (lockedUpdate) close.setVisibility(View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) { if (!lockedUpdate) d.dismiss(); }
        });
        // This is only the initial state; bind() hides or shows the button again on every update.
        if (lockedUpdate && !task.finished()) {
            btn.setVisibility(View.GONE);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View vv) {
                // Once finished, an APK whose file exists reopens the installer. A locked failure
                // (3) or interruption (4) asks the manager to retry and opens a new locked dialog
                // for the task it returns; only a failed retry of status 3 shows a toast. An
                // unlocked dialog simply closes. A locked, finished non-APK task does nothing.
                if (task.finished()) {
                    if (task.apk && task.file != null && task.file.exists()) {
                        Apks.install(a, task.file);
                    } else if (lockedUpdate && task.status == 3) {
                        TransferTask retry = TransferManager.get().retry(a, task.id);
                        if (retry == null) Toast.makeText(a, "重试失败，请检查网络", Toast.LENGTH_SHORT).show();
                        else { d.dismiss(); TransferDialog.show(a, retry, true, true); }
                    } else if (lockedUpdate && task.status == 4) {
                        TransferTask retry = TransferManager.get().retry(a, task.id);
                        if (retry != null) { d.dismiss(); TransferDialog.show(a, retry, true, true); }
                    } else if (!lockedUpdate) {
                        d.dismiss();
                    }
                } else if (lockedUpdate) {
                    Toast.makeText(a, "强制更新下载中，不能取消", Toast.LENGTH_SHORT).show();
                } else {
                    // The button is restyled at once as a close button; the next update's bind()
                    // styles it again from the new status.
                    TransferManager.get().cancel(task.id);
                    btn.setText("关闭");
                    btn.setBackgroundResource(R.drawable.dialog_btn_ghost);
                    btn.setTextColor(a.getResources().getColor(R.color.text_sub));
                }
            }
        });
        bind(a, d, task, tvName, tvSub, ivIcon, tvPct, tvSpeed, tvStatus, pb, btn, lockedUpdate);
    }

    /**
     * Called once from show() and again on each matching update. Every branch must set its own
     * texts and colors, because the views keep whatever an earlier call left.
     */
    private static void bind(Activity a, Dialog d, TransferTask task, TextView tvName, TextView tvSub,
                             ImageView ivIcon, TextView tvPct, TextView tvSpeed, TextView tvStatus,
                             ProgressBar pb, TextView btn, boolean lockedUpdate) {
        tvName.setText(task.title());
        tvName.setTextColor(task.vip ? App.goldColor() : a.getResources().getColor(R.color.text));
        if (task.vip) {
            tvPct.setTextColor(App.goldColor());
            pb.setProgressTintList(ColorStateList.valueOf(App.goldColor()));
            pb.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFFFF1CC));
            try { pb.getProgressDrawable().setColorFilter(App.goldColor(), PorterDuff.Mode.SRC_IN); } catch (Exception ignored) {}
            tvSpeed.setTextColor(0xFFB17A12);
        } else {
            tvPct.setTextColor(a.getResources().getColor(R.color.text));
            tvSpeed.setTextColor(a.getResources().getColor(R.color.text_sub));
            // Clearing the tints returns the bar to the theme colors after a VIP-styled bind.
            // Exceptions from the drawable are swallowed in both branches.
            try { pb.setProgressTintList(null); pb.setProgressBackgroundTintList(null); pb.getProgressDrawable().clearColorFilter(); } catch (Exception ignored) {}
        }
        // A negative percent means progress is unknown. If the task is still running, the bar
        // spins and shows "…". If it has finished, the bar is set to 100 and the text to "100%".
        int pct = task.percent();
        boolean indeterminate = pct < 0 && !task.finished();
        pb.setIndeterminate(indeterminate);
        if (!indeterminate) pb.setProgress(pct < 0 ? (task.finished() ? 100 : 0) : pct);
        tvPct.setText(pct < 0 ? (task.finished() ? "100%" : "…") : pct + "%");
        tvSpeed.setText(task.status == 1 ? task.statusText() : "");
        // Ghost styling is the default for each bind; statuses 2, 3 and 4 switch the button to the
        // filled style.
        btn.setTextColor(a.getResources().getColor(R.color.primary));
        btn.setBackgroundResource(R.drawable.dialog_btn_ghost);
        // Status 2 is completion. The size shown is total, or the bytes done when total is zero or
        // less.
        if (task.status == 2) {
            tvStatus.setTextColor(a.getResources().getColor(R.color.text_sub));
            btn.setBackgroundResource(R.drawable.dialog_btn_primary);
            btn.setTextColor(0xFFFFFFFF);
            tvSpeed.setText("已完成 · " + Formats.human(task.total > 0 ? task.total : task.done));
            if (task.apk && task.file != null && task.file.exists()) {
                // installStarted makes the automatic installer launch happen once per task. Later
                // binds only offer the button to reopen it, and the message depends on whether
                // Apks.install reported success.
                if (!task.installStarted) {
                    task.installStarted = true;
                    boolean ok = Apks.install(a, task.file);
                    tvStatus.setText(ok ? "下载完成，正在打开系统安装器…" : "下载完成，请允许「安装未知应用」后点「安装」");
                } else {
                    tvStatus.setText("下载完成，点「安装」可重新打开系统安装器");
                }
                btn.setText("安装");
            } else {
                tvStatus.setText("已保存到 " + (task.file == null ? "本地文件" : task.file.getAbsolutePath()));
                btn.setText("关闭");
            }
        } else if (task.status == 3) {
            tvStatus.setTextColor(a.getResources().getColor(R.color.danger));
            // An empty error string falls back to the generic network message.
            tvStatus.setText(task.error.length() > 0 ? task.error : "传输失败，请检查网络后重试");
            btn.setText(lockedUpdate ? "重试下载" : "关闭");
            btn.setBackgroundResource(R.drawable.dialog_btn_primary);
            btn.setTextColor(0xFFFFFFFF);
            tvSpeed.setText("失败");
        } else if (task.status == 4) {
            tvStatus.setTextColor(a.getResources().getColor(R.color.text_sub));
            tvStatus.setText(lockedUpdate ? "下载被中断，请重新下载" : "已取消，可回传输中心重试");
            btn.setText(lockedUpdate ? "重新下载" : "关闭");
            btn.setBackgroundResource(R.drawable.dialog_btn_primary);
            btn.setTextColor(0xFFFFFFFF);
            tvSpeed.setText("已取消");
        } else {
            tvStatus.setTextColor(task.vip ? 0xFFB17A12 : a.getResources().getColor(R.color.text_sub));
            tvStatus.setText(task.dir == 1 ? (task.vip ? "正在 VIP 极速上传到云端…" : "正在上传到云端…") :
                    (lockedUpdate ? "正在下载强制更新包…" : (task.vip ? "正在 VIP 极速下载到手机…" : "正在普通下载到手机…")));
            btn.setText(task.status == 0 ? "取消排队" : "取消传输");
            tvSpeed.setText(task.statusText());
        }
        tvSub.setTextColor(task.vip ? 0xFFB17A12 : a.getResources().getColor(R.color.text_sub));
        // A forced or locked update replaces the speed subtitle with a notice that depends on
        // whether the task has finished.
        tvSub.setText(task.forceUpdate || lockedUpdate ? (task.finished() ? "强制更新 · 需要完成安装才能继续使用" : "强制更新 · 下载中不可取消") :
                (task.dir == 1 ? uploadSub(task) : downloadSub(task)));
        if (lockedUpdate) {
            // A locked update can only be dismissed by finishing it; the button appears once it ends
            if (!task.finished()) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
                if (task.status == 3) btn.setText("重试下载");
                else if (task.status == 4) btn.setText("重新下载");
            }
        }
    }

    private static String uploadSub(TransferTask task) {
        // A positive thread count on the task wins; otherwise App supplies the VIP or normal
        // default. The result is clamped to at least 1, so a default of 0 shows "1 路".
        int n = task.threads > 0 ? task.threads : (task.vip ? App.vipUploadThreads() : App.uploadThreads());
        n = Math.max(1, n);
        return (task.vip ? "VIP 极速上传" : "普通上传") + " · " + n + " 路并发" + " · 关闭弹窗不会中断";
    }

    private static String downloadSub(TransferTask task) {
        // Only VIP downloads show a thread count, clamped to at least 1.
        return task.vip ? ("VIP 极速下载 · " + Math.max(1, task.threads) + " 线程加速 · 关闭弹窗不会中断") : "普通下载 · 关闭弹窗不会中断";
    }

    /**
     * Uses the file's absolute path when a file is set, and generic wording when it is null.
     */
    public static String doneText(TransferTask task) {
        File f = task.file;
        return f == null ? "下载完成" : "已保存：" + f.getAbsolutePath();
    }
}
