/*
 * Executes a download recipe job activity. init has to run before run, since it stores the deep
 * copy of the recipe params that run hands to the download service. run takes the recipe's first
 * successor as the target managed folder and derives a partition prefix and DKU_DST_ variables
 * when that folder is partitioned. It then copies the sources into the folder with the service
 * flag set to false and marks all sources as read.
 */
package com.daltetra.dip.recipes.download;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.KernelsDownloadRecipeService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DownloadRecipeRunner implements FlowRunnable, RecipeRunner {
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private VariablesService variablesService;
    @Autowired private KernelsDownloadRecipeService kernelsDownloadRecipeService;

    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;

    protected DownloadRecipeParams params;

    @SuppressWarnings("deprecation")
    public DownloadRecipeRunner(JobActivity activity) {
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        this.recipe = subgraph.getRecipe();
        // Status is initialised as soon as the runner is built, before init sets its first
        // message.
        this.activity.initStatus();
    }

    @Override
    public void init() throws Exception {
        activity.setStatusMessage("Initializing");
        // Deep copy keeps changes made during the run out of the params held by the activity.
        this.params = JSON.deepCopy(RecipeRegistry.getParamsAs(activity, DownloadRecipeParams.class));
    }

    @Override
    public void run() throws Exception {
        // Assumes the recipe's first successor is its managed folder output; any other type raises
        // ClassCastException.
        FlowManagedFolder flowManagedFolder = (FlowManagedFolder)recipe.getSuccessors().get(0);
        ManagedFolder managedFolder = flowManagedFolder.getManagedFolder();
        AuthCtx authCtx = authCtxService.getAuthCtx();
        Map<String, String> flowVariables = Maps.newHashMap();
        String partitionPrefix;

        if (managedFolder.getPartitioningSchema().isPartitioned()) {
            Partition targetPartition = activity.getSubgraph().getTargetPartition(flowManagedFolder);
            // A partitioning scheme that cannot be mapped to a folder path stops the run before
            // anything is copied.
            if (! FilePartitioner.isSchemeRepresentableAsFolder(managedFolder.getPartitioningSchema())) {
                throw new Exception("The partitioning scheme of the target cannot be represented as folders");
            }
            partitionPrefix = FilePartitioner.computePartitionRelPathAsFolder(targetPartition, managedFolder.getPartitioningSchema());
            FlowVariables.addVariablesForDstDataset(authCtx, flowVariables, managedFolder, targetPartition, "DKU_DST_");
        } else {
            partitionPrefix = "";
        }
        activity.setStatusMessage("Downloading from sources...");
        // Unlike the evaluator, source paths are not substituted here; the destination variables
        // go to the service instead, and the map stays empty for an unpartitioned folder.
        kernelsDownloadRecipeService.copyFromSourcesToFolder(managedFolder, partitionPrefix, recipe.getProjectKey(), authCtx, params, false, flowVariables);
        // Reached only when the copy returns without throwing.
        activity.setAllSourcesCompletelyRead();
        activity.setStatusMessage("Done");
    }

    static Logger logger = Logger.getLogger("dku.flow.recipe.download");

}
