/*
 * Static media helpers working on local files. videoToGif samples evenly spaced frames with
 * MediaMetadataRetriever, scales them and feeds them to GifEncoder. audioTrim copies the
 * compressed samples of the first audio track within a time range into an MP4 through MediaMuxer,
 * without decoding. Both methods delete the output file on any exception, rethrow it, and release
 * their native resources in finally.
 */
package com.mivator.pan;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class MediaLab {

    private MediaLab() {}

    public static File videoToGif(File in, File out, int clipSeconds, int fps, int maxSide) throws Exception {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        GifEncoder enc = null;
        FileOutputStream fos = null;
        try {
            mmr.setDataSource(in.getAbsolutePath());
            long dur = 0L;
            try {
                String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (d != null) dur = Long.parseLong(d);
            } catch (Exception ignored) {}
            // The clip is the shorter of clipSeconds and the video length. When the length is
            // unreadable (0), clipSeconds is used as is.
            long clipMs = Math.min(clipSeconds * 1000L, dur > 0L ? dur : clipSeconds * 1000L);
            // The delay is at least 50ms, so fps above 20 is capped: fps 10 gives 100ms, and fps
            // 30 gives 33, raised to 50.
            int delay = Math.max(50, 1000 / Math.max(1, fps));
            // At most 120 frames. Example: a 5000ms clip at 100ms delay gives 50 frames.
            int frames = (int) Math.min(120, clipMs / delay);
            if (frames < 1) frames = 1;
            Bitmap first = mmr.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (first == null) throw new IOException("视频没有可读取的画面");
            int w = first.getWidth(), h = first.getHeight();
            // The scale never enlarges, and both sides are forced even. 1280x720 with maxSide 500
            // gives a scale of 0.390625, so 500x281, trimmed to 500x280.
            float scale = Math.min(1f, (float) maxSide / Math.max(w, h));
            int outW = Math.max(2, (int) (w * scale));
            int outH = Math.max(2, (int) (h * scale));
            if (outW % 2 != 0) outW--;
            if (outH % 2 != 0) outH--;
            fos = new FileOutputStream(out);
            enc = new GifEncoder(fos, outW, outH, delay);
            enc.start();
            Bitmap f = Bitmap.createScaledBitmap(first, outW, outH, true);
            // createScaledBitmap can return the source itself when the size is unchanged, so the
            // source is recycled only when a new bitmap was made.
            if (f != first) first.recycle();
            enc.addFrame(f);
            f.recycle();
            // Frame i is taken at i*delay ms. With a 100ms delay, i=3 reads 300ms, passed as
            // 300000µs.
            for (int i = 1; i < frames; i++) {
                // Times are in microseconds. OPTION_CLOSEST decodes the frame at that time rather
                // than snapping to a keyframe. Unreadable frames are skipped, so the GIF may hold
                // fewer frames.
                Bitmap b = mmr.getFrameAtTime((long) i * delay * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                if (b == null) continue;
                Bitmap sc = Bitmap.createScaledBitmap(b, outW, outH, true);
                if (sc != b) b.recycle();
                enc.addFrame(sc);
                sc.recycle();
            }
            enc.finish();
            // Clearing enc after a successful finish keeps the finally block from finishing the
            // encoder a second time.
            enc = null;
            return out;
        } catch (Exception e) {
            // A partly written GIF is removed before the error is passed on to the caller.
            if (out.exists()) out.delete();
            throw e;
        } finally {
            try { if (enc != null) enc.finish(); } catch (Exception ignored) {}
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * A negative startMs is clamped to 0, and endMs of 0 or less means the end of the file. Only
     * the first track whose MIME type starts with "audio/" is used.
     */
    public static File audioTrim(File in, long startMs, long endMs, File out) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer mux = null;
        try {
            ex.setDataSource(in.getAbsolutePath());
            int track = -1;
            MediaFormat fmt = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; fmt = f; break; }
            }
            if (track < 0 || fmt == null) throw new IOException("这个文件没有音轨");
            long startUs = Math.max(0L, startMs) * 1000L;
            long endUs = endMs > 0L ? endMs * 1000L : Long.MAX_VALUE;
            if (endUs <= startUs) throw new IOException("结束时间必须大于开始时间");
            ex.selectTrack(track);
            // The seek can land on a sync sample before the start, which is why earlier samples
            // are skipped in the loop.
            ex.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mux = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int dst = mux.addTrack(fmt);
            mux.start();
            ByteBuffer buf = ByteBuffer.allocate(512 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean any = false;
            long off = -1L;
            while (true) {
                int size = ex.readSampleData(buf, 0);
                if (size < 0) break;
                long t = ex.getSampleTime();
                if (t < 0L) break;
                if (t < startUs) { ex.advance(); continue; }
                if (t > endUs) break;
                // Timestamps are rebased to the first kept sample. With a start of 2000ms and a
                // first kept sample at 2003000µs, that sample is written at 0.
                if (off < 0L) off = t;
                info.set(0, size, t - off, ex.getSampleFlags());
                mux.writeSampleData(dst, buf, info);
                any = true;
                ex.advance();
            }
            // The muxer is stopped before the emptiness check. A trim with no samples then throws,
            // and the catch deletes the output.
            mux.stop();
            if (!any) throw new IOException("裁剪区间内没有音频数据");
            return out;
        } catch (Exception e) {
            if (out.exists()) out.delete();
            throw e;
        } finally {
            try { if (mux != null) mux.release(); } catch (Exception ignored) {}
            try { ex.release(); } catch (Exception ignored) {}
        }
    }
}
