/*
 * Runs a remote fine-tuning job through an OpenAIFineTuningOperation that a subclass supplies:
 * upload the training and validation files, start the job, poll until it ends, then record the
 * chosen model, its hyperparameters and its stepwise metrics. Each step fetches the operation
 * again through getFineTuningOperation. Uploads and job waits block the calling thread with fixed
 * sleeps. getJsonifyFunction turns dataset rows into chat-message JSON for chat models, and
 * otherwise hands back getJsonifyForPromptModelFunction.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.llm.LLMStepwiseTrainingMetrics;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.DatasetRowJsonifier;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.RemoteFineTuningClient;
import com.daltetra.dip.llm.online.openai.api.OpenAIFineTuningOperation;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

public abstract class GenericOpenAIFineTuningClient implements RemoteFineTuningClient {
    protected LLMClient llmClient;

    public GenericOpenAIFineTuningClient(LLMClient llmClient) {
        this.llmClient = llmClient;
    }

    /**
     * Fetched again for each step rather than stored in a field.
     */
    protected abstract OpenAIFineTuningOperation getFineTuningOperation();

    @Override
    public String uploadFile(File f, String runId, boolean isTrainingFile) throws Exception {
        String fileId = getFineTuningOperation().uploadFile(f, isTrainingFile ? "training.jsonl" : "validation.jsonl", "fine-tune");

        // Wait until the uploaded file has been processed
        while (Arrays.asList("uploaded", "pending").contains(getFileStatus(fileId))) {
            logger.info("File " + fileId + " is still being processed by OpenAI, retrying in 5 seconds");
            Thread.sleep(5 * 1000);
        }
        return fileId;
    }

    @Override
    public void deleteFile(String fileId) throws Exception {
        getFineTuningOperation().deleteFile(fileId);
    }

    private String getFileStatus(String fileId) throws IOException {
        return getFineTuningOperation().getFileStatus(fileId);
    }

    @Override
    public String startFineTuning(String baseModel, String trainingFileURI, Optional<String> validationFileURI, String runId,
                                FineTuningRecipePayloadParams.FineTuningHyperparameters hyperparameters, boolean useDefaults) throws Exception {
        return getFineTuningOperation().fineTuneStart(trainingFileURI, validationFileURI, baseModel, hyperparameters, useDefaults);
    }

    @Override
    public void waitForJobCompletion(String jobId) throws Exception {
        while (true){
            Thread.sleep(30 * 1000);
            JsonObject ftGetResp;
            try {
                ftGetResp = getFineTuningOperation().fineTuneGet(jobId);
                String ftJobStatus = ftGetResp.get("status").getAsString();
                logger.info("fine tune job status: " + ftJobStatus);
                if ("succeeded".equals(ftJobStatus)) {
                    logger.info("Done !");
                    break;
                } else if ("failed".equals(ftJobStatus)) {
                    throw new FinetuningFailedException("fine-tuning failed: " + ftGetResp.get("error").getAsJsonObject().get("message").getAsString());
                } else if ("cancelled".equals(ftJobStatus)) {
                    throw new FinetuningFailedException("fine-tuning cancelled.");
                }
            } catch (ExternalJSONAPIClient.JSONAPIClientException e){
                throw e;
            } catch (IOException e) {
                if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
                    logger.warn("Connection reset, retrying");
                }
            }
        }
    }

    @Override
    public JsonObject getJob(String jobId) throws Exception {
        return getFineTuningOperation().fineTuneGet(jobId);
    }

    @Override
    public void cancelJob(String jobId) throws Exception {
        // A null jobId makes cancelling a no-op.
        if (jobId != null) {
            getFineTuningOperation().fineTuneCancel(jobId);
        }
    }

    @Override
    public void deleteFinetunedModel(String modelId, String jobId) throws Exception {
        // Without a jobId the model is left in place, even if modelId is set.
        if (jobId != null) {
            getFineTuningOperation().deleteFinetunedModel(modelId, jobId);
        }
    }

    /**
     * Prefers the checkpoint that the operation reports as best and falls back to the job's
     * fine_tuned_model on any exception. It then copies n_epochs, batch_size and
     * learning_rate_multiplier into llmSmi, fills the stepwise metrics and writes them
     * pretty-printed to the model's metrics file. A missing hyperparameter key makes get return
     * null, so reading it throws.
     */
    protected void enrichSavedModel(String jobId, EnrichedLLMStructuredRef enrichedLLMRef, JsonObject fineTuningResponse, LLMSavedModelInfo llmSmi, FullModelId fmi) throws Exception {
        String finalModelId = fineTuningResponse.get("fine_tuned_model").getAsString();

        // get best checkpoint, default to last model version
        try {
            llmSmi.remoteModelId = getFineTuningOperation().getBestCheckpointModel(jobId, finalModelId);
            if (llmSmi.remoteModelId.equals(finalModelId)) {
                logger.info("There is no better checkpoint version, defaulting to the final model");
            } else {
                logger.info("Chose checkpoint model " + llmSmi.remoteModelId + " instead of final model " + finalModelId + " because it has a better train loss");
            }
        } catch (Exception e) { // safe guard
            llmSmi.remoteModelId = finalModelId;
            logger.warn("Failed to get a better checkpoint version, defaulting to the final model");
        }

        JsonObject hyperparameters = fineTuningResponse.get("hyperparameters").getAsJsonObject();

        LLMStepwiseTrainingMetrics llmStepwiseTrainingMetrics = new LLMStepwiseTrainingMetrics();

        llmSmi.nbEpochs = hyperparameters.get("n_epochs").getAsInt();
        llmSmi.batchSize = hyperparameters.get("batch_size").getAsInt();
        llmSmi.learningRateMultiplier = hyperparameters.get("learning_rate_multiplier").getAsFloat();

        getFineTuningOperation().fillLLMStepwiseTrainingMetrics(jobId, llmStepwiseTrainingMetrics, llmSmi);

        JSON.prettyToFile(llmStepwiseTrainingMetrics, fmi.getLLMStepwiseTrainingMetricsFile());
    }

    private JsonObject createMessage(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    /**
     * For example, system "Be brief", prompt "Hi" and completion "Hello" give {"messages":[system
     * "Be brief", user "Hi", assistant "Hello"]}. When there is no system message, only the user
     * and assistant entries are written.
     */
    @Override
    public DatasetRowJsonifier getJsonifyFunction(){
        if (!isChatModel()) {
            return getJsonifyForPromptModelFunction();
        }

        return (prompt, completion, systemMessage) -> {
            JsonObject res = new JsonObject();
            JsonArray messagesArray = new JsonArray();
            res.add("messages", messagesArray);
            if (systemMessage.isPresent()) {
                messagesArray.add(createMessage("system", systemMessage.get()));
            }
            messagesArray.add(createMessage("user", prompt));
            messagesArray.add(createMessage("assistant", completion));

            return res;
        };
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.openai");

}
