/*
 * A Python execution request holding a migration path, the source enriched artifact, the target
 * enriched blueprint version and an optional auth context identifier. The ticket secret goes to
 * the base request.
 */
package com.daltetra.gh.core.services.python_execution.migration_paths;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.services.python_execution.PythonExecutionRequest;

import org.jspecify.annotations.Nullable;

/**
 * Request to run the script of a migration path on an artifact, moving it to the target
 * blueprint version.
 */
public class MigrationPathRequest extends PythonExecutionRequest {

    /**
     * Type tag naming this request kind.
     */
    public static final String TYPE = "migration-path-request";

    public BlueprintVersionMigrationPath migrationPath;
    public EnrichedArtifact sourceEnrichedArtifact;
    public EnrichedBlueprintVersion targetEnrichedBlueprintVersion;
    /**
     * May be null, and nothing here checks or fills it.
     */
    public @Nullable String authCtxIdentifier;

    /**
     * Leaves every field null until it is set.
     */
    public MigrationPathRequest() {}

    public MigrationPathRequest(String ticketSecret, BlueprintVersionMigrationPath migrationPath, EnrichedArtifact sourceEnrichedArtifact,
                                EnrichedBlueprintVersion targetEnrichedBlueprintVersion, @Nullable String authCtxIdentifier) {
        super(ticketSecret);
        this.migrationPath = migrationPath;
        this.sourceEnrichedArtifact = sourceEnrichedArtifact;
        this.targetEnrichedBlueprintVersion = targetEnrichedBlueprintVersion;
        this.authCtxIdentifier = authCtxIdentifier;
    }
}
