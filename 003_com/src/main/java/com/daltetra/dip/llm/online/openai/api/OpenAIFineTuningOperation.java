/*
 * Drives a remote fine-tuning workflow over a RawLLMTransport: uploading training files, starting
 * a job, reading its event stream for per-step metrics, choosing a checkpoint, cancelling, and
 * deleting files and the resulting models. Every request goes through the one transport given at
 * construction. The calls chain through ids: uploadFile returns the file id that fineTuneStart
 * needs, and fineTuneStart returns the job id the other job methods take. A non-null apiVersion
 * adds an api-version query parameter to each request. It also switches model deletion to the
 * Azure OpenAI form, which deletes the job instead of the model.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.llm.LLMStepwiseTrainingMetrics;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class OpenAIFineTuningOperation {

    private final RawLLMTransport transport;
    /**
     * Null means no api-version parameter on any request, and it also marks the connection as
     * non-Azure for deletion.
     */
    private final @Nullable String apiVersion;
    /**
     * Sent as trainingType in the start request only when set.
     */
    private final @Nullable String trainingType;

    public OpenAIFineTuningOperation(RawLLMTransport transport) {
        this(transport, null, null);
    }

    public OpenAIFineTuningOperation(RawLLMTransport transport, @Nullable String apiVersion, @Nullable String trainingType) {
        this.transport = transport;
        this.apiVersion = apiVersion;
        this.trainingType = trainingType;
    }

    /**
     * Upload a file, return its id if successful
     */
    public String uploadFile(File f, String filename, String purpose) throws IOException {
        String endpoint = withApiVersion("/files");

        JsonObject uploadResp = transport.postMultipart(endpoint, JsonObject.class, f, filename, "purpose", purpose);
        logger.info("raw upload response: " + JSON.log(uploadResp));
        // Throws if the reply lacks an id, since Gson's get returns null for an absent member.
        return uploadResp.get("id").getAsString();
    }

    public void deleteFile(String fileId) throws IOException {
        String endpoint = "/files/" + fileId;

        // Here the api version goes as a query parameter pair rather than being appended to the
        // path.
        JsonObject deleteResp = transport.delete(endpoint, JsonObject.class, apiVersionQueryParams());
        logger.info("raw delete response: " + JSON.log(deleteResp));
    }

    /**
     * Check the status of a file given its id
     */
    public String getFileStatus(String fileId) throws IOException {
        String endpoint = withApiVersion("/files/" + fileId);

        JsonObject response = transport.get(endpoint, JsonObject.class);
        return response.get("status").getAsString();
    }

    public String fineTuneStart(String trainingFileId, Optional<String> validationFileId, String model, FineTuningRecipePayloadParams.FineTuningHyperparameters hyperparameters, boolean useDefaults) throws IOException {
        String endpoint = withApiVersion("/fine_tuning/jobs");

        JF.ObjectBuilder hyperparametersObj = JF.obj();

        // With useDefaults the hyperparameters object is sent empty. Otherwise only non-null
        // values are added, each as a string from toString, so an epoch count of 4 is sent as "4".
        if (!useDefaults) {
            if (hyperparameters.nbEpochs != null) hyperparametersObj.with("n_epochs", hyperparameters.nbEpochs.toString());
            if (hyperparameters.remoteHyperparameters.batchSize != null) hyperparametersObj.with("batch_size", hyperparameters.remoteHyperparameters.batchSize.toString());
            if (hyperparameters.remoteHyperparameters.learningRateMultiplier != null) hyperparametersObj.with("learning_rate_multiplier", hyperparameters.remoteHyperparameters.learningRateMultiplier.toString());
        }

        JF.ObjectBuilder ob = JF.obj()
                .with("training_file", trainingFileId)
                .with("validation_file", validationFileId.orElse(null))
                .with("model", model)
                .with("hyperparameters", hyperparametersObj.get());
        if (trainingType != null) {
            ob.with("trainingType", trainingType);
        }

        logger.info("Raw fine tune query: " + JSON.log(ob.get()));

        JsonObject ftResp = transport.post(endpoint, JsonObject.class, ob.get());
        logger.info("raw upload response: " + JSON.log(ftResp));
        return ftResp.get("id").getAsString();
    }

    /**
     * Query parameters are built as alternating key and value entries. after is the id of the last
     * event already read.
     */
    private JsonObject getJobEvents(String id, Optional<String> after) throws IOException{
        List<String> queryParts = new LinkedList<>();
        if (after.isPresent()) {
            queryParts.add("after");
            queryParts.add(after.get());
        }
        if (apiVersion != null) {
            queryParts.add("api-version");
            queryParts.add(apiVersion);
        }

        String endpoint = "fine_tuning/jobs/" + id + "/events";

        JsonObject ftGetResp = transport.get(endpoint, JsonObject.class, queryParts.toArray());
        return ftGetResp;
    }

    /**
     * Pages through the job's events until has_more is false and collects metrics events keyed by
     * step, so a later event for the same step replaces the earlier one. totalSteps keeps the
     * largest total_steps seen and stays 0 if no event reports it. Both outputs are written only
     * after the last page, so an exception partway through leaves them unchanged.
     */
    public void fillLLMStepwiseTrainingMetrics(String id, LLMStepwiseTrainingMetrics llmStepwiseTrainingMetrics, LLMSavedModelInfo llmSmi) throws IOException {
        boolean    hasMore = true;
        int totalSteps = 0;
        Optional<String> after = Optional.empty();

        Map<Integer, LLMStepwiseTrainingMetrics.FineTuningJobMetric> metrics = new HashMap<>();

        JsonObject currentResponse;

        while (hasMore) {
            currentResponse = getJobEvents(id, after);
            JsonArray data = currentResponse.get("data").getAsJsonArray();
            for (JsonElement el: data) {
                // The paging cursor is the id of the last event seen, whatever its type.
                after = Optional.of(el.getAsJsonObject().get("id").getAsString());
                if (el.getAsJsonObject().get("type").getAsString().equals("metrics")) {
                    JsonObject metricJsonObject = el.getAsJsonObject().get("data").getAsJsonObject();

                    LLMStepwiseTrainingMetrics.FineTuningJobMetric metric = new LLMStepwiseTrainingMetrics.FineTuningJobMetric(
                        metricJsonObject.get("step").getAsInt(),
                        new LLMStepwiseTrainingMetrics.MetricValue(
                                LLMStepwiseTrainingMetrics.MetricType.TRAINING,
                                metricJsonObject.get("train_loss").getAsFloat()
                        )
                    );

                    // valid_loss and full_valid_loss are optional; step and train_loss are
                    // required, and a missing one throws.
                    if (metricJsonObject.has("valid_loss")) {
                        metric.setValidationMetric(metricJsonObject.get("valid_loss").getAsFloat(), Optional.empty());
                    }

                    if (metricJsonObject.has("full_valid_loss")) {
                        metric.setFullValidationMetric(metricJsonObject.get("full_valid_loss").getAsFloat(), Optional.empty());
                    }
                    metrics.put(metricJsonObject.get("step").getAsInt(), metric);

                    if (metricJsonObject.has("total_steps")) {
                        totalSteps = Math.max(metricJsonObject.get("total_steps").getAsInt(), totalSteps);
                    }
                }
            }
            // Read after each page, so an empty first page with has_more false ends the loop with
            // empty metrics.
            hasMore = currentResponse.get("has_more").getAsBoolean();
        }

        llmStepwiseTrainingMetrics.metrics = metrics;
        llmSmi.totalSteps = totalSteps;
    }

    /**
     * Returns the checkpoint model with the lowest train_loss, or finalModelId when there are no
     * checkpoints. The strict comparison keeps the earliest of equal losses: losses 0.5, 0.3, 0.3
     * select the second checkpoint.
     */
    public String getBestCheckpointModel(String jobId, String finalModelId) throws IOException {
        JsonObject checkpoints = getFineTuningCheckpoints(jobId);
        String bestModelId = finalModelId;
        float bestTrainLoss = Float.MAX_VALUE;

        JsonArray data = checkpoints.get("data").getAsJsonArray();
        for (JsonElement checkpoint: data) {
            JsonElement metrics = checkpoint.getAsJsonObject().get("metrics");
            float currentTrainLoss = metrics.getAsJsonObject().get("train_loss").getAsFloat();
            if (currentTrainLoss < bestTrainLoss) {
                bestTrainLoss = currentTrainLoss;
                bestModelId = checkpoint.getAsJsonObject().get("fine_tuned_model_checkpoint").getAsString();
            }
        }

        return bestModelId;
    }

    public JsonObject getFineTuningCheckpoints(String id) throws IOException {
        String endpoint = withApiVersion("/fine_tuning/jobs/" + id + "/checkpoints");

        JsonObject ftGetResp = transport.get(endpoint,JsonObject.class);

        logger.info("raw ftCheckpoints response: " + JSON.log(ftGetResp));
        return ftGetResp;
    }

    /**
     * Get the status of a fine tune job
     */
    public JsonObject fineTuneGet(String id) throws IOException {
        String endpoint = withApiVersion("/fine_tuning/jobs/" + id);

        JsonObject ftGetResp = transport.get(endpoint,JsonObject.class);

        logger.info("raw ftStatus response: " + JSON.log(ftGetResp));
        return ftGetResp;
    }

    /**
     * Stop a fine tune job
     */
    public JsonObject fineTuneCancel(String id) throws IOException {
        String endpoint = withApiVersion("/fine_tuning/jobs/" + id + "/cancel");

        JsonObject ftPostResp = transport.post(endpoint, JsonObject.class, JF.obj().get());

        logger.info("raw ft cancel response: " + JSON.log(ftPostResp));
        return ftPostResp;
    }

    public void deleteFinetunedModel(String modelId, String jobId) throws IOException {
        // Azure OpenAI deletes by job id and other providers delete by model id; both ids still
        // appear in the 404 warning.
        String endpoint = isAzureOpenAI() ? "/fine_tuning/jobs/" + jobId : "/models/" + modelId;

        try {
            JsonObject ftDeleteResp = transport.delete(endpoint, JsonObject.class, apiVersionQueryParams());
            logger.info("raw ft delete response: " + JSON.log(ftDeleteResp));
        } catch (ExternalJSONAPIClient.JSONAPIClientException e) {
            // A 404 is logged and swallowed, so deleting an absent model does not fail; any other
            // HTTP error is rethrown.
            if (e.httpCode != 404) {
                throw e;
            } else {
                logger.warn("Fine-tuned model " + modelId + " with job id " + jobId + " not found, ignoring");
            }
        }
    }

    private String withApiVersion(String endpoint) {
        // Appends the version as the whole query string, so callers must pass paths without a
        // query part of their own.
        return apiVersion == null ? endpoint : endpoint + "?api-version=" + apiVersion;
    }

    private Object[] apiVersionQueryParams() {
        // Alternating key and value entries, the same form getJobEvents builds; the array is empty
        // when no version is set.
        return apiVersion == null ? new Object[0] : new Object[] { "api-version", apiVersion };
    }

    private boolean isAzureOpenAI() {
        // The provider is inferred only from whether an api version was supplied.
        return this.apiVersion != null;
    }

    protected final static DKULogger logger = DKULogger.getLogger("dku.llm.openai.finetuning");
}
