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
    
    public String getKey() {
        return key;
    }

    /**
     * A copy through JSON of the key as its own class; subclasses with nested state override it.
     */
    public APIKeyBase deepCopy() {
        return JSON.deepCopy(this);
    }
}
