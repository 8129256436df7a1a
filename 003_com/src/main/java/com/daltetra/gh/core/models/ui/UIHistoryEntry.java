/*
 * Models one history record for the UI. A shared base holds the action id, user, time, type and a
 * list of diffs, and two subclasses add before and after snapshots of either an artifact or a
 * blueprint version. The @PolyJSON mapping ties the entityType values ARTIFACT and
 * BLUEPRINT_VERSION to those two subclasses. Each subclass's build sets only the base fields, so
 * before, after and diff keep their defaults until the caller fills them.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON(
        typeProperty = "entityType",
        value = {
                @Mapping(type = "ARTIFACT", value = UIHistoryEntry.UIArtifactHistoryEntry.class),
                @Mapping(type = "BLUEPRINT_VERSION", value = UIHistoryEntry.UIBlueprintVersionHistoryEntry.class),
        })
public abstract class UIHistoryEntry {
    public static class UIArtifactHistoryEntry extends UIHistoryEntry {
        public @Nullable UIArtifact before;
        public @Nullable UIArtifact after;

        public static UIArtifactHistoryEntry build(long id, @Nullable String actionUser, long timestamp, ActionType type) {
            UIArtifactHistoryEntry res = new UIArtifactHistoryEntry();
            res.actionId = id;
            res.actionUser = actionUser;
            res.timestamp = timestamp;
            res.actionType = type;
            return res;
        }
    }

    public static class UIBlueprintVersionHistoryEntry extends UIHistoryEntry {
        public @Nullable UIBlueprintVersion before;
        public @Nullable UIBlueprintVersion after;

        public static UIBlueprintVersionHistoryEntry build(long id, @Nullable String actionUser, long timestamp, ActionType type) {
            UIBlueprintVersionHistoryEntry res = new UIBlueprintVersionHistoryEntry();
            res.actionId = id;
            res.actionUser = actionUser;
            res.timestamp = timestamp;
            res.actionType = type;
            return res;
        }
    }

    public long actionId;
    // Starts as an empty list rather than null, and neither build method changes it.
    public List<UIDiff> diff = new ArrayList<>();
    public @Nullable String actionUser;
    public long timestamp;
    public ActionType actionType;
}
