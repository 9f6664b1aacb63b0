/*
 * Sets up and uses a per-process AES-256-GCM session key for API traffic. ensure fetches the
 * server's RSA public key with an unencrypted GET, generates a random key, and keeps both the key
 * and its RSA-wrapped base64 form. encryptParams and encryptMeta seal request fields with that
 * key, and decryptResponse opens responses marked enc=1. All state is static and shared, so
 * callers need true from ensure before encryptParams or sessionHeader are useful. One failed
 * handshake disables encryption for the rest of the process.
 */
package com.mivator.pan;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 请求/响应加密器（Android 侧）。
 *
 * 工作流程（调用 ensure()）：
 * 1) GET ?action=crypto_key → 拿到服务端 RSA 公钥
 * 2) 本端随机生成 32 字节 AES-256 密钥（一次会话唯一）
 * 3) RSA / PKCS1 用公钥封装，base64 → sessionHeader()
 * 4) 之后的请求字段打包成 JSON，AES-256-GCM 加密后发出。
 * 5) 服务端响应体是 {"enc":1,"data":"<b64>"}，本端用同一密钥解密得到
 *    真正的 {ok,code,msg,data}。
 *
 * 密钥仅在内存中，app 进程被杀即丢弃，下次启动重新协商。
 */
public final class ApiCrypto {

    private ApiCrypto() {}

    private static final Object LOCK = new Object();
    private static String sessionHeader;     // RSA 包裹后的会话密钥（base64）
    private static byte[] sessionKey;        // 本会话内的 AES 密钥
    private static boolean ready = false;
    /**
     * Once set, ensure and encryptMeta return at once without any network access.
     */
    private static boolean everFailed = false;  // 握手失败后不再重试

    /**
     * 确保协商完成。失败时不抛错，只返回 false，之后也不再尝试。
     */
    public static boolean ensure() {
        // Unlocked fast path, and the check is repeated under LOCK so two threads arriving
        // together perform the handshake only once.
        if (ready) return true;
        if (everFailed) return false;
        synchronized (LOCK) {
            if (ready) return true;
            try {
                JSONObject ck = plainGet("crypto_key");
                if (!ck.optBoolean("ok")) {
                    everFailed = true;
                    return false;
                }
                JSONObject data = ck.optJSONObject("data");
                String pub = data == null ? "" : data.optString("public", "");
                // A key text shorter than 100 characters is treated as no key and ends the
                // handshake as a failure.
                if (pub.length() < 100) {
                    everFailed = true;
                    return false;
                }
                // Strips the PEM armour and all whitespace so only the base64 DER of an X.509
                // public key remains.
                String pemBody = pub.replace("-----BEGIN PUBLIC KEY-----", "")
                        .replace("-----END PUBLIC KEY-----", "")
                        .replaceAll("\\s", "");
                byte[] der = Base64.decode(pemBody, Base64.DEFAULT);
                X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PublicKey pk = kf.generatePublic(spec);

                // 32 random bytes form the AES-256 session key.
                byte[] key = new byte[32];
                new SecureRandom().nextBytes(key);

                Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                wrap.init(Cipher.ENCRYPT_MODE, pk);
                // RSA with PKCS#1 v1.5 padding encrypts the 32-byte key, so only the holder of the
                // matching private key can recover it from sessionHeader.
                byte[] wrapped = wrap.doFinal(key);
                sessionHeader = Base64.encodeToString(wrapped, Base64.NO_WRAP);
                sessionKey = key;
                // Set only after sessionKey and sessionHeader are both assigned.
                ready = true;
                return true;
            } catch (Exception e) {
                CrashLogs.logError("ApiCrypto", "动态加密握手失败", e);
                everFailed = true;
                return false;
            }
        }
    }

    /**
     * Null until ensure has succeeded.
     */
    public static String sessionHeader() { return sessionHeader; }

