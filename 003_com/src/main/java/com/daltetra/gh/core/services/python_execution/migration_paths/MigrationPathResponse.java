package com.daltetra.gh.core.services.python_execution.migration_paths;

import com.daltetra.gh.core.services.python_execution.PythonExecutionResponse;

/**
 * The answer of a blueprint version migration path script: the migrated artifact as JSON text.
 */
public class MigrationPathResponse extends PythonExecutionResponse {
    public String migratedArtifact;
}
