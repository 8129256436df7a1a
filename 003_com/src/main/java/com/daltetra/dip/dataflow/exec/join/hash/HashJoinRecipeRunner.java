/*
 * Runs a multi-table equi-join as a chain of hash-join stages and streams the joined rows into the
 * recipe's single output dataset. run resolves one source dataset per virtual input, lists each
 * table's column names and asks HashJoinPlanner for the stage plans. It then builds the final
 * projecting writer and calls runStage on the last plan. Each stage fully loads its build table
 * into a hash table before any probe row arrives; when its probe input is the previous stage, it
 * recurses so that stage's joined rows become its probe rows. Between stages, columns carry
 * per-table intermediate names, which the final writer maps to the selected output names.
 */
package com.daltetra.dip.dataflow.exec.join.hash;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.utils.FilterProcessorOutput;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

public class HashJoinRecipeRunner implements AbortableRecipeRunner {

    private static final DKULogger logger = DKULogger.getLogger("dku.recipe.join.hash");

    private final JoinRecipePayloadParams params;
    private final JobActivity activity;
    private final JobAuthCtxService authCtxService;
    private final DatasetsDAO datasetsDAO;
    private final Output.WriteMode writeMode;
    /**
     * Indexed by table index, like params.virtualInputs and the source dataset list; pushDataset
     * picks the selection for a table by that index.
     */
    private final List<StreamableDatasetSelection> inputSelections;
    /**
     * Positional: entry i is written as output column i and is canonicalized with the type of
     * output schema column i.
     */
    private final List<SelectedOutputColumn> selectedOutputColumns;

    public HashJoinRecipeRunner(JoinRecipePayloadParams params,
                                JobActivity activity,
                                JobAuthCtxService authCtxService,
                                DatasetsDAO datasetsDAO,
                                Output.WriteMode writeMode,
                                List<StreamableDatasetSelection> inputSelections,
                                List<SelectedOutputColumn> selectedOutputColumns) {
        this.params = params;
        this.activity = activity;
        this.authCtxService = authCtxService;
        this.datasetsDAO = datasetsDAO;
        this.writeMode = writeMode;
        this.inputSelections = inputSelections;
        this.selectedOutputColumns = selectedOutputColumns;
    }

    /**
     * Nothing is held that needs releasing before an abort; a failure inside run is handled there
     * by cancelling the final writer.
     */
    @Override
    public void notifyBeforeAborting() {
    }

    @Override
    public void run() throws Exception {
        if (params.joins == null || params.joins.isEmpty()) {
            throw new IllegalArgumentException("Invalid joins for hash join");
        }
        // An empty list passes this check; pushDataset rejects a table index that has no matching
        // selection.
        if (inputSelections == null) {
            throw new IllegalArgumentException("Invalid input selections for hash join");
        }
        if (selectedOutputColumns == null || selectedOutputColumns.isEmpty()) {
            throw new IllegalArgumentException("Invalid output projection for hash join");
        }

        StreamColumnFactory cf = new StreamColumnFactory();
        // Table index i means params.virtualInputs.get(i) everywhere below, because the datasets,
        // column lists and plans are built in that same order.
        List<Dataset> sourceDatasets = loadSourceDatasets();
        List<List<String>> availableColumnsByTable = collectAvailableColumnsByTable(sourceDatasets);
        List<HashJoinPlanner.StagePlan> plans = new HashJoinPlanner(params, sourceDatasets).plan();
        // This runs before any stage, so an overwrite clear of the target happens before the first
        // joined row is written.
        ProcessorOutput finalOutputProjection = buildFinalProjectionOutput(cf);

        try {
            // Only the last stage is started here; it recurses into earlier stages, and its joined
            // rows go to the final projection.
            runStage(plans.size() - 1, plans, sourceDatasets, availableColumnsByTable, finalOutputProjection, cf);
        } catch (Exception e) {
            // The writer is cancelled so partial output is abandoned; a failing cancel is attached
            // as suppressed so the original error is still the one thrown.
            try {
                finalOutputProjection.cancel();
            } catch (Exception cancelException) {
                e.addSuppressed(cancelException);
            }
            throw e;
        }
    }

    private List<Dataset> loadSourceDatasets() throws Exception {
        List<Dataset> sourceDatasets = new ArrayList<>();
        List<FlowDataset> availableSources = activity.getSubgraph().getSourceDatasets();
        for (JoinRecipePayloadParams.InputDesc inputDesc : params.virtualInputs) {
            sourceDatasets.add(resolveVirtualInputDataset(inputDesc, availableSources));
        }
        return sourceDatasets;
    }

