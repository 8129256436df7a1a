/*
 * Launches a Spark MLLib training job through spark-submit for one project, runs it as a local
 * process, and turns a failed run into an error. The constructor stores the run context and
 * autowires the launch service. runSpark selects cluster settings and builds one Spark conf list,
 * then configures a helper for the project plus any extra projects the builder names. It then
 * builds the submit job and sets up a cluster-mode or client-mode context before starting the
 * process. runAndHandleError copies the process output into train.log and reads error.json on
 * failure; the optional post-processor runs only after success, and the context is closed in every
 * case.
 */
package com.daltetra.dip.analysis.ml.spark;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.logging.SparkLoggingConfigurator;
import com.daltetra.dip.recipes.code.spark.SparkBasedActivityHelper;
import com.daltetra.dip.recipes.code.spark.SparkConfigEnricher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJobBuilder;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.spark.submit.SparkSubmitJob;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.LoggableCommand;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkBasedDoctorJob {

    /**
     * Filled by the autowire call in the constructor, not by its arguments; the launch path that
     * does not impersonate remotely depends on it.
     */
    @Autowired
    private InsecureProcessesLaunchService insecureLaunchService;

    private final AuthCtx authCtx;
    private final File preprocessingFolder;
    private final String projectKey;
    private final APITicketService.ExpirableTicket ticket;
    private final MLTask task;

    /**
     * {@link SparkJobBuilder} extension to provide a list of extra project keys to configure
     */
    public abstract static class SparkDoctorJobBuilder extends SparkJobBuilder {
        /**
         * List of extra projects to configure, if any
         */
        public List<String> getExtraRelevantProjectkeys() {
            // Empty by default, so only the job's own project key is configured.
            return Lists.newArrayList();
        }

        /** Doctor jobs run MLLib, see runSpark */
        @Override
        public boolean isMLLib() {
            return true;
        }
    }

    public SparkBasedDoctorJob(AuthCtx authCtx, String projectKey, File preprocessingFolder, MLTask task, APITicketService.ExpirableTicket ticket) {
        this.authCtx = authCtx;
        this.preprocessingFolder = preprocessingFolder;
        this.projectKey = projectKey;
        this.task = task;
        this.ticket = ticket;
        // Without this call, insecureLaunchService stays null.
        SpringUtils.getInstance().autowire(this);
    }

    public void runSpark(SparkDoctorJobBuilder jobBuilder, SparkJobHelper.SparkJobPostProcessor postProcessor)
            throws Exception {
        // Checked before any cluster selection or temp folder is created, so Spark 4 fails with no
        // side effects.
        if (SparkJobHelper.isSparkAtLeast(4,0)) {
            throw new UnsupportedOperationException("MLLib is not available when using Spark 4");
        }

        ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey);
        SparkSettings sparkSettings = clusterSettings.getSparkSettings();
        HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();
        // This single list is also passed to helper.configure and the enricher before the job is
        // built, so whatever they add to it reaches buildSparkJob.
        List<SimpleKeyValue> conf = SparkJobHelper.composeConf(authCtx, projectKey, sparkSettings, task.sparkParams.sparkConf, jobBuilder.getContextOverrideConf());

        // Closes the helper after the process, the post-processor and the context close have
        // finished, and also when any of them throws.
        try (SparkBasedActivityHelper helper = new SparkBasedActivityHelper(projectKey, authCtx, FlowJobUtils.getTmpFolder("sparkbased-doctor", "out"), null)) {

            // A set, so an extra key equal to projectKey, or a repeated extra key, is configured
            // only once.
            Set<String> relevantProjectKeys = new HashSet<>();
            relevantProjectKeys.add(projectKey);
            relevantProjectKeys.addAll(jobBuilder.getExtraRelevantProjectkeys());

            helper.configure(relevantProjectKeys, conf, clusterSettings);
            new SparkConfigEnricher().setMetastoreConfKeysInKeys(conf);

            EnvironmentStash stash = new EnvironmentStash();
            stash.fillDefault();
            stash.apiTicket = ticket.getSecret();
            // Entries from the helper are added after fillDefault, so they replace default values
            // that have the same key.
            stash.env.putAll(helper.getProcessExtraEnv());

            IsolableProcess process;
            // Only SPARK_SUBMIT is handled; any other engine throws an Error, and the helper is
            // still closed by the enclosing try.
            switch (task.sparkParams.sparkExecutionEngine) {
                case SPARK_SUBMIT:
                    SparkSubmitHelper sparkSubmitHelper = SparkSubmitHelper.build(projectKey, authCtx, sparkSettings, hadoopSettings, null, sparkSettings.getByName(task.sparkParams.sparkConf.inheritConf));
                    SparkSubmitJob job = jobBuilder.buildSparkJob(sparkSubmitHelper, helper.getProcessRunDir(), sparkSettings, conf);

                    // Add files (spark-logging.conf & co)
                    for (File file : SparkLoggingConfigurator.copyConfigurationFilesToRunDir(helper.getProcessRunDir())) {
                        job.nonSecretGlobalFiles.add(file.getAbsolutePath());
                    }

                    SparkJobHelper.SparkJobContext context;
                    // Both branches return a context that must be closed, which the finally below
                    // does.
                    if (sparkSubmitHelper.runsInClusterMode(job)) {
                        context = sparkSubmitHelper.setupRunUsingCluster(SparkJobHelper.RunMode.SPARK, jobBuilder, helper.getProcessRunDir(), job, stash, helper.getJobExecEnv(), null);
                    } else {
                        context = sparkSubmitHelper.setupRunUsingClient(SparkJobHelper.RunMode.SPARK, jobBuilder, helper.getProcessRunDir(), job, stash, helper.getJobExecEnv(), null);
                    }
                    LoggableCommand cmd = sparkSubmitHelper.toCommand(job);

                    try {
                        // Opened in append mode in runAndHandleError, so output from repeated runs
                        // builds up in the same train.log.
                        File ppLogFile = new File(preprocessingFolder, "train.log");
                        logger.info("Also writing to " + ppLogFile.getAbsolutePath());

                        ProcessBuilder builder = new ProcessBuilder();
                        builder.command(cmd.getCommands());
                        builder.directory(helper.getProcessRunDir());
                        builder.environment().putAll(stash.getAsEnvVariables(true, false, false));

                        logger.debug("Executing " + cmd.getLogString(" \\\n\t"));

                        // With remote impersonation the command starts as a plain local process;
                        // otherwise the launch service starts it with the user's auth context and
                        // project.
                        if (context.impersonatesRemotely()) {
                            process = new RegularProcess(builder, helper.getProcessRunDir());
                            process.start();
                        } else {
                            process = insecureLaunchService.launch(authCtx, projectKey, null, helper.getProcessRunDir(), builder, cmd.getLogString());
                        }

                        // Throws on any failure, so the post-processor only sees a run that
                        // finished successfully.
                        runAndHandleError(process, ppLogFile, context);
                        if (postProcessor != null) {
                            postProcessor.postProcess(context);
                        }
                    } finally {
                        // Runs on success, on a failed run and on a post-processor exception
                        // alike.
                        context.close();
                    }
                    break;
              default:
                  throw new Error("Unsupported execution engine: " + task.sparkParams.sparkExecutionEngine);
            }
        }
    }

    /**
     * Waits for the process and tees its stdout and stderr into the logger and the log file; it
     * returns normally only when the final return code is 0.
     */
    private void runAndHandleError(IsolableProcess process, File log, SparkJobHelper.SparkJobContext context) throws Exception {
        // Consume output, pipe to logs
        DKUtils.ExecOutputConsumer outConsumer = new DKUtils.ExecOutputConsumer();
        int ret;
        try (FileOutputStream logOutputStream = new FileOutputStream(log, true)) {
            // Stdout and stderr both go to INFO logging and to the same stream, so train.log holds
            // them interleaved in arrival order.
            outConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
            outConsumer.withOutputConsumer(new DKUtils.OutputStreamSubscription(logOutputStream, false));
            outConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
            outConsumer.withErrorConsumer(new DKUtils.OutputStreamSubscription(logOutputStream, false));

            outConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
            ret = process.waitFor();
            // Called after waitFor and while the file stream is still open, so trailing output is
            // flushed into the log before it closes.
            outConsumer.finish();
        }

        if (ret == 0 && context !=null) {
            // A process exit of 0 is replaced by the context's own check, which can still turn the
            // run into a failure.
            ret = context.doubleCheckRunStarted();
        }

        if (ret != 0) {
            SerializedError err;
            try {
                // Should contain better error, hopefully
                File errorFile = new File(context.getLocalRunDir(), "error.json");
                err = JSON.parseFile(errorFile, SerializedError.class);
            } catch (Exception e) {
                logger.error("Could not retrieve Spark training error details", e);
                throw new Exception("Spark training failed (return code " + ret + ")");
            }
            throw new APIError.SerializedErrorException(err);
        }
    }

    private static final Logger logger = Logger.getLogger("dku.analysis.spark");

}
