/*
 * Connects the generic fine-tuning flow to an OpenAIClient. The fine-tuning operation, the chat
 * flag and the base model are all read from that client. After a job, the saved model is tagged as
 * an OpenAI fine-tuned model before the shared enrichment runs.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.openai.api.OpenAIFineTuningOperation;
import com.google.gson.JsonObject;

public class OpenAIFineTuningClient extends GenericOpenAIFineTuningClient {

    /**
     * Maps three short base model ids to pinned versioned ids; any other id, including one already
     * versioned, is returned unchanged.
     */
    private String getBaseModelVersionId(String baseModelId) {
        switch (baseModelId) {
            case "gpt-4o-mini":
                return "gpt-4o-mini-2024-07-18";
            case "gpt-4.1-mini":
                return "gpt-4.1-mini-2025-04-14";
            case "gpt-4.1-nano":
                return "gpt-4.1-nano-2025-04-14";
            default:
                return baseModelId;
        }
    }

    OpenAIFineTuningClient(OpenAIClient llmClient) {
        super(llmClient);
    }

    /**
     * The cast relies on the constructor, which only accepts an OpenAIClient.
     */
    private OpenAIClient getLLMClient() {
        return (OpenAIClient) llmClient;
    }

    @Override
    protected OpenAIFineTuningOperation getFineTuningOperation() {
        return getLLMClient().getFineTuningOperation();
    }

    @Override
    public boolean isChatModel() {
        return getLLMClient().getModel().isChatModel();
    }

    @Override
    public String getBaseModel() {
        return getBaseModelVersionId(getLLMClient().getModel().getProviderId());
    }

    @Override
    public void enrichSavedModelPostFinetuning(String jobId, EnrichedLLMStructuredRef enrichedLLMRef, JsonObject fineTuningResponse,
                                               LLMSavedModelInfo llmSmi, FullModelId fmi) throws Exception {
        // Set before delegating, so the shared enrichment works on a record that is already
        // tagged.
        llmSmi.llmType = LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_OPENAI;
        enrichSavedModel(jobId, enrichedLLMRef, fineTuningResponse, llmSmi, fmi);
    }

}
