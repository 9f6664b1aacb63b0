/*
 * Writes a looping animated GIF to the given stream at a fixed size. start emits the header, the
 * fixed 256-entry palette and the loop extension once; each addFrame scales a bitmap, maps every
 * pixel to a color-cube index and writes those indexes as uncompressed 9-bit LZW codes in
 * sub-blocks; finish writes the trailer and flushes. addFrame and finish call start when needed,
 * so callers need only the constructor, frames and finish. The stream is never closed here.
 */
package com.mivator.pan;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 最小化 GIF 编码器：循环播放，每帧的像素索引直接以 9 位码写出，
 * 每 250 个像素插一次清除码。
 * 调色板固定为 6×6×6 色立方，其余表项补黑，颜色按色立方映射。
 */
public final class GifEncoder {

    private final OutputStream out;
    private int width, height, delayCs = 10;
    private int frameCount; private boolean started;

    public GifEncoder(OutputStream out, int width, int height, int delayMs) {
        this.out = out;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        // GIF delays are in hundredths of a second: 100 ms becomes 10, while 15 ms becomes 1 and
        // is raised to 2.
        this.delayCs = Math.max(2, delayMs / 10);
    }

    public void start() throws IOException {
        if (started) return; started = true;
        writeString("GIF89a");
        writeShort(width);
        writeShort(height);
        writeByte(0xF7); // 全局调色板存在，8 位，输出色数 = 256
        writeByte(0);    // 背景色索引
        writeByte(0);    // 像素宽高比 none
        // 256 色调色板：索引 0..215 是 6×6×6 色立方，216..255 补黑
        for (int r = 0; r < 6; r++) {
        for (int g = 0; g < 6; g++) {
        for (int b = 0; b < 6; b++) {
            writeByte(r * 51); writeByte(g * 51); writeByte(b * 51);
        }}}
        for (int i = 216; i < 256; i++) { writeByte(0); writeByte(0); writeByte(0); }
        // NETSCAPE2.0 循环扩展，无限循环播放
        writeByte(0x21); writeByte(0xFF); writeByte(11); writeString("NETSCAPE2.0");
        // Sub-block length 3, sub-block id 1, loop count 0 as a little-endian short meaning repeat
        // forever, then the block terminator.
        writeByte(3); writeByte(1); writeByte(0); writeByte(0); writeByte(0);
    }

    public void addFrame(Bitmap bitmap) throws IOException {
        if (!started) start(); if (bitmap == null) return;
        // 把每帧缩放到目标尺寸
        Bitmap scaled = (bitmap.getWidth() == width && bitmap.getHeight() == height)
                ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
        int w = width, h = height, n = w * h;
        int[] argb = new int[n]; scaled.getPixels(argb, 0, w, 0, 0, w, h);
        // Only the scaled copy is recycled; the caller's bitmap is left alone.
        if (scaled != bitmap) scaled.recycle();
        // 图形控制扩展
        writeByte(0x21); writeByte(0xF9); writeByte(4); writeByte(0);
        writeShort(delayCs); writeByte(0); writeByte(0);
        // 图像描述符
        writeByte(0x2C); writeShort(0); writeShort(0); writeShort(width); writeShort(height);
        writeByte(0);           // 无局部调色板
        writeByte(8);           // 最小 LZW 码长
        // 每个像素索引直接写成 9 位码，每 250 个插一次清除码，字典不会涨到需要 10 位
        ByteArrayOutputStream lzwData = new ByteArrayOutputStream();
        BitWriter bw = new BitWriter(lzwData);
        int clearCode = 256, endCode = 257, codeSize = 9;
        bw.write(clearCode, codeSize);
        int run = 0;
        for (int i = 0; i < n; i++) {
            bw.write(indexOf(argb[i]), codeSize);
            // After a clear, the decoder's table starts at 258 and grows by at most one entry per
            // code, so it stays below 258 + 250 = 508, under the 512 that would need 10-bit codes.
            if (++run >= 250) { bw.write(clearCode, codeSize); run = 0; }
        }
        bw.write(endCode, codeSize); bw.flush();
        byte[] comp = lzwData.toByteArray();
        // 按 ≤255 字节块输出
        for (int p = 0; p < comp.length; ) {
            int sz = Math.min(255, comp.length - p);
            writeByte(sz);
            for (int i = 0; i < sz; i++) writeByte(comp[p + i]);
            p += sz;
        }
        // A zero-length block ends this frame's image data.
        writeByte(0);
        frameCount++;
    }

    public void finish() throws IOException {
        if (!started) start();
        writeByte(0x3B); out.flush(); frameCount = 0;
    }

    /** 把颜色映射到 6×6×6 色立方的表项 */
    private int indexOf(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        // Example: (255, 128, 0) gives 5, 2, 0 and index 5·36 + 2·6 = 192, whose palette entry is
        // (255, 102, 0).
        int ri = Math.min(5, r / 51), gi = Math.min(5, g / 51), bi = Math.min(5, b / 51);
        return ri * 36 + gi * 6 + bi;
    }

    private void writeString(String s) throws IOException { for (int i = 0; i < s.length(); i++) writeByte(s.charAt(i)); }
    /**
     * GIF stores 16-bit values low byte first.
     */
    private void writeShort(int v) throws IOException { writeByte(v & 0xff); writeByte((v >> 8) & 0xff); }
    private void writeByte(int v) throws IOException { out.write(v & 0xff); }

    private static final class BitWriter {
        private final ByteArrayOutputStream out;
        private int accum, bits;
        BitWriter(ByteArrayOutputStream out) { this.out = out; }
        void write(int code, int size) {
            // Codes are packed least-significant bit first, as GIF requires; writing 256 in 9 bits
            // into an empty accumulator emits byte 0x00 and keeps one set bit pending.
            accum |= (code & ((1 << size) - 1)) << bits; bits += size;
            while (bits >= 8) { out.write(accum & 0xff); accum >>= 8; bits -= 8; }
        }
        /**
         * Pads the last partial byte with zero bits so no pending code bits are lost.
         */
        void flush() { if (bits > 0) { out.write(accum & 0xff); accum = 0; bits = 0; } }
    }
}
