/*
 * Configures datasets that receive LLM interaction logs. It picks a partitioning scheme from a
 * time dimension option, builds the expected columns from the common and extension column lists,
 * and reconciles them with the dataset's own constraints before storing the schema.
 * setPartitioningAndSchema sets the partitioning before computing the schema, since the expected
 * schema is built from the dataset as it then stands. It also recognises an older schema that used
 * message_id instead of interaction_id.
 */
package com.daltetra.dip.llm.logging;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import static com.daltetra.dip.llm.logging.LLMInteractionLogColumn.*;

public final class InteractionLoggingDatasetHelper {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.logging.datasets");
    public static final String LEGACY_MESSAGE_ID_COLUMN = "message_id";

    /**
     * Each option maps to a TimeDimension period, or to null for no partitioning.
     */
    public enum PartitioningTimeDimensionOption {
        NONE(null),
        HOUR(TimeDimension.Period.HOUR),
        DAY(TimeDimension.Period.DAY),
        MONTH(TimeDimension.Period.MONTH);

        public final TimeDimension.@Nullable Period period;

        PartitioningTimeDimensionOption(TimeDimension.@Nullable Period period) {
            this.period = period;
        }
    }

    /**
     * Holds the string "NONE", the enum constant's name.
     */
    public static final String NONE = PartitioningTimeDimensionOption.NONE.name();
    /**
     * All options in declaration order, as a fixed-size list.
     */
    public static final List<PartitioningTimeDimensionOption> SUPPORTED_PARTITIONING_TIME_DIMENSIONS = Arrays.asList(PartitioningTimeDimensionOption.values());

    /**
     * Declaration order here is the column order of the schema, and buildSchema may rename
     * INTERACTION_ID.
     */
    private static final LLMInteractionLogColumn[] COMMON_SCHEMA_COLUMNS = {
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
            ERROR_RESPONSE,
            PARENT_CONVERSATION_ID,
            PARENT_MESSAGE_ID
    };

    /**
     * Appended after the common columns. Together, the two lists cover all 24
     * LLMInteractionLogColumn values in declaration order.
     */
    private static final LLMInteractionLogColumn[] STANDARD_AGENT_LOGGING_EXTENSION_COLUMNS = {
            TRACE,
            AUTH_IDENTIFIER,
            AUTH_SOURCE,
            CRU_CONTEXT,
            CALLER_PROJECT_KEY,
            LLM_RAW_QUERY,
            LLM_RAW_OUTPUT,
            TRAJECTORY,
            LOG_TIME
    };

    private InteractionLoggingDatasetHelper() {}

    public static void setPartitioningAndSchema(AuthCtx authCtx, Dataset dataset, PartitioningTimeDimensionOption partitioningTimeDimension) throws IOException, DKUSecurityException {
        // NONE has a null period and gets an empty PartitioningScheme.
        if (partitioningTimeDimension.period == null) {
            dataset.setPartitioningScheme(new PartitioningScheme());
        } else {
            // For a period whose string form is DAY, the column is dku_agent_logging_day.
            final String timePartitionColumn = getPartitionColumn(partitioningTimeDimension.period);
            dataset.setPartitioningScheme(PartitioningScheme.createTimePartitioningScheme(timePartitionColumn, partitioningTimeDimension.period));
        }

        final Schema schema = getDatasetExpectedSchema(dataset);
        final InfoMessage.InfoMessages fixupMessages = dataset.fixupSchemaPerDatasetConstraint(authCtx, schema);
        // Any fatal fixup message aborts with an exception before the schema is stored. Non-fatal
        // messages are only logged.
        if (fixupMessages.anyFatal()) {
            throw ErrorContext.isef("Failed to adapt schema for interaction logging dataset %s: %s", dataset.getDatasetLoc(), fixupMessages.report());
        } else if (fixupMessages.anyMessage) {
            logger.warnV("Schema fixup for interaction logging dataset %s returned messages: %s", dataset.getDatasetLoc(), fixupMessages.report());
        }

        dataset.setSchema(schema);
    }

    public static Schema getDatasetExpectedSchema(Dataset dataset) {
        final Schema schemaTemplate = getExpectedSchemaTemplate();
        // The copy is the schema returned. The template is passed alongside it to
        // ManagedDatasetsHelper.
        final Schema datasetExpectedSchema = schemaTemplate.getCopy();

        ManagedDatasetsHelper.doTheUglyPartitioningDance(dataset, datasetExpectedSchema, schemaTemplate);

        return datasetExpectedSchema;
    }

    public static Schema getExpectedSchemaTemplate() {
        // Passing INTERACTION_ID.key keeps the current column name, so this matches
        // LLMInteractionLogColumn.getSchema column for column.
        return buildSchema(INTERACTION_ID.key);
    }

    /**
     * Returns null when neither the current nor the legacy id column is present.
     */
    public static @Nullable String getInteractionIdColumnName(@NonNull List<String> columnNames) {
        if (columnNames.contains(INTERACTION_ID.key)) {  // Schema not pinned or up to date
            return INTERACTION_ID.key;
        } else if (columnNames.contains(LEGACY_MESSAGE_ID_COLUMN)) {  // Legacy schema
            return LEGACY_MESSAGE_ID_COLUMN;
        }
        return null;
    }

    public static @Nullable TimeDimension getPartitioningTimeDimension(@Nullable PartitioningScheme partitioningScheme) {
        if (partitioningScheme == null) return null;
        // Returns null for a multi-dimension scheme, or for a single dimension that is not a time
        // dimension.
        return partitioningScheme.isSingleDimension() && partitioningScheme.getSingleTimeDimension() != null
                ? partitioningScheme.getSingleTimeDimension()
                : null;
    }

    private static Schema buildSchema(String interactionIdColumnName) {
        final Schema schema = new Schema();

        for (LLMInteractionLogColumn column : COMMON_SCHEMA_COLUMNS) {
            // Only the INTERACTION_ID column takes the supplied name. Every other column keeps its
            // enum key and type.
            schema.addColumn(column == INTERACTION_ID ? interactionIdColumnName : column.key, column.type);
        }

        for (LLMInteractionLogColumn column : STANDARD_AGENT_LOGGING_EXTENSION_COLUMNS) {
            schema.addColumn(column.key, column.type);
        }

        return schema;
    }
}
