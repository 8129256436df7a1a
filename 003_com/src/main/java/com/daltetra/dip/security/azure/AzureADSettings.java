package com.daltetra.dip.security.azure;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

/**
 * The settings of Azure AD as a source of users and groups.
 */
public class AzureADSettings {
    /**
     * Who may read the Azure AD groups of users, through the list-access recipe.
     */
    public enum AzureADGroupsRetrievableBy {
        NOBODY,
        EVERYBODY
    }

    public boolean enabled;
    public boolean autoProvisionUsersAtLoginTime;
    public boolean useGlobalProxy;
    public AzureADGroupsRetrievableBy azureADGroupsRetrievableBy = AzureADGroupsRetrievableBy.NOBODY;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * None of the fields above is a secret, so nothing is encrypted.
     */
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
    }
}
