package com.daltetra.common.server;

import com.daltetra.dip.utils.JSON;

/**
 * Plain holder of an API key and its metadata, with no validation.
 */
public class APIKeyBase {
    public String id;
    public String key;

    public String label;
    public String description;

    public long createdOn;
    public String createdBy;
    
    public APIKeyBase() {
    }

    /**
     * Copies the base fields; subclasses copy their own.
     */
    public APIKeyBase(APIKeyBase toCopy) {
        this.id = toCopy.id;
        this.key = toCopy.key;
        this.label = toCopy.label;
        this.description = toCopy.description;
        this.createdOn = toCopy.createdOn;
        this.createdBy = toCopy.createdBy;
    }

    public String getKey() {
        return key;
    }

    /**
     * A managed key is created and handled by the platform, not by users; plain keys are not.
     */
    public boolean isManagedKey() {
        return false;
    }

    /**
     * Hides the secret of this object before it is sent out. Saving it afterwards would store the
     * placeholder as the key.
     */
    public void redactKeySecret() {
        this.key = "******";
    }

    /**
     * A copy through JSON of the key as its own class; subclasses with nested state override it.
     */
    public APIKeyBase deepCopy() {
        return JSON.deepCopy(this);
    }
}
