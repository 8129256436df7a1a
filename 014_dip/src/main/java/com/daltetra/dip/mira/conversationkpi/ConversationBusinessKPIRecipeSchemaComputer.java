/*
 * Defines the conversation KPI output columns and the checks around them. computeOutputSchema
 * gives a fixed seven-column schema that does not depend on the input. validateInputSchema
 * requires the conversation id, messages and begin time columns. setPayload only validates the
 * payload, and only role "main" has a schema.
 */
package com.daltetra.dip.mira.conversationkpi;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.List;

public class ConversationBusinessKPIRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    /**
     * Input timestamp column; the output carries it under CONVERSATION_START_TIME_COLUMN instead.
     */
    public static final String CONVERSATION_BEGIN_TIME_COLUMN = "begin_time";
    public static final String CONVERSATION_START_TIME_COLUMN = "conversation_start_time";
    public static final String CONVERSATION_ID_COLUMN = "conversation_id";
    public static final String CONVERSATION_AND_CONFIGURATION_HASH_COLUMN = "conversation_and_configuration_hash";
    public static final String KPI_ID_COLUMN = "kpi_id";
    public static final String EVALUATION_ERROR_COLUMN = "evaluation_error";
    public static final String RATIONALE_COLUMN = "rationale";
    public static final String VALUE_COLUMN = "value";

    public ConversationBusinessKPIRecipeSchemaComputer(AuthCtx authCtx, JobActivity jobActivity) {
        super(authCtx, jobActivity);
    }

    /**
     * A null schema is refused first. Required columns are then checked in order, and only the
     * first one missing is reported. "messages" is required but has no named constant.
     */
    public static void validateInputSchema(Schema schema) {
        if (schema == null) {
            throw new IllegalArgumentException("Conversation Business KPI input dataset has no schema");
        }
        for (String column : new String[]{CONVERSATION_ID_COLUMN, "messages", CONVERSATION_BEGIN_TIME_COLUMN}) {
            if (!schema.hasColumn(column)) {
                throw new IllegalArgumentException("Conversation Business KPI input dataset is missing required column: " + column);
            }
        }
    }

    /**
     * A new Schema is built on each call, so callers never share one instance. value is boolean,
     * and evaluation_error and rationale are strings.
     */
    public static Schema computeOutputSchema() {
        Schema schema = new Schema();
        schema.addColumn(CONVERSATION_START_TIME_COLUMN, Type.DATE);
        schema.addColumn(CONVERSATION_ID_COLUMN, Type.STRING);
        schema.addColumn(CONVERSATION_AND_CONFIGURATION_HASH_COLUMN, Type.STRING);
        schema.addColumn(KPI_ID_COLUMN, Type.STRING);
        schema.addColumn(VALUE_COLUMN, Type.BOOLEAN);
        schema.addColumn(EVALUATION_ERROR_COLUMN, Type.STRING);
        schema.addColumn(RATIONALE_COLUMN, Type.STRING);
        return schema;
    }

    @Override
    public void setPayload(String payload) {
        // A null parse result is refused with its own message before the field checks in validate
        // run.
        ConversationBusinessKPIRecipePayloadParams params = JSON.parse(payload, ConversationBusinessKPIRecipePayloadParams.class);
        if (params == null) {
            throw new IllegalArgumentException("Conversation Business KPI recipe payload is required");
        }
        params.validate();
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String outputRole) throws Exception {
        // Any role other than "main" makes Preconditions throw IllegalArgumentException.
        Preconditions.checkArgument("main".equals(outputRole), "Conversation Business KPI recipe only has output role 'main'");
        return List.of(computeOutputSchema());
    }
}
