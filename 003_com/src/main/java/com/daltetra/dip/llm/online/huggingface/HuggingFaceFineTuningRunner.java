/*
 * Runs a Hugging Face fine-tuning job as a Python recipe and builds the saved-model metadata that
 * describes its result. runFineTuning gets the connection through getLLMClient and checks its CUDA
 * Python code env. It can also fetch the base model into the model cache first. It then starts the
 * fine-tuning Python module either locally with positional arguments, or in a Docker or Kubernetes
 * container with the same inputs sent as a JSON payload. Once the process returns, it reads
 * llm_info.json from the model folder of fmi and copies the training settings into the returned
 * LLMSavedModelInfo. init and run are empty, and cancelFineTuning only calls the abort hook.
 */
package com.daltetra.dip.llm.online.huggingface;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.hf.IModelCacheDownloadService;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRunnerInterface;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class HuggingFaceFineTuningRunner extends AbstractPythonRecipeRunner implements FineTuningRunnerInterface {
    /**
     * Filled in by Spring injection, not by the constructor; runFineTuning uses it to check that
     * the code env exists.
     */
    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;

    private final AuthCtx authCtx;
    private final LLMStructuredRef llmRef;
    private final FineTuningRecipePayloadParams desc;
    /**
     * Set to "fine-tuning-recipe" in the constructor; it is protected so subclasses can change it.
     */
    protected String baseRecipeJobDir;
    private final File outModelFolder;
    private final String inputDatasetName;
    /**
     * When empty, the key is left out of the container payload and an empty string is passed in
     * its position for local runs.
     */
    private final Optional<String> validationDatasetName;
    private final ContainerExecRuntimeConfig containerConfig;
    private final FullModelId fmi;
    /**
     * Present when the base model is a Hugging Face model id; when empty, the model cache is
     * skipped even if the connection enables it.
     */
    private final Optional<String> inputHuggingfaceModelId;
    /**
     * Folder of an existing saved model to adapt; its path is passed to the training process and
     * read ACLs are granted on it.
     */
    private final Optional<FullModelId> inputSavedmodelAdaptFmi;
    private final String originalLLMId;
    private final boolean originalLLMIsUnreferenced;
    private final HuggingFaceLocalConnection.HuggingFaceHandlingMode handlingMode;

    public HuggingFaceFineTuningRunner(AuthCtx authCtx, LLMStructuredRef llmRef,
                                       JobActivity activity,
                                       FineTuningRecipePayloadParams desc,
                                       File outModelFolder,
                                       String inputDatasetName,
                                       Optional<String> validationDatasetName,
                                       ContainerExecRuntimeConfig containerConfig,
                                       FullModelId fmi,
                                       Optional<String> inputHuggingfaceModelId,
                                       Optional<FullModelId> inputSavedmodelAdaptFmi,
                                       String originalLLMId,
                                       boolean originalLLMIsUnreferenced,
                                       HuggingFaceLocalConnection.HuggingFaceHandlingMode handlingMode) {
        super(activity);
        this.authCtx = authCtx;
        this.llmRef = llmRef;
        this.desc = desc;
        this.outModelFolder = outModelFolder;
        this.inputDatasetName = inputDatasetName;
        this.validationDatasetName = validationDatasetName;
        this.containerConfig = containerConfig;
        this.fmi = fmi;
        this.inputHuggingfaceModelId = inputHuggingfaceModelId;
        this.inputSavedmodelAdaptFmi = inputSavedmodelAdaptFmi;
        this.originalLLMId = originalLLMId;
        this.originalLLMIsUnreferenced = originalLLMIsUnreferenced;
        this.handlingMode = handlingMode;
        this.baseRecipeJobDir = "fine-tuning-recipe";
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.recipes.llm.huggingface.finetune");

    @Override
    public void init() throws Exception {
    }

    @Override
    public LLMSavedModelInfo runFineTuning() throws Exception {
        // The cast throws ClassCastException if llmRef resolves to a client whose connection is
        // not a local Hugging Face connection.
        var hfConnection = (HuggingFaceLocalConnection) getLLMClient().getConnection();

        // The env name may be blank, in which case the log lines below report "built-in".
        var envName = hfConnection.params.getCodeEnvName(HuggingFaceLocalConnection.Platform.CUDA);

        // Runs before any model download or process launch.
        codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, envName);

        // Stays null unless the connection uses the model cache and a Hugging Face id is present;
        // null leaves the key out of the payload and passes an empty positional argument.
        String baseModelInCache = null;
        if (hfConnection.params.useDSSModelCache) {
            if (inputHuggingfaceModelId.isEmpty()) {
                logger.debug("DSS model cache can't be used to fine-tune already fine-tuned models");
            } else {
                LLMStructuredRef.decodeId(originalLLMId);

                baseModelInCache = inputHuggingfaceModelId.get();

                IModelCacheDownloadService modelCacheService = SpringUtils.getBean(IModelCacheDownloadService.class);
                // Makes sure the base model is in the cache, under the connection's name, before
                // training starts, so the training process can load it from the cache.
                modelCacheService.downloadModelIfNeeded_Check(baseModelInCache, authCtx, hfConnection.name);
                logger.info("Fine-tuning will use the base model from DSS model cache at " + modelCacheService.getLocalModelPath(baseModelInCache));
            }
        }

        // Must come before reading apiKey so that the token is in usable form.
        hfConnection.ensureDecrypted(authCtx);
        String hfToken = hfConnection.params.apiKey;

        Map<String, String> envVariables;
        // A blank or null token gives an empty map, so no HF_TOKEN variable is set; Map.of would
        // reject a null value.
        if (!StringUtils.isBlank(hfToken)) {
            envVariables = Map.of("HF_TOKEN", hfToken);
        } else {
            envVariables = Collections.emptyMap();
        }

        LLMSavedModelInfo llmSmi = new LLMSavedModelInfo();
        llmSmi.llmType = LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER;
        // Maps the hyperparameter enum to the connection enum by name; valueOf throws
        // IllegalArgumentException if the name does not exist there. This value is replaced after
        // training with the one from llm_info.json.
        llmSmi.quantizationMode = HuggingFaceLocalConnection.HuggingFaceLocalConnectionParams.QuantizationMode.valueOf(desc.hyperparameters.localHuggingFace.quantization.toString());
        llmSmi.handlesSystemMessage = true;
        llmSmi.originalLLMId = originalLLMId;
        llmSmi.originalLLMIsUnreferenced = originalLLMIsUnreferenced;
        llmSmi.huggingFaceHandlingMode = handlingMode;

        CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
        llmSmi.codeEnv = codeEnvRef;

        logger.info("Run training in code env " + StringUtils.defaultIfBlank(envName, "built-in") + " (set at deploy-time)");

        // additionalLogsDir is passed only to Kubernetes runs, while mainLogFile goes to both
        // container types.
        File additionalLogsDir = FlowJobUtils.getJobMadeDir("training-recipe", "additional-logs");
        File mainLogFile = FlowJobUtils.getJobTouchedFile("training-recipe", "python.log");
        // Holds the same inputs as the local-run arguments, keyed by name; optional values that
        // are absent are left out instead of sent empty.
        JsonObject payload = new JsonObject();
        payload.addProperty("inputDatasetName", inputDatasetName);
        if (validationDatasetName.isPresent()) {
            payload.addProperty("validationDatasetName", validationDatasetName.get());
        }
        if (inputHuggingfaceModelId.isPresent()) {
            payload.addProperty("inputLlmHfId", inputHuggingfaceModelId.get());
        }
        if (inputSavedmodelAdaptFmi.isPresent()) {
            payload.addProperty("inputSavedModelFolderContext", inputSavedmodelAdaptFmi.get().getModelFolder().getAbsolutePath());
        }
        if (baseModelInCache != null) {
            payload.addProperty("baseModelInCache", baseModelInCache);
        }

        logger.info("Run recipe in code env " + StringUtils.defaultIfBlank(envName, "built-in"));

        // try-with-resources deletes the temp folder only after the process has returned, so
        // desc.json stays available for the whole run.
        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("fine-tuning-recipe", "pyrun")) {
            JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));

            // The output folder and its parent are writable. Readable paths are these two plus the
            // temp folder and, when adapting a saved model, that model's folder.
            List<String> writablePaths = Arrays.asList(outModelFolder.getAbsolutePath(), outModelFolder.getParentFile().getAbsolutePath());
            List<String> readablePaths = new ArrayList<>(writablePaths);
            readablePaths.addAll(Arrays.asList(outputTmpDir.getAbsolutePath()));

            if (inputSavedmodelAdaptFmi.isPresent()) {
                // Grants filesystem read access on the input model folder for the acting user
                // before the process needs to read it.
                FilesystemACLUtils.grantFSReadACLs(authCtx, projectKey, inputSavedmodelAdaptFmi.get().getFolderEnsuringSecurity());
                readablePaths.addAll(Arrays.asList(inputSavedmodelAdaptFmi.get().getModelFolder().getAbsolutePath()));
            }

            // A null container config means the module runs as a local process.
            if (containerConfig == null) {
                activity.setStatusMessage("Executing Python script");

                // The order of the arguments is positional, and missing optional values become
                // empty strings so that later positions do not shift. For example, with no
                // validation dataset the fourth argument is "" and the Hugging Face id stays
                // fifth.
                String[] arguments = new String[]{
                        outModelFolder.getAbsolutePath(),
                        inputDatasetName,
                        new File(outputTmpDir, "desc.json").getAbsolutePath(),
                        validationDatasetName.isPresent() ? validationDatasetName.get() : "",
                        inputHuggingfaceModelId.isPresent() ? inputHuggingfaceModelId.get() : "",
                        inputSavedmodelAdaptFmi.isPresent() ? inputSavedmodelAdaptFmi.get().getModelFolder().getAbsolutePath() : "",
                        baseModelInCache != null ? baseModelInCache : ""
                };

                executeModule(envName, outputTmpDir, "daltetra.huggingface.fine_tuning.fine_tuning_recipe", true, envVariables, arguments);
            } else {
                var buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);

                switch (containerConfig.type) {
                    case DOCKER:
                        executeDockerCodeRecipe(codeEnvRef, containerConfig, buildConfig, outModelFolder,
                                mainLogFile, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_FINE_TUNING_LLM,
                                payload.toString(), envVariables, readablePaths, writablePaths);
                        break;
                    case KUBERNETES:
                        executeKubernetesCodeRecipe(codeEnvRef, containerConfig, buildConfig, outModelFolder,
                                mainLogFile, additionalLogsDir, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_FINE_TUNING_LLM,
                                payload.toString(), envVariables, readablePaths, writablePaths, new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                                    // An out-of-memory kill of the pod is reported with the ML
                                    // training Kubernetes OOM code.
                                    @Override public InfoMessage.MessageCode codeForOOMKilled() { return RecipeCodes.ERR_RECIPE_ML_TRAINING_K8S_OOM; }
                                });
                        break;
                    default:
                        // Container types other than Docker and Kubernetes are rejected.
                        throw new UnsupportedOperationException("Unknown execution container: " + containerConfig.type);
                }
            }
        }

        // This must run after training, because the Python process writes llm_info.json into the
        // model folder; its values override the quantization mode set earlier.
        LLMSavedModelInfo localLLMInfo = this.fmi.parseModelFile("llm_info.json", LLMSavedModelInfo.class);
        llmSmi.quantizationMode = localLLMInfo.quantizationMode;
        llmSmi.checkpointMode = localLLMInfo.checkpointMode;
        llmSmi.loraRank = localLLMInfo.loraRank;
        llmSmi.loraAlpha = localLLMInfo.loraAlpha;
        llmSmi.loraDropout = localLLMInfo.loraDropout;
        llmSmi.useRsLora = localLLMInfo.useRsLora;
        llmSmi.neftuneNoiseAlpha = localLLMInfo.neftuneNoiseAlpha;
        llmSmi.initialLearningRate = localLLMInfo.initialLearningRate;
        llmSmi.nbEpochs = localLLMInfo.nbEpochs;
        llmSmi.batchSize = localLLMInfo.batchSize;
        llmSmi.totalSteps = localLLMInfo.totalSteps;

        return llmSmi;
    }

    @Override
    public LLMClient getLLMClient() throws Exception {
        // Builds the client from llmRef on each call, using projectKey from the superclass.
        return LLMClientFactory.get(authCtx, projectKey, llmRef);
    }

    @Override
    public void run() throws Exception {
    }

    @Override
    public void cancelFineTuning() throws IOException {
        // Only calls the superclass abort hook; this method itself stops no process.
        notifyBeforeAborting();
    }
}
