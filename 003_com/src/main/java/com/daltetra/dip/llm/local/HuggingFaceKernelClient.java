/*
 * Bridges LLM requests to a Python kernel that hosts a Hugging Face model: each completion,
 * embedding, image-generation or tracking request becomes a typed command object, is sent over the
 * kernel's async link, and the kernel's reply is decoded into a reply class and mapped to the
 * LLMClient response types. Commands share one polymorphic base whose type strings are declared on
 * it, and StartCommand carries the model identity and settings. Batch methods fire one async
 * request per query and then collect the futures. Streaming completion forwards each chunk to a
 * consumer while atomics shared by the callbacks accumulate usage and finish reason for the
 * closing footer. Lifecycle calls delegate to the wrapped kernel.
 */
package com.daltetra.dip.llm.local;

import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection.HuggingFaceHandlingMode;
import com.daltetra.dip.connections.HuggingFaceLocalConnection.InferenceSettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.DetailedLogProb;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingSettings;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationImage;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationPrompt;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponse;
import com.daltetra.dip.llm.online.LLMClient.PredictedClassProba;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponse;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.daltetra.dss.shadelib.reactor.core.Disposable;
import com.daltetra.j2py.annotations.PyModel;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Owns one kernel; close() shuts that kernel down, so an instance should not be reused after
 * closing.
 */
public class HuggingFaceKernelClient implements Closeable {

    /**
     * May be null; isAlive and close check for that, while the other delegating methods call it
     * directly.
     */
    private final SimplePythonKernel kernel;

    public HuggingFaceKernelClient(SimplePythonKernel kernel) {
        this.kernel = kernel;
    }

    /**
     * True only when a kernel is present and it reports itself alive.
     */
    public boolean isAlive() {
        return kernel != null && kernel.isAlive();
    }

    public void start() throws CodedException, IOException, InterruptedException {
        kernel.start();
    }

    public String getKernelId() {
        return kernel.getId();
    }

    public DKUtils.SmartLogTailBuilder getSmartLogTailBuilder() {
        return kernel.getSmartLogTailBuilder();
    }

    @Override
    public void close() throws IOException {
        // Any Throwable from shutting down the kernel is logged and swallowed, so close never
        // propagates a kernel failure to the caller.
        if (kernel != null) {
            try {
                kernel.close();
            } catch (Throwable e) {
                logger.error("Failed to kill kernel", e);
            }
        }
    }

    /**
     * Tells which group of StartCommand fields describes the model; set by setSavedModelInfo or
     * setHuggingFaceModelInfo.
     */
    public static enum ModelOrigin {
        SAVED_MODEL_VERSION,
        HUGGINGFACE_MODEL
    }

    public static class KernelConfig {
        public final String hfConnectionName;
        public final String codeEnvName;
        public final String containerConfName;
        public final String clusterId;
        public final StartCommand startCommand;


        public KernelConfig(String hfConnectionName, String codeEnvName, String containerConfName, String clusterId,
                StartCommand startCommand) {
            this.hfConnectionName = hfConnectionName;
            this.codeEnvName = codeEnvName;
            this.containerConfName = containerConfName;
            this.clusterId = clusterId;
            this.startCommand = startCommand;
        }

        /**
         * Hashes the JSON form of the whole config, start command included, keeps the first 10 hex
         * chars and appends the model name, giving for example "3f9a0c1b2d/my-model". startCommand
         * must be non-null; a saved-model start command with no hfModelName yields a suffix of
         * "null".
         */
        public String toShortHash() {
            return DigestUtils.sha256Hex(JSON.json(this)).substring(0, 10) + "/" + startCommand.hfModelName;
        }
    }

    /**
     * Command to be executed in the Hugging Face kernel.
     */
    @PolyJSON({
            // Maps each concrete command class to the type string written when it is serialized;
            // the abstract ProcessSingleCommand has no entry of its own.
            @Mapping(value = StartCommand.class, type = "start"),
            @Mapping(value = CollectTrackingData.class, type = "collect-env"),
            @Mapping(value = ProcessSinglePromptCommand.class, type = "process-completion-query"),
            @Mapping(value = ProcessSingleEmbeddingCommand.class, type = "process-embedding-query"),
            @Mapping(value = ProcessSingleImageGenerationCommand.class, type = "process-image-generation-query")
    })
    @PyModel
    public static abstract class HuggingFaceKernelCommand {
    }

