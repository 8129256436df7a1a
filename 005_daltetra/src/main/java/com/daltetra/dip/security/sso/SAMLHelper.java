package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.io.BaseEncoding;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Builds one SAMLClient from the SSO settings, produces AuthnRequest redirect URLs (signed when
 * the SP has a private key), tracks single-use RelayState UUIDs and maps assertion attributes onto
 * a UserIdentity.
 */
public class SAMLHelper {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");

    private final SSOSettings ssoSettings;
    private final SAMLClient samlClient;

    public final static String RELAYSTATE_PARAM = "RelayState";

    /*
     * Cache for SAML RelayState that are issued when authenticating and redirecting.
     *
     * When a request with a RelayState UUID is consumed, then we lookup the corresponding
     * URL in the cache and invalidate it to prevent re-use. If a UUID cannot be found or was
     * already consumed, then access is denied.
     *
     * If a user takes longer than 'RELAYSTATE_TTL_MIN' minutes to finish authenticating with
     * the IdP, the RelayState will expire and access is denied.
     */
    private static final int RELAYSTATE_TTL_MIN = 10;
    /**
     * Static, so all SAMLHelper instances share it: a RelayState issued by one instance can be
     * consumed by another. Entries expire ten minutes after being written. The loader only runs
     * through get(); consumeRelayState uses getIfPresent, so it never reaches the loader.
     */
    private static final LoadingCache<String, String> relayStates = CacheBuilder.newBuilder()
        .expireAfterWrite(RELAYSTATE_TTL_MIN, TimeUnit.MINUTES)
        .build(new CacheLoader<String, String>() {
            @Override
            public String load(String relayState) throws Exception {
                logger.warnV("Failed to retrieve RelayState '%s'. It may have already been used or expired after %d minutes.", relayState, RELAYSTATE_TTL_MIN);
                return null;
            }
        });

    public SAMLHelper(final AuthCtx authCtx, final SSOSettings ssoSettings, final PasswordEncryptionService cryptoService) throws SAMLException {
        this.ssoSettings = ssoSettings;
        this.samlClient = buildSAMLClient(authCtx, ssoSettings, cryptoService);
    }

    public SSORedirectURL getRedirectURL(final MultiValueMap<String, String> extraQueryParams, final String redirectTo) throws SAMLException {
        if (!ssoSettings.enabled || samlClient == null) {
            // SAML is not configured so we can't generate a login request. Return the /login/
            // endpoint which will redirect to the landing page if we're already logged in.
            final UriComponents uriComponents = UriComponentsBuilder.fromUriString("/login/").queryParams(extraQueryParams).build();
            return new SSORedirectURL(uriComponents.toUriString());
        }

        if (ssoSettings.samlSPParams.enableRelayState) {
            /*
             * This is optional but it allows us to generate a UUID and associate it with the redirection
             * URL. When we re-authenticate, the IdP will return this exact UUID back to us inside the POST
             * request. We will thus be able to redirect to the initially requested page.
             */
            final String relayStateUuid = UUID.randomUUID().toString();
            // An empty or null target is stored as "/" because a Guava cache rejects null values.
            // A null from the cache therefore only means unknown, expired or already consumed.
            relayStates.put(relayStateUuid, StringUtils.isEmpty(redirectTo) ? "/" : redirectTo);
            logger.infoV("Setup RelayState %s to %s", relayStateUuid, redirectTo);
            // This mutates the caller's map. It must happen before getAuthnRequestRedirectURL,
            // because the extra parameters, RelayState included, go into both the URL and the
            // signed string.
            extraQueryParams.add(RELAYSTATE_PARAM, relayStateUuid);
        }

        return new SSORedirectURL(getAuthnRequestRedirectURL(extraQueryParams).toString());
    }

    public SSORedirectURL getRedirectURL(final String redirectTo) throws SAMLException {
        return getRedirectURL(new LinkedMultiValueMap<String, String>(), redirectTo);
    }

