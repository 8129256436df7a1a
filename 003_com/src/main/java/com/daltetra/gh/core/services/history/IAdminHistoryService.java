/*
 * Contract for the admin history search: it returns one page of enriched history actions, starting
 * after the last action id of an optional pagination, and declares UnauthorizedException for
 * rejected callers.
 */
package com.daltetra.gh.core.services.history;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.search.HistorySearchConfig;
import com.daltetra.gh.core.models.history.search.HistorySearchPagination;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IAdminHistoryService {

	List<EnrichedHistoryAction> searchHistory(
		AuthCtx authCtx,
		HistorySearchConfig searchConfig,
		@Nullable HistorySearchPagination historySearchPagination
	) throws IOException, UnauthorizedException;
}
