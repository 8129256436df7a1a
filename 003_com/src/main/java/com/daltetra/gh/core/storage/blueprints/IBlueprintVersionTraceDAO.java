package com.daltetra.gh.core.storage.blueprints;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;
import java.util.List;

/**
 * Blueprint version traces (status and origin version) keyed by their blueprint version id.
 */
public interface IBlueprintVersionTraceDAO extends IItemBasedDAO<BlueprintVersionId, BlueprintVersionTrace, BlueprintVersionTrace> {
    /**
     * The traces whose origin version is the given one.
     */
    List<BlueprintVersionTrace> listByOriginVersion(BlueprintVersionId blueprintVersionId) throws IOException;
}
