/*
 * A secret record that the UI model can show: who created and last updated it and when, its
 * permission items, and either a locally held value or a pointer into an external vault. The local
 * value stays wrapped in a SecretString and is exposed only as a plain string through its
 * accessors. For vault secrets, vaultId, remoteSecretRef and remoteSecretVersion say where to
 * fetch it; the Azure provider requires the ref and treats a blank version as the latest.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.utils.SecretString;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class DKUSecret {
    /**
     * Starts as LOCAL, and the setter keeps it non-null.
     */
    private DKUSecretType type = DKUSecretType.LOCAL;
    private String ref;
    private String description;
    private String createdBy;
    /**
     * Creation time as a nullable Long; the unit is not set here.
     */
    private Long createdOn;
    private String lastUpdatedBy;
    private Long lastUpdatedOn;
    /**
     * The local value, wrapped; read and written only through getSecret and setSecret.
     */
    private SecretString secret;
    private String vaultId;
    private String remoteSecretRef;
    /**
     * A blank value means the vault's current version is fetched.
     */
    private String remoteSecretVersion;
    /**
     * Starts empty, but the setter stores whatever it is given, null included.
     */
    private List<DKUSecretPermissionItem> permissionItems = new ArrayList<>();

    public String getRef() {
        return ref;
    }
    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String desc) {
        this.description = desc;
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

    public DKUSecretType getType() {
        return this.type;
    }
    public void setType(DKUSecretType type) {
        // A null type falls back to LOCAL, so getType never returns null.
        this.type = type == null ? DKUSecretType.LOCAL : type;
    }

    public String getSecret() {
        // Gives null when no value is stored.
        return SecretString.getSecretOrNull(this.secret);
    }
    public void setSecret(String secret) {
        // A null input stores a null wrapper.
        this.secret = SecretString.buildOrNull(secret);
    }
    public String getVaultId() {
        return vaultId;
    }
    public void setVaultId(String vaultId) {
        this.vaultId = vaultId;
    }
    public String getRemoteSecretRef() {
        return remoteSecretRef;
    }
    public void setRemoteSecretRef(String remoteSecretRef) {
        this.remoteSecretRef = remoteSecretRef;
    }
    public String getRemoteSecretVersion() {
        return remoteSecretVersion;
    }
    public void setRemoteSecretVersion(String remoteSecretVersion) {
        this.remoteSecretVersion = remoteSecretVersion;
    }

    public List<DKUSecretPermissionItem> getPermissionItems() {
        return permissionItems;
    }
    public void setPermissionItems(List<DKUSecretPermissionItem> permissionItems) {
        this.permissionItems = permissionItems;
    }
}
