package com.daltetra.gh.core.services.history;

import com.daltetra.gh.core.models.EntityType;
import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.HistoryRevision;
import com.daltetra.gh.core.models.history.RevisionType;
import com.daltetra.gh.core.models.history.search.HistorySearchConfig;

import java.io.IOException;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface IHistoryDataService {

	/**
	 * Builds a revision tied to the current action context; the caller must hold a write
	 * transaction.
	 */
	HistoryRevision createRevision(RevisionType revisionType, EntityType entityType) throws IOException;

	/**
	 * Same as createRevision, but draws no revision id (it is left at 0): batch writes give each
	 * row its own id in SQL.
	 */
	HistoryRevision createRevisionWithoutId(RevisionType revisionType, EntityType entityType) throws IOException;

	/**
	 * Callers must close the returned stream, as AdminHistoryService does with try-with-resources.
	 */
	Stream<EnrichedHistoryAction> searchHistoryStream(
		HistorySearchConfig searchConfig,
		@Nullable Long lastActionId
	) throws IOException;
}
