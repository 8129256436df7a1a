/*
 * Executes the recipe. It streams every input row into a disk-backed sorter, ordered by the
 * grouping columns and then by begin time. It then walks the sorted rows, gathering consecutive
 * rows with the same grouping key into one conversation, and writes one output row per
 * conversation. setPayload supplies the params, and notifyBeforeAborting shares the abort flag and
 * the current sorter with run(). The temporary folder and spill storage are closed on every exit
 * path. On failure the output is cancelled and the exception is rethrown.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConversationReassemblerRecipeRunner extends AbstractInitializedRunner implements RecipeRunnerWithPayload {

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.conversationreassembler");

    /**
     * Defaults are used when setPayload is never called.
     */
    private ConversationReassemblerRecipePayloadParams params = new ConversationReassemblerRecipePayloadParams();
    /**
     * Both fields are volatile because notifyBeforeAborting may be called from a thread other than
     * the one in run().
     */
    private volatile boolean abortRequested;
    private volatile Sorter sorter;

    public ConversationReassemblerRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String str) {
        params = ConversationReassemblerRecipeSupport.sanitizeParams(JSON.parse(str, ConversationReassemblerRecipePayloadParams.class));
    }

    @Override
    public void notifyBeforeAborting() {
        abortRequested = true;
        // The field is read once into a local, so the null check and cancel act on the same sorter
        // even if run() clears the field in between.
        Sorter currentSorter = sorter;
        if (currentSorter != null) {
            try {
                currentSorter.cancel();
            } catch (Exception e) {
                logger.warn("Failed to cancel conversation reassembler sorter", e);
            }
        }
    }

    @Override
    public void run() throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AbstractInitializedRunner.Input input = inputs.get("main").get(0);
        AbstractInitializedRunner.Output output = outputs.get("main").get(0);
        Schema inputSchema = input.schema;
        // Validating before the sort fails fast on a bad column setup, before any input row is
        // read or spilled.
        ConversationReassemblerRecipeSupport.validateInputSchema(inputSchema, params);
        // Grouping columns decide conversation boundaries; aggregated columns are the ones
        // reassembleConversation combines across a conversation's rows.
        List<String> groupingColumns = ConversationReassemblerRecipeSupport.getGroupingColumns(inputSchema);
        List<String> aggregatedColumns = ConversationReassemblerRecipeSupport.getAggregatedColumns(inputSchema, params);

        try {
            try (AutoDelete autoTmp = FlowJobUtils.getTmpFolder("conversation-reassembler", "tmp");
                    SpilledRowsStorage storage = new SpilledRowsStorage(
                            new File(autoTmp, "sort"),
                            SpilledRowsStorage.factoryColumnsOfSchema(input.cf, inputSchema),
                            new Sorter.MergeSortParams()
                    )) {
                StreamColumnFactory sorterOutputCf = new StreamColumnFactory();
                StreamRowFactory sorterOutputRf = new StreamRowFactory();
                // Sort by conversation keys, then chronologically within each conversation
                List<Sorter.SortSpec> sortSpecs = new ArrayList<>();
                for (String groupingColumn : groupingColumns) {
                    sortSpecs.add(new Sorter.SortSpec(groupingColumn, true));
                }
                // Begin time is the last sort key, so rows inside one conversation come out in
                // ascending begin time order.
                sortSpecs.add(new Sorter.SortSpec(params.beginTimeColumn, true));
                sorter = new Sorter(
                        sortSpecs,
                        inputSchema,
                        input.cf,
                        storage,
                        sorterOutputRf,
                        sorterOutputCf,
                        new Sorter.MergeSortParams()
                );

                for (Row row = input.is.next(); row != null; row = input.is.next()) {
                    // The abort flag is checked once per input row. Returning here skips
                    // postProcess, while try-with-resources still deletes the temporary data and
                    // the finally block clears the sorter.
                    if (abortRequested) {
                        output.out.cancel();
                        return;
                    }
                    sorter.emitRow(row);
                }
                // The sorter must be told input has ended, and storage closed for writing, before
                // sorter.read() is called.
                sorter.lastRowEmitted();
                storage.doneWriting();

                emitReassembledRows(
                        sorter.read(),
                        sorterOutputCf,
                        inputSchema,
                        groupingColumns,
                        aggregatedColumns,
                        output
                );
                output.out.postProcess();
            }
        } catch (Exception e) {
            // A failure while cancelling is only logged, so the original exception is the one that
            // propagates.
            try {
                output.out.cancel();
            } catch (Exception cancelException) {
                logger.warn("Failed to cancel output after conversation reassembler failure", cancelException);
            }
            throw e;
        } finally {
            // Clearing the field stops a later abort notification from cancelling a sorter that
            // has already finished.
            sorter = null;
        }
    }

    private void emitReassembledRows(
            SortedRowsIterator iterator,
            StreamColumnFactory sorterOutputCf,
            Schema inputSchema,
            List<String> groupingColumns,
            List<String> aggregatedColumns,
            AbstractInitializedRunner.Output output
    ) throws Exception {
        // Rows arrive sorted by key, so equal keys are contiguous and a change of key closes a
        // conversation. Example: keys A, A, B give one conversation of two rows, emitted when B is
        // read, and B is emitted after the loop. Keys are compared with List.equals, which treats
        // two null values as equal.
        List<ConversationReassemblerRecipeSupport.TurnRow> currentRows = new ArrayList<>();
        List<String> currentGroupKey = null;
        while (iterator.hasNext()) {
            RowAndSortMark rowAndSortMark = iterator.next();
            Row row = rowAndSortMark.row.row;
            List<String> nextGroupKey = extractGroupKey(row, sorterOutputCf, groupingColumns);
            if (currentGroupKey != null && !currentGroupKey.equals(nextGroupKey)) {
                emitConversation(currentRows, groupingColumns, aggregatedColumns, output);
                currentRows = new ArrayList<>();
            }
            currentRows.add(copyTurnRow(row, sorterOutputCf, inputSchema));
            currentGroupKey = nextGroupKey;
        }
        // Flushes the final conversation. Empty input leaves currentRows empty, so no output row
        // is written.
        if (!currentRows.isEmpty()) {
            emitConversation(currentRows, groupingColumns, aggregatedColumns, output);
        }
    }

    private List<String> extractGroupKey(Row row, StreamColumnFactory columnFactory, List<String> groupingColumns) {
        List<String> key = new ArrayList<>(groupingColumns.size());
        for (String groupingColumn : groupingColumns) {
            // Values are read through the column factory the sorter built its output rows with,
            // not the input's own factory.
            key.add(row.get(columnFactory.column(groupingColumn)));
        }
        return key;
    }

    private ConversationReassemblerRecipeSupport.TurnRow copyTurnRow(
            Row row,
            StreamColumnFactory columnFactory,
            Schema inputSchema
    ) {
        // A LinkedHashMap keeps the values in input schema column order.
        Map<String, String> values = new LinkedHashMap<>();
        for (SchemaColumn inputColumn : inputSchema.getColumns()) {
            Column column = columnFactory.column(inputColumn.getName());
            values.put(inputColumn.getName(), row.get(column));
        }
        return ConversationReassemblerRecipeSupport.turnRow(values);
    }

    private void emitConversation(
            List<ConversationReassemblerRecipeSupport.TurnRow> rows,
            List<String> groupingColumns,
            List<String> aggregatedColumns,
            AbstractInitializedRunner.Output output
    ) throws Exception {
        ConversationReassemblerRecipeSupport.ReassembledConversation conversation =
                ConversationReassemblerRecipeSupport.reassembleConversation(rows, params, groupingColumns, aggregatedColumns);
        Row outputRow = output.rf.row();
        for (Map.Entry<String, String> entry : conversation.groupingValues.entrySet()) {
            putNullable(outputRow, output.cf.column(entry.getKey()), entry.getValue());
        }
        // These output column names are fixed and do not follow the configured input column names
        // in params.
        putNullable(outputRow, output.cf.column("begin_time"), conversation.beginTime);
        putNullable(outputRow, output.cf.column("end_time"), conversation.endTime);
        putNullable(outputRow, output.cf.column("messages"), conversation.messages);
        putNullable(outputRow, output.cf.column("dku_trace"), conversation.trace);
        for (Map.Entry<String, String> entry : conversation.aggregatedValues.entrySet()) {
            putNullable(outputRow, output.cf.column(entry.getKey()), entry.getValue());
        }
        output.out.processRow(outputRow);
    }

    /**
     * A null value leaves the column unset instead of writing anything into it.
     */
    private void putNullable(Row row, Column column, String value) {
        if (value != null) {
            row.put(column, value);
        }
    }
}
