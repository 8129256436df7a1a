/*
 * Runs a Spark, PySpark or SparkR recipe through spark-submit. The public run methods all go
 * through doRunSpark, which picks the project's cluster settings, builds the Spark conf, prepares
 * a run directory and an environment stash, and then calls runUsingSparkSubmit. That method builds
 * the submit job and adds code-env settings for the run mode. It then sets up a cluster-mode or
 * client-mode context, starts the process and turns a failed result into a
 * SerializedErrorException. The trHelper and context fields are set during a run, and
 * getExecutionResultHandler reads context, so it depends on a run having happened.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.dataflow.common.JobProcessExecution;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.pipeline.SparkPipelineRunnableSubgraph;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.logging.SparkLoggingConfigurator;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.code.spark.SparkBasedActivityHelper;
import com.daltetra.dip.recipes.code.spark.SparkConfigEnricher;
import com.daltetra.dip.recipes.code.sparksql.SparkK8SDriverLogParser;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.recipes.shaker.ShakerSparkRecipeRunner;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.spark.SparkErrorParser;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.spark.submit.SparkSubmitJob;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.LoggableCommand;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses pick a language entry point (runSpark, runPySpark or runSparkR) and supply a job
 * builder; this class owns the whole submit, monitor and error-reporting sequence.
 */
public abstract class AbstractSparkBasedRecipeRunner extends AbstractCodeBasedRecipeRunner {
    /**
     * Keeps the activity exactly as given, which may wrap a Spark pipeline subgraph, while the
     * superclass gets the root activity; it is this wrapping activity that is passed to
     * helper.configure.
     */
    private final JobActivity originalActivity;
    /**
     * Replaced on every doRunSpark call and read later in runUsingSparkSubmit to build the
     * code-env ref and extend the command line; null before the first run.
     */
    private SparkExecutionEnginesHelper trHelper;
    /**
     * Assigned by the cluster or client setup in runUsingSparkSubmit and closed in that method's
     * finally block; the handler from getExecutionResultHandler captures whatever value it holds
     * at that moment.
     */
    private SparkJobHelper.SparkJobContext context;
    /**
     * Taken from the Spring context in the constructor and used to build the python or R command
     * and its environment for PySpark and SparkR.
     */
    private final CodeEnvResolutionService codeEnvResolutionService;

    /**
     * Only consulted when a managed event log is turned on, to find the Unix user who must get
     * access to the event log directory.
     */
    @Autowired
    private IImpersonationResolverService impersonationService;

    /** This constructor may be called with a new activity, in case the subgraph is overridden to run on Spark;
     * only the 'innermost' activity provides the recipe that will get run */
    public AbstractSparkBasedRecipeRunner(JobActivity activity) {
        // The superclass receives the root activity of a Spark pipeline subgraph, so the recipe
        // that runs is the innermost one.
        super(getActivityToUse(activity));
        originalActivity = activity;
        codeEnvResolutionService = SpringUtils.getBean(CodeEnvResolutionService.class);
    }

    /**
     * Static because it runs inside the constructor call to super, before any instance state
     * exists; it returns the subgraph root for a SparkPipelineRunnableSubgraph and the activity
     * unchanged otherwise.
     */
    private static JobActivity getActivityToUse(JobActivity activity) {
        if (activity.getSubgraph() instanceof SparkPipelineRunnableSubgraph) {
            SparkPipelineRunnableSubgraph subgraph = (SparkPipelineRunnableSubgraph) activity.getSubgraph();
            return subgraph.getRoot();
        }

        return activity;
    }

    /**
     * Wraps the current context in a handler whose error enrichment passes the language name in
     * lower case, so "PySpark" becomes "pyspark".
     */
    @Override
    protected JobExecutionResultHandler getExecutionResultHandler() {
        return new SparkJobExecutionResultHandler(context) {
            @Override
            protected void enrichErrorFile(String languageInfo, SerializedError err) {
                logger.info("Trying to enrich " + languageInfo + " error");
                SparkErrorParser.enrichError(languageInfo.toLowerCase(), err);
            }
        };
    }

