/*
 * Lists every column of the interaction log schema with its storage name and type. It builds a
 * schema from all of them, in declaration order, and derives the name of the time-partition column
 * from a period. InteractionLoggingDatasetHelper reuses these keys and types, groups the constants
 * into common and extension lists, and uses the partition column name when setting up time
 * partitioning.
 */
package com.daltetra.dip.llm.logging;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.TimeDimension;

import java.util.Locale;

import static com.daltetra.dip.datasets.Type.BIGINT;
import static com.daltetra.dip.datasets.Type.DATE;
import static com.daltetra.dip.datasets.Type.STRING;

/**
 * The base LLM Interaction Logging schema.
 */
public enum LLMInteractionLogColumn {
    AGENT_ID("agent_id", STRING),
    AGENT_VERSION("agent_version", STRING),
    AGENT_TYPE("agent_type", STRING),
    USER("user", STRING),
    CONVERSATION_ID("conversation_id", STRING),
    INTERACTION_ID("interaction_id", STRING),
    BEGIN_TIME("begin_time", DATE),
    END_TIME("end_time", DATE),
    DURATION("duration_ms", BIGINT),
    STATUS("status", STRING),
    INPUT_MESSAGES("input_messages", STRING),
    RESPONSE("response", STRING),
    ERROR_RESPONSE("error_response", STRING),
    PARENT_CONVERSATION_ID("parent_conversation_id", STRING),
    PARENT_MESSAGE_ID("parent_message_id", STRING),
    TRACE("dku_trace", STRING),
    AUTH_IDENTIFIER("dku_caller_auth_identifier", STRING),
    AUTH_SOURCE("dku_caller_auth_source", STRING),
    CRU_CONTEXT("dku_caller_cru_context", STRING),
    CALLER_PROJECT_KEY("dku_caller_via_project_key", STRING),
    LLM_RAW_QUERY("dku_llm_mesh_raw_query", STRING),
    LLM_RAW_OUTPUT("dku_llm_mesh_raw_response", STRING),
    TRAJECTORY("dku_llm_mesh_extracted_trajectory", STRING),
    LOG_TIME("dku_agent_logging_log_time", DATE);

    public final String key;
    public final Type type;

    LLMInteractionLogColumn(String key, Type type) {
        this.key = key;
        this.type = type;
    }

    /**
     * Adds all 24 columns in declaration order. This gives the same columns as
     * InteractionLoggingDatasetHelper.getExpectedSchemaTemplate.
     */
    public static Schema getSchema() {
        final Schema schema = new Schema();
        for (LLMInteractionLogColumn column : values()) {
            schema.addColumn(column.key, column.type);
        }
        return schema;
    }

    public static String getPartitionColumn(TimeDimension.Period period) {
        // Lowercasing with Locale.ENGLISH keeps the name independent of the default locale, whose
        // case rules can alter letters such as i.
        return "dku_agent_logging_%s".formatted(period.toString().toLowerCase(Locale.ENGLISH));
    }
}
