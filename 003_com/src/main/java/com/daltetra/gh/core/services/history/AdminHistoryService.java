/*
 * Returns one page of enriched history actions to administrators. The caller's admin rights are
 * checked first, then the data service opens a stream of actions that starts after an optional
 * last action id, and the page is collected from the front of that stream.
 */
package com.daltetra.gh.core.services.history;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.search.HistorySearchConfig;
import com.daltetra.gh.core.models.history.search.HistorySearchPagination;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class AdminHistoryService implements IAdminHistoryService {

	@Autowired
	private IHistoryDataService historyDataService;

	@Autowired
	private IPermissionsService permissionsService;

	@GHReadonlyTransaction
	@Override
	public List<EnrichedHistoryAction> searchHistory(
		AuthCtx authCtx,
		HistorySearchConfig searchConfig,
		@Nullable HistorySearchPagination historySearchPagination)
	throws IOException, UnauthorizedException {

		// This runs before any data access, so a caller who is not an admin gets
		// UnauthorizedException and no query is made.
		permissionsService.checkAdmin(authCtx);

		Optional<HistorySearchPagination> pagination = Optional.ofNullable(historySearchPagination);
		// Try-with-resources closes the stream once the page is collected; with no pagination the
		// search gets a null last action id and the page holds at most 20 actions.
		try (Stream<EnrichedHistoryAction> historyActionStream = historyDataService.searchHistoryStream(searchConfig, pagination.map(p -> p.lastActionId).orElse(null))) {
			return historyActionStream
				.limit(pagination.map(p -> p.pageSize).orElse(20))
				.collect(Collectors.toList());
		}
	}
}
