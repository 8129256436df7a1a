/*
 * Runs a spatial join recipe that combines two or more virtual inputs by geometric conditions and
 * writes the result to the recipe's single output dataset. Every virtual input after the first is
 * spilled to local storage and indexed in parallel, keyed by its dataset location and pre-filter,
 * so identical inputs share one spill. With exactly two inputs, the first input is streamed and
 * each row is matched against the index, and joined rows go straight to the output chain. With
 * more inputs, the join builds an in-memory table whose columns, named by virtual input index,
 * hold only spilled row numbers. Each further join step rewrites that table, and a final pass
 * looks up the spilled rows to build the real output rows. Spills are closed when run ends or when
 * the job aborts.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractStagedThreadedBuiltinRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinType;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.streaming.DatasetWriter;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datalayer.sort.NumberedRow;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.filter.identity.FeatureIdImpl;
import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;
import org.opengis.filter.identity.FeatureId;
import org.opengis.filter.spatial.BinarySpatialOperator;
import org.springframework.beans.factory.annotation.Autowired;

public class GeoJoinRecipeBuiltinRunner implements AbortableRecipeRunner {
    /**
     * Number of rows between progress log lines written by the logging input and output wrappers.
     */
    public static final int LOG_EVERY_ROW = 10000;
    private static final DKULogger logger;
    private final JobActivity activity;
    private final FlowRecipe recipe;
    private final StreamColumnFactory cf;
    private final StreamRowFactory rf;
    /**
     * Recipe parameters. The constructor does not set them, so they must be assigned before run,
     * which starts by validating them.
     */
    protected GeoJoinRecipePayloadParams params;
    /**
     * Spilled and indexed inputs, keyed by dataset location plus pre-filter. The map is filled
     * concurrently during indexing and closed in cleanup. Writes and closing both take the lock on
     * the map itself.
     */
    private final Map<DatasetPreFilterKey, SpillableIndexableDataSource> spilledSources;
    /**
     * Injected by Spring. It supplies the project variables that pre-filters are expanded with.
     */
    @Autowired
    protected VariablesService variablesService;
    @Autowired
    private JobAuthCtxService authCtxService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private DatasetAccessService datasetAccessService;

    /**
     * Takes the recipe from the activity's subgraph, which must be a recipe runnable subgraph. It
     * initialises the activity's status before any work starts.
     */
    public GeoJoinRecipeBuiltinRunner(JobActivity activity) {
        this.cf = new StreamColumnFactory();
        this.rf = new StreamRowFactory();
        this.spilledSources = new HashMap<>();
        this.activity = activity;
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
        this.activity.initStatus();
    }

    @Override
    public void notifyBeforeAborting() {
        GeoJoinRecipeBuiltinRunner.logger.infoV("Aborting the builtin runner", new Object[0]);
        this.cleanup();
    }

    /**
     * Drives the whole join. It prepares the dataset writer and output chain, indexes every joined
     * input, then loops over virtual inputs 1 to n-1, joining each into the running result. With
     * only two inputs, the first input is streamed directly into the output. Otherwise the first
     * step fills a memory table and later steps refine it. The memory table is emitted once all
     * steps are done, and lastRowEmitted closes the output. Spills are closed in the finally block
     * even when a step fails.
     */
    @Override
    public void run() throws Exception {
        this.params.validate();
        // The recipe writes to one dataset, the first target of the subgraph. The write mode comes
        // from the recipe's "main" output setting, adjusted against the dataset and partition
        // being written.
        FlowDataset outputFD = (FlowDataset)this.activity.getSubgraph().getTargetsDatasets().get(0);
        Dataset outputDS = outputFD.getMandatory(this.datasetsDAO);
        Partition targetPartition = this.activity.getSubgraph().getTargetPartition(outputFD);
        final SerializedRecipe.RecipeOutput recipeOutput = this.recipe.getModel().getSingleOutput("main");
        final Output.WriteMode writeMode = DatasetWriter.getWriteModeAfterDatasetCleanup(outputDS, targetPartition,
                recipeOutput.getWriteMode(), this.authCtxService.getAuthCtx());
        final AuthCtx authCtx = this.authCtxService.getAuthCtx();
        WarningsContext warnContext = activity.warnContext;
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, outputDS, targetPartition, this.cf, warnContext, writeMode);
        VariablesContext variablesContext = this.variablesService.getContext(this.recipe.getProjectKey());
        // Wraps the streamer with the optional distinct and post-filter stages before any row is
        // emitted.
        ProcessorOutput recipeOut = this.createRecipeOutputChain(streamer, outputDS.getSchema());
        final GeoJoinInputsHelper inputsHelper = new GeoJoinInputsHelper(this.params);
        final JoinInputDescBase first = this.params.virtualInputs.get(0);
        // The first virtual input is streamed, not indexed. Its data source is spilled later only
        // if a memory table is needed.
        DatasetAndSelection firstDSandSel = getDatasetAndSelectionByVirtualInput(0, variablesContext);
        SpillableIndexableDataSource firstDataSource = new SpillableIndexableDataSource(firstDSandSel);
        MemTable mt = null;
        try {
            // Must run before the loop, because the loop reads each joined input's spill from
            // spilledSources by the same dataset and pre-filter key.
            this.indexJoinedInputs(authCtx, inputsHelper, first, this.params.virtualInputs, variablesContext);
            for (int vInputIdx = 1; vInputIdx < this.params.virtualInputs.size(); ++vInputIdx) {
                JoinInputDescBase indexedInput = this.params.virtualInputs.get(vInputIdx);
                // Joined inputs are looked up by dataset and pre-filter, the key indexJoinedInputs
                // used, so two virtual inputs with identical keys share one index.
                SpillableIndexableDataSource joinedDataSource = this.spilledSources.get(this.createDatasetPreFilterKey(getDatasetLocByInputIdx(indexedInput.index), indexedInput.preFilter));
                // Each step uses the join description the helper holds for this virtual input. A
                // three-input recipe therefore runs two steps, joining input 1 and then input 2
                // against the accumulated result.
                GeoJoiner geoJoiner = new GeoJoiner(inputsHelper.joinMatrix.get(this.params.virtualInputs.indexOf(indexedInput)));
                // With exactly two inputs the loop runs once, so the result can be written
                // straight to the output without a memory table.
                if (this.params.virtualInputs.size() == 2) {
                    GeoJoinRecipeBuiltinRunner.logger.infoV("Joining 2 datasets directly to recipe output", new Object[0]);
                    // In this case the first input is read straight from its dataset selection and
                    // is never spilled.
                    RowInputStream stream = firstDataSource.stream(authCtx);
                    geoJoiner.joinStreamIntoOutput(stream, vInputIdx, recipeOut, joinedDataSource, inputsHelper.outputColumnsPerVirtualInput.get(0), inputsHelper.outputColumnsPerVirtualInput.get(vInputIdx));
                }
                else if (mt == null) {
                    GeoJoinRecipeBuiltinRunner.logger.infoV("Joining streamed dataset into a memory table", new Object[0]);
                    // Spills only the first input's output and join columns. The memory table
                    // holds only its row numbers, and later filters and the final emit read values
                    // back from this spill.
                    Set<String> firstInputOutputColNames = inputsHelper.outputColumnNames(0);
                    firstInputOutputColNames.addAll(inputsHelper.joinColumnsPerVirtualInput.get(0));
                    SpillableIndexableDataSource.SpilledRowInputStream stream;
                    // The first input may already be spilled when the same dataset and pre-filter
                    // also appear as a later virtual input, because indexJoinedInputs spilled it
                    // then. In that case the existing spill is streamed again instead of making a
                    // second copy. For example, with inputs A, B, A under the same pre-filter, A
                    // is indexed for the second step and its spill also serves as the streamed
                    // first input.
                    synchronized (this.spilledSources) {
                        DatasetPreFilterKey firstDatasetPreFilterKey = this.createDatasetPreFilterKey(getDatasetLocByInputIdx(first.index), first.preFilter);
                        if (!this.spilledSources.containsKey(firstDatasetPreFilterKey)) {
                            stream = firstDataSource.spillAndStream(firstInputOutputColNames, authCtx);
                            // Registering the spill lets later steps and the final emit pass find
                            // the first input's rows by number, and lets cleanup close it.
                            this.spilledSources.put(firstDatasetPreFilterKey, firstDataSource);
                        }
                        else {
                            stream = this.spilledSources.get(firstDatasetPreFilterKey).getInputStreamFromSpill();
                        }
                    }
                    mt = geoJoiner.joinStreamIntoMemTable(stream, vInputIdx, joinedDataSource);
                }
                else {
                    // Later steps only add row-number columns to the existing table, copy rows for
                    // extra matches, or delete rows that find no match.
                    GeoJoinRecipeBuiltinRunner.logger.infoV("Joining memory table into a memory table", new Object[0]);
                    geoJoiner.joinMemTableIntoMemTable(mt, vInputIdx, joinedDataSource);
                }
            }
            // The memory table is null only in the two-input case, where every row has already
            // been emitted.
            if (mt != null) {
                this.emitRowsFromMemtable(recipeOut, inputsHelper, mt);
            }
            // Signals end of data to the whole output chain. In the two-input case this is the
            // only end signal, since the joiner does not send one.
            recipeOut.lastRowEmitted();
        }
        finally {
            // Spills are closed first, and their cache hit and miss counters are read afterwards
            // for the log.
            this.cleanup();
            for (SpillableIndexableDataSource ss : this.spilledSources.values()) {
                GeoJoinRecipeBuiltinRunner.logger.infoV("Spilled rows cache stats for %s:  hit: %d, miss: %d", new Object[] { ss.datasetAndSelection.dataset.getFullName(), ss.spilledRowsCache.cacheHit, ss.spilledRowsCache.cacheMiss });
            }
        }
    }

    private DatasetPreFilterKey createDatasetPreFilterKey(DatasetLocUtils.DatasetLoc datasetLoc, FilterDesc filterDesc) throws Exception {
        return new DatasetPreFilterKey(datasetLoc, filterDesc);
    }

    /**
     * Builds the chain that rows pass through before reaching the dataset streamer. Distinct is
     * added whenever the post-filter asks for it, even when filtering is disabled. The filter
     * stage is added only when it is enabled and would filter something. Because the filter wraps
     * the distinct stage, each row is filtered first and only surviving rows are de-duplicated.
     * The de-duplication sorter uses a temporary "geojoin-sorter" folder.
     */
    private ProcessorOutput createRecipeOutputChain(ToDatasetStreamer streamer, Schema outputSchema) throws Exception {
        ProcessorOutput recipeOut = streamer.getAsOutput();
        if (this.params.postFilter != null && this.params.postFilter.distinct) {
            recipeOut = new AbstractStagedThreadedBuiltinRunner.KeepDistinctRowsProcessorOutput(recipeOut, outputSchema, this.rf, this.cf,
                    this.cf, FlowJobUtils.getTmpFolder("geojoin-sorter", "geojoin"), new Sorter.MergeSortParams());
        }
        if (this.params.postFilter != null && this.params.postFilter.enabled && FilterDescUtils.willFilter(this.params.postFilter)) {
            final GrelExpression filterExpression = FilterDescUtils.getGrelFilterExpression(this.params.postFilter);
            recipeOut = new AbstractStagedThreadedBuiltinRunner.FilteringRowsProcessorOutput(recipeOut, this.cf, filterExpression);
        }
        return recipeOut;
    }

    /**
     * Closes every spill while holding the map's lock, the same lock that indexing threads take
     * when they add spills.
     */
    private void cleanup() {
        synchronized (this.spilledSources) {
            for (SpillableIndexableDataSource spillableDatasource : this.spilledSources.values()) {
                spillableDatasource.close();
            }
        }
        GeoJoinRecipeBuiltinRunner.logger.infoV("Done cleaning temporary storage", new Object[0]);
    }

    /**
     * Spills and indexes each distinct pair of dataset and pre-filter used by virtual inputs after
     * the first. Column names are merged per dataset location, not per pre-filter, so one spill
     * holds every join and output column that any virtual input needs from that dataset. Indexing
     * then runs in a parallel stream. A failure is rethrown as a RuntimeException naming the
     * dataset, and spills already registered stay in spilledSources so cleanup can close them.
     */
    private void indexJoinedInputs(AuthCtx authCtx, GeoJoinInputsHelper inputsHelper, JoinInputDescBase first, List<JoinInputDescBase> virtualInputs, VariablesContext variablesContext) throws Exception {
        Map<DatasetLocUtils.DatasetLoc, Set<String>> joinColumnsPerDS = new HashMap<>();
        Map<DatasetLocUtils.DatasetLoc, Set<String>> outputColumnsPerDS = new HashMap<>();
        Map<DatasetPreFilterKey, DatasetAndSelection> dsToIndex = new HashMap<>();
        final boolean shouldIncludeFirstInpColumns = virtualInputs.stream().anyMatch(input -> input.index == first.index);
        for (int i = 0; i < virtualInputs.size(); ++i) {
            JoinInputDescBase vi = virtualInputs.get(i);
            DatasetLocUtils.DatasetLoc dsLoc = this.getDatasetLocByInputIdx(vi.index);
            // Collects the needed join and output column names, taking their union across all
            // virtual inputs that read the same dataset location.
            if (vi != first || shouldIncludeFirstInpColumns) {
                joinColumnsPerDS.putIfAbsent(dsLoc, new HashSet<String>());
                outputColumnsPerDS.putIfAbsent(dsLoc, new HashSet<String>());
                joinColumnsPerDS.get(dsLoc).addAll(inputsHelper.joinColumnsPerVirtualInput.get(i));
                Set<String> outputColumnNames = inputsHelper.outputColumnNames(i);
                outputColumnsPerDS.get(dsLoc).addAll(outputColumnNames);
            }
            // The key includes the pre-filter, so one dataset read with two different pre-filters
            // is indexed twice, while a repeated identical pair is indexed once.
            DatasetPreFilterKey datasetPreFilterKey = new DatasetPreFilterKey(dsLoc, vi.preFilter);
            // The first virtual input itself is never indexed here, only the inputs after it.
            if (vi != first && !dsToIndex.containsKey(datasetPreFilterKey)) {
                DatasetAndSelection datasetAndSelectionByVirtualInput = this.getDatasetAndSelectionByVirtualInput(i, variablesContext);
                dsToIndex.put(datasetPreFilterKey, datasetAndSelectionByVirtualInput);
            }
        }
        // Each entry is spilled and indexed in its own parallel task. The column maps are only
        // read here, and only the shared spilledSources map is written, under its lock.
        dsToIndex.entrySet().parallelStream().forEach(entry -> {
            final DatasetAndSelection dsAndSel = entry.getValue();
            final DatasetPreFilterKey datasetPreFilterKey = entry.getKey();
            final DatasetLocUtils.DatasetLoc dsLoc = datasetPreFilterKey.datasetLoc;
            try {
                SpillableIndexableDataSource joinedDataSource = new SpillableIndexableDataSource(dsAndSel);
                GeoJoinRecipeBuiltinRunner.logger.infoV("Indexing dataset: %s", new Object[] { dsLoc.getFullName() });
                joinedDataSource.spillAndIndex(joinColumnsPerDS.get(dsLoc), outputColumnsPerDS.get(dsLoc), authCtx);
                synchronized (this.spilledSources) {
                    this.spilledSources.put(datasetPreFilterKey, joinedDataSource);
                }
            }
            catch (Exception e) {
                throw new RuntimeException(String.format("Failed to stream and index input: %s", dsLoc.getFullName()), e);
            }
        });
    }

    /**
     * Turns each live memory-table row into an output row. For each virtual input with output
     * columns, the row number stored in the column named after that input's index is used to fetch
     * the spilled row. That row's columns are copied under their alias when one is set. A null row
     * number, as left by the unmatched side of an outer join, leaves that input's columns out of
     * the output row. Rows deleted by an inner or right join step are skipped.
     */
    private void emitRowsFromMemtable(ProcessorOutput recipeOut, GeoJoinInputsHelper inputsHelper, MemTable mt) throws Exception {
        GeoJoinRecipeBuiltinRunner.logger.infoV("Starting to enrich and emit %d rows from memory table", new Object[] { mt.nrowsNotDeleted() });
        for (MemRow mtRow : mt.rows) {
            if (mtRow.isDeleted()) {
                continue;
            }
            Row outRow = this.rf.row();
            for (Map.Entry<Integer, Set<ColumnDesc>> entry : inputsHelper.outputColumnsPerVirtualInput.entrySet()) {
                Integer vInputIdx = entry.getKey();
                Set<ColumnDesc> outputCols = entry.getValue();
                if (outputCols.isEmpty()) {
                    continue;
                }
                JoinInputDescBase inputDescBase = this.params.virtualInputs.get(vInputIdx);
                DatasetLocUtils.DatasetLoc datasetLoc = this.getDatasetLocByInputIdx(inputDescBase.index);
                FilterDesc filterDesc = inputDescBase.preFilter;
                // Memory-table columns are named after virtual input indexes. For example, column
                // "2" holds the row number within input 2's spill.
                String spilledRowId = mtRow.get(String.valueOf(vInputIdx));
                if (spilledRowId != null) {
                    // The spill lookup uses the same dataset and pre-filter key as indexing. That
                    // key also finds the first input's spill, which run registered.
                    Row spilledRow = this.spilledSources.get(this.createDatasetPreFilterKey(datasetLoc, filterDesc)).getRowByNumber(Long.parseLong(spilledRowId));
                    for (ColumnDesc cd : outputCols) {
                        Column column = this.cf.column((cd.alias != null) ? cd.alias : cd.name);
                        outRow.put(column, spilledRow.get(this.cf.column(cd.name)));
                    }
                }
            }
            recipeOut.emitRow(outRow);
        }
    }

    /**
     * Copies every column of the memory table, that is every row number recorded so far, into a
     * new row of the same table.
     */
    private Row copyRow(MemTable mt, MemRow row) {
        Row newRow = mt.row();
        for (MemColumn col : mt.columnsList) {
            newRow.put(col, row.get(col));
        }
        return newRow;
    }

    /**
     * Builds a memory-table row that records the streamed row number under the streamed input's
     * column and the matched feature's id under the joined input's column. The feature id is
     * parsed as a long, since features in the index are identified by their spilled row number.
     */
    private Row createOutputRow(MemTable mt, int streamedInputIdx, long streamedRowNum, int joinedInputIdx, String joinedRowNum, SpillableIndexableDataSource joinedDataSource) {
        Row res = this.createPreparedRowForMemTable(mt, streamedInputIdx, streamedRowNum);
        SimpleFeature joinedFeature = joinedDataSource.getFeatureById(Long.parseLong(joinedRowNum));
        this.addColumnsFromJoinedDataSource(res, mt, joinedInputIdx, Long.parseLong(joinedFeature.getID()));
        return res;
    }

    /**
     * Stores a spilled row number in the column named after the virtual input index. For example,
     * input 3 with row 42 puts 42 under column "3".
     */
    private void addColumnsFromJoinedDataSource(Row res, ColumnFactory mt, int inputIdx, long rowId) {
        res.put(mt.column(String.valueOf(inputIdx)), rowId);
    }

    /**
     * Starts a new memory-table row holding just one input's row number. Rows for the unmatched
     * side of an outer join keep only this column.
     */
    private MemRow createPreparedRowForMemTable(MemTable mt, int inputIdx, long rowId) {
        Row res = mt.row();
        this.addColumnsFromJoinedDataSource(res, mt, inputIdx, rowId);
        return (MemRow)res;
    }

    /**
     * Joins a streamed row with a stored row in the cross-join case, copying each side's chosen
     * columns under their aliases.
     */
    private Row createOutputRow(Row streamedRow, Set<ColumnDesc> streamedCols, Row storedRow, Set<ColumnDesc> storedCols) {
        Row out = this.extractColumns(streamedRow, streamedCols);
        this.fillRowFromDataSource(storedCols, storedRow, out);
        return out;
    }

    /**
     * Builds an output row for one match. It takes the streamed row's columns plus those of the
     * joined spilled row, which is fetched by the id the index gave the matching feature.
     */
    private Row createOutputRow(Row currRow, Set<ColumnDesc> leftCols, Set<ColumnDesc> rightCols, String spillId, SpillableIndexableDataSource joinedDataSource) throws IOException {
        Row out = this.extractColumns(currRow, leftCols);
        Row spilledRow = joinedDataSource.getRowByNumber(Long.parseLong(spillId));
        this.fillRowFromDataSource(rightCols, spilledRow, out);
        return out;
    }

    /**
     * A null column set adds nothing. Each value is read by its original column name and written
     * under the alias when one is set.
     */
    private void fillRowFromDataSource(Set<ColumnDesc> rightCols, Row spilledRow, Row out) {
        if (rightCols != null) {
            for (ColumnDesc col : rightCols) {
                Column column = this.cf.column((col.alias != null) ? col.alias : col.name);
                out.put(column, spilledRow.get(this.cf.column(col.name)));
            }
        }
    }

    /**
     * Returns a new row with only the given columns, renamed to their aliases. A null set yields
     * an empty row.
     */
    private Row extractColumns(Row currRow, Set<ColumnDesc> columns) {
        Row out = this.rf.row();
        if (columns != null) {
            for (ColumnDesc col : columns) {
                Column column = this.cf.column((col.alias != null) ? col.alias : col.name);
                out.put(column, currRow.get(this.cf.column(col.name)));
            }
        }
        return out;
    }

    /**
     * Overload that reads query values directly from the given row, as done when an input is
     * streamed.
     */
    private Filter createFilter(Integer joinedTableIdx, GeoJoinRecipePayloadParams.JoinDesc joinDesc, Row currentResRow, ColumnFactory cf) throws Exception {
        return this.createFilter(joinedTableIdx, joinDesc, currentResRow, cf, false);
    }

    /**
     * Builds the spatial query against one joined input's index from one streamed row. For each
     * matching condition, the side whose table number equals joinedTableIdx becomes the indexed
     * property and the other side supplies a geometry literal. With readQueryValueFromSpill, the
     * row is a memory-table row and the value comes from the spilled row whose number it stores.
     * Any missing or unparseable geometry makes the whole filter EXCLUDE, even in OR mode, so that
     * row gets no match. For example, with table1=0, table2=2 and joinedTableIdx=2, column2 is
     * queried in the index and column1 of input 0 supplies the literal.
     */
    private Filter createFilter(Integer joinedTableIdx, GeoJoinRecipePayloadParams.JoinDesc joinDesc, Row streamedRow, ColumnFactory cf, boolean readQueryValueFromSpill) throws Exception {
        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2();
        GeometryMeaning geometryMeaning = new GeometryMeaning();
        List<Filter> filters = new ArrayList<>();
        for (GeoJoinRecipePayloadParams.MatchingCondition mc : joinDesc.on) {
            ColumnDesc joinedTableCol = (joinDesc.table1 == (int)joinedTableIdx) ? mc.column1 : mc.column2;
            ColumnDesc streamedTableCol = (joinDesc.table1 == (int)joinedTableIdx) ? mc.column2 : mc.column1;
            String queryValStr;
            if (readQueryValueFromSpill) {
                int streamedTableIdx = (joinDesc.table1 == (int)joinedTableIdx) ? joinDesc.table2 : joinDesc.table1;
                JoinInputDescBase streamedInput = this.params.virtualInputs.get(streamedTableIdx);
                DatasetLocUtils.DatasetLoc datasetLoc = this.getDatasetLocByInputIdx(streamedInput.index);
                FilterDesc filterDesc = streamedInput.preFilter;
                // The memory table stores the streamed side's spilled row number under the column
                // named after its virtual input index. A row from an outer join may lack it, which
                // gives null.
                String spilledRowId = streamedRow.get(cf.column(String.valueOf(streamedTableIdx)));
                queryValStr = this.readValueFromSpill(datasetLoc, spilledRowId, streamedTableCol.name, filterDesc);
            }
            else {
                queryValStr = streamedRow.get(cf.column(streamedTableCol.name));
            }
            // A null value cannot match anything, so no feature passes the filter.
            if (queryValStr == null) {
                return Filter.EXCLUDE;
            }
            Geometry queryVal = geometryMeaning.toGeometry(queryValStr);
            if (queryVal == null) {
                return Filter.EXCLUDE;
            }
            // Each condition compares the joined column, as an index property, with the streamed
            // geometry as a literal.
            filters.add(createJoinOperator(mc, ff.property(joinedTableCol.name), ff.literal(queryVal), ff));
        }
        // AND requires every condition to hold and OR requires any one of them. The list holds one
        // operator per matching condition.
        switch (joinDesc.conditionsMode) {
            case AND: {
                return ff.and(filters);
            }
            case OR: {
                return ff.or(filters);
            }
            default: {
                throw new RuntimeException("Join conditions should be linked with either AND or OR");
            }
        }
    }

    /**
     * Reads one column value from a spilled row identified by its number, given as a string. A
     * null id or a read failure returns null, which createFilter turns into EXCLUDE. A failure is
     * logged as a warning rather than stopping the job.
     */
    private String readValueFromSpill(DatasetLocUtils.DatasetLoc datasetLoc, String spilledRowId, String columnName, FilterDesc filterDesc) throws Exception {
        if (spilledRowId == null) {
            return null;
        }
        SpillableIndexableDataSource spill;
        try {
            spill = this.spilledSources.get(this.createDatasetPreFilterKey(datasetLoc, filterDesc));
            Row rowFromSpill = spill.getRowByNumber(Long.parseLong(spilledRowId));
            return rowFromSpill.get(new StreamColumnFactory().column(columnName));
        }
        catch (IOException e) {
            GeoJoinRecipeBuiltinRunner.logger.warnV(e, "Failed to read row #%s from spill: %s", new Object[] { spilledRowId, datasetLoc.getFullName() });
            return null;
        }
    }

    /**
     * Maps a condition type to a GeoTools operator, with the joined geometry as the first operand
     * and the streamed literal as the second. Because of that order, WITHIN becomes contains, so
     * it holds when the streamed geometry lies within the joined one. Likewise CONTAINS becomes
     * within. The distance types first convert the threshold and unit to meters and pass "m" as
     * the unit.
     */
    private BinarySpatialOperator createJoinOperator(GeoJoinRecipePayloadParams.MatchingCondition mc, PropertyName property, Literal literal, FilterFactory2 ff) {
        switch (mc.type) {
            case EQ: {
                return ff.equal(property, literal);
            }
            case DWITHIN: {
                return ff.dwithin(property, literal, GeoUtils.convertToMeters(mc.threshold, mc.unit), "m");
            }
            case WITHIN: {
                return ff.contains(property, literal);
            }
            case BEYOND: {
                return ff.beyond(property, literal, GeoUtils.convertToMeters(mc.threshold, mc.unit), "m");
            }
            case TOUCHES: {
                return ff.touches(property, literal);
            }
            case CONTAINS: {
                return ff.within(property, literal);
            }
            case DISJOINT: {
                return ff.disjoint(property, literal);
            }
            case INTERSECTS: {
                return ff.intersects(property, literal);
            }
            default: {
                throw new IllegalArgumentException("Unsupported join operator: " + mc.type.name());
            }
        }
    }

    /**
     * Selects an input's data: the whole dataset, limited to the subgraph's source partitions when
     * the dataset is partitioned. The selection is narrowed by the pre-filter, after variable
     * expansion, when that filter would actually filter. The distinct flag of the unexpanded
     * pre-filter is then copied onto the selection's filter whenever a pre-filter is set.
     */
    private StreamableDatasetSelection prepareDataSelection(JoinInputDescBase input, Dataset inputDS, VariablesContext variablesContext) {
        FlowDataset fdSource = new FlowDataset(inputDS);
        StreamableDatasetSelection dataSelection = StreamableDatasetSelection.full();
        if (inputDS.getPartitioningSchema().isPartitioned()) {
            dataSelection.withSelectedPartitions(this.activity.getSubgraph().getSourcePartitions(fdSource));
        }
        List<FilterDesc> filters = Lists.newArrayList();
        FilterDesc inputPreFilter = expandFilter(input.preFilter, variablesContext);
        if (FilterDescUtils.willFilter(inputPreFilter)) {
            filters.add(inputPreFilter);
        }
        if (filters.size() > 0) {
            dataSelection.filter = FilterDesc.andFilter(filters.toArray(new FilterDesc[0]));
        }
        if (input.preFilter != null) {
            dataSelection.filter.distinct = input.preFilter.distinct;
        }
        return dataSelection;
    }

    /**
     * The index is a position in the recipe's "main" input role, not a virtual input index. The
     * reference is resolved against the recipe's project.
     */
    DatasetLocUtils.DatasetLoc getDatasetLocByInputIdx(int index) {
        SerializedRecipe.RecipeInput recipeInput = (SerializedRecipe.RecipeInput)this.recipe.getModel().getInputsForRole("main").get(index);
        return DatasetLocUtils.resolveSmart(this.recipe.getProjectKey(), recipeInput.ref);
    }

    /**
     * Resolves a virtual input to its dataset, loaded through the access service, and to the
     * selection built from its partitions and pre-filter.
     */
    private DatasetAndSelection getDatasetAndSelectionByVirtualInput(Integer virtualInputIdx, VariablesContext variablesContext) throws IOException {
        JoinInputDescBase streamedInput = this.params.virtualInputs.get(virtualInputIdx);
        DatasetLocUtils.DatasetLoc dloc = this.getDatasetLocByInputIdx(streamedInput.index);
        Dataset dataset = this.datasetAccessService.getMandatory(dloc);
        StreamableDatasetSelection streamableDatasetSelection = this.prepareDataSelection(streamedInput, dataset, variablesContext);
        return new DatasetAndSelection(dataset, streamableDatasetSelection);
    }

    /**
     * Works on a JSON deep copy, so variable expansion does not alter the pre-filter in the recipe
     * parameters, which is also part of the spill keys. Expansion is skipped when there is no
     * variables context or no filter.
     */
    private FilterDesc expandFilter(FilterDesc filterDesc, VariablesContext vc) {
        FilterDesc expandedFilterDesc = (FilterDesc)JSON.deepCopy(filterDesc);
        if (vc != null && expandedFilterDesc != null) {
            FilterDescUtils.expandExpressionIfNeeded(expandedFilterDesc, vc);
        }
        return expandedFilterDesc;
    }

    static {
        // Make GeoTools pick up the custom filter factory
        System.setProperty("org.opengis.filter.FilterFactory", "com.daltetra.dip.dataflow.exec.geojoin.DkuFilterFactory");
        // This block runs when the class is loaded, before any instance exists, so the property is
        // in place before the first createFilter call looks up a filter factory.
        logger = DKULogger.getLogger("dku.recipes.geojoin.builtinrunner");
    }

    /**
     * Performs one join step between the accumulated result and one indexed input, following the
     * step's join description. For RIGHT and FULL joins only, joinedRows collects the ids of
     * indexed features that matched at least once. Their unmatched features can then be emitted
     * after the scan. A new joiner is made for each step, so this set starts empty each time.
     */
    private class GeoJoiner
    {
        Set<FeatureId> joinedRows;
        GeoJoinRecipePayloadParams.JoinDesc joinDesc;

        {
            this.joinedRows = new HashSet<>();
        }

        public GeoJoiner(GeoJoinRecipePayloadParams.JoinDesc joinDesc) {
            this.joinDesc = joinDesc;
        }
        /**
         * Joins a streamed input straight into the recipe output, which is used when there are
         * only two inputs. CROSS pairs every streamed row with every spilled row, and the other
         * types query the index once per streamed row. For LEFT and FULL, unmatched streamed rows
         * are emitted with only their own columns. For RIGHT and FULL, unmatched indexed rows are
         * emitted with only their own columns after the stream ends.
         */
        void joinStreamIntoOutput(RowInputStream stream, int joinedInputIdx, ProcessorOutput recipeOut, SpillableIndexableDataSource joinedDataSource, Set<ColumnDesc> streamedInputOutCols, Set<ColumnDesc> indexedInputOutCols) throws Exception {
            LoggingOutput output = new LoggingOutput(recipeOut, LOG_EVERY_ROW);
            LoggingInput input = new LoggingInput(stream, LOG_EVERY_ROW);
            for (Row streamedRow = input.next(); streamedRow != null; streamedRow = input.next()) {
                if (joinDesc.type == JoinType.CROSS) {
                    // The keys of the spilled row positions are the row numbers, so this visits
                    // every row of the joined input.
                    for (Long rowId : joinedDataSource.spilledRowsPositionsByRowNumber.keySet()) {
                        Row outputRow = GeoJoinRecipeBuiltinRunner.this.createOutputRow(streamedRow, streamedInputOutCols, joinedDataSource.getRowByNumber(rowId), indexedInputOutCols);
                        output.emitRow(outputRow);
                    }
                }
                else {
                    Filter filter = GeoJoinRecipeBuiltinRunner.this.createFilter(joinedInputIdx, joinDesc, streamedRow, GeoJoinRecipeBuiltinRunner.this.cf);
                    // The index returns features whose ids are spilled row numbers in decimal.
                    // That is why they can be parsed back into row numbers and compared with
                    // FeatureIdImpl(String.valueOf(rowId)) below.
                    SimpleFeatureIterator matchingRecords = joinedDataSource.getIndexedDataSource().getFeatures(filter).features();
                    if (matchingRecords.hasNext()) {
                        while (matchingRecords.hasNext()) {
                            SimpleFeature joinedFeatures = (SimpleFeature)matchingRecords.next();
                            if (joinDesc.type == JoinType.RIGHT || joinDesc.type == JoinType.FULL) {
                                this.joinedRows.add(new FeatureIdImpl(joinedFeatures.getID()));
                            }
                            Row outputRow = GeoJoinRecipeBuiltinRunner.this.createOutputRow(streamedRow, streamedInputOutCols, indexedInputOutCols, joinedFeatures.getID(), joinedDataSource);
                            output.emitRow(outputRow);
                        }
                    }
                    else if (joinDesc.type == JoinType.LEFT || joinDesc.type == JoinType.FULL) {
                        output.emitRow(GeoJoinRecipeBuiltinRunner.this.extractColumns(streamedRow, streamedInputOutCols));
                    }
                }
            }
            // This runs only after the whole stream, because an indexed row counts as unmatched
            // only once no streamed row has matched it.
            if (joinDesc.type == JoinType.RIGHT || joinDesc.type == JoinType.FULL) {
                for (Long rowId : joinedDataSource.spilledRowsPositionsByRowNumber.keySet()) {
                    if (!this.joinedRows.contains(new FeatureIdImpl(String.valueOf(rowId)))) {
                        output.emitRow(GeoJoinRecipeBuiltinRunner.this.extractColumns(joinedDataSource.getRowByNumber(rowId), indexedInputOutCols));
                    }
                }
            }
        }

        /**
         * Joins the first input, streamed from its spill with row numbers, into a new memory table
         * that stores only row numbers. Streamed input 0 goes under column "0" and the indexed
         * input under its own index. The outer join rules follow joinStreamIntoOutput, except that
         * an unmatched side simply has no number in its column. The joined source's reader is
         * closed at the end.
         */
        private MemTable joinStreamIntoMemTable(SpillableIndexableDataSource.SpilledRowInputStream stream, int indexedInputIdx, SpillableIndexableDataSource joinedDataSource) throws Exception {
            // The streamed side of the first memory-table step is always virtual input 0.
            int streamedInputIdx = 0;
            MemTable mt = new MemTable();
            ProcessorOutput out = new LoggingOutput(new MemTableAppendingOutput(mt), LOG_EVERY_ROW);
            for (NumberedRow numberedRow = stream.next(); numberedRow != null; numberedRow = stream.next()) {
                Row streamedRow = numberedRow.row;
                if (joinDesc.type == JoinType.CROSS) {
                    for (Long rowId : joinedDataSource.spilledRowsPositionsByRowNumber.keySet()) {
                        // For CROSS, each stored row number yields one row. For example, 3
                        // streamed rows and 4 stored rows give 12 memory-table rows.
                        Row outRow = GeoJoinRecipeBuiltinRunner.this.createPreparedRowForMemTable(mt, streamedInputIdx, numberedRow.number);
                        GeoJoinRecipeBuiltinRunner.this.addColumnsFromJoinedDataSource(outRow, mt, indexedInputIdx, rowId);
                        out.emitRow(outRow);
                    }
                }
                else {
                    Filter filter = GeoJoinRecipeBuiltinRunner.this.createFilter(indexedInputIdx, joinDesc, streamedRow, GeoJoinRecipeBuiltinRunner.this.cf);
                    SimpleFeatureIterator matchingRecords = joinedDataSource.getIndexedDataSource().getFeatures(filter).features();
                    if (matchingRecords.hasNext()) {
                        while (matchingRecords.hasNext()) {
                            SimpleFeature joinedFeatures = (SimpleFeature)matchingRecords.next();
                            if (joinDesc.type == JoinType.RIGHT || joinDesc.type == JoinType.FULL) {
                                this.joinedRows.add(new FeatureIdImpl(joinedFeatures.getID()));
                            }
                            Row outputRow = GeoJoinRecipeBuiltinRunner.this.createOutputRow(mt, streamedInputIdx, numberedRow.number, indexedInputIdx, joinedFeatures.getID(), joinedDataSource);
                            out.emitRow(outputRow);
                        }
                    }
                    else if (joinDesc.type == JoinType.LEFT || joinDesc.type == JoinType.FULL) {
                        // An unmatched streamed row keeps only its column "0", so the final emit
                        // leaves the indexed input's columns out.
                        out.emitRow(GeoJoinRecipeBuiltinRunner.this.createPreparedRowForMemTable(mt, streamedInputIdx, numberedRow.number));
                    }
                }
            }
            if (joinDesc.type == JoinType.RIGHT || joinDesc.type == JoinType.FULL) {
                for (Long rowId : joinedDataSource.spilledRowsPositionsByRowNumber.keySet()) {
                    if (!this.joinedRows.contains(new FeatureIdImpl(String.valueOf(rowId)))) {
                        out.emitRow(GeoJoinRecipeBuiltinRunner.this.createPreparedRowForMemTable(mt, indexedInputIdx, rowId));
                    }
                }
            }
            joinedDataSource.reader.close();
            return mt;
        }

        /**
         * Joins one more indexed input into the existing memory table in place. Each live row's
         * query values are read back from the spills whose numbers it stores. Rows with no match
         * are deleted unless the join is LEFT or FULL, which keep them without this input's
         * column. RIGHT and FULL then add a row for each index feature that no row matched,
         * holding only this input's number.
         */
        private void joinMemTableIntoMemTable(MemTable mt, int indexedInputIdx, SpillableIndexableDataSource joinedDataSource) throws Exception {
            LoggingOutput output = new LoggingOutput(new MemTableAppendingOutput(mt), LOG_EVERY_ROW);
            // Iterate backwards over the existing rows; the first match is written in place, further matches are appended as copies
            for (int i = mt.rows.size() - 1; i >= 0; --i) {
                // The starting index is taken before any copy is appended, so rows added in this
                // step are not joined again within it.
                MemRow row = mt.rows.get(i);
                // Rows deleted by an earlier step are out of the result and stay out.
                if (row.isDeleted()) {
                    continue;
                }
                if (joinDesc.type == JoinType.CROSS) {
                    boolean isFirstMatch = true;
                    // When the indexed source holds no rows, the row is left unchanged rather than
                    // deleted.
                    for (Long storedRowId : joinedDataSource.spilledRowsPositionsByRowNumber.keySet()) {
                        if (isFirstMatch) {
                            GeoJoinRecipeBuiltinRunner.this.addColumnsFromJoinedDataSource(row, mt, indexedInputIdx, storedRowId);
                            isFirstMatch = false;
                        }
                        else {
                            Row newRow = GeoJoinRecipeBuiltinRunner.this.copyRow(mt, row);
                            GeoJoinRecipeBuiltinRunner.this.addColumnsFromJoinedDataSource(newRow, mt, indexedInputIdx, storedRowId);
                            output.emitRow(newRow);
                        }
                    }
                }
                else {
                    // The memory table is passed as the column factory because the row's columns
                    // hold row numbers, so the query values must be read from the spills.
                    Filter filter = GeoJoinRecipeBuiltinRunner.this.createFilter(indexedInputIdx, joinDesc, row, mt, true);
                    SimpleFeatureIterator matchingRecords = joinedDataSource.getIndexedDataSource().getFeatures(filter).features();
                    if (matchingRecords.hasNext()) {
                        boolean isFirstMatch = true;
                        while (matchingRecords.hasNext()) {
                            SimpleFeature joinedFeatures = (SimpleFeature)matchingRecords.next();
                            if (joinDesc.type == JoinType.RIGHT || joinDesc.type == JoinType.FULL) {
                                this.joinedRows.add(new FeatureIdImpl(joinedFeatures.getID()));
                            }
                            if (isFirstMatch) {
                                GeoJoinRecipeBuiltinRunner.this.addColumnsFromJoinedDataSource(row, mt, indexedInputIdx, Long.parseLong(joinedFeatures.getID()));
                                isFirstMatch = false;
                            }
                            else {
                                Row newRow = GeoJoinRecipeBuiltinRunner.this.copyRow(mt, row);
                                GeoJoinRecipeBuiltinRunner.this.addColumnsFromJoinedDataSource(newRow, mt, indexedInputIdx, Long.parseLong(joinedFeatures.getID()));
                                output.emitRow(newRow);
                            }
                        }
                    }
                    else if (joinDesc.type != JoinType.LEFT && joinDesc.type != JoinType.FULL) {
                        // For INNER and RIGHT joins a row with no match leaves the result.
                        // Deletion only marks the row, so the remaining rows keep their positions
                        // in the list.
                        row.delete();
                    }
                }
            }
            if (joinDesc.type == JoinType.RIGHT || joinDesc.type == JoinType.FULL) {
                // Unlike the streamed steps, this scans the index's features rather than the spill
                // keys. Feature ids are the row numbers and are parsed back to longs.
                SimpleFeatureIterator allFeatures = joinedDataSource.getIndexedDataSource().getFeatures().features();
                while (allFeatures.hasNext()) {
                    SimpleFeature feature = (SimpleFeature)allFeatures.next();
                    if (!this.joinedRows.contains(new FeatureIdImpl(String.valueOf(feature.getID())))) {
                        Row row = mt.row();
                        GeoJoinRecipeBuiltinRunner.this.addColumnsFromJoinedDataSource(row, mt, indexedInputIdx, Long.parseLong(feature.getID()));
                        output.emitRow(row);
                    }
                }
            }
        }
    }

    /**
     * Wraps an input stream to log progress. The counter rises on every next call, including the
     * final call that returns null, and it is checked before delegating. With logEvery 10000, the
     * first call logs the start and the 10001st call logs 10000 streamed rows.
     */
    private static class LoggingInput implements RowInputStream
    {
        private static final DKULogger logger;
        private final RowInputStream originalInput;
        private final int logEvery;
        int streamedRows;

        static {
            logger = DKULogger.getLogger("dku.recipes.geojoin.builtinrunner.input");
        }

        public LoggingInput(RowInputStream originalInput, int logEvery) {
            this.originalInput = originalInput;
            this.logEvery = logEvery;
        }

        @Override
        public Row next() throws Exception {
            if (this.streamedRows == 0) {
                LoggingInput.logger.infoV("Started streaming rows", new Object[0]);
            }
            else if (this.streamedRows % this.logEvery == 0) {
                LoggingInput.logger.infoV("Streamed %d rows", new Object[] { this.streamedRows });
            }
            ++this.streamedRows;
            return this.originalInput.next();
        }
    }

    /**
     * Wraps an output to log progress. A row is counted only after the wrapped output has accepted
     * it, so a row that throws is not counted. The end signal, the cancel signal and the memory
     * limit are passed through unchanged.
     */
    private static class LoggingOutput implements ProcessorOutput
    {
        private static final DKULogger logger;
        private final ProcessorOutput originalOutput;
        private final int logEvery;
        int emittedRows;

        static {
            logger = DKULogger.getLogger("dku.recipes.geojoin.builtinrunner.output");
        }

        public LoggingOutput(ProcessorOutput originalOutput, int logEvery) {
            this.originalOutput = originalOutput;
            this.logEvery = logEvery;
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // With logEvery 10000, the first row logs the start and the row that arrives after
            // 10000 emitted rows logs that count.
            if (this.emittedRows == 0) {
                LoggingOutput.logger.infoV("Started emitting rows", new Object[0]);
            }
            else if (this.emittedRows % this.logEvery == 0) {
                LoggingOutput.logger.infoV("Emitted %d rows", new Object[] { this.emittedRows });
            }
            this.originalOutput.emitRow(row);
            ++this.emittedRows;
        }

        @Override
        public void lastRowEmitted() throws Exception {
            LoggingOutput.logger.infoV("Done emitting rows", new Object[0]);
            this.originalOutput.lastRowEmitted();
        }

        @Override
        public void cancel() throws Exception {
            this.originalOutput.cancel();
        }

        @Override
        public void setMaxMemoryUsed(long size) {
            this.originalOutput.setMaxMemoryUsed(size);
        }
    }
}