    /**
     * Consume the given RelayState to retrieve the redirection URL that was associated with it. Once
     * consumed, the entry is deleted from the cache and cannot be reused. If the RelayState cannot be
     * found (expired or already used) then throw an error as we won't be able to redirect the user.
     */
    public String consumeRelayState(String relayStateUuid) throws Exception {
        // With RelayState disabled every login lands on "/", whatever page was first requested.
        if (!ssoSettings.samlSPParams.enableRelayState) {
            return "/";
        }
        if (StringUtils.isEmpty(relayStateUuid)) {
            throw new SAMLException(
                "RelayState is missing from the request. "
                + "This likely means the SAML IdP does not support RelayState. "
                + "Consider disabling RelayState support in the SAML configuration.");
        }
        String redirectTo = relayStates.getIfPresent(relayStateUuid);
        // Invalidated straight after the read, and even when the lookup missed, so a UUID works at
        // most once.
        relayStates.invalidate(relayStateUuid);
        if (redirectTo == null) {
            throw new SAMLException(String.format("RelayState '%s' is invalid: it may have expired after %d minutes or has already been used.", relayStateUuid, RELAYSTATE_TTL_MIN));
        }
        logger.infoV("Redirecting user with RelayState to %s", redirectTo);
        return redirectTo;
    }

    public SAMLClient getClient() {
        return samlClient;
    }

    /**
     * Acceptance of the assertion is left to SAMLClient; a rejected response propagates as
     * SAMLException.
     */
    public AttributeSet validateResponse(final String authnResponse) throws SAMLException {
        logger.info("Validating SAML assertion");

        final AttributeSet aset = samlClient.validateResponse(authnResponse);

        return aset;
    }

    public UserIdentity getUserIdentity(final AttributeSet aset) {
        // The login defaults to the NameID and is only replaced below when a login attribute is
        // configured.
        final UserIdentity userIdentity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, aset.getNameId());

        if (StringUtils.isNotBlank(ssoSettings.samlLoginAttribute)) {
            // A missing attribute falls back to the NameID; when the attribute has several values
            // only the first is used.
            userIdentity.login = aset.getAttributes().getOrDefault(ssoSettings.samlLoginAttribute, Collections.singletonList(aset.getNameId())).get(0);
        }

        if (StringUtils.isNotBlank(ssoSettings.samlSPParams.displayNameAttribute)) {
            // singletonList(null) turns a missing attribute into a null display name instead of an
            // exception.
            userIdentity.displayName = aset.getAttributes().getOrDefault(ssoSettings.samlSPParams.displayNameAttribute, Collections.singletonList(null)).get(0);
        }

        if (StringUtils.isNotBlank(ssoSettings.samlSPParams.emailAttribute)) {
            userIdentity.email = aset.getAttributes().getOrDefault(ssoSettings.samlSPParams.emailAttribute, Collections.singletonList(null)).get(0);
        }

        if (ssoSettings.samlSPParams.enableGroups && StringUtils.isNotBlank(ssoSettings.samlSPParams.groupsAttribute)) {
            // A missing groups attribute yields an empty set, not null; duplicate group names
            // collapse.
            userIdentity.groupNames = new HashSet<String>(aset.getAttributes().getOrDefault(ssoSettings.samlSPParams.groupsAttribute, new ArrayList<String>()));
        }

