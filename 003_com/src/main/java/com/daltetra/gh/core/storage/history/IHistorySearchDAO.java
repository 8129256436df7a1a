/*
 * Streams enriched history actions that match a search configuration, with an optional action id
 * that callers may pass as null.
 */
package com.daltetra.gh.core.storage.history;

import com.daltetra.gh.core.models.history.EnrichedHistoryAction;
import com.daltetra.gh.core.models.history.search.HistorySearchConfig;

import java.io.IOException;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface IHistorySearchDAO {
    Stream<EnrichedHistoryAction> searchHistoryActionsStream(HistorySearchConfig searchConfig, @Nullable Long afterActionId) throws IOException;
}
