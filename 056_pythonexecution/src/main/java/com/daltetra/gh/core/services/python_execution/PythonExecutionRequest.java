/*
 * Defines the request payloads for Python script execution: a shared abstract base holding a
 * secret string and a timeout, with one concrete subclass each for logical hooks, migration paths
 * and auto-governance scripts. Each subclass carries its own inputs as public fields and a TYPE
 * string.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.blueprints.HookPhase;
import com.daltetra.gh.core.models.blueprints.LogicalHook;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;

/**
 * Each Mapping pairs a subclass with its TYPE constant, so a new request kind needs both a
 * subclass and an entry in this list.
 */
@PolyJSON({
        @Mapping(value = PythonExecutionRequest.LogicalHookRequest.class, type = PythonExecutionRequest.LogicalHookRequest.TYPE),
        @Mapping(value = PythonExecutionRequest.MigrationPathRequest.class, type = PythonExecutionRequest.MigrationPathRequest.TYPE),
        @Mapping(value = PythonExecutionRequest.AutoGovernanceScriptRequest.class, type = PythonExecutionRequest.AutoGovernanceScriptRequest.TYPE)
})
public abstract class PythonExecutionRequest {
    public String ticketSecret;
    public long timeout;

    // Holds one hook and the phase it runs in, with the existing and new artifact states side by
    // side.
    public static class LogicalHookRequest extends PythonExecutionRequest {
        public static final String TYPE = "logical-hook-request";

        public LogicalHook hook;
        public HookPhase hookPhase;
        public EnrichedArtifact existingEnrichedArtifact;
        public EnrichedArtifact newEnrichedArtifact;
    }

    public static class MigrationPathRequest extends PythonExecutionRequest {
        public static final String TYPE = "migration-path-request";

        public BlueprintVersionMigrationPath migrationPath;
        public EnrichedArtifact sourceEnrichedArtifact;
        public EnrichedBlueprintVersion targetEnrichedBlueprintVersion;
    }

    // The script text travels inside the request itself.
    public static class AutoGovernanceScriptRequest extends PythonExecutionRequest {
        public static final String TYPE = "autogovernance-script-request";

        public String script;
        public EnrichedArtifact dkuEnrichedArtifact;
    }

}
