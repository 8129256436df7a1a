/*
 * Builds a summary of a saved LLM model from its FullModelId. The id string, train info and user
 * metadata are always filled, with new default instances used when train info or user metadata is
 * absent. Only when the training state is DONE does it read the saved-model info, the optional
 * stepwise metrics file and the deployment file, parsing both files as JSON. It then checks the
 * LLM type and throws IllegalArgumentException for the provider types and the agent type named in
 * the switch.
 */
package com.daltetra.dip.analysis.model.llm;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeployment;
import com.daltetra.dip.analysis.ml.llm.LLMStepwiseTrainingMetrics;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;

import java.io.IOException;

public class LLMModelDetails {
    public String fullModelId;
    public LLMSavedModelInfo llmSMInfo;
    public ModelTrainInfo trainInfo;
    public LLMStepwiseTrainingMetrics llmStepwiseTrainingMetrics;
    public ModelUserMeta userMeta;
    public LLMSavedModelVersionDeployment deployment;
    /**
     * fromFullModelId assigns neither sessionId nor sessionDate, so they stay null and 0 unless
     * set afterwards.
     */
    public String sessionId;
    public long sessionDate;

    /**
     * withStepwiseMetrics is unboxed only when training is DONE, so it must be non-null in that
     * case; the IOException comes from the JSON file parsing.
     */
    public static LLMModelDetails fromFullModelId(FullModelId id, Boolean withStepwiseMetrics) throws IOException {
        LLMModelDetails modelDetails = new LLMModelDetails();
        modelDetails.fullModelId = id.toString();
        modelDetails.trainInfo = id.getTrainModelInfo().orElseGet(ModelTrainInfo::new);
        modelDetails.userMeta = id.getUserMetaOpt().orElseGet(ModelUserMeta::new);
        if(modelDetails.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE) {
            LLMSavedModelInfo info = id.getLlmSavedModelInfo();
            if(withStepwiseMetrics) {
                // When stepwise metrics are not requested, this field is never touched and stays
                // null, the same as when the file is missing.
                if (id.getLLMStepwiseTrainingMetricsFile().exists()) {
                    modelDetails.llmStepwiseTrainingMetrics = FullModelId.parseJsonFile(id.getLLMStepwiseTrainingMetricsFile(), LLMStepwiseTrainingMetrics.class);
                } else {
                    modelDetails.llmStepwiseTrainingMetrics = null;
                }
            }
            // A missing deployment file leaves deployment null.
            if(id.getLLMDeploymentFile().exists()) {
                modelDetails.deployment = FullModelId.parseJsonFile(id.getLLMDeploymentFile(), LLMSavedModelVersionDeployment.class);
            }
            modelDetails.llmSMInfo = info;
            // Any LLM type not named in the switch falls through, and the details are returned as
            // built.
            switch(modelDetails.llmSMInfo.llmType) {
                case ANTHROPIC:
                case AZURE_OPENAI_MODEL:
                case AZURE_OPENAI_DEPLOYMENT:
                case AZURE_AI_FOUNDRY_DEPLOYMENT:
                case COHERE:
                case HUGGINGFACE_TRANSFORMER_LOCAL:
                case OPENAI:
                case NVIDIA_NIM:
                case MISTRALAI:
                case VERTEX:
                case BEDROCK:
                case DATABRICKS:
                case SAGEMAKER_GENERICLLM:
                    throw new IllegalArgumentException("This foundational LLM cannot be in a generic saved model");
                case SAVED_MODEL_AGENT:
                    throw new IllegalArgumentException("Unexpected branch for Agent");
            }
        }
        return modelDetails;
    }
}
