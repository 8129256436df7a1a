/*
 * A page of history entries for one action id, with hasNextPage telling whether more entries
 * follow; build copies the passed list into a new ArrayList, so later changes to the caller's list
 * do not reach this object, and a null list leaves the empty default.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UIHistoryEntriesGroupedByAction {
    public long actionId;
    public List<UIHistoryEntry> historyEntries = new ArrayList<>();
    public boolean hasNextPage;

    public static UIHistoryEntriesGroupedByAction build(long actionId, @Nullable List<? extends UIHistoryEntry> historyEntries, boolean hasNextPage) {
        UIHistoryEntriesGroupedByAction res = new UIHistoryEntriesGroupedByAction();
        res.actionId = actionId;
        if (historyEntries != null) {
            res.historyEntries = new ArrayList<>(historyEntries);
        }
        res.hasNextPage = hasNextPage;
        return res;
    }
}
