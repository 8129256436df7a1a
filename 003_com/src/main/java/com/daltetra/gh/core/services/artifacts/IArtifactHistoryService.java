/*
 * Declares one lookup: an artifact's history, read under the caller's authorization context, with
 * optional pagination.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.history.EnrichedHistoryActionSearchResults;
import com.daltetra.gh.core.models.history.search.HistorySearchPagination;

import java.io.IOException;

import javax.annotation.Nullable;

public interface IArtifactHistoryService {
    /**
     * Pagination may be null, and both IO failures and security refusals propagate to the caller.
     */
    EnrichedHistoryActionSearchResults getArtifactHistory(AuthCtx authCtx, String artifactId, @Nullable HistorySearchPagination historySearchPagination) throws IOException, DKUSecurityException;
}
