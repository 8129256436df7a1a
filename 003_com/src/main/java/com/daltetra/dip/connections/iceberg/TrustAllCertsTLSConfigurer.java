package com.daltetra.dip.connections.iceberg;

import com.daltetra.dss.shadelib.org.apache.iceberg.rest.auth.TLSConfigurer;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings of the REST catalog client when the connection is set to trust any SSL
 * certificate: every server certificate and host name is accepted. Named by class in the catalog
 * properties ("rest.client.tls.configurer-impl"), see IcebergCatalogHandlers.
 */
public class TrustAllCertsTLSConfigurer implements TLSConfigurer {

    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    @Override
    public SSLContext sslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { TRUST_ALL }, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to build a TLS context", e);
        }
    }

    @Override
    public HostnameVerifier hostnameVerifier() {
        return (hostname, session) -> true;
    }
}
