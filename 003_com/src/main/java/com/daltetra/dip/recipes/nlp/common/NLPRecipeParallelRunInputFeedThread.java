/*
 * Thread that streams every selected row of a recipe's main input dataset into a completions
 * streamer. For each row it submits one query, built by the subclass's `buildCompletionQuery`,
 * together with a map of all input column values. The constructor chooses the dataset and the
 * partition selection and prepares one column per schema column. `run` pushes the rows and then
 * signals the end of the stream with `done().join()`, on success and on failure alike. A failure
 * is kept so the owner can read it through `getException` after the thread ends.
 */
package com.daltetra.dip.recipes.nlp.common;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.llm.online.CompletionRecipeLLMMeshClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.ParallelLLMClient;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class NLPRecipeParallelRunInputFeedThread extends Thread {

    /**
     * Keyed by column name; both the key set and the per-row context maps are built from it.
     */
    private final Map<String, Column> inputColumns = new HashMap<>();
    private Dataset dataset;
    private StreamableDatasetSelection ds;
    protected final ColumnFactory cf;
    protected final RowFactory rf;
    private final AuthCtx authCtx;
    private final CompletionRecipeLLMMeshClient.CompletionsStreamer plcStream;

    @Autowired
    private DatasetsDAO datasetsDAO;

    private Throwable exception;

    public NLPRecipeParallelRunInputFeedThread(
            AuthCtx authCtx,
            FlowRecipe recipe,
            JobActivity activity,
            CompletionRecipeLLMMeshClient.CompletionsStreamer plcStream,
            ColumnFactory cf,
            RowFactory rf) throws IOException {

        this.authCtx = authCtx;
        this.cf = cf;
        this.rf = rf;
        this.plcStream = plcStream;

        // Fields marked `@Autowired` are filled by this call, so `datasetsDAO` is available only
        // after it, which is why it comes before the input loop.
        SpringUtils.getInstance().autowire(this);

        // Walks the "main" inputs. The first one whose schema is non-null sets the selection and
        // ends the loop.
        for (SerializedRecipe.RecipeInput recipeInput : recipe.getModel().getInputsForRole("main")) {
            this.dataset = Dataset.fromSerialized(datasetsDAO.getMandatory(recipeInput.getLoc(recipe.getProjectKey())));

            FlowDataset inputFD = activity.getSubgraph().getSourceDataset(dataset.getFullName());
            Schema schema = dataset.getSchema();
            if (schema == null) {
                continue;
            }

            // Starts with a full selection. For a partitioned dataset this is narrowed to exactly
            // the source partitions that this activity's subgraph lists for the input.
            ds = StreamableDatasetSelection.full();
            if (dataset.getPartitioningSchema().isPartitioned()) {
                ds.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
                ds.selectedPartitions = Lists.newArrayList();
                for (Partition p : activity.getSubgraph().getSourcePartitions(inputFD)) {
                    ds.selectedPartitions.add(p.id());
                }
            }

            break;
        }

        // Columns are created from a copy of the chosen dataset's schema, one per schema column
        // name.
        Schema schema = new Schema(dataset.getSchema());

        for (SchemaColumn sc : schema.getColumns()) {
            inputColumns.put(sc.getName(), cf.column(sc.getName()));
        }
    }

    public abstract LLMClient.SingleCompletionQuery buildCompletionQuery(Row row);

    /**
     * Only changed inside `emitRow`; it counts the queries handed to the streamer and drives the
     * progress log.
     */
    private int submittedRows = 0;

    public void run() {
        logger.info("Start input feed thread");
        try {
            // The pusher calls `emitRow` once for each row in the selection, on this thread.
            UniversalSingleThreadPusher.push(authCtx, dataset, ds, new ProcessorOutput() {
                @Override
                public void emitRow(Row row) throws Exception {
                    LLMClient.SingleCompletionQuery query = buildCompletionQuery(row);

                    ParallelLLMClient.SingleCompletionQueryWithTrace queryWithTrace = new ParallelLLMClient.SingleCompletionQueryWithTrace(query);
                    Map<String, Object> rowContext = new HashMap<>();
                    // The context holds every input column's value for this row, keyed by column
                    // name, and is submitted alongside the query.
                    for (Column inputColumn : inputColumns.values()) {
                        rowContext.put(inputColumn.getName(), row.get(inputColumn));
                    }
                    plcStream.submit(queryWithTrace, rowContext);
                    submittedRows++;

                    // Logs progress every 100 rows; for example, rows 100 and 200 log, row 150
                    // does not.
                    if (submittedRows % 100 == 0) {
                        logger.info("Input Feed Thread sent " + submittedRows + " records to PLCS");
                    }
                }

                @Override
                public void lastRowEmitted() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public void setMaxMemoryUsed(long b) {}
            }, cf, rf);

            logger.info("Done USTP");
            // Signals the end of input once all rows are submitted, then joins on the result so
            // `run` does not return while the streamer is still finishing.
            plcStream.done().join();

        } catch (Throwable e) {
            logger.error("Input feeding failed", e);
            exception = e;
            plcStream.done().join();
        }
    }

    /**
     * Null when feeding completed; otherwise the throwable caught in `run`.
     */
    public Throwable getException() {
        return exception;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.inputfeeder");
}
