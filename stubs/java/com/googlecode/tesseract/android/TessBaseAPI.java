/*
 * 替身（stand-in）：tess-two 的 TessBaseAPI 要手机上的原生库，手机外跑不了。
 * 这里只有 OcrActivity 调用的几个成员，识别交给 Debian 的 tesseract 命令（tesseract-ocr），
 * 用的是 App 从 assets 拷到 datapath/tessdata 的同一个模型文件。
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class TessBaseAPI {
    private File tessdata;
    private String language;
    private Bitmap image;
    private boolean ended;

    /** 和原库一样：找不到 tessdata 目录或模型文件就抛 IllegalArgumentException */
    public boolean init(String datapath, String language) {
        File dir = new File(datapath, "tessdata");
        if (!dir.isDirectory()) throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        for (String lang : language.split("\\+")) {
            if (!new File(dir, lang + ".traineddata").isFile()) throw new IllegalArgumentException("Data file not found at " + dir);
        }
        this.tessdata = dir;
        this.language = language;
        return true;
    }

    public void setImage(Bitmap bmp) {
        if (ended) throw new IllegalStateException("TessBaseAPI has been ended");
        image = bmp;
    }

    /** 把图片写成 PNG，跑 tesseract，返回识别出的文字 */
    public String getUTF8Text() {
        if (ended) throw new IllegalStateException("TessBaseAPI has been ended");
        if (image == null) return null;
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (FileOutputStream os = new FileOutputStream(png)) { image.compress(Bitmap.CompressFormat.PNG, 100, os); }
            Process p = new ProcessBuilder("tesseract", png.getAbsolutePath(), "stdout", "-l", language,
                    "--tessdata-dir", tessdata.getAbsolutePath()).redirectErrorStream(false).start();
            byte[] out = p.getInputStream().readAllBytes();
            p.getErrorStream().readAllBytes();
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new RuntimeException("tesseract 运行失败");
            return new String(out, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (png != null) png.delete();
        }
    }

    public void clear() { image = null; }

    public void end() { ended = true; image = null; }
}
