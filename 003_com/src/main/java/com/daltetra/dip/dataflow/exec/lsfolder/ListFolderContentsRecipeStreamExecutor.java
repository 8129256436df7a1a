/*
 * Streams the listing of a managed folder into an output dataset, writing one row per listed item.
 * run() resolves the single target dataset and partition and settles the write mode. It then opens
 * a streamer on that dataset and walks every source partition of the folder input. Each listing
 * item becomes a row through MetadataExtractor and is emitted, and the last row is signalled once
 * at the end. The constructor's autowiring must complete before run(), which relies on the
 * injected DAO.
 */
package com.daltetra.dip.dataflow.exec.lsfolder;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ListFolderContentsRecipeStreamExecutor implements ListFolderContentsRecipeExecutor {
	
    @Autowired
    private DatasetsDAO datasetsDAO;
	
	private final JobActivity activity;
	final private ListFolderContentsRecipeParams params;
	/**
	 * The column factory is handed to both the streamer and the row builder in run(); the row
	 * factory is used only by the row builder.
	 */
	private final StreamColumnFactory cf = new StreamColumnFactory();
	private final StreamRowFactory rf = new StreamRowFactory();
	private final AuthCtx authCtx;
	
	public ListFolderContentsRecipeStreamExecutor(AuthCtx authCtx, JobActivity activity, ListFolderContentsRecipeParams params) {
		// Fills the @Autowired datasetsDAO; run() needs it to load the output dataset, so this
		// must happen in the constructor.
		SpringUtils.getInstance().autowire(this);
		this.authCtx = authCtx;
		this.activity = activity;
		this.params = params;
	}

	@Override
	public void run() throws Exception {
		RunnableSubgraph subgraph = activity.getSubgraph();
		// The cast assumes the activity runs a recipe subgraph; any other subgraph type fails here
		// with a ClassCastException.
		FlowRecipe recipe = ((RecipeRunnableSubgraph)subgraph).getRecipe();

		MetadataExtractor defaultMetadataExtractor = new MetadataExtractor(params);

		// Only the first target is used, and it is cast to a dataset; the recipe's outputs are
		// expected to be a single dataset.
		FlowDataset outputFD = (FlowDataset) subgraph.getTargetsDatasets().get(0);
		Dataset outputDS = outputFD.getMandatory(datasetsDAO);
		Partition targetPartition = subgraph.getTargetPartition(outputFD);

		SerializedRecipe.RecipeOutput recipeOutput = recipe.getModel().getSingleOutput("main");
		Output.WriteMode writeMode = recipeOutput.getWriteMode();

		// The handler is opened only to clear the target and is closed before streaming starts.
		try  (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtx, outputDS)) {
			// If OVERWRITE is asked for but the handler does not clear on its own, the partition
			// is cleared here when the handler's meta supports it. The mode then drops to APPEND
			// for the streamer, and that switch happens whether or not the clear ran.
			if(writeMode == Output.WriteMode.OVERWRITE && !outputDatasetHandler.outputHandlesClear()) { 
				if(outputDatasetHandler.getMeta().handlesClearForOverwriteMode()) {
					outputDatasetHandler.clearPartitions(Lists.newArrayList(targetPartition));
				}
				writeMode = Output.WriteMode.APPEND;
			}
		}

		WarningsContext warnContext = activity.warnContext;
		ToDatasetStreamer streamer =
				ToDatasetStreamer.newWithAutoBucketing(authCtx, outputDS, targetPartition, cf, warnContext, writeMode);
		ProcessorOutput out = streamer.getAsOutput();

		// Only the first source is read, and a non-folder input throws before any row is emitted.
		FlowComputable input = (FlowComputable) recipe.getSources().get(0);
		if(input.getType() != FlowComputable.FCType.MANAGED_FOLDER) {
			throw new IllegalStateException("List Folder Contents recipe only accepts folder as input");
		}
		ManagedFolder mf = ((FlowManagedFolder) input).getManagedFolder();
		try (ManagedFolderHandler inputHandler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
			List<Partition> sources = subgraph.getSourcePartitions(input);
			for(Partition source : sources) {
				// The listing is done per source partition, so a partitioned folder contributes
				// one listing per partition in the subgraph.
				ManagedFolderHandler.ManagedFolderListing sourceFiles = inputHandler.listFS(source, true, false);
				logger.info("Copying partition " + source.toString());
				for (ManagedFolderHandler.ManagedFolderListingItem item : sourceFiles.items) {
					Row row = defaultMetadataExtractor.buildRow(rf, cf, item);
					out.emitRow(row);
				}
			}
			// Reached even when no item was listed, so an empty folder still ends the stream with
			// zero rows.
			out.lastRowEmitted();
		}
	}

	private final static DKULogger logger = DKULogger.getLogger("dku.flow.recipe.executor.stream.list_folder_contents");

	public void notifyBeforeAborting() {

	}
}
