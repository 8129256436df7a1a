/*
 * Runs a Spark R recipe inside a job. The constructor reads the recipe params, setPayload stores
 * the R source, and init records source sizes. run then resolves the R code env and branches on
 * the recipe mode. In SparkR mode, the code and an R wrapper are written into the run directory
 * and submitted through runSparkR, with an anonymous builder creating the job. In sparklyr mode, a
 * local R process is started whose environment carries the sparklyr config and backend and server
 * connection details. setPayload has to come before run because both paths write the stored code
 * to disk; after either path, run marks the sources read and records target sizes.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.r.AbstractRRecipeRunner;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class SparkRRecipeRunner extends AbstractSparkBasedRecipeRunner implements RecipeRunnerWithPayload {

    /**
     * Injected by Spring after construction, so these fields are used only in init and run, never
     * in the constructor.
     */
    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private DatasetsDAO datasetsDAO;

    /**
     * R source received through setPayload; it stays null until the payload is set.
     */
    private String code;
    private SparkRRecipeMeta.SparkRRecipeParams params;

    public SparkRRecipeRunner(JobActivity activity) {
        super(activity);
        params = RecipeRegistry.getParamsAs(activity, SparkRRecipeMeta.SparkRRecipeParams.class);
    }

    @Override
    public void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");

    }

    @Override
    public void setPayload(String payload) {
        this.code = payload;
    }

    /**
     * Copies the bundled R exec wrapper resource into the run directory as r-exec-wrapper.R and
     * returns that file, whose absolute path is handed to the SparkR job next to the recipe
     * script.
     */
    protected File prepareWrapper(File processRunDir) throws Exception {
        String wrapperContent = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/dataflow/exec/R-exec-wrapper.R");
        File wrapperFile = new File(processRunDir, "r-exec-wrapper.R");
        DKUFileUtils.writeFileUTF8(wrapperFile, wrapperContent);
        return wrapperFile;
    }

    @Override
    public void run() throws Exception {

        CodeEnvSelector envSelector = new CodeEnvSelector();
        // Re-reads the params from the activity instead of using the field, then resolves the env
        // name from the project key and the recipe's envSelection; both launch paths use this
        // name.
        String envName = envSelector.selectForRRecipe(recipe.getProjectKey(), RecipeRegistry.getParamsAs(activity, SparkRRecipeMeta.SparkRRecipeParams.class).envSelection);

        // There is no default branch: a null recipeMode makes the enum switch throw
        // NullPointerException before anything runs.
        switch(params.recipeMode) {
            case SPARKR:
                runUsingSparkR(envName);
                break;
            case SPARKLYR:
                File logFile = FlowJobUtils.getJobTouchedFile("sparklyr-recipe", "process-out.log");
                // The log file is registered as "R output" (text/plain) in the activity status
                // before the process starts, so it is already attached while output is being
                // written.
                JobContext.getCurrentActivityObj().getStatus().addStatutOutput("R output", logFile, "text/plain");
                runUsingSparklyr(logFile, envName);
                break;
        }

        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }

    private void runUsingSparklyr(File targetLogFile, String envName) throws IOException, DKUSecurityException, InterruptedException, Exception {

        ClusterSettings clusterSettings = new ClusterSelector().selectForProject(authCtxService.getAuthCtx(), recipe.getProjectKey());
        SparkSettings sparkSettings   = clusterSettings.getSparkSettings();
        HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();
        // The effective Spark conf is composed from the project's cluster Spark settings and the
        // recipe's override config, with an empty extra map.
        List<SimpleKeyValue> confWithoutRBin = SparkJobHelper.composeConf(authCtxService.getAuthCtx(), recipe.getProjectKey(), sparkSettings, params.sparkConfig, new HashMap<>());

        SparkBasedActivityHelper helper =
                new SparkBasedActivityHelper(recipe.getProjectKey(), authCtxService.getAuthCtx(), FlowJobUtils.getTmpFolder("sparkbased-recipe", "out"), null);
        helper.configure(recipe.getProjectKey(), activity, confWithoutRBin);

        // The try makes helper.close run even when writing the script, building the env or
        // executing the process throws.
        try {
            File tmpScriptData = new File(helper.getProcessRunDir(), "recipe" + ".R");
            FileUtils.writeStringToFile(tmpScriptData, this.code);

            // The base Spark config is looked up by the name in params.sparkConfig.inheritConf
            // among the cluster's Spark settings.
            SparkSubmitHelper sparkSubmitHelper = SparkSubmitHelper.build(projectKey, authCtxService.getAuthCtx(), sparkSettings, hadoopSettings, null, sparkSettings.getByName(params.sparkConfig.inheritConf));
            sparkSubmitHelper.warnDeprecatedSpark(this.activity);

            // These two variables go into the helper's extra env before prepareEnvStash reads
            // getProcessExtraEnv below; adding them later would leave them out of the process.
            helper.addExtraExtraEnv("DKU_SPARKLYR_CONFIG", JSON.json(sparkSubmitHelper.getSparklyrConfig(params.sparkConfig)));
            helper.addExtraExtraEnv("SPARK_HOME", System.getenv("DKU_SPARK_HOME"));

            String wrapperContent = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/dataflow/exec/R-exec-wrapper.R");


            List<String> cmd = AbstractRRecipeRunner.getRCmd(recipe.getProjectKey(), envName, Lists.newArrayList(new String[] {tmpScriptData.getAbsolutePath()}));

            activity.setStatusMessage("Executing Spark code");
            File tmpDir = helper.getProcessRunDir();

            // The stash is built from the run directory and the helper's extra env. Connection
            // entries are added to it next, before it is copied into the env def and turned into
            // process variables.
            EnvironmentStash stash = prepareEnvStash(tmpDir, helper.getProcessExtraEnv(), null, envName);

            RemoteRunEnvDef envResource = new RemoteRunEnvDef();
            envResource.runsRemotely = false;
            // The job id is a fresh value from SecretKeyGenerator.generate(8), and runsRemotely is
            // false because the R process runs on this host.
            envResource.jobId = SecretKeyGenerator.generate(8);
            envResource.jobExecEnv = helper.getJobExecEnv();
            stash.env.put("DKU_BACKEND_HOST", RemoteRunNetworkingUtils.getBackendHost());
            stash.env.put("DKU_BACKEND_PORT", System.getenv("DKU_BACKEND_PORT"));
            stash.env.put("DKU_SERVER_HOST", RemoteRunNetworkingUtils.getServerHost());
            stash.env.put("DKU_SERVER_PORT", String.valueOf(RemoteRunNetworkingUtils.getServerPort()));
            stash.env.put("DKU_SERVER_KIND", String.valueOf(RemoteRunNetworkingUtils.getServerKind()));
            // This copy runs after the backend and server entries are put into the stash, so the
            // env def written to disk includes them.
            stash.copyToRemoteRunEnvDef(envResource, false, true, false);

            logger.info("Store env def in local file for executions via sparklyr");
            // The env def is written into the run directory, which is also the process working
            // directory set below.
            FileUtils.write(new File(tmpDir, "remote-run-env-def.json"), JSON.json(envResource));

            logger.info("Execute activity command: " + JSON.json(cmd));

            ProcessBuilder builder = new ProcessBuilder();
            builder.directory(tmpDir);
            // putAll replaces any inherited variable of the same name with the stash value.
            builder.environment().putAll(stash.getAsEnvVariables(true, true, false));
            builder.command(cmd);
            // Output goes to targetLogFile, the file registered in run. The wrapper is passed as
            // text content here, while the SparkR path writes it to a file.
            this.execute(builder, targetLogFile, wrapperContent, "R", null, false);
        } finally {
            helper.close();
        }
    }

    private void runUsingSparkR(String envName)  throws IOException, Exception {
        CodeEnvResolutionService.ExecutionEnv executionEnv = new CodeEnvResolutionService.ExecutionEnv();
        // setupSparkRCmd fills executionEnv; its sparkConf is returned later by
        // getContextOverrideConf.
        SpringUtils.getBean(CodeEnvResolutionService.class).setupSparkRCmd(envName, projectKey, executionEnv);

        runSparkR(
            "SparkR",
            envName,
            params.executionEngine,
            new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
                @Override
                public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                    File tmpScriptData = new File(runDir, "recipe" + ".R");
                    FileUtils.writeStringToFile(tmpScriptData, code);
                    File wrapperFile = prepareWrapper(runDir);

                    // The job is named after the activity id, for example "DSS (R): " followed by
                    // that id. The wrapper path and the script path are passed as separate
                    // arguments.
                    T job = helper.makeRJob("DSS (R): " + SparkRRecipeRunner.this.activity.id(), effectiveConf, wrapperFile.getAbsolutePath(), tmpScriptData.getAbsolutePath());
                    // The recipe script is listed among the job's secret driver files.
                    job.secretDriverFiles.add(tmpScriptData.getAbsolutePath());
                    return job;
                }
                @Override
                public String mainClass() {
                    return "R";
                }
                @Override
                public boolean isMLLib() {
                    return false;
                }
                @Override
                public SparkOverrideConfig getRecipeOverrideConf() {
                    // The recipe-level override is params.sparkConfig, the same config that
                    // SparkRRecipeMeta reads and writes.
                    return params.sparkConfig;
                }

                @Override
                public Map<String, String> getContextOverrideConf() {
                    return executionEnv.sparkConf;
                }
            },
            GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_SPARK_RECIPE
        );
    }


    private static DKULogger logger = DKULogger.getLogger("dku.recipes.code.sparkr");
}