    private Dataset resolveVirtualInputDataset(JoinRecipePayloadParams.InputDesc inputDesc, List<FlowDataset> availableSources) throws Exception {
        String projectKey = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getProjectKey();
        // The virtual input name is resolved against the recipe's project key, then matched by
        // location against the subgraph's sources; the first matching source wins, and none
        // matching is an error.
        DatasetLocUtils.DatasetLoc expectedLoc = DatasetLocUtils.resolveSmart(projectKey, inputDesc.name);
        for (FlowDataset sourceDataset : availableSources) {
            Dataset dataset = sourceDataset.getMandatory(datasetsDAO);
            if (expectedLoc.equals(dataset.getLoc())) {
                return dataset;
            }
        }
        throw new IllegalArgumentException("Cannot resolve source dataset for virtual input " + inputDesc.name);
    }

    private List<List<String>> collectAvailableColumnsByTable(List<Dataset> sourceDatasets) {
        List<List<String>> columns = new ArrayList<>();
        for (int tableIndex = 0; tableIndex < sourceDatasets.size(); tableIndex++) {
            List<String> tableColumns = new ArrayList<>();
            // Schema columns come first, then the input's computed columns, because pre-processing
            // adds those columns to each row before the row reaches the join.
            for (SchemaColumn column : sourceDatasets.get(tableIndex).getSchema().getColumns()) {
                tableColumns.add(column.getName());
            }
            List<ComputedColumn> computedColumns = params.virtualInputs.get(tableIndex).getComputedColumns();
            if (computedColumns != null) {
                for (ComputedColumn computedColumn : computedColumns) {
                    tableColumns.add(computedColumn.name);
                }
            }
            columns.add(tableColumns);
        }
        return columns;
    }

    private void runStage(int stageIndex,
                          List<HashJoinPlanner.StagePlan> plans,
                          List<Dataset> sourceDatasets,
                          List<List<String>> availableColumnsByTable,
                          ProcessorOutput downstream,
                          StreamColumnFactory cf) throws Exception {
        HashJoinPlanner.StagePlan plan = plans.get(stageIndex);
        logger.info(String.format("Starting hash join stage=%d type=%s build=%d probe=%d probeInputKind=%s preservedSide=%s",
                stageIndex,
                plan.joinType(),
                plan.buildTableIndex(),
                plan.probeTableIndex(),
                plan.probeInputKind(),
                plan.preservedSide()));

        // The build side is pushed to completion before the probe output exists, so every key is
        // in the hash table before the first probe row is looked up.
        HashBuildProcessorOutput hashBuild = new HashBuildProcessorOutput(plan.buildKeySpecs(), cf);
        Dataset buildDataset = sourceDatasets.get(plan.buildTableIndex());
        ProcessorOutput buildOutput = wrapInputPreProcessing(hashBuild, buildDataset, isDistinctInput(plan.buildTableIndex()), params.virtualInputs.get(plan.buildTableIndex()).getComputedColumns(), cf);
        pushDataset(plan.buildTableIndex(), buildDataset, buildOutput, cf);

        List<HashProbeProcessorOutput.ColumnProjection> stageColumnMappings = buildStageColumnMappings(plan, availableColumnsByTable);

        HashProbeProcessorOutput probeOutput = hashBuild.newProbeOutput(
                downstream,
                plan.probeKeySpecs(),
                stageColumnMappings,
                plan.emitsUnmatchedProbeRows(),
                plan.emitsUnmatchedBuildRows());

        // Recursion depth equals the number of stages; every earlier stage's rows pass through
        // this stage's probe output before reaching downstream.
        if (plan.probeInputKind() == HashJoinPlanner.StageInputKind.PREVIOUS_STAGE) {
            // The previous stage streams its joined rows into this stage's probe side
            runStage(stageIndex - 1, plans, sourceDatasets, availableColumnsByTable, probeOutput, cf);
        } else {
            Dataset probeDataset = sourceDatasets.get(plan.probeTableIndex());
            ProcessorOutput probeDatasetOutput = wrapInputPreProcessing(probeOutput, probeDataset, isDistinctInput(plan.probeTableIndex()), params.virtualInputs.get(plan.probeTableIndex()).getComputedColumns(), cf);
            pushDataset(plan.probeTableIndex(), probeDataset, probeDatasetOutput, cf);
        }

        logger.info(String.format("Completed hash join stage=%d", stageIndex));
    }

