/*
 * One page of enriched history actions, plus a flag saying whether another page follows, assembled
 * by the static build factory.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class EnrichedHistoryActionSearchResults {

    public boolean hasNextPage;
    /**
     * Unlike EnrichedHistoryAction, there is no default list here, so this stays null unless build
     * or a caller sets it.
     */
    public List<EnrichedHistoryAction> enrichedHistoryActions;

    /**
     * Keeps the list reference as passed. A caller that edits that list afterwards also changes
     * these results.
     */
    public static EnrichedHistoryActionSearchResults build(boolean hasNextPage, List<EnrichedHistoryAction> enrichedHistoryActions) {
        EnrichedHistoryActionSearchResults enrichedHistoryActionSearchResults = new EnrichedHistoryActionSearchResults();
        enrichedHistoryActionSearchResults.hasNextPage = hasNextPage;
        enrichedHistoryActionSearchResults.enrichedHistoryActions = enrichedHistoryActions;

        return enrichedHistoryActionSearchResults;
    }

}
