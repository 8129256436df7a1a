/*
 * Abstract base for vault configurations. It holds shared metadata, user and group permission
 * items, a regex for allowed remote secret references, and cache settings. The PolyJSON mappings
 * pair each concrete subclass with a type string. Two hooks, reuseStoredSensitiveFieldsFrom and
 * clearSensitiveValues, do nothing by default and are left for subclasses to override.
 * sanitizedForRead runs clearSensitiveValues on a deep copy, so the original instance is left
 * untouched.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@PolyJSON({
          @Mapping(value = AWSSecretsManagerVaultDefinition.class, type = "AWS_SECRETS_MANAGER"),
          @Mapping(value = AzureKeyVaultVaultDefinition.class, type = "AZURE_KEY_VAULT"),
          @Mapping(value = GCPSecretManagerVaultDefinition.class, type = "GCP_SECRET_MANAGER"),
})
@UIModel
public abstract class DKUVaultDefinition {

    private String id;

    private DKUVaultType type;

    private String description;

    private String createdBy;

    private Long createdOn;

    private String lastUpdatedBy;

    private Long lastUpdatedOn;

    // Starts as an empty list rather than null, though setPermissionItems accepts any list,
    // including null.
    private List<DKUVaultPermissionItem> permissionItems = new ArrayList<>();

    private String allowedRemoteSecretRefRegex;

    private DKUVaultCacheSettings cacheSettings = new DKUVaultCacheSettings();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DKUVaultType getType() {
        return type;
    }

    public void setType(DKUVaultType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Long createdOn) {
        this.createdOn = createdOn;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Long getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public void setLastUpdatedOn(Long lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
    }

    public List<DKUVaultPermissionItem> getPermissionItems() {
        return permissionItems;
    }

    public void setPermissionItems(List<DKUVaultPermissionItem> permissionItems) {
        this.permissionItems = permissionItems;
    }

    public String getAllowedRemoteSecretRefRegex() {
        return allowedRemoteSecretRefRegex;
    }

    public void setAllowedRemoteSecretRefRegex(String allowedRemoteSecretRefRegex) {
        this.allowedRemoteSecretRefRegex = allowedRemoteSecretRefRegex;
    }

    // Recreates default settings when the field is null, so callers always get an object holding
    // either the five-minute default or a stored value.
    public DKUVaultCacheSettings getCacheSettings() {
        if(cacheSettings == null){
            cacheSettings = new DKUVaultCacheSettings();
        }
        return cacheSettings;
    }

    public void reuseStoredSensitiveFieldsFrom(DKUVaultDefinition originalVault) {
        // nothing by default
    }

    // The deep copy is cleared instead of this instance, so the result can be handed out while
    // this definition keeps its own values.
    public DKUVaultDefinition sanitizedForRead() {
        final DKUVaultDefinition sanitizedVault = (DKUVaultDefinition) JSON.deepCopy(this);
        sanitizedVault.clearSensitiveValues();
        return sanitizedVault;
    }

    // Called by sanitizedForRead on the copy only; subclasses override it to blank their own
    // fields.
    protected void clearSensitiveValues() {
        // nothing by default
    }
}
