/*
 * Decides whether the download recipe has to run for one partition of its target managed folder.
 * It builds the same partition prefix and destination variables as the runner and expands
 * variables in each source path. It then calls the download service's copyFromSourcesToFolder with
 * its flag set to true, where the runner passes false. A non-empty result means execution is
 * needed.
 */
package com.daltetra.dip.recipes.download;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.GeneratorEvaluator;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.KernelsDownloadRecipeService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Maps;

import java.util.Map;

public class DownloadRecipeGeneratorEvaluator implements GeneratorEvaluator {

    private final SerializedRecipe serializedRecipe;

    DownloadRecipeGeneratorEvaluator(SerializedRecipe serializedRecipe) {
        this.serializedRecipe = serializedRecipe;
    }

    @Override
    public boolean isExecutionNeeded(FlowComputable targetComputable, Partition targetPartition) throws Exception {
        KernelsDownloadRecipeService kernelsDownloadRecipeService = SpringUtils.getBean(KernelsDownloadRecipeService.class);
        JobAuthCtxService jobAuthCtxService = SpringUtils.getBean(JobAuthCtxService.class);
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);

        // The target is cast to a managed folder, so any other computable type fails with
        // ClassCastException.
        ManagedFolder managedFolder = ((FlowManagedFolder)targetComputable).getManagedFolder();

        AuthCtx authCtx = jobAuthCtxService.getAuthCtx();
        // Deep copy, so the path substitution below does not alter the params held by the
        // serialized recipe.
        DownloadRecipeParams params = JSON.deepCopy((DownloadRecipeParams)serializedRecipe.params);
        String contextProjectKey = serializedRecipe.projectKey;
        Map<String, String> allVariables = Maps.newHashMap();
        // Project variables come first; for a partitioned folder, DKU_DST_ prefixed variables for
        // the target partition are added to the same map before substitution.
        allVariables.putAll(variablesService.getForProject(contextProjectKey).getAllVariables());
        String partitionPrefix;

        if (managedFolder.getPartitioningSchema().isPartitioned()) {
            // A partitioning scheme that cannot be mapped to a folder path is rejected before any
            // source is examined.
            if (! FilePartitioner.isSchemeRepresentableAsFolder(managedFolder.getPartitioningSchema())) {
                throw new Exception("The partitioning scheme of the target cannot be represented as folders");
            }
            partitionPrefix = FilePartitioner.computePartitionRelPathAsFolder(targetPartition, managedFolder.getPartitioningSchema());
            FlowVariables.addVariablesForDstDataset(authCtx, allVariables, managedFolder, targetPartition, "DKU_DST_");
        } else {
            partitionPrefix = "";
        }

        for (DownloadRecipeSource source : params.sources) {
            source.setPath(FlowVariables.substitute(allVariables, source.getPath()));
        }

        // Variables were already applied to the source paths above, and an empty map is passed as
        // the last argument.
        return !kernelsDownloadRecipeService.copyFromSourcesToFolder(managedFolder, partitionPrefix, contextProjectKey, authCtx, params, true, Maps.newHashMap()).isEmpty();
    }
}
