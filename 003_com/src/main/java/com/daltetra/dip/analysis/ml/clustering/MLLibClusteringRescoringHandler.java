/*
 * Rescores an existing clustering model by running a Spark doctor job. rescore expands the
 * session's shaker script with the project variables and gathers the resources its steps need. It
 * then runs the job under an expiring API ticket, with the session, preprocessing and model
 * folders as arguments. A post-processor unpacks the trained model when the Spark driver runs
 * remotely. abort kills the process field when it is set.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.spark.SparkBasedDoctorJob;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class MLLibClusteringRescoringHandler extends ClusteringRescoringHandler {
    /**
     * Instances are created with new, so the constructor calls Spring's autowire to fill these
     * fields.
     */
    @Autowired
    private VariablesService variablesService;

    @Autowired
    private APITicketService apiTicketService;


    private final FullModelId modelId;
    private final AuthCtx authCtx;

    private IsolableProcess process;

    public MLLibClusteringRescoringHandler(AuthCtx authCtx, FullModelId modelId) {
        this.modelId = modelId;
        this.authCtx = authCtx;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void abort() {
        // Does nothing when no process is set. A kill failure is logged and not rethrown.
        if (process != null) {
            try {
                process.niceThenEvilKill();
            } catch (IOException e) {
                logger.error("Killing failed", e);
            }
        }
    }

    @Override
    public void rescore() throws Exception {
        MLTask task = modelId.getHeadMLTask();
        // Reads the prepared script saved in the session folder, then expands it with the
        // project's variables so the gathered resources match what the job will run.
        SerializedShakerScript expandedScript = JSON.parseFile(modelId.getSessionFile("script.json"), SerializedShakerScript.class);
        expandedScript = expandedScript.expandedDeepCopy(variablesService.getForProject(modelId.getProjectKey()));
        final ResourcesGatherer gatherer = new ResourcesGatherer();
        // The gatherer is also created with new and needs autowiring before gatherAndCompute can
        // use services.
        SpringUtils.getInstance().autowire(gatherer);
        gatherer.gatherAndCompute(authCtx, modelId.getProjectKey(), expandedScript.steps);
        // store the resource mapping with the session data
        JSON.prettyToFile(gatherer.getResourceMapping(), new File(modelId.getSessionFolder(), "resource_mapping.json"));

        // try-with-resources closes the ticket after runSpark returns or throws, so the ticket
        // lives only for the duration of the job.
        try (APITicketService.ExpirableTicket ticket = apiTicketService.createExpiringTicket(authCtx, "MLLib doctor cluster rescoring", task)) {
            final SparkBasedDoctorJob doctorJob = new SparkBasedDoctorJob(authCtx, modelId.getProjectKey(), modelId.getPreprocessingFolder(), task, ticket);
            doctorJob.runSpark(new SparkBasedDoctorJob.SparkDoctorJobBuilder() {
                @Override
                public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                    // The job arguments are the project key and then the session, preprocessing
                    // and model folder paths. The H2O flag is true only for the H2O backend.
                    return helper.makeClassJobWithNonSecretGlobalFiles("DSS (Analysis): rescoring of " + modelId.toString(),
                            effectiveConf, gatherer.getResourceFiles(), task.backendType == MLTask.BackendType.H2O, mainClass(), modelId.getProjectKey(),
                            modelId.getSessionFolder().getAbsolutePath(), modelId.getPreprocessingFolder().getAbsolutePath(), modelId.getModelFolder().getAbsolutePath()
                    );
                }

                @Override
                public String mainClass() {
                    return "com.daltetra.dip.spark.ClusteringRescoringDoctorJob";
                }

                @Override
                public boolean isMLLib() {
                    return true;
                }

                @Override
                public Map<String, String> getContextOverrideConf() {
                    // Passes two Spark params of the task as spark.dku.ml.* conf. The repartition
                    // boolean becomes the string "true" or "false".
                    return CollectionUtils.appendableSSMap()
                            .put("spark.dku.ml.preparedDF.storageLevel", task.sparkParams.sparkPreparedDFStorageLevel)
                            .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(task.sparkParams.sparkRepartitionNonHDFS))
                            .get();
                }

                @Override
                public List<File> getExtraRecursiveFolders() {
                    // These three folders are shipped recursively with the job, so the remote
                    // driver can read the session, the preprocessing and the model.
                    return Lists.newArrayList(modelId.getSessionFolder(), modelId.getPreprocessingFolder(), modelId.getModelFolder());
                }

                @Override
                public List<String> getWritablePaths() {
                    // Only the model folder is writable, because that is where the rescoring
                    // output goes.
                    return Lists.newArrayList(modelId.getModelFolder().getAbsolutePath());
                }
            }, new SparkJobHelper.SparkJobPostProcessor() {
                @Override
                public void postProcess(SparkJobHelper.SparkJobContext context) throws Exception {
                    // extract the folder only when running remotely
                    if (context.driverRunsRemotely()) {
                        // On a remote driver, the result arrives as a "trainedModel" archive
                        // inside the model folder and is unpacked into that folder. On local runs
                        // nothing is extracted.
                        ZipUnzipDir.extractFolder(new File(modelId.getModelFolder(), "trainedModel"), modelId.getModelFolder());
                    }
                }
            });
        }

    }

    private static Logger logger = Logger.getLogger("dku.analysis.prediction");
}