    private List<HashProbeProcessorOutput.ColumnProjection> buildStageColumnMappings(HashJoinPlanner.StagePlan plan,
                                                                                     List<List<String>> availableColumnsByTable) {
        List<HashProbeProcessorOutput.ColumnProjection> stageColumnMappings = new ArrayList<>();
        // Every column of every table this stage outputs is projected under its intermediate name,
        // so later stages and the final projection can find it by table index.
        for (int tableIndex : plan.outputTables()) {
            // With a previous-stage probe, every table except the build table arrives on the probe
            // side; with a dataset probe, only the probe table does. For example, with build 2 and
            // a previous-stage probe, tables 0 and 1 are read from the probe row.
            boolean onProbeSide = (plan.probeInputKind() == HashJoinPlanner.StageInputKind.PREVIOUS_STAGE)
                    ? tableIndex != plan.buildTableIndex()
                    : tableIndex == plan.probeTableIndex();

            for (String columnName : availableColumnsByTable.get(tableIndex)) {
                // Rows from a previous stage already carry intermediate names, so those are read
                // directly; rows fresh from a dataset still carry their raw column names.
                String inputName = onProbeSide && plan.probeInputKind() == HashJoinPlanner.StageInputKind.PREVIOUS_STAGE
                        ? HashIntermediateColumnNaming.toIntermediateColumnName(tableIndex, columnName)
                        : columnName;
                stageColumnMappings.add(new HashProbeProcessorOutput.ColumnProjection(
                        onProbeSide ? HashProbeProcessorOutput.JoinSide.PROBE : HashProbeProcessorOutput.JoinSide.BUILD,
                        inputName,
                        HashIntermediateColumnNaming.toIntermediateColumnName(tableIndex, columnName)
                ));
            }
        }
        return stageColumnMappings;
    }

