/*
 * Holds the SSO configuration bound to the UI model: the selected protocol, per-protocol
 * parameters for SAML, OpenID and SPNEGO, and the provisioning and group settings exposed through
 * UserSupplierSettings. The nested SAML and OpenID parameter classes each encrypt their single
 * secret field in place through a PasswordEncryptionService. The access context is tagged with the
 * "sso" supplier and the protocol, and decryption happens on demand with hidden visibility. The
 * outer encryptFields forwards to both nested objects whatever protocol is selected and leaves the
 * SPNEGO preauth password as it is. Group filtering reads the enableGroups flag of the active
 * protocol.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@UIModel
public class SSOSettings implements UserSupplierSettings {

    public enum SSOProtocol {
        SAML, SPNEGO, OPENID
    }

    public enum SPNEGOMode {
        PREAUTH_KEYTAB, CUSTOM_LOGIN_CONF
    }

    /**
     * SAML service-provider settings; keystorePassword is the only field that goes through
     * encryption.
     */
    public static class SAMLSPParams {
        public String entityId;
        public String acsURL;
        public boolean signRequests;
        public String keystoreFile;
        public String keystorePassword;
        public String keyAlias;
        public String hashingAlgorithm = "SHA256";
        public String displayNameAttribute = "firstName";
        public String emailAttribute = "email";
        public boolean enableGroups = false;
        public String groupsAttribute = "member";
        public boolean enableRelayState = false;

        /**
         * encryptIfNotEncryptedOrEmpty turns an empty password into null and keeps values that are
         * already encrypted or are secret references. The context fields (supplier "sso", protocol
         * "saml", field "Keystore password") match those used in decryptKeystorePassword.
         */
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
            this.keystorePassword = cryptoService
                    .encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                            .authCtx(authCtx).userSupplier("sso").property("protocol", "saml")
                            .field("Keystore password").build(), keystorePassword);
        }

        /**
         * Decrypts on each call without caching the result; the Optional is empty when the service
         * returns null, for example for a null stored password.
         */
        public Optional<String> decryptKeystorePassword(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
            String ksPassword =  cryptoService
                    .decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                            .authCtx(authCtx).userSupplier("sso").property("protocol", "saml")
                            .field("Keystore password").build(), keystorePassword);
            return Optional.ofNullable(ksPassword);
        }

    }

    /**
     * OpenID client settings; clientSecret is the only field that goes through encryption.
     */
    public static class OpenIDParams {
        public String clientId;
        public String clientSecret;
        public String scope = "openid email";
        public String issuer;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String jwksUri;
        public String claimKeyIdentifier = "email";
        public boolean lowercaseIdentifier = false;
        public String claimKeyDisplayName = "displayName";
        public String claimKeyEmail = "email";
        public boolean enableGroups = false;
        public String claimKeyGroups = "groups";
        public boolean useGlobalProxy = true;
        public boolean usePKCE = true;
        public String prompt;
        public OpenIDTokenEndpointAuthMethod tokenEndpointAuthMethod = OpenIDTokenEndpointAuthMethod.CLIENT_SECRET_BASIC;

        /**
         * Returns the plain secret, or the secret-manager content when clientSecret holds a
         * reference; nothing is cached between calls.
         */
        public String getClientSecretDecrypted(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
            return passwordEncryptionService
                    .decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                            .authCtx(authCtx).userSupplier("sso").property("protocol", "openid")
                            .field("OpenID client secret").build(), clientSecret);
        }

        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
            this.clientSecret = passwordEncryptionService
                    .encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                            .authCtx(authCtx).userSupplier("sso").property("protocol", "openid")
                            .field("OpenID client secret").build(), clientSecret);
        }
    }

    public enum OpenIDTokenEndpointAuthMethod {
         CLIENT_SECRET_BASIC
        , CLIENT_SECRET_POST
    }

    /**
     * Selects which nested enableGroups flag areGroupsEnabled reads; it must not be null, because
     * switching on a null enum throws NullPointerException.
     */
    public SSOProtocol protocol = SSOProtocol.SAML;
    public List<UserRemappingRule> remappingRules = new ArrayList<>();

    // Used for SAML
    public String samlIDPMetadata;
    public SAMLSPParams samlSPParams = new SAMLSPParams();
    public String samlLoginAttribute;

    // Used for OpenID
    public OpenIDParams openIDParams = new OpenIDParams();

    // Used for SPNEGO
    public String spnegoKrb5File;
    public SPNEGOMode spnegoMode = SPNEGOMode.PREAUTH_KEYTAB;
    public String spnegoPreauthLogin;
    public String spnegoPreauthPassword;
    public String spnegoPreauthKeytab;
    public String spnegoPreauthPrincipal;
    public String spnegoLoginConfFile;
    public boolean spnegoStripRealm = true;

    /// Flag indicating if SSO is enabled or disabled
    public boolean enabled = false;

    /**
     * Null means getOrder falls back to the default order of the user source type.
     */
    @UINullable
    public Integer order;

    public boolean autoProvisionUsersAtLoginTime = true;
    public boolean autoSyncUsersAtLoginTime = false;

    public String defaultUserProfile;
    public List<GroupProfile> groupProfiles = new ArrayList<>();

	/**
	 * Group names are stored exactly as entered; getAuthorizedGroups trims and filters them when
	 * read.
	 */
	public List<String> authorizedGroups = new ArrayList<>();

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
        return autoProvisionUsersAtLoginTime;
    }

    @Override
    public boolean isUsersAutoSyncAtLoginTimeEnabled() {
        return autoSyncUsersAtLoginTime;
    }

    @Override
    public boolean isOnDemandUsersSyncEnabled() {
        return false;
    }

    @Override
    public String getDefaultUserProfile() {
        return defaultUserProfile;
    }

    @Override
    public Integer getOrder() {
        // For example, order null returns getUserSourceType().getDefaultOrder(), while order 5
        // returns 5.
        return order != null ? order : getUserSourceType().getDefaultOrder();
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.LOCAL_NO_AUTH;
    }

    /**
     * Each nested object is skipped when null; both are encrypted even if only one protocol is
     * selected.
     */
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService cryptoService) {
        if (samlSPParams != null)
            samlSPParams.encryptFields(authCtx, cryptoService);
        if (openIDParams != null)
            openIDParams.encryptFields(authCtx, cryptoService);
    }

    @Override
    public List<GroupProfile> getProfileMappings() {
        return groupProfiles;
    }
    
    /**
     * For example, [" admins ", "", "admins"] gives {"admins"} when groups are enabled for the
     * active protocol, and an empty set otherwise. A new set is built on each call.
     */
    @Override
    public Set<String> getAuthorizedGroups() {
        return areGroupsEnabled() ? 
            authorizedGroups.stream().map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toSet()) 
            : Collections.emptySet();
    }

    /**
     * Returns true if groups are enabled for the selected protocol (OpenID or SAML).
     * False otherwise.
     */
    private boolean areGroupsEnabled() {
        // SPNEGO falls to the default branch, so authorized groups are always empty under SPNEGO.
        switch(protocol) {
        case OPENID:
            return openIDParams.enableGroups;
        case SAML:
            return samlSPParams.enableGroups;
        default:
            return false;
        }
    }

    @Override
    public List<UserRemappingRule> getUserRemappingRules() {
        return remappingRules;
    }

    @Override
    public boolean isOnDemandUsersProvisioningEnabled() {
        return false;
    }

    public static class SSOUserRemappingRule {
        public String ruleFrom;
        public String ruleTo;
    }
}
