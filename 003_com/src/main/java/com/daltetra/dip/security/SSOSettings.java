/*
 * Public-field settings for single sign-on: a protocol switch with SAML, SPNEGO and OpenID blocks
 * side by side, plus login remapping rules. The SAML keystore password and the OpenID client
 * secret are rewritten in place by encryptFields and read back through the decrypting getters.
 */
package com.daltetra.dip.security;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@UIModel
public class SSOSettings {
    /**
     * One remapping pair from ruleFrom to ruleTo; the list of rules starts empty.
     */
    public static class SSOUserRemappingRule {
        public String ruleFrom;
        public String ruleTo;
    }

    public static enum SSOProtocol {
        SAML,
        SPNEGO,
        OPENID
    }

    public static enum SPNEGOMode {
        PREAUTH_KEYTAB,
        CUSTOM_LOGIN_CONF
    }

    public static class SAMLSPParams {
        public String entityId;
        public String acsURL;
        public boolean signRequests;
        public String keystoreFile;
        public String keystorePassword;
        public String keyAlias;

        /**
         * Overwrites the field in place with the service's stored form. It calls
         * encryptIfNotEncrypted rather than encrypt, which leaves the check for an already stored
         * value to the service.
         */
        public void encryptFields(PasswordEncryptionService cryptoService) {
            keystorePassword = cryptoService.encryptIfNotEncrypted(keystorePassword);
        }

        /**
         * Optional.ofNullable turns a null result into an empty Optional; with the pass-through
         * service, a null password gives an empty Optional.
         */
        public Optional<String> decryptKeystorePassword(PasswordEncryptionService cryptoService) {
            String ksPassword = cryptoService.decryptIfEncrypted(keystorePassword);
            return Optional.ofNullable(ksPassword);
        }
    }

    public static class OpenIDParams {
        public String clientId;
        public String clientSecret;
        /**
         * The defaults request the openid and email scopes, read the identity from the email
         * claim, use the global proxy and send the client secret by the basic method.
         */
        public String scope = "openid email";

        public String issuer;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String jwksUri;
        public String claimKeyIdentifier = "email";
        public boolean useGlobalProxy = true;
        public OpenIDTokenEndpointAuthMethod tokenEndpointAuthMethod = OpenIDTokenEndpointAuthMethod.CLIENT_SECRET_BASIC;

        /**
         * Decrypts on each call, while clientSecret itself keeps the stored form.
         */
        public String getClientSecretDecrypted(PasswordEncryptionService symetricCryptoService) {
            return symetricCryptoService.decryptIfEncrypted(clientSecret);
        }

        public void encryptFields(PasswordEncryptionService symetricCryptoService) {
            clientSecret = symetricCryptoService.encryptIfNotEncrypted(clientSecret);
        }
    }

    public static enum OpenIDTokenEndpointAuthMethod {
        CLIENT_SECRET_BASIC,
        CLIENT_SECRET_POST,
    }

    public boolean enabled;
    public SSOProtocol protocol = SSOProtocol.SAML;
    public List<SSOUserRemappingRule> remappingRules = new ArrayList<>();

    public String samlIDPMetadata;
    /**
     * Null by default, unlike openIDParams, so code that reads it must check first, as
     * encryptFields does.
     */
    public SAMLSPParams samlSPParams;
    public String samlLoginAttribute;

    public OpenIDParams openIDParams = new OpenIDParams();

    public String spnegoKrb5File;
    /**
     * Defaults to the pre-authenticated keytab mode, with realm stripping turned on.
     */
    public SPNEGOMode spnegoMode = SPNEGOMode.PREAUTH_KEYTAB;
    public String spnegoPreauthLogin;
    public String spnegoPreauthPassword;
    public String spnegoPreauthKeytab;
    public String spnegoPreauthPrincipal;
    public String spnegoLoginConfFile;
    public boolean spnegoStripRealm = true;

    /**
     * Encrypts the secrets of whichever sub-blocks are present, so a missing SAML block is simply
     * skipped.
     */
    public void encryptFields(PasswordEncryptionService cryptoService) {
        if (samlSPParams != null) {
            samlSPParams.encryptFields(cryptoService);
        }
        if (openIDParams != null) {
            openIDParams.encryptFields(cryptoService);
        }
    }
}
