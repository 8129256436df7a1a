/*
 * A migration path failure tagged with the migration-path-failed code. Both constructors build the
 * same message, and one also keeps the cause.
 */
package com.daltetra.gh.core.services.python_execution.migration_paths;

import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

/**
 * Raised when a blueprint version migration path script fails or returns no usable artifact.
 */
public class MigrationPathException extends PythonScriptExecutionException {
    private static final long serialVersionUID = -3095372250963870624L;

    public MigrationPathException(String message, String migrationPathId) {
        super(ScriptCodes.ERR_MIGRATION_PATH_FAILED, buildMessage(message, migrationPathId));
    }

    public MigrationPathException(String message, String migrationPathId, Throwable e) {
        super(ScriptCodes.ERR_MIGRATION_PATH_FAILED, buildMessage(message, migrationPathId), e);
    }

    /**
     * Puts the path id on the first line and the caller's text on the next. For example, "bad
     * output" with path "p1" gives "...migration path: p1\nbad output".
     */
    private static String buildMessage(String message, String migrationPathId) {
        return "An error occurred while running the migration path: " + migrationPathId + "\n" + message;
    }
}
