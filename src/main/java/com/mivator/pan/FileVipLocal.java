/*
 * Downloads a cloud file by id into the app cache and processes it on the device. It can turn the
 * file into a new output file (video frame, audio track, PDF page images or cover, watermarked
 * image, APK icon) or into a readable info text. run and inspect each start a background thread
 * that calls fetch, dispatches on the tool id or file type, reports through a callback, and then
 * deletes the downloaded copy; readText does the same on the caller's thread for plain text.
 * Downloads and results share the cache subdirectory vip_tools, where outFile names each result
 * after the cloud file name and replaces any earlier result of the same name. Thrown errors reach
 * the callback as short user messages produced by friendly.
 */
package com.mivator.pan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** VIP tools: the file is downloaded into the cache and processed on the device. */
public final class FileVipLocal {
    /**
     * Tool ids understood by the dispatching run; any other value, including the 0 that the
     * type-based overload picks for unmapped types, makes run report an unsupported-type error.
     */
    public static final int TOOL_VIDEO_COVER = 1;
    public static final int TOOL_VIDEO_AUDIO = 2;
    public static final int TOOL_AUDIO_TRACK = 3;

    public static final int TOOL_PDF_IMAGES = 4;
    public static final int TOOL_PDF_COVER = 5;
    public static final int TOOL_IMAGE_WATERMARK = 6;
    public static final int TOOL_APK_ICON = 7;
    /**
     * On success output and message are set and error is null; on failure only error is set; it is
     * invoked on the worker thread, so callers must move to the UI thread themselves.
     */
    public interface Callback { void onDone(File output, String message, String error); }
    /**
     * Gets either the info text or an error message, never both, and is called on the worker
     * thread.
     */
    public interface InspectCallback { void onDone(String info, String error); }

