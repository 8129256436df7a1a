/*
 * Prepares a dataset to hold agent interaction logs. It sets the dataset's partitioning, either
 * none or time-based, then builds the expected schema for a log-fetch mode, adapts it to the
 * dataset's constraints and stores it. The schema template starts with an infra id column and a
 * shared set of interaction columns. After those come either the agent-logging extension columns
 * for DAM_DALTETRA, or trajectory, log time, trace, unified trace and infra-specific columns for
 * the other modes. The partitioning scheme is set on the dataset before the schema is derived from
 * that dataset.
 */
package com.daltetra.dip.mira.logging;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.AbstractMiraInfra.LogFetchSchemaMode;
import com.daltetra.dip.mira.infras.BaseLogFetcher.DamCommonColumn;
import com.daltetra.dip.mira.infras.databricks.DatabricksExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.n8n.N8NExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceTelemetryLogFetcher;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.vertex.VertexExecutionsLogFetcher;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class DamInteractionLoggingDatasetHelper {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.logging.datasets");

    /**
     * Columns added to every schema mode, in this order, right after INFRA_ID; buildSchema may
     * give INTERACTION_ID a different column name but keeps its type.
     */
    private static final LLMInteractionLogColumn[] COMMON_SCHEMA_COLUMNS = new LLMInteractionLogColumn[] {
            LLMInteractionLogColumn.AGENT_ID,
            LLMInteractionLogColumn.AGENT_VERSION,
            LLMInteractionLogColumn.AGENT_TYPE,
            LLMInteractionLogColumn.USER,
            LLMInteractionLogColumn.CONVERSATION_ID,
            LLMInteractionLogColumn.INTERACTION_ID,
            LLMInteractionLogColumn.BEGIN_TIME,
            LLMInteractionLogColumn.END_TIME,
            LLMInteractionLogColumn.DURATION,
            LLMInteractionLogColumn.STATUS,
            LLMInteractionLogColumn.INPUT_MESSAGES,
            LLMInteractionLogColumn.RESPONSE,
            LLMInteractionLogColumn.ERROR_RESPONSE,
            LLMInteractionLogColumn.PARENT_CONVERSATION_ID,
            LLMInteractionLogColumn.PARENT_MESSAGE_ID
    };

    /**
     * Only the DAM_DALTETRA mode uses these. It takes TRACE, TRAJECTORY and LOG_TIME from
     * LLMInteractionLogColumn and gets no unified trace column.
     */
    private static final LLMInteractionLogColumn[] STANDARD_AGENT_LOGGING_EXTENSION_COLUMNS = new LLMInteractionLogColumn[] {
            LLMInteractionLogColumn.TRACE,
            LLMInteractionLogColumn.AUTH_IDENTIFIER,
            LLMInteractionLogColumn.AUTH_SOURCE,
            LLMInteractionLogColumn.CRU_CONTEXT,
            LLMInteractionLogColumn.CALLER_PROJECT_KEY,
            LLMInteractionLogColumn.LLM_RAW_QUERY,
            LLMInteractionLogColumn.LLM_RAW_OUTPUT,
            LLMInteractionLogColumn.TRAJECTORY,
            LLMInteractionLogColumn.LOG_TIME
    };

    private DamInteractionLoggingDatasetHelper() {
        // Hide constructor
    }

    /**
     * Convenience overload that builds the template from the schema mode with the standard
     * interaction id column name.
     */
    public static void setPartitioningAndSchema(
            AuthCtx authCtx,
            Dataset dataset,
            PartitioningTimeDimensionOption partitioningTimeDimension,
            LogFetchSchemaMode schemaMode) throws IOException, DKUSecurityException {

        setPartitioningAndSchema(authCtx, dataset, partitioningTimeDimension, schemaMode, getExpectedSchemaTemplate(schemaMode));
    }

    public static void setPartitioningAndSchema(
            AuthCtx authCtx,
            Dataset dataset,
            PartitioningTimeDimensionOption partitioningTimeDimension,
            LogFetchSchemaMode schemaMode,
            Schema schemaTemplate) throws IOException, DKUSecurityException {

        // A null period means an unpartitioned dataset, so an empty PartitioningScheme replaces
        // whatever scheme the dataset had.
        if (partitioningTimeDimension.period == null) {
            dataset.setPartitioningScheme(new PartitioningScheme());
        } else {
            // The schema mode picks the partition dimension name for the given period, so the same
            // period can yield different dimension names across modes.
            var partitioningScheme = PartitioningScheme.createTimePartitioningScheme(
                    schemaMode.getPartitionDimensionName(partitioningTimeDimension.period),
                    partitioningTimeDimension.period);
            // Flags the scheme so that requested partitions which do not exist are treated as
            // empty.
            partitioningScheme.setConsiderMissingRequestedPartitionsAsEmpty(true);
            dataset.setPartitioningScheme(partitioningScheme);
        }

        var schema = getDatasetExpectedSchema(dataset, schemaTemplate);
        // Fatal fixup messages abort before anything is stored. Non-fatal messages are only logged
        // as warnings, and the schema is still set below.
        InfoMessage.InfoMessages fixupMessages = dataset.fixupSchemaPerDatasetConstraint(authCtx, schema);
        if (fixupMessages.anyFatal()) {
            throw ErrorContext.isef("Failed to adapt schema for interaction logging dataset %s: %s", dataset.getDatasetLoc(), fixupMessages.report());
        }
        if (fixupMessages.anyMessage) {
            logger.warnV("Schema fixup for interaction logging dataset %s returned messages: %s", dataset.getDatasetLoc(), fixupMessages.report());
        }

        // Reached only when no fixup message was fatal; the partitioning scheme was already set
        // above even if the schema step threw.
        dataset.setSchema(schema);
    }

    /**
     * Works on a copy of the template, and the partitioning helper receives both the copy and the
     * original template along with the dataset.
     */
    public static Schema getDatasetExpectedSchema(Dataset dataset, Schema schemaTemplate) {
        var datasetExpectedSchema = schemaTemplate.getCopy();
        ManagedDatasetsHelper.doTheUglyPartitioningDance(dataset, datasetExpectedSchema, schemaTemplate);
        return datasetExpectedSchema;
    }

    /**
     * Uses the standard INTERACTION_ID key, so the template's interaction id column keeps its
     * usual name.
     */
    public static Schema getExpectedSchemaTemplate(LogFetchSchemaMode schemaMode) {
        return buildSchema(schemaMode, LLMInteractionLogColumn.INTERACTION_ID.key);
    }

    /**
     * Column order is fixed by the call order below. For example, DAM_DALTETRA gets 1 infra column
     * + 15 common + 9 extension = 25 columns, and DAM_BEDROCK gets 1 + 15 + 4 = 20.
     */
    private static Schema buildSchema(LogFetchSchemaMode schemaMode, String interactionIdColumnName) {
        var schema = new Schema();

        // Add infra columns
        schema.addColumn(DamCommonColumn.INFRA_ID.key, DamCommonColumn.INFRA_ID.type);

        // Add standard LLM interaction columns to the output
        for (var column : COMMON_SCHEMA_COLUMNS) {
            // Only the INTERACTION_ID column is renamed; every other common column uses its own
            // key.
            schema.addColumn(
                    column == LLMInteractionLogColumn.INTERACTION_ID ? interactionIdColumnName : column.key,
                    column.type);
        }

        // DAM_DALTETRA returns here, so it never reaches the switch below.
        if (schemaMode == LogFetchSchemaMode.DAM_DALTETRA) {
            for (var column : STANDARD_AGENT_LOGGING_EXTENSION_COLUMNS) {
                schema.addColumn(column.key, column.type);
            }
            return schema;
        }

        // Non-DALTETRA modes take LOG_TIME and TRACE from DamCommonColumn rather than
        // LLMInteractionLogColumn, and they add UNIFIED_TRACE as well.
        schema.addColumn(LLMInteractionLogColumn.TRAJECTORY.key, LLMInteractionLogColumn.TRAJECTORY.type);
        schema.addColumn(DamCommonColumn.LOG_TIME.key, DamCommonColumn.LOG_TIME.type);

        schema.addColumn(DamCommonColumn.TRACE.key, DamCommonColumn.TRACE.type);
        schema.addColumn(DamCommonColumn.UNIFIED_TRACE.key, DamCommonColumn.UNIFIED_TRACE.type);

        // Each infra-specific branch appends all values of that fetcher's column enum, in
        // declaration order, after the four columns above.
        switch (schemaMode) {
            case DAM_DATABRICKS -> {
                for (var column : DatabricksExecutionsLogFetcher.DatabricksDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            case DAM_MICROSOFT_COPILOT_STUDIO -> {
                for (var column : MicrosoftCopilotStudioExecutionsLogFetcher.MicrosoftCopilotStudioDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            case DAM_N8N -> {
                for (var column : N8NExecutionsLogFetcher.N8NDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            case DAM_VERTEX -> {
                for (var column : VertexExecutionsLogFetcher.VertexDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            case DAM_AGENTFORCE -> {
                for (var column : AgentforceTelemetryLogFetcher.AgentforceDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            case DAM_SNOWFLAKE -> {
                for (var column : SnowflakeExecutionsLogFetcher.SnowflakeDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            // No additional columns for Bedrock and Azure Foundry
            case DAM_BEDROCK, DAM_AZURE_FOUNDRY, DAM_DALTETRA -> {}
            // Any mode without a branch throws here instead of returning the partly built schema.
            default -> throw ErrorContext.iaef("Unsupported DAM interaction logging dataset schema mode: %s", schemaMode);
        }

        return schema;
    }
}
