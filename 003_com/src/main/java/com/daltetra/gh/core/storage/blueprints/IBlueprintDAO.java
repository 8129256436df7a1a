package com.daltetra.gh.core.storage.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;

/**
 * Blueprints keyed by their id, returned enriched.
 */
public interface IBlueprintDAO extends IItemBasedDAO<String, Blueprint, EnrichedBlueprint> {
    /**
     * Locks the whole blueprints table until the transaction ends.
     */
    void lockBlueprintsTable() throws IOException;
}
