/*
 * Gathers the optional filters for an artifact timeline search. Ids and date bounds are nullable,
 * while the list filters start empty rather than null.
 */
package com.daltetra.gh.core.models.history.timeline;

import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class ArtifactTimelineSearchConfig {
    public @Nullable Long actionId;
    /**
     * Each list filter starts empty, so a config with no filters set has no null lists.
     */
    @UINotRequired public List<String> artifactIds = new ArrayList<>();
    @UINotRequired public List<String> blueprintIds = new ArrayList<>();
    @UINotRequired public List<String> fieldIds = new ArrayList<>();
    public @Nullable Long actionAfterDate; // In epoch
    public @Nullable Long actionBeforeDate; // In epoch
    @UINotRequired public List<String> users = new ArrayList<>();
    @UINotRequired public List<ActionType> actionTypes = new ArrayList<>();
}
