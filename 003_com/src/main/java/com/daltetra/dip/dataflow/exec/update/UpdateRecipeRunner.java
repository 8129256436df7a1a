/*
 * Runs an update recipe job in two calls. init resolves the single input and output datasets,
 * takes in-memory snapshots of the output's current data and change records, loads the params and
 * then clears the target partition. run streams the input, filtered and limited to the selected
 * partitions where needed, through an UpdateOutputProcessor that writes both a main output and a
 * changes output. init must be called before run, because run uses the handler, the snapshots and
 * the params that init sets.
 */
package com.daltetra.dip.dataflow.exec.update;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.InlineDataOutput;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UpdateRecipeRunner implements FlowRunnable, RecipeRunner {

    @Autowired
    private JobAuthCtxService authCtxService;
    
    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;
    private DatasetsDAO datasetsDAO;
    
    protected Dataset inputDS;
    protected Dataset outputDS;
    protected FlowDataset inputFD;
    protected FlowDataset outputFD;
    protected UpdateRecipeParams params;
    
    /**
     * Both snapshots are taken in init before the target partition is cleared, so the processor
     * can still see what the output held before this run.
     */
    private MemTable previousContent;
    private MemTable previousChanges;
    
    /**
     * Set in init by a cast, and closed in run once the push ends, whether it succeeds or fails.
     */
    InlineDatasetHandler outputDatasetHandler;
    
    public UpdateRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph)activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        this.activity.initStatus();
    }

    @Autowired
    public void setDatasetsDAO(DatasetsDAO dao) {
        this.datasetsDAO = dao;
    }
    
    @Override
    public void init() throws Exception {
        // Checks
        recipe.validateExactly1Source();
        recipe.validateExactly1Target();
        // Runs before any dataset is loaded or read in this method.
        new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        activity.setStatusMessage("Initializing");
        inputFD = GraphUtils.getSingleSource(subgraph.getRecipe());
        outputFD = GraphUtils.getSingleTarget(subgraph.getRecipe());
        inputDS  = inputFD.getMandatory(datasetsDAO);
        outputDS = outputFD.getMandatory(datasetsDAO);
        
        // Check that we run in OVERWRITE mode
        SerializedRecipe.RecipeOutput recipeOutput = subgraph.getRecipe().getModel().getSingleOutput("main");
        Output.WriteMode writeMode = recipeOutput.getWriteMode();
        // A null write mode is accepted without comment; any other mode than OVERWRITE only logs a
        // warning, and the run goes on to clear and rewrite the target partition anyway.
        if(writeMode != null && writeMode != Output.WriteMode.OVERWRITE) {
            logger.warn("Recipe only supports OVERWRITE writeMode (" + writeMode + " requested)");
        }
        
        DatasetHandler odh = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), outputDS);
        
        // The cast assumes the output is inline, as the creator sets it up; any other handler type
        // fails here with a ClassCastException.
        this.outputDatasetHandler = (InlineDatasetHandler)odh;
        
        // Both reads must come before clearPartitions at the end of init; if the order were
        // reversed, the previous content and changes would be lost.
        previousContent = outputDatasetHandler.getDataAsMemTable();
        previousChanges = outputDatasetHandler.getChangesAsMemTable();
        
        logger.info("CONTENT : " + ((previousContent != null && previousContent.rows != null) ? previousContent.rows.size(): "null"));
        logger.info("CHANGES : " + ((previousChanges != null && previousChanges.rows != null) ? previousChanges.rows.size(): "null"));
        
        activity.fillSourceTotalSizes(datasetsDAO);
        this.params = RecipeRegistry.getParamsAs(activity, UpdateRecipeParams.class);
        // Missing params stop the job here, before the output partition is cleared.
        if(params == null) {
            throw new IllegalArgumentException("Empty recipe params");
        }
        outputDatasetHandler.clearPartitions(Lists.newArrayList(activity.getSubgraph().getTargetPartition(outputFD)));
    }

    
    
    @Override
    public void run() throws Exception {
        // This assert only fires when assertions are enabled; init already throws if the params
        // are null.
        assert (params != null);
        activity.setStatusMessage("Updating output");
        
        // If needed, plug-in the filter which is parsed in the selection
        StreamableDatasetSelection dataSelection = StreamableDatasetSelection.full();
        // Partition selection is added only when the input is partitioned; an unpartitioned input
        // is read in full.
        if(inputDS.getPartitioningSchema().isPartitioned()) {
            dataSelection.withSelectedPartitions(activity.getSubgraph().getSourcePartitions(inputFD));            
        }
        // The filter is attached only when willFilter reports that it would filter rows, so any
        // other filter leaves the selection full.
        if(FilterDescUtils.willFilter(params.filter))  {
            dataSelection.filter = params.filter;
        }
        
        // Instantiate the row/column factories
        StreamColumnFactory cf = new StreamColumnFactory();
        StreamRowFactory rf = new StreamRowFactory();
        
        Partition targetPartition = activity.getSubgraph().getTargetPartition(outputFD);
        
        AuthCtx authCtx = authCtxService.getAuthCtx();
        // The main output and the changes output are built for the same target partition with the
        // same arguments.
        InlineDataOutput mainOutput = outputDatasetHandler.buildOutput(targetPartition, 0, 8, activity.warnContext);
        // The main output's schema comes from the schema computer, which picks input, output,
        // intersection or union columns according to the two missing-column params.
        mainOutput.setSchema(new UpdateRecipeSchemaComputer(authCtx, activity).getSchema());
        
        InlineDataOutput changesOutput = outputDatasetHandler.buildChangesOutput(targetPartition, 0, 8, activity.warnContext);
        
        // The pusher feeds input rows into this processor, which also receives the pre-run
        // snapshots and the params.
        ProcessorOutput out = new UpdateOutputProcessor(mainOutput, changesOutput, previousContent, previousChanges, cf, rf, params);
        // Directly push the data from the dataset
        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, inputDS, out, cf, rf);
        pusher.setWarningsContext(activity.warnContext);
        pusher.setDatasetSelection(dataSelection);
        try {
            pusher.push();
            // lastRowEmitted is called only when push returns normally; the handler is closed in
            // both cases.
            out.lastRowEmitted();
        } finally {
            outputDatasetHandler.close();
        }
        
        // The completion flags and written sizes are updated only after a push that succeeded.
        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }

    static Logger logger = Logger.getLogger("dku.flow.update");
}
