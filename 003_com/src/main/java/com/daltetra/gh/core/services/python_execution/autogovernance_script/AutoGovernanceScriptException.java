package com.daltetra.gh.core.services.python_execution.autogovernance_script;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.python_execution.PythonScriptExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Exception raised when the auto-governance script fails. 
 */
public class AutoGovernanceScriptException extends PythonScriptExecutionException {

    /**
     * Fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -8647073971045022662L;

    public AutoGovernanceScriptException(String message, @Nullable EnrichedArtifact enrichedArtifact) {
        super(ScriptCodes.ERR_AUTOGOV_FAILED, buildMessage(message, enrichedArtifact));
    }

    public AutoGovernanceScriptException(String message, @Nullable EnrichedArtifact enrichedArtifact, Throwable e) {
        super(ScriptCodes.ERR_AUTOGOV_FAILED, buildMessage(message, enrichedArtifact), e);
    }

    /**
     * Example: blank artifact name, id "a1", blueprint "Model", default version, message "boom"
     * gives "An error occurred while running the auto-governance script on item: Unnamed, item id:
     * a1, item type: Model, template: Daltetra Standard. " then a line break, then "boom".
     */
    private static String buildMessage(String message, @Nullable EnrichedArtifact enrichedArtifact) {
        StringBuilder sb = new StringBuilder();
        sb.append("An error occurred while running the auto-governance script");
        // With an artifact present, its artifact, blueprint and blueprintVersion (with its id)
        // must be non-null.
        if (enrichedArtifact != null) {
            final String blueprintVersionStr = StringUtils.equals("bv.system.default", enrichedArtifact.blueprintVersion.id.versionId)
                    ? "Daltetra Standard" : StringUtils.defaultIfBlank(enrichedArtifact.blueprintVersion.name, "Unnamed");
            sb.append(" on ")
                .append("item: ").append(StringUtils.defaultIfBlank(enrichedArtifact.artifact.name, "Unnamed")).append(", ")
                .append("item id: ").append(enrichedArtifact.artifact.id).append(", ")
                .append("item type: ").append(StringUtils.defaultIfBlank(enrichedArtifact.blueprint.name, "Unnamed")).append(", ")
                .append("template: ").append(blueprintVersionStr);
        }
        // A blank message adds nothing after the base sentence.
        if (StringUtils.isNotBlank(message)) {
            sb.append(". ").append(System.lineSeparator()).append(message);
        }
        return sb.toString();
    }

}
