/*
 * Holds one recorded history action as plain public fields: its id, type, time and user. The
 * static build factory fills every field in one call, and the user may be null.
 */
package com.daltetra.gh.core.models.history;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class HistoryAction {
    public long id;
    public ActionType type;
    public long timestamp;
    public @Nullable String user;

    public static HistoryAction build(long id, ActionType type, long timestamp, @Nullable String user) {
        HistoryAction action = new HistoryAction();
        action.id = id;
        action.type = type;
        action.timestamp = timestamp;
        action.user = user;
        return action;
    }
}
