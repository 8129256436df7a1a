/*
 * Pairs one history action with its enriched revisions. The static build factory fills both fields
 * in one call.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class EnrichedHistoryAction {

    public HistoryAction historyAction;
    /**
     * Starts as an empty list, so an instance made without build has no null list to guard
     * against.
     */
    public List<EnrichedHistoryRevision> historyRevisions = new ArrayList<>();

    /**
     * The list reference is stored as given, not copied. It replaces the default empty list, so a
     * null argument leaves the field null.
     */
    public static EnrichedHistoryAction build(HistoryAction historyAction, List<EnrichedHistoryRevision> historyRevisions) {
        EnrichedHistoryAction enrichedHistoryAction = new EnrichedHistoryAction();
        enrichedHistoryAction.historyAction = historyAction;
        enrichedHistoryAction.historyRevisions = historyRevisions;

        return enrichedHistoryAction;
    }

}
