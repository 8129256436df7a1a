/*
 * Runs a Spark-based continuous recipe through spark-submit as a local process. runSpark selects
 * the project's cluster, composes the Spark conf from cluster settings and the job builder's
 * overrides, prepares a run directory and an environment stash, then dispatches on the execution
 * engine. runUsingSparkSubmit builds the submit job, sets up a cluster-mode or client-mode job
 * context and runs the command, then calls the optional post-processor. Both trHelper and context
 * are instance fields assigned during a run, and getExecutionResultHandler hands the handler
 * whatever context the latest run assigned.
 */
package com.daltetra.dip.recipes.streaming;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.JobExecutionResultHandler;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.exec.SparkJobExecutionResultHandler;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.logging.SparkLoggingConfigurator;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.code.spark.SparkBasedActivityHelper;
import com.daltetra.dip.recipes.code.spark.SparkConfigEnricher;
import com.daltetra.dip.spark.SparkErrorParser;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.spark.submit.SparkSubmitJob;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.LoggableCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSparkBasedContinuousRecipeRunner extends AbstractCodeBasedContinuousActivityRunner{
    
    /**
     * Used only to load the recipe for the activity's project and recipe IDs.
     */
    @Autowired
    protected RecipesDAO recipesDAO;

    /**
     * Rebuilt on every runSpark call; runUsingSparkSubmit reads it for the code env reference and
     * the extra command-line arguments.
     */
    private SparkExecutionEnginesHelper trHelper;

    /**
     * Assigned in runUsingSparkSubmit for the chosen submit mode and closed in its finally block.
     */
    private SparkJobHelper.SparkJobContext context;

    public AbstractSparkBasedContinuousRecipeRunner(ContinuousActivity activity, SerializedRecipe sr) {
        super(activity, sr);
    }

    @Override
    protected JobExecutionResultHandler getExecutionResultHandler() {
        // Errors are enriched by SparkErrorParser, keyed by the lowercased language label given to
        // runSpark.
        return new SparkJobExecutionResultHandler(context){
            @Override
            protected void enrichErrorFile(String languageInfo, SerializedError err) {
                AbstractSparkBasedContinuousRecipeRunner.logger.info("Trying to enrich " + languageInfo + " error");
                SparkErrorParser.enrichError(languageInfo.toLowerCase(), err);
            }
        };
    }

    /**
     * Callers pick the run mode, language label, code env name and job builder; only SPARK_SUBMIT
     * is accepted as execution engine.
     */
    protected void runSpark(SparkJobHelper.RunMode runMode, String languageInfo,
                            String envName, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine,
            SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, SparkJobHelper.SparkJobPostProcessor postProcessor,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws Exception {

        // The cluster is then chosen for the recipe's own project key.
        SerializedRecipe recipe = recipesDAO.getMandatory(activity.projectKey, activity.recipeId);
        ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtxService.getAuthCtx(), recipe.getProjectKey());
        HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();
        SparkSettings sparkSettings = clusterSettings.getSparkSettings();

        // This same list is passed to helper.configure, the metastore enricher and finally the job
        // builder, so anything they add reaches the spark-submit job.
        List<SimpleKeyValue> conf = SparkJobHelper.composeConf(authCtxService.getAuthCtx(), recipe.getProjectKey(),
                sparkSettings, jobBuilder.getRecipeOverrideConf(), jobBuilder.getContextOverrideConf());

        File tmpFolder = DSSTempUtils.getTempFolder("xxx");
        SparkBasedActivityHelper helper = new SparkBasedActivityHelper(
                recipe.getProjectKey(), authCtxService.getAuthCtx(), tmpFolder, null);
        helper.configure(recipe.getProjectKey(), activity, conf);
        new SparkConfigEnricher().setMetastoreConfKeysInKeys(conf);
        // Set here, before dispatch, because runUsingSparkSubmit reads this field.
        this.trHelper = new SparkExecutionEnginesHelper(projectKey);

        // Prepare
        EnvironmentStash stash = prepareEnvStash(helper.getProcessRunDir(), helper.getProcessExtraEnv(), envName);

        // The finally block closes the helper whether the run succeeds, fails or the engine is
        // rejected.
        try{
            switch (executionEngine) {
                case SPARK_SUBMIT:
                    runUsingSparkSubmit(runMode, languageInfo, envName, jobBuilder, postProcessor,
                            hadoopSettings, sparkSettings, conf, helper, cgrouppableProcessType, stash);
                    break;
                default:
                    // An Error rather than an Exception, so callers catching Exception do not
                    // intercept it.
                    throw new Error("Unsupported execution engine: " + executionEngine);
            }
        }finally{
            helper.close();
        }
    }

    /**
     * Performs the spark-submit steps in order: job, context, command, process, post-processing.
     */
    private void runUsingSparkSubmit(SparkJobHelper.RunMode runMode, String languageInfo, String envName, SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, SparkJobHelper.SparkJobPostProcessor postProcessor, HadoopSettings hadoopSettings, SparkSettings sparkSettings, List<SimpleKeyValue> conf, final SparkBasedActivityHelper helper, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, EnvironmentStash stash) throws Exception {

        // The runtime config is looked up by the name the recipe override conf inherits from.
        SparkExecRuntimeConfig usedExecutionConfig = sparkSettings.getByName(jobBuilder.getRecipeOverrideConf().inheritConf);
        SparkSubmitHelper sparkSubmitHelper = SparkSubmitHelper.build(projectKey, authCtxService.getAuthCtx(),
                sparkSettings, hadoopSettings, null, usedExecutionConfig);
        SparkSubmitJob job = jobBuilder.buildSparkJob(sparkSubmitHelper, helper.getProcessRunDir(), sparkSettings, conf);
        // Logging configuration files are copied into the run directory and listed among the job's
        // non-secret global files by absolute path.
        for (File file: SparkLoggingConfigurator.copyConfigurationFilesToRunDir(helper.getProcessRunDir())) {
            job.nonSecretGlobalFiles.add(file.getAbsolutePath());
        }

        CodeEnvModel.UsedCodeEnvRef codeEnvRef = trHelper.buildUsedCodeEnvRefForSparkSubmitJob(runMode, envName, stash, job);
        // Cluster mode and client mode each return a job context; whichever is chosen becomes the
        // context field.
        if(sparkSubmitHelper.runsInClusterMode(job)){
            this.context = sparkSubmitHelper.setupRunUsingCluster(runMode, jobBuilder, helper.getProcessRunDir(), job,
                    stash, helper.getJobExecEnv(), codeEnvRef);
        } else {
            this.context = sparkSubmitHelper.setupRunUsingClient(runMode, jobBuilder, helper.getProcessRunDir(), job,
                    stash, helper.getJobExecEnv(), codeEnvRef);
        }
        LoggableCommand cmd = sparkSubmitHelper.toCommand(job);

        // The context is closed in finally, after the process and post-processor, even when either
        // fails.
        try{
            // Arguments for the code env are collected into a fresh list and appended to the
            // command line.
            List<String> codeRnvCmd = new ArrayList<>();
            trHelper.enrichSparkSubmitCommandForCodeEnv(runMode, envName, codeRnvCmd);
            cmd.addToCommandLine(codeRnvCmd);

            logger.info("Execute spark-submit:\n" + cmd.getLogString());

            File tmpDir = helper.getProcessRunDir();
            ProcessBuilder builder = new ProcessBuilder();
            // The process runs in the helper's run directory with the stash exported as
            // environment variables.
            builder.directory(tmpDir);
            builder.environment().putAll(stash.getAsEnvVariables(true, true, false));
            builder.command(cmd.getCommands());
            
            // Output goes to process-out.log in the run directory; whether the context
            // impersonates remotely is passed on.
            executeLocal(builder, null, languageInfo, cgrouppableProcessType, context.impersonatesRemotely(),
                    new File(tmpDir, "process-out.log"));
            // A null post-processor simply skips post-processing.
            if(postProcessor != null){
                postProcessor.postProcess(context);
            }
        }finally{
            context.close();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.spark.base");
}
