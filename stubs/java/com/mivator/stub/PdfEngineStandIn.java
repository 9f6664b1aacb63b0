/*
 * 替身（stand-in）：手机上的 PDF 引擎（PdfRenderer 背后的 PdfProcessor / pdfium，以及 PdfDocument 的原生部分）
 * 在 Robolectric 里没有。这里用 Robolectric 的影子类把它们接到 Apache PDFBox：
 * 读 PDF、按给定缩放把页面画进 Bitmap；PdfDocument 的每一页画在一张 Bitmap 上，写出时每页一张图。
 * 只实现 PdfLab 用到的那些成员。在 robolectric.properties 里登记。
 */
package com.mivator.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class PdfEngineStandIn {
    private PdfEngineStandIn() {}

    /** PdfRenderer 的引擎 */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class Processor {
        private PDDocument doc;
        private PDFRenderer renderer;

        @Implementation protected void __constructor__() {}

        @Implementation protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            // 不关这个流：文件描述符归调用方的 ParcelFileDescriptor 管
            byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
            try {
                doc = Loader.loadPDF(bytes);
            } catch (IOException e) {
                throw new IOException("file not in PDF format or corrupted", e);
            }
            renderer = new PDFRenderer(doc);
        }

        @Implementation protected int getNumPages() { return doc.getNumberOfPages(); }

        @Implementation protected int getPageWidth(int i) { return Math.round(doc.getPage(i).getMediaBox().getWidth()); }

        @Implementation protected int getPageHeight(int i) { return Math.round(doc.getPage(i).getMediaBox().getHeight()); }

        @Implementation protected void retainPage(int i) {}

        @Implementation protected void releasePage(int i) {}

        /** 和手机上一样：transform 为 null 时铺满 clip，否则按矩阵的缩放画到 clip 左上角 */
        @Implementation protected void renderPage(int i, Bitmap dest, Rect clip, Matrix transform, RenderParams params, boolean form) throws IOException {
            Rect area = clip == null ? new Rect(0, 0, dest.getWidth(), dest.getHeight()) : clip;
            float scale;
            if (transform == null) {
                scale = Math.min(area.width() / (float) getPageWidth(i), area.height() / (float) getPageHeight(i));
            } else {
                float[] v = new float[9];
                transform.getValues(v);
                // Only the x scale is read from the matrix, so translation, rotation and a
                // separate y scale are ignored, as are params and form; Android applies the whole
                // transform and the chosen render mode.
                scale = v[Matrix.MSCALE_X];
            }
            BufferedImage img = renderer.renderImage(i, scale);
            int w = Math.min(img.getWidth(), area.width()), h = Math.min(img.getHeight(), area.height());
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            dest.setPixels(px, 0, w, area.left, area.top, w, h);
        }

        @Implementation protected void ensurePdfDestroyed() throws IOException {
            if (doc != null) doc.close();
            doc = null;
        }
    }

    /** PdfDocument：每页画在一张 Bitmap 上，writeTo 时每页存成一张无损图片 */
    @Implements(PdfDocument.class)
    public static class Document {
        @RealObject private PdfDocument real;
        private final List<Bitmap> pages = new ArrayList<>();

        @Implementation protected long nativeCreateDocument() { return 1; }

        /**
         * There is no check that the document is still open or that the previous page was
         * finished, whereas Android's startPage throws IllegalStateException in both cases.
         */
        @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            Bitmap bmp = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            Constructor<PdfDocument.Page> make = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            make.setAccessible(true);
            PdfDocument.Page page = make.newInstance(new Canvas(bmp), info);
            ReflectionHelpers.setField(real, "mCurrentPage", page);
            pages.add(bmp);
            return page;
        }

        @Implementation protected void nativeFinishPage(long doc) {}

        /**
         * Each page is written as one lossless raster image and chunk is ignored, whereas
         * Android's PdfDocument writes what was drawn as PDF drawing operations.
         */
        @Implementation protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            try (PDDocument pdf = new PDDocument()) {
                for (Bitmap bmp : pages) {
                    int w = bmp.getWidth(), h = bmp.getHeight();
                    int[] px = new int[w * h];
                    bmp.getPixels(px, 0, w, 0, 0, w, h);
                    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    img.setRGB(0, 0, w, h, px, 0, w);
                    PDPage page = new PDPage(new PDRectangle(w, h));
                    pdf.addPage(page);
                    PDImageXObject x = LosslessFactory.createFromImage(pdf, img);
                    try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) { cs.drawImage(x, 0, 0, w, h); }
                }
                pdf.save(out);
            }
        }

        @Implementation protected void nativeClose(long doc) { pages.clear(); }
    }
}
