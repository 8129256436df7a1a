/*
 * Runs the Python training command for a prediction model, either as a local module or in a Docker
 * or Kubernetes container chosen by the config passed in. run writes the payload's script to
 * script.json in the output model folder, optionally grants ACLs, and then executes inside a
 * temporary folder that is deleted afterwards. Extra environment variables set through
 * forceEnvVars reach the local process through enrichModuleProcess and the containers through the
 * execute calls. Every environment stash also gets the global embedding cache flag. Both
 * forceEnvVars and disableAutomaticPermissionHandling only take effect if called before run.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PythonPredictionTrainRecipeSubrunner extends AbstractPythonRecipeRunner {
    private final FullModelId fmi;
    private final File outModelFolder;
    /**
     * Null means local module execution; otherwise its type picks Docker or Kubernetes.
     */
    private final ContainerExecRuntimeConfig predictionContainerConfig;
    /**
     * Starts empty and is only replaced through forceEnvVars, so it is never null.
     */
    private Map<String, String> envVars = Collections.emptyMap();
    private final String[] noContainerCommandArgs;
    private final AbstractPredictionTrainingRecipePayloadParams desc;
    private final String command;
    private final RemoteRunsRegistry.ExecutionType executionType;
    /**
     * True by default, so run grants ACLs unless disableAutomaticPermissionHandling was called
     * earlier.
     */
    private boolean automaticPermissionHandling = true;

    public PythonPredictionTrainRecipeSubrunner(JobActivity activity, FullModelId fmi, File outModelFolder,
                                                ContainerExecRuntimeConfig predictionContainerConfig,
                                                AbstractPredictionTrainingRecipePayloadParams desc,
                                                RemoteRunsRegistry.ExecutionType executionType, String command, String... cmdArgs) {
        super(activity);
        this.fmi = fmi;
        this.outModelFolder = outModelFolder;
        this.predictionContainerConfig = predictionContainerConfig;
        this.noContainerCommandArgs = cmdArgs;
        this.desc = desc;
        this.command = command;
        this.executionType = executionType;
    }

    @Override
    protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv,
                                               ContainerExecRuntimeConfig containerConfig, String directlyExecutingEnvName)
            throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        EnvironmentStash envStash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig, directlyExecutingEnvName);
        // Added after the parent builds the stash, so it overrides any value for this key that the
        // parent set.
        envStash.env.put("DKU_ENABLE_GLOBAL_EMBEDDING_CACHE", Boolean.toString(true));
        return envStash;
    }

    @Override
    public void enrichModuleProcess(ProcessBuilder builder) {
        // putAll overwrites existing keys in the process environment, so forced variables win over
        // inherited ones of the same name.
        builder.environment().putAll(envVars);
    }

    public void forceEnvVars(Map<String, String> envVars) {
        // A null map is turned into an empty one, so enrichModuleProcess and the container calls
        // never receive null.
        this.envVars = envVars == null ? Collections.emptyMap() : envVars;
    }

    public void disableAutomaticPermissionHandling() {
        logger.info("Disabling automatic permission handling");
        this.automaticPermissionHandling = false;
    }

    @Override
    public void run() throws Exception {
        // Written before permissions are granted or the process starts, so the script is already
        // in the model folder when the Python side runs.
        JSON.prettyToFile(desc.script, new File(outModelFolder, "script.json"));

        if (automaticPermissionHandling) {
            logger.info("Automatic permission handling");
            // Read access goes to the model's folder and full access to the output folder, both
            // for the job's auth context.
            FilesystemACLUtils.grantFSReadACLs(authCtxService.getAuthCtx(), projectKey, fmi.getFolderEnsuringSecurity());
            FilesystemACLUtils.grantFSFullACLs(authCtxService.getAuthCtx(), projectKey, outModelFolder);
        }

        // Taken from the payload; a blank name is logged as "built-in".
        String envName = desc.envName;
        CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
        logger.info("Run training in code env " + StringUtils.defaultIfBlank(envName, "built-in") + " (set at deploy-time)");

        // Unlike the scoring runner, the job directory here is always "training-recipe".
        File additionalLogsDir  = FlowJobUtils.getJobMadeDir("training-recipe", "additional-logs");
        File mainLogFile = FlowJobUtils.getJobTouchedFile("training-recipe", "python.log");

        // try-with-resources closes the AutoDelete when the block exits, including when execution
        // throws.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("prediction-train-recipe", "pyrun")) {
            if (predictionContainerConfig == null) {
                executeModule(envName, outputTmpDir, command, noContainerCommandArgs);
            } else {
                ContainerExecImageBuildConfig predictionBuildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(predictionContainerConfig);
                // One single-element list, holding the output model folder, serves as both the
                // readable and the writable paths.
                List<String> readableAndWritablePaths = Collections.singletonList(outModelFolder.getAbsolutePath());
                switch(predictionContainerConfig.type) {
                    case DOCKER:
                        executeDockerCodeRecipe(codeEnvRef, predictionContainerConfig, predictionBuildConfig, outModelFolder, mainLogFile, outputTmpDir, executionType,
                                JSON.json(desc), envVars, readableAndWritablePaths, readableAndWritablePaths);
                        break;
                    case KUBERNETES:
                        executeKubernetesCodeRecipe(codeEnvRef, predictionContainerConfig, predictionBuildConfig, outModelFolder, mainLogFile, additionalLogsDir, outputTmpDir, executionType,
                                JSON.json(desc), envVars, readableAndWritablePaths, readableAndWritablePaths,
                                new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                                    @Override
                                    public InfoMessage.MessageCode codeForOOMKilled() {
                                        return RecipeCodes.ERR_RECIPE_ML_TRAINING_K8S_OOM;
                                    }
                                });
                        break;
                }
            }
        }
    }

    /**
     * Intentionally empty: the work happens in run.
     */
    @Override
    public void init() throws Exception {
    }

    /**
     * Static and shared by all instances; it is what disableAutomaticPermissionHandling and run
     * log through.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.train");
}