    /**
     * Has no fields: its type string alone makes up the request, and the reply is read as
     * CollectTrackingDataResponse.
     */
    public static class CollectTrackingData extends HuggingFaceKernelCommand {
    }

    /**
     * Common parent of the completion, embedding and image-generation commands; adds no fields.
     */
    public static abstract class ProcessSingleCommand extends HuggingFaceKernelCommand {
    }

    /**
     * Start Command to start the kernel with the right model
     */
    public static class StartCommand extends HuggingFaceKernelCommand {
        /**
         * Copied from the connection parameters in the constructor; may be null.
         */
        @Nullable
        public String hfApiKey;
        public boolean useDSSModelCache;
        /**
         * Stays null until one of the two model-info setters runs.
         */
        public ModelOrigin modelOrigin;
        public String hfModelName;
        public String hfModelPath;
        public String savedModelVersionPath;
        public String savedModelProjectKey;
        public String savedModelId;
        public String baseModelName;
        public String baseModelPath;
        public HuggingFaceHandlingMode hfHandlingMode;
        public InferenceSettings modelSettings;
        public boolean supportsImageInputs;
        public Integer batchSize;

        boolean fakeLLMServer;

        /**
         * Copies the API key and model-cache flag from the connection's params; model identity and
         * paths are left for the setters, which the caller has to invoke afterwards.
         */
        public StartCommand(
                HuggingFaceHandlingMode hfHandlingMode,
                HuggingFaceLocalConnection connection,
                InferenceSettings modelSettings,
                Integer batchSize,
                boolean supportsImageInputs,
                boolean fakeLLMServer) {
            this.hfHandlingMode = hfHandlingMode;
            this.hfApiKey = connection.params.apiKey;
            this.useDSSModelCache = connection.params.useDSSModelCache;
            this.modelSettings = modelSettings;
            this.batchSize = batchSize;
            this.supportsImageInputs = supportsImageInputs;
            this.fakeLLMServer = fakeLLMServer;
        }

        /**
         * Sets only the two paths; it leaves modelOrigin untouched.
         */
        public void setModelPath(String modelPath,
            String baseModelPath) {
            this.hfModelPath = modelPath;
            this.baseModelPath = baseModelPath;
        }
        /**
         * Marks the origin as a saved model version; fields set earlier by setHuggingFaceModelInfo
         * are not cleared, so the origin reflects whichever setter ran last.
         */
        public void setSavedModelInfo(String projectKey, String id, String modelVersionPath, String baseModelName) {
            this.modelOrigin = ModelOrigin.SAVED_MODEL_VERSION;
            this.savedModelProjectKey = projectKey;
            this.savedModelId = id;
            this.savedModelVersionPath = modelVersionPath;
            this.baseModelName = baseModelName;
        }

        /**
         * Marks the origin as a Hugging Face model; saved-model fields set earlier are not
         * cleared.
         */
        public void setHuggingFaceModelInfo(String modelName) {
            this.modelOrigin = ModelOrigin.HUGGINGFACE_MODEL;
            this.hfModelName = modelName;
        }

        private StartCommand() {
        }
    }

    /**
     * Command to process a single prompt
     * The kernel will send text completion as a response
     */
    private static class ProcessSinglePromptCommand extends ProcessSingleCommand {
        /**
         * Sent alongside both the full query and the flattened prompt, so the receiver gets both
         * forms.
         */
        CompletionSettings settings;
        SingleCompletionQuery query;
        String prompt;

        /**
         * True when built by asyncStreamComplete, false when built by asyncComplete.
         */
        boolean stream;


        /**
         * Joins the text of every message with newlines, so messages "Hi" and "Bye" give prompt
         * "Hi\nBye"; query.messages must be non-null or the stream call throws.
         */
        private ProcessSinglePromptCommand(SingleCompletionQuery query, CompletionSettings settings, boolean stream) {
            this.query = query;
            this.prompt = query.messages.stream().map(LLMClient.ChatMessage::getTextEvenIfNotTextOnly).collect(Collectors.joining("\n"));
            this.settings = settings;
            this.stream = stream;
        }

        private ProcessSinglePromptCommand() {

        }
    }

    @PyModel
    public static class CollectTrackingDataResponse {
        /**
         * The only field read from the reply; collectTrackingData returns it as is.
         */
        public JsonObject trackingData;
    }

    /**
     * Response to a single prompt completion request in STREAM mode
     */
    @PyModel
    private static class ProcessSinglePromptResponseStream {
        /**
         * Every chunk must carry a delta; a null delta makes the stream handler fail the whole
         * call.
         */
        String delta;
        @Nullable
        UsageData usage;
        @Nullable
        List<DetailedLogProb> logProbs;
        @Nullable
        FinishReason finishReason;

