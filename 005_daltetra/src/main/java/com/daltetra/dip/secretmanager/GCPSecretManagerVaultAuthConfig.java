/*
 * Abstract base for a vault's Secret Manager auth settings, stored as polymorphic JSON in which
 * the type 'ENVIRONMENT' or 'KEYPAIR' selects the subclass. Subclasses supply the base
 * credentials, validation and their mode. The defaults here turn off impersonation and WIF
 * exchange and hold no sensitive value.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelibgcp.com.google.auth.http.HttpTransportFactory;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.lang3.StringUtils;

@PolyJSON(value = {
    @Mapping(value = GCPEnvironmentAuthConfig.class, type = "ENVIRONMENT"),
    @Mapping(value = GCPKeypairAuthConfig.class, type = "KEYPAIR")
})
public abstract class GCPSecretManagerVaultAuthConfig {

    // Keeps an already stored secret when an edit arrives with that field blank, but only if the
    // auth mode is unchanged, so this method never carries a value across modes.
    final void reuseStoredSensitiveValueFrom(GCPSecretManagerVaultAuthConfig originalAuthConfig) {
        if (this.getType() == originalAuthConfig.getType() && StringUtils.isBlank(this.getSensitiveValue())) {
            setSensitiveValue(originalAuthConfig.getSensitiveValue());
        }
    }

    // The base getter returns null and the setter ignores its input, so reuse and clearing do
    // nothing unless a subclass overrides both.
    protected String getSensitiveValue() {
        return null;
    }

    protected void setSensitiveValue(String value) {
        // no sensitive value to set
    }

    // Sets an empty string rather than null; because the field is then blank,
    // reuseStoredSensitiveValueFrom can later refill it.
    public void clearSensitiveValues() {
        setSensitiveValue("");
    }

    public void encryptSensitiveFields(PasswordEncryptionService passwordEncryptionService, DKUSecretAccessCtx secretAccessCtx) {
        // nothing to do by default
    }

    public String getUniverseDomain() {
        return null;
    }

    public boolean isImpersonateServiceAccountAfterInitialAuth() {
        return false;
    }

    public String getServiceAccountToImpersonateAfterInitialAuth() {
        return null;
    }

    public boolean isPerformWIFTokenExchange() {
        return false;
    }

    public String getWifPoolProviderIncomingAudience() {
        return null;
    }

    public String getWifTokenAudience() {
        return null;
    }

    public String getWifTokenEndpoint() {
        return null;
    }

    abstract public GCPSecretManagerAuthMode getType();

    abstract protected GoogleCredentials buildBaseCredentials(HttpTransportFactory transportFactory) throws IOException, GeneralSecurityException;

    abstract public void validate();

}
