/*
 * Downloads a task's URL into a file in the download directory, writing into a sibling .part file
 * first and renaming it only once the transfer is complete. download first probes the server with
 * a one-byte Range request to learn the total size and whether ranges are honoured. It returns
 * early when a complete file already exists, and discards a .part file whose .meta record (URL and
 * total) no longer matches. It then either splits the body into ranges that worker threads write
 * concurrently into a presized .part, or streams it over one connection with resume and retry.
 * Progress, totals and open connections are published on the shared TransferTask, whose canceled
 * flag the loops poll.
 */
package com.mivator.pan;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class DownloadEngine {
    public static final int DEFAULT_THREADS = 1;
    /**
     * Smallest probed total, 2 MiB, for which download considers splitting the transfer into
     * ranges.
     */
    private static final long MIN_MULTI_SIZE = 2L * 1024L * 1024L;
    /**
     * Target bytes per range when choosing the chunk count; for example, a 3 MiB file gives 3 MiB
     * / 512 KiB = 6 candidate chunks.
     */
    private static final long MIN_CHUNK = 512L * 1024L;
    /**
     * Read buffer size of 256 KiB, shared by the range workers and the single-stream path.
     */
    private static final int BUF = 256 * 1024;

    private DownloadEngine() {
    }

    public static int normalizeThreads(int requested) {
        //始终返回 1，请求的线程数不生效
        return 1;
    }

    /**
     * Throws IOException for a missing URL, an uncreatable directory or cancellation; on success
     * the returned file is also stored in task.file.
     */
    public static File download(Context ctx, TransferTask task, Api.StreamProgress cb) throws Exception {
        if (task == null || task.url == null || task.url.length() == 0) {
            throw new IOException("下载地址为空");
        }
        File finalFile = DownloadDir.fileFor(ctx, task.name, false);
        File tmp = new File(finalFile.getAbsolutePath() + ".part");
        File dir = finalFile.getParentFile();
        // The second exists check accepts a directory that appeared between the first check and
        // the failed mkdirs call.
        if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IOException("无法创建下载目录");
        }
        // task.conns collects open range connections, so it is emptied here; otherwise a failing
        // worker in this run would disconnect stale entries.
        task.conns.clear();
        int threads = normalizeThreads(task.threads);
        task.threads = 1;
        Probe probe = probe(task);
        if (task.canceled) {
            throw new IOException("已取消");
        }
        // A finished file whose length equals the probed total counts as already downloaded, and
        // progress is reported at 100%. With an unknown total of -1 this shortcut never applies.
        if (finalFile.exists() && probe.total > 0 && finalFile.length() == probe.total) {
            if (tmp.exists()) {
                tmp.delete();
            }
            partMeta(tmp).delete();
            task.done = probe.total;
            task.total = probe.total;
            task.file = finalFile;
            task.threads = 1;
            if (cb != null) {
                cb.onProgress(task, probe.total, probe.total);
            }
            return finalFile;
        }
        //校验续传是否匹配当前文件，不匹配丢弃重下
        if (tmp.exists() && !resumeCompatible(tmp, probe.total, task.url)) {
            tmp.delete();
            partMeta(tmp).delete();
        }
        //记录续传目标信息，下次续传时对比
        if (tmp.exists()) {
            // A kept .part has its meta rewritten, so the next run compares against this probe's
            // URL and total.
            writePartMeta(tmp, task.url, probe.total);
        }
        //大文件且服务器支持 Range 时才用多连接分段
        if (probe.total >= MIN_MULTI_SIZE && probe.range && threads > 1) {
            // For example, a 10 MiB total with 4 threads gives max(2, 20) = 20, and then min(4,
            // 20) = 4 chunks.
            int chunks = Math.min(threads, (int) Math.max(2, probe.total / MIN_CHUNK));
            try {
                File multiResult = multi(ctx, task, cb, finalFile, tmp, probe.total, chunks);
                if (multiResult != null) {
                    return multiResult;
                }
            } catch (NoRangeException rangeMiss) {
                //不支持分段时回退单线程，进度清零重下
                if (tmp.exists()) {
                    tmp.delete();
                }
                // Because the .part was deleted, the single-stream fallback below starts again
                // from byte 0.
                task.done = 0;
            } catch (Exception multiErr) {
                //分段失败：丢弃可能混有半段数据的 .part 后抛出
                if (tmp.exists()) {
                    tmp.delete();
                }
                throw multiErr;
            }
        }
        // Resume is only attempted when the probe got a 206 reply, because a server that ignores
        // Range would resend the whole body.
        return single(ctx, task, cb, finalFile, tmp, probe.total, probe.range);
    }

    /**
     * Requests only byte 0. A Range-capable server then answers 206 with a Content-Range such as
     * "bytes 0-0/12345", whose tail gives the total. A 200 reply means ranges are ignored, and
     * Content-Length (-1 when absent) becomes the total. Any other status throws "HTTP code",
     * which friendlyMessage recognises.
     */
    private static Probe probe(TransferTask task) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            Api.trustSelfSigned(conn);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("X-Token", App.token());
            // Identity encoding keeps the lengths and ranges counted in raw file bytes rather than
            // compressed bytes.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Range", "bytes=0-0");
            int code = conn.getResponseCode();
            long total = -1;
            boolean range = false;
            if (code == 206) {
                range = true;
                total = parseTotal(conn.getHeaderField("Content-Range"));
            } else if (code == 200) {
                total = conn.getContentLength();
            } else {
                throw new IOException("HTTP " + code);
            }
            // Reads the single body byte before closing; failures are ignored because only the
            // headers are needed.
            try {
                in = conn.getInputStream();
                if (in != null) {
                    in.read();
                }
            } catch (Exception ignored) {
            }
            return new Probe(total, range);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static long parseTotal(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0 || slash + 1 >= contentRange.length()) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Clamps the range count to between 2 and 6 and sizes each range by ceiling division. The
     * .part is presized to the total, so each worker can seek to and write its own region without
     * coordination. Worker bytes are summed in done; the first worker exception is kept, and
     * failed tells the other workers to stop.
     */
    private static File multi(Context ctx, TransferTask task, Api.StreamProgress cb, File finalFile, File tmp, long total, int chunks) throws Exception {
        int n = Math.max(2, Math.min(6, chunks));
        long per = (total + n - 1L) / n;
        AtomicLong done = new AtomicLong(0);
        AtomicLong lastTick = new AtomicLong(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        AtomicReference<Exception> firstErr = new AtomicReference<Exception>();
        List<Thread> threads = new ArrayList<Thread>();
        task.done = 0;
        task.total = total;
        task.threads = n;
        RandomAccessFile pre = new RandomAccessFile(tmp, "rw");
        try {
            pre.setLength(total);
        } finally {
            pre.close();
        }
        for (int i = 0; i < n; i++) {
            // Ranges past the end are skipped: for a total of 10 with 6 ranges, per is 2, giving
            // ranges 0-1 through 8-9, and range 5 starts at 10 > 9.
            final long start = i * per;
            final long end = Math.min(total - 1, start + per - 1);
            if (start > end) {
                continue;
            }
            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadSegment(task, tmp, start, end, total, done, lastTick, cb, failed);
                    } catch (Exception e) {
                        // Only the first error is kept. Disconnecting every registered connection
                        // makes blocked reads in the other workers fail at once. Those workers
                        // then see failed at their loop top and give up instead of retrying.
                        firstErr.compareAndSet(null, e);
                        failed.set(true);
                        synchronized (task.conns) {
                            for (HttpURLConnection c : task.conns) {
                                try {
                                    c.disconnect();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            };
            Thread t = new Thread(worker, "xy-chunk-" + i);
            // Daemon threads do not keep the JVM alive if the caller's thread ends while chunks
            // are still running.
            t.setDaemon(true);
            threads.add(t);
            t.start();
        }
        // Every worker is joined, even after an interrupt, so the checks below see final counters;
        // the interrupt flag is restored for the caller.
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (task.conns) {
            task.conns.clear();
        }
        // Cancellation is reported first, then the first worker error, and finally the byte count.
        // done only grows by bytes actually written, so a mismatch means some range came up short.
        if (task.canceled) {
            throw new IOException("已取消");
        }
        Exception err = firstErr.get();
        if (err != null) {
            throw err;
        }
        if (done.get() != total) {
            throw new IOException("下载不完整 " + done.get() + "/" + total);
        }
        task.done = total;
        if (cb != null) {
            cb.onProgress(task, total, total);
        }
        // An existing target is removed first, because File.renameTo does not reliably replace an
        // existing file.
        if (finalFile.exists() && !finalFile.delete()) {
            throw new IOException("目标文件被占用");
        }
        if (!tmp.renameTo(finalFile)) {
            throw new IOException("重命名失败");
        }
        task.file = finalFile;
        task.conn = null;
        partMeta(tmp).delete();
        return finalFile;
    }

    /**
     * Fetches bytes start..end into tmp at the same offsets, reconnecting from the current pos
     * after a failure so bytes already written are not fetched again. The fourth failure of a
     * segment is rethrown, after pauses of 240, 480 and 720 ms. A NoRangeException propagates at
     * once only while nothing of this segment has been written.
     */
    private static void downloadSegment(TransferTask task, File tmp, long start, long end, long total, AtomicLong done, AtomicLong lastTick, Api.StreamProgress cb, AtomicBoolean failed) throws Exception {
        long pos = start;
        int retry = 0;
        while (pos <= end) {
            if (task.canceled || failed.get()) {
                throw new IOException("已取消");
            }
            HttpURLConnection c = null;
            InputStream in = null;
            RandomAccessFile raf = null;
            try {
                long want = end - pos + 1;
                c = (HttpURLConnection) new URL(task.url).openConnection();
                // Registering the connection lets a failing sibling worker disconnect it to abort
                // this read.
                synchronized (task.conns) {
                    task.conns.add(c);
                }
                Api.trustSelfSigned(c);
                c.setConnectTimeout(15000);
                c.setReadTimeout(120000);
                c.setRequestProperty("X-Token", App.token());
                c.setRequestProperty("Accept-Encoding", "identity");
                c.setRequestProperty("Range", "bytes=" + pos + "-" + end);
                int code = c.getResponseCode();
                if (code != 206) {
                    throw new NoRangeException("HTTP " + code);
                }
                String cr = c.getHeaderField("Content-Range");
                // The reply must start exactly at pos; otherwise the bytes would land at the wrong
                // offsets in the .part file.
                if (cr == null || !cr.startsWith("bytes " + pos + "-")) {
                    throw new NoRangeException("Content-Range " + cr);
                }
                in = c.getInputStream();
                raf = new RandomAccessFile(tmp, "rw");
                raf.seek(pos);
                byte[] buf = new byte[BUF];
                long got = 0;
                while (got < want) {
                    int n = in.read(buf);
                    if (n <= 0) {
                        break;
                    }
                    if (task.canceled || failed.get()) {
                        throw new IOException("已取消");
                    }
                    // Clamping to the bytes still wanted stops an overlong body from overwriting
                    // the next segment's region.
                    int write = (int) Math.min(n, want - got);
                    raf.write(buf, 0, write);
                    got += write;
                    pos += write;
                    long nowDone = done.addAndGet(write);
                    // Several workers write task.done; the atomic done counter holds the true sum,
                    // and the last writer wins for the displayed value.
                    task.done = nowDone;
                    long now = System.currentTimeMillis();
                    long last = lastTick.get();
                    //多线程共享的节流：至少间隔 220ms 才回调一次进度
                    if (cb != null && now - last >= 220 && lastTick.compareAndSet(last, now)) {
                        cb.onProgress(task, nowDone, total);
                    }
                }
                // The stream ended before the range was filled; the retry below resumes from pos.
                if (got < want) {
                    throw new IOException("分段提前结束 " + (pos - start) + "/" + (end - start + 1));
                }
            } catch (Exception e) {
                if (task.canceled) {
                    throw new IOException("已取消");
                }
                //本段一开始就不支持 Range：直接向上让单线程接管
                if (e instanceof NoRangeException && pos == start) {
                    throw e;
                }
                retry++;
                if (retry >= 4) {
                    throw e;
                }
                try {
                    Thread.sleep(retry * 240L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("已取消");
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Exception ignored) {
                    }
                }
                if (c != null) {
                    try {
                        c.disconnect();
                    } catch (Exception ignored) {
                    }
                }
                // Removal follows the disconnect, so a sibling's abort loop never sees a
                // connection that has already been released.
                if (c != null) {
                    synchronized (task.conns) {
                        task.conns.remove(c);
                    }
                }
            }
        }
    }

    /**
     * Makes up to three singleOnce calls, pausing 300 ms and then 600 ms between them. Each retry
     * reuses the .part file, so with tryResume set a later attempt continues from its current
     * length. Any failure after cancellation is turned into the cancel message.
     */
    private static File single(Context ctx, TransferTask task, Api.StreamProgress cb, File finalFile, File tmp, long expect, boolean tryResume) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                return singleOnce(ctx, task, cb, finalFile, tmp, expect, tryResume);
            } catch (Exception e) {
                last = e;
                if (task.canceled) {
                    throw new IOException("已取消");
                }
                if (attempt >= 2) {
                    throw last;
                }
                try {
                    Thread.sleep(300L * (attempt + 1));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("已取消");
                }
            }
        }
        throw last != null ? last : new IOException("下载失败");
    }

    /**
     * Resumes from the .part length when tryResume is set. It restarts at zero when the .part
     * already reaches or exceeds the expected size, since the remaining Range would be empty. The
     * partial data is closed before the rename, and the meta file is deleted after it.
     */
    private static File singleOnce(Context ctx, TransferTask task, Api.StreamProgress cb, File finalFile, File tmp, long expect, boolean tryResume) throws Exception {
        task.threads = 1;
        // The meta is written before the request, so an interrupted run leaves a record that
        // resumeCompatible can check next time.
        if (expect > 0) {
            writePartMeta(tmp, task.url, expect);
        }
        long offset = 0;
        if (tryResume && tmp.exists()) {
            offset = tmp.length();
        }
        if (offset > 0 && expect > 0 && offset >= expect) {
            offset = 0;
        }
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile raf = null;
        boolean interrupted = false;
        try {
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            Api.trustSelfSigned(conn);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(180000);
            conn.setRequestProperty("X-Token", App.token());
            conn.setRequestProperty("Accept-Encoding", "identity");
            if (offset > 0 && tryResume) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            task.conn = conn;
            int code = conn.getResponseCode();
            if (code < 200 || code >= 400) {
                throw new IOException("HTTP " + code);
            }
            // A 200 reply to a Range request carries the whole file, so writing restarts at byte
            // 0, and setLength(0) below truncates the old data.
            if (offset > 0 && code != 206) {
                offset = 0;
            }
            // On a 206 reply, Content-Length counts only the remaining bytes: with an offset of
            // 4,000 and a Content-Length of 6,000 the total becomes 10,000. An unknown length
            // falls back to expect.
            long total = conn.getContentLength();
            if (offset > 0 && total > 0) {
                total += offset;
            }
            if (total <= 0) {
                total = expect;
            }
            task.done = offset;
            task.total = total > 0 ? total : 0;
            in = conn.getInputStream();
            raf = new RandomAccessFile(tmp, "rw");
            if (offset == 0) {
                raf.setLength(0);
            }
            raf.seek(offset);
            byte[] buf = new byte[BUF];
            int n;
            while (true) {
                n = in.read(buf);
                if (n <= 0) {
                    break;
                }
                // The chunk just read is dropped on cancellation; the file is closed before the
                // cancel exception is raised.
                if (task.canceled) {
                    interrupted = true;
                    break;
                }
                raf.write(buf, 0, n);
                task.done += n;
                if (cb != null) {
                    cb.onProgress(task, task.done, task.total);
                }
            }
            // Closing here, rather than in finally, releases the file before renameTo; nulling the
            // fields keeps finally from closing them twice.
            raf.close();
            raf = null;
            in.close();
            in = null;
            if (interrupted || task.canceled) {
                throw new IOException("已取消");
            }
            // Completeness is only checked against a known total; with an unknown total, whatever
            // arrived is accepted, and total is later set to done.
            if (task.total > 0 && task.done < task.total) {
                throw new IOException("下载不完整 " + task.done + "/" + task.total);
            }
            if (finalFile.exists() && !finalFile.delete()) {
                throw new IOException("目标文件被占用");
            }
            if (!tmp.renameTo(finalFile)) {
                throw new IOException("重命名失败");
            }
            if (task.total <= 0) {
                task.total = task.done;
            }
            task.file = finalFile;
            task.conn = null;
            partMeta(tmp).delete();
            return finalFile;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
            // task.conn is cleared only while it still refers to this attempt's connection.
            if (task.conn == conn) {
                task.conn = null;
            }
        }
    }

    /**
     * The meta file sits beside the part file as "<name>.part.meta".
     */
    private static File partMeta(File tmp) {
        return new File(tmp.getAbsolutePath() + ".meta");
    }

    //记录续传目标：URL + 总大小，换文件时不能瞎续传
    private static void writePartMeta(File tmp, String url, long total) {
        try {
            File meta = partMeta(tmp);
            try (FileOutputStream os = new FileOutputStream(meta, false)) {
                String line = (url == null ? "" : url) + "\n" + total + "\n";
                os.write(line.getBytes("UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rejects an empty .part, one longer than the expected total, a meta naming a different URL,
     * or a positive meta total that differs from a positive expected one. An unknown total on
     * either side skips that comparison, and any read error rejects. For example, a meta total of
     * 5,000 against a probe of 6,000 returns false.
     */
    private static boolean resumeCompatible(File tmp, long expect, String current) {
        try {
            if (!tmp.isFile() || tmp.length() <= 0) {
                return false;
            }
            if (expect > 0 && tmp.length() > expect) {
                return false;
            }
            File meta = partMeta(tmp);
            if (!meta.isFile() || meta.length() == 0) {
                //无 meta 时，大小未超即放行
                return true;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(meta), "UTF-8"));
            String url = reader.readLine();
            String totalStr = reader.readLine();
            reader.close();
            if (url == null || url.length() == 0 || !url.equals(current)) {
                return false;
            }
            long metaTotal = -1;
            try {
                metaTotal = Long.parseLong(totalStr == null ? "-1" : totalStr.trim());
            } catch (Exception ignored) {
            }
            if (metaTotal > 0 && expect > 0 && metaTotal != expect) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches lowercase substrings in priority order: the exact cancel text, incomplete-transfer
     * texts, network failures, "http NNN" statuses built by this class, and then file-system
     * errors. Otherwise it returns the raw message. A null message falls back to the class name,
     * so an EOFException without text matches "eof" and gets the network message.
     */
    public static String friendlyMessage(Throwable e) {
        if (e == null) {
            return "下载失败，请稍后重试";
        }
        String msg = e.getMessage();
        if (msg == null) {
            msg = e.getClass().getSimpleName();
        }
        String m = msg.toLowerCase();
        if (msg.equals("已取消")) {
            return "已取消";
        }
        if (m.contains("下载不完整") || m.contains("分段提前结束") || m.contains("分段不完整")) {
            return "下载中断 · 已自动重试，请检查网络后再试";
        }
        if (m.contains("software caused connection abort")
                || m.contains("connection reset") || m.contains("connection abort")
                || m.contains("broken pipe") || m.contains("network is unreachable")
                || m.contains("unable to resolve host")
                || m.contains("failed to connect")
                || m.contains("connect timed out")
                || m.contains("read timed out") || m.contains("socket timeout")
                || m.contains("timeout") || m.contains("eof")
                || m.contains("end of stream") || m.contains("connection closed")) {
            return "下载失败 · 网络中断，请检查网络后重试";
        }
        if (m.contains("http 401") || m.contains("http 403")) {
            return "登录状态已失效，请重新登录后下载";
        }
        if (m.contains("http 404")) {
            return "文件不存在或已被删除";
        }
        if (m.contains("http 416")) {
            return "文件已变化，请重新下载";
        }
        // Other statuses, such as "HTTP 500", keep the original text inside the message.
        if (m.startsWith("http ")) {
            return "服务器暂时无法下载（" + msg + "）";
        }
        if (m.contains("目标文件被占用")) {
            return "文件被其他应用占用，请关闭后重试";
        }
        if (m.contains("重命名失败")) {
            return "保存文件失败，请检查下载目录权限";
        }
        return msg.length() > 0 ? msg : "下载失败，请稍后重试";
    }

    /**
     * Marks a reply that did not honour the requested range, letting download fall back from
     * ranges to the single stream instead of failing.
     */
    private static class NoRangeException extends IOException {
        private static final long serialVersionUID = 1L;

        NoRangeException(String msg) {
            super(msg);
        }
    }

    /**
     * Result of probe: total is -1 when the size is unknown, and range is true only for a 206
     * reply.
     */
    private static class Probe {
        final long total;
        final boolean range;

        Probe(long total, boolean range) {
            this.total = total;
            this.range = range;
        }
    }
}
