/*
 * Runs a prepare recipe on Spark. init propagates the schema if needed, builds the definition with
 * ShakerSparkRecipeDefBuilder and attaches the gatherer's resource mapping. run writes that
 * definition into the run directory and submits a job whose main class receives the file's path.
 * init must come before run, because recipeDef is set only in init.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.shaker.sparkimpl.ShakerSparkRecipeDef;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;

public class ShakerSparkRecipeRunner extends AbstractSparkBasedRecipeRunner {

    private final ShakerRecipeParams recipeParams;
    private final JobActivity activity;
    /**
     * Shared across phases: the builder fills it, init computes its mapping, and run ships its
     * resource files with the job.
     */
    private final ResourcesGatherer gatherer = new ResourcesGatherer();
    private ShakerSparkRecipeDef recipeDef;

    static {
        ScriptStep.loadClass();
    }

    public ShakerSparkRecipeRunner(JobActivity activity, ShakerRecipeParams recipeParams) {
        super(activity);
        this.activity = activity;
        this.recipeParams = recipeParams;
    }

    @Override
    public void init() throws Exception {
        // The gatherer is created by plain new, so it is wired here before the builder uses it.
        SpringUtils.getInstance().autowire(gatherer);

        // Runs before the build, so the output schema the builder reads already reflects any
        // propagation.
        new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();

        ShakerSparkRecipeDefBuilder builder = new ShakerSparkRecipeDefBuilder(activity, gatherer);
        activity.initStatus();
        recipeDef = builder.build();

        // The mapping is computed only after build has gathered every resource.
        gatherer.computeMapping();
        recipeDef.resourceMapping = gatherer.getResourceMapping();

        ShakerUtils.warnDeprecatedPythonVersion(activity.warnContext, projectKey, recipeDef.expandedSteps);
    }

    @Override
    public void run() throws Exception {
        // The engine and the override configuration both come from the recipe's Spark parameters.
        runSpark("Spark", recipeParams.engineParams.spark.executionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {

            @Override
            public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                // The definition is written as JSON into the run directory. Its absolute path is
                // the main class's argument and is also listed as a secret driver file, whereas
                // resource files go as non-secret global files.
                File serializedFile = new File(runDir, "spark-shaker-desc.json");
                JSON.prettyToFile(recipeDef, serializedFile);
                T job = helper.makeClassJobWithNonSecretGlobalFiles(
                        "DSS (VPrep): " + activity.id(), effectiveConf, gatherer.getResourceFiles(), false, mainClass(),
                        serializedFile.getAbsolutePath());
                job.secretDriverFiles.add(serializedFile.getAbsolutePath());
                return job;
            }

            @Override
            public String mainClass() {
                return "com.daltetra.dip.shaker.sparkimpl.ShakerSparkEntryPoint";
            }

            @Override
            public boolean isMLLib() {
                return false;
            }

            @Override
            public SparkOverrideConfig getRecipeOverrideConf() {
                return recipeParams.engineParams.spark.sparkConfig;
            }

        }, null);
    }

}