        @Nullable
        public List<AbstractToolCall> toolCalls;
    }

    @PyModel
    private static class UsageData {
        /**
         * Total tokens are not sent; callers compute them as promptTokens plus completionTokens.
         */
        int promptTokens;
        int completionTokens;
    }

    /**
     * Response to a single prompt completion request in BATCH mode
     */
    @PyModel
    private static class ProcessSinglePromptResponse {
        @Nullable
        String text;

        /**
         * Set instead of, or alongside, text for zero-shot classification replies.
         */
        @Nullable
        ZeroShotClassificationResponse classification;

        @Nullable
        UsageData usage;

        @Nullable
        List<DetailedLogProb> logProbs;

        @Nullable
        FinishReason finishReason;

        @Nullable
        public List<AbstractToolCall> toolCalls;

        /**
         * Builds the response field by field, copying only what is non-null. Example: usage 12/30
         * gives total 42; labels ["pos","neg"] with scores [0.9] give predictedClass "pos", a
         * "pos" entry with proba 0.9 and a "neg" entry with no proba set.
         */
        private SimpleCompletionResponse toSimpleCompletionResponse() {
            SimpleCompletionResponse response = new LLMClient.SimpleCompletionResponse();
            if (usage != null) {
                response.promptTokens = usage.promptTokens;
                response.completionTokens = usage.completionTokens;
                response.totalTokens = usage.promptTokens + usage.completionTokens;
            }
            if (finishReason != null) {
                response.finishReason = finishReason;
            }
            if (text != null) {
                response.text = text;
                // logProbs are copied only together with text; without text they are dropped.
                response.logProbs = logProbs;
            }
            if (classification != null) {
                if (classification.labels != null && classification.labels.size() > 0) {
                    // The first label is taken as the predicted class, so the kernel's label order
                    // decides the prediction.
                    response.predictedClass = classification.labels.get(0);
                    response.predictedClassProbas = new ArrayList<>();
                    for (int i = 0; i < classification.labels.size(); i++) {
                        PredictedClassProba pcp = new PredictedClassProba();
                        pcp.className = classification.labels.get(i);
                        // Scores are matched to labels by index; a scores list that is missing or
                        // shorter leaves the remaining probas unset.
                        if (classification.scores != null && classification.scores.size() > i) {
                            pcp.proba = classification.scores.get(i);
                        }
                        response.predictedClassProbas.add(pcp);
                    }

                } else {
                    // A classification with null or empty labels overwrites any text copied above
                    // with this marker.
                    response.text = "Missing labels";
                }
            }
            if (this.toolCalls != null) {
                response.toolCalls = this.toolCalls;
            }
            return response;
        }
    }

    /**
     * labels and scores are parallel lists read by index in toSimpleCompletionResponse.
     */
    private static class ZeroShotClassificationResponse {
        public List<String> labels;
        public List<Double> scores;
    }


    /**
     * Forwards the query and settings unchanged; the reply is decoded directly as
     * SimpleEmbeddingResponse.
     */
    private static class ProcessSingleEmbeddingCommand extends ProcessSingleCommand {
        EmbeddingQuery query;
        EmbeddingSettings settings;

        private ProcessSingleEmbeddingCommand(EmbeddingQuery query, EmbeddingSettings settings) {
            this.query = query;
            this.settings = settings;
        }

        private ProcessSingleEmbeddingCommand() {

        }


    }

    /**
     * Flattens the query into the names sent to the kernel; quality becomes numInferenceSteps.
     */
    private static class ProcessSingleImageGenerationCommand extends ProcessSingleCommand {
        List<ImageGenerationPrompt> promptTexts;
        List<ImageGenerationPrompt> negativePromptTexts;
        Integer numInferenceSteps;
        Integer seed;
        Double fidelity;
        Integer numImagesPerPrompt;
        Integer height;
        Integer width;



        private ProcessSingleImageGenerationCommand(ImageGenerationQuery query) {
            this.promptTexts = query.prompts;
            this.negativePromptTexts = query.negativePrompts;
            // Only an all-digit quality is kept: "30" gives 30, while "high", "-5" or "3.5" give
            // null; a digit string beyond int range makes parseInt throw NumberFormatException.
            this.numInferenceSteps = StringUtils.isNotEmpty(query.quality) && StringUtils.isNumeric(query.quality) ? Integer.parseInt(query.quality) : null;
            this.seed = query.seed;
            this.fidelity = query.fidelity;
            this.numImagesPerPrompt = query.nbImagesToGenerate;
            this.height = query.height;
            this.width = query.width;
        }

