/*
 * Contract for updating the artifacts affected when an old blueprint version gives way to a new
 * one.
 */
package com.daltetra.gh.core.services.artifacts.migrator;

import com.daltetra.gh.core.models.blueprints.BlueprintVersion;

import java.io.IOException;

public interface IArtifactMigrator {
    void migrateImpactedArtifacts(final BlueprintVersion oldBPV, final BlueprintVersion newBPV) throws IOException;
}