    private ProcessorOutput buildFinalProjectionOutput(StreamColumnFactory cf) throws Exception {
        Dataset outputDataset = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
        // Fails before anything is cleared or written if the output schema has too few columns.
        validateMainOutputSchemaConsistency(outputDataset);
        Partition targetPartition = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());
        List<SchemaColumn> outputSchemaColumns = outputDataset.getSchema().getColumns();
        Output.WriteMode effectiveWriteMode = writeMode;
        try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDataset)) {
            // Applies only to overwrite when the handler does not clear on its own. A partitioned
            // target clears just the target partition, and only if its meta supports clearing for
            // overwrite; an unpartitioned target is cleared completely.
            if (effectiveWriteMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear()) {
                if (outputDataset.getPartitioningSchema().isPartitioned()) {
                    if (outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
                        outputDatasetHandler.clearPartitions(List.of(targetPartition));
                    }
                } else {
                    outputDatasetHandler.clearAllData();
                }
                // The clear has already been done here, so the streamer appends instead of
                // applying overwrite again.
                effectiveWriteMode = Output.WriteMode.APPEND;
            }
        }
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtxService.getAuthCtx(), outputDataset, targetPartition, cf, activity.warnContext, effectiveWriteMode);
        // Rows pass through post-join computed columns, filter and distinct before the streamer.
        ProcessorOutput finalDownstream = withPostJoinPostProcessing(streamer.getAsOutput(), outputDataset, cf);
        RowFactory rowFactory = new StreamRowFactory();
        // Turns each joined row into a new row that holds only the selected columns, renamed and
        // canonicalized, and forwards the lifecycle calls unchanged.
        return new ProcessorOutput() {
            @Override
            public void emitRow(Row row) throws Exception {
                Row projectedRow = rowFactory.row();
                for (int i = 0; i < selectedOutputColumns.size(); i++) {
                    SelectedOutputColumn outputColumn = selectedOutputColumns.get(i);
                    // Types are matched by position. The validation above ensures the schema has
                    // at least as many columns as there are selected columns, so a type is always
                    // found here.
                    SchemaColumn schemaColumn = i < outputSchemaColumns.size() ? outputSchemaColumns.get(i) : null;
                    // Looks up the value by the intermediate name of its table and input column,
                    // as set by buildStageColumnMappings.
                    String value = row.get(cf.column(HashIntermediateColumnNaming.toIntermediateColumnName(outputColumn.tableIndex(), outputColumn.inputColumnName())));
                    projectedRow.put(cf.column(outputColumn.outputColumnName()), canonicalizeOutputValue(schemaColumn, value));
                }
                finalDownstream.emitRow(projectedRow);
            }

            @Override
            public void lastRowEmitted() throws Exception {
                finalDownstream.lastRowEmitted();
            }

            @Override
            public void cancel() throws Exception {
                finalDownstream.cancel();
            }

            @Override
            public void setMaxMemoryUsed(long size) {
                finalDownstream.setMaxMemoryUsed(size);
            }
        };
    }

    /**
     * Expected is the selected columns plus post-join computed columns. For example, 3 selected
     * and 2 computed give 5, so a 4-column schema throws. Extra schema columns are allowed.
     */
    void validateMainOutputSchemaConsistency(Dataset outputDataset) {
        int computedColumnsNb = params.computedColumns == null ? 0 : params.computedColumns.size();
        int expectedColumns = selectedOutputColumns.size() + computedColumnsNb;
        int actualColumns = outputDataset.getSchema().columns.size();
        if (expectedColumns > actualColumns) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_INCOMPATIBLE_SCHEMA,
                    String.format("Expected %s columns but output schema contains %s."
                            + " Try to propagate the schema of the input(s) dataset(s) first.",
                            expectedColumns, actualColumns));
        }
    }

    /**
     * A missing column type leaves the value unchanged.
     */
    String canonicalizeOutputValue(SchemaColumn schemaColumn, String value) {
        if (schemaColumn == null) {
            return value;
        }
        return HashJoinValueCanonicalizer.canonicalize(schemaColumn.getType(), value);
    }

    /**
     * Each wrap goes outside the previous one, so rows flow in reverse order: computed columns are
     * added first, then the filter runs, then distinct, then the target. The filter can therefore
     * use computed columns, and distinct sees only rows that passed the filter.
     */
    ProcessorOutput withPostJoinPostProcessing(ProcessorOutput downstream, Dataset outputDataset, StreamColumnFactory cf) throws Exception {
        ProcessorOutput output = downstream;
        if (params.postFilter != null && params.postFilter.distinct) {
            output = wrapWithDistinctIfNeeded(output, outputDataset, true, cf, "hash-join-post-distinct");
        }
        if (FilterDescUtils.willFilter(params.postFilter)) {
            output = new FilterProcessorOutput(output, cf, params.postFilter, outputDataset.getSchema());
        }
        if (params.computedColumns != null && !params.computedColumns.isEmpty()) {
            output = new HashComputedColumnsProcessorOutput(output, params.computedColumns, cf);
        }
        return output;
    }

    private void pushDataset(int tableIndex,
                             Dataset dataset,
                             ProcessorOutput output,
                             StreamColumnFactory cf) throws Exception {
        // Each table pushed needs a selection at its own index.
        if (inputSelections.size() <= tableIndex) {
            throw new IllegalArgumentException("Invalid input selections for hash join");
        }
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtxService.getAuthCtx(), dataset, output, cf, new StreamRowFactory());
        pusher.setDatasetSelection(inputSelections.get(tableIndex));
        pusher.push();
        // Signals the end of input after the push. For a probe output, this triggers
        // unmatched-build emission and ends the stream downstream.
        output.lastRowEmitted();
    }

    private boolean isDistinctInput(int tableIndex) {
        // Distinct is taken from the input's pre-filter; a missing pre-filter means no distinct.
        return params.virtualInputs.get(tableIndex).preFilter != null && params.virtualInputs.get(tableIndex).preFilter.distinct;
    }

    private ProcessorOutput wrapInputPreProcessing(ProcessorOutput downstream,
                                                   Dataset dataset,
                                                   boolean keepDistinct,
                                                   List<ComputedColumn> computedColumns,
                                                   StreamColumnFactory cf) throws Exception {
        // The computed-columns stage wraps the distinct stage, so each row gains its computed
        // columns before duplicates are removed.
        ProcessorOutput output = wrapWithDistinctIfNeeded(downstream, dataset, keepDistinct, cf, "hash-join-pre-distinct");
        return wrapWithComputedColumns(output, computedColumns, cf);
    }

    private ProcessorOutput wrapWithDistinctIfNeeded(ProcessorOutput downstream,
                                                     Dataset dataset,
                                                     boolean keepDistinct,
                                                     StreamColumnFactory cf,
                                                     String tmpPrefix) throws Exception {
        if (!keepDistinct) {
            return downstream;
        }
        RowFactory rf = new StreamRowFactory();
        // Distinct uses a merge sort with a temporary folder named from the prefix and the dataset
        // name. The pre-join and post-join prefixes keep their folders apart.
        return new AbstractStagedThreadedBuiltinRunner.KeepDistinctRowsProcessorOutput(downstream,
                dataset.getSchema(),
                rf,
                cf,
                cf,
                FlowJobUtils.getTmpFolder(tmpPrefix, dataset.getName()),
                new Sorter.MergeSortParams());
    }

    private ProcessorOutput wrapWithComputedColumns(ProcessorOutput downstream,
                                                    List<ComputedColumn> computedColumns,
                                                    StreamColumnFactory cf) {
        if (computedColumns == null || computedColumns.isEmpty()) {
            return downstream;
        }
        return new HashComputedColumnsProcessorOutput(downstream, computedColumns, cf);
    }
}
