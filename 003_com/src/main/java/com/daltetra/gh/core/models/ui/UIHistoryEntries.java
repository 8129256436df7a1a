/*
 * Holds one page of history entries grouped by action, with a flag for whether another page
 * exists.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UIHistoryEntries {

    public List<UIHistoryEntriesGroupedByAction> historyEntriesGroupedByActions = new ArrayList<>();
    public boolean hasNextPage;

    public static UIHistoryEntries build(@Nullable List<UIHistoryEntriesGroupedByAction> historyEntriesGroupedByActions, boolean hasNextPage) {
        final UIHistoryEntries uiHistoryEntries = new UIHistoryEntries();

        // A null list keeps the default empty list, and a non-null one is copied so the caller's
        // later edits do not show here.
        if (historyEntriesGroupedByActions != null) {
            uiHistoryEntries.historyEntriesGroupedByActions = new ArrayList<>(historyEntriesGroupedByActions);
        }
        uiHistoryEntries.hasNextPage = hasNextPage;

        return uiHistoryEntries;
    }
}
