/*
 * Stand-in for the OkGo 3 HTTP library, which no registry here serves: builds an SSLSocketFactory
 * whose trust manager trusts exactly the given X.509 certificates (PEM or DER).
 */
package com.lzy.okgo.https;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {

    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    public static SSLParams getSslSocketFactory(InputStream... certificates) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // With no certificates the key store stays empty, so the trust manager accepts no
            // server, whereas OkGo's own HttpsUtils then falls back to a trust manager that
            // accepts every certificate.
            keyStore.load(null);
            int n = 0;
            for (InputStream in : certificates) {
                try {
                    for (Certificate c : cf.generateCertificates(in)) {
                        keyStore.setCertificateEntry("cert" + n++, c);
                    }
                } finally {
                    in.close();
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            X509TrustManager tm = null;
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) tm = (X509TrustManager) t;
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{tm}, null);
            SSLParams params = new SSLParams();
            params.sSLSocketFactory = context.getSocketFactory();
            params.trustManager = tm;
            return params;
        } catch (Exception e) {
            throw new IllegalStateException("cannot build the trust manager", e);
        }
    }
}
