/*
 * Builds a SAML client from SSO settings and produces the URL that sends a browser to the identity
 * provider's login page with an authentication request. buildSAMLClient reads the IdP metadata and
 * SP identity, and when request signing is enabled it loads a PKCS#12 private key and certificate.
 * getAuthnRequestRedirectURL takes such a client and signs the redirect query only if a private
 * key was loaded.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.lastpass.saml.IdPConfig;
import com.lastpass.saml.SAMLClient;
import com.lastpass.saml.SAMLInit;
import com.lastpass.saml.SPConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.opensaml.xml.util.Base64;

public class SAMLUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.saml");

    public static SAMLClient buildSAMLClient(SSOSettings ssoSettings) throws Exception {
        SAMLInit.initialize();

        if (StringUtils.isEmpty(ssoSettings.samlIDPMetadata)) {
            throw new Exception("Missing SAML IdP metadata");
        }
        // The metadata is an XML string from the settings, fed to the parser through an in-memory
        // UTF-8 stream.
        IdPConfig idpConfig = new IdPConfig(IOUtils.toInputStream(ssoSettings.samlIDPMetadata, StandardCharsets.UTF_8));

        SSOSettings.SAMLSPParams spParams = ssoSettings.samlSPParams;
        if (spParams == null) {
            throw new Exception("Missing SAML SP parameters");
        }
        SPConfig spConfig = new SPConfig();
        spConfig.setEntityId(spParams.entityId);
        spConfig.setAcs(spParams.acsURL);

        if (spParams.signRequests) {
            String ksFilename = spParams.keystoreFile;
            if (StringUtils.isEmpty(ksFilename)) {
                throw new Exception("Cannot sign SAML requests without a keystore");
            }
            // A missing password becomes an empty char array, used both to open the keystore and
            // to read the key.
            char[] ksPassword = (StringUtils.isEmpty(spParams.keystorePassword) ? "" : spParams.keystorePassword).toCharArray();
            String ksAlias = spParams.keyAlias;

            logger.info("Opening PKCS#12 keystore: " + ksFilename);

            KeyStore keyStore = KeyStore.getInstance("pkcs12");
            try (InputStream ksData = new FileInputStream(ksFilename))  {
                keyStore.load(ksData, ksPassword);
            }

            // Without an alias, the keystore must hold exactly one entry, which is then used. Zero
            // or several entries fail with a message naming the file.
            if (StringUtils.isEmpty(ksAlias)) {
                if (keyStore.size() == 0) {
                    throw new Exception("Keystore is empty: " + ksFilename);
                } else if (keyStore.size() > 1) {
                    throw new Exception("Key alias not provided and keystore contains multiple keys: " + ksFilename);
                }

                ksAlias = keyStore.aliases().nextElement();
            }

            // Both checks apply to a given or derived alias, so the casts below only see a private
            // key entry.
            if (!keyStore.containsAlias(ksAlias)) {
                throw new Exception("Entry " + ksAlias + " not found in keystore: " + ksFilename);
            }
            if (!keyStore.entryInstanceOf(ksAlias, KeyStore.PrivateKeyEntry.class)) {
                throw new Exception("Keystore entry is not a private key: " + ksAlias);
            }

            spConfig.setCertificate((X509Certificate) keyStore.getCertificate(ksAlias));
            spConfig.setPrivateKey((PrivateKey) keyStore.getKey(ksAlias, ksPassword));

            // Only RSA and DSA are accepted, matching the two signature algorithms
            // getAuthnRequestRedirectURL can produce.
            String keyAlg = spConfig.getPrivateKey().getAlgorithm();
            if (!keyAlg.equals("RSA") && !keyAlg.equals("DSA")) {
                throw new Exception("Unsupported key type, must be RSA or DSA: " + keyAlg);
            }

            logger.info("Loaded SAML private key, alias=" + ksAlias + " type=" + keyAlg);
        }

        return new SAMLClient(spConfig, idpConfig);
    }

    /**
     * Generates a fresh request id, builds the AuthnRequest and adds it as SAMLRequest to the IdP
     * login URL. A client holding a private key also gets SigAlg and Signature parameters.
     */
    public static URI getAuthnRequestRedirectURL(SAMLClient samlClient) throws Exception {
        String requestId = com.lastpass.saml.SAMLUtils.generateRequestId();
        String authRequest = samlClient.generateAuthnRequest(requestId);
        URIBuilder uriBuilder = new URIBuilder(samlClient.getIdPConfig().getLoginUrl())
                .setCharset(StandardCharsets.UTF_8)
                .addParameter("SAMLRequest", authRequest);

        PrivateKey privKey = samlClient.getSPConfig().getPrivateKey();
        // A client without a private key yields an unsigned URL carrying only SAMLRequest.
        if (privKey != null) {
            // Sign the request with a signature algorithm matching the key type
            String keyAlg = privKey.getAlgorithm();
            String sigAlg;
            java.security.Signature signature;
            if (keyAlg.equals("RSA")) {
                sigAlg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
                signature = java.security.Signature.getInstance("SHA1withRSA");
            } else if (keyAlg.equals("DSA")) {
                sigAlg = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
                signature = java.security.Signature.getInstance("SHA1withDSA");
            } else {
                throw new Exception("Unsupported key type, must be RSA or DSA: " + keyAlg);
            }

            // Signature is calculated on the raw, URLEncoded parameters (so, we need to re-encode them to make sure of this)
            URIBuilder queryBuilder = new URIBuilder()
                    .setCharset(StandardCharsets.UTF_8)
                    .addParameter("SAMLRequest", authRequest)
                    .addParameter("SigAlg", sigAlg);
            // The signed text is SAMLRequest=…&SigAlg=…, URL-encoded in UTF-8. uriBuilder receives
            // the same parameters in the same order, so the signed text matches its query.
            String toSign = URLEncodedUtils.format(queryBuilder.getQueryParams(), "UTF-8");

            signature.initSign(privKey);
            signature.update(toSign.getBytes(StandardCharsets.UTF_8));

            uriBuilder.addParameter("SigAlg", sigAlg);
            // Signature is appended last, so the query reads SAMLRequest, SigAlg, Signature. The
            // raw signature bytes are base64-encoded.
            uriBuilder.addParameter("Signature", Base64.encodeBytes(signature.sign(), 8));
        }

        return uriBuilder.build();
    }
}
