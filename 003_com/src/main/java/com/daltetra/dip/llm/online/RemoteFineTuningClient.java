/*
 * Describes what a provider-specific client must offer to run fine-tuning remotely: check and
 * upload training and validation files, start a job, wait for it, fetch it, cancel it, and delete
 * files or the fine-tuned model. RemoteFineTuningRunner calls these in that order and uses the
 * URIs returned by uploadFile for startFineTuning and deleteFile. The nested exceptions take a
 * status string as their message.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Optional;

public interface RemoteFineTuningClient {
    /**
     * The default accepts any file; a provider can override it to reject a bad file before it is
     * uploaded.
     */
    public default void assertTrainingFileIsValid(File path) throws Exception {}
    /**
     * The flag tells a training upload from a validation upload; the returned URI is the handle
     * later passed to startFineTuning and deleteFile.
     */
    public String uploadFile(File path, String runId, boolean training) throws Exception;
    public void deleteFile(String fileUri) throws Exception;

    /** Default row format for prompt / completion models; the system message is ignored */
    public default DatasetRowJsonifier getJsonifyForPromptModelFunction() {
        // Each row becomes an object with exactly two string properties, written by the runner as
        // one JSONL line.
        return (prompt, completion, systemMessage) -> {
            JsonObject res = new JsonObject();
            res.addProperty("prompt", prompt);
            res.addProperty("completion", completion);
            return res;
        };
    }
    public DatasetRowJsonifier getJsonifyFunction();
    public String getBaseModel();
    /**
     * The validation URI is empty when no validation dataset was given; the runner passes
     * useDefaults from the same hyperparameters object.
     */
    public String startFineTuning(
            String baseModel,
            String trainingFileUri,
            Optional<String> validationFileUri,
            String runId,
            FineTuningRecipePayloadParams.FineTuningHyperparameters hyperparameters,
            boolean useDefaults
    ) throws Exception;
    public JsonObject getJob(String jobId) throws Exception;
    public void cancelJob(String jobId) throws Exception;
    /**
     * The runner treats any exception from this call as an unsuccessful job and deletes the
     * uploaded files.
     */
    public void waitForJobCompletion(String jobId) throws Exception;
    public void enrichSavedModelPostFinetuning(
            String jobId,
            EnrichedLLMStructuredRef enrichedRef,
            JsonObject remoteJob,
            LLMSavedModelInfo savedModelInfo,
            FullModelId outputFMI
    ) throws Exception;
    public boolean isChatModel();
    public void deleteFinetunedModel(String modelId, String projectKey) throws Exception;

    /**
     * The status string passed in becomes the exception message.
     */
    static class FinetuningFailedException extends Exception {
        private static final long serialVersionUID = 1L;

        public FinetuningFailedException(String status) {
            super(status);
        }
    }

    static class FinetuningCanceledException extends Exception {
        private static final long serialVersionUID = 1L;

        public FinetuningCanceledException(String status) {
            super(status);
        }
    }
}
