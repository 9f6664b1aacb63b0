package com.mivator.pan;

/** 文件类型对应的图标资源。 */
public final class Icons {
    private Icons() {}

    public static int folder() { return R.drawable.ic_file_folder; }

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
}
