package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.security.AuthCtx;

import java.util.Set;

public interface IForbiddenTermsService {
    /**
     * Returns the terms to detect, for the given settings and caller context.
     */
    public Set<String> getForbiddenTerms_NoCheck(AuthCtx authCtx, AbstractLLMConnection.ForbiddenTermDetectionSettings settings) throws Exception;
}
