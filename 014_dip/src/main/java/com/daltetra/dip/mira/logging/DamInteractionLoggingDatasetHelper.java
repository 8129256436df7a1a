/*
 * Builds the expected column layout for agent-management interaction-logging datasets and applies
 * it to a dataset together with either a time-based or an empty partitioning scheme. Every layout
 * starts with a shared block: platform name, the common interaction columns, then trace and trace
 * ingestion time. Columns chosen by schema mode follow that block. The public
 * setPartitioningAndSchema overloads chain from mode to template to dimension name. The last
 * overload sets partitioning before deriving the schema from the dataset, then lets the dataset
 * fix up that schema, failing on fatal messages, before storing it.
 */
package com.daltetra.dip.mira.logging;

import static com.daltetra.dip.llm.logging.LLMInteractionLogColumn.*;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.AbstractMiraInfra.InteractionLogSchemaMode;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.databricks.DatabricksExecutionsLogFetcher.DatabricksDamColumn;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioExecutionsLogFetcher.MicrosoftCopilotStudioDamColumn;
import com.daltetra.dip.mira.infras.n8n.N8NExecutionsLogFetcher.N8NDamColumn;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceTelemetryLogFetcher.AgentforceDamColumn;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeExecutionsLogFetcher.SnowflakeDamColumn;
import com.daltetra.dip.mira.infras.vertex.VertexExecutionsLogFetcher.VertexDamColumn;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;

public final class DamInteractionLoggingDatasetHelper {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.logging.datasets");

    /**
     * This order fixes the column order right after PLATFORM_NAME in every layout.
     * INTERACTION_ID's column name is swapped for the name that buildCommonSchema receives.
     */
    private static final LLMInteractionLogColumn[] COMMON_SCHEMA_COLUMNS = new LLMInteractionLogColumn[] {
            AGENT_ID,
            AGENT_VERSION,
            AGENT_TYPE,
            USER,
            CONVERSATION_ID,
            INTERACTION_ID,
            BEGIN_TIME,
            END_TIME,
            DURATION,
            STATUS,
            INPUT_MESSAGES,
            RESPONSE,
            ERROR_RESPONSE
    };

    /**
     * Added only in DAM_DALTETRA mode, after the parent conversation and message columns.
     */
    private static final LLMInteractionLogColumn[] STANDARD_AGENT_LOGGING_EXTENSION_COLUMNS = new LLMInteractionLogColumn[] {
            TRACE,
            AUTH_IDENTIFIER,
            AUTH_SOURCE,
            CRU_CONTEXT,
            CALLER_PROJECT_KEY,
            LLM_RAW_QUERY,
            LLM_RAW_OUTPUT,
            TRAJECTORY
    };

    /**
     * Private because the class holds only static members and is not meant to be instantiated.
     */
    private DamInteractionLoggingDatasetHelper() {
    }

    /**
     * Uses the built-in layout for the mode, from getExpectedSchemaTemplate, as the template.
     */
    public static void setPartitioningAndSchema(AuthCtx authCtx,
                                                Dataset dataset,
                                                PartitioningTimeDimensionOption partitioningTimeDimension,
                                                InteractionLogSchemaMode schemaMode) throws IOException, DKUSecurityException {
        setPartitioningAndSchema(authCtx, dataset, partitioningTimeDimension, schemaMode, getExpectedSchemaTemplate(schemaMode));
    }

    public static void setPartitioningAndSchema(AuthCtx authCtx,
                                                Dataset dataset,
                                                PartitioningTimeDimensionOption partitioningTimeDimension,
                                                InteractionLogSchemaMode schemaMode,
                                                Schema schemaTemplate) throws IOException, DKUSecurityException {
        // With no period the next overload installs an unpartitioned scheme and ignores the name,
        // so the mode is only asked for a dimension name when a period exists.
        String partitionDimensionName = partitioningTimeDimension.period == null ? "" : schemaMode.getPartitionDimensionName(partitioningTimeDimension.period);
        setPartitioningAndSchema(authCtx, dataset, partitioningTimeDimension, partitionDimensionName, schemaTemplate);
    }

    public static void setPartitioningAndSchema(AuthCtx authCtx,
                                                Dataset dataset,
                                                PartitioningTimeDimensionOption partitioningTimeDimension,
                                                String partitionDimensionName,
                                                Schema schemaTemplate) throws IOException, DKUSecurityException {
        // A null period replaces any existing partitioning with an empty PartitioningScheme.
        if (partitioningTimeDimension.period == null) {
            dataset.setPartitioningScheme(new PartitioningScheme());
        } else {
            PartitioningScheme partitioningScheme = PartitioningScheme.createTimePartitioningScheme(partitionDimensionName, partitioningTimeDimension.period);
            // Requested partitions that do not exist are to be treated as empty rather than as
            // missing.
            partitioningScheme.setConsiderMissingRequestedPartitionsAsEmpty(true);
            dataset.setPartitioningScheme(partitioningScheme);
        }

        // This must come after the partitioning step, because the expected schema is derived from
        // the dataset with its new scheme already set.
        Schema schema = getDatasetExpectedSchema(dataset, schemaTemplate);
        InfoMessage.InfoMessages fixupMessages = dataset.fixupSchemaPerDatasetConstraint(authCtx, schema);
        // A fatal message throws before setSchema runs, so the dataset keeps its previous schema
        // but retains the partitioning set above. Non-fatal messages are only logged as warnings.
        if (fixupMessages.anyFatal()) {
            throw ErrorContext.isef("Failed to adapt schema for interaction logging dataset %s: %s", dataset.getDatasetLoc(), fixupMessages.report());
        } else if (fixupMessages.anyMessage) {
            logger.warnV("Schema fixup for interaction logging dataset %s returned messages: %s", dataset.getDatasetLoc(), fixupMessages.report());
        }
        // Stores the same Schema object that was just passed through the dataset's fixup.
        dataset.setSchema(schema);
    }

