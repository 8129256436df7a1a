/*
 * API key type whose deepCopy builds a fresh instance through the copy constructor, which passes
 * the source on to the base class copy.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.common.server.APIKeyBase;

public class QueryAPIKey extends APIKeyBase {

    public QueryAPIKey() {
        super();
    }
    public QueryAPIKey(QueryAPIKey toCopy) {
        super(toCopy);
    }

    @Override
    public QueryAPIKey deepCopy() {
        return new QueryAPIKey(this);
    }
}
