/*
 * Sorts a file into one of thirteen kind constants using its MIME type and extension, then turns
 * each kind into a label, a VIP tool name and a VIP feature hint. of() tests rules in a fixed
 * order and returns the first match, so that order settles names that fit more than one kind. The
 * three text helpers are switches that fall back to a generic string for OTHER or any unknown int.
 */
package com.mivator.pan;

import java.util.Locale;

/** 按 MIME + 扩展名把文件归类 */
public final class FileKinds {
    private FileKinds() {}
    /**
     * Values 1 to 13, used only as switch keys by the label helpers.
     */
    public static final int IMAGE = 1, VIDEO = 2, AUDIO = 3, PDF = 4, WORD = 5,
            SHEET = 6, SLIDES = 7, CODE = 8, TEXT = 9, ARCHIVE = 10, APK = 11, NOTE = 12, OTHER = 13;

    public static int of(String mime, String name, boolean isNote) {
        // The note flag overrides any MIME type or extension.
        if (isNote) return NOTE;
        // A null MIME type becomes empty, so the MIME prefix checks just fail.
        String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        String e = Formats.ext(name);
        if (m.startsWith("image/") || in(e, "jpg","jpeg","png","webp","gif","bmp","heic","heif","tif","tiff")) return IMAGE;
        // "ts" also appears in the code list, but this check runs first, so "main.ts" is classed
        // as VIDEO.
        if (m.startsWith("video/") || in(e, "mp4","mkv","mov","avi","webm","flv","m4v","ts")) return VIDEO;
        if (m.startsWith("audio/") || in(e, "mp3","m4a","aac","wav","flac","ogg","opus","amr")) return AUDIO;
        // From PDF through APK, only the extension counts; the MIME type is not consulted.
        if ("pdf".equals(e)) return PDF;
        if (in(e, "doc","docx","odt","rtf")) return WORD;
        if (in(e, "xls","xlsx","csv","ods")) return SHEET;
        if (in(e, "ppt","pptx","odp")) return SLIDES;
        if (in(e, "zip","rar","7z","tar","gz","bz2","xz")) return ARCHIVE;
        if ("apk".equals(e)) return APK;
        // TEXT is tested before CODE, so "notes.txt" with text/plain is TEXT. A text/ MIME type
        // with an unlisted extension falls through to CODE.
        if (in(e, "txt","md","log")) return TEXT;
        if (in(e, "java","kt","js","ts","jsx","tsx","py","php","c","h","cpp","cc","cs","go","rs","sql","sh","bash","bat","ps1","html","htm","css","scss","vue","xml","json","yml","yaml","ini","conf","toml")
                || m.startsWith("text/")) return CODE;
        return OTHER;
    }

    /** 文档类：Word、表格、演示文稿、代码、文本 */
    public static boolean isDoc(int kind) {
        // PDF, APK, archives and media are not counted as documents.
        return kind == WORD || kind == SHEET || kind == SLIDES || kind == CODE || kind == TEXT;
    }
    /** 压缩包 */
    public static boolean isArchive(int kind) { return kind == ARCHIVE; }

    /**
     * Returns a display label; OTHER and any unknown value get the generic file label.
     */
    public static String label(int kind) {
        switch (kind) {
            case IMAGE:   return "图片";
            case VIDEO:   return "视频";
            case AUDIO:   return "音频";
            case PDF:     return "PDF";
            case WORD:    return "Word 文档";
            case SHEET:   return "表格";
            case SLIDES:  return "演示文稿";
            case CODE:    return "代码/文本";
            case TEXT:    return "文本";
            case ARCHIVE: return "压缩包";
            case APK:     return "安装包";
            case NOTE:    return "笔记";
            default:      return "文件";
        }
    }

    /**
     * Word, sheet and slides share one tool name, as do code and text.
     */
    public static String vipLabel(int kind) {
        switch (kind) {
            case IMAGE:   return "VIP 图片工具";
            case VIDEO:   return "VIP 视频工具";
            case AUDIO:   return "VIP 音频工具";
            case PDF:     return "VIP PDF 工具";
            case WORD:
            case SHEET:
            case SLIDES:  return "VIP 文档助手";
            case CODE:
            case TEXT:    return "VIP 文本助手";
            case ARCHIVE: return "VIP 压缩工具";
            case APK:     return "VIP 应用仓库";
            case NOTE:    return "VIP 笔记助手";
            default:      return "VIP 文件工具";
        }
    }

    /**
     * Follows the same groupings as vipLabel(), with a generic hint as the fallback.
     */
    public static String vipHint(int kind) {
        switch (kind) {
            case IMAGE:   return "压缩、转 PDF、加水印、图床直链";
            case VIDEO:   return "原画播放、封面、提取音频、直链";
            case AUDIO:   return "提取音轨、直链、增强分享、音频信息";
            case PDF:     return "转图片、首页封面、AI 摘要、直链";
            case WORD:
            case SHEET:
            case SLIDES:  return "AI 摘要、在线查看编辑、文档信息、保险箱";
            case CODE:
            case TEXT:    return "AI 解释、在线编辑、字符统计、复制全文";
            case ARCHIVE: return "在线解压、压缩包预览、压缩包信息、保险箱";
            case APK:     return "加入应用仓库、提取图标、APK 信息、直链";
            case NOTE:    return "AI 摘要、复制全文、笔记分享、保险箱";
            default:      return "直链、AI 摘要、文件信息、保险箱";
        }
    }

    /**
     * Exact, case-sensitive matching; a null extension never matches.
     */
    private static boolean in(String s, String... arr) {
        if (s == null) return false;
        for (String a : arr) if (a.equals(s)) return true;
        return false;
    }
}
