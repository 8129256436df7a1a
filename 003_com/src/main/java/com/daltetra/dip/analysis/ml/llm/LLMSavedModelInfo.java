/*
 * Holds the stored description of an LLM saved model version: its LLM type, datasets and column
 * mapping, the original and input LLM ids, connection, and remote fine-tuning job and model ids.
 * It also holds the fine-tuning hyperparameters. Its two methods support moving a project between
 * instances by rewriting or collecting the LLM ids it references.
 */
package com.daltetra.dip.analysis.ml.llm;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class LLMSavedModelInfo {
    public LLMStructuredRef.LLMType llmType;
    public String trainingDataset;
    public String validationDataset;
    public String promptColumn;
    public String completionColumn;
    public String userMessageColumn;
    public String assistantMessageColumn;
    public String systemMessageColumn;
    public String staticSystemMessage;
    public String originalLLMId;
    public Boolean originalLLMIsUnreferenced;
    public String inputLLMId;
    public String inputLLMName;
    public String connection;
    public Boolean handlesSystemMessage;
    public Integer embeddingSize;
    public Integer maxTokensLimit;
    /**
     * Read together with remoteJobId when a version is deleted; both must be set for the remote
     * fine-tuned model to be removed.
     */
    public String remoteModelId;
    public String remoteJobId;
    public String remoteModelName;
    public String remoteJobName;

    public HuggingFaceLocalConnection.HuggingFaceHandlingMode huggingFaceHandlingMode;
    public Integer loraRank;
    public Integer loraAlpha;
    public Double loraDropout;
    public Boolean useRsLora;
    public Double neftuneNoiseAlpha;
    public Double initialLearningRate;

    public HuggingFaceLocalConnection.HuggingFaceLocalConnectionParams.QuantizationMode quantizationMode;
    public FineTuningRecipePayloadParams.FineTuningHyperparameters.LocalHuggingFaceHyperparameters.CheckpointMode checkpointMode;
    public CodeEnvModel.UsedCodeEnvRef codeEnv;
    public boolean wasFinetunedUsingPythonRecipe;
    public Integer totalSteps;
    public Integer batchSize;
    public Integer nbEpochs;
    public Float learningRateMultiplier;

    /**
     * Each LLM id is rewritten only when LLMRemappingUtils finds a replacement for it. The
     * connection is swapped by a direct lookup on its name. The returned flag reflects only the
     * two LLM id changes, not the connection swap.
     */
    public boolean remapConnections(Map<String, String> replacements) {
        boolean remappedConnections = false;

        Optional<String> newOriginalLlmId = LLMRemappingUtils.getNewLLMId(this.originalLLMId, replacements);
        if (newOriginalLlmId.isPresent()) {
        	this.originalLLMId = newOriginalLlmId.get();
        	remappedConnections = true;
        }

        Optional<String> newInputLlmId = LLMRemappingUtils.getNewLLMId(this.inputLLMId, replacements);
        if (newInputLlmId.isPresent()) {
        	this.inputLLMId = newInputLlmId.get();
        	remappedConnections = true;
        }

        if (replacements.containsKey(connection)) {
            this.connection = replacements.get(connection);
        }

        return remappedConnections;
    }

    /**
     * Collects the original and input LLM ids through registerLLMId, which decides whether each id
     * is added; when both ids are equal the set holds a single entry.
     */
    public Set<String> getUsedLLMIds() {
        Set<String> llmIds = new HashSet<>();
        LLMRemappingUtils.registerLLMId(originalLLMId, llmIds);
        LLMRemappingUtils.registerLLMId(inputLLMId, llmIds);
        return llmIds;
    }
}
