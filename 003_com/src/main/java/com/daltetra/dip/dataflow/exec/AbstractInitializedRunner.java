/*
 * Prepares a recipe run: init takes the recipe from the activity's subgraph, then opens a row
 * stream for each input dataset that has a schema and a row-writing processor for each output
 * dataset, grouping both by role name. Subclasses read the inputs and outputs maps, which stay
 * null until init has run, so init must come first. Opening an input goes through the overridable
 * initializeInput. Opening an output first settles the effective write mode against the dataset's
 * handler, then builds the streamer.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractInitializedRunner implements InitializableAbortableRecipeRunner, FlowRunnable {
	@Autowired
	protected DatasetsDAO datasetsDAO;
	@Autowired
	protected JobAuthCtxService authCtxService;

	protected JobActivity activity;

	protected FlowRecipe recipe;

	/**
	 * Read side of one input dataset: the column factory is built from the dataset schema, and the
	 * stream delivers rows through it.
	 */
	public static class Input {
		public String fullId;
		public Schema schema;
		public StreamColumnFactory cf;
		public RowInputStream is;
	}
	/**
	 * Keyed by input role name; a role whose datasets all lack a schema gets no entry at all.
	 */
	protected Map<String, List<Input>> inputs;

	/**
	 * Write side of one output dataset; out is the processor rows are pushed into, taken from the
	 * streamer built in initOutputs.
	 */
	public static class Output {
		public String name;
		public StreamColumnFactory cf;
		public StreamRowFactory rf;
		public SingleInputRowProcessor out;
	}
	/**
	 * Keyed by output role name, with one entry per declared output dataset, in declaration order.
	 */
	protected Map<String, List<Output>> outputs;


	public AbstractInitializedRunner(JobActivity activity) {
		this.activity = activity;
	}

	@Override
	public synchronized void init() throws Exception {
		// The cast requires the activity's subgraph to be a RecipeRunnableSubgraph; any other kind
		// fails here with ClassCastException.
		recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();

		// Inputs are opened before outputs, and new maps are created each time, so a second init
		// replaces earlier entries rather than adding to them.
		inputs = Maps.newHashMap();
		initInputs();

		outputs = Maps.newHashMap();
		initOutputs();
	}

	protected void initInputs() throws IOException {
		for (Map.Entry<String, SerializedRecipe.InputRole> e : recipe.getModel().getInputsUnsafe().entrySet()) {
			String role = e.getKey();
			for (SerializedRecipe.RecipeInput recipeInput : e.getValue().items) {
				Dataset inputDS = Dataset.fromSerialized(datasetsDAO.getMandatory(recipeInput.getLoc(recipe.getProjectKey())));
				FlowDataset inputFD = activity.getSubgraph().getSourceDataset(inputDS.getFullName());

				Schema schema = inputDS.getSchema();
				// A dataset without a schema is skipped before any selection or stream is built,
				// so it never appears in inputs.
				if (schema == null) {
					continue;
				}

				// Starts from a full selection and, for a partitioned dataset, narrows it to
				// exactly the partitions the subgraph assigns to this source; two source
				// partitions give a SELECTED selection listing those two ids.
				StreamableDatasetSelection ds = StreamableDatasetSelection.full();
				if (inputDS.getPartitioningSchema().isPartitioned()) {
					ds.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
					ds.selectedPartitions = Lists.newArrayList();
					for (Partition p : activity.getSubgraph().getSourcePartitions(inputFD)) {
						ds.selectedPartitions.add(p.id());
					}
				}

				Input input = initializeInput(inputDS, schema, ds, role);

				if (!inputs.containsKey(role)) {
					inputs.put(role, new ArrayList<AbstractInitializedRunner.Input>());
				}
				inputs.get(role).add(input);
			}
		}
	}

	protected Input initializeInput(Dataset inputDS, Schema schema, StreamableDatasetSelection ds, String role) {
		Input input = new Input();
		input.fullId = inputDS.getFullName();
		input.schema = schema;
		input.cf = new StreamColumnFactory(input.schema);
		// The input stream is obtained here at init time, under the job's auth context and with
		// the activity's warning context.
		input.is = UniversalSingleThreadPuller.pull(authCtxService.getAuthCtx(), inputDS, ds, input.cf, activity.warnContext);
		return input;
	}

	protected void initOutputs() throws Exception {
		for (Map.Entry<String, SerializedRecipe.OutputRole> e : recipe.getModel().getOutputsUnsafe().entrySet()) {
			String role = e.getKey();
			for (SerializedRecipe.RecipeOutput recipeOutput : e.getValue().items) {
				Output output = new Output();
				Dataset outputDS = Dataset.fromSerialized(datasetsDAO.getMandatory(recipeOutput.getLoc(recipe.getProjectKey())));
				FlowDataset outputFD = activity.getSubgraph().getTargetDataset(outputDS.getFullName());

				com.daltetra.dip.output.Output.WriteMode writeMode = recipeOutput.getWriteMode();
				// The handler is used only to decide on and perform clearing; try-with-resources
				// closes it once the streamer and output entry are built.
				try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDS)) {
					// When the handler does not clear its output itself, clear FS partitions here and then append
					if (writeMode == com.daltetra.dip.output.Output.WriteMode.OVERWRITE) {
						// If the handler clears output itself, OVERWRITE is passed on unchanged;
						// otherwise filesystem handlers get their target partition cleared here,
						// and for any handler the streamer then receives APPEND.
						if (!outputDatasetHandler.outputHandlesClear()) {
							if (outputDatasetHandler instanceof AbstractFSDatasetHandler) {
								outputDatasetHandler.clearPartitions(Lists.newArrayList(activity.getSubgraph().getTargetPartition(outputFD)));
							}
							writeMode = com.daltetra.dip.output.Output.WriteMode.APPEND;
						}
					}
					output.cf = new StreamColumnFactory();
					output.rf = new StreamRowFactory();
					output.name = outputDS.getFullName();
					// Rows go to the subgraph's target partition for this dataset, using the
					// possibly downgraded write mode.
					ToDatasetStreamer outputStreamer = ToDatasetStreamer.newWithAutoBucketing(authCtxService.getAuthCtx(), outputDS, activity.getSubgraph().getTargetPartition(outputFD), output.cf, activity.warnContext, writeMode);
					output.out = outputStreamer.getAsProcessor();

					if (!outputs.containsKey(role)) {
						outputs.put(role, new ArrayList<AbstractInitializedRunner.Output>());
					}
					outputs.get(role).add(output);
				}
			}
		}
	}
}
