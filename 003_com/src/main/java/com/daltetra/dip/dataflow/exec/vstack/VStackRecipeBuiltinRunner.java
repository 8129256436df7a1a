/*
 * Runs the stack recipe in-process by streaming rows from each input dataset, one input after
 * another, into a single writer for the output dataset and its target partition. run settles the
 * write mode and builds one streamer. Then, for each virtual input, it builds a chain of row
 * processors and a pusher that reads the input's selected partitions with its pre-filter applied.
 * The nested processors rebuild each row into the output columns, either by input column position
 * or by a per-input list of column names. All inputs share the streamer, which is told that the
 * last row was emitted only after every input has been pushed.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.utils.FilterProcessorOutput;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class VStackRecipeBuiltinRunner implements AbortableRecipeRunner {

	@Autowired
	private JobAuthCtxService authCtxService;
    @Autowired protected VariablesService variablesService;
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private DatasetAccessService datasetAccessService;

    private JobActivity activity;
	private FlowRecipe recipe;
	/**
	 * run reads this field, so it must be assigned before run is called.
	 */
	protected VStackRecipePayloadParams params;


	/**
	 * Rebuilds each row with the output columns. Output column i takes its value from the input
	 * column at position outputColumnsIndexes[i]; an index at or above the input column count
	 * yields null, and output columns past the end of the index list read the input column of the
	 * same name. Example: output [a, b, c], indexes [1, 5], input [x, y] gives a = y, b = null and
	 * c = the row's own c.
	 */
	public static class StackColumnsPerIndexOutputProcessor extends FilteringProcessorOutput {
		private List<SchemaColumn> outputColumns;
		private List<Integer> outputColumnsIndexes;
		private List<SchemaColumn> inputColumns;
		private int inputSize;
		private int outputSize;
		private ColumnFactory cf;
		private StreamRowFactory rf;

		public StackColumnsPerIndexOutputProcessor(ProcessorOutput downstream, List<SchemaColumn> inputColumns, ColumnFactory cf, List<SchemaColumn> outputColumns,
				List<Integer> outputColumnsIndexes, StreamRowFactory rf) {
			super(downstream);
			this.cf = cf;
			this.outputColumns = outputColumns;
			this.outputColumnsIndexes = outputColumnsIndexes;
			this.inputColumns = inputColumns;
			inputSize = inputColumns.size();
			outputSize = outputColumns.size();
			this.rf = rf;
		}

		@Override
		public void emitRow(Row row) throws Exception {
				int index = 0;
				Row newRow = rf.row();
				for (SchemaColumn column : outputColumns) {
					String columnName = column.getName();
					String value = null;
					if (index < outputSize) {
						if (index < outputColumnsIndexes.size()) {
							int targetIndex = outputColumnsIndexes.get(index);
							if (targetIndex < inputSize) {
								value = row.get(cf.column(inputColumns.get(targetIndex).getName()));
							}
						} else {
							value = row.get(cf.column(columnName));
						}
						// Every output column is put, with null when no source matched, so the new
						// row always carries the full set of output columns.
						newRow.put(cf.column(columnName), value);
					}
					index++;
				}
				downstream.emitRow(newRow);

		}


	  }

	/**
	 * Rebuilds each row so that output column i takes the value of the input column named
	 * columnOrder[i]. Output columns past the end of that list get null.
	 */
	public static class StackColumnsReorderOutputProcessor extends FilteringProcessorOutput {
		private List<SchemaColumn> outputColumns;
		private ColumnFactory cf;
		private StreamRowFactory rf;
		private List<String> columnOrder;
		private int columnOrderSize;
		public StackColumnsReorderOutputProcessor(ProcessorOutput downstream, ColumnFactory cf, List<SchemaColumn> outputColumns,
				StreamRowFactory rf,
				List<String> columnOrder ) {
			super(downstream);
			this.cf = cf;
			this.outputColumns = outputColumns;
			this.rf = rf;
			this.columnOrder = columnOrder;
			columnOrderSize = columnOrder.size();
		}

		@Override
		public void emitRow(Row row) throws Exception {
			Row newRow = rf.row();
			int index = 0;
			for (SchemaColumn column : outputColumns){
				String columnName = column.getName();
				String value = null;
				if (index < columnOrderSize) {
					value = row.get(cf.column(columnOrder.get(index)));
				}
				newRow.put(cf.column(columnName), value);
				index++;
			}
			if (downstream != null) {
				downstream.emitRow(newRow);
			}
		}

	}

	/**
	 * The cast requires the activity's subgraph to be a RecipeRunnableSubgraph. The activity's
	 * status is initialized here, before run.
	 */
	public VStackRecipeBuiltinRunner(JobActivity activity) {
		this.activity = activity;
		this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
		activity.initStatus();
	}

	@Override
	public void notifyBeforeAborting() {
	}

	@Override
	public void run() throws Exception {
		StreamColumnFactory cf = new StreamColumnFactory();
		StreamRowFactory rf = new StreamRowFactory();
		// Only the first target dataset is written, into the target partition the subgraph assigns
		// to it.
		FlowDataset outputFD = (FlowDataset) activity.getSubgraph().getTargetsDatasets().get(0);
		Dataset outputDS = outputFD.getMandatory(datasetsDAO);
		Partition targetPartition = this.activity.getSubgraph().getTargetPartition(outputFD);

		SerializedRecipe.RecipeOutput recipeOutput = this.recipe.getModel().getSingleOutput("main");
		Output.WriteMode writeMode = recipeOutput.getWriteMode();
		// when the output does not handle the clear itself, clear the partition here and append
		try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDS)) {
			// When OVERWRITE is requested and the output cannot clear itself, the target partition
			// is cleared here if the dataset type supports clearing for overwrite. In either case
			// writeMode becomes APPEND, so the streamer only adds rows.
			if (writeMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear()) {
				if (outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
					outputDatasetHandler.clearPartitions(Lists.newArrayList(targetPartition));
				}
				writeMode = Output.WriteMode.APPEND;
			}
		}

		// One streamer is built for all inputs. Each input's pusher emits into it, and it is
		// finished only by lastRowEmitted after the loop.
		ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(this.authCtxService.getAuthCtx(),
			outputDS, targetPartition, cf, activity.warnContext, writeMode
		);
		ProcessorOutput out = streamer.getAsOutput();

		VariablesContext variablesContext = this.variablesService.getForProject(this.recipe.getProjectKey());
		// The post-filter is expanded once against the project's variables and shared by every
		// input's chain.
		FilterDesc postFilter = expandFilter(this.params.postFilter, variablesContext);

		for (VStackRecipePayloadParams.InputDesc input : this.params.virtualInputs) {
			ProcessorOutput currentOut = out;

			FilterDesc inputPreFilter = expandFilter(input.preFilter, variablesContext);
			DatasetLocUtils.DatasetLoc dloc = DatasetLocUtils.resolveSmart(this.recipe.getProjectKey(), input.name);
			Dataset source = datasetAccessService.getMandatory(dloc);
			FlowDataset fdSource = new FlowDataset(source);

			StreamableDatasetSelection dataSelection = StreamableDatasetSelection.full();
			// Unpartitioned sources are read whole; partitioned ones are limited to the source
			// partitions the subgraph selected for this input.
			if(source.getPartitioningSchema().isPartitioned()) {
				dataSelection.withSelectedPartitions(activity.getSubgraph().getSourcePartitions(fdSource));
			}

			// Only the input's pre-filter goes into the read selection; the post-filter runs
			// later, inside the processor chain.
			List<FilterDesc> filters = Lists.newArrayList();
			if (FilterDescUtils.willFilter(inputPreFilter)) {
				filters.add(inputPreFilter);
			}
			if (filters.size() > 0) {
				dataSelection.filter = FilterDesc.andFilter(filters.toArray(new FilterDesc[0]));
			}

			// op chaining
			if (this.params.addOriginColumn) {
				// Each wrapper is placed in front of the previous one, so rows flow from the last
				// one built back to the first. The order is: outer origin append, mapping,
				// post-filter, inner origin append, then the streamer.
				currentOut = new AppendColumnOutputProcessor(currentOut, this.params.originColumnName, input.originLabel, cf);
			}

			// Wrapped by the mapping below, so it sees rows that have the output's columns
			if (FilterDescUtils.willFilter(postFilter)) {
				currentOut = new FilterProcessorOutput(currentOut, cf, postFilter, outputDS.getSchema());
			}

			// basing mapping columns on columns index
			if (this.params.mode ==  VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX) {
				currentOut = new StackColumnsPerIndexOutputProcessor(currentOut, source.getSchema().getColumns(), cf, outputDS.getSchema().getColumns(), this.params.selectedColumnsIndexes, rf);
			}
			// basing mapping columns on columns name
			else if (this.params.mode ==  VStackRecipePayloadParams.SchemaMergeMode.REMAP) {
				// input.index is used to find this input's entry in virtualInputs, so it must
				// equal the input's position in that list. Null names become empty strings before
				// they reach the reorder processor.
				List<String> columnsMatch = this.params.virtualInputs.get(input.index).columnsMatch.stream().map(col -> col == null ? "" : col).toList();
				currentOut = new StackColumnsReorderOutputProcessor(currentOut, cf, outputDS.getSchema().getColumns(), rf, columnsMatch);
			}

			if (this.params.addOriginColumn) {
				currentOut = new AppendColumnOutputProcessor(currentOut, this.params.originColumnName, input.originLabel, cf);
			}
			UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(this.authCtxService.getAuthCtx(),
					source, currentOut, cf, rf);
			pusher.setWarningsContext(activity.warnContext);
			pusher.setDatasetSelection(dataSelection);
			pusher.push();
		}
		// Called once, after every input has been pushed, so the output receives all inputs as a
		// single stream.
		out.lastRowEmitted();
	}

	/**
	 * Expansion is applied to the value returned by JSON.deepCopy rather than to the stored
	 * filter. A null result skips expansion and is returned as is.
	 */
	private FilterDesc expandFilter(FilterDesc filterDesc, VariablesContext vc) {
		FilterDesc expandedFilterDesc = (FilterDesc)JSON.deepCopy(filterDesc);
		if (expandedFilterDesc != null) {
			FilterDescUtils.expandExpressionIfNeeded(expandedFilterDesc, vc);
		}
		return expandedFilterDesc;
	}

	private final static DKULogger logger  = DKULogger.getLogger("dku.recipes.vstack");
}
