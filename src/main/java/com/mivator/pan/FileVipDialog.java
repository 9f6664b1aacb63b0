/*
 * Builds and shows a bottom-sheet dialog of action tiles for one file described by a JSON object,
 * and only for users with an active VIP state. show() checks the activity and VIP state, inflates
 * the menu layout, fills the header from the JSON fields, then chooses a fixed set of tile pairs
 * by the file kind that FileKinds.of returns. tile() inflates each button and wires its click to
 * pass an action number to the Listener and then dismiss the dialog. row() places two tiles side
 * by side and appends them to the grid, and dpToPx converts the dp sizes at the screen density.
 * Nothing is kept between calls: each show() builds a fresh dialog and fresh views.
 */
package com.mivator.pan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * VIP 文件工具菜单：按文件类型列出鎏金工具按钮，点击后通过 Listener 回调动作编号。
 * 对外唯一入口是 show()。
 */
public final class FileVipDialog {

    /**
     * The private constructor means the class is never instantiated; every member used from
     * outside is static.
     */
    private FileVipDialog() {}

    /* ===== VIP 工具动作编号，经 Listener.onAction 回调 ===== */
    public static final int ACT_DIRECT          = 201; // 直链
    /**
     * The action numbers run from 201 to 231 with no gaps, and each value is distinct, so a
     * receiver can switch on them directly. Several screens may reuse the same number; for
     * example, ACT_DIRECT appears for every file kind.
     */
    public static final int ACT_AI              = 202; // AI 摘要/解读
    public static final int ACT_IMAGE_COMPRESS  = 203; // 高清压缩
    public static final int ACT_IMAGE_PDF       = 204; // 图片转PDF
    public static final int ACT_VIDEO_COVER     = 205; // 提取封面
    public static final int ACT_VIDEO_GIF       = 206; // 转GIF
    public static final int ACT_AUDIO_MP3       = 207; // 音轨
    public static final int ACT_PDF_IMAGES      = 208; // PDF→图片
    public static final int ACT_PDF_COMPRESS    = 209; // PDF压缩
    public static final int ACT_DOC_PDF         = 210; // 文档→PDF
    public static final int ACT_DOC_VIEW        = 211; // 在线编辑/查看
    public static final int ACT_UNZIP           = 212; // 在线解压
    public static final int ACT_ARCHIVE_VIEW    = 213; // 压缩包预览
    public static final int ACT_APP_ADD         = 214; // 应用仓库
    public static final int ACT_VIDEO_PLAY      = 215; // 原画播放
    public static final int ACT_SHARE_PRO       = 216; // 增强分享
    public static final int ACT_VAULT           = 217; // 保险箱
    public static final int ACT_IMAGE_WATERMARK = 218; // 加水印
    public static final int ACT_VIDEO_AUDIO     = 219; // 提取音频
    public static final int ACT_PDF_COVER       = 220; // 提取首页封面
    public static final int ACT_FILE_INFO       = 221; // 文件/图片/文档信息
    public static final int ACT_TEXT_STATS      = 222; // 字符统计
    public static final int ACT_TEXT_COPY       = 223; // 复制文本全文
    public static final int ACT_ARCHIVE_INFO    = 224; // 压缩包信息
    public static final int ACT_APK_INFO        = 225; // APK 信息
    public static final int ACT_APK_ICON        = 226; // 提取 APK 图标
    public static final int ACT_AUDIO_INFO      = 227; // 音频信息
    public static final int ACT_VIDEO_INFO      = 228; // 视频信息
    public static final int ACT_PDF_INFO        = 229; // PDF 信息
    public static final int ACT_NOTE_COPY       = 230; // 复制笔记全文
    public static final int ACT_NOTE_INFO       = 231; // 笔记信息

    /**
     * Receives exactly one of the ACT_ numbers when a tile is tapped. The call happens before the
     * dialog is dismissed, and a null listener is accepted, in which case a tap only closes the
     * menu.
     */
    public interface Listener {
        void onAction(int actionKey);
    }

