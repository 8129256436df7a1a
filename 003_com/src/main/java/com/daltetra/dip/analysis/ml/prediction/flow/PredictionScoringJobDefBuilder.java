/*
 * Assembles a PredictionScoringJobDef for one scoring recipe run. The constructor captures the
 * recipe, its runnable subgraph and the project key from the job activity, then autowires itself
 * so the injected services exist before build is called. build checks that an input exists and
 * computes the recipe's scorability to locate the active model, its folder and the input and
 * output datasets. It then loads and expands the model's preparation script and lets the resources
 * gatherer collect what the script steps need. Finally it fills the job definition with Spark
 * dataset references, read parameters and the schema for prepared input.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class PredictionScoringJobDefBuilder {

    @Autowired
    private VariablesService variablesSevice;

    @Autowired
    private JobAuthCtxService authCtxService;

    static {
        // Forces ScriptStep's class initialisation before build parses script.json into a
        // SerializedShakerScript.
        ScriptStep.loadClass();
    }

    private final JobActivity activity;
    private final FlowRecipe recipe;
    private final RecipeRunnableSubgraph subgraph;
    private final TabularPredictionScoringRecipePayloadParams params;
    private final ResourcesGatherer gatherer;
    private final String projectKey;

    public PredictionScoringJobDefBuilder(JobActivity activity, TabularPredictionScoringRecipePayloadParams params, ResourcesGatherer gatherer) {
        this.params = params;
        this.activity = activity;
        this.gatherer = gatherer;

        subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        recipe = subgraph.getRecipe();
        projectKey = recipe.getProjectKey();

        // The builder is created with new, so its @Autowired fields are filled only by this
        // explicit call. Nothing earlier in the constructor uses them.
        SpringUtils.getInstance().autowire(this);
    }

    public PredictionScoringJobDef build() throws Exception {
        List<FlowDataset> inputFDS = activity.getSubgraph().getSourceDatasets();
        // An empty source list fails fast through ErrorContext.iae, before any model or script
        // work is done.
        if (inputFDS.size() == 0) {
            throw ErrorContext.iae("Missing input dataset in scoring recipe");
        }

        AuthCtx authCtx = authCtxService.getAuthCtx();
        
        PredictionScoringRecipeStatusComputer computer = new PredictionScoringRecipeStatusComputer(recipe.getModel(), JSON.json(params));
        // The computer receives the recipe model and the params re-serialised as JSON. Its
        // scorability context supplies the model identifier, active model folder, model, input and
        // output datasets, inferred prepared schema and partition mode used below.
        PredictionScoringRecipeStatusComputer.PredictionScoringScorability scorability = computer.getScorability_T(authCtx, activity);
        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(scorability.context.fmi);
        SerializedShakerScript script = JSON.parseFile(new File(scorability.context.activeModelFolder, "script.json"), SerializedShakerScript.class);
        // The script's context project is the saved model's project key, not the recipe's
        // projectKey field.
        script.contextProjectKey = scorability.context.model.projectKey;

        // Input and output are looked up in the subgraph by the full names from the scorability
        // context, rather than by position in inputFDS.
        FlowDataset inputFD = subgraph.getSourceDataset(scorability.context.inputDataset.getFullName());
        FlowDataset outputFD = subgraph.getTargetDataset(scorability.context.outputDataset.getFullName());

        List<Partition> inputPartitions = subgraph.getSourcePartitions(inputFD);
        Partition outputPartition = subgraph.getTargetPartition(outputFD);

        // The result becomes prepOutSchema. It is derived from the model's preprocessing, its
        // split schema and the inferred prepared schema, with both boolean flags off.
        Schema preparationOSchemaToUse = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(
                details.getPreprocessing(),
                details.splitDesc.schema,
                scorability.context.inferredPreparedSchema,
                false,
                false,
                activity);

        PredictionScoringJobDef jobDef = new PredictionScoringJobDef();

        // Project variables are substituted into a deep copy of the parsed script. Every gatherer
        // call and the job definition then use this expanded copy.
        SerializedShakerScript expandedScript = script.expandedDeepCopy(variablesSevice.getForProject(projectKey));
        gatherer.gatherResources(expandedScript.steps);
        gatherer.dumpAndGatherAdditionalDatasets(authCtx, projectKey, expandedScript.steps);
        gatherer.dumpAndGatherPythonProcessors();
        gatherer.dumpAndGatherYarnPythonBins(expandedScript.steps, projectKey, authCtx);
        
        // Only the scored input gets a read entry, keyed by its smart name relative to the
        // recipe's project. Its repartition setting comes from the recipe's Spark parameters.
        InputDatasetsReadParams readParams = new InputDatasetsReadParams();
        InputDatasetsReadParams.InputDatasetReadParams inputReadParams = new InputDatasetsReadParams.InputDatasetReadParams();
        inputReadParams.repartition = params.sparkParams.sparkRepartitionNonHDFS;
        readParams.map.put(
                DatasetLocUtils.resolveFull(scorability.context.inputDataset.getFullName()).getSmartName(recipe.getProjectKey()),
                inputReadParams);

        // The input reference is built from the same readParams stored on the job, restricted to
        // the partitions the subgraph reads from that input.
        FlowDatasetRef inputRef = SparkRecipeUtils.getInputFlowDatasetRef(scorability.context.inputDataset, readParams, false, recipe, inputPartitions);
        FlowDatasetRef outputRef = SparkRecipeUtils.getOutputFlowDatasetRef(scorability.context.outputDataset, projectKey, outputPartition);

        jobDef.input = inputRef;
        jobDef.output = outputRef;
        jobDef.projectKey = recipe.getProjectKey();
        jobDef.activeModelFolder = scorability.context.activeModelFolder.getAbsolutePath();
        jobDef.fmi = scorability.context.fmi;
        jobDef.modelPartitionMode = scorability.context.modelPartitionMode;
        jobDef.readParams = readParams;
        jobDef.script = expandedScript;
        jobDef.desc = params;
        jobDef.prepOutSchema = preparationOSchemaToUse;

        return jobDef;
    }
    

}
