/*
 * A copy of a global API key's id, label, description, creator and creation time for the UI. build
 * copies these five fields one by one from the key and takes nothing else from it.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * What the UI may show of a global API key: never its secret.
 */
@UIModel
public class PublicGlobalAPIKey {
    public String id;
    public String label;
    public String description;
    public long createdOn;
    public String createdBy;

    public static PublicGlobalAPIKey build(AbstractGlobalScopePublicAPIKey apiKey) {
        PublicGlobalAPIKey publicKey = new PublicGlobalAPIKey();
        publicKey.id = apiKey.id;
        publicKey.label = apiKey.label;
        publicKey.description = apiKey.description;
        publicKey.createdOn = apiKey.createdOn;
        publicKey.createdBy = apiKey.createdBy;
        return publicKey;
    }
}
