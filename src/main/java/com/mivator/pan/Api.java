/*
 * Sends form-encoded API calls and multipart uploads to the server's api.php endpoint and turns
 * API responses and failures into a JSONObject with an "ok" flag. A plain call runs call → request
 * → postOnce → read. request retries once over https when an http base throws, and postOnce
 * follows redirects itself by re-deriving the base. Uploads come in three forms: one multipart
 * body, sequential 8 MiB chunks over one input stream, or parallel 4 MiB chunks on a thread pool
 * followed by a finish request. All three report progress through a shared TransferTask and an
 * optional StreamProgress, and they poll task.canceled between buffers. Successful JSON can be
 * cached per user and action in Db, and helpers cover the storage permission, background downloads
 * and raw GETs.
 */
package com.mivator.pan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class Api {

    /**
     * Builds the URL for an action from the current base. The action is appended without escaping,
     * so it must already be query-safe.
     */
    public static String url(String action) {
        return App.baseUrl() + "api.php?action=" + action;
    }

    private static String resolvedBase = null;

    /**
     * Reads the base again on every call, so a base switched by request or postOnce applies to the
     * next request.
     */
    public static String resolveBase() {
        return App.baseUrl();
    }

    /**
     * Builds a deterministic cache key. The pairs go into a TreeMap, so argument order does not
     * matter, a repeated key keeps its last value, nulls become "" and a trailing unpaired element
     * is ignored. Example: for user "u1", cacheKey("list", "page","2","folder","5") gives
     * "u:u1|list|{folder=5, page=2}".
     */
    public static String cacheKey(String action, String... kv) {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = kv[i] == null ? "" : kv[i];
            String v = kv[i + 1] == null ? "" : kv[i + 1];
            sorted.put(k, v);
        }
        // 缓存 key 带上用户名，按账号区分
        String user = App.prefs().getString("username", "");
        // The username prefix keeps one account from reading another account's cached results on
        // the same device.
        return "u:" + user + "|" + action + "|" + sorted.toString();
    }

    /**
     * Returns null when nothing is stored under the key, when the stored text is empty, or when it
     * no longer parses as JSON.
     */
    public static JSONObject cached(String action, String... kv) {
        String cached = Db.get(cacheKey(action, kv));
        if (cached == null || cached.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(cached);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores only responses with "ok" true, so a failure never replaces a good cached copy.
     * Storage errors are swallowed because caching here is best effort.
     */
    public static void remember(String action, JSONObject json, String... kv) {
        if (json != null && json.optBoolean("ok")) {
            try {
                Db.put(cacheKey(action, kv), json.toString());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * When ApiCrypto.ensure() returns true, the pairs are sent as a JSON object encrypted into one
     * "data" field, and enc is set to "1" so postOnce adds the X-Enc and X-Session headers.
     * Otherwise they are sent as a plain urlencoded form. Any exception while building the body is
     * turned into an error JSON by err instead of being thrown.
     */
    public static JSONObject call(String action, String... kv) {
        try {
            String base = resolveBase();
            JSONObject params = new JSONObject();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                // In the JSON form a repeated key overwrites the earlier value and a null value
                // becomes "".
                params.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
            }
            String enc = null;
            byte[] body;
            if (ApiCrypto.ensure()) {
                enc = "1";
                body = ("data=" + URLEncoder.encode(ApiCrypto.encryptParams(params), "UTF-8"))
                        .getBytes("UTF-8");
            } else {
                // In the plain form a key repeated in kv is sent twice, unlike in the JSON form.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i + 1 < kv.length; i += 2) {
                    if (sb.length() > 0) sb.append('&');
                    sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=');
                    String v = kv[i + 1] == null ? "" : kv[i + 1];
                    sb.append(URLEncoder.encode(v, "UTF-8"));
                }
                body = sb.toString().getBytes("UTF-8");
            }
            // 先走主线，不通时由 request 换协议重试
            return request(base, action, body, 0, enc);
        } catch (Exception e) {
            return err(e);
        }
    }

    /**
     * Tries the given base once. If that throws at top level (depth 0) and the base is http, it
     * retries the https form at depth 1 and saves that base through App.setBaseUrl, so later calls
     * use it directly. If there is no alternate, or the alternate also fails, the returned error
     * is built from the first exception.
     */
    private static JSONObject request(String base, String action, byte[] body, int depth, String enc) {
        try {
            return postOnce(base, action, body, depth, enc);
        } catch (Exception primaryError) {
            // Redirected and fallback attempts arrive with depth of 1 or more and never switch
            // scheme again, which keeps the recursion short.
            if (depth == 0) {
                String alt = alternateScheme(base);
                if (alt != null) {
                    try {
                        JSONObject r = postOnce(alt, action, body, depth + 1, enc);
                        App.setBaseUrl(alt);
                        resolvedBase = alt;
                        return r;
                    } catch (Exception ignored) {
                    }
                }
            }
            return err(primaryError);
        }
    }

    /**
     * Performs one POST. Failures to connect or write are thrown to request. HTTP error statuses
     * are not thrown: read turns them into JSON. The base is saved only after a response body is
     * read, so a base that only redirected is never stored.
     */
    private static JSONObject postOnce(String base, String action, byte[] body, int depth, String enc) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(base + "api.php?action=" + action);
            conn = (HttpURLConnection) url.openConnection();
            trustSelfSigned(conn);
            // Automatic redirects are off. Following them here re-posts the same body to the new
            // base instead of letting the connection issue its own follow-up request.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            // 连接超时：主线 5s、备用线 4s
            conn.setConnectTimeout(depth == 0 ? 5000 : 4000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("X-Token", App.token());
            if (enc != null) {
                conn.setRequestProperty("X-Enc", enc);
                conn.setRequestProperty("X-Session", ApiCrypto.sessionHeader());
            }
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();

            int code = conn.getResponseCode();
            // For a 3xx with a Location header, the target is resolved against the request URL,
            // cut down to its api.php base by baseOf, and requested again through request with
            // depth+1. Because of depth < 2, a redirect arriving at depth 2, or one without a
            // Location, is read as a normal response with that status.
            if (code == 301 || code == 302 || code == 307 || code == 308) {
                String location = conn.getHeaderField("Location");
                if (location != null && depth < 2) {
                    String next = baseOf(new URL(url, location));
                    // Disconnects before recursing. The finally block disconnects again, and its
                    // try/catch tolerates the second call.
                    conn.disconnect();
                    return request(next, action, body, depth + 1, enc);
                }
            }
            JSONObject r = read(conn, code);
            App.setBaseUrl(base);
            return r;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static String alternateScheme(String base) {
        int i = base.indexOf("://");
        if (i < 0) return null;
        String scheme = base.substring(0, i).toLowerCase();
        String rest = base.substring(i + 3);
        if ("http".equals(scheme)) return "https://" + rest;
        return null;
    }

    private static String baseOf(URL url) throws Exception {
        String path = url.getPath();
        int at = path.lastIndexOf("/api.php");
        if (at < 0) throw new IOException("重定向地址不是 api.php");
        return url.getProtocol() + "://" + url.getAuthority() + path.substring(0, at + 1);
    }

    /**
     * done and total are byte counts, and task may be null. The parallel upload calls it from
     * several worker threads.
     */
    public interface StreamProgress {
        void onProgress(TransferTask task, long done, long total);
    }

    /**
     * Same single-request upload with no task, so there is no progress and no cancellation.
     */
    public static JSONObject upload(String action, Uri uri, String... kv) {
        return uploadWithProgress(action, uri, null, null, kv);
    }

    /**
     * Streams one multipart request holding the fields and the whole file. When
     * ApiCrypto.encryptMeta returns a non-null string, the fields travel only in the X-Enc-Data
     * header and no plain field parts are written. Progress here counts the multipart framing as
     * well as the file bytes. Every failure, including cancellation, returns err's JSON with
     * "canceled" taken from the task.
     */
    public static JSONObject uploadWithProgress(String action, Uri uri, TransferTask task,
                                                StreamProgress cb, String... kv) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream os = null;
        try {
            String base = resolveBase();
            String boundary = "----xy" + UUID.randomUUID().toString();
            String name = Formats.nameOf(App.app(), uri);
            long fileLen = Formats.sizeOf(App.app(), uri);
            StringBuilder head = new StringBuilder();
            JSONObject metaJson = new JSONObject();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                metaJson.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
            }
            String enc = ApiCrypto.encryptMeta(metaJson);
            if (enc == null) {
                for (int i = 0; i + 1 < kv.length; i += 2) {
                    head.append("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n")
                            .append(kv[i + 1] == null ? "" : kv[i + 1]).append("\r\n");
                }
            }
            // Replaces backslash, double quote, CR and LF so the name cannot end the quoted
            // filename value or start a new header line.
            String safeName = name.replace("\\", "_").replace("\"", "'")
                    .replace("\r", "_").replace("\n", "_");
            String tail = "\r\n--" + boundary + "--\r\n";

            byte[] headBytes = head.toString().getBytes("UTF-8");
            byte[] fileHead = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + safeName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            byte[] tailBytes = tail.getBytes("UTF-8");
            // Counts all framing bytes. Example: with encrypted fields (empty head) and a
            // 1000-byte file, total = fileHead.length + tailBytes.length + 1000.
            long known = headBytes.length + fileHead.length + tailBytes.length;
            // When the size is unknown (0 or less), total stays 0, fixed-length mode is skipped
            // and callbacks receive total 0.
            long total = fileLen > 0 ? (known + fileLen) : 0;
            long done = 0;

            URL u = new URL(base + "api.php?action=" + action);
            conn = (HttpURLConnection) u.openConnection();
            trustSelfSigned(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(180000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("X-Token", App.token());
            if (enc != null) {
                conn.setRequestProperty("X-Enc", "meta");
                conn.setRequestProperty("X-Session", ApiCrypto.sessionHeader());
                conn.setRequestProperty("X-Enc-Data", enc);
            }
            if (total > 0) {
                // Fixed-length mode requires exactly total bytes to be written. If the stream
                // yields a different count than sizeOf reported, the write or close throws.
                conn.setFixedLengthStreamingMode(total);
            }
            if (task != null) {
                // Publishing the connection lets code that holds the task reach the live request.
                // finally clears it only if it still points to this connection.
                task.conn = conn;
                task.total = total;
                task.done = 0;
            }
            os = conn.getOutputStream();

            os.write(headBytes);
            os.write(fileHead);
            // done jumps to known, which already includes the tail that has not been sent yet, so
            // after the last file byte done equals total exactly.
            done = known;
            if (cb != null) {
                cb.onProgress(task, done, total);
            }
            if (task != null) {
                task.done = done;
            }
            in = App.app().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("无法读取文件");
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Cancellation is checked once per 8 KiB buffer. The throw reaches the catch,
                // which reports canceled true.
                if (task != null && task.canceled) {
                    throw new IOException("已取消");
                }
                os.write(buf, 0, n);
                if (task != null) {
                    task.done += n;
                }
                if (cb != null) {
                    // Without a task the callback receives done as 0 every time, so only total
                    // carries meaning.
                    cb.onProgress(task, task == null ? 0 : task.done, total);
                }
            }
            // The input is closed and set to null before the tail is written, so finally does not
            // close it a second time.
            try {
                in.close();
            } catch (Exception ignored) {
            }
            in = null;
            os.write(tailBytes);
            os.close();
            os = null;
            // The response is read only after the whole body is sent. read also handles error
            // statuses.
            return read(conn);
        } catch (Exception e) {
            JSONObject err = err(e);
            try {
                err.put("canceled", task != null && task.canceled);
            } catch (Exception ignored) {
            }
            return err;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (task != null && task.conn == conn) {
                task.conn = null;
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Sends the file to file_chunk in 8 MiB chunks, one request per chunk, all read in order from
     * a single stream opened once. Every chunk carries upload_id, chunk_index, chunk_total, size,
     * name and folder_id, either encrypted into X-Enc-Data or as plain parts. The method returns
     * the first response whose "ok" is not true, or else the last chunk's response. When the size
     * is unknown it falls back to one file_upload request.
     */
    public static JSONObject uploadChunked(Uri uri, TransferTask task, StreamProgress cb, int folderId) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream os = null;
        try {
            String base = resolveBase();
            String name = Formats.nameOf(App.app(), uri);
            long fileLen = Formats.sizeOf(App.app(), uri);
            if (fileLen <= 0) {
                return uploadWithProgress("file_upload", uri, task, cb, "folder_id", String.valueOf(folderId));
            }
            final long chunkSize = 8L * 1024 * 1024;
            // Ceiling division: a 20 MiB file gives (20 + 8 - 1) / 8 = 3 chunks of 8, 8 and 4 MiB.
            int total = (int) ((fileLen + chunkSize - 1) / chunkSize);
            // One id is shared by every chunk of this upload. With the dashes removed it is 32 hex
            // characters.
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            if (task != null) {
                task.total = fileLen;
                task.done = 0;
            }
            in = App.app().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("无法读取文件");
            }
            JSONObject last = null;
            for (int index = 0; index < total; index++) {
                if (task != null && task.canceled) {
                    throw new IOException("已取消");
                }
                // chunkSize is a long, so the offset is computed in long and does not overflow
                // past 2 GiB.
                long start = index * chunkSize;
                // Only the last chunk can be short. For 20 MiB, index 2 starts at 16 MiB and has a
                // length of 4 MiB.
                int len = (int) Math.min(chunkSize, fileLen - start);
                String boundary = "----xy" + UUID.randomUUID().toString();
                StringBuilder head = new StringBuilder();
                JSONObject metaJson = new JSONObject();
                metaJson.put("upload_id", uploadId);
                metaJson.put("chunk_index", String.valueOf(index));
                metaJson.put("chunk_total", String.valueOf(total));
                metaJson.put("size", String.valueOf(fileLen));
                metaJson.put("name", name);
                metaJson.put("folder_id", String.valueOf(folderId));
                String enc = ApiCrypto.encryptMeta(metaJson);
                if (enc == null) {
                    appendField(head, boundary, "upload_id", uploadId);
                    appendField(head, boundary, "chunk_index", String.valueOf(index));
                    appendField(head, boundary, "chunk_total", String.valueOf(total));
                    appendField(head, boundary, "size", String.valueOf(fileLen));
                    appendField(head, boundary, "name", name);
                    appendField(head, boundary, "folder_id", String.valueOf(folderId));
                }
                String fileHead = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"chunk\"; filename=\"chunk.bin\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n";
                String tail = "\r\n--" + boundary + "--\r\n";
                byte[] headBytes = head.toString().getBytes("UTF-8");
                byte[] fileHeadBytes = fileHead.getBytes("UTF-8");
                byte[] tailBytes = tail.getBytes("UTF-8");
                // The exact request size: the field parts, the chunk part header, the chunk bytes
                // and the closing boundary.
                long total_len = headBytes.length + fileHeadBytes.length + len + tailBytes.length;
                URL u = new URL(base + "api.php?action=file_chunk");
                conn = (HttpURLConnection) u.openConnection();
                trustSelfSigned(conn);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(180000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setRequestProperty("X-Token", App.token());
                if (enc != null) {
                    conn.setRequestProperty("X-Enc", "meta");
                    conn.setRequestProperty("X-Session", ApiCrypto.sessionHeader());
                    conn.setRequestProperty("X-Enc-Data", enc);
                }
                // Each chunk's size is known in advance, so fixed-length streaming applies, and
                // exactly total_len bytes must be written.
                conn.setFixedLengthStreamingMode(total_len);
                if (task != null) {
                    task.conn = conn;
                }
                os = conn.getOutputStream();
                os.write(headBytes);
                os.write(fileHeadBytes);
                int remaining = len;
                byte[] buf = new byte[8192];
                int n;
                while (remaining > 0) {
                    if (task != null && task.canceled) {
                        throw new IOException("已取消");
                    }
                    // Never reads past the chunk's remaining bytes, so the shared stream is left
                    // exactly at the start of the next chunk.
                    n = in.read(buf, 0, Math.min(buf.length, remaining));
                    // End of stream before the chunk is full means the file is shorter than the
                    // reported size, so the upload stops.
                    if (n <= 0) {
                        throw new IOException("文件读取中断");
                    }
                    os.write(buf, 0, n);
                    remaining -= n;
                    if (task != null) {
                        // Progress here is the absolute file offset without framing, and the
                        // callback's total is fileLen, unlike in uploadWithProgress.
                        task.done = start + (len - remaining);
                    }
                    if (cb != null) {
                        cb.onProgress(task, task == null ? 0 : task.done, fileLen);
                    }
                }
                os.write(tailBytes);
                try {
                    os.close();
                } catch (Exception ignored) {
                }
                os = null;
                // The connection is detached from the task once its body is sent, before the
                // response is awaited.
                if (task != null && task.conn == conn) {
                    task.conn = null;
                }
                last = read(conn);
                // Stops at the first chunk the server does not accept with ok true and returns
                // that response as it is.
                if (!last.optBoolean("ok")) {
                    return last;
                }
            }
            if (task != null) {
                task.done = fileLen;
            }
            // For any positive fileLen the loop runs at least once, so last is set unless an early
            // return or exception happened.
            return last == null ? err(new IOException("上传未完成")) : last;
        } catch (Exception e) {
            JSONObject err = err(e);
            try {
                err.put("canceled", task != null && task.canceled);
            } catch (Exception ignored) {
            }
            return err;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            if (task != null && task.conn == conn) {
                task.conn = null;
            }
        }
    }

    /**
     * Uses the Uri's own display name.
     */
    public static JSONObject uploadChunkedVip(Uri uri, TransferTask task, StreamProgress cb, int folderId) {
        return uploadChunkedVip(uri, task, cb, folderId, null);
    }

    /**
     * Uses the "upload" transfer node when App returns a non-empty one, and the normal base
     * otherwise. When the size is unknown, the data is first copied to a cache file to learn its
     * length, and the method recurses on that file under the original name. When the size is
     * known, the file is split into 4 MiB chunks. Each chunk is sent by uploadVipChunk on a fixed
     * thread pool with up to three attempts. The method then waits for every chunk and returns a
     * canceled error, the first failure, or the result of uploadVipFinish.
     */
    private static JSONObject uploadChunkedVip(Uri uri, TransferTask task, StreamProgress cb, int folderId,
                                               String preferredName) {
        try {
            String base = App.transferNode("upload");
            if (base.length() <= 0) {
                base = resolveBase();
            }
            // preferredName keeps the original display name when this method is re-entered with
            // the temporary file, which has its own generated name.
            String name = preferredName != null ? preferredName : Formats.nameOf(App.app(), uri);
            long fileLen = Formats.sizeOf(App.app(), uri);
            if (fileLen <= 0) {
                // 大小未知时先复制到缓存文件再上传
                File pending = new File(App.app().getCacheDir(),
                        "xy_pending_" + UUID.randomUUID().toString().replace("-", "") + ".bin");
                try {
                    if (task != null) {
                        task.total = 0;
                        task.done = 0;
                    }
                    // The copy reports no progress: the task stays at total 0 and done 0 until the
                    // copy finishes.
                    long copied = copyUriToFile(uri, pending, task);
                    if (copied <= 0) {
                        throw new IOException("无法读取文件或文件为空");
                    }
                    if (task != null) {
                        task.total = copied;
                        task.done = 0;
                    }
                    // finally deletes the temporary file only after the nested upload returns,
                    // whether it succeeded or failed.
                    return uploadChunkedVip(Uri.fromFile(pending), task, cb, folderId, name);
                } finally {
                    try {
                        pending.delete();
                    } catch (Exception ignored) {
                    }
                }
            }
            final long chunkSize = 4L * 1024 * 1024;
            // Example: a 10 MiB file gives 3 chunks of 4, 4 and 2 MiB.
            int total = (int) ((fileLen + chunkSize - 1) / chunkSize);
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            // Clamps the thread count to between 1 and the number of chunks. A 3-chunk file with 8
            // configured threads uses 3, and a setting of 0 or less uses 1.
            int threads = Math.max(1, Math.min(App.vipUploadThreads(), total));
            if (task != null) {
                task.total = fileLen;
                task.done = 0;
                task.threads = threads;
            }
            // File bytes sent, shared by all workers. uploadVipChunk subtracts a chunk's bytes
            // again when it fails, so a retry does not count them twice.
            final AtomicLong done = new AtomicLong(0);
            final String finalBase = base;
            // Holds only the first failed chunk's result, set through compareAndSet.
            final AtomicReference<JSONObject> uploadFailure = new AtomicReference<JSONObject>();
            // One count per chunk. Each worker counts down in finally, even after a failure or
            // cancellation, so await returns once every chunk task has ended.
            final CountDownLatch latch = new CountDownLatch(total);
            ExecutorService pool = Executors.newFixedThreadPool(threads);
            for (int index = 0; index < total; index++) {
                final int finalIndex = index;
                final long start = index * chunkSize;
                final int len = (int) Math.min(chunkSize, fileLen - start);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject r = null;
                        Exception last = null;
                        try {
                            // 只在抛出异常时重试，最多 3 次
                            for (int attempt = 1; attempt <= 3; attempt++) {
                                if (task != null && task.canceled) {
                                    break;
                                }
                                try {
                                    // A response with ok false is a result, not an exception, so
                                    // it leaves the loop without a retry.
                                    r = uploadVipChunk(finalBase, uri, uploadId, finalIndex, total, fileLen,
                                            name, folderId, start, len, task, cb, done);
                                    break;
                                } catch (Exception e) {
                                    last = e;
                                }
                                if (task != null && task.canceled) {
                                    break;
                                }
                                if (attempt < 3) {
                                    try {
                                        // Waits 300 ms before the second attempt and 600 ms before
                                        // the third.
                                        Thread.sleep(300L * attempt);
                                    } catch (InterruptedException interrupted) {
                                        // An interrupt during the wait ends the retries, and the
                                        // chunk is recorded as failed from the last exception.
                                        break;
                                    }
                                }
                            }
                            // If cancellation stopped the loop before any attempt, both r and last
                            // are null and the generic upload-failed error is used.
                            if (r == null || !r.optBoolean("ok")) {
                                if (r == null) {
                                    r = err(last != null ? last : new IOException("上传失败"));
                                }
                                try {
                                    r.put("canceled", task != null && task.canceled);
                                } catch (Exception ignored) {
                                }
                                // The other chunks keep uploading after a failure. Only the first
                                // failure is kept for the caller.
                                uploadFailure.compareAndSet(null, r);
                            }
                        } finally {
                            latch.countDown();
                        }
                    }
                });
            }
            try {
                // An interrupt ends the wait early. shutdownNow then interrupts any workers still
                // running.
                latch.await();
            } catch (InterruptedException ignored) {
            }
            pool.shutdownNow();
            // Cancellation takes priority over any recorded chunk failure.
            if (task != null && task.canceled) {
                JSONObject canceled = err(new IOException("已取消"));
                try {
                    canceled.put("canceled", true);
                } catch (Exception ignored) {
                }
                return canceled;
            }
            JSONObject uploadFail = uploadFailure.get();
            if (uploadFail != null) {
                return uploadFail;
            }
            // Reached only when every chunk returned ok true. The finish request goes to the same
            // base the chunks used.
            JSONObject finish = uploadVipFinish(base, uploadId, total, fileLen, name, folderId, task);
            if (finish.optBoolean("ok") && task != null) {
                task.done = fileLen;
            }
            return finish;
        } catch (Exception e) {
            JSONObject err = err(e);
            try {
                err.put("canceled", task != null && task.canceled);
            } catch (Exception ignored) {
            }
            return err;
        }
    }

    /**
     * Copies the Uri's stream into out through 256 KiB buffers and returns the number of bytes
     * copied, which is 0 for an empty source. Cancellation is checked once per buffer. On failure
     * a partial file is left behind for the caller to delete.
     */
    private static long copyUriToFile(Uri uri, File out, TransferTask task) throws IOException {
        InputStream in = null;
        OutputStream os = null;
        try {
            in = App.app().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("无法读取文件");
            }
            os = new BufferedOutputStream(new FileOutputStream(out), 256 * 1024);
            byte[] buf = new byte[1024 * 256];
            int n;
            long done = 0;
            while ((n = in.read(buf)) > 0) {
                if (task != null && task.canceled) {
                    throw new IOException("已取消");
                }
                os.write(buf, 0, n);
                done += n;
            }
            os.flush();
            return done;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            try {
                if (os != null) os.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends one chunk over its own connection and its own input stream, so parallel workers never
     * share a read position. It marks the request with "parallel" = "1". It adds the bytes it
     * sends to the shared done counter and subtracts them again on an ok-false response or an
     * exception. Exceptions are thrown again so the worker's retry loop can see them.
     */
    private static JSONObject uploadVipChunk(String base, Uri uri, String uploadId, int index, int total,
                                             long fileLen, String name, int folderId, long start, int len,
                                             TransferTask task, StreamProgress cb, AtomicLong done) throws Exception {
        String boundary = "----xy" + UUID.randomUUID().toString();
        StringBuilder head = new StringBuilder();
        JSONObject metaJson = new JSONObject();
        metaJson.put("upload_id", uploadId);
        metaJson.put("chunk_index", String.valueOf(index));
        metaJson.put("chunk_total", String.valueOf(total));
        metaJson.put("size", String.valueOf(fileLen));
        metaJson.put("name", name);
        metaJson.put("folder_id", String.valueOf(folderId));
        metaJson.put("parallel", "1");
        String enc = ApiCrypto.encryptMeta(metaJson);
        if (enc == null) {
            appendField(head, boundary, "upload_id", uploadId);
            appendField(head, boundary, "chunk_index", String.valueOf(index));
            appendField(head, boundary, "chunk_total", String.valueOf(total));
            appendField(head, boundary, "size", String.valueOf(fileLen));
            appendField(head, boundary, "name", name);
            appendField(head, boundary, "folder_id", String.valueOf(folderId));
            appendField(head, boundary, "parallel", "1");
        }
        String fileHead = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"chunk\"; filename=\"chunk.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        String tail = "\r\n--" + boundary + "--\r\n";
        byte[] headBytes = head.toString().getBytes("UTF-8");
        byte[] fileHeadBytes = fileHead.getBytes("UTF-8");
        byte[] tailBytes = tail.getBytes("UTF-8");
        long total_len = headBytes.length + fileHeadBytes.length + len + tailBytes.length;
        HttpURLConnection conn = null;
        InputStream in = null;
        ParcelFileDescriptor pfd = null;
        long sent = 0;
        try {
            URL u = new URL(base + "api.php?action=file_chunk");
            conn = (HttpURLConnection) u.openConnection();
            trustSelfSigned(conn);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(180000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("X-Token", App.token());
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Connection", "keep-alive");
            if (enc != null) {
                conn.setRequestProperty("X-Enc", "meta");
                conn.setRequestProperty("X-Session", ApiCrypto.sessionHeader());
                conn.setRequestProperty("X-Enc-Data", enc);
            }
            conn.setFixedLengthStreamingMode(total_len);
            if (task != null) {
                task.conn = conn;
                // task.conns holds every in-flight chunk connection until finally removes it.
                // task.conn keeps only the latest, because the workers overwrite it.
                task.conns.add(conn);
            }
            OutputStream os = conn.getOutputStream();
            os.write(headBytes);
            os.write(fileHeadBytes);
            try {
                // Not every Uri gives a file descriptor. A failure here leaves pfd null, and the
                // stream path is used instead.
                pfd = App.app().getContentResolver().openFileDescriptor(uri, "r");
            } catch (Exception ignored) {
            }
            // 优先用文件描述符直接定位到分片起点，不行再跳读
            if (pfd != null) {
                FileInputStream fin = new FileInputStream(pfd.getFileDescriptor());
                try {
                    // Seeks straight to the chunk start. If the descriptor cannot seek, position
                    // throws, both handles are closed, and the stream path below is used.
                    fin.getChannel().position(start);
                    in = new BufferedInputStream(fin, 65536);
                } catch (Exception positionFailed) {
                    try {
                        fin.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        pfd.close();
                    } catch (Exception ignored) {
                    }
                    pfd = null;
                }
            }
            if (in == null) {
                in = App.app().getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("无法读取文件");
                }
                // Reaches the chunk start by skipping. For chunk index 2 of 4 MiB chunks, 8 MiB
                // are skipped.
                skipFully(in, start);
            }
            byte[] buf = new byte[65536];
            int remaining = len;
            int n;
            while (remaining > 0) {
                if (task != null && task.canceled) {
                    throw new IOException("已取消");
                }
                n = in.read(buf, 0, Math.min(buf.length, remaining));
                if (n <= 0) {
                    throw new IOException("文件读取中断");
                }
                os.write(buf, 0, n);
                remaining -= n;
                sent += n;
                // addAndGet returns the combined progress of all workers, so callbacks can arrive
                // from several threads and are not in order.
                long cur = done.addAndGet(n);
                if (cb != null) {
                    cb.onProgress(task, cur, fileLen);
                }
            }
            os.write(tailBytes);
            os.close();
            JSONObject result = read(conn);
            if (!result.optBoolean("ok")) {
                // Removes this chunk's bytes from progress when the server rejects it.
                done.addAndGet(-sent);
            }
            return result;
        } catch (Exception e) {
            done.addAndGet(-sent);
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
            // Thrown again after undoing progress and disconnecting, so the worker's loop can
            // retry the chunk.
            throw e;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            try {
                if (pfd != null) pfd.close();
            } catch (Exception ignored) {
            }
            if (task != null) {
                task.conns.remove(conn);
                if (task.conn == conn) {
                    task.conn = null;
                }
            }
        }
    }

    /**
     * Asks file_chunk_finish to assemble the upload, sending the id, chunk count, size, name and
     * folder with no file part. With encrypted meta, the body is only the closing boundary line.
     */
    private static JSONObject uploadVipFinish(String base, String uploadId, int total, long fileLen, String name,
                                              int folderId, TransferTask task) throws Exception {
        String boundary = "----xy" + UUID.randomUUID().toString();
        StringBuilder head = new StringBuilder();
        JSONObject metaJson = new JSONObject();
        metaJson.put("upload_id", uploadId);
        metaJson.put("chunk_total", String.valueOf(total));
        metaJson.put("size", String.valueOf(fileLen));
        metaJson.put("name", name);
        metaJson.put("folder_id", String.valueOf(folderId));
        String enc = ApiCrypto.encryptMeta(metaJson);
        if (enc == null) {
            appendField(head, boundary, "upload_id", uploadId);
            appendField(head, boundary, "chunk_total", String.valueOf(total));
            appendField(head, boundary, "size", String.valueOf(fileLen));
            appendField(head, boundary, "name", name);
            appendField(head, boundary, "folder_id", String.valueOf(folderId));
        }
        // No leading CRLF is needed: no file part comes before it, and each field part already
        // ends with CRLF.
        String tail = "--" + boundary + "--\r\n";
        byte[] headBytes = head.toString().getBytes("UTF-8");
        byte[] tailBytes = tail.getBytes("UTF-8");
        int total_len = headBytes.length + tailBytes.length;
        URL u = new URL(base + "api.php?action=file_chunk_finish");
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        trustSelfSigned(conn);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(180000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setRequestProperty("X-Token", App.token());
        if (enc != null) {
            conn.setRequestProperty("X-Enc", "meta");
            conn.setRequestProperty("X-Session", ApiCrypto.sessionHeader());
            conn.setRequestProperty("X-Enc-Data", enc);
        }
        conn.setFixedLengthStreamingMode(total_len);
        OutputStream os = conn.getOutputStream();
        os.write(headBytes);
        os.write(tailBytes);
        os.close();
        return read(conn);
    }

    /**
     * skip may return 0 before the end of the stream. A single read() then tells end of stream
     * (throw) apart from a stalled skip (advance one byte). Example: skip returns 0 with data
     * left, one byte is read, and bytes drops by 1.
     */
    private static void skipFully(InputStream in, long bytes) throws IOException {
        while (bytes > 0) {
            long n = in.skip(bytes);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new IOException("文件读取中断");
                }
                n = 1;
            }
            bytes -= n;
        }
    }

    /**
     * Appends one plain text part. A null value becomes empty. Neither the key nor the value is
     * escaped.
     */
    private static void appendField(StringBuilder sb, String boundary, String key, String value) {
        sb.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
                .append(value == null ? "" : value).append("\r\n");
    }

    public static boolean hasStorage(Context c) {
        return Perms.hasStorage(c);
    }

    /**
     * On API 23 and above, when storage is not granted, asks for WRITE_EXTERNAL_STORAGE through
     * reflection with request code 1001. Any error is swallowed, which means no prompt is shown.
     */
    public static void requestStorage(Activity a) {
        try {
            if (Build.VERSION.SDK_INT >= 23 && !hasStorage(a)) {
                Activity.class.getMethod("requestPermissions", String[].class, int.class)
                        .invoke(a, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            }
        } catch (Exception ignored) {
        }
    }

    public interface DownloadCallback {
        void onDone(String msg, File file);
    }

    /**
     * Downloads url in a new thread into "<target>.part" and then renames it onto target, so
     * target never holds partial content. The callback runs on that background thread, with a null
     * file on failure. Characters not allowed in file names become "_", and a blank name gets a
     * timestamp name.
     */
    public static void downloadFile(final Context ctx, final String url, String name, final DownloadCallback cb) {
        String safe = name == null || name.trim().length() == 0
                ? "file_" + System.currentTimeMillis() : name.replaceAll("[\\\\/:*?\"<>|\r\n]", "_");
        final File target = DownloadDir.fileFor(ctx, safe, false);
        new Thread(new Runnable() {
            public void run() {
                String msg;
                File result = null;
                File part = new File(target.getAbsolutePath() + ".part");
                try {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    trustSelfSigned(conn);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(120000);
                    conn.setRequestProperty("X-Token", App.token());
                    int code = conn.getResponseCode();
                    // Any status outside 200–399 counts as a failure.
                    if (code < 200 || code >= 400) {
                        throw new IOException("HTTP " + code);
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream os = new FileOutputStream(part);
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                    os.close();
                    in.close();
                    // An existing target is deleted first so the rename does not meet an existing
                    // file.
                    if (target.exists() && !target.delete()) {
                        throw new IOException("target busy");
                    }
                    if (!part.renameTo(target)) {
                        throw new IOException("rename failed");
                    }
                    result = target;
                    msg = "下载完成：" + target.getAbsolutePath();
                } catch (Exception e) {
                    // The partial .part file is removed on failure. The message shows only the
                    // exception's class name.
                    if (part.exists()) {
                        part.delete();
                    }
                    msg = "下载失败：" + e.getClass().getSimpleName();
                }
                if (cb != null) {
                    cb.onDone(msg, result);
                }
            }
        }).start();
    }

    /**
     * Delegates to DownloadEngine, passing through its result and exceptions.
     */
    public static File downloadToFile(Context ctx, TransferTask task, StreamProgress cb) throws Exception {
        return DownloadEngine.download(ctx, task, cb);
    }

    /**
     * GETs a URL and returns the body bytes for a status below 400. It returns null for an error
     * status, where the error body is read and discarded, and for any exception.
     */
    public static byte[] httpGet(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            trustSelfSigned(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("X-Token", App.token());
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (in != null && (n = in.read(buf)) > 0) {
                buffer.write(buf, 0, n);
            }
            if (in != null) {
                in.close();
            }
            return code < 400 ? buffer.toByteArray() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Every connection opened in this class passes through here before use, which keeps TLS
     * handling for the connection in TlsCompat.apply.
     */
    public static void trustSelfSigned(HttpURLConnection conn) {
        TlsCompat.apply(conn);
    }

    /**
     * For file_download, uses the "download" transfer node when one is set. Other actions use the
     * main base. id is appended without encoding.
     */
    public static String fileUrl(String action, String id) {
        String override = "file_download".equals(action) ? App.transferNode("download") : "";
        String base = override.length() != 0 ? override : App.baseUrl();
        return base + "api.php?action=" + action + "&id=" + id;
    }

    /**
     * Always uses the main base and never a transfer node.
     */
    public static String lobbyUrl(String action, String id) {
        return url(action) + "&id=" + id;
    }

    /**
     * getResponseCode blocks until the status line arrives, after the whole request body was
     * written.
     */
    private static JSONObject read(HttpURLConnection conn) throws Exception {
        return read(conn, conn.getResponseCode());
    }

    /**
     * Reads the whole body from the error stream for a status of 400 or above, unzips gzip,
     * decodes UTF-8 and passes the JSON through ApiCrypto.decryptResponse. A null stream gives an
     * empty body. An empty, non-JSON or undecryptable body is logged and replaced with ok false
     * and a message that includes the status, so callers always receive a JSONObject.
     */
    private static JSONObject read(HttpURLConnection conn, int code) throws Exception {
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // 响应为 gzip 压缩时先解压再读
        String ce = conn.getHeaderField("Content-Encoding");
        // postOnce sets Accept-Encoding itself, so HttpURLConnection does not unzip the body, and
        // a gzip body must be unwrapped here.
        if (in != null && ce != null && ce.toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while (in != null && (n = in.read(buf)) > 0) {
            buffer.write(buf, 0, n);
        }
        if (in != null) {
            in.close();
        }
        String raw = buffer.toString("UTF-8");
        try {
            return ApiCrypto.decryptResponse(new JSONObject(raw));
        } catch (Exception e) {
            CrashLogs.logError("Api", "服务器返回无法解析（HTTP " + code + "）", e);
            JSONObject bad = new JSONObject();
            bad.put("ok", false);
            bad.put("msg", "服务器返回异常(" + code + ")");
            return bad;
        }
    }

    /**
     * Maps the exception's class name to a readable message. UnknownHostException gets the
     * cannot-find-server message, names containing "Timeout" (such as SocketTimeoutException) get
     * the timeout message, and SSL or certificate errors get the HTTPS/HTTP message. Everything
     * else, including the plain IOExceptions raised for cancellation, gets the generic message,
     * which is why callers check "canceled" separately. The result always has ok false.
     */
    private static JSONObject err(Exception e) {
        JSONObject o = new JSONObject();
        try {
            // 把技术异常翻译成用户看得懂的话，不把英文堆栈甩给用户；常见类型指路
            String c = e.getClass().getSimpleName();
            String msg;
            if (c.contains("UnknownHost")) {
                msg = "找不到服务器，请检查网络";
            } else if (c.contains("Timeout")) {
                msg = "连接超时，请检查网络后重试";
            } else if (c.contains("SSL") || c.contains("Cert")) {
                msg = "HTTPS 与 HTTP 都连不上，请检查域名和站点证书";
            } else {
                msg = "网络连接失败，请重试";
            }
            o.put("ok", false);
            o.put("msg", msg);
        } catch (Exception ignored) {
        }
        return o;
    }
}