        private ProcessSingleImageGenerationCommand() {
        }
    }

    @PyModel
    private static class ImageGenerationKernelResponse {
        /**
         * Starts as an empty list; asyncGenerateImages wraps each entry as an
         * ImageGenerationImage.
         */
        List<String> images = new ArrayList<>();
    }

    /**
     * Subscribes to the kernel's stream, passes each chunk to the consumer, and sends a footer at
     * the end. The returned future completes with the number of chunks delivered, or exceptionally
     * on the first consumer, chunk or link error. Completing the future in any way disposes the
     * subscription, which cancels the rest of the stream.
     */
    public CompletableFuture<Integer> asyncStreamComplete(
            SingleCompletionQuery query,
            CompletionSettings settings,
            StreamedCompletionResponseConsumer consumer) {
        ProcessSinglePromptCommand command = new ProcessSinglePromptCommand(query, settings, true);
        logger.debug("Sampled stream process completion command: " + JSON.safeSampleJson(command, MAX_JSON_SAMPLE_LOG_LENGTH));
        CompletableFuture<Integer> streamFuture = new CompletableFuture<>();
        // These atomics are shared by the callbacks below; finishReason stays UNKNOWN if no chunk
        // ever sets one.
        AtomicInteger nChunks = new AtomicInteger();
        AtomicReference<UsageData> usage = new AtomicReference<>();
        AtomicReference<FinishReason> finishReason = new AtomicReference<>(FinishReason.UNKNOWN);
        // subscribe() at the end starts the request; the Disposable is kept only so the request
        // can be cancelled later.
        Disposable execRequest = kernel.getLink().getAsyncLink()
                .asyncStreamRequest(command, ProcessSinglePromptResponseStream.class)
                .doOnSubscribe(sub -> {
                    try {
                        // Runs before any chunk is handled; a failure here fails the future, which
                        // then disposes the stream.
                        consumer.onStreamStarted();
                    } catch (Exception e) {
                        logger.error("Error while starting the stream", e);
                        streamFuture.completeExceptionally(e);
                    }
                })
                .doOnNext(chunk -> {
                    try {
                        if (chunk.delta == null) {
                            // Thrown only to reach the catch below, which fails the future for
                            // this chunk.
                            throw new RuntimeException("Empty chunk");
                        }
                        if (chunk.usage != null) {
                            usage.set(chunk.usage);
                        }
                        if (chunk.finishReason != null) {
                            finishReason.set(chunk.finishReason);
                        }
                        StreamedCompletionResponseChunk scr = new StreamedCompletionResponseChunk();
                        scr.text = chunk.delta;
                        scr.logProbs = chunk.logProbs;
                        scr.toolCalls = chunk.toolCalls;
                        consumer.onStreamChunk(scr);
                        // Counted only after the consumer has accepted the chunk, so a chunk whose
                        // handling failed is not counted.
                        nChunks.incrementAndGet();
                    } catch (Exception e) {
                        logger.error("Error while processing the stream", e);
                        streamFuture.completeExceptionally(e);
                    }
                })
                .doOnError(streamFuture::completeExceptionally)
                .doOnComplete(() -> {
                    try {
                        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
                        // The finish reason is always copied. Token counts are copied only when
                        // usage was received.
                        footer.finishReason = finishReason.get();
                        if (usage.get() != null) {
                            footer.promptTokens = usage.get().promptTokens;
                            footer.completionTokens = usage.get().completionTokens;
                            footer.totalTokens = usage.get().promptTokens + usage.get().completionTokens;
                        }
                        consumer.onStreamComplete(footer);
                        logger.debug("Streamed completion completed");
                    } catch (Exception e) {
                        logger.error("Error while completing the stream", e);
                        streamFuture.completeExceptionally(e);
                    }
                })
                .doFinally(type -> {streamFuture.complete(nChunks.get());})
                .subscribe();
        // Disposal runs asynchronously once the future is done, whether it succeeded or failed.
        streamFuture.whenCompleteAsync((result, error) -> {
            execRequest.dispose();
        });
        return streamFuture;
    }
    /**
     * Returns trackingData directly from the link's request call rather than through a future.
     */
    public JsonObject collectTrackingData() {
        CollectTrackingData command = new CollectTrackingData();
        return kernel.getLink().getAsyncLink().request(command, CollectTrackingDataResponse.class).trackingData;
    }

