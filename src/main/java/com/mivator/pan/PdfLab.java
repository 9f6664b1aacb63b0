/*
 * Rasterizes PDF pages with PdfRenderer and writes each bitmap as a page of a new PdfDocument, so
 * every output is image-only. merge joins several inputs, transform re-renders a chosen page list
 * with optional rotation and watermark, and splitToZip packs each chosen page as its own one-page
 * PDF in a zip. All three share render, which sizes and decorates the bitmap, and addBitmapPage,
 * which draws it and then recycles it, while parseRange turns a page spec into indexes.
 */
package com.mivator.pan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PdfLab {
    private PdfLab() {
    }

    /**
     * Pages are numbered consecutively across files in list order, and pages past the 300th are
     * skipped, though later files are still opened. A file that fails to open or render aborts the
     * merge before any output is written.
     */
    public static File merge(List<File> files, File output) throws Exception {
        if (files == null || files.size() == 0) throw new Exception("没有选择 PDF");
        PdfDocument doc = new PdfDocument();
        try {
            int page = 1;
            for (File input : files) {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = null;
                try {
                    renderer = new PdfRenderer(pfd);
                    int total = renderer.getPageCount();
                    for (int i = 0; i < total && page <= 300; i++) {
                        PdfRenderer.Page pdfPage = renderer.openPage(i);
                        try {
                            // Render caps scale at 2, so a 612x792 page becomes 1224x1584 rather
                            // than reaching 1800 on its longer side.
                            Bitmap bmp = render(pdfPage, 1800, 0, "");
                            addBitmapPage(doc, bmp, page++);
                        } finally {
                            try { pdfPage.close(); } catch (Exception ignored) {}
                        }
                    }
                } finally {
                    if (renderer != null) try { renderer.close(); } catch (Exception ignored) {}
                    try { pfd.close(); } catch (Exception ignored) {}
                }
            }
            // The counter is still 1 only when no input contributed a page.
            if (page == 1) throw new Exception("PDF 没有可合并的页面");
            FileOutputStream out = new FileOutputStream(output);
            try { doc.writeTo(out); } finally { try { out.close(); } catch (Exception ignored) {} }
            return output;
        } finally {
            doc.close();
        }
    }

    /**
     * Output pages follow the order parseRange returns and are numbered from 1; quality, rotation
     * and watermark go straight to render.
     */
    public static File transform(File input, String pages, int rotation, String watermark, int quality, int dpi, File output) throws Exception {
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = null;
        PdfDocument doc = new PdfDocument();
        try {
            renderer = new PdfRenderer(pfd);
            List<Integer> selected = parseRange(pages, renderer.getPageCount());
            // An empty or fully invalid spec, or an input with no pages, stops here before the
            // output file is created.
            if (selected.isEmpty()) throw new Exception("页码范围不正确");
            int page = 1;
            for (Integer idx : selected) {
                PdfRenderer.Page pdfPage = renderer.openPage(idx.intValue());
                try {
                    Bitmap bmp = render(pdfPage, quality, rotation, watermark);
                    addBitmapPage(doc, bmp, page++);
                } finally {
                    try { pdfPage.close(); } catch (Exception ignored) {}
                }
            }
            FileOutputStream fos = new FileOutputStream(output);
            try { doc.writeTo(fos); } finally { try { fos.close(); } catch (Exception ignored) {} }
            return output;
        } finally {
            // Each close is guarded, so one failure neither skips the others nor replaces an
            // exception already in flight.
            try { doc.close(); } catch (Exception ignored) {}
            if (renderer != null) try { renderer.close(); } catch (Exception ignored) {}
            try { pfd.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Pages are rendered without rotation or watermark, and entries are named from the original
     * 1-based page, so spec "5,2" writes page-005.pdf then page-002.pdf.
     */
    public static File splitToZip(File input, String pages, int quality, File zipOut) throws Exception {
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = null;
        ZipOutputStream zos = null;
        try {
            renderer = new PdfRenderer(pfd);
            List<Integer> selected = parseRange(pages, renderer.getPageCount());
            if (selected.isEmpty()) throw new Exception("页码范围不正确");
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipOut), 65536));
            for (Integer idx : selected) {
                PdfRenderer.Page pdfPage = renderer.openPage(idx.intValue());
                Bitmap bmp;
                try {
                    bmp = render(pdfPage, quality, 0, "");
                } finally {
                    // PdfRenderer allows only one open page at a time, so the page is closed as
                    // soon as its bitmap exists.
                    try { pdfPage.close(); } catch (Exception ignored) {}
                }
                PdfDocument doc = new PdfDocument();
                try {
                    addBitmapPage(doc, bmp, 1);
                    // writeTo needs a whole-document stream, so the page PDF is built in memory
                    // and then copied into the entry.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    doc.writeTo(bos);
                    zos.putNextEntry(new ZipEntry(String.format(Locale.ROOT, "page-%03d.pdf", idx.intValue() + 1)));
                    zos.write(bos.toByteArray());
                    zos.closeEntry();
                } finally {
                    try { doc.close(); } catch (Exception ignored) {}
                }
            }
            zos.flush();
            zos.close();
            // Cleared after a successful close so the finally block does not close it again; after
            // a failure it still closes the partial zip.
            zos = null;
            return zipOut;
        } finally {
            if (zos != null) try { zos.close(); } catch (Exception ignored) {}
            if (renderer != null) try { renderer.close(); } catch (Exception ignored) {}
            try { pfd.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Fits the longer side to quality pixels with scale capped at 2: a 600x800 page at quality 900
     * gets scale 1.125 and a 675x900 bitmap. Zero or negative quality still yields a 1x1 bitmap
     * through the Math.max guards.
     */
    private static Bitmap render(PdfRenderer.Page page, int quality, int rotation, String watermark) {
        int w = Math.max(1, page.getWidth());
        int h = Math.max(1, page.getHeight());
        float scale = Math.min(2.0f, (float) quality / Math.max(w, h));
        int bw = Math.max(1, (int) (w * scale));
        int bh = Math.max(1, (int) (h * scale));
        Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        cv.drawColor(Color.WHITE);
        // A null transform fits the page to the clip, so the page is drawn at the scale above.
        page.render(bmp, new Rect(0, 0, bw, bh), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // Any angle that is not a multiple of 360 rotates, negatives such as -90 included; a
        // quarter turn swaps width and height, so the output page turns too.
        if ((rotation % 360) != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bw, bh, m, true);
            // createBitmap may return the source itself, which must then stay unrecycled.
            if (rotated != bmp) {
                bmp.recycle();
                bmp = rotated;
            }
        }
        // Drawn after rotation, the watermark always sits centred at -28 degrees in
        // semi-transparent red; text size follows width, e.g. 1224 px gives about 111, never below
        // 18.
        if (watermark != null && watermark.trim().length() > 0) {
            Canvas wc = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0x66D32F2F);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(Math.max(18, bmp.getWidth() / 11f));
            wc.save();
            wc.rotate(-28, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
            wc.drawText(watermark, bmp.getWidth() / 2f, bmp.getHeight() / 2f, p);
            wc.restore();
        }
        return bmp;
    }

    /**
     * The page size in PDF units equals the bitmap's pixel size, and bmp is recycled here, so
     * callers must not use it afterwards. finishPage runs even if drawing throws, leaving no page
     * open.
     */
    static void addBitmapPage(PdfDocument doc, Bitmap bmp, int number) {
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(Math.max(1, bmp.getWidth()), Math.max(1, bmp.getHeight()), number).create();
        PdfDocument.Page page = doc.startPage(info);
        try {
            page.getCanvas().drawColor(Color.WHITE);
            page.getCanvas().drawBitmap(bmp, 0, 0, null);
        } finally {
            doc.finishPage(page);
            bmp.recycle();
        }
    }

    /** Supports: empty=all (up to 300), 1-3, 1,3,5-7. Page numbers are 1-based; returns 0-based indexes. */
    public static List<Integer> parseRange(String spec, int total) {
        // Indexes keep written order with duplicates dropped, so "5-3,2,4" with 10 pages gives
        // 2,3,4,1. Ranges are clamped to 1..total, so "0-400" gives 0 to 9. Unparsable parts such
        // as "a-b" are skipped, and "-3" is read as a negative single number and rejected. The 300
        // limit is checked only while expanding ranges.
        List<Integer> out = new ArrayList<Integer>();
        if (total <= 0) return out;
        String s = spec == null ? "" : spec.trim();
        if (s.length() == 0) {
            for (int i = 0; i < total && i < 300; i++) out.add(Integer.valueOf(i));
            return out;
        }
        String[] parts = s.split(",");
        for (String part : parts) {
            part = part.trim();
            if (part.length() == 0) continue;
            try {
                int dash = part.indexOf('-');
                if (dash > 0) {
                    int a = Integer.parseInt(part.substring(0, dash).trim());
                    int b = Integer.parseInt(part.substring(dash + 1).trim());
                    if (a > b) { int t = a; a = b; b = t; }
                    for (int p = Math.max(1, a); p <= Math.min(total, b) && out.size() < 300; p++) {
                        Integer v = Integer.valueOf(p - 1);
                        if (!out.contains(v)) out.add(v);
                    }
                } else {
                    int p = Integer.parseInt(part);
                    if (p >= 1 && p <= total) {
                        Integer v = Integer.valueOf(p - 1);
                        if (!out.contains(v)) out.add(v);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return out;
    }
}
