/*
 * An admin API key with a managed flag and an optional expiry in days, plus a copy path that
 * derives the expiry timestamp.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.common.server.APIKeyBase;

public class AdminAPIKey extends APIKeyBase {
    public Boolean managedKey = false; // null == false
    public Integer expiry; // The expiration duration in days
    public long expiresOn;

    public AdminAPIKey() {
    }

    public AdminAPIKey(AdminAPIKey key){
        super(key);
        this.managedKey = key.managedKey;
        this.expiry = key.expiry;
        // With expiry set, expiresOn is recomputed from createdOn: 30 days adds 30*24*60*60*1000 =
        // 2,592,000,000 ms; otherwise the stored timestamp is kept.
        if (key.expiry != null){
            this.expiresOn = key.createdOn + key.expiry * 24 * 60 * 60 * 1000L;
        } else {
            this.expiresOn = key.expiresOn;
        }
    }

    @Override
    public boolean isManagedKey() {
        return (managedKey != null && managedKey);
    }

    public boolean isValidKey() {
        // An expiresOn of 0 means the key never expires.
        return expiresOn == 0 || expiresOn > System.currentTimeMillis();
    }

    public void clearManagedKeyField() {
        managedKey = null;
    }

    @Override
    public AdminAPIKey deepCopy() {
        return new AdminAPIKey(this);
    }
}
