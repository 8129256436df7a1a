package com.daltetra.gh.core.storage.blueprints;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

/**
 * Blueprint versions keyed by their blueprint version id, returned enriched.
 */
public interface IBlueprintVersionDAO extends IItemBasedDAO<BlueprintVersionId, BlueprintVersion, EnrichedBlueprintVersion> {
    List<EnrichedBlueprintVersion> listByBlueprint(String blueprintId) throws IOException;
}
