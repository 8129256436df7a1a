/*
 * Runs model fine-tuning on Amazon Bedrock for the model held by the wrapped Bedrock client, with
 * S3 as the staging area for data and results. A training file is checked for length and uploaded
 * under a per-run key. The bucket is created on first use with a seven-day expiry rule.
 * startFineTuning then names the custom model and job from the run id and hands everything to the
 * raw Bedrock client, and waitForJobCompletion polls until the job ends.
 * enrichSavedModelPostFinetuning copies the finished job's details into the saved-model info and
 * reads the step-wise CSV metrics that the job wrote to S3, deleting each file after reading it.
 * getJsonifyFunction turns dataset rows into the JSON line format the selected model expects.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.llm.LLMStepwiseTrainingMetrics;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.DatasetRowJsonifier;
import com.daltetra.dip.llm.online.RemoteFineTuningClient;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.sync.RequestBody;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.sync.ResponseTransformer;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Uri;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.BucketLifecycleConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.CreateBucketConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.ExpirationStatus;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.GetBucketAclRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.GetObjectRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.LifecycleExpiration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.LifecycleRule;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.LifecycleRuleFilter;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.PutBucketLifecycleConfigurationRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.PutObjectRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.PutObjectResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.S3Exception;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class BedrockFineTuningClient implements RemoteFineTuningClient {
    /**
     * Every S3 call and raw Bedrock call goes through this client. It also supplies the model id
     * that decides the chat or prompt format and the message content shape.
     */
    BedrockClient llmClient;

    private static final String MODEL_NAME_PREFIX = "finetuned";
    /**
     * Shared key prefix for uploaded data and job output; it is also the prefix of the bucket's
     * expiry rule, so both folders are purged.
     */
    private static final String BUCKET_BASE_FOLDER = "daltetra-finetuning";
    private static final String BUCKET_TRAINING_FOLDER = BUCKET_BASE_FOLDER + "/training";
    private static final String BUCKET_OUTPUT_FOLDER = BUCKET_BASE_FOLDER + "/output";

    public BedrockFineTuningClient(BedrockClient bedrockClient) {
        this.llmClient = bedrockClient;
    }

    private RawBedrockClient getRawClient() {
        return llmClient.getRaw();
    }

    /**
     * Uses getBucketAcl as an existence probe: success means the bucket is reachable and nothing
     * is done. Only a 404 leads to creation. Any other S3 error is rethrown to the uploader.
     */
    private void createFineTuningBucketIfNotExist(S3Client s3client, String bucketName) throws S3Exception {
        try {
            GetBucketAclRequest getBucketRequest = GetBucketAclRequest.builder().bucket(bucketName).build();
            s3client.getBucketAcl(getBucketRequest);
        } catch (S3Exception e) {
            // A 301 is S3's redirect for a bucket that lives in another region, and AccessDenied
            // means someone else's bucket has the name; in both cases the bucket exists, so
            // creating it would fail.
            if (e.statusCode() == 301 || "AccessDenied".equals(e.awsErrorDetails().errorCode())) {
                // the bucket exists but is not accessible from here, nothing to do
                return;
            }
            else if (e.statusCode() == 404) {
                logger.debug("createFineTuningBucketIfNotExist: " + bucketName);

                // the bucket does not exist
                Region region = s3client.serviceClientConfiguration().region();
                // The new bucket goes in the same region as the S3 client, so later uploads
                // through this client reach it directly.
                CreateBucketRequest.Builder request =
                    CreateBucketRequest.builder().bucket(bucketName);
                request = withLocationConstraint(request, region);

                s3client.createBucket(request.build());

                // The lifecycle rule is set only on buckets created here; a bucket that already
                // exists keeps whatever rules it has. Objects under the base folder expire seven
                // days after creation.
                LifecycleRule rule = LifecycleRule.builder()
                        .id("ExpireAfterOneWeek")
                        .filter(LifecycleRuleFilter.builder().prefix(BUCKET_BASE_FOLDER).build())
                        .expiration(LifecycleExpiration.builder().days(7).build())
                        .status(ExpirationStatus.ENABLED)
                        .build();
                BucketLifecycleConfiguration lifecycleConfig = BucketLifecycleConfiguration.builder()
                        .rules(Collections.singletonList(rule))
                        .build();
                s3client.putBucketLifecycleConfiguration(PutBucketLifecycleConfigurationRequest.builder()
                        .bucket(bucketName)
                        .lifecycleConfiguration(lifecycleConfig)
                        .build());

            } else {
                throw e;
            }
        }
    }

    /**
     * S3 treats us-east-1 as the default location and does not accept it as an explicit
     * constraint, so the builder is returned unchanged for that region. Every other region is
     * written into the request by id.
     */
    private CreateBucketRequest.Builder withLocationConstraint(CreateBucketRequest.Builder r, Region region) {
        if (Region.US_EAST_1.equals(region)) {
            return r;
        } else {
            return r.createBucketConfiguration(CreateBucketConfiguration.builder()
                    .locationConstraint(region.id())
                    .build());
        }
    }

    /**
     * The listed provider ids are trained with the prompt/completion format. Any other id,
     * including one not known here, is treated as a chat model.
     */
    @Override
    public boolean isChatModel() {
        switch (llmClient.getModel().getProviderId()) {
            case "amazon.titan-text-lite-v1":
            case "amazon.titan-text-express-v1":
            case "meta.llama3-1-8b-instruct-v1:0":
            case "meta.llama3-1-70b-instruct-v1:0":
                return false;
        }
        return true;
    }

    /**
     * Claude 3 Haiku ids take message content as a plain string. All other models, including when
     * the id is null, take an array of objects with a text field. For example, "Hi" becomes
     * [{"text":"Hi"}].
     */
    private boolean requiresTextProperty() {
        String modelId = llmClient.getModel().getProviderId();
        if (modelId != null && modelId.startsWith("anthropic.claude-3-haiku")) {
            return false;
        }
        return true;
    }

    @Override
    public void assertTrainingFileIsValid(File f) throws Exception {
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            // limit(32) stops reading after 32 lines, so a large file is never scanned to the end.
            // An empty file counts as 0 and is rejected like any short one.
            long cappedCount = br.lines().limit(32L).count();
            if (cappedCount < 32L)
                throw new Exception(String.format("Training file %s is too short, it should be at least 32 lines long. Got %d",
                        f.getAbsolutePath(), cappedCount));
        }

    }

    @Override
    public String uploadFile(File f, String runId, boolean isTrainingFile) throws Exception {
        S3Client s3client = llmClient.getS3Client();
        String bucketName = getRawClient().getFineTuningBucketName();

        createFineTuningBucketIfNotExist(s3client, bucketName);

        // The key layout is daltetra-finetuning/training/<runId>/training.jsonl or
        // validation.jsonl, so uploading again with the same run id overwrites the object.
        String fileURI = "s3://" + bucketName + "/" + BUCKET_TRAINING_FOLDER + "/" + runId + "/" + (isTrainingFile ? "training.jsonl" : "validation.jsonl");
        // The URI is built as text and then parsed back by the SDK to get bucket and key. For
        // bucket "b" and run "r1", the key is daltetra-finetuning/training/r1/training.jsonl.
        S3Uri s3Uri = s3client.utilities().parseUri(URI.create(fileURI));

        logger.debug("uploadFile: " + fileURI);

        PutObjectRequest request = PutObjectRequest.builder()
                .bucket(s3Uri.bucket().orElseThrow())
                .key(s3Uri.key().orElseThrow())
                .build();
        PutObjectResponse response = s3client.putObject(request, RequestBody.fromFile(f));

        logger.debug("raw upload response: " + response);

        return fileURI;
    }

    @Override
    public void deleteFile(String fileURI) throws Exception {
        logger.debug("deleteFile: " + fileURI);

        S3Client s3client = llmClient.getS3Client();
        S3Uri s3Uri = s3client.utilities().parseUri(URI.create(fileURI));

        s3client.deleteObject(DeleteObjectRequest.builder()
                .bucket(s3Uri.bucket().orElseThrow())
                .key(s3Uri.key().orElseThrow())
                .build());
    }

    /**
     * Builds "finetuned-<base>-<runId>" within 63 characters. Two characters are reserved for the
     * dashes, and availableCharacters is clamped at zero.
     */
    private String getCustomModelName(String baseModel, String fineTuningRunID) {
        // For a six-character run id such as "abc123", 63 - 9 - 6 - 2 = 46 characters are left for
        // the base model part, giving a full name of at most 63.
        int availableCharacters = Math.max(0, 63 - MODEL_NAME_PREFIX.length() - fineTuningRunID.length() - 2);
        // The version suffix after the first colon is dropped, and every character outside
        // letters, digits, underscore and dash becomes an underscore.
        // "meta.llama3-1-8b-instruct-v1:0" becomes "meta_llama3-1-8b-instruct-v1", which fits in
        // 46 and yields "finetuned-meta_llama3-1-8b-instruct-v1-abc123".
        String baseModelSanitized = baseModel
                .split(":")[0]
                .replaceAll("[^0-9a-zA-Z_-]", "_");
        if (baseModelSanitized.length() > availableCharacters) {
            baseModelSanitized = baseModelSanitized.substring(0, availableCharacters);
        }
        return MODEL_NAME_PREFIX + "-" + baseModelSanitized + "-" + fineTuningRunID;
    }

    @Override
    public String startFineTuning(String baseModel, String trainingFileURI, Optional<String> remoteValidationFileURI, String runId, FineTuningRecipePayloadParams.FineTuningHyperparameters hyperparameters, boolean useDefaults) throws Exception {
        String customModelName = getCustomModelName(baseModel, runId);
        String jobName = "daltetra-finetuning-" + runId;
        // The output URI ends with a slash, so the job's output folder goes directly under
        // daltetra-finetuning/output/. processPostTrainObject appends the job folder name straight
        // onto the output URI it receives.
        String outputURI = "s3://" + getRawClient().getFineTuningBucketName() + "/" + BUCKET_OUTPUT_FOLDER + "/";
        return getRawClient().fineTuneStart(baseModel, customModelName, jobName, trainingFileURI, remoteValidationFileURI, outputURI, hyperparameters, useDefaults);
    }

    /**
     * Waits 5 seconds before the first poll, then polls every 30 seconds with no upper limit. It
     * returns only on Completed. Failed and Stopping or Stopped end it with an exception, and any
     * other status keeps it looping.
     */
    @Override
    public void waitForJobCompletion(String jobId) throws Exception {
        RawBedrockClient rawClient = getRawClient();
        Thread.sleep(5000);
        while (true) {
            try {
                JsonObject ftJob = rawClient.fineTuneGet(jobId);

                String ftJobStatus = ftJob.get("status").getAsString();
                logger.debug("fine-tuning job status: " + ftJobStatus);

                if (ftJobStatus.equals("Completed"))
                    return;
                else if (ftJobStatus.equals("Failed"))
                    throw new FinetuningFailedException("fine-tuning failed: " + ftJob.get("failureMessage").getAsString());
                else if (ftJobStatus.equals("Stopping") || ftJobStatus.equals("Stopped"))
                    throw new FinetuningCanceledException("fine-tuning canceled");
            } catch (ExternalJSONAPIClient.JSONAPIClientException e) {
                throw e;
            } catch (IOException e) {
                if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
                    logger.warn("Connection reset, retrying");
                }
            }

            Thread.sleep(30000);
        }
    }

    @Override
    public JsonObject getJob(String jobId) throws Exception {
        return getRawClient().fineTuneGet(jobId);
    }

    /**
     * The job name, output model ARN and output model name are required; getAsString fails if any
     * is missing. Each hyperparameter is copied only when the response contains it.
     */
    @Override
    public void enrichSavedModelPostFinetuning(String jobId, EnrichedLLMStructuredRef enrichedLLMRef, JsonObject fineTuningResponse, LLMSavedModelInfo llmSmi, FullModelId fmi) throws Exception {
        llmSmi.llmType = LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_BEDROCK;
        llmSmi.remoteJobName = fineTuningResponse.get("jobName").getAsString();
        llmSmi.remoteModelId = fineTuningResponse.get("outputModelArn").getAsString();
        llmSmi.remoteModelName = fineTuningResponse.get("outputModelName").getAsString();
        LLMStepwiseTrainingMetrics llmStepwiseTrainingMetrics = new LLMStepwiseTrainingMetrics();

        JsonObject hyperparameters = fineTuningResponse.getAsJsonObject("hyperParameters");
        if(hyperparameters.get("learningRate") != null) {
            // Bedrock's learningRate value is stored in the learningRateMultiplier field.
            llmSmi.learningRateMultiplier = hyperparameters.get("learningRate").getAsFloat();
        }
        if(hyperparameters.get("epochCount") != null) {
            llmSmi.nbEpochs = hyperparameters.get("epochCount").getAsInt();
        }
        if(hyperparameters.get("batchSize") != null) {
            llmSmi.batchSize = hyperparameters.get("batchSize").getAsInt();
        }

        // Metric failures are logged, not thrown, so the metrics file below is still written,
        // possibly with an empty or partial step map. Validation metrics are read only when the
        // saved model has a validation dataset.
        try {
            String s3OutputURI = fineTuningResponse.getAsJsonObject("outputDataConfig").get("s3Uri").getAsString();
            fillLLMTrainingMetrics(llmSmi.remoteJobId, s3OutputURI, llmStepwiseTrainingMetrics, llmSmi);
            if (llmSmi.validationDataset != null) {
                fillLLMValidationMetrics(llmSmi.remoteJobId, s3OutputURI, llmStepwiseTrainingMetrics);
            }
        } catch (Exception e) {
            logger.error(String.format("Error when filling metrics for job %s: %s", llmSmi.remoteModelId, e));
        }
        // Written after the try block so every successful enrichment leaves a metrics file, even
        // when downloading or parsing the CSV failed.
        JSON.prettyToFile(llmStepwiseTrainingMetrics, fmi.getLLMStepwiseTrainingMetricsFile());

    }

    /**
     * The same content shape is used for system text and for message content.
     */
    private JsonElement getContentForMessage(String content) {
        if (requiresTextProperty()) {
            JsonArray contentArray = new JsonArray();
            JsonObject contentObject = new JsonObject();
            contentObject.addProperty("text", content);
            contentArray.add(contentObject);
            return contentArray;
        } else {
            return new JsonPrimitive(content);
        }
    }

    private JsonObject createMessage(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.add("content", getContentForMessage(content));
        return message;
    }

    /**
     * Prompt-style models get the prompt-model jsonifier. Chat models get one object per row.
     */
    @Override
    public DatasetRowJsonifier getJsonifyFunction() {
        if (!isChatModel())
            return getJsonifyForPromptModelFunction();

        /* Bedrock conversation format for chat models */
        return (prompt, completion, systemMessage) -> {
            JsonObject res = new JsonObject();
            JsonArray messagesArray = new JsonArray();
            systemMessage.ifPresent((s) -> res.add("system", getContentForMessage(s)));
            res.add("messages", messagesArray);
            messagesArray.add(createMessage("user", prompt));
            messagesArray.add(createMessage("assistant", completion));
            res.addProperty("schemaVersion", "bedrock-conversation-2024");
            return res;
        };
    }

    /**
     * Matches headers case-insensitively and returns the first hit. An absent column yields empty,
     * and callers calling get() on it throw, which their catch turns into a skipped line.
     */
    private Optional<Integer> findIdx(String[] headers, String value) {
        for (int idx = 0; idx < headers.length; idx++) {
            if (headers[idx].equalsIgnoreCase(value)) {
                return Optional.of(idx);
            }
        }
        return Optional.empty();
    }

    /**
     * Downloads one CSV that the job wrote under its output URI, feeds each data line to the
     * processor, then deletes the object from S3.
     */
    private void processPostTrainObject(String jobARN, String s3outputURI, String fileName,
                                        LLMStepwiseTrainingMetrics llmStepwiseTrainingMetrics, Processor processor) throws Exception {
        // Only the part after the last slash of the job ARN names the job folder. For an ARN
        // ending in "/abc", the artifact URI is <output>model-customization-job-abc<fileName>.
        String remoteJobShortId = jobARN.substring(jobARN.lastIndexOf('/') + 1);
        String artifactURI = s3outputURI + "model-customization-job-" + remoteJobShortId + fileName;
        S3Client s3client = llmClient.getS3Client();
        S3Uri s3Uri = s3client.utilities().parseUri(URI.create(artifactURI));

        logger.info("Downloading fine-tuning metrics file from S3: " + artifactURI);

        String[] headers = null;
        InputStream metricsFile = s3client.getObject(
                GetObjectRequest.builder()
                        .bucket(s3Uri.bucket().orElseThrow())
                        .key(s3Uri.key().orElseThrow())
                        .build(),
                ResponseTransformer.toInputStream());
        // The first line is the header row. Fields are split on plain commas, so quoted values
        // containing commas are not handled. An empty file leaves headers null, but the loop then
        // reads nothing.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(metricsFile))) {
            String line = reader.readLine();
            if (line != null)
                headers = line.split(",");

            while ((line = reader.readLine()) != null) {
                // The processor's return value replaces the accumulator, so each call sees the
                // object returned by the previous one.
                llmStepwiseTrainingMetrics = processor.apply(llmStepwiseTrainingMetrics,
                        line.split(","), headers);
            }
        }

        // Deletion runs only after the whole file was read; if the download or reading throws, the
        // object is left for the bucket's expiry rule.
        s3client.deleteObject(DeleteObjectRequest.builder()
                .bucket(s3Uri.bucket().orElseThrow())
                .key(s3Uri.key().orElseThrow())
                .build());
    }

    /**
     * Replaces any existing step map with a fresh one and resets totalSteps to 0 before parsing.
     * totalSteps ends as the largest step number seen.
     */
    private void fillLLMTrainingMetrics(String jobARN, String s3outputURI, LLMStepwiseTrainingMetrics llmStepwiseTrainingMetrics, LLMSavedModelInfo llmSavedModelInfo) throws Exception {
        Map<Integer, LLMStepwiseTrainingMetrics.FineTuningJobMetric> metrics = new HashMap<>();
        llmStepwiseTrainingMetrics.metrics = metrics;
        llmSavedModelInfo.totalSteps = 0;

        // step_number and training_loss are required per line, while training_perplexity is
        // optional. With headers "step_number,training_loss" and line "10,0.52", step 10 gets loss
        // 0.52 and no perplexity, and totalSteps becomes at least 10. A repeated step number
        // overwrites the earlier entry.
        Processor processor = (llmStm, line, headers) -> {
            try {
                Optional<Integer> stepIdx = findIdx(headers, "step_number");
                Optional<Integer> trainingLossIdx = findIdx(headers, "training_loss");
                Optional<Integer> trainingPerplexityIdx = findIdx(headers, "training_perplexity");

                Integer step = Integer.parseInt(line[stepIdx.get()]);
                Optional<Float> perplexityOpt = trainingPerplexityIdx.map(idx -> Float.parseFloat(line[idx]));
                LLMStepwiseTrainingMetrics.MetricValue trainingMetricValue = new LLMStepwiseTrainingMetrics.MetricValue(LLMStepwiseTrainingMetrics.MetricType.TRAINING,
                        Float.parseFloat(line[trainingLossIdx.get()]), perplexityOpt);
                LLMStepwiseTrainingMetrics.FineTuningJobMetric metric = new LLMStepwiseTrainingMetrics.FineTuningJobMetric(step, trainingMetricValue);
                metrics.put(step, metric);
                llmSavedModelInfo.totalSteps = Math.max(llmSavedModelInfo.totalSteps, step);
            } catch (Exception e) {
                logger.warnV(e, "Error processing line `%s` with headers `%s`:",
                        String.join(", ", line),
                        String.join(", ", headers));
            }
            return llmStm;
        };

        processPostTrainObject(jobARN, s3outputURI,
                "/training_artifacts/" + "step_wise_training_metrics.csv",
                llmStepwiseTrainingMetrics, processor);
    }

    /**
     * Called only after fillLLMTrainingMetrics has installed the step map. Each line adds a
     * validation loss and optional perplexity for its step, with the same required/optional column
     * rules as training.
     */
    private void fillLLMValidationMetrics(String jobARN, String s3outputURI, LLMStepwiseTrainingMetrics llmStepwiseTrainingMetrics) throws Exception {
        Processor processor = (llmStm, line, headers) -> {
            try {
                Optional<Integer> stepIdx = findIdx(headers, "step_number");
                Optional<Integer> validationLossIdx = findIdx(headers, "validation_loss");
                Optional<Integer> validationPerplexityIdx = findIdx(headers, "validation_perplexity");

                llmStepwiseTrainingMetrics.addValidationMetric(
                        Integer.parseInt(line[stepIdx.get()]),
                        Float.parseFloat(line[validationLossIdx.get()]),
                        validationPerplexityIdx.isPresent() ? Optional.of(Float.parseFloat(line[validationPerplexityIdx.get()])) : Optional.empty());
            } catch (Exception e) {
                logger.warnV(e, "Error processing line `%s` with headers `%s`: ",
                        String.join(", ", line),
                        String.join(", ", headers));
            }
            return llmStm;
        };

        processPostTrainObject(jobARN, s3outputURI,
                "/validation_artifacts/post_fine_tuning_validation/validation/" + "validation_metrics.csv",
                llmStepwiseTrainingMetrics, processor);

    }

    @Override
    public void cancelJob(String jobId) throws Exception {
        getRawClient().fineTuneCancel(jobId);
    }

    @Override
    public void deleteFinetunedModel(String modelId, String jobId) throws Exception {
        getRawClient().deleteFinetunedModel(modelId);
    }

    /**
     * Returns the first model id in Bedrock's fine-tunable list that starts with the configured
     * id. For example, "amazon.titan-text-lite-v1" would resolve to an entry like
     * "amazon.titan-text-lite-v1:0:4k". The configured id is returned unchanged when nothing
     * matches.
     */
    @Override
    public String getBaseModel() {
        String baseModelId = llmClient.getProviderModelId();
        JsonArray fineTuningModels = getRawClient().listFoundationModelsForFineTuning();

        for (JsonElement model : fineTuningModels) {
            String modelId = model.getAsJsonObject().get("modelId").getAsString();

            if (modelId.startsWith(baseModelId)) {
                return modelId;
            }
        }
        return baseModelId;
    }

    /**
     * Shared by all instances; declared last, but as a static field it is initialized at class
     * load, before any method runs.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm.bedrock");
}
