/*
 * Runs a QR scanning screen whose whole UI is built in code: a camera preview sits under a dimming
 * overlay, a top bar and a hint label. Once the surface exists and camera permission is held, the
 * back camera streams preview frames. At most one frame every 420 ms is copied and decoded on a
 * worker thread. An image picked from the album is instead decoded with the multi-format reader.
 * On success either path beeps, stops the preview and opens a result dialog whose buttons restart
 * scanning. The flags decoding, decoded and lastDecode are shared between the frame callback,
 * worker threads and the dialog.
 */
package com.mivator.pan;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request codes that tell the permission callback and the album result apart from other
     * requests reaching this activity.
     */
    private static final int REQ_CAMERA = 91;
    private static final int REQ_ALBUM = 92;

    private SurfaceView surface;
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Start-up guesses only; startCamera overwrites both with the chosen preview size, and
     * onPreviewFrame reads the frame bytes with these dimensions, so they must match the running
     * preview.
     */
    private int previewW = 1280;
    private int previewH = 720;
    /**
     * True between surfaceCreated and surfaceDestroyed; startCamera and onResume refuse to open
     * the camera without it, because the preview needs the holder's surface.
     */
    private boolean surfaceReady = false;
    /**
     * Volatile because a worker thread clears it after a failed decode while the UI thread reads
     * it in onPreviewFrame.
     */
    private volatile boolean decoding = false;
    /**
     * Set after any successful decode so no further frames are processed while the result dialog
     * is up; cleared by resumeScan or a fresh startCamera.
     */
    private boolean decoded = false;
    /**
     * Elapsed-realtime stamp of the last frame handed to a worker, used for the 420 ms throttle.
     */
    private long lastDecode = 0;
    private ToneGenerator tone;
    private ScanOverlay overlay;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A0D14);

        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        holder = surface.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // FrameLayout draws children in the order added, so the overlay, and then the top bar and
        // hint, paint over the preview surface.
        overlay = new ScanOverlay(this);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(0x66000000);
        top.setPadding(dp(8), 0, dp(16), 0);

        TextView back = new TextView(this);
        back.setText("←");
        back.setTextSize(20);
        back.setTextColor(Color.WHITE);
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(56)));

        TextView title = new TextView(this);
        title.setText(getString(R.string.scan_title));
        title.setTextSize(17);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        title.setPadding(dp(4), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));

        TextView pick = new TextView(this);
        pick.setText("相册识别");
        pick.setTextSize(11);
        pick.setTypeface(null, Typeface.BOLD);
        pick.setTextColor(Color.WHITE);
        pick.setGravity(Gravity.CENTER);
        GradientDrawable pb = new GradientDrawable();
        pb.setColor(0x33FFFFFF);
        pb.setCornerRadius(dp(16));
        pick.setBackground(pb);
        pick.setPadding(dp(12), 0, dp(12), 0);
        pick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickAlbum(); }
        });
        top.addView(pick, new LinearLayout.LayoutParams(-2, dp(32)));

        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, dp(56));
        tp.gravity = Gravity.TOP;
        root.addView(top, tp);

        TextView tip = new TextView(this);
        tip.setText("对准二维码自动识别，也可以点右上角从相册选图");
        tip.setTextSize(12);
        tip.setTextColor(Color.WHITE);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(dp(18), dp(9), dp(18), dp(9));
        GradientDrawable tb = new GradientDrawable();
        tb.setColor(0x99000000);
        tb.setCornerRadius(dp(22));
        tip.setBackground(tb);
        FrameLayout.LayoutParams tpp = new FrameLayout.LayoutParams(-2, -2);
        tpp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        tpp.bottomMargin = dp(32);
        root.addView(tip, tpp);

        setContentView(root);
        getWindow().setStatusBarColor(0xFF0A0D14);
        // Created eagerly here; beep recreates it if it is null.
        tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
    }

    /**
     * Launches a chooser for any openable image, and the pick returns through onActivityResult
     * with REQ_ALBUM. If no app can handle the intent, the exception is caught and a toast is
     * shown instead.
     */
    private void pickAlbum() {
        Intent t = new Intent(Intent.ACTION_GET_CONTENT);
        t.setType("image/*");
        t.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(t, "选择二维码图片"), REQ_ALBUM);
        } catch (Exception e) {
            Toast.makeText(this, "没有可用的相册", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes the picked image on a new thread so file reading and decoding stay off the UI
     * thread, then posts the outcome back to the UI thread.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_ALBUM && res == RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            new Thread(new Runnable() {
                public void run() {
                    String text = null;
                    try {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // A bounds-only pass reads the image size without allocating pixels. The
                        // stream is then reopened below, because this pass has consumed it.
                        bounds.inJustDecodeBounds = true;
                        InputStream in = getContentResolver().openInputStream(uri);
                        BitmapFactory.decodeStream(in, null, bounds);
                        if (in != null) in.close();
                        int max = Math.max(bounds.outWidth, bounds.outHeight);
                        int sample = 1;
                        while (max / sample > 1800) sample *= 2;
                        BitmapFactory.Options real = new BitmapFactory.Options();
                        real.inSampleSize = Math.max(1, sample);
                        real.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        in = getContentResolver().openInputStream(uri);
                        Bitmap bm = BitmapFactory.decodeStream(in, null, real);
                        if (in != null) in.close();
                        if (bm != null) {
                            int w = bm.getWidth();
                            int h = bm.getHeight();
                            int[] pixels = new int[w * h];
                            bm.getPixels(pixels, 0, w, 0, 0, w, h);
                            Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
                            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                            // MultiFormatReader tries every supported barcode format with
                            // TRY_HARDER, not only QR. When nothing is found it throws, which
                            // lands in the catch below with text still null.
                            Result r = new MultiFormatReader().decode(
                                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                                    hints);
                            if (r != null) text = r.getText();
                            bm.recycle();
                        }
                    } catch (Exception ignored) {
                    }
                    final String done = text;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The activity may already be finishing when the worker completes, so
                            // no toast or dialog is shown then.
                            if (isFinishing()) return;
                            if (done == null || done.length() == 0) {
                                Toast.makeText(ScanActivity.this, "图片里没有识别到二维码，换一张清晰图片试试", Toast.LENGTH_SHORT).show();
                            } else {
                                // Blocks camera frames from starting a competing decode while this
                                // result is shown.
                                decoded = true;
                                beep();
                                try { if (camera != null) camera.stopPreview(); } catch (Exception ignored) {}
                                showResult(done);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Acts only if the surface survived the pause. Otherwise surfaceCreated will open the camera
     * when the surface comes back, so the camera is never opened twice.
     */
    @Override protected void onResume() {
        super.onResume();
        if (surfaceReady && Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCamera();
        } else if (surfaceReady) {
            startCamera();
        }
    }

    /**
     * Below API 23, permissions are granted at install, so the check passes unconditionally there.
     */
    private boolean hasPermission() {
        return Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCamera() {
        if (Build.VERSION.SDK_INT >= 23) requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAMERA);
    }

    /**
     * Only one permission is requested, so only the first grant entry is checked. A denial closes
     * the screen because scanning cannot work without the camera.
     */
    @Override public void onRequestPermissionsResult(int req, String[] per, int[] grant) {
        super.onRequestPermissionsResult(req, per, grant);
        if (req == REQ_CAMERA) {
            if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) startCamera();
            else { Toast.makeText(this, "没有相机权限，无法扫一扫", Toast.LENGTH_SHORT).show(); finish(); }
        }
    }

    /**
     * The earliest point the preview can be attached, so the camera opens here, or permission is
     * requested and the grant callback opens it.
     */
    @Override public void surfaceCreated(SurfaceHolder h) {
        surfaceReady = true;
        if (hasPermission()) startCamera(); else requestCamera();
    }

    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
    /**
     * The preview target is gone, so the camera is released. onResume or the next surfaceCreated
     * reopens it.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) { surfaceReady = false; releaseCamera(); }

    /**
     * Returns early if a camera is already open or there is no surface, which makes repeated calls
     * from onResume, surfaceCreated and the permission callback harmless. It prefers the first
     * back-facing camera and otherwise uses id 0.
     */
    private void startCamera() {
        if (camera != null || !surfaceReady) return;
        try {
            int id = 0;
            if (Camera.getNumberOfCameras() > 1) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = i; break; }
                }
            }
            camera = Camera.open(id);
            Camera.Parameters p = camera.getParameters();
            Camera.Size size = chooseSize(p.getSupportedPreviewSizes());
            // Keeps previewW/previewH in step with what is actually set, since frame parsing
            // depends on them.
            if (size != null) { previewW = size.width; previewH = size.height; p.setPreviewSize(previewW, previewH); }
            List<String> fm = p.getSupportedFocusModes();
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(p);
            // Rotates only the on-screen preview for portrait; the bytes passed to onPreviewFrame
            // keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // The callback is attached after the preview starts, and the flags are reset so a
            // reopened camera begins scanning immediately.
            camera.setPreviewCallback(this);
            decoding = false;
            decoded = false;
        } catch (Exception e) {
            releaseCamera();
            Toast.makeText(this, "相机打开失败，请检查权限或重启 APP", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Among sizes no larger than 1280x960, picks the aspect ratio closest to 16:9, keeping the
     * earlier size on ties. For example 1280x720 (difference 0) beats 960x720 (1.333 vs 1.778,
     * difference 0.444). If none fit, the first listed size is used. An empty list throws from
     * get(0), which startCamera's catch handles.
     */
    private Camera.Size chooseSize(List<Camera.Size> sizes) {
        if (sizes == null) return null;
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            if (s.width <= 1280 && s.height <= 960) {
                if (best == null) best = s;
                else if (Math.abs(s.width * 1.0 / s.height - 16.0 / 9.0) < Math.abs(best.width * 1.0 / best.height - 16.0 / 9.0)) best = s;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    /**
     * The callback is cleared first so no frame arrives during teardown. Each step is guarded so
     * one failure still lets the rest run, and camera is nulled so startCamera can open it again.
     */
    private void releaseCamera() {
        if (camera != null) {
            try { camera.setPreviewCallback(null); } catch (Exception ignored) {}
            try { camera.stopPreview(); } catch (Exception ignored) {}
            try { camera.release(); } catch (Exception ignored) {}
            camera = null;
        }
    }

    /**
     * Drops frames while a decode is running, after a success, or within 420 ms of the last
     * attempt, so at most one worker thread exists at a time.
     */
    @Override public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoding || decoded) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastDecode < 420) return;
        lastDecode = now;
        decoding = true;
        // The worker decodes its own copy, independent of the array the camera handed to this
        // callback.
        final byte[] frame = new byte[data.length];
        System.arraycopy(data, 0, frame, 0, data.length);
        // Dimensions are captured now so a later size change cannot mismatch this frame's bytes.
        final int width = previewW;
        final int height = previewH;
        new Thread(new Runnable() {
            public void run() {
                Result result = null;
                try {
                    // Reads the full frame, not the overlay square, using the first width*height
                    // bytes as luminance. This matches the Y plane at the start of the camera's
                    // default NV21 preview format.
                    PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
                    BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(src));
                    Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
                    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                    // Unlike the album path, only QR codes are tried here.
                    result = new QRCodeReader().decode(bb, hints);
                } catch (Exception e) {
                    result = null;
                }
                if (result != null && result.getText() != null && result.getText().length() != 0) {
                    final String text = result.getText();
                    // On success decoding stays true and decoded is set on the UI thread, so
                    // frames remain blocked until resumeScan clears both.
                    runOnUiThread(new Runnable() { public void run() {
                        if (isFinishing()) return;
                        decoded = true;
                        beep();
                        try { if (ScanActivity.this.camera != null) ScanActivity.this.camera.stopPreview(); } catch (Exception ignored) {}
                        showResult(text);
                    }});
                } else decoding = false;
            }
        }).start();
    }

    /**
     * Plays a 160 ms beep, creating the tone generator if it is missing. Audio errors are
     * swallowed so a failed beep never blocks the result.
     */
    private void beep() {
        try { if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70); tone.startTone(ToneGenerator.TONE_PROP_BEEP, 160); } catch (Exception ignored) {}
    }

    private void showResult(final String text) {
        boolean url = text.startsWith("http://") || text.startsWith("https://");
        GlassDialog.Builder b = new GlassDialog.Builder(ScanActivity.this).setTitle("扫描结果").setMessage(text);
        if (url) {
            b.setPositiveButton("浏览器打开", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text))); } catch (Exception e) { Toast.makeText(ScanActivity.this, "没有可打开的应用", Toast.LENGTH_SHORT).show(); }
                resumeScan();
            }});
            b.setNeutralButton("复制内容", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { copy(text); resumeScan(); }});
            b.setNegativeButton("继续扫描", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { resumeScan(); }});
        } else {
            b.setPositiveButton("复制内容", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { copy(text); resumeScan(); }});
            b.setNegativeButton("继续扫描", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { resumeScan(); }});
        }
        b.show();
    }

    /**
     * Puts the text on the clipboard as plain text labelled "scan" and confirms with a toast.
     */
    private void copy(String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("scan", text));
        Toast.makeText(this, "内容已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * Resetting lastDecode to 0 lets the very next frame be decoded without waiting. If the camera
     * was released meanwhile, only the flags change and startCamera restarts it later.
     */
    private void resumeScan() {
        decoded = false;
        decoding = false;
        lastDecode = 0;
        try { if (camera != null) camera.startPreview(); } catch (Exception ignored) {}
    }

    /**
     * The camera is released on every pause so it is free while the screen is hidden; onResume or
     * surfaceCreated reopen it.
     */
    @Override protected void onPause() { super.onPause(); releaseCamera(); }
    @Override protected void onDestroy() { super.onDestroy(); if (tone != null) { try { tone.release(); } catch (Exception ignored) {} tone = null; } }

    /**
     * Converts dp to pixels with rounding: 22 dp at density 1.5 gives 33 + 0.5, truncated to 33.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Purely visual: it dims everything outside a centred square, draws corner brackets and sweeps
     * a line. Decoding ignores the square and uses the whole frame.
     */
    private static class ScanOverlay extends View {
        private final Paint dim = new Paint();
        private final Paint line = new Paint();
        private final Paint corner = new Paint();
        private final Rect frame = new Rect();
        /**
         * Cleared on detach to stop the self-scheduling redraw loop in onDraw.
         */
        private boolean alive = true;

        ScanOverlay(Context context) {
            super(context);
            dim.setColor(0x66000000);
            corner.setColor(0xFF6EA8FF);
            corner.setStyle(Paint.Style.STROKE);
            corner.setStrokeWidth(dp(2.5f));
            corner.setAntiAlias(true);
            line.setColor(0x996EA8FF);
            line.setAntiAlias(true);
        }

        private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

        /**
         * The square is 66% of the shorter side, centred. For 1080x2200: side = 1080*66/100 = 712,
         * x = (1080-712)/2 = 184, y = (2200-712)/2 = 744.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            int side = Math.min(w, h) * 66 / 100;
            int x = (w - side) / 2;
            int y = (h - side) / 2;
            frame.set(x, y, x + side, y + side);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // Before the first size change the frame is empty, so nothing is drawn.
            if (frame.width() <= 0) return;
            int w = getWidth();
            int h = getHeight();
            // Four non-overlapping rectangles (above, below, left and right of the square) dim the
            // area outside it without darkening the inside.
            c.drawRect(0, 0, w, frame.top, dim);
            c.drawRect(0, frame.bottom, w, h, dim);
            c.drawRect(0, frame.top, frame.left, frame.bottom, dim);
            c.drawRect(frame.right, frame.top, w, frame.bottom, dim);
            // Two strokes of 22 dp per corner form each L-shaped bracket.
            int len = dp(22);
            c.drawLine(frame.left, frame.top, frame.left + len, frame.top, corner);
            c.drawLine(frame.left, frame.top, frame.left, frame.top + len, corner);
            c.drawLine(frame.right, frame.top, frame.right - len, frame.top, corner);
            c.drawLine(frame.right, frame.top, frame.right, frame.top + len, corner);
            c.drawLine(frame.left, frame.bottom, frame.left + len, frame.bottom, corner);
            c.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - len, corner);
            c.drawLine(frame.right, frame.bottom, frame.right - len, frame.bottom, corner);
            c.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - len, corner);
            // t is the fraction of a 2200 ms cycle, so the line moves from top to bottom and then
            // jumps back to the top.
            float t = (SystemClock.elapsedRealtime() % 2200) / 2200f;
            float y = frame.top + frame.height() * t;
            c.drawRect(frame.left + dp(2), y, frame.right - dp(2), y + dp(2), line);
            // Requests the next frame about 16 ms later, roughly 60 fps, for as long as the view
            // is attached.
            if (alive) postInvalidateDelayed(16);
        }

        /**
         * The flag is cleared first so a pending onDraw stops posting further invalidations.
         */
        @Override protected void onDetachedFromWindow() { alive = false; super.onDetachedFromWindow(); }
    }
}
