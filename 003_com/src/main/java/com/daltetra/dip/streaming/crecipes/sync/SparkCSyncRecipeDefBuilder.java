/*
 * Builds a sync recipe definition from a job activity. It takes the recipe from the activity's
 * subgraph and copies its Spark engine parameters. It resolves the recipe's single "main" input
 * and output through the computable service, and records a metastore database when the global
 * metastore is enabled. The constructor runs Spring autowiring, which build depends on for both
 * injected services.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkCSyncRecipeDefBuilder {
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ComputableFromRefService cfrService;

    private final JobActivity activity;

    public SparkCSyncRecipeDefBuilder(JobActivity activity) {
        this.activity = activity;
        // Fills the @Autowired fields; build reads both cfrService and datasetsDAO, so it must
        // only run after this.
        SpringUtils.getInstance().autowire(this);
    }

    public SparkCSyncRecipeDef build() throws Exception {
        RunnableSubgraph subgraph = activity.getSubgraph();
        // The cast requires the activity's subgraph to be a recipe subgraph; any other kind throws
        // ClassCastException.
        FlowRecipe recipe = ((RecipeRunnableSubgraph) subgraph).getRecipe();

        SparkCSyncRecipeDef recipeDef = new SparkCSyncRecipeDef();
        recipeDef.recipeProjectKey = recipe.getProjectKey();
        CSyncRecipeParams recipeParams = RecipeRegistry.getParamsAs(activity, CSyncRecipeParams.class);
        recipeDef.sparkParams = JSON.deepCopy(recipeParams.engineParams.spark);

        // Input and output are each read as the single entry under the "main" role.
        SerializedRecipe.RecipeInput ri = recipe.getModel().getSingleInput("main");
        FlowComputable inputComputable = cfrService.get(recipe.getProjectKey(), ri.ref);

        SerializedRecipe.RecipeOutput ro = recipe.getModel().getSingleOutput("main");
        FlowComputable outputComputable = cfrService.get(recipe.getProjectKey(), ro.ref);

        // The input must be a streaming endpoint; a dataset or other computable here fails the
        // cast.
        recipeDef.input = SparkRecipeUtils.getInputFlowStreamingEndpointRef(((FlowStreamingEndpoint)inputComputable).getStreamingEndpoint(), recipe.getProjectKey());
        // Only one of outputSE and outputDS is set, and the other stays null; any other output
        // kind is rejected below.
        if (outputComputable instanceof FlowStreamingEndpoint) {
            recipeDef.outputSE = SparkRecipeUtils.getOutputFlowStreamingEndpointRef(((FlowStreamingEndpoint)outputComputable).getStreamingEndpoint(), recipe.getProjectKey());
        } else if (outputComputable instanceof FlowDataset) {
            recipeDef.outputDS = SparkRecipeUtils.getOutputFlowDatasetRef((FlowDataset)outputComputable, recipe.getProjectKey(), activity, datasetsDAO);
        } else {
            throw new IllegalArgumentException("CSync only accepts datasets and streaming endpoints as output");
        }

        // The flag is always copied, but the database is only looked up when it is true; otherwise
        // metastoreDatabase stays null.
        recipeDef.useGlobalMetastore = recipeParams.engineParams.spark.useGlobalMetastore;
        if (recipeParams.engineParams.spark.useGlobalMetastore) {
            recipeDef.metastoreDatabase = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
            // A failed lookup is replaced by an empty string after a warning, so with the global
            // metastore on the field is never null.
            if (recipeDef.metastoreDatabase == null) {
                logger.warn("Could not find a metastore database to use from recipe inputs/outputs, will use default");
                recipeDef.metastoreDatabase = "";
            }
        }
        return recipeDef;
    }

    private static final Logger logger = Logger.getLogger("dku.spark.shaker");
}
