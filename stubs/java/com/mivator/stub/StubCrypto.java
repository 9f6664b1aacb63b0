/*
 * 替身（stand-in）：这是 app 的 PHP 服务端在本地的一个小型可运行替代品，
 * 因为真正的 PHP 服务端在这里拿不到。本文件负责服务端一侧的加解密：
 * RSA 密钥对（存放在数据目录，重复使用）、会话密钥解包、AES-256-GCM 加解密。
 */
package com.mivator.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 服务端加密工具：与客户端 ApiCrypto 的格式一一对应。 */
public final class StubCrypto {

    private static final SecureRandom RND = new SecureRandom();

    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    private StubCrypto(PrivateKey priv, PublicKey pub) {
        this.privateKey = priv;
        this.publicKey = pub;
    }

    /**
     * 从 &lt;dataDir&gt;/rsa.key 读取密钥对（第一行 PKCS#8 私钥，第二行 X.509 公钥，均为 base64）；
     * 不存在则生成 2048 位的新密钥并写入，保证同一数据目录总是同一把钥匙。
     */
    static synchronized StubCrypto loadOrCreate(File dataDir) throws Exception {
        File f = new File(dataDir, "rsa.key");
        KeyFactory kf = KeyFactory.getInstance("RSA");
        if (f.isFile()) {
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.US_ASCII);
            if (lines.size() >= 2) {
                PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(
                        Base64.getDecoder().decode(lines.get(0).trim())));
                PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(
                        Base64.getDecoder().decode(lines.get(1).trim())));
                return new StubCrypto(priv, pub);
            }
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, RND);
        KeyPair kp = gen.generateKeyPair();
        String text = Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()) + "\n"
                + Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()) + "\n";
        Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return new StubCrypto(kp.getPrivate(), kp.getPublic());
    }

    /** 公钥的 PEM 文本（64 字符一行）。 */
    String publicPem() {
        String b64 = Base64.getEncoder().encodeToString(publicKey.getEncoded());
        StringBuilder sb = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        for (int i = 0; i < b64.length(); i += 64) {
            sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        }
        return sb.append("-----END PUBLIC KEY-----").toString();
    }

    /** 解开 X-Session：RSA/PKCS1 包裹的 32 字节 AES 密钥。失败抛异常。 */
    byte[] unwrapSession(String header) throws Exception {
        byte[] wrapped = Base64.getMimeDecoder().decode(header.trim());
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] key = c.doFinal(wrapped);
        if (key.length != 32) throw new IllegalArgumentException("会话密钥长度不对");
        return key;
    }

    /** 加密为 base64(nonce[12] ‖ tag[16] ‖ ciphertext)。 */
    static String encrypt(String plain, byte[] key) throws Exception {
        byte[] nonce = new byte[12];
        RND.nextBytes(nonce);
        Cipher g = Cipher.getInstance("AES/GCM/NoPadding");
        g.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] joined = g.doFinal(plain.getBytes(StandardCharsets.UTF_8)); // ct ‖ tag
        int ctLen = joined.length - 16;
        byte[] out = new byte[28 + ctLen];
        System.arraycopy(nonce, 0, out, 0, 12);
        System.arraycopy(joined, ctLen, out, 12, 16);
        System.arraycopy(joined, 0, out, 28, ctLen);
        return Base64.getEncoder().encodeToString(out);
    }

    /** 解密 base64(nonce ‖ tag ‖ ciphertext)；标签不符时抛异常。 */
    static String decrypt(String b64, byte[] key) throws Exception {
        byte[] raw = Base64.getMimeDecoder().decode(b64.trim());
        if (raw.length < 28) throw new IllegalArgumentException("密文太短");
        int ctLen = raw.length - 28;
        byte[] joined = new byte[ctLen + 16];
        System.arraycopy(raw, 28, joined, 0, ctLen);
        System.arraycopy(raw, 12, joined, ctLen, 16);
        Cipher g = Cipher.getInstance("AES/GCM/NoPadding");
        g.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, raw, 0, 12));
        return new String(g.doFinal(joined), StandardCharsets.UTF_8);
    }

    static String randomHex(int nBytes) {
        byte[] b = new byte[nBytes];
        RND.nextBytes(b);
        return hex(b);
    }

    static int randomInt(int bound) {
        return RND.nextInt(bound);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String digest(String alg, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(alg).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 加盐哈希密码：sha256(salt + ":" + password)。 */
    static String hashPassword(String salt, String password) {
        return digest("SHA-256", (salt + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
