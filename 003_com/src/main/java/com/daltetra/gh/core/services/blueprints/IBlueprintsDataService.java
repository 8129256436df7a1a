/*
 * Declares storage-level get, list, store, delete and count operations for blueprints and
 * blueprint versions, returning enriched models. Unlike the admin services, no method here takes
 * an AuthCtx.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface IBlueprintsDataService {

    EnrichedBlueprint getBlueprint(String blueprintId) throws IOException;
    EnrichedBlueprint getBlueprintOrNull(String blueprintId) throws IOException;
    List<EnrichedBlueprint> listBlueprints() throws IOException;
    /**
     * A single store method serves both the create and update cases; the creation flag tells it
     * which one applies.
     */
    EnrichedBlueprint storeBlueprint(Blueprint blueprint, boolean creation) throws IOException;
    void deleteBlueprint(String blueprintId) throws IOException;

    EnrichedBlueprintVersion getBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;
    @Nullable
    EnrichedBlueprintVersion getBlueprintVersionOrNull(BlueprintVersionId blueprintVersionId) throws IOException;
    List<EnrichedBlueprintVersion> listBlueprintVersions() throws IOException;
    List<EnrichedBlueprintVersion> listBlueprintVersionsByBlueprint(String blueprintId) throws IOException;
    /**
     * InitiatedFromBlueprintVersion is optional and may be null when the version does not start
     * from another one.
     */
    EnrichedBlueprintVersion createBlueprintVersion(BlueprintVersion blueprintVersion, @Nullable String InitiatedFromBlueprintVersion) throws IOException;
    /**
     * isImportPurpose marks saves that are made as part of an import.
     */
    EnrichedBlueprintVersion saveBlueprintVersion(BlueprintVersion blueprintVersion, boolean isImportPurpose) throws IOException;
    EnrichedBlueprintVersion updateBlueprintVersionStatus(BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException;
    void deleteBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;
    /**
     * Returns the count as a long, keyed by the full BlueprintVersionId.
     */
    long countBlueprintVersionExistingArtifacts(BlueprintVersionId blueprintVersionId) throws IOException;

}
