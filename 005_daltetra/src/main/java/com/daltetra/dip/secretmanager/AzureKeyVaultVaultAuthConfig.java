/*
 * Base type for Azure Key Vault authentication configs. The PolyJSON mapping picks the concrete
 * subclass from a type tag. Each subclass reports its mode, validates itself and builds a token
 * credential. A subclass that holds a secret overrides the protected sensitive-value hooks, which
 * otherwise report no value, no scope and ignore writes.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.http.HttpClient;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@PolyJSON({
    @Mapping(value = AzureEnvironmentAuthConfig.class, type = "ENVIRONMENT"),
    @Mapping(value = AzureManagedIdentityAuthConfig.class, type = "MANAGED_IDENTITY"),
    @Mapping(value = AzureClientSecretAuthConfig.class, type = "CLIENT_SECRET"),
    @Mapping(value = AzureClientCertificateAuthConfig.class, type = "CLIENT_CERTIFICATE")
})
public abstract class AzureKeyVaultVaultAuthConfig {
    public abstract AzureKeyVaultAuthMode getType();

    public abstract void validate();

    public abstract TokenCredential buildCredential(HttpClient httpClient);

    // Copies the stored secret only when the mode and the reuse scope both match and this config's
    // own value is blank. A non-blank value that was just entered is never overwritten.
    final void reuseStoredSensitiveValueFrom(AzureKeyVaultVaultAuthConfig originalAuthConfig) {
        if (getType() != originalAuthConfig.getType()) {
            return;
        }
        if (!Objects.equals(getSensitiveValueReuseScope(), originalAuthConfig.getSensitiveValueReuseScope())) {
            return;
        }

        if (StringUtils.isBlank(getSensitiveValue())) {
            setSensitiveValue(originalAuthConfig.getSensitiveValue());
        }
    }

    // Default for configs without a secret; with it, reuse copies null, which the default setter
    // ignores.
    protected String getSensitiveValue() {
        return null;
    }

    protected void setSensitiveValue(String value) {
    }

    // Blanks the secret by writing "", which the reuse step treats as blank so the stored value
    // can later be restored.
    public void clearSensitiveValues() {
        setSensitiveValue("");
    }

    protected String getSensitiveValueReuseScope() {
        return null;
    }
}
