/*
 * Immutable record of one preparation session: a generated id, the identifier of the user who
 * created it, and the request. The constructor is package-private, so only code in this package
 * creates sessions.
 */
package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.common.base.Preconditions;

public class DataframePreparationSession {

    private final String id;
    private final String userIdentifier;
    private final DataframePreparationRequest preparationRequest;

    DataframePreparationSession(AuthCtx authCtx, DataframePreparationRequest preparationRequest) {
        // checkNotNull rejects a null request with a NullPointerException.
        this.preparationRequest = Preconditions.checkNotNull(preparationRequest);
        this.id = SecretKeyGenerator.generate(10);
        this.userIdentifier = authCtx.getIdentifier();
    }

    public String getSessionId() {
        return this.id;
    }

    public DataframePreparationRequest getPreparationRequest() {
        return preparationRequest;
    }

    public String getUserIdentifier() {
        return this.userIdentifier;
    }
}
