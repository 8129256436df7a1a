package com.daltetra.dip.security.model;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * Abstract type for public API keys: an API key with an expiry time.
 */
@UIModel
public abstract class PublicAPIKey extends APIKeyBase {
    /**
     * Expiry time in epoch milliseconds; 0 means the key never expires.
     */
    public long expiresOn;

    public PublicAPIKey() {
    }

    public PublicAPIKey(PublicAPIKey toCopy) {
        super(toCopy);
        this.expiresOn = toCopy.expiresOn;
    }
}
