/*
 * Builds a SAML service-provider client from the SSO settings once, in the constructor, and then
 * uses it to send users to the identity provider and read what comes back. The constructor either
 * returns with a ready client or throws, because missing metadata, missing SP parameters or a bad
 * signing keystore all raise SAMLException. A login redirect builds a fresh AuthnRequest into the
 * IdP login URL and signs it only when a private key was loaded at build time. Returned assertions
 * are validated by the client, and the login is taken from a configured attribute or else from the
 * NameID.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.lastpass.saml.AttributeSet;
import com.lastpass.saml.IdPConfig;
import com.lastpass.saml.SAMLClient;
import com.lastpass.saml.SAMLException;
import com.lastpass.saml.SAMLInit;
import com.lastpass.saml.SAMLUtils;
import com.lastpass.saml.SPConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.opensaml.xml.util.Base64;

/**
 * Wrapper around {@link com.lastpass.saml.SAMLClient}
 */
public class SAMLHelper {
    /**
     * Shares the "dku.auth.sso" category with SpnegoHelper, so SAML and SPNEGO messages are logged
     * together.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");

    private final SSOSettings ssoSettings;
    /**
     * Holds both the SP config (including any signing key) and the IdP config;
     * getAuthnRequestRedirectURL reads the login URL and the key back from it.
     */
    private final SAMLClient samlClient;

    public SAMLHelper(SSOSettings ssoSettings, PasswordEncryptionService cryptoService) throws SAMLException {
        this.ssoSettings = ssoSettings;
        // this throws an exception if initialization fails
        samlClient = buildSAMLClient(ssoSettings, cryptoService);
    }

    /**
     * With SSO disabled the caller is sent to the local "/login/" path instead of the IdP.
     */
    public SSORedirectURL getRedirectURL() throws SAMLException {
        if (this.ssoSettings.enabled && samlClient != null) {
            return new SSORedirectURL(getAuthnRequestRedirectURL().toString());
        }
        return new SSORedirectURL("/login/");
    }

    public SAMLClient getClient() {
        return this.samlClient;
    }

    /**
     * Delegates to the client; an invalid response surfaces as SAMLException.
     */
    public AttributeSet validateResponse(String authnResponse) throws SAMLException {
        return samlClient.validateResponse(authnResponse);
    }

    /**
     * Picks the first value of the configured login attribute, for example values ["x","y"] give
     * "x". A blank attribute name, or an attribute that is absent or has no values, falls back to
     * the NameID; the missing case is also logged as a warning.
     */
    public String getLogin(AttributeSet aset) {
        if (StringUtils.isNotBlank(ssoSettings.samlLoginAttribute)) {
            List<String> values = aset.getAttributes().get(ssoSettings.samlLoginAttribute);
            if (values != null && values.size() > 0) {
                return values.get(0);
            } else {
                logger.warn("Login attribute not found: " + ssoSettings.samlLoginAttribute);
            }
        }
        return aset.getNameId();
    }