    public static Schema getDatasetExpectedSchema(Dataset dataset, Schema schemaTemplate) {
        // ManagedDatasetsHelper receives the template's getCopy result, the original template and
        // the dataset. That copy is what this method returns.
        Schema datasetExpectedSchema = schemaTemplate.getCopy();
        ManagedDatasetsHelper.doTheUglyPartitioningDance(dataset, datasetExpectedSchema, schemaTemplate);
        return datasetExpectedSchema;
    }

    public static Schema getExpectedSchemaTemplate(InteractionLogSchemaMode schemaMode) {
        // The interaction-id column keeps its standard key here.
        return buildSchema(schemaMode, INTERACTION_ID.key);
    }

    public static Schema getExternalExpectedSchemaTemplate() {
        // Produces the same columns as buildSchema gives DAM_BEDROCK, DAM_AZURE_FOUNDRY or
        // DAM_OPENTELEMETRY: the common block plus the original trace, with no parent or provider
        // columns.
        Schema schema = buildCommonSchema(INTERACTION_ID.key);
        schema.addColumn(BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.key, BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.type);
        return schema;
    }

    /**
     * DAM_DALTETRA and DAM_AGENTFORCE add the parent conversation and message columns. DAM_DALTETRA
     * then adds the standard extension columns and returns early, without an original trace
     * column. Every other mode gets the original trace followed by its provider's columns.
     */
    private static Schema buildSchema(InteractionLogSchemaMode schemaMode, String interactionIdColumnName) {
        // Worked count: the common block has 16 columns (1 platform, 13 common, trace, ingestion
        // time). DAM_DALTETRA then adds 2 parent columns and 8 extension columns, for 26 in total.
        Schema schema = buildCommonSchema(interactionIdColumnName);
        if (schemaMode == InteractionLogSchemaMode.DAM_DALTETRA
                || schemaMode == InteractionLogSchemaMode.DAM_AGENTFORCE) {
            schema.addColumn(PARENT_CONVERSATION_ID.key, PARENT_CONVERSATION_ID.type);
            schema.addColumn(PARENT_MESSAGE_ID.key, PARENT_MESSAGE_ID.type);
        }

        // DAM_DALTETRA ends here, so its layout never gets the original trace column or any
        // provider block.
        if (schemaMode == InteractionLogSchemaMode.DAM_DALTETRA) {
            for (LLMInteractionLogColumn column : STANDARD_AGENT_LOGGING_EXTENSION_COLUMNS) {
                schema.addColumn(column.key, column.type);
            }
            return schema;
        }

        // For every other mode, the original trace sits after the common and parent columns and
        // before any provider-specific columns.
        schema.addColumn(BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.key, BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.type);

        // Each provider block adds its enum's constants in declaration order, as values() returns
        // them. DAM_AGENTFORCE therefore ends up with the common block, the parent columns, the
        // original trace, and then its own columns.
        switch (schemaMode) {
            case DAM_DATABRICKS -> {
                for (DatabricksDamColumn column : DatabricksDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            // DAM_DALTETRA never reaches this case because of the early return above.
            case DAM_BEDROCK, DAM_AZURE_FOUNDRY, DAM_OPENTELEMETRY, DAM_DALTETRA -> {
                // Bedrock, Azure AI Foundry, and generic OpenTelemetry external datasets contain the shared schema
                // plus the original trace, without a provider-specific extension block.
            }
            case DAM_MICROSOFT_COPILOT_STUDIO -> {
                for (MicrosoftCopilotStudioDamColumn column : MicrosoftCopilotStudioDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            case DAM_N8N -> {
                for (N8NDamColumn column : N8NDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            case DAM_VERTEX -> {
                for (VertexDamColumn column : VertexDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            case DAM_SNOWFLAKE -> {
                for (SnowflakeDamColumn column : SnowflakeDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            case DAM_AGENTFORCE -> {
                for (AgentforceDamColumn column : AgentforceDamColumn.values()) {
                    schema.addColumn(column.key, column.type);
                }
            }
            // Any mode not listed fails here instead of yielding a layout without its provider
            // columns.
            default -> throw ErrorContext.iaef("Unsupported Agent Management interaction logging dataset schema mode: %s", schemaMode);
        }

        return schema;
    }

    private static Schema buildCommonSchema(String interactionIdColumnName) {
        Schema schema = new Schema();
        schema.addColumn(BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key, BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.type);
        for (LLMInteractionLogColumn column : COMMON_SCHEMA_COLUMNS) {
            // Every caller shown passes INTERACTION_ID.key, so the column currently keeps its
            // standard name.
            schema.addColumn(column == INTERACTION_ID ? interactionIdColumnName : column.key, column.type);
        }
        // Trace and ingestion time close the common block, which puts them ahead of every
        // mode-specific column.
        schema.addColumn(BaseInteractionLogHandler.DamCommonColumn.TRACE.key, BaseInteractionLogHandler.DamCommonColumn.TRACE.type);
        schema.addColumn(BaseInteractionLogHandler.DamCommonColumn.TRACE_INGESTION_TIME.key, BaseInteractionLogHandler.DamCommonColumn.TRACE_INGESTION_TIME.type);
        return schema;
    }
}
