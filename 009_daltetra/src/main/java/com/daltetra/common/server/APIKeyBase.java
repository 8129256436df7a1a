package com.daltetra.common.server;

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
}
