/*
 * Gives HTTPS connections one shared socket factory. Its trust manager first asks the platform's
 * default X509 trust manager. Only if that rejects the server chain does it accept a chain of one
 * certificate that is self-issued, within its validity period and verifiable with its own key. The
 * factory is built once under a lock and cached; a failed build is remembered, so later calls skip
 * building and leave the connection's default factory in place.
 */
package com.mivator.pan;

import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS 兼容：先走系统证书校验，系统不认时只额外接受单张、在有效期内、自签名的证书
 * （自建服务器常见）。域名校验保持系统默认。非 https 连接不处理，任何异常都吞掉。
 */
public final class TlsCompat {
    /**
     * Read without the lock in apply's path only through factory(), which returns at once after a
     * success or a recorded failure.
     */
    private static volatile SSLSocketFactory factory;
    private static volatile boolean failed;

    private TlsCompat() {}

    /**
     * Plain HTTP connections, and any exception, leave the connection unchanged.
     */
    public static void apply(HttpURLConnection conn) {
        try {
            if (!(conn instanceof HttpsURLConnection)) return;
            SSLSocketFactory f = factory();
            if (f != null) ((HttpsURLConnection) conn).setSSLSocketFactory(f);
        } catch (Throwable ignored) {}
    }

    private static synchronized SSLSocketFactory factory() {
        if (factory != null || failed) return factory;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trust anchors.
            tmf.init((KeyStore) null);
            X509TrustManager sys = null;
            for (TrustManager tm : tmf.getTrustManagers()) if (tm instanceof X509TrustManager) { sys = (X509TrustManager) tm; break; }
            if (sys == null) { failed = true; return null; }
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Passes no key managers and the default source of randomness, so only the trust
            // decision differs from the default context.
            ctx.init(null, new TrustManager[]{ new SelfSignedTrust(sys) }, null);
            factory = ctx.getSocketFactory();
        } catch (Throwable e) {
            failed = true;
        }
        return factory;
    }

    private static final class SelfSignedTrust implements X509TrustManager {
        private final X509TrustManager sys;

        SelfSignedTrust(X509TrustManager sys) { this.sys = sys; }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            sys.checkClientTrusted(chain, authType);
        }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                sys.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                // Rethrows the system's original error when the chain fails the self-signed test.
                if (!selfSigned(chain)) throw e;
            }
        }

        @Override public X509Certificate[] getAcceptedIssuers() { return sys.getAcceptedIssuers(); }

        /** 单张证书、主体=签发者、在有效期内、能用自己的公钥验签。 */
        private static boolean selfSigned(X509Certificate[] chain) {
            if (chain == null || chain.length != 1 || chain[0] == null) return false;
            X509Certificate c = chain[0];
            try {
                // Every failed check, whether this name mismatch or an exception from
                // checkValidity or verify, gives false.
                if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) return false;
                c.checkValidity();
                c.verify(c.getPublicKey());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
