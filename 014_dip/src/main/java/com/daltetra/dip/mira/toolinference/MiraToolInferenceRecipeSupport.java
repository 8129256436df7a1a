/*
 * Shared helpers for the tool-inference recipe: payload validation, the fixed output schema used
 * by the creator and the runner, and an input check against the required interaction-log columns.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class MiraToolInferenceRecipeSupport {
    /**
     * Recipe type identifier for this recipe.
     */
    public static final String RECIPE_TYPE = "agentmgmt_tool_inference";

    private MiraToolInferenceRecipeSupport() {}

    public static MiraToolInferenceRecipePayloadParams sanitizeParams(
            MiraToolInferenceRecipePayloadParams configuredParams,
            String projectKey
    ) {
        // A null payload is replaced by the defaults, which pass validation because historyDays is
        // 30 and both infra and agent are blank.
        MiraToolInferenceRecipePayloadParams params = configuredParams == null
                ? new MiraToolInferenceRecipePayloadParams()
                : configuredParams;
        // Example: historyDays 0 or -5 throws here.
        if (params.historyDays <= 0) {
            throw new IllegalArgumentException("Tool inference history days must be greater than zero");
        }
        // Infra and agent must both be blank or both be set. Example: infra "x" with a blank agent
        // throws.
        if (StringUtils.isBlank(params.infraName) != StringUtils.isBlank(params.agentId)) {
            throw new IllegalArgumentException("Tool inference infrastructure and agent must be specified together");
        }
        return params;
    }

    /**
     * Builds a new Schema on each call; column order and types define the output rows the runner
     * writes.
     */
    public static Schema computeOutputSchema() {
        Schema schema = new Schema();
        schema.addColumn("infra_name", Type.STRING);
        schema.addColumn("agent_id", Type.STRING);
        schema.addColumn("rows_scanned", Type.BIGINT);
        schema.addColumn("tool_calls_seen", Type.INT);
        schema.addColumn("unique_tools_seen", Type.INT);
        schema.addColumn("tools_created", Type.INT);
        schema.addColumn("tools_updated", Type.INT);
        schema.addColumn("started_on", Type.DATE);
        schema.addColumn("finished_on", Type.DATE);
        schema.addColumn("status", Type.STRING);
        return schema;
    }

    /**
     * Column names are matched exactly and case-sensitively. The first required column not found
     * throws, and a null schema throws before any check.
     */
    public static void validateInputSchema(Schema schema) {
        if (schema == null) {
            throw new IllegalArgumentException("Tool inference input dataset has no schema");
        }
        Set<String> names = new HashSet<>();
        schema.getColumns().forEach(column -> names.add(column.getName()));
        for (String column : requiredInputColumns()) {
            if (!names.contains(column)) {
                throw new IllegalArgumentException("Tool inference input dataset is missing required column: " + column);
            }
        }
    }

    /**
     * Builds a new immutable set of five required keys on each call.
     */
    public static Set<String> requiredInputColumns() {
        return Set.of(
                BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key,
                LLMInteractionLogColumn.AGENT_ID.key,
                LLMInteractionLogColumn.INTERACTION_ID.key,
                LLMInteractionLogColumn.BEGIN_TIME.key,
                BaseInteractionLogHandler.DamCommonColumn.TRACE.key
        );
    }
}
