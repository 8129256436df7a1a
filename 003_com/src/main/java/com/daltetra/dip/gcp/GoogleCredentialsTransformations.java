package com.daltetra.dip.gcp;

import com.daltetra.dss.shadelibgcp.com.google.auth.http.HttpTransportFactory;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.ExternalAccountCredentials;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.IdentityPoolCredentials;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.ImpersonatedCredentials;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Builds Google credentials from a P12 key, and turns credentials into others: impersonation of a
 * service account, and exchange of an id token for workload identity federation credentials.
 */
public class GoogleCredentialsTransformations {
    private static final List<String> CLOUD_PLATFORM_SCOPES = List.of("https://www.googleapis.com/auth/cloud-platform");

    /**
     * Google P12 key files are protected by the fixed password "notasecret" and hold the key
     * under the alias "privatekey".
     */
    public static GoogleCredentials readServiceAccountCredentialsFromP12(InputStream stream, String serviceAccountId, HttpTransportFactory httpTransportFactory) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(stream, "notasecret".toCharArray());
        PrivateKey privateKey = (PrivateKey) keyStore.getKey("privatekey", "notasecret".toCharArray());
        if (privateKey == null) {
            throw new UnrecoverableKeyException("No private key in P12 file");
        }
        return ServiceAccountCredentials.newBuilder()
                .setClientEmail(serviceAccountId)
                .setPrivateKey(privateKey)
                .setHttpTransportFactory(httpTransportFactory)
                .setScopes(CLOUD_PLATFORM_SCOPES)
                .build();
    }

    /**
     * Credentials that act as serviceAccountEmail, obtained with the source credentials.
     */
    public static GoogleCredentials impersonateServiceAccount(GoogleCredentials sourceCredentials, String serviceAccountEmail, String universeDomain) {
        ImpersonatedCredentials.Builder builder = ImpersonatedCredentials.newBuilder()
                .setSourceCredentials(sourceCredentials)
                .setTargetPrincipal(serviceAccountEmail)
                .setScopes(CLOUD_PLATFORM_SCOPES);
        if (StringUtils.isNotBlank(universeDomain)) {
            builder.setUniverseDomain(universeDomain);
        }
        return builder.build();
    }

    /**
     * Workload identity federation credentials: the id token is exchanged at tokenEndpoint for
     * the given audience.
     */
    public static GoogleCredentials exchangeIdTokenForWorkloadIdentity(String idToken, String audience, String tokenEndpoint, String universeDomain) {
        IdentityPoolCredentials.Builder builder = IdentityPoolCredentials.newBuilder()
                .setSubjectTokenSupplier(context -> idToken)
                .setAudience(audience)
                .setTokenUrl(tokenEndpoint)
                .setSubjectTokenType(ExternalAccountCredentials.SubjectTokenTypes.ID_TOKEN)
                .setScopes(CLOUD_PLATFORM_SCOPES);
        if (StringUtils.isNotBlank(universeDomain)) {
            builder.setUniverseDomain(universeDomain);
        }
        return builder.build();
    }
}
