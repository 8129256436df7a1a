/*
 * Runs a GenAI evaluation recipe's Python module, either locally in a chosen code env or inside a
 * Docker or Kubernetes container. The constructor captures the dataset names, the folders and the
 * worker count. run() grants ACLs on the context directory and picks the code env and container
 * config from the recipe params. It then hands the same values to the module as positional
 * arguments when run locally, or as a JSON payload when run in a container. Subclasses supply the
 * module name, the eval type label, the execution type and the logger.
 */
package com.daltetra.dip.recipes.nlp.evaluation;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractGenAIEvaluationRecipePythonRunner extends AbstractPythonRecipeRunner {

    /**
     * The context directory is the working directory of the run, the first positional argument and
     * a readable and writable mount for containers.
     */
    protected final @NonNull AutoDelete contextDir;
    protected final @Nullable String inputDatasetSmartName;
    protected final @Nullable String outputDatasetSmartName;
    protected final @Nullable String metricsDatasetSmartName;
    /**
     * This is null when there is no model evaluation store, and then an empty string is passed
     * locally and the key is left out of the container payload.
     */
    protected final @Nullable File modelEvaluationFolder;
    protected final @NonNull File additionalLogsDir;
    protected final @NonNull File mainLogFile;
    protected final int ragasMaxWorkers;

    public AbstractGenAIEvaluationRecipePythonRunner(
            @NonNull JobActivity activity,
            @NonNull AutoDelete contextDir,
            @Nullable String inputDatasetSmartName,
            @Nullable String outputDatasetSmartName,
            @Nullable String metricsDatasetSmartName,
            @Nullable File modelEvaluationFolder,
            @NonNull File additionalLogsDir,
            @NonNull File mainLogFile,
            int ragasMaxWorkers
    ) {
        super(activity);
        this.contextDir = contextDir;
        this.inputDatasetSmartName = inputDatasetSmartName;
        this.outputDatasetSmartName = outputDatasetSmartName;
        this.metricsDatasetSmartName = metricsDatasetSmartName;
        this.modelEvaluationFolder = modelEvaluationFolder;
        this.additionalLogsDir = additionalLogsDir;
        this.mainLogFile = mainLogFile;
        this.ragasMaxWorkers = ragasMaxWorkers;
    }

    /**
     * Nothing is set up here, and all work happens in run().
     */
    @Override
    public void init() throws Exception {
        // Nothing to do here
    }

    protected abstract DKULogger getLogger();
    protected abstract String getEvalType();

    protected abstract String getPythonModule();

    protected abstract RemoteRunsRegistry.ExecutionType getExecutionType();

    @Override
    public void run() throws Exception {
        AuthCtx authCtx = authCtxService.getAuthCtx();
        // Full filesystem ACLs for the current auth context are granted on the context directory
        // before any process is started in it.
        FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, contextDir);
        // The code env comes from the recipe's GenAIEvaluationRecipeParams selection, and a blank
        // result is logged as "built-in".
        String envName = new CodeEnvSelector().selectForPythonRecipe(recipe.getProjectKey(), recipe.getModel().getParamsAs(GenAIEvaluationRecipeParams.class).getCodeEnvSelection());
        CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
        ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
        // A null config means no container applies, and the module runs locally.
        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, recipe.getProjectKey(), containerSelection, MLTask.BackendType.PY_MEMORY);
        getLogger().infoV("Run %s evaluation in code env %s and container %s", getEvalType(), StringUtils.defaultIfBlank(envName, "built-in"), containerConfig == null ? "local" : containerConfig.name);
        boolean hasModelEvaluationStore = modelEvaluationFolder != null;
        if (containerConfig == null) {
            // The positional order is context dir, evaluation folder, input, output, metrics and
            // worker count, and absent values become "" so every slot stays in place. For example,
            // with no output dataset and 9 workers, the fourth argument is "" and the sixth is
            // "9".
            executeModule(envName,
                    contextDir,
                    getPythonModule(),
                    new String[]{
                            contextDir.getAbsolutePath(),
                            (hasModelEvaluationStore ? modelEvaluationFolder.getAbsolutePath() : ""),
                            inputDatasetSmartName,
                            (outputDatasetSmartName != null ? outputDatasetSmartName : ""),
                            (metricsDatasetSmartName != null ? metricsDatasetSmartName : ""),
                            Integer.toString(ragasMaxWorkers),
                    });
        } else {
            ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
            // The same list is passed as both the readable and the writable paths, and the
            // evaluation folder is added to it only when present.
            List<String> readableAndWritablePaths = new ArrayList<>(List.of(contextDir.getAbsolutePath()));
            if (hasModelEvaluationStore) {
                readableAndWritablePaths.add(modelEvaluationFolder.getAbsolutePath());
            }
            // Containers receive the names as a JSON payload rather than positional arguments.
            JsonObject payload = getPayload(inputDatasetSmartName);
            switch (containerConfig.type) {
                case DOCKER:
                    executeDockerCodeRecipe(codeEnvRef,
                            containerConfig,
                            buildConfig,
                            null,
                            mainLogFile,
                            contextDir,
                            getExecutionType(),
                            payload.toString(),
                            Collections.emptyMap(),
                            readableAndWritablePaths,
                            readableAndWritablePaths);
                    break;
                case KUBERNETES:
                    executeKubernetesCodeRecipe(codeEnvRef,
                            containerConfig,
                            buildConfig,
                            null,
                            mainLogFile,
                            additionalLogsDir,
                            contextDir,
                            getExecutionType(),
                            payload.toString(),
                            Collections.emptyMap(),
                            readableAndWritablePaths,
                            readableAndWritablePaths,
                            () -> RecipeCodes.ERR_RECIPE_ML_EVALUATION_K8S_OOM);
                    break;
            }
        }
    }

    /**
     * The payload always has the input name and the worker count, and the optional names are added
     * only when they are non-null rather than as empty strings.
     */
    private @NonNull JsonObject getPayload(String inputDatasetSmartName) {
        JsonObject payload = new JsonObject();
        payload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
        payload.addProperty("ragasMaxWorkers", ragasMaxWorkers);
        if (outputDatasetSmartName != null) {
            payload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
        }
        if (metricsDatasetSmartName != null) {
            payload.addProperty("metricsDatasetSmartName", metricsDatasetSmartName);
        }
        if (modelEvaluationFolder != null) {
            payload.addProperty("modelEvaluationFolder", modelEvaluationFolder.getAbsolutePath());
        }
        return payload;
    }
}
