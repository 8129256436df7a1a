/*
 * Links the generic OpenAI fine-tuning flow to an Azure OpenAI client by reading the fine-tuning
 * operation, chat flag and base model id from the wrapped AzureOpenAIClient. After a job
 * completes, it tags the saved model as an Azure OpenAI fine-tune before passing on to the shared
 * enrichment.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.openai.GenericOpenAIFineTuningClient;
import com.daltetra.dip.llm.online.openai.api.OpenAIFineTuningOperation;
import com.google.gson.JsonObject;

public class AzureOpenAIFineTuningClient extends GenericOpenAIFineTuningClient {
    /**
     * Package-private, so it is built through AzureOpenAIClient.newFineTuningClient.
     */
    AzureOpenAIFineTuningClient(AzureOpenAIClient llmClient) {
       super(llmClient);
    }

    /**
     * The cast matches the only constructor, which takes an AzureOpenAIClient and passes it to
     * super.
     */
    private AzureOpenAIClient getLLMClient() {
        return (AzureOpenAIClient) llmClient;
    }

    @Override
    protected OpenAIFineTuningOperation getFineTuningOperation() {
        return getLLMClient().getFineTuningOperation();
    }

    @Override
    public boolean isChatModel() {
        return getLLMClient().isChatModel();
    }

    @Override
    public String getBaseModel() {
        return getLLMClient().getModel().getId();
    }

    @Override
    public void enrichSavedModelPostFinetuning(String jobId, EnrichedLLMStructuredRef enrichedLLMRef, JsonObject fineTuningResponse, LLMSavedModelInfo llmSmi, FullModelId fmi) throws Exception {
        // The LLM type is set before calling enrichSavedModel, so the shared enrichment already
        // sees the Azure fine-tuned type.
        llmSmi.llmType = LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_AZURE_OPENAI;
        enrichSavedModel(jobId, enrichedLLMRef, fineTuningResponse, llmSmi, fmi);
    }
}