    /**
     * Sends a non-streaming command but reads the reply as a stream and keeps only its last item;
     * earlier items are discarded, and a stream with no items fails the future with Reactor's
     * NoSuchElementException.
     */
    public CompletableFuture<SimpleCompletionResponse> asyncComplete(SingleCompletionQuery query, CompletionSettings settings) {
        HuggingFaceKernelClient.ProcessSinglePromptCommand command = new HuggingFaceKernelClient.ProcessSinglePromptCommand(query, settings, false);
        logger.debug("Sampled process completion command: " + JSON.safeSampleJson(command, MAX_JSON_SAMPLE_LOG_LENGTH));
        return kernel.getLink().getAsyncLink().asyncStreamRequest(command, HuggingFaceKernelClient.ProcessSinglePromptResponse.class)
                .last().map(result -> {
                    logger.debug("Completion raw result sample: " + JSON.safeSampleJson(result, MAX_JSON_SAMPLE_LOG_LENGTH));
                    return result.toSimpleCompletionResponse();
                })
                .toFuture();
    }

    /**
     * Sends every request before waiting on any, so queries run concurrently; the futures list
     * keeps query order.
     */
    public List<SimpleCompletionResponse> complete(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        List<CompletableFuture<SimpleCompletionResponse>> futures = queries.stream()
                .map(query -> asyncComplete(query, settings))
                .collect(Collectors.toList());
        return DKUCompletableFuture.collectResponses(futures);
    }


    /**
     * Like asyncComplete, only the last item of the reply stream is used, and it is returned
     * unchanged after logging.
     */
    public CompletableFuture<SimpleEmbeddingResponse> asyncEmbed(EmbeddingQuery query, EmbeddingSettings settings) {
        HuggingFaceKernelClient.ProcessSingleEmbeddingCommand command = new HuggingFaceKernelClient.ProcessSingleEmbeddingCommand(query, settings);
        logger.debug("Sampled process embed command: " + JSON.safeSampleJson(command, MAX_JSON_SAMPLE_LOG_LENGTH));
        return kernel.getLink().getAsyncLink().asyncStreamRequest(command, SimpleEmbeddingResponse.class)
                .last().map(result -> {
                    logger.debug("Embedding raw result sample: " + JSON.safeSampleJson(result, MAX_JSON_SAMPLE_LOG_LENGTH));
                    return result;
                })
                .toFuture();
    }

    /**
     * Sends all embedding requests at once and then collects their results.
     */
    public List<SimpleEmbeddingResponse> embed(List<EmbeddingQuery> queries,EmbeddingSettings settings) throws Exception {
        List<CompletableFuture<SimpleEmbeddingResponse>> futures = queries.stream()
                .map(query -> asyncEmbed(query, settings))
                .collect(Collectors.toList());
        return DKUCompletableFuture.collectResponses(futures);
    }


    /**
     * Reads only the last item of the reply stream and wraps each image string it carries.
     */
    public CompletableFuture<ImageGenerationResponse> asyncGenerateImages(ImageGenerationQuery query) {
            HuggingFaceKernelClient.ProcessSingleImageGenerationCommand command = new HuggingFaceKernelClient.ProcessSingleImageGenerationCommand(query);
            logger.debug("Sampled process image generation command: " + JSON.safeSampleJson(command, MAX_JSON_SAMPLE_LOG_LENGTH));
            return kernel.getLink().getAsyncLink()
                    .asyncStreamRequest(command, ImageGenerationKernelResponse.class)
                    .last()
                    .map(result -> {
                        logger.debug("Image generation raw result sample: " + JSON.safeSampleJson(result, MAX_JSON_SAMPLE_LOG_LENGTH));
                        ImageGenerationResponse response = new ImageGenerationResponse();
                        result.images.forEach(image -> response.images.add(new ImageGenerationImage(image)));
                        return response;
                    })
                    .toFuture();
    }

    public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        // Blocks until the images arrive; a failed request surfaces from get() as an
        // ExecutionException.
        return asyncGenerateImages(query).get();
    }



    private static final DKULogger logger = DKULogger.getLogger("dku.llm.huggingface.kernel.client");
    /**
     * Caps the length of the JSON samples written to debug logs for commands and raw results.
     */
    private static final int MAX_JSON_SAMPLE_LOG_LENGTH = 120;

}
