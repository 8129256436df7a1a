/*
 * Checks and completes the settings of the tool inference recipe, declares the schema of the rows
 * it outputs, and checks that an input dataset carries the columns the inference reads. Everything
 * is static and stateless. Callers run sanitizeParams before inference and validateInputSchema
 * once the input dataset is loaded; the output schema has one row per processed agent.
 */
package com.daltetra.dip.mira.toolinference;

import com.daltetra.dip.ai.loop.GenericSimpleAgentLoop;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.BaseLogFetcher;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class MiraToolInferenceRecipeSupport {
    public static final String RECIPE_TYPE = "agentmgmt_tool_inference";

    private MiraToolInferenceRecipeSupport() {
    }

    /**
     * A null params is replaced by a fresh instance, which must still pass the same checks. A
     * non-null params is changed in place and returned as the same object, so callers may ignore
     * the return value. A blank context project key is filled with the recipe project key; it is
     * never overwritten when already set.
     */
    public static MiraToolInferenceRecipePayloadParams sanitizeParams(
            MiraToolInferenceRecipePayloadParams params, String recipeProjectKey) {
        MiraToolInferenceRecipePayloadParams sanitized = params == null
                ? new MiraToolInferenceRecipePayloadParams() : params;
        if (sanitized.runtimeConfig == null || sanitized.runtimeConfig.mode == null) {
            throw new IllegalArgumentException("Tool inference runtime mode is required");
        }
        if (sanitized.runtimeConfig.mode != GenericSimpleAgentLoop.Mode.AI_SERVICES) {
            throw new IllegalArgumentException("Tool inference currently supports the AI_SERVICES runtime only");
        }
        if (StringUtils.isBlank(sanitized.runtimeConfig.contextProjectKey)) {
            sanitized.runtimeConfig.contextProjectKey = recipeProjectKey;
        }
        // Zero is rejected as well as negative values, so the history window is always at least
        // one day.
        if (sanitized.historyDays <= 0) {
            throw new IllegalArgumentException("Tool inference history days must be greater than zero");
        }
        return sanitized;
    }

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
     * Only column names are checked, not their types, and extra columns are allowed. The first
     * missing name found is the one reported.
     */
    public static void validateInputSchema(Schema schema) {
        if (schema == null) {
            throw new IllegalArgumentException("Tool inference input dataset has no schema");
        }
        Set<String> names = new HashSet<>();
        schema.getColumns().forEach(column -> names.add(column.getName()));
        for (String required : requiredInputColumns()) {
            if (!names.contains(required)) {
                throw new IllegalArgumentException("Tool inference input dataset is missing required column: " + required);
            }
        }
    }

    /**
     * Set.of throws on duplicate elements, so these five keys must stay distinct or every call to
     * this method fails.
     */
    public static Set<String> requiredInputColumns() {
        return Set.of(
                BaseLogFetcher.DamCommonColumn.INFRA_ID.key,
                LLMInteractionLogColumn.AGENT_ID.key,
                LLMInteractionLogColumn.INTERACTION_ID.key,
                LLMInteractionLogColumn.BEGIN_TIME.key,
                BaseLogFetcher.DamCommonColumn.UNIFIED_TRACE.key);
    }
}