    /**
     * This overload and the next two pass a null post-processor, so nothing extra runs after a
     * successful job.
     */
    protected void runSpark(String languageInfo, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine, SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws Exception {
        runSpark(languageInfo, executionEngine, jobBuilder, null, cgrouppableProcessType);
    }

    protected void runPySpark(String languageInfo, String envName, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine, SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws Exception {
        runPySpark(languageInfo, envName, executionEngine, jobBuilder, null, cgrouppableProcessType);
    }

    protected void runSparkR(String languageInfo, String envName, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine, SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws Exception {
        runSparkR(languageInfo, envName, executionEngine, jobBuilder, null, cgrouppableProcessType);
    }

    protected void runSpark(String languageInfo, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine, SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, SparkJobHelper.SparkJobPostProcessor postProcessor, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws Exception {
        doRunSpark(SparkJobHelper.RunMode.SPARK, languageInfo, null, executionEngine, jobBuilder, postProcessor, cgrouppableProcessType);
    }

    protected void runPySpark(String languageInfo, String envName, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine, SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, SparkJobHelper.SparkJobPostProcessor postProcessor, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws Exception {
        // PySpark runs log a warning for a deprecated interpreter version in the named env before
        // any cluster work begins; the Spark and SparkR paths skip this check.
        warnDeprecatedPythonInterpreterVersion(new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName));
        doRunSpark(SparkJobHelper.RunMode.PYSPARK, languageInfo, envName, executionEngine, jobBuilder, postProcessor, cgrouppableProcessType);
    }

    protected void runSparkR(String languageInfo, String envName, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine, SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, SparkJobHelper.SparkJobPostProcessor postProcessor, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws Exception {
        doRunSpark(SparkJobHelper.RunMode.SPARKR, languageInfo, envName, executionEngine, jobBuilder, postProcessor, cgrouppableProcessType);
    }

    /**
     * Shared body of all run methods: Spark runs pass a null env name, and the run mode decides
     * later how the code env is applied.
     */
    private void doRunSpark(SparkJobHelper.RunMode runMode, String languageInfo, String envName, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine, SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, SparkJobHelper.SparkJobPostProcessor postProcessor, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws Exception {
        ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtxService.getAuthCtx(), recipe.getProjectKey());
        HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();
        SparkSettings sparkSettings = clusterSettings.getSparkSettings();

        // Merges the cluster Spark settings with the recipe-level and context-level overrides; the
        // list is then changed in place by helper.configure and the metastore enricher before the
        // job is built.
        List<SimpleKeyValue> conf = SparkJobHelper.composeConf(authCtxService.getAuthCtx(), recipe.getProjectKey(),
                sparkSettings,
                jobBuilder.getRecipeOverrideConf(), jobBuilder.getContextOverrideConf());

        // The helper owns the process run directory and extra environment, and is closed in the
        // finally block below whatever the outcome.
        SparkBasedActivityHelper helper = new SparkBasedActivityHelper(recipe.getProjectKey(), authCtxService.getAuthCtx(), FlowJobUtils.getTmpFolder("sparkbased-recipe", "out"), null);
        helper.configure(recipe.getProjectKey(), originalActivity, conf);

        // Metastore keys are added after the helper has configured the conf, so they see the final
        // list.
        new SparkConfigEnricher().setMetastoreConfKeysInKeys(conf);
        trHelper = new SparkExecutionEnginesHelper(projectKey);

        // The stash collects the environment variables for the spark-submit process; the PySpark
        // and SparkR branches add more to it later.
        EnvironmentStash stash = prepareEnvStash(helper.getProcessRunDir(), helper.getProcessExtraEnv(), null, envName);

        try {
            // Only SPARK_SUBMIT is handled; any other engine throws an Error, not an Exception.
            switch (executionEngine) {
                case SPARK_SUBMIT:
                    runUsingSparkSubmit(runMode, languageInfo, envName, jobBuilder, postProcessor, hadoopSettings, sparkSettings, conf,
                            helper, cgrouppableProcessType, stash);
                    break;
                default:
                    throw new Error("Unsupported execution engine:" + executionEngine);
            }
        } finally {
            helper.close();
        }
    }

    /**
     * Builds and runs the spark-submit process, then turns its outcome into success or a thrown
     * error. The steps must run in this order: job conf, code env, context setup, command,
     * execution, result handling. The context is closed and completion is reported in the finally
     * block.
     */
    @SuppressWarnings("resource")
    private void runUsingSparkSubmit(SparkJobHelper.RunMode runMode, String languageInfo, String envName, SparkExecutionEnginesHelper.SparkRecipeJobBuilder jobBuilder, SparkJobHelper.SparkJobPostProcessor postProcessor, HadoopSettings hadoopSettings, SparkSettings sparkSettings,
                                     List<SimpleKeyValue> conf, final SparkBasedActivityHelper helper, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, EnvironmentStash stash)
            throws Exception {
        // MLlib jobs are refused on Spark 4.0 or later before any submit work is done.
        if(jobBuilder.isMLLib() && SparkJobHelper.isSparkAtLeast(4, 0)) {
            throw new UnsupportedOperationException("MLLib is not available when using Spark 4");
        }

        // The execution config is looked up by the name the recipe says to inherit; its Kubernetes
        // settings decide below whether the event log is managed.
        SparkExecRuntimeConfig usedExecutionConfig = sparkSettings.getByName(jobBuilder.getRecipeOverrideConf().inheritConf);

        SparkSubmitHelper sparkSubmitHelper = SparkSubmitHelper.build(projectKey, authCtxService.getAuthCtx(), sparkSettings, hadoopSettings,
                null, usedExecutionConfig);
        sparkSubmitHelper.failIfUnsupportedSpark();
        SparkSubmitJob job = jobBuilder.buildSparkJob(sparkSubmitHelper, helper.getProcessRunDir(), sparkSettings, conf);

        // The usage tracker is attached to the submit helper; start is reported after the context
        // is set up and completion in the finally block.
        ComputeResourceUsage cru = new ComputeResourceUsage();
        sparkSubmitHelper.setComputeResourceUsage(cru);

        // Logging configuration files are copied into the run directory and shipped with the job
        // as non-secret files.
        for (File file : SparkLoggingConfigurator.copyConfigurationFilesToRunDir(helper.getProcessRunDir())) {
            job.nonSecretGlobalFiles.add(file.getAbsolutePath());
        }

        CodeEnvModel.UsedCodeEnvRef codeEnvRef = trHelper.buildUsedCodeEnvRefForSparkSubmitJob(runMode, envName, stash, job);

        // Spark jobs get no code-env ref, while PySpark and SparkR get a ref for the named env,
        // and their env vars and extra Spark conf are merged into the stash and the job.
        switch (runMode) {
            case SPARK:
                // no pyspark used
                codeEnvRef = null;
                break;
            case PYSPARK:
                CodeEnvResolutionService.ExecutionEnv executionEnv = new CodeEnvResolutionService.ExecutionEnv();
                executionEnv.cmd = Lists.newArrayList("python");
                codeEnvResolutionService.setupPySparkCmd(envName, projectKey, executionEnv);

                // Variables from the execution env go in first, then the python-specific ones; on
                // a shared key, the later putAll wins.
                stash.env.putAll(executionEnv.env);
                stash.env.putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(envName, projectKey));
                for (Map.Entry<String, String> kv: executionEnv.sparkConf.entrySet()) {
                    job.conf.add(new SimpleKeyValue(kv.getKey(), kv.getValue()));
                }

                codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
                break;
            case SPARKR:
                executionEnv = new CodeEnvResolutionService.ExecutionEnv();
                executionEnv.cmd = Lists.newArrayList("R");
                codeEnvResolutionService.setupSparkRCmd(envName, projectKey, executionEnv);

                stash.env.putAll(executionEnv.env);
                for (Map.Entry<String, String> kv: executionEnv.sparkConf.entrySet()) {
                    job.conf.add(new SimpleKeyValue(kv.getKey(), kv.getValue()));
                }

                codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.R, envName);
                break;
            default:
                throw new Error("unreachable");
        }

        // The context comes from either cluster-mode or client-mode setup; only the client-mode
        // path may add managed event-log settings.
        if (sparkSubmitHelper.runsInClusterMode(job)) {
            context = sparkSubmitHelper.setupRunUsingCluster(runMode, jobBuilder, helper.getProcessRunDir(), job, stash, helper.getJobExecEnv(), codeEnvRef);
        } else {
            // Only the presence of spark.eventLog.enabled is checked, not its value: with that key
            // set to false, nothing is managed. With the key absent and either
            // spark.dku.manageEventLog set or managed Kubernetes on, the event log is turned on
            // and pointed at an activity subdirectory.
            boolean manageEventLog = !job.hasConfKey("spark.eventLog.enabled") && (job.hasConfKey("spark.dku.manageEventLog") || usedExecutionConfig.kubernetesSettings.managedKubernetes);
            if (manageEventLog) {
                // managed event log required (either because it was forced by conf or runs in managed k8s)
                job.conf.add(new SimpleKeyValue("spark.eventLog.enabled", "true"));
                File eventlogDir = FlowJobUtils.getActivitySubdir("spark-eventlog");
                job.conf.add(new SimpleKeyValue("spark.eventLog.dir", "file:///" + eventlogDir));

                // Marks the activity status so it is recorded that this activity has a managed
                // event log.
                JobContext.getCurrentActivityObj().getStatus().hasManagedSparkEventLog = true;

                // with impersonation, the impersonated user needs full access to the event log dir
                if (impersonationService.isEnabled()) {
                    String userToImpersonate = impersonationService.getTargetUser(projectKey, authCtxService.getAuthCtx()).unixUser;
                    new FilesystemACLHandler().grantAdditionalFullAccess(eventlogDir, userToImpersonate);
                }
            }
            context = sparkSubmitHelper.setupRunUsingClient(runMode, jobBuilder, helper.getProcessRunDir(), job, stash, helper.getJobExecEnv(), codeEnvRef);
        }
        // Start is reported only once a context exists.
        cru.reportStartNoFail();

        // The command is taken from the job only after every conf entry has been added above.
        LoggableCommand cmd = sparkSubmitHelper.toCommand(job);

        File logFile = FlowJobUtils.getJobTouchedFile("spark-recipe", "spark-submit-out.log");
        // The spark-submit output file is registered as the "Spark driver output" for the
        // activity.
        JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Spark driver output", logFile, "text/plain");

        // When the datasets are on Databricks, a warning is added. ShakerSparkRecipeRunner and
        // SparkSQLExecutor get the visual-recipe code, PySpark gets its own code, and all other
        // modes, SparkR included, get the Spark code. The same-connection or different-connection
        // variant depends on whether full SQL can be used.
        if (ServiceUtils.areDatasetsOnDatabricks(authCtxService.getAuthCtx(), activity, datasetsDAO)) {
            boolean isVisualRecipe = this instanceof ShakerSparkRecipeRunner || this instanceof SparkSQLExecutor;
            if (ServiceUtils.canFullSQL(authCtxService.getAuthCtx(), activity, datasetsDAO).canUse())
            {
                SparkCodes code = isVisualRecipe ? SparkCodes.WARN_VISUAL_RECIPES_WITH_DATABRICKS_DATASET :
                        (runMode == SparkJobHelper.RunMode.PYSPARK ? SparkCodes.WARN_PYSPARK_WITH_DATABRICKS_DATASET : SparkCodes.WARN_SPARK_WITH_DATABRICKS_DATASET);
                JobContext.getCurrentActivityObj().getStatus().messages.withWarning(code, "All datasets are on the same Databricks connection");
            }
            else
            {
                SparkCodes code = isVisualRecipe ? SparkCodes.WARN_VISUAL_RECIPES_WITH_DATABRICKS_DATASET_DIFFERENT_CONNECTION :
                        (runMode == SparkJobHelper.RunMode.PYSPARK ? SparkCodes.WARN_PYSPARK_WITH_DATABRICKS_DATASET_DIFFERENT_CONNECTION : SparkCodes.WARN_SPARK_WITH_DATABRICKS_DATASET_DIFFERENT_CONNECTION);
                JobContext.getCurrentActivityObj().getStatus().messages.withWarning(code, "Datasets are not on the same Databricks connection");
            }
        }

        try {
            List<String> codeRnvCmd = new ArrayList<>();
            // Code-env arguments for the run mode are appended to the spark-submit command line.
            trHelper.enrichSparkSubmitCommandForCodeEnv(runMode, envName, codeRnvCmd);
            cmd.addToCommandLine(codeRnvCmd);

            logger.info("Execute spark-submit:\n" + cmd.getLogString());

            activity.setStatusMessage("Executing Spark code");

            File tmpDir = helper.getProcessRunDir();

            ProcessBuilder builder = new ProcessBuilder();
            builder.directory(tmpDir);
            // The process environment comes from the stash, on top of the inherited environment of
            // this process.
            builder.environment().putAll(stash.getAsEnvVariables(true, true, false));
            builder.command(cmd.getCommands());

            // The log parser reads both stdout and stderr so it can supply a more useful error
            // later. Stdout is also logged at INFO and forwarded to the given subscription.
            SparkK8SDriverLogParser logParser = new SparkK8SDriverLogParser();
            JobProcessExecution jpe = new JobProcessExecution(authCtxService.getAuthCtx(), projectKey) {
                @Override protected void prepareExecOutputConsumer(DKUtils.ExecOutputConsumer eoc, DKUtils.LineSubscription fwr) throws Exception {
                    eoc.withOutputConsumer(logParser).withErrorConsumer(logParser);
                    eoc.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                            .withOutputConsumer(fwr);
                }
            };

            // The result carries the return value and the log file; the handler below decides
            // whether it counts as a failure.
            CodeBasedThingHelper.ExecutionResult result = jpe.executeNoFail(builder, cmd.getLogString(), null, logFile, cgrouppableProcessType, context.impersonatesRemotely());

            SparkJobExecutionResultHandler resultHandler = new SparkJobExecutionResultHandler(context) {
                @Override
                public void throwFromErrorFileOrLogs(final File directory, String languageInfo, CodeBasedThingHelper.ExecutionResult result, KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider) throws Exception {
                    logger.info("Custom result handler, throw from error file or logs, returnValue is " + result.returnValue);
                    // A zero exit code is not trusted on its own: when a Spark context exists, its
                    // own check of whether the run started replaces the return value.
                    if (result.returnValue == 0 && sparkContext != null) {
                        result.returnValue = sparkContext.doubleCheckRunStarted();
                    }
                    if (result.returnValue != 0) {
                        logger.info("Return value is a failure, starting to search for an error");
                        // The error file is read from the context's local run directory when there
                        // is one, and from the process directory otherwise.
                        File errorFile = sparkContext == null ? new File(directory, "error.json") : new File(sparkContext.getLocalRunDir(), "error.json");
                        SerializedError err = parseErrorFile(errorFile);
                        if (err != null) {
                            enrichErrorFile(languageInfo, err);

                            logger.info("After enrichment of error file, error is: " + JSON.log(err));

                            throwFromSEEIfNSResolutionFailed(err);
                            // Matches the Py4J message ending in "savePyDataFrame." that says
                            // little by itself. In that case, an exception found by the log parser
                            // supplies the error code and an extra cause before the error is
                            // thrown.
                            Pattern p = Pattern.compile("At line.*py4j\\.protocol\\.Py4JJavaError.*An error occurred while calling o.*savePyDataFrame\\.$");
                            if (err.detailedMessage != null && p.matcher(err.detailedMessage.trim()).find()) {
                                logger.info("Found unhelpful message in error file (error while savePyDataFrame ...), checking from the logs");

                                if (logParser.hasSomethingInterestingToSay()) {
                                    CodedIOException interestingThing = logParser.getInterestingException();
                                    logger.info("Log parser found an interesting error: " + JSON.log(interestingThing));
                                    err.withCode(interestingThing.getCode());
                                    err.appendCause(interestingThing);
                                    throw new APIError.SerializedErrorException(err);
                                } else {
                                    logger.info("Log parser did not find an interesting error");
                                }
                            } else {
                                logger.info("Error message from Spark looks usable directly");
                            }
                            // When the message is usable, or the parser found nothing, the
                            // enriched error is thrown unchanged.
                            throw new APIError.SerializedErrorException(err);
                        } else {
                            logger.info("Did not find a valid error file ...");
                            // no other result besides the returnValue, try to see if the error is
                            // NS Exception
                            throwFromRemoteNameResolutionErrorInLogs(result.logOutputFile);
                        }
                    }
                }

                @Override
                protected void enrichErrorFile(String languageInfo, SerializedError err) {
                    logger.info("Trying to enrich " + languageInfo + " error");
                    SparkErrorParser.enrichError(languageInfo.toLowerCase(), err);
                }
            };
            // The post-processor runs only if handling the result did not throw, so failed jobs
            // are never post-processed.
            resultHandler.handleExecutionResult(builder.directory(), languageInfo, result);
            if (postProcessor != null) {
                postProcessor.postProcess(context);
            }
        } finally {
            // Runs on success and on failure, so the context is always closed and completion is
            // always reported once execution has begun.
            context.close();
            cru.reportCompleteNoFail();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.spark.base");
}
