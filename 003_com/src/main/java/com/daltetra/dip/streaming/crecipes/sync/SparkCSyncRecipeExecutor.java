/*
 * Runs the continuous sync recipe as a Spark job through the base Spark recipe runner. `run`
 * builds a recipe definition from the job activity, then calls `runSpark` with a job builder. That
 * builder writes the definition as JSON into the run directory and makes a class job whose
 * argument is that file's absolute path. `prepareEnvStash` builds the job's environment as a
 * continuous recipe, identified by project key and recipe name, with the extra variables added on
 * top. The no-argument `run` delegates with the service's auth context, and `abort` only notifies
 * the base runner.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class SparkCSyncRecipeExecutor extends AbstractSparkBasedRecipeRunner implements CSyncExecutor {

    private final String recipeFullId;
    /**
     * Supplies the execution engine and the Spark config override used by runSpark.
     */
    private final CSyncRecipeParams.SparkParams sparkParams;

    public SparkCSyncRecipeExecutor(JobActivity activity, CSyncRecipeParams.SparkParams sparkParams, String recipeFullId) {
        super(activity);
        this.sparkParams = sparkParams;
        this.recipeFullId = recipeFullId;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void run() throws Exception {
        // Entry point used by the base runner; it takes the auth context from authCtxService.
        this.run(authCtxService.getAuthCtx());
    }

    @Override
    public void run(AuthCtx authCtx) throws Exception {
        SparkCSyncRecipeDefBuilder builder = new SparkCSyncRecipeDefBuilder(activity);
        // Built before runSpark, so the callback below only serializes an already built
        // definition.
        SparkCSyncRecipeDef recipeDef = builder.build();

        runSpark("csync", sparkParams.executionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
            @Override
            public SparkOverrideConfig getRecipeOverrideConf() {
                return sparkParams.sparkConfig;
            }

            @Override
            public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir,
                    SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                // Written into the run directory; its absolute path is the job's argument after
                // the main class.
                File serializedFile = new File(runDir, "spark-csync-desc.json");
                JSON.prettyToFile(recipeDef, serializedFile);

                // The job is named after the recipe, for example "DSS (CSync): P.r".
                return helper.makeClassJob("DSS (CSync): " + recipeFullId, false, effectiveConf, mainClass(),
                        serializedFile.getAbsolutePath());
            }

            @Override
            public String mainClass() {
                // Returned here and passed to makeClassJob above as the class the Spark job
                // starts.
                return "com.daltetra.dip.spark.recipe.CSyncRecipeEntryPoint";
            }

            @Override
            public boolean isMLLib() {
                return false;
            }
        }, null);
    }

    @Override
    protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv,
            ContainerExecRuntimeConfig containerConfig, String envName)
            throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        EnvironmentStash environmentStash = new EnvironmentStash();
        environmentStash.fillDefault();
        // Carries only the project key and the recipe name of this runner's recipe.
        ContinuousActivity continuousActivity = new ContinuousActivity();
        continuousActivity.projectKey = recipe.getProjectKey();
        continuousActivity.recipeId = recipe.getName();
        environmentStash.fillForContinuousRecipe(authCtxService.getAuthCtx(), continuousActivity, tmpDir);
        // Added last, so extra entries replace default entries with the same name.
        environmentStash.env.putAll(extraEnv);
        return environmentStash;
    }

    @Override
    public void abort() {
        // Only calls the base runner's notifyBeforeAborting.
        notifyBeforeAborting();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.spark.csync");
}