        return userIdentity;
    }

    private SAMLClient buildSAMLClient(final AuthCtx authCtx, final SSOSettings ssoSettings, final PasswordEncryptionService cryptoService) throws SAMLException {
        // Library initialisation comes before any metadata is parsed.
        SAMLInit.initialize();

        if (StringUtils.isEmpty(ssoSettings.samlIDPMetadata)) {
            throw new SAMLException("Missing SAML IdP metadata");
        }

        final IdPConfig idpConfig = new IdPConfig(IOUtils.toInputStream(ssoSettings.samlIDPMetadata, StandardCharsets.UTF_8));

        final SSOSettings.SAMLSPParams spParams = ssoSettings.samlSPParams;

        if (spParams == null) {
            throw new SAMLException("Missing SAML SP parameters");
        }

        final SPConfig spConfig = new SPConfig();
        spConfig.setEntityId(spParams.entityId);
        spConfig.setAcs(spParams.acsURL);

        try {
            if (spParams.signRequests) {
                final String ksFilename = spParams.keystoreFile;
                if (StringUtils.isEmpty(ksFilename)) {
                    throw new SAMLException("Cannot sign SAML requests without a keystore");
                }
                // A missing keystore password becomes an empty char array.
                final char[] ksPassword = spParams.decryptKeystorePassword(authCtx, cryptoService).orElse("").toCharArray();

                // Load the PKCS#12 keystore file
                String ksAlias = spParams.keyAlias;
                logger.info("Opening PKCS#12 keystore: " + ksFilename);
                final KeyStore keyStore = KeyStore.getInstance("pkcs12");
                try (InputStream ksData = new FileInputStream(ksFilename)) {
                    keyStore.load(ksData, ksPassword);
                }

                // Decide which alias to use -- fail if we can't pick one,
                // or if the alias refers to the wrong entry type
                if (StringUtils.isEmpty(ksAlias)) {
                    // An alias is picked automatically only when the keystore holds exactly one
                    // entry; zero or several entries fail.
                    if (keyStore.size() == 0)
                        throw new SAMLException("Keystore is empty: " + ksFilename);
                    if (keyStore.size() > 1)
                        throw new SAMLException("Key alias not provided and keystore contains multiple keys: " + ksFilename);
                    ksAlias = keyStore.aliases().nextElement();
                }
                if (!keyStore.containsAlias(ksAlias))
                    throw new SAMLException("Entry " + ksAlias + " not found in keystore: " + ksFilename);
                // Certificate-only entries are rejected because signing needs a private key.
                if (!keyStore.entryInstanceOf(ksAlias, KeyStore.PrivateKeyEntry.class))
                    throw new SAMLException("Keystore entry is not a private key: " + ksAlias);
                // Load the private key and certificate
                spConfig.setCertificate((X509Certificate)keyStore.getCertificate(ksAlias));
                spConfig.setPrivateKey((PrivateKey)keyStore.getKey(ksAlias, ksPassword));
                // Check the key is supported
                final String keyAlg = spConfig.getPrivateKey().getAlgorithm();
                // Only RSA and DSA pass, since the signature URIs chosen in
                // getAuthnRequestRedirectURL exist only for those two.
                if (!keyAlg.equals("RSA") && !keyAlg.equals("DSA"))
                    throw new SAMLException("Unsupported key type, must be RSA or DSA: " + keyAlg);
                logger.info("Loaded SAML private key, alias=" + ksAlias + " type=" + keyAlg);
            }
            // Return the configured client
            return new SAMLClient(spConfig, idpConfig);
        }
        catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
            throw new SAMLException("Unable to recover key behind alias: " + spParams.keyAlias, e);
        }
        catch (CertificateException e) {
            throw new SAMLException("Couldn't upload certificate into Keystore for SAML", e);
        }
        catch (KeyStoreException e) {
            throw new SAMLException("Failed to access keystore for SAML", e);
        }
        catch (IOException e) {
            throw new SAMLException("Unable to load SAML client", e);
        }
    }

    /**
     * A null map adds nothing. Each value of a multi-valued key becomes its own parameter, in map
     * iteration order. Both the URL and the signed string iterate the same map, so they list the
     * parameters in the same order.
     */
    private void addExtraParams(URIBuilder uriBuilder, final MultiValueMap<String, String> extraQueryParams) {
        if (extraQueryParams == null)
            return;
        extraQueryParams.forEach((key, values) -> {
           values.forEach(value -> uriBuilder.addParameter(key, value));
        });
    }

    private URI getAuthnRequestRedirectURL(final MultiValueMap<String, String> extraQueryParams) throws SAMLException {
        try {
            final String requestId = SAMLUtils.generateRequestId();

            final String authRequest = samlClient.generateAuthnRequest(requestId);

            // Parameters already present in the IdP login URL stay in the URL but are not part of
            // the signed string built below.
            final URIBuilder uriBuilder = new URIBuilder(samlClient.getIdPConfig().getLoginUrl())
                    .setCharset(StandardCharsets.UTF_8)
                    .addParameter("SAMLRequest", authRequest);
            addExtraParams(uriBuilder, extraQueryParams);

            final PrivateKey privKey = samlClient.getSPConfig().getPrivateKey();
            if (privKey != null) {
                // If there is a private key, we have to add a signature for this request
                final String signatureAlgorithm = ssoSettings.samlSPParams.hashingAlgorithm + "with" + privKey.getAlgorithm();
                // The signature algorithm is identified in the request by a URI
                final String sigAlg;
                switch (signatureAlgorithm) {
                case "SHA256withRSA":
                    sigAlg = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"; break;
                case "SHA1withRSA":
                    sigAlg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1"; break;
                case "SHA256withDSA":
                    sigAlg = "http://www.w3.org/2009/xmldsig11#dsa-sha256"; break;
                case "SHA1withDSA":
                    sigAlg = "http://www.w3.org/2000/09/xmldsig#dsa-sha1"; break;
                default:
                    throw new SAMLException("Unsupported hashing algorithm or key type, must be SHA1 or SHA256 and RSA or DSA: " + signatureAlgorithm);
                }

                logger.infoV("Signing client request with " + signatureAlgorithm);

                final Signature signature = Signature.getInstance(signatureAlgorithm);
                // Build the URL-encoded signed data:
                // SAMLRequest, the extra parameters and SigAlg, in that order
                final URIBuilder queryBuilder = new URIBuilder()
                        .setCharset(StandardCharsets.UTF_8)
                        .addParameter("SAMLRequest", authRequest);
                addExtraParams(queryBuilder, extraQueryParams);
                // SigAlg comes last in the signed string and is then appended to the URL with the
                // same value. Signature itself is never part of the signed data.
                queryBuilder.addParameter("SigAlg", sigAlg);
                // The IdP rebuilds this exact string from the received query, so the parameter
                // order and UTF-8 encoding must match what the URL carries.
                final String toSign = URLEncodedUtils.format(queryBuilder.getQueryParams(), "UTF-8");

                // Init Signature with the Private Key of the Service Provider and sign the URL-encoded data
                signature.initSign(privKey);
                signature.update(toSign.getBytes(StandardCharsets.UTF_8));
                uriBuilder.addParameter("SigAlg", sigAlg);
                // Standard base64; URIBuilder percent-encodes it when building the URL.
                uriBuilder.addParameter("Signature", BaseEncoding.base64().encode(signature.sign()));
            }

            return uriBuilder.build();
        }
        catch (URISyntaxException e) {
            throw new SAMLException("Couldn't build SAML login URI: " + samlClient.getIdPConfig().getLoginUrl(), e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new SAMLException("Couldn't build SAML signature", e);
        }
        catch (InvalidKeyException e) {
            throw new SAMLException("Couldn't initialize SAML signature", e);
        }
        catch (SignatureException e) {
            throw new SAMLException("Couldn't sign SAML request", e);
        }
    }

    public SAMLHelper(SSOSettings ssoSettings, PasswordEncryptionService cryptoService) throws SAMLException {
        this.ssoSettings = ssoSettings;
        // this throws an exception if initialization fails
        samlClient = buildSAMLClient(DSSAuthCtx.internalAdminAuth(), ssoSettings, cryptoService);
    }
}