    /**
     * Order matters: the SAML library is initialized before any config object is built, then the
     * IdP metadata, the SP identity and finally the optional signing key are set up.
     */
    private SAMLClient buildSAMLClient(SSOSettings ssoSettings, PasswordEncryptionService cryptoService) throws SAMLException {
        SAMLInit.initialize();

        if (StringUtils.isEmpty(ssoSettings.samlIDPMetadata))
            throw new SAMLException("Missing SAML IdP metadata");
        // The metadata is stored as text in the settings, so it is wrapped in a UTF-8 stream for
        // IdPConfig to parse.
        final IdPConfig idpConfig = new IdPConfig(IOUtils.toInputStream(ssoSettings.samlIDPMetadata, StandardCharsets.UTF_8));

        final SSOSettings.SAMLSPParams spParams = ssoSettings.samlSPParams;
        if (spParams == null)
            throw new SAMLException("Missing SAML SP parameters");
        final SPConfig spConfig = new SPConfig();
        spConfig.setEntityId(spParams.entityId);
        spConfig.setAcs(spParams.acsURL);

        try {
            if (spParams.signRequests) {
                final String ksFilename = spParams.keystoreFile;
                if (StringUtils.isEmpty(ksFilename))
                    throw new SAMLException("Cannot sign SAML requests without a keystore");
                // A missing password becomes an empty char array, and the same array both opens
                // the keystore and unlocks the key at the getKey call below.
                final char[] ksPassword = spParams.decryptKeystorePassword(cryptoService).orElse("").toCharArray();
                String ksAlias = spParams.keyAlias;

                logger.info("Opening PKCS#12 keystore: " + ksFilename);
                KeyStore keyStore = KeyStore.getInstance ("pkcs12");
                try (InputStream ksData = new FileInputStream (ksFilename))
                {
                    keyStore.load(ksData, ksPassword);
                }

                // A blank alias is accepted only when the keystore holds exactly one entry, whose
                // alias is then used; size counts every entry, so a single certificate-only entry
                // is picked here and then rejected by the private-key check.
                if (StringUtils.isEmpty(ksAlias)) {
                    if (keyStore.size() == 0)
                        throw new SAMLException("Keystore is empty: " + ksFilename);
                    else if (keyStore.size() > 1)
                        throw new SAMLException("Key alias not provided and keystore contains multiple keys: " + ksFilename);
                    else {
                        ksAlias = keyStore.aliases().nextElement();
                    }
                }
                // An explicit or derived alias must exist and hold a private key, so the casts
                // below receive a certificate and key from a key entry.
                if (!keyStore.containsAlias(ksAlias))
                    throw new SAMLException("Entry " + ksAlias + " not found in keystore: " + ksFilename);
                if (!keyStore.entryInstanceOf(ksAlias, KeyStore.PrivateKeyEntry.class))
                    throw new SAMLException("Keystore entry is not a private key: " + ksAlias);

                spConfig.setCertificate((X509Certificate)keyStore.getCertificate(ksAlias));
                spConfig.setPrivateKey((PrivateKey)keyStore.getKey(ksAlias, ksPassword));

                // Only RSA and DSA are accepted, matching the two signature algorithms
                // getAuthnRequestRedirectURL knows, so an unusable key fails at startup rather
                // than at the first login.
                final String keyAlg = spConfig.getPrivateKey().getAlgorithm();
                if (!keyAlg.equals("RSA") && !keyAlg.equals("DSA"))
                    throw new SAMLException("Unsupported key type, must be RSA or DSA: " + keyAlg);
                logger.info("Loaded SAML private key, alias=" + ksAlias + " type=" + keyAlg);
            }

            // With signRequests off no key is set, and the redirect URL is later left unsigned.
            return new SAMLClient(spConfig, idpConfig);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
            // Reports the configured alias, which is blank when the alias was taken from a
            // single-entry keystore.
            throw new SAMLException("Unable to recover key behind alias: " + spParams.keyAlias, e);
        } catch(CertificateException e) {
            throw new SAMLException("Couldn't upload certificate into Keystore for SAML", e);
        } catch (KeyStoreException e) {
            throw new SAMLException("Failed to access keystore for SAML", e);
        } catch(IOException e) {
            throw new SAMLException("Unable to load SAML client", e);
        }
    }

    /**
     * Builds the redirect-binding URL, with a new request ID on every call.
     */
    private URI getAuthnRequestRedirectURL() throws SAMLException {
        try {
            final String requestId = SAMLUtils.generateRequestId();
            final String authRequest = samlClient.generateAuthnRequest(requestId);

            // Build URL, append signature & SigAlg
            final URIBuilder uriBuilder = new URIBuilder(samlClient.getIdPConfig().getLoginUrl())
                    .setCharset(StandardCharsets.UTF_8)
                    .addParameter("SAMLRequest", authRequest);

            // No key means signRequests was off, so the URL carries only SAMLRequest.
            final PrivateKey privKey = samlClient.getSPConfig().getPrivateKey();
            if (privKey != null) {
                // The SigAlg URI and the Java Signature algorithm are chosen together so the IdP
                // verifies with the same hash and key type that signed.
                final String sigAlg;
                final Signature signature;

                final String keyAlg = privKey.getAlgorithm();
                if (keyAlg.equals("RSA")) {
                    sigAlg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
                    signature = Signature.getInstance("SHA1withRSA");
                } else if (keyAlg.equals("DSA")) {
                    sigAlg = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
                    signature = Signature.getInstance("SHA1withDSA");
                } else {
                    throw new SAMLException("Unsupported key type, must be RSA or DSA: " + keyAlg);
                }

                // The signed content is the encoded query string of SAMLRequest and SigAlg
                final URIBuilder queryBuilder = new URIBuilder()
                        .setCharset(StandardCharsets.UTF_8)
                        .addParameter("SAMLRequest", authRequest)
                        .addParameter("SigAlg", sigAlg);
                // The signed string is the URL-encoded "SAMLRequest=...&SigAlg=..." in that order,
                // the same form the parameters take in the final URL, so the IdP can rebuild it
                // from the query to check the signature.
                final String toSign = URLEncodedUtils.format(queryBuilder.getQueryParams(), "UTF-8");
                signature.initSign(privKey);
                signature.update(toSign.getBytes(StandardCharsets.UTF_8));
                // SigAlg and Signature are appended after SAMLRequest, keeping the query order
                // that was signed.
                uriBuilder.addParameter("SigAlg", sigAlg);
                // DONT_BREAK_LINES keeps the Base64 signature free of line breaks inside the query
                // value.
                uriBuilder.addParameter("Signature", Base64.encodeBytes(signature.sign(), Base64.DONT_BREAK_LINES));
            }

            return uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new SAMLException("Couldn't build SAML login URI: " + samlClient.getIdPConfig().getLoginUrl(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new SAMLException("Couldn't build SAML signature", e);
        } catch (InvalidKeyException e) {
            throw new SAMLException("Couldn't initialize SAML signature", e);
        } catch (SignatureException e) {
            throw new SAMLException("Couldn't sign SAML request", e);
        }
    }
}
