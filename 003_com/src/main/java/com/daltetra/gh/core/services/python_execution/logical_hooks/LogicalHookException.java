/*
 * Builds the exception raised when a logical hook script fails, always with the hook-failure code
 * and a readable message. Both constructors route their arguments through the same message
 * builder, and the second also keeps the underlying cause. The artifact and the field messages may
 * be null, in which case they add nothing to the text.
 */
package com.daltetra.gh.core.services.python_execution.logical_hooks;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class LogicalHookException extends PythonScriptExecutionException {
    private static final long serialVersionUID = -8942156893880138902L;

    public LogicalHookException(String message, String hookName, @Nullable EnrichedArtifact enrichedArtifact,
                                @Nullable Map<String, String> fieldMessages) {
        super(ScriptCodes.ERR_HOOK_FAILED, buildMessage(message, hookName, enrichedArtifact, fieldMessages));
    }

    public LogicalHookException(String message, String hookName, @Nullable EnrichedArtifact enrichedArtifact,
                                @Nullable Map<String, String> fieldMessages, Throwable e) {
        super(ScriptCodes.ERR_HOOK_FAILED, buildMessage(message, hookName, enrichedArtifact, fieldMessages), e);
    }

    /**
     * Assembles the message in a fixed order: hook name, then artifact context, then the free-text
     * message, then one line per field message in the map's iteration order. Example: hook 'h' on
     * an artifact named 'A' of type 'T' with a blank template name, message 'x' and fields {f:
     * bad} gives "...script: 'h' on item: A, item type: T, template: Unnamed. ", then a line
     * break, 'x', a line break, and 'f: bad' followed by a line break.
     */
    private static String buildMessage(String message, String hookName,
                                       @Nullable EnrichedArtifact enrichedArtifact,
                                       @Nullable Map<String, String> fieldMessages) {
        StringBuilder sb = new StringBuilder();
        sb.append("Cannot perform the action, an error occurred while executing the script: '").append(hookName).append("'");
        if (enrichedArtifact != null) {
            // The system default blueprint version gets a fixed standard label instead of its own
            // name. Any other version falls back to 'Unnamed' when its name is blank.
            String blueprintVersionStr = StringUtils.equals("bv.system.default", enrichedArtifact.blueprintVersion.id.versionId) ?
                    "Daltetra Standard" : StringUtils.defaultIfBlank(enrichedArtifact.blueprintVersion.name, "Unnamed");
            sb.append(" on ").append("item: ").append(StringUtils.defaultIfBlank(enrichedArtifact.artifact.name, "Unnamed"))
                .append(", ").append("item type: ").append(StringUtils.defaultIfBlank(enrichedArtifact.blueprint.name, "Unnamed"))
                .append(", ").append("template: ").append(blueprintVersionStr);
        }
        if (StringUtils.isNotBlank(message)) {
            sb.append(". ").append(System.lineSeparator()).append(message);
        }
        if (fieldMessages != null && !fieldMessages.isEmpty()) {
            sb.append(System.lineSeparator());
            fieldMessages.forEach((fieldId, fieldMessage) -> sb.append(fieldId).append(": ")
                    .append(fieldMessage).append(System.lineSeparator()));
        }
        return sb.toString();
    }
}
