/*
 * Turns a dataset of individual turn rows into one output row per conversation. `run` streams
 * every row of the single main input into an external sorter, which spills to a temporary folder
 * and orders rows by the grouping columns and then by begin time. `emitReassembledRows` then walks
 * the sorted rows and closes a conversation whenever the grouping key changes. `emitConversation`
 * drops conversations whose first time cannot be parsed, that fall outside the target day
 * partition, or that are too recent, and hands the rest to `ConversationReassemblerRecipeSupport`.
 * `setPayload` supplies the settings, while `notifyBeforeAborting` shares the volatile abort flag
 * and sorter with `run`.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ConversationReassemblerRecipeRunner extends AbstractInitializedRunner implements RecipeRunnerWithPayload {

    @Autowired
    private TransactionService transactionService;

    /**
     * Keeps the default settings until `setPayload` replaces the whole object with the parsed and
     * sanitized payload.
     */
    private ConversationReassemblerRecipePayloadParams params = new ConversationReassemblerRecipePayloadParams();
    /**
     * Written by `notifyBeforeAborting` and read in the input loop of `run`, possibly from
     * different threads, so volatile makes the write visible.
     */
    private volatile boolean abortRequested;
    /**
     * Set during `run` and cleared in its finally block, so it is non-null only while a sort is in
     * progress.
     */
    private volatile Sorter sorter;

    public ConversationReassemblerRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        params = ConversationReassemblerRecipeSupport.sanitizeParams(
                JSON.parse(payload, ConversationReassemblerRecipePayloadParams.class));
    }

    @Override
    public void notifyBeforeAborting() {
        abortRequested = true;
        // Read once into a local so that `run` clearing the field between the null check and the
        // `cancel` call cannot cause a null dereference.
        Sorter currentSorter = sorter;
        if (currentSorter != null) {
            try {
                currentSorter.cancel();
            } catch (Exception e) {
                // Only logged, so that a failed cancel still lets the abort go ahead.
                logger.warn("Failed to cancel conversation reassembler sorter", e);
            }
        }
    }

    @Override
    public void run() throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Only the first input and the first output of the main role are used.
        Input input = this.inputs.get("main").get(0);
        Output output = this.outputs.get("main").get(0);
        Schema inputSchema = input.schema;
        ConversationReassemblerRecipeSupport.validateInputSchema(inputSchema, params);
        List<String> groupingColumns = ConversationReassemblerRecipeSupport.getGroupingColumns(inputSchema);
        // Resolved before any row is read, so an unsupported output partitioning fails before
        // sorting starts.
        LocalDate outputPartitionDate = getOutputPartitionDate();
        // Captured once, so every conversation in this run is aged against the same instant.
        Instant now = Instant.now();

        // Resources close in reverse order, so the spill storage is closed before the temporary
        // folder holding its files is deleted.
        try (AutoDelete tmpFolder = FlowJobUtils.getTmpFolder("conversation-reassembler", "tmp");
             SpilledRowsStorage storage = new SpilledRowsStorage(
                     new File(tmpFolder, "sort"),
                     SpilledRowsStorage.factoryColumnsOfSchema(input.cf, inputSchema),
                     new Sorter.MergeSortParams())) {

            // The sorter writes its rows through these factories rather than through `input.cf`,
            // so sorted rows must be read with `sorterOutputCf`.
            StreamColumnFactory sorterOutputCf = new StreamColumnFactory();
            StreamRowFactory sorterOutputRf = new StreamRowFactory();
            List<Sorter.SortSpec> sortSpecs = new ArrayList<>();
            for (String groupingColumn : groupingColumns) {
                sortSpecs.add(new Sorter.SortSpec(groupingColumn, true));
            }
            // Putting begin time after the grouping keys orders the rows within each group by that
            // column.
            sortSpecs.add(new Sorter.SortSpec(params.beginTimeColumn, true));

            sorter = new Sorter(
                    sortSpecs,
                    inputSchema,
                    input.cf,
                    storage,
                    sorterOutputRf,
                    sorterOutputCf,
                    new Sorter.MergeSortParams());

            // The abort flag is checked before every row; returning from here still closes the
            // storage and deletes the temporary folder through try-with-resources.
            for (Row row = input.is.next(); row != null; row = input.is.next()) {
                if (abortRequested) {
                    output.out.cancel();
                    return;
                }
                sorter.emitRow(row);
            }
            // Input must be declared finished, and storage writing closed, before `sorter.read()`
            // can be iterated.
            sorter.lastRowEmitted();
            storage.doneWriting();

            emitReassembledRows(
                    sorter.read(), sorterOutputCf, inputSchema, groupingColumns, output, outputPartitionDate, now);
            // Reached only if every row was emitted without an exception.
            output.out.postProcess();
        } catch (Exception e) {
            try {
                // The output is cancelled on failure, and a failure of that cancel is only logged,
                // so the original exception `e` is the one rethrown.
                output.out.cancel();
            } catch (Exception cancelException) {
                logger.warn("Failed to cancel output after conversation reassembler failure", cancelException);
            }
            throw e;
        } finally {
            // Cleared so that a later `notifyBeforeAborting` does not cancel a sorter that has
            // already finished.
            sorter = null;
        }
    }

    /**
     * For example, sorted keys [a], [a], [b] give one two-row conversation, emitted when [b]
     * arrives, and then a one-row conversation, emitted after the loop.
     */
    private void emitReassembledRows(
            SortedRowsIterator it,
            StreamColumnFactory sorterOutputCf,
            Schema inputSchema,
            List<String> groupingColumns,
            Output output,
            @Nullable LocalDate outputPartitionDate,
            Instant now) throws Exception {
        // Rows come sorted by the grouping columns, so a change of key ends the current conversation
        List<ConversationReassemblerRecipeSupport.TurnRow> currentRows = new ArrayList<>();
        List<String> currentGroupKey = null;
        while (it.hasNext()) {
            RowAndSortMark rowAndSortMark = it.next();
            Row sortedRow = rowAndSortMark.row.row;
            List<String> nextGroupKey = extractGroupKey(sortedRow, sorterOutputCf, groupingColumns);
            // The null check stops the first row from emitting an empty conversation.
            if (currentGroupKey != null && !currentGroupKey.equals(nextGroupKey)) {
                emitConversation(currentRows, groupingColumns, output, outputPartitionDate, now);
                currentRows = new ArrayList<>();
            }
            // Each row is copied into name-keyed values, so later code reads by column name
            // instead of through `sorterOutputCf`.
            currentRows.add(copyTurnRow(sortedRow, sorterOutputCf, inputSchema));
            currentGroupKey = nextGroupKey;
        }
        // Empty only when the input had no rows, in which case nothing is written.
        if (!currentRows.isEmpty()) {
            emitConversation(currentRows, groupingColumns, output, outputPartitionDate, now);
        }
    }

    /**
     * Returns null for an unpartitioned output. Otherwise the output must have a single DAY time
     * dimension and be built for one complete partition, and that partition's year, month and day
     * are returned.
     */
    private @Nullable LocalDate getOutputPartitionDate() throws Exception {
        SerializedRecipe.RecipeOutput recipeOutput = (SerializedRecipe.RecipeOutput) recipe.getModel().getOutputsForRole("main").get(0);
        Dataset outputDataset;
        // The read transaction covers only loading the output dataset definition.
        try (Transaction ta = transactionService.retrieveOrBeginRead()) {
            outputDataset = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(recipeOutput.getLoc(recipe.getProjectKey())));
        }
        if (!outputDataset.getPartitioningSchema().isPartitioned()) {
            return null;
        }
        PartitioningScheme partitioning = outputDataset.getPartitioningSchema();
        // Multi-dimension schemes and non-time single dimensions yield null here and are rejected
        // just below.
        TimeDimension tDim = partitioning.isSingleDimension() ? partitioning.getSingleTimeDimension() : null;
        if (tDim == null || tDim.mappedPeriod != TimeDimension.Period.DAY) {
            throw ErrorContext.iaef("Partitioned conversation reassembler output %s must use a single DAY dimension", outputDataset.getFullName());
        }

        FlowDataset outputFlowDataset = activity.getSubgraph().getTargetDataset(outputDataset.getFullName());
        Partition targetPartition = activity.getSubgraph().getTargetPartition(outputFlowDataset);
        // Rejects a missing target partition, a non-partitioned target, an all-partitions target
        // and an incomplete one.
        if (targetPartition == null || targetPartition.isNP() || targetPartition.isAll() || !targetPartition.isComplete()) {
            throw ErrorContext.iaef("Conversation reassembler output %s must be built for exactly one partition", outputDataset.getFullName());
        }
        TimeDimensionValue tvalue = (TimeDimensionValue) targetPartition.getDimensionValues().get(tDim.getName());
        return LocalDate.of(tvalue.getYear(), tvalue.getMonth(), tvalue.getDay());
    }

    /**
     * `List.equals` compares these values element by element and treats two nulls as equal, so
     * rows with null grouping values fall into the same conversation.
     */
    private List<String> extractGroupKey(Row row, StreamColumnFactory columnFactory, List<String> groupingColumns) {
        List<String> keyValues = new ArrayList<>(groupingColumns.size());
        for (String groupingColumn : groupingColumns) {
            keyValues.add(row.get(columnFactory.column(groupingColumn)));
        }
        return keyValues;
    }

    private ConversationReassemblerRecipeSupport.TurnRow copyTurnRow(Row row, StreamColumnFactory columnFactory, Schema inputSchema) {
        // `LinkedHashMap` keeps the input schema's column order.
        Map<String, String> values = new LinkedHashMap<>();
        for (SchemaColumn column : inputSchema.getColumns()) {
            Column internalColumn = columnFactory.column(column.getName());
            values.put(column.getName(), row.get(internalColumn));
        }
        return ConversationReassemblerRecipeSupport.turnRow(values);
    }

    private void emitConversation(
            List<ConversationReassemblerRecipeSupport.TurnRow> rows,
            List<String> groupingColumns,
            Output output,
            @Nullable LocalDate outputPartitionDate,
            Instant now) throws Exception {
        // The first row after the sort is taken as the conversation's first interaction.
        String firstInteractionTime = rows.get(0).get(params.beginTimeColumn);
        Instant firstInteractionInstant = ConversationReassemblerRecipeSupport.parseInstant(firstInteractionTime);
        if (firstInteractionInstant == null) {
            logger.warnV("Skipping conversation %s because its first interaction time cannot be parsed: %s",
                    extractGroupKey(rows.get(0), groupingColumns), firstInteractionTime);
            return;
        }
        // The first interaction's UTC calendar date must match the partition date, so a
        // conversation that starts shortly before UTC midnight belongs to the earlier day even if
        // later turns fall on the next day.
        if (outputPartitionDate != null
                && !firstInteractionInstant.atZone(ZoneOffset.UTC).toLocalDate().equals(outputPartitionDate)) {
            return;
        }
        // With the default of 3600 seconds, a conversation that began 1800 seconds before `now` is
        // skipped by this run. A first interaction later than `now` gives a negative duration and
        // is skipped as well.
        if (Duration.between(firstInteractionInstant, now).compareTo(Duration.ofSeconds(params.minimalConversationAgeSeconds)) < 0) {
            return;
        }

        ConversationReassemblerRecipeSupport.ReassembledConversation conversation = ConversationReassemblerRecipeSupport.reassembleConversation(rows, params, groupingColumns);
        Row outputRow = output.rf.row();

        // Grouping values are written to output columns of the same names.
        for (Map.Entry<String, String> groupingValue : conversation.groupingValues.entrySet()) {
            putNullable(outputRow, output.cf.column(groupingValue.getKey()), groupingValue.getValue());
        }

        // These output column names are fixed and do not follow the configured input column names.
        putNullable(outputRow, output.cf.column("begin_time"), conversation.beginTime);
        putNullable(outputRow, output.cf.column("end_time"), conversation.endTime);
        putNullable(outputRow, output.cf.column("messages"), conversation.messages);
        putNullable(outputRow, output.cf.column("conversation_trace"), conversation.trace);
        putNullable(outputRow, output.cf.column("interaction_ids"), conversation.interactionIds);

        output.out.processRow(outputRow);
    }

    /**
     * Reads key values by name from a copied turn row. It is used only to name the skipped
     * conversation in the warning log.
     */
    private List<String> extractGroupKey(ConversationReassemblerRecipeSupport.TurnRow row, List<String> groupingColumns) {
        List<String> keyValues = new ArrayList<>(groupingColumns.size());
        for (String groupingColumn : groupingColumns) {
            keyValues.add(row.get(groupingColumn));
        }
        return keyValues;
    }

    /**
     * A null value leaves the column unset instead of writing it.
     */
    private void putNullable(Row row, Column column, String value) {
        if (value != null) {
            row.put(column, value);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.conversationreassembler");
}
