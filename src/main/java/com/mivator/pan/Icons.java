/*
 * Maps file kinds and module ids to drawable resource ids. file() lets FileKinds.of classify the
 * file and folds several kinds onto shared icons. module() switches on the module id string.
 */
package com.mivator.pan;

/** 文件类型与功能模块对应的图标资源。 */
public final class Icons {
    private Icons() {}

    public static int folder() { return R.drawable.ic_file_folder; }

    /**
     * FileKinds.of takes mime first and name second, the reverse of this method's parameter order.
     * Word, code and plain-text kinds share ic_file_doc, PDF uses the book icon, and any unmatched
     * kind gets ic_file_other.
     */
    public static int file(String name, String mime, boolean isNote) {
        switch (FileKinds.of(mime, name, isNote)) {
            case FileKinds.IMAGE:   return R.drawable.ic_file_image;
            case FileKinds.VIDEO:   return R.drawable.ic_file_video;
            case FileKinds.AUDIO:   return R.drawable.ic_file_audio;
            case FileKinds.PDF:     return R.drawable.ic_file_book;
            case FileKinds.WORD:
            case FileKinds.CODE:
            case FileKinds.TEXT:    return R.drawable.ic_file_doc;
            case FileKinds.SHEET:   return R.drawable.ic_file_sheet;
            case FileKinds.SLIDES:  return R.drawable.ic_file_slide;
            case FileKinds.ARCHIVE: return R.drawable.ic_file_zip;
            case FileKinds.APK:     return R.drawable.ic_file_apk;
            case FileKinds.NOTE:    return R.drawable.ic_file_note;
            default:                return R.drawable.ic_file_other;
        }
    }

    /** 模块图标；没有专属图标的模块（文件工坊、空间清理、网页版）用插件图标。 */
    public static int module(String id) {
        // A switch on a null String throws NullPointerException, so null is turned into "". That
        // value matches no case and falls through to the plugin icon.
        switch (id == null ? "" : id) {
            case "work":     return R.drawable.ic_mod_work;
            case "cloud":    return R.drawable.ic_mod_cloud;
            case "gallery":  return R.drawable.ic_mod_gallery;
            case "notes":    return R.drawable.ic_mod_notes;
            case "lobby":    return R.drawable.ic_mod_lobby;
            case "scan":     return R.drawable.ic_mod_scan;
            case "shares":   return R.drawable.ic_mod_shares;
            case "stats":    return R.drawable.ic_mod_stats;
            case "vip":      return R.drawable.ic_mod_vip;
            case "settings": return R.drawable.ic_mod_settings;
            default:         return R.drawable.ic_mod_plugins;
        }
    }
}
