/*
 * Assembles the Spark definition of a prepare recipe: the variable-expanded steps, Spark
 * parameters, main input reference, output id, partition and schema, and metastore settings. It
 * also fills the ResourcesGatherer supplied by the caller with the resources those steps need. The
 * constructor autowires the DAOs and services, so build can be called right after construction.
 * build does not compute the gatherer's mapping, so the caller must call computeMapping after
 * build returns, as ShakerSparkRecipeRunner.init does.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.shaker.sparkimpl.ShakerSparkRecipeDef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ShakerSparkRecipeDefBuilder {

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO dao;
    @Autowired private VariablesService variablesSevice;
    @Autowired private JobAuthCtxService authCtxService;

    private final JobActivity activity;
    /**
     * Owned by the caller and only filled here; the caller reads its mapping and files afterwards.
     */
    private final ResourcesGatherer gatherer;

    private static final Logger logger;
    static {
        // Runs once when the class is first initialized, before any builder exists.
        ScriptStep.loadClass();
        logger = Logger.getLogger("dku.spark.shaker");
    }

    public ShakerSparkRecipeDefBuilder(JobActivity activity, ResourcesGatherer gatherer) {
        this.activity = activity;
        this.gatherer = gatherer;
        // Injection happens here, so without it every autowired field would still be null when
        // build runs.
        SpringUtils.getInstance().autowire(this);
    }

    public ShakerSparkRecipeDef build() throws Exception {
        RunnableSubgraph subgraph = activity.getSubgraph();
        FlowRecipe recipe = ((RecipeRunnableSubgraph) subgraph).getRecipe();

        ShakerSparkRecipeDef recipeDef = new ShakerSparkRecipeDef();
        recipeDef.recipeProjectKey = recipe.getProjectKey();

        /* Set the expanded script steps */

        String shakerScriptData = dao.getPayloadOrNull(recipe.getProjectKey(), recipe.getName());
        if (shakerScriptData == null) {
            // An Error rather than an Exception, so callers that catch only Exception let it
            // through.
            throw new Error("shaker script data not found for " + recipe.getName());
        }
        SerializedShakerScript shakerScript = JSON.parse(shakerScriptData, SerializedShakerScript.class);

        // Variables come from the recipe's project, and these expanded steps feed both the
        // definition and resource gathering.
        SerializedShakerScript expandedScript = shakerScript.expandedDeepCopy(variablesSevice.getForProject(recipe.getProjectKey()));
        recipeDef.expandedSteps = expandedScript.steps;

        /* set the parameters */

        ShakerRecipeParams recipeParams = RecipeRegistry.getParamsAs(activity, ShakerRecipeParams.class);
        // Copied so that the &= below changes only this definition, not the recipe's own
        // parameters.
        recipeDef.sparkParams = JSON.deepCopy(recipeParams.engineParams.spark);

        SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtxService.getAuthCtx(), recipe.getProjectKey()).getSparkSettings();
        // Native processors stay on only if both the recipe and the cluster allow them: true &=
        // false gives false.
        recipeDef.sparkParams.useNativeProcessors &= sparkSettings.useNativeProcessors;

        /* Set the input dataset */

        List<SerializedRecipe.RecipeInput> mainInputs = recipe.getModel().getInputsForRole("main");
        // Exactly one main input is accepted; two inputs fail with "got 2".
        if (mainInputs.size() != 1) {
            throw ErrorContext.iaef("Preparation recipe expects one main input, got %s", mainInputs.size());
        }
        // The ref is resolved against the recipe's project, and the matching flow dataset is
        // looked up by full name among the subgraph's sources.
        AnyLoc mainLoc = DatasetLocUtils.DatasetLoc.resolveSmart(recipe.getProjectKey(), mainInputs.get(0).ref);
        FlowDataset mainFlowDataset = subgraph.getSourceDataset(mainLoc.getFullName());
        recipeDef.inputDataset = SparkRecipeUtils.getInputFlowDatasetRef(mainFlowDataset,
                                                        recipeDef.sparkParams.readParams,
                                                        recipeParams.engineParams.spark.useGlobalMetastore,
                                                        recipe,
                                                        activity,
                                                        datasetsDAO);

        /* Set the output dataset */

        recipeDef.outputDatasetFullName = ((FlowComputable) subgraph.getTargets().get(0)).getFullId();

        // The partition id is set only for a partitioned output and is left unset otherwise.
        if (subgraph.getSingleTargetDataset().getMandatory(datasetsDAO).getPartitioningSchema().isPartitioned()) {
            recipeDef.outputDatasetPartition = subgraph.getTargetPartition((FlowComputable) subgraph.getTargets().get(0)).id();
        }

        recipeDef.useGlobalMetastore = recipeParams.engineParams.spark.useGlobalMetastore;
        // The database is looked up only when the global metastore is used; if none is found it
        // becomes an empty string and a warning is logged.
        if (recipeParams.engineParams.spark.useGlobalMetastore) {
            recipeDef.metastoreDatabase = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
            if (recipeDef.metastoreDatabase == null) {
                logger.warn("Could not find a metastore database to use from recipe inputs/outputs, will use default");
                recipeDef.metastoreDatabase = "";
            }
        }

        FlowDataset outputFDS = GraphUtils.getSingleTarget(recipe);
        Dataset outputDataset = outputFDS.getMandatory(datasetsDAO);
        recipeDef.outputDatasetSchema = outputDataset.getSchema();

        /* Gather resources */

        gatherer.gatherResources(expandedScript.steps);
        gatherer.dumpAndGatherYarnPythonBins(expandedScript.steps, ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getProjectKey(), authCtxService.getAuthCtx());
        gatherer.dumpAndGatherAdditionalDatasets(authCtxService.getAuthCtx(), ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe().getProjectKey(), expandedScript.steps);
        gatherer.dumpAndGatherPythonProcessors();
        
        return recipeDef;
    }

}