    /**
     * The method returns as soon as the dialog is shown, so any action reaches the caller later
     * through the listener, from a click handler on the UI thread. For a non-VIP user, no menu is
     * built: a toast appears and VipActivity is started instead.
     */
    public static void show(final Activity act, JSONObject f, final Listener listener) {
        // The method returns silently when there is nothing to attach a dialog to, or no file
        // data, so callers need no null checks of their own.
        if (act == null || act.isFinishing() || f == null) return;
        if (!App.isVipActive()) {
            Toast.makeText(act, "VIP 专属工具，开通后可直接处理这个文件", Toast.LENGTH_SHORT).show();
            act.startActivity(new Intent(act, VipActivity.class));
            return;
        }

        final Dialog dialog = new Dialog(act, R.style.SheetDialog);
        View root = LayoutInflater.from(act).inflate(R.layout.dialog_file_menu, null);
        dialog.setContentView(root);

        // A missing "name" field falls back to the literal default before it is prettified. That
        // prettified name is used for the header, the type icon, the kind lookup and the zip check
        // below.
        String name = Formats.prettyName(f.optString("name", "文件"));
        String mime = f.optString("mime", "");
        // Only the exact string "1" marks a note. optString turns a numeric 1 into "1" as well,
        // while a missing key gives "" and therefore false.
        boolean isNote = "1".equals(f.optString("is_note"));
        // The kind drives both the header label and hint and which switch branch below builds the
        // tiles.
        int kind = FileKinds.of(mime, name, isNote);

        ImageView tvIcon = root.findViewById(R.id.tvMenuIcon);
        TextView tvName = root.findViewById(R.id.tvMenuName);
        TextView tvMeta = root.findViewById(R.id.tvMenuMeta);
        tvIcon.setTag(null); // 清掉旧 tag
        tvIcon.setScaleType(ImageView.ScaleType.FIT_CENTER); // 类型图标居中显示
        // The type icon is set first so the header shows something while a remote image loads, or
        // permanently when the file has no image URLs.
        tvIcon.setImageResource(Icons.file(name, mime, isNote)); // 先显示类型图标
        // 有缩略图时裁切填充显示，否则尝试加载图标地址
        String thumbUrl = f.optString("thumb_url", "");
        String iconUrl  = f.optString("icon_url", "");
        // The thumbnail URL takes priority over the icon URL. An icon URL keeps the FIT_CENTER
        // scale set above, and when both are empty the type icon stays in place.
        if (thumbUrl.length() > 0) {
            tvIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ThumbLoader.load(tvIcon, thumbUrl);
        } else if (iconUrl.length() > 0) {
            ThumbLoader.load(tvIcon, iconUrl);
        }
        tvName.setText(name);
        // The meta line reads "<label> · <hint>" for the kind, and the gold-brown colour marks the
        // header as part of the VIP menu.
        tvMeta.setText(FileKinds.vipLabel(kind) + " · " + FileKinds.vipHint(kind));
        tvMeta.setTextColor(0xFF9B7B35); // 金棕色
        LinearLayout grid = root.findViewById(R.id.menuGrid);
        // 每行两个工具按钮，按文件类型选择
        switch (kind) {
            case FileKinds.IMAGE: // 图片
                // Images get six tools: compression, PDF conversion, watermark, direct link,
                // enhanced sharing and image info.
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_file_image, "高清压缩",   ACT_IMAGE_COMPRESS, dialog, listener),
                        tile(act, R.drawable.ic_file_doc,   "图片转 PDF", ACT_IMAGE_PDF,      dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_file_image, "图片加水印", ACT_IMAGE_WATERMARK, dialog, listener),
                        tile(act, R.drawable.ic_mod_shares, "图床直链",   ACT_DIRECT,           dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_shares, "增强分享",   ACT_SHARE_PRO,        dialog, listener),
                        tile(act, R.drawable.ic_action_info,"图片信息",   ACT_FILE_INFO,        dialog, listener));
                break;
            case FileKinds.VIDEO: // 视频
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_file_video, "原画播放",   ACT_VIDEO_PLAY,  dialog, listener),
                        tile(act, R.drawable.ic_file_image, "提取封面",   ACT_VIDEO_COVER, dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_file_audio, "提取音频",   ACT_VIDEO_AUDIO, dialog, listener),
                        tile(act, R.drawable.ic_mod_shares, "生成直链",   ACT_DIRECT,      dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_shares, "增强分享",   ACT_SHARE_PRO,   dialog, listener),
                        tile(act, R.drawable.ic_action_info,"视频信息",   ACT_VIDEO_INFO,  dialog, listener));
                break;
            case FileKinds.AUDIO: // 音频
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_file_audio, "提取音轨", ACT_AUDIO_MP3, dialog, listener),
                        tile(act, R.drawable.ic_mod_shares, "生成直链", ACT_DIRECT,    dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_shares, "增强分享", ACT_SHARE_PRO, dialog, listener),
                        tile(act, R.drawable.ic_mod_vip,    "保险箱",   ACT_VAULT,     dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_action_info,"音频信息", ACT_AUDIO_INFO, dialog, listener),
                        tile(act, R.drawable.ic_action_info,"文件信息", ACT_FILE_INFO,  dialog, listener));
                break;
            case FileKinds.PDF: // PDF
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_file_image, "PDF 转图片",  ACT_PDF_IMAGES, dialog, listener),
                        tile(act, R.drawable.ic_file_image, "提取首页封面", ACT_PDF_COVER,  dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_vip,    "AI 摘要",   ACT_AI,       dialog, listener),
                        tile(act, R.drawable.ic_mod_shares, "生成直链",  ACT_DIRECT,   dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_shares, "增强分享", ACT_SHARE_PRO, dialog, listener),
                        tile(act, R.drawable.ic_action_info, "PDF 信息", ACT_PDF_INFO, dialog, listener));
                break;
            // WORD, SHEET and SLIDES fall through to one shared set of six tiles, so all three
            // office formats show identical tools.
            case FileKinds.WORD: // 办公文档
            case FileKinds.SHEET:
            case FileKinds.SLIDES:
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_vip,    "AI 摘要",   ACT_AI,       dialog, listener),
                        tile(act, R.drawable.ic_file_doc,   "在线查看编辑", ACT_DOC_VIEW, dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_shares, "生成直链",  ACT_DIRECT,   dialog, listener),
                        tile(act, R.drawable.ic_mod_shares, "增强分享", ACT_SHARE_PRO, dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_action_info,"文档信息", ACT_FILE_INFO, dialog, listener),
                        tile(act, R.drawable.ic_mod_vip,    "保险箱",   ACT_VAULT,    dialog, listener));
                break;
            // CODE and TEXT share one branch through fall-through, which is the only place the
            // text statistics and copy-text actions are offered.
            case FileKinds.CODE: // 文本
            case FileKinds.TEXT:
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_vip,   "AI 解释/摘要", ACT_AI,      dialog, listener),
                        tile(act, R.drawable.ic_file_doc,  "在线查看编辑",  ACT_DOC_VIEW, dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_action_info,"字符统计", ACT_TEXT_STATS, dialog, listener),
                        tile(act, R.drawable.ic_file_note, "复制全文",  ACT_TEXT_COPY,  dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_shares, "生成直链",  ACT_DIRECT,    dialog, listener),
                        tile(act, R.drawable.ic_mod_shares, "增强分享", ACT_SHARE_PRO, dialog, listener));
                break;
            case FileKinds.ARCHIVE: // 压缩包
                // The zip test uses the file name, not the MIME type, and is case-insensitive. For
                // example, "Photos.ZIP" gets the unzip and preview tools (six tiles), while a
                // ".rar" or ".7z" archive falls to the else branch with four tiles.
                if (name.toLowerCase().endsWith(".zip")) {
                    row(act, dialog, grid, listener,
                            tile(act, R.drawable.ic_file_zip, "在线解压",   ACT_UNZIP,        dialog, listener),
                            tile(act, R.drawable.ic_file_zip, "压缩包预览", ACT_ARCHIVE_VIEW, dialog, listener));
                    row(act, dialog, grid, listener,
                            tile(act, R.drawable.ic_action_info,"压缩包信息", ACT_ARCHIVE_INFO, dialog, listener),
                            tile(act, R.drawable.ic_mod_shares, "生成直链",  ACT_DIRECT,       dialog, listener));
                    row(act, dialog, grid, listener,
                            tile(act, R.drawable.ic_mod_shares, "增强分享", ACT_SHARE_PRO, dialog, listener),
                            tile(act, R.drawable.ic_mod_vip,    "保险箱",   ACT_VAULT,     dialog, listener));
                } else {
                    row(act, dialog, grid, listener,
                            tile(act, R.drawable.ic_mod_shares, "生成直链", ACT_DIRECT,    dialog, listener),
                            tile(act, R.drawable.ic_mod_shares, "增强分享", ACT_SHARE_PRO, dialog, listener));
                    row(act, dialog, grid, listener,
                            tile(act, R.drawable.ic_action_info,"文件信息", ACT_FILE_INFO, dialog, listener),
                            tile(act, R.drawable.ic_mod_vip,    "保险箱",   ACT_VAULT,     dialog, listener));
                }
                break;
            case FileKinds.APK: // APK
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_file_apk, "加入应用仓库", ACT_APP_ADD,  dialog, listener),
                        tile(act, R.drawable.ic_file_apk, "提取图标",   ACT_APK_ICON, dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_action_info, "APK 信息", ACT_APK_INFO, dialog, listener),
                        tile(act, R.drawable.ic_mod_shares,  "生成直链", ACT_DIRECT,   dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_shares, "增强分享", ACT_SHARE_PRO, dialog, listener),
                        tile(act, R.drawable.ic_mod_vip,    "保险箱",   ACT_VAULT,     dialog, listener));
                break;
            case FileKinds.NOTE: // 笔记
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_vip,    "AI 笔记摘要", ACT_AI,        dialog, listener),
                        tile(act, R.drawable.ic_file_note, "复制全文",          ACT_NOTE_COPY, dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_shares, "增强分享", ACT_SHARE_PRO, dialog, listener),
                        tile(act, R.drawable.ic_mod_shares, "生成直链", ACT_DIRECT,    dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_vip,    "保险箱",     ACT_VAULT,    dialog, listener),
                        tile(act, R.drawable.ic_action_info,"笔记信息",  ACT_NOTE_INFO, dialog, listener));
                break;
            // Any kind value not listed above, including kinds added to FileKinds later, gets the
            // generic four-tile set.
            default:
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_shares, "生成直链", ACT_DIRECT,  dialog, listener),
                        tile(act, R.drawable.ic_mod_vip,    "AI 摘要",  ACT_AI,      dialog, listener));
                row(act, dialog, grid, listener,
                        tile(act, R.drawable.ic_mod_vip,    "保险箱", ACT_VAULT, dialog, listener),
                        tile(act, R.drawable.ic_action_info,"文件信息", ACT_FILE_INFO, dialog, listener));
                break;
        }
        // Cancel and the close icon only dismiss the dialog; neither of them calls the listener.
        root.findViewById(R.id.btnMenuCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        });
        root.findViewById(R.id.tvMenuClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dialog.dismiss(); }
        });

        // getWindow() can return null, so every window adjustment is guarded.
        Window w = dialog.getWindow();
        if (w != null) {
            // A transparent ColorDrawable means the window adds no background of its own
            // behind the inflated layout.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dim flag and the 0.45 amount darken the activity behind the sheet to 45 percent,
            // which separates it from the content.
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.45f);
            // Bottom gravity anchors the dialog to the screen's lower edge, so it shows as a sheet
            // rather than a centred dialog.
            w.setGravity(Gravity.BOTTOM);
        }
        // A tap outside the sheet closes it the same way Cancel does, without any callback.
        dialog.setCanceledOnTouchOutside(true);
        // The width is applied after show(), once the window exists. The sizing below is the last
        // layout request made on it.
        dialog.show();
        if (w != null) {
            int maxW = act.getResources().getDisplayMetrics().widthPixels;
            // The width is capped at 500dp but never wider than the screen. On a 1080 px phone at
            // density 2.75, 500dp is 1375 px, so the sheet takes 1080 px; on a 2560 px tablet at
            // density 2.0, it takes 1000 px.
            w.setLayout(Math.min(maxW, dpToPx(act, 500)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Each tile is 74dp high, width 0 with weight 1, and has a 4dp margin on every side. Because
     * of this, two tiles in a row split the row width equally whatever their label lengths.
     */
    private static View tile(Activity act, int iconRes, String label, final int actionKey,
                             final Dialog dialog, final Listener listener) {
        View tile = LayoutInflater.from(act).inflate(R.layout.item_menu_action, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dpToPx(act, 74), 1f);
        lp.setMargins(dpToPx(act, 4), dpToPx(act, 4), dpToPx(act, 4), dpToPx(act, 4));
        tile.setLayoutParams(lp);
        ImageView ic = tile.findViewById(R.id.tvActionIcon);
        TextView tv = tile.findViewById(R.id.tvActionLabel);

        ic.setImageResource(iconRes);
        // The colour filter tints every icon drawable the same dark gold, so icons of any original
        // colour match the VIP styling.
        ic.setColorFilter(0xFFB8860B);          // 暗金色（#B8860B）
        tv.setText(label);
        tv.setTextColor(0xFF8A6508);  // 文案深金（#8A6508）
        // Passing the current typeface keeps the layout's font family and only adds bold.
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tile.setBackgroundResource(R.drawable.menu_tile_vip_bg);

        // Clickable and focusable are set explicitly on the inflated root, so the whole tile, not
        // just its icon or label, takes taps and can receive keyboard or d-pad focus.
        tile.setClickable(true);
        tile.setFocusable(true);
        tile.setOnClickListener(new View.OnClickListener() {
            // The listener runs before dismiss(). If it opens another screen or dialog, this menu
            // is still showing while that starts, and it closes right after.
            @Override public void onClick(View v) {
                if (listener != null) listener.onAction(actionKey);
                dialog.dismiss();
            }
        });
        return tile;
    }

    /**
     * t1 must not be null. When t2 is null, an empty filler view with the same weight and margins
     * takes its place, so a lone tile still occupies half the row and lines up with the tiles
     * above it.
     */
    private static void row(Activity act, Dialog dialog, LinearLayout grid, Listener listener, View t1, View t2) {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each row spans the grid width
        // and is as tall as its 74dp tiles plus margins.
        r.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        r.addView(t1);
        if (t2 != null) r.addView(t2);
        else {
            View filler = new View(act);
            // The filler uses weight 1 and width 0 to mirror a tile's horizontal share, and
            // MATCH_PARENT height so it stretches to the row without setting its height.
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -1, 1f);
            fp.setMargins(dpToPx(act, 4), dpToPx(act, 4), dpToPx(act, 4), dpToPx(act, 4));
            filler.setLayoutParams(fp);
            r.addView(filler);
        }
        grid.addView(r);
    }

    private static int dpToPx(Activity act, int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive sizes instead of
        // truncating. For example, 74dp at density 2.75 is 203.5, which becomes 204 px, and 4dp at
        // density 1.5 is 6.0, which becomes 6 px.
        return (int) (dp * act.getResources().getDisplayMetrics().density + 0.5f);
    }

}