    /** 将参数中的字段打包成 {key:value,…,_ts:…,_n:…} 再加密。 */
    public static String encryptParams(JSONObject params) throws Exception {
        // Copies the caller's fields into a fresh object and adds _ts (Unix seconds) and _n (16
        // random bytes as 32 hex characters), so two encryptions of the same fields differ; it
        // uses sessionKey, so ensure must have succeeded first.
        JSONObject payload = new JSONObject();
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            String k = it.next();
            payload.put(k, params.opt(k));
        }
        payload.put("_ts", System.currentTimeMillis() / 1000L);
        payload.put("_n", randomHex(16));
        return encrypt(payload.toString(), sessionKey);
    }

    /**
     * 加密上传用的字段；协商失败或出错时返回 null。
     */
    public static String encryptMeta(JSONObject multipartMeta) {
        try {
            // The handshake is attempted here if needed, so an upload can be the first caller.
            if (!ensure()) return null;
            return encryptParams(multipartMeta);
        } catch (Exception e) {
            CrashLogs.logError("ApiCrypto", "上传字段加密失败", e);
            return null;
        }
    }

    /**
     * Java 的 "AES/GCM/NoPadding" 算出来的是 ciphertext || tag 连在一起，
     * 这里重新拆成 nonce(12) || tag(16) || ciphertext 再 base64。
     */
    private static String encrypt(String plain, byte[] key) throws Exception {
        // Each message gets a fresh random 12-byte nonce, because GCM must not reuse a nonce with
        // the same key.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);

        Cipher g = Cipher.getInstance("AES/GCM/NoPadding");
        g.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        byte[] joined = g.doFinal(plain.getBytes("UTF-8"));

        // With the 16-byte tag, a 50-byte plaintext gives 66 joined bytes, a ctLen of 50 and 78
        // bytes in out before base64.
        int ctLen = joined.length - 16;
        byte[] out = new byte[12 + 16 + ctLen];
        System.arraycopy(nonce, 0, out, 0, 12);
        System.arraycopy(joined, joined.length - 16, out, 12, 16); // tag
        System.arraycopy(joined, 0, out, 28, ctLen);               // ct
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String decrypt(String b64, byte[] key) throws Exception {
        byte[] raw = Base64.decode(b64, Base64.DEFAULT);
        // 28 bytes is nonce plus tag, the shortest possible message, which carries an empty
        // plaintext.
        if (raw.length < 28) throw new Exception("cipher too short");
        byte[] nonce = new byte[12];
        byte[] tag = new byte[16];
        byte[] ct = new byte[raw.length - 28];
        System.arraycopy(raw, 0, nonce, 0, 12);
        System.arraycopy(raw, 12, tag, 0, 16);
        System.arraycopy(raw, 28, ct, 0, ct.length);

        Cipher g = Cipher.getInstance("AES/GCM/NoPadding");
        g.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        // Rebuilds the ciphertext-then-tag order that Java's GCM expects, reversing the split done
        // in encrypt.
        byte[] joined = new byte[ct.length + 16];
        System.arraycopy(ct, 0, joined, 0, ct.length);
        System.arraycopy(tag, 0, joined, ct.length, 16);
        g.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        // doFinal checks the tag and throws if the data, nonce or key do not match, and
        // decryptResponse turns that into an error object.
        byte[] plain = g.doFinal(joined);
        return new String(plain, "UTF-8");
    }

    /** 对 HTTP 响应体解密（如果服务端返回 {enc:1,data:...}）。 */
    public static JSONObject decryptResponse(JSONObject outer) {
        if (outer == null) return outer;
        int enc = outer.optInt("enc", 0);
        // A response without enc=1 is passed through unchanged, so plain responses keep working.
        if (enc != 1) return outer;
        try {
            // An encrypted response that arrives before a successful handshake cannot be opened
            // and gets the same error result.
            if (!ready) throw new Exception("no session");
            String plain = decrypt(outer.optString("data", ""), sessionKey);
            return new JSONObject(plain);
        } catch (Exception e) {
            CrashLogs.logError("ApiCrypto", "响应解密失败", e);
            try {
                // Replaces the body with a failure shaped like a normal API reply (ok false, code
                // 500), so callers handle it like any other error.
                JSONObject err = new JSONObject();
                err.put("ok", false);
                err.put("code", 500);
                err.put("msg", "数据安全校验失败，请重试");
                return err;
            } catch (Exception ignore) { return outer; }
        }
    }

    /** 用于拉取 crypto_key 的未加密 GET。 */
    private static JSONObject plainGet(String action) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(App.baseUrl() + "api.php?action=" + action);
            conn = (HttpURLConnection) url.openConnection();
            TlsCompat.apply(conn);
            // Allows 8 s to connect and 15 s to read. An error status of 400 or above makes
            // getInputStream throw, and ensure counts that as a handshake failure.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            return new JSONObject(bos.toString("UTF-8"));
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignore) {}
        }
    }

    private static String randomHex(int nBytes) {
        byte[] b = new byte[nBytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so 16 bytes give a 32-character string.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
