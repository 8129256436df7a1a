/*
 * Adapts a generic OpenAI fine-tuning client to Azure OpenAI by routing the raw client, the
 * chat-model check and the base model id through the wrapped Azure client that the constructor
 * hands to the superclass. After a fine-tuning job, it tags the saved model info as an Azure
 * fine-tuned model and copies the fine-tuned model name and hyperparameters from the job response.
 * It then fills stepwise training metrics for the job and writes them as pretty JSON to the
 * model's metrics file.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.llm.LLMStepwiseTrainingMetrics;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.savedmodels.SavedModelVersionDeploymentCRUDService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import org.springframework.beans.factory.annotation.Autowired;

public class AzureOpenAIFineTuningClient extends GenericOpenAIFineTuningClient {

    @Autowired
    private SavedModelVersionDeploymentCRUDService smvDeploymentCRUDService;

    AzureOpenAIFineTuningClient(AzureOpenAIClient llmClient) {
        super(llmClient);
    }

    /**
     * The cast holds because the only constructor here takes an AzureOpenAIClient.
     */
    private AzureOpenAIClient getLLMClient() {
        return (AzureOpenAIClient) llmClient;
    }

    @Override
    protected RawOpenAIClient getRawClient() {
        return getLLMClient().getRaw();
    }

    @Override
    public boolean isChatModel() {
        return getLLMClient().isChatModel();
    }

    @Override
    public String getBaseModel() {
        // We want the Azure OpenAI model id, not the deployment id
        return getLLMClient().getModel().getId();
    }

    @Override
    public void enrichSavedModelPostFinetuning(
            String jobId,
            EnrichedLLMStructuredRef enrichedLLMRef,
            JsonObject fineTuningResponse,
            LLMSavedModelInfo llmSmi,
            FullModelId fmi) throws Exception {

        // Custom llm ref type
        llmSmi.llmType = LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_AZURE_OPENAI;

        // The response must contain "fine_tuned_model" and "hyperparameters"; Gson returns null
        // for a missing key, so the chained getter then throws NullPointerException.
        llmSmi.remoteModelId = fineTuningResponse.get("fine_tuned_model").getAsString();
        JsonObject hyperparameters = fineTuningResponse.get("hyperparameters").getAsJsonObject();

        LLMStepwiseTrainingMetrics llmStepwiseTrainingMetrics = new LLMStepwiseTrainingMetrics();
        llmSmi.nbEpochs = hyperparameters.get("n_epochs").getAsInt();
        llmSmi.batchSize = hyperparameters.get("batch_size").getAsInt();
        llmSmi.learningRateMultiplier = hyperparameters.get("learning_rate_multiplier").getAsFloat();
        // The metrics object must be filled here before it is written below, otherwise the file
        // would hold an empty object.
        getRawClient().fillLLMStepwiseTrainingMetrics(jobId, llmStepwiseTrainingMetrics, llmSmi);
        JSON.prettyToFile(llmStepwiseTrainingMetrics, fmi.getLLMStepwiseTrainingMetricsFile());
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.azure-openai");

}