    /**
     * Runs one tool asynchronously; fileType is not used by this overload, only tool decides the
     * branch.
     */
    public static void run(final Context context, final int fileId, final String fileName, final int fileType,
                           final int tool, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can delete the download even when
                // a tool throws.
                File cached = null;
                try {
                    cached = fetch(context, fileId, fileName);
                    String message;
                    File outputFile;
                    if (tool == TOOL_VIDEO_COVER) {
                        outputFile = videoCover(context, cached, fileName);
                        message = "已提取视频封面：" + outputFile.getName();
                    } else if (tool == TOOL_AUDIO_TRACK) {
                        outputFile = audioTrack(context, cached, fileName, true);
                        message = "已提取音轨：" + outputFile.getName();
                    } else if (tool == TOOL_PDF_IMAGES) {
                        outputFile = pdfImages(context, cached, fileName);
                        message = "已把 PDF 转成图片压缩包：" + outputFile.getName();
                    } else if (tool == TOOL_PDF_COVER) {
                        outputFile = pdfCover(context, cached, fileName);
                        message = "已提取 PDF 首页封面：" + outputFile.getName();
                    } else if (tool == TOOL_IMAGE_WATERMARK) {
                        outputFile = imageWatermark(context, cached, fileName);
                        message = "已生成带水印图片：" + outputFile.getName();
                    } else if (tool == TOOL_APK_ICON) {
                        outputFile = apkIcon(context, cached, fileName);
                        message = "已提取 APK 图标：" + outputFile.getName();
                    } else if (tool == TOOL_VIDEO_AUDIO) {
                        outputFile = audioTrack(context, cached, fileName, false);
                        message = "已提取视频音频：" + outputFile.getName();
                    } else {
                        // Reached for an unknown tool id; the catch below turns this into the
                        // error callback and the finally still removes the download.
                        throw new IOException("这个文件类型暂不支持本地处理");
                    }
                    // Runs inside the try, so an exception thrown by the callback itself is caught
                    // and reported a second time as an error.
                    callback.onDone(outputFile, message, null);
                } catch (Throwable error) {
                    String message = error.getMessage();
                    // Falls back to the exception class name, e.g. a NullPointerException with no
                    // message is reported as NullPointerException.
                    if (message == null || message.trim().length() == 0) message = error.getClass().getSimpleName();
                    callback.onDone(null, null, friendly(message));
                } finally {
                    // Only the downloaded source is removed; the output file stays in vip_tools
                    // for the callback receiver to use.
                    if (cached != null && cached.exists()) cached.delete();
                }
            }
        }, "vip-local-tool").start();
    }

    public static void run(final Context context, final int fileId, final String fileName, final int fileType,
                           final Callback callback) {
        // Default tool per file type: video -> cover, audio -> track, PDF -> pages
        int defaultTool = fileType == FileKinds.VIDEO ? TOOL_VIDEO_COVER
                : fileType == FileKinds.AUDIO ? TOOL_AUDIO_TRACK
                : fileType == FileKinds.PDF ? TOOL_PDF_IMAGES : 0;
        // Types other than video, audio and PDF map to tool 0, which the dispatcher rejects as
        // unsupported.
        run(context, fileId, fileName, fileType, defaultTool, callback);
    }

    /**
     * Checks are tried in order and the first match wins, so a message containing both Permission
     * and PDF gets the permission text; e.g. fetch's HTTP 403 failure becomes the login-expired
     * message, and unmatched messages pass through unchanged.
     */
    private static String friendly(String message) {
        if (message.contains("Permission") || message.contains("EACCES")) return "没有文件读写权限，请到系统设置里允许易云储访问文件";
        if (message.contains("HTTP 401") || message.contains("HTTP 403")) return "登录状态已过期，请重新登录后再试";
        if (message.contains("ENOSPC")) return "手机存储空间不足，清理后再试";
        if (message.contains("pdf") || message.contains("PDF")) return "PDF 读取失败：" + message;
        return message;
    }

    /**
     * Downloads the file into vip_tools and returns the local copy; blocking network I/O, so it
     * runs on a worker thread.
     */
    static File fetch(Context context, int fileId, String fileName) throws Exception {
        File directory = new File(context.getCacheDir(), "vip_tools");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建缓存目录");
        // Example: id 42 and name report.pdf give src_42_report.pdf; safe strips path separators
        // and caps the name at 80 characters.
        File output = new File(directory, "src_" + fileId + "_" + safe(fileName));
        // A non-empty copy left from an earlier call is reused without hitting the network.
        if (output.exists() && output.length() > 0) return output;
        // Data is written under a .part name first, so an interrupted download never sits at the
        // final name that the reuse check above accepts.
        File temporary = new File(output.getAbsolutePath() + ".part");
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream stream = null;
        try {
            connection = (HttpURLConnection) new URL(Api.fileUrl("file_download", String.valueOf(fileId))).openConnection();
            Api.trustSelfSigned(connection);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(300000);
            // Sends the session token from App.token() in the X-Token header that the download
            // endpoint reads.
            connection.setRequestProperty("X-Token", App.token());
            int code = connection.getResponseCode();
            // Any status from 200 to 399 is accepted; the message keeps the HTTP code so friendly
            // can recognise 401 and 403.
            if (code < 200 || code >= 400) throw new IOException("下载原文件失败 HTTP " + code);
            input = new BufferedInputStream(connection.getInputStream(), 65536);
            stream = new BufferedOutputStream(new FileOutputStream(temporary), 65536);
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) > 0) stream.write(buffer, 0, count);
            stream.flush();
            // The stream is closed before the rename so all bytes are on disk, and nulled so the
            // finally block does not close it again.
            stream.close();
            stream = null;
            // An existing final file is deleted first, because renameTo can fail when the target
            // exists.
            if (output.exists() && !output.delete()) throw new IOException("缓存文件被占用");
            if (!temporary.renameTo(output)) throw new IOException("缓存文件保存失败");
            return output;
        } finally {
            if (stream != null) try { stream.close(); } catch (Exception ignored) {}
            if (input != null) try { input.close(); } catch (Exception ignored) {}
            if (connection != null) try { connection.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Grabs one representative frame, caps its longer side at 1600 px and saves it as a JPEG of
     * quality 90.
     */
    private static File videoCover(Context context, File video, String fileName) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            retriever.setDataSource(video.getAbsolutePath());
            long duration = 0;
            // A missing or unparseable duration leaves 0, which selects the very first frame.
            try { duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); } catch (Exception ignored) {}
            // Duration is in milliseconds; e.g. 60000 ms gives min(20000, 5000000) = 20000 ms, a
            // third of the way in, while clips of 3 s or less use time 0.
            long time = duration > 3000 ? Math.min(duration / 3, 5000000L) : 0;
            // getFrameAtTime takes microseconds, hence the multiplication by 1000; the nearest
            // sync frame is cheaper to decode than an exact one.
            frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // Retries at the start when the chosen position yields no frame.
            if (frame == null && time != 0) frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) throw new IOException("这个视频没有可读取的画面，可能是编码不支持");
        } finally {
            // Releasing here is done before scaling; the extracted Bitmap remains usable after the
            // retriever is released.
            try { retriever.release(); } catch (Exception ignored) {}
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int maxSide = 1600;
        if (Math.max(width, height) > maxSide) {
            // Example: 3840 × 2160 gives scale 1600/3840 ≈ 0.4167 and a 1600 × 900 result.
            float scale = maxSide / (float) Math.max(width, height);
            Bitmap resized = Bitmap.createScaledBitmap(frame, Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), true);
            // createScaledBitmap can return the same object, so the original is recycled only when
            // a new bitmap was made.
            if (resized != frame) frame.recycle();
            frame = resized;
        }
        File output = outFile(context, fileName, "_VIP封面.jpg");
        FileOutputStream stream = new FileOutputStream(output);
        try {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, stream)) throw new IOException("封面保存失败");
        } finally {
            try { stream.close(); } catch (Exception ignored) {}
            frame.recycle();
        }
        return output;
    }

    /**
     * Extracts the first audio track into an M4A file; with copyAudioSource true, common audio
     * files are copied as they are instead of being remuxed.
     */
    private static File audioTrack(Context context, File source, String fileName, boolean copyAudioSource) throws Exception {
        String extension = Formats.ext(fileName).toLowerCase(Locale.ROOT);
        // For mp3, wav, flac or ogg sources the file is already the audio, so a byte copy keeps
        // its format and quality.
        if (copyAudioSource && ("mp3".equals(extension) || "wav".equals(extension) || "flac".equals(extension) || "ogg".equals(extension))) {
            File output = outFile(context, fileName, "_VIP音频." + extension);
            copyFile(source, output);
            return output;
        }
        File output = outFile(context, fileName, "_VIP音轨.m4a");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int track = -1;
            MediaFormat format = null;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat candidate = extractor.getTrackFormat(index);
                String mimeType = candidate.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with audio/ is taken; other audio
                // tracks are ignored.
                if (mimeType != null && mimeType.startsWith("audio/")) { track = index; format = candidate; break; }
            }
            if (track < 0 || format == null) throw new IOException("这个文件里没有找到音轨");
            extractor.selectTrack(track);
            // MPEG-4 output matches the .m4a suffix; the track format is copied, so samples are
            // moved without re-encoding.
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // addTrack must precede start, and writeSampleData is valid only after start.
            int outputTrack = muxer.addTrack(format);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(512 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                // A negative size means the extractor has no more samples, which ends the copy
                // loop.
                if (size < 0) break;
                long time = extractor.getSampleTime();
                if (time < 0) break;
                // Each sample is written from offset 0 with its own presentation time in
                // microseconds and no flags.
                info.set(0, size, time, 0);
                muxer.writeSampleData(outputTrack, buffer, info);
                extractor.advance();
            }
            // stop finalizes the MP4 file; without it the output is not playable.
            muxer.stop();
            return output;
        } catch (Exception error) {
            // Remuxing failed: for audio files fall back to a plain copy of the source
            if (output.exists()) output.delete();
            // With copyAudioSource false (the video path) there is no copy fallback, so the
            // failure is reported as a missing audio track.
            if (!copyAudioSource) throw new IOException("这个视频没有可提取的音轨，可能是静音视频或编码不支持");
            // Falls back to a copy named with the source extension, or dat when the name has none.
            output = outFile(context, fileName, "_VIP音频." + (extension.length() > 0 ? extension : "dat"));
            copyFile(source, output);
            return output;
        } finally {
            if (muxer != null) try { muxer.release(); } catch (Exception ignored) {}
            try { extractor.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Renders each PDF page to a PNG and packs them into one ZIP; the renderer, the descriptor and
     * the stream are closed in the finally block.
     */
    private static File pdfImages(Context context, File pdf, String fileName) throws Exception {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = null;
        ZipOutputStream zip = null;
        try {
            renderer = new PdfRenderer(descriptor);
            int pages = renderer.getPageCount();
            if (pages <= 0) throw new IOException("PDF 没有可读取的页面");
            File output = outFile(context, fileName, "_VIP页面.zip");
            zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output), 65536));
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            // At most 200 pages are rendered; later pages are silently left out.
            for (int index = 0; index < pages && index < 200; index++) {
                PdfRenderer.Page page = renderer.openPage(index);
                try {
                    int pageWidth = page.getWidth();
                    int pageHeight = page.getHeight();
                    float scale = 2.0f;
                    // Pages are rendered at twice their point size unless the longer side would
                    // pass 2000 px; e.g. 612 × 792 pt becomes 1224 × 1584 px, while 842 × 1191 pt
                    // uses scale ≈ 1.679 and becomes 1414 × 2000 px.
                    if (Math.max(pageWidth, pageHeight) * scale > 2000) scale = 2000f / Math.max(pageWidth, pageHeight);
                    int bitmapWidth = Math.max(1, (int) (pageWidth * scale));
                    int bitmapHeight = Math.max(1, (int) (pageHeight * scale));
                    Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    // Rendering leaves unpainted areas transparent, so the bitmap is filled white
                    // first to give pages a paper background.
                    new Canvas(bitmap).drawColor(Color.WHITE);
                    // The destination rectangle covers the whole bitmap with an identity matrix,
                    // so the page is stretched to the bitmap size.
                    page.render(bitmap, new Rect(0, 0, bitmapWidth, bitmapHeight), new Matrix(), PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ByteArrayOutputStream image = new ByteArrayOutputStream();
                    // Each page is compressed into memory first and then written as one ZIP entry.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, image);
                    bitmap.recycle();
                    // Entries are named page-01.png, page-02.png and so on; pages 100 to 200 get
                    // three digits.
                    zip.putNextEntry(new ZipEntry(String.format(Locale.ROOT, "page-%02d.png", index + 1)));
                    zip.write(image.toByteArray());
                    zip.closeEntry();
                } finally {
                    try { page.close(); } catch (Exception ignored) {}
                }
            }
            // Closing the ZipOutputStream writes the central directory that makes the archive
            // readable; zip is nulled so the finally block skips it.
            zip.flush(); zip.close(); zip = null;
            return output;
        } finally {
            if (zip != null) try { zip.close(); } catch (Exception ignored) {}
            if (renderer != null) try { renderer.close(); } catch (Exception ignored) {}
            try { descriptor.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Draws a text stamp in the lower right corner of a possibly downsampled copy of the image and
     * saves it as a JPEG of quality 92.
     */
    private static File imageWatermark(Context context, File image, String fileName) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first decode only reads the dimensions, so the sample size can be chosen without
        // loading the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
        // Non-positive dimensions mean the decoder could not read the file, e.g. a format the
        // device cannot decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("图片读取失败，可能是 HEIC 或损坏文件");
        int sample = 1, limit = 2200;
        // Doubles the sample size until the longer decoded side is at most 2200; e.g. 6000 × 4000
        // tries 1 and 2 and stops at 4, decoding to 1500 × 1000.
        for (; Math.max(bounds.outWidth / sample, bounds.outHeight / sample) > limit; sample *= 2) {}
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
        if (source == null) throw new IOException("图片解码失败");
        try {
            int width = source.getWidth();
            int height = source.getHeight();
            // A mutable ARGB copy is made because decoded bitmaps may be immutable and Canvas
            // needs a mutable bitmap.
            Bitmap output = source.copy(Bitmap.Config.ARGB_8888, true);
            if (output == null) throw new IOException("图片处理失败");
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xccffffff);
            // Text height is 1/26 of the shorter side with a floor of 20; for 1500 × 1000 that is
            // about 38.5 px, and the margin below is about 21.2 px.
            paint.setTextSize(Math.max(20f, Math.min(width, height) / 26f));
            paint.setShadowLayer(3f, 1f, 1f, 0x99000000);
            // The stamp carries the current date formatted as year-month-day.
            String text = "易云储 · " + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            float textWidth = paint.measureText(text);
            float margin = paint.getTextSize() * 0.55f;
            // Right-aligns the text but never starts it left of the margin, so long text on narrow
            // images overflows to the right instead.
            float x = Math.max(margin, width - textWidth - margin);
            float y = height - margin;
            Paint backPaint = new Paint();
            backPaint.setColor(0x66000000);
            // A translucent dark box slightly larger than the text keeps the white text readable
            // on light images.
            canvas.drawRect(x - margin * 0.7f, y - paint.getTextSize() - margin * 0.45f, Math.min(width, x + textWidth + margin * 0.7f), y + margin * 0.45f, backPaint);
            canvas.drawText(text, x, y, paint);
            File outputFile = outFile(context, fileName, "_VIP水印.jpg");
            FileOutputStream stream = new FileOutputStream(outputFile);
            // Both bitmaps are recycled, this copy here and the decoded source in the outer
            // finally.
            try { if (!output.compress(Bitmap.CompressFormat.JPEG, 92, stream)) throw new IOException("水印图片保存失败"); } finally { try { stream.close(); } catch (Exception ignored) {} output.recycle(); }
            return outputFile;
        } finally { source.recycle(); }
    }

    /**
     * Renders only the first page with the same 2×, 2000 px capped scaling as pdfImages and saves
     * it as a JPEG of quality 90.
     */
    private static File pdfCover(Context context, File pdf, String fileName) throws Exception {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(descriptor);
            if (renderer.getPageCount() <= 0) throw new IOException("PDF 没有可读取的页面");
            PdfRenderer.Page page = renderer.openPage(0);
            Bitmap bitmap = null;
            try {
                int width = page.getWidth(), height = page.getHeight();
                float scale = 2f;
                if (Math.max(width, height) * scale > 2000) scale = 2000f / Math.max(width, height);
                int targetWidth = Math.max(1, (int) (width * scale));
                int targetHeight = Math.max(1, (int) (height * scale));
                bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawColor(Color.WHITE);
                page.render(bitmap, new Rect(0, 0, targetWidth, targetHeight), new Matrix(), PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                File output = outFile(context, fileName, "_VIP首页封面.jpg");
                FileOutputStream stream = new FileOutputStream(output);
                try { if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) throw new IOException("封面保存失败"); } finally { try { stream.close(); } catch (Exception ignored) {} }
                return output;
            } finally { if (bitmap != null) bitmap.recycle(); page.close(); }
        } finally { if (renderer != null) try { renderer.close(); } catch (Exception ignored) {} try { descriptor.close(); } catch (Exception ignored) {} }
    }

    /**
     * Loads the launcher icon from an APK that is not installed and saves it as a PNG of at most
     * 256 px per side.
     */
    private static File apkIcon(Context context, File apk, String fileName) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null || info.applicationInfo == null) throw new IOException("APK 解析失败，可能不是完整安装包");
        ApplicationInfo application = info.applicationInfo;
        // Setting both source paths lets PackageManager load the icon resources from the
        // downloaded archive rather than from an installed app.
        application.sourceDir = apk.getAbsolutePath();
        application.publicSourceDir = apk.getAbsolutePath();
        Drawable icon = null;
        try { icon = packageManager.getApplicationIcon(application); } catch (Exception ignored) {}
        if (icon == null) throw new IOException("这个 APK 没有可提取的图标");
        // Drawables without an intrinsic size, such as colour fills, are drawn at 192 px.
        int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 192;
        int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 192;
        int maxSide = 256;
        // Example: a 432 × 432 icon is scaled by 256/432 to 256 × 256; a 192 px default is left as
        // is.
        if (Math.max(width, height) > maxSide) {
            float scale = maxSide / (float) Math.max(width, height);
            width = Math.max(1, (int) (width * scale));
            height = Math.max(1, (int) (height * scale));
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds define the size the drawable paints at on the canvas.
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        File output = outFile(context, fileName, "_VIP图标.png");
        FileOutputStream stream = new FileOutputStream(output);
        try { if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException("图标保存失败"); } finally { try { stream.close(); } catch (Exception ignored) {} bitmap.recycle(); }
        return output;
    }

    /**
     * Downloads the file and builds a text summary chosen by fileType; unmatched types get only
     * the size and the cache name.
     */
    public static void inspect(final Context context, final int fileId, final String fileName, final int fileType, final InspectCallback callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                File cached = null;
                try {
                    cached = fetch(context, fileId, fileName);
                    String result;
                    if (fileType == FileKinds.IMAGE) result = imageInfo(cached);
                    else if (fileType == FileKinds.VIDEO) result = videoInfo(cached);
                    else if (fileType == FileKinds.AUDIO) result = audioInfo(cached);
                    else if (fileType == FileKinds.PDF) result = pdfInfo(cached);
                    else if (fileType == FileKinds.ARCHIVE) result = archiveInfo(cached, fileName);
                    else if (fileType == FileKinds.APK) result = apkInfo(context, cached);
                    else if (fileType == FileKinds.CODE || fileType == FileKinds.TEXT || fileType == FileKinds.NOTE) result = textInfo(cached);
                    else result = genericInfo(cached);
                    callback.onDone(result, null);
                } catch (Throwable error) {
                    String message = error.getMessage();
                    if (message == null || message.trim().length() == 0) message = error.getClass().getSimpleName();
                    callback.onDone(null, friendly(message));
                } finally { if (cached != null && cached.exists()) cached.delete(); }
            }
        }, "vip-inspect").start();
    }

    /**
     * Runs on the caller's thread, so it does network I/O there and must not be called from the
     * Android main thread; the text is capped at 2 × 1024 × 1024 characters.
     */
    public static String readText(Context context, int fileId, String fileName) throws Exception {
        File cached = fetch(context, fileId, fileName);
        try { return readFileText(cached, 2 * 1024 * 1024); }
        finally { if (cached.exists()) cached.delete(); }
    }

    /**
     * Reads only the header dimensions; undecodable images report the size as unknown instead of
     * failing.
     */
    private static String imageInfo(File image) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
        String size = bounds.outWidth > 0 ? bounds.outWidth + " × " + bounds.outHeight + " px" : "尺寸未知";
        return "图片信息\n\n尺寸：" + size + "\n文件大小：" + Formats.human(image.length()) + "\n缓存路径：" + image.getName();
    }

    /**
     * Any failure while reading metadata still yields a summary with the file size and the
     * exception class name.
     */
    private static String videoInfo(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            // Missing keys come back as null, which time, bitrate and orUnknown turn into the
            // unknown marker.
            return "视频信息\n\n时长：" + time(duration) + "\n画面：" + orUnknown(width) + " × " + orUnknown(height)
                    + "\n码率：" + bitrate(bitrate) + "\n格式：" + orUnknown(mime) + "\n文件大小：" + Formats.human(video.length());
        } catch (Exception error) {
            return "视频信息\n\n文件大小：" + Formats.human(video.length()) + "\n读取详细编码失败：" + error.getClass().getSimpleName();
        } finally { try { retriever.release(); } catch (Exception ignored) {} }
    }

    /**
     * Like videoInfo but without picture size; metadata errors degrade to a size-only summary.
     */
    private static String audioInfo(File audio) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audio.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            return "音频信息\n\n时长：" + time(duration) + "\n码率：" + bitrate(bitrate) + "\n格式：" + orUnknown(mime) + "\n文件大小：" + Formats.human(audio.length());
        } catch (Exception error) {
            return "音频信息\n\n文件大小：" + Formats.human(audio.length()) + "\n读取编码失败：" + error.getClass().getSimpleName();
        } finally { try { retriever.release(); } catch (Exception ignored) {} }
    }

    /**
     * Reports the page count and the first page size in PDF points, without rendering anything.
     */
    private static String pdfInfo(File pdf) throws Exception {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(descriptor);
            int pages = renderer.getPageCount();
            String firstPageSize = "未知";
            if (pages > 0) {
                PdfRenderer.Page page = renderer.openPage(0);
                // Only one page may be open at a time in a PdfRenderer, so it is closed before the
                // renderer.
                try { firstPageSize = page.getWidth() + " × " + page.getHeight() + " pt"; } finally { page.close(); }
            }
            return "PDF 信息\n\n页数：" + pages + " 页\n首页尺寸：" + firstPageSize + "\n文件大小：" + Formats.human(pdf.length());
        } finally { if (renderer != null) try { renderer.close(); } catch (Exception ignored) {} try { descriptor.close(); } catch (Exception ignored) {} }
    }

    /**
     * Lists the entry count and total uncompressed size of a ZIP archive.
     */
    private static String archiveInfo(File archive, String fileName) throws Exception {
        // The cloud name is checked, not the cache name, which safe() cuts to 80 characters.
        if (fileName == null || !fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) throw new IOException("当前只支持查看 ZIP 压缩包信息");
        ZipFile zip = new ZipFile(archive);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            int count = 0;
            long uncompressed = 0;
            // Entries whose size is unknown (getSize returns -1) or zero are counted but add
            // nothing to the total.
            while (entries.hasMoreElements()) { ZipEntry entry = entries.nextElement(); count++; if (entry.getSize() > 0) uncompressed += entry.getSize(); }
            return "压缩包信息\n\n文件数：" + count + " 个\n解压后约：" + Formats.human(uncompressed) + "\n压缩包大小：" + Formats.human(archive.length()) + "\n格式：ZIP";
        } finally { zip.close(); }
    }

    /**
     * Parses the archive with its requested permissions and reports label, package, version and
     * the permission count; a parse failure gives a short size-only summary rather than an error.
     */
    private static String apkInfo(Context context, File apk) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_PERMISSIONS);
        if (info == null) return "APK 信息\n\nAPK 解析失败，可能不是完整安装包\n文件大小：" + Formats.human(apk.length());
        ApplicationInfo application = info.applicationInfo;
        // Without application info the label is left empty.
        String label = application == null ? "" : String.valueOf(packageManager.getApplicationLabel(application));
        int permissions = info.requestedPermissions == null ? 0 : info.requestedPermissions.length;
        return "APK 信息\n\n应用名称：" + label + "\n包名：" + orUnknown(info.packageName)
                + "\n版本：" + orUnknown(info.versionName) + "（build " + info.versionCode + "）"
                + "\n权限数：" + permissions + " 项\n文件大小：" + Formats.human(apk.length());
    }

    /**
     * Counts lines and characters of the text as read, up to the 2 MiB-character cap, and its
     * UTF-8 byte size.
     */
    private static String textInfo(File document) throws Exception {
        String content = readFileText(document, 2 * 1024 * 1024);
        // Example: a\nb\n\nc splits into 4 parts; because readFileText rejoins lines with single
        // newlines, a trailing newline in the file is not counted.
        int lines = content.length() == 0 ? 0 : content.split("\n", -1).length;
        return "文本信息\n\n行数：" + lines + "\n字符数：" + content.length() + "\nUTF-8 字节：" + Formats.human(content.getBytes("UTF-8").length) + "\n文件大小：" + Formats.human(document.length());
    }

    private static String genericInfo(File file) { return "文件信息\n\n文件大小：" + Formats.human(file.length()) + "\n缓存文件名：" + file.getName(); }
    /**
     * Reads UTF-8 lines joined by \n; line terminators are normalised, and the last line is
     * followed by no newline.
     */
    private static String readFileText(File file, int maxChars) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        StringBuilder text = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Stops before a line that would pass the cap and appends a truncation note; a
                // single first line longer than the cap leaves only that note.
                if (text.length() + line.length() > maxChars) { text.append("\n…（内容过长，已截断）"); break; }
                if (text.length() > 0) text.append('\n');
                text.append(line);
            }
        } finally { try { reader.close(); } catch (Exception ignored) {} }
        return text.toString();
    }
    /**
     * Converts milliseconds to mm:ss, e.g. 125000 gives 02:05; minutes are not wrapped into hours,
     * so 3725000 gives 62:05.
     */
    private static String time(String milliseconds) { try { long seconds = Long.parseLong(milliseconds) / 1000; return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60); } catch (Exception ignored) { return "未知"; } }
    /**
     * Bits per second to kbps by integer division, e.g. 128000 gives 128 kbps; unparseable or null
     * input gives the unknown marker.
     */
    private static String bitrate(String value) { try { return (Long.parseLong(value) / 1000) + " kbps"; } catch (Exception ignored) { return "未知"; } }
    private static String orUnknown(String value) { return value == null || value.length() == 0 ? "未知" : value; }

    /**
     * Builds the result path in vip_tools from the base name plus suffix, deleting any existing
     * file of that name, so repeating a tool on the same file replaces its result.
     */
    private static File outFile(Context context, String fileName, String suffix) throws IOException {
        File directory = new File(context.getCacheDir(), "vip_tools");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建缓存目录");
        File output = new File(directory, base(fileName) + suffix);
        if (output.exists() && !output.delete()) throw new IOException("输出文件被占用，请稍后再试");
        return output;
    }
    /**
     * Strips the last extension, e.g. report.final.pdf becomes report.final; a leading-dot name
     * such as .bashrc is kept whole, and null or blank names use a fixed default.
     */
    private static String base(String fileName) {
        String name = fileName == null ? "文件" : fileName.trim();
        if (name.length() == 0) name = "文件";
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        return safe(name);
    }
    /**
     * Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
     * pipe, CR and LF with underscores, then cuts the result to 80 characters.
     */
    private static String safe(String value) { if (value == null) value = "file"; value = value.replaceAll("[\\\\/:*?\"<>|\r\n]", "_"); return value.length() > 80 ? value.substring(0, 80) : value; }
    /**
     * Streams the source into the output in 64 KiB blocks; both streams are closed even when
     * writing fails.
     */
    private static void copyFile(File source, File output) throws IOException { InputStream input = new BufferedInputStream(new FileInputStream(source), 65536); OutputStream stream = new BufferedOutputStream(new FileOutputStream(output), 65536); try { byte[] buffer = new byte[65536]; int count; while ((count = input.read(buffer)) > 0) stream.write(buffer, 0, count); stream.flush(); } finally { try { stream.close(); } catch (Exception ignored) {} try { input.close(); } catch (Exception ignored) {} } }
    /**
     * Only static tools are offered, so instances are not allowed.
     */
    private FileVipLocal() {}
}
