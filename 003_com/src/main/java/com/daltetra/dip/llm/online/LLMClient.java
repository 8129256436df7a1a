/*
 * Defines the contract that each LLM provider client implements, along with the data models that
 * travel through it. Callers send lists of completion, embedding or reranking queries with one
 * shared settings object to the batch methods. Clients without support for streaming, image
 * generation, fine-tuning or deployment fall back to defaults that throw
 * UnsupportedOperationException. Responses carry token and cost counters, which move into
 * ComputeResourceUsage through includeInUsageData and merge across trace spans through
 * TotalUsage.aggregate. The *OrError subclasses wrap either a success or an error through their
 * fromSuccess and fromError factories. Streaming delivers onStreamStarted, then chunks, then one
 * footer with usage counters, and a proxy can run a hook on that footer before forwarding it.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.filtering.SimpleFilter;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.recipes.nlp.common.LLMCompletionSettings;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUEhcacheSerializer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.GsonNullableJsonElementTypeAdapterFactory;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSONRedactor;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.j2py.annotations.PyModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Common interface for all implementations of AI Service chat completion APIs.
 */
public interface LLMClient extends AutoCloseable {
    /**
     * Interface fields are implicitly public static final, so every implementation and nested type
     * shares this one logger. getBatchSize and filterMemoryFragmentsMessagesForLlm write to it.
     */
    static final DKULogger logger = DKULogger.getLogger("dku.llm.online.llmclient");

    boolean supportNativeBatch();

    /**
     * @return True if each query to completeBatch() must only be sent to completeBatch() once LLMUsageLimiter
     *         allows starting yet another block
     */
    boolean requiresCostLimiting();

    /**
     * @return the static string used to identify the llm provider of the llm using this client.
     *         typically (for now, this might not always be a rule) the first section of the qualified modelId
     *         (eg "openai" with "openai:my-conn:my-model")
     */
    String getProviderId();

    /**
     * @return a pointer to the connection used by this LLM client
     */
    AbstractLLMConnection<?, ?, ?> getConnection();

    /**
     * Throws DKUInvalidSettingsException if the connection imageAuditFolder needs to be reconfigured
     */
    default void throwIfBadImageAuditFolder() {
        // The connection is read once and may be null. In that case nothing is checked and no
        // exception is thrown. Otherwise the check is delegated to the connection, which throws
        // when its image audit folder settings must be changed.
        AbstractLLMConnection<?, ?, ?> connection = getConnection();
        if (connection != null) {
            connection.throwIfBadImageAuditFolder();
        }
    }

    /**
     * @return max query parallelism directly enforced by this LLM client
     */
    int getMaxParallelism();

    /**
     * @return if query execution on this client can be blocked by usage limiting checks (cost limiting, session
     *         limiting, other non-rate limiting checks)
     */
    default boolean canBeBlockedByCostLimiting() {
        // Defaults to true, so a client that does not override this is treated as subject to
        // usage-limiting checks. An override returning false opts the client out.
        return true;
    }

    /**
     * @return the number of items to group together in a single call to {@code completeBatch()},
     *         or 1 if batching is not supported
     */
    default int getBatchSize(AbstractLLMConnection.QueryType queryType, LLMStructuredRef llmRef) {
        // The message is logged at info level on every call, so a caller that asks once per query
        // logs once per query. With the returned 1, each completeBatch call carries a single item
        // unless an implementation overrides this for the given query type and model reference.
        logger.info("No batching supported");
        return 1;
    }

    /**
     * Each batch method takes a list of queries plus one settings object applied to all of them.
     * The caller sizes the list from getBatchSize, so with the default of 1 a call carries one
     * query.
     */
    List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> query, CompletionSettings settings) throws Exception;

    List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> query, EmbeddingSettings settings) throws Exception;

    List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> query, RerankingSettings settings) throws Exception;

    /**
     * @return true if {@code streamComplete} is properly implemented for this client
     */
    default boolean supportsStream() {
        // Defaults to false, which matches the default streamComplete that throws. A client that
        // overrides one of the two should override the other, so that callers checking this flag
        // first never reach the throwing default.
        return false;
    }

    /**
     * Invokes the underlying LLMs and streams the output as chunks of text.
     * The stream is partial in the sense that error/refusal notices are only returned as exceptions.
     */
    default void streamComplete(
            SingleCompletionQuery query,
            CompletionSettings rawSettings,
            StreamedCompletionResponseConsumer consumer) throws Exception {
        // Reached only when an implementation does not override streaming. getClass puts the
        // concrete runtime class in the message, so the error names the client that lacks support.
        throw new UnsupportedOperationException("Streaming not supported on LLM: " + getClass());
    }

    // ================================================================
    //
    // Image generation
    //
    // ================================================================

    @PyModel
    static class ImageGenerationPrompt {
        /**
         * Only the prompt text is read, by ImageGenerationQuery's concatenation helpers. weight is
         * a boxed Double and stays null when it is not set.
         */
        public String prompt;
        public Double weight;
    }

    /**
     * ImageGenerationQuery defaults to MASK_FREE, and throwIfNullOriginalImageEditionMode rejects
     * null. A query that passes that check therefore names exactly one of these modes.
     */
    public enum ImageGenerationEditionMode {
        /** Generates an image from prompts */
        MASK_FREE,
        /** Completes the original image with minimal visual difference (ie repaints masked areas) */
        INPAINTING,
        /** Completes the original image by painting new content around it (ie paints around masks) */
        OUTPAINTING,
        /** Returns visual variations of the provided image with minimal visual difference */
        VARY,
        /** Returns an image with similar structure to the provided sketch-controlling image */
        CONTROLNET_SKETCH,
        /** Returns an image with similar structure to the provided depth-map-controlling image */
        CONTROLNET_STRUCTURE
    }

    /**
     * Defines what a "mask" image drives in the so-called "Mask image mode"
     */
    public static enum ImageGenerationMaskMode {
        /** Uses the mask image's alpha channel as the image mask */
        MASK_IMAGE_ALPHA,
        /** Uses the provided image fully black except for the area to generate */
        MASK_IMAGE_BLACK,
        /** Uses the provided image to infer an alpha channel: opaque and transparent colors are to be kept */
        ORIGINAL_IMAGE_ALPHA,
        /** Masks the areas to generate using a text prompt */
        TEXT
    }

    /**
     * Every field is public and mutable. context and both prompt lists start as empty containers,
     * while sizes, seed, style and every image field stay null until a caller fills them.
     */
    static class ImageGenerationQuery {
        public String llmId;
        public JsonObject context = new JsonObject();
        public List<ImageGenerationPrompt> prompts = new ArrayList<>();
        public List<ImageGenerationPrompt> negativePrompts = new ArrayList<>();
        public Integer nbImagesToGenerate;
        // image size
        public Integer height;
        public Integer width;
        public String quality;
        // generative AI parameters, part of settings but not modifiable by users
        public Integer seed;
        public String style;
        public Double fidelity;
        // image edition / completion
        public ImageGenerationEditionMode originalImageEditionMode = ImageGenerationEditionMode.MASK_FREE;
        public String originalImage; // the original image, to be edited or completed
        public Double originalImageWeight; // eg. VARY: strength 0.92, ControlNet: conditioningWeight 0.77
        public String originalImagePath;
        // mask
        public ImageGenerationMaskMode maskMode;
        public String maskImage; // mask image paired with either the original image, or a zero-size image depending on the maskMode
        public String maskPrompt; // for text-based masking
        // guardrails
        public GuardrailsPipelineSettings guardrails;

        /**
         * Joins the prompt text of every entry with single spaces, in list order. For example, "a
         * cat" and "on a sofa" give "a cat on a sofa". A null or empty list returns null rather
         * than an empty string, so callers must handle null.
         */
        public String getConcatenatedPrompts() {
            if (prompts != null && !prompts.isEmpty()) {
                return prompts.stream().map(p -> p.prompt).collect(Collectors.joining(" "));
            }
            return null;
        }

        /**
         * Applies the same joining rule as getConcatenatedPrompts to the negative prompts. It also
         * returns null for a null or empty list.
         */
        public String getConcatenatedNegativePrompts() {
            if (negativePrompts != null && !negativePrompts.isEmpty()) {
                return negativePrompts.stream().map(p -> p.prompt).collect(Collectors.joining(" "));
            }
            return null;
        }

        /**
         * Call this before reading originalImageEditionMode, so that a missing mode fails with a
         * clear IllegalArgumentException instead of failing later where the mode is used.
         */
        public void throwIfNullOriginalImageEditionMode() {
            if (originalImageEditionMode == null) {
                throw new IllegalArgumentException("Invalid image edition mode.");
            }
        }

        /**
         * Builds the copy stored for auditing. The deep copy leaves this query untouched. Image
         * content is replaced by the marker provided, so only the fact that an image was given is
         * recorded. The path is overwritten even when the argument is null, which clears any path
         * the query already had.
         */
        public ImageGenerationQuery audit(@Nullable String savedOriginalImagePath) {
            ImageGenerationQuery auditedQuery = JSON.deepCopy(this);
            // only make sure that the original image was provided
            if (auditedQuery.originalImage != null) {
                auditedQuery.originalImage = "provided";
            }
            auditedQuery.originalImagePath = savedOriginalImagePath;
            return auditedQuery;
        }
    }

    /**
     * data holds the generated image content and savedImagePath holds where it was stored.
     * ImageGenerationResponse.audit nulls data on every image, so audited copies never carry image
     * content.
     */
    static class ImageGenerationImage {
        public String data;
        public String savedImagePath;

        public ImageGenerationImage() {
        }

        public ImageGenerationImage(String data) {
            this.data = data;
        }
    }

    @PyModel
    static class ImageGenerationResponse {
        /**
         * Starts as an empty list, so UsageMetadata(ImageGenerationResponse) can call
         * images.size() without a null check, and a response with no images counts 0.
         */
        public List<ImageGenerationImage> images = new ArrayList<>();

        public Integer promptTokens;
        public Integer reasoningTokens;

        public double estimatedCost;

        public JsonObject additionalInformation;

        public LLMMeshTraceSpan trace;

        public TotalUsage totalUsage;

        /**
         * Marked transient, so Gson-based serialization and JSON round-trips skip it. Copies made
         * that way get a fresh empty usage object.
         */
        public transient ComputeResourceUsage cru = new ComputeResourceUsage();

        /**
         * Returns a deep copy with the image content removed. With no paths, each image just loses
         * its data. Otherwise path i is paired with image i; for example, paths [p1, p2] give
         * image 0 path p1 and image 1 path p2. The assert runs only when assertions are enabled.
         * The loop walks the path list, so it needs at least as many images as paths.
         */
        public ImageGenerationResponse audit(List<String> savedOutputImagePaths) {
            ImageGenerationResponse auditedResponse = JSON.deepCopy(this);
            if (savedOutputImagePaths == null || savedOutputImagePaths.isEmpty()) {
                auditedResponse.images.forEach(image -> image.data = null);
                return auditedResponse;
            }
            assert savedOutputImagePaths.size() == auditedResponse.images.size() : "There should be as many saved images as generated images";
            for (int i = 0; i < savedOutputImagePaths.size(); i++) {
                ImageGenerationImage generation = auditedResponse.images.get(i);
                String savedImageOutput = savedOutputImagePaths.get(i);
                generation.data = null;
                generation.savedImagePath = savedImageOutput;
            }
            return auditedResponse;
        }

    }

    /**
     * Holds either a success (ok true, with response fields) or a failure (ok false, with
     * errorMessage). The private constructor forces callers through the two factories, so ok is
     * always set deliberately.
     */
    static class ImageGenerationResponseOrError extends ImageGenerationResponse {
        public boolean ok;
        public String errorMessage;
        /**
         * Marked transient, so the guardrails audit array stays in memory and is left out of
         * serialized responses.
         */
        public transient JsonArray guardrailsAuditData; // see guardrail_pipeline_runner.py

        private ImageGenerationResponseOrError() {
        }

        /**
         * Shares the images list reference and copies the token, cost and additionalInformation
         * fields. trace and totalUsage are not copied, so the wrapper keeps null for them and its
         * own fresh cru.
         */
        public static ImageGenerationResponseOrError fromSuccess(ImageGenerationResponse origResp) {
            ImageGenerationResponseOrError resp = new ImageGenerationResponseOrError();
            resp.ok = true;
            resp.images = origResp.images;
            resp.promptTokens = origResp.promptTokens;
            resp.reasoningTokens = origResp.reasoningTokens;
            resp.estimatedCost = origResp.estimatedCost;
            resp.additionalInformation = origResp.additionalInformation;
            return resp;
        }

        /**
         * getMessageWithCauses folds the cause chain into one message. The images list stays the
         * inherited empty list and the cost stays 0.
         */
        public static ImageGenerationResponseOrError fromError(Throwable e) {
            ImageGenerationResponseOrError resp = new ImageGenerationResponseOrError();
            resp.ok = false;
            resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
            return resp;
        }
    }

    default ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        // The default for clients without image generation. The message names the concrete class,
        // so the failing client is identifiable.
        throw new UnsupportedOperationException("Image generation not supported on LLM: " + getClass());
    }

    ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef);

    EnrichedLLMStructuredRef getEnrichedRef() throws Exception;

    /**
     * Request envelope pairing a model id with its queries and one shared settings object. Both
     * start non-null, so an empty request can be built without null checks.
     */
    public static class RerankingsRequest {
        public String llmId;
        public List<RerankingQuery> queries = new ArrayList<>();
        public RerankingSettings settings = new RerankingSettings();
    }

    @PyModel
    public static class RerankingQuery {
        public List<RerankingQueryPart> queryParts = new ArrayList<>();
        public List<RerankingDocument> documents = new ArrayList<>();

        /**
         * Keeps only TEXT parts, drops null or whitespace-only text, and joins the rest with the
         * platform line separator. For example, parts "what is X", "  " and "in Java" give two
         * lines. A query with no usable text returns the empty string, not null. queryParts must
         * not be null.
         */
        public String getQueryText() {
            return queryParts.stream()
                .filter(RerankingQueryPart::isText)
                .map(part -> part.text)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(System.lineSeparator()));
        }
    }

    @PyModel
    public static class RerankingSettings {
        /**
         * Starts as an empty JSON object, so the settings always carry a non-null context.
         */
        public JsonObject context = new JsonObject();
    }

    /**
     * TEXT is the only constant, so the isText methods of both part types are true exactly when
     * type is TEXT. A part with a null type counts as not text and is filtered out.
     */
    public static enum RankingPartType {
        TEXT
    }

    public static class RerankingQueryPart {
        public RankingPartType type;
        public String text;

        /**
         * Compares by identity against the single enum constant. A null type simply yields false.
         */
        public boolean isText() {
            return type == RankingPartType.TEXT;
        }
    }

    public static class RerankingDocumentPart {
        public RankingPartType type;
        public String text;

        public boolean isText() {
            // Same test as RerankingQueryPart.isText: true only for TEXT, false for null or any
            // other value.
            if (type == RankingPartType.TEXT) {
                return true;
            }
            return false;
        }
    }

    public static class RerankingDocument {
        /**
         * Package-private and replaced by the constructor argument. The initializer's empty list
         * is only seen by code that bypasses the constructor, such as reflective deserialization.
         */
        List<RerankingDocumentPart> parts = new ArrayList<>();

        /**
         * Prototype, the internal code will most likely be updated
         * once multimodal reranking is introduced or the format of document is changed
         * (eg: https://docs.cohere.com/v2/reference/rerank#/request.body.documents.documents.items)
         */
        public String getText() {
            // Uses the same rule as RerankingQuery.getQueryText: TEXT parts only, blank text
            // dropped, joined with the platform line separator. The result is the empty string
            // when nothing remains.
            return parts.stream()
                .filter(RerankingDocumentPart::isText)
                .map(part -> part.text)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(System.lineSeparator()));
        }

        /**
         * Stores the given list itself, not a copy, so later changes to the caller's list show up
         * in getText.
         */
        public RerankingDocument(List<RerankingDocumentPart> parts) {
            this.parts = parts;
        }
    }

    @PyModel
    public static class SingleRerankingResponse {
        /**
         * trace and totalUsage start null. The wrapper's fromSuccess copies trace but leaves
         * totalUsage and fromCache at their defaults.
         */
        public LLMMeshTraceSpan trace;
        public TotalUsage totalUsage;
        public double estimatedCost;
        public boolean fromCache;
        public List<RerankedDocument> documents = new ArrayList<>();

        /**
         * Only the cost is added, because reranking responses carry no token counters.
         * UsageMetadata(SingleRerankingResponse) likewise keeps only estimatedCost.
         */
        public void includeInUsageData(ComputeResourceUsage.InternalLLMUsageData usageData) {
            usageData.incrementEstimatedCostUSD(estimatedCost);
        }
    }

    public static class RerankedDocument {
        public int index;
        public float relevanceScore;

        /**
         * index and relevanceScore are stored exactly as given. Nothing here checks the index
         * against the query's documents or bounds the score.
         */
        public RerankedDocument(int index, float relevanceScore) {
            this.index = index;
            this.relevanceScore = relevanceScore;
        }
    }

    public static class SingleRerankingResponseOrError extends SingleRerankingResponse {
        public boolean ok;
        public String errorMessage;

        private SingleRerankingResponseOrError() {
        }

        public static SingleRerankingResponseOrError fromSuccess(SingleRerankingResponse origResp) {
            // An object that is already a wrapper is returned as is, even when its ok flag is
            // false. Repeated wrapping therefore never replaces an existing error.
            if (origResp instanceof SingleRerankingResponseOrError) {
                return ((SingleRerankingResponseOrError) origResp);
            }
            // Builds a new wrapper with ok true, sharing the documents list and copying cost and
            // trace. fromCache and totalUsage keep their defaults.
            SingleRerankingResponseOrError resp = new SingleRerankingResponseOrError();
            resp.ok = true;
            resp.documents = origResp.documents;
            resp.estimatedCost = origResp.estimatedCost;
            resp.trace = origResp.trace;
            return resp;
        }

        /**
         * ok stays false, errorMessage comes from the cause chain, and documents remains the
         * inherited empty list.
         */
        public static SingleRerankingResponseOrError fromError(Throwable e) {
            SingleRerankingResponseOrError resp = new SingleRerankingResponseOrError();
            resp.ok = false;
            resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
            return resp;
        }
    }

    @RoutinelyUsedInExtensionCode
    public static class LLMException extends RuntimeException {
        public Integer promptTokens;
        public Integer cacheReadInputTokens;
        public Integer cacheWriteInputTokens;
        public Integer completionTokens;
        public Integer reasoningTokens;
        public Integer totalTokens;
        public Double estimatedCost;
        public Map<String, UsageMetadata.LlmSideToolUsage> llmSideToolUse;

        public LLMException(String message) {
            super(message);
        }

        /**
         * Adds elapsed time, prompt, cache-read, cache-write and completion tokens, cost and
         * provider-side tool use. reasoningTokens and totalTokens are not passed on here, matching
         * SimpleCompletionResponse.includeInUsageData.
         */
        public void includeInUsageData(ComputeResourceUsage.InternalLLMUsageData usageData, long elapsedTime) {
            usageData.incrementTotalComputationTimeMS(elapsedTime);
            usageData.incrementTotalPromptTokens(this.promptTokens);
            usageData.incrementTotalCacheReadInputTokens(this.cacheReadInputTokens);
            usageData.incrementTotalCacheWriteInputTokens(this.cacheWriteInputTokens);
            usageData.incrementTotalCompletionTokens(this.completionTokens);
            usageData.incrementEstimatedCostUSD(this.estimatedCost);
            usageData.incrementLlmSideToolUse(UsageMetadata.toInternalLlmSideToolUse(this.llmSideToolUse));
        }

        /** Copies the usage counters of a streamed footer, if any */
        public void withStreamedFooter(StreamedCompletionResponseFooter footer) {
            // A null footer leaves every counter unchanged. Otherwise each counter is overwritten,
            // nulls included. The tool-use map is copied, so later edits to the footer's map do
            // not reach this exception.
            if (footer != null) {
                this.promptTokens = footer.promptTokens;
                this.cacheReadInputTokens = footer.cacheReadInputTokens;
                this.cacheWriteInputTokens = footer.cacheWriteInputTokens;
                this.completionTokens = footer.completionTokens;
                this.reasoningTokens = footer.reasoningTokens;
                this.totalTokens = footer.totalTokens;
                this.estimatedCost = footer.estimatedCost;
                this.llmSideToolUse = UsageMetadata.copyLlmSideToolUse(footer.llmSideToolUse);
            }
        }
    }

    @RoutinelyUsedInExtensionCode
    public static class RefusalException extends LLMException {
        /**
         * Being a subclass of LLMException, it keeps the usage counters.
         * SimpleCompletionResponseOrError.fromError turns it into errorType REFUSAL and copies
         * those counters into the response.
         */
        public RefusalException(String message) {
            super(message);
        }
    }

    @RoutinelyUsedInExtensionCode
    static class CompletionQuery {
        /**
         * Carries the messages and completion settings plus task-specific fields. Each annotated
         * field matters only for the task named in its comment and is null otherwise.
         */
        public List<ChatMessage> messages = new ArrayList<>();
        public LLMCompletionSettings settings = new LLMCompletionSettings();

        public List<String> classLabels; // For ZSC
        public String hypothesisTemplate; // For ZSC
        public Integer summarizationMinTokens; // For summarization
        public Integer summarizationMaxTokens; // For summarization
        public Integer summarizationSpecialTokensSafetyFactor; // For summarization
        public Integer summarizationNumOverlapTokens; // For summarization
        public Integer summarizationMaxNumSplitLevels; // For summarization
        public ClassificationOutputMode textClassificationOutputMode; // For text classification only

        /**
         * A separate type from CompletionSettings.ClassificationOutputMode with the same
         * constants. Values of one cannot be assigned to the other without conversion.
         */
        public static enum ClassificationOutputMode {
            /** Outputs the probability of each class */
            ALL,
            /** Outputs a one-hot encoded vector with the most relevant class */
            MOST_RELEVANT,
            /** Outputs a vector containing one True value and False for all other classes */
            FIRST
        }
    }

    static class SingleCompletionQuery {
        /**
         * filter is nullable. context starts as an empty object and messages as an empty list, so
         * a new query is safe to iterate.
         */
        public @Nullable SimpleFilter filter;
        public JsonObject context = new JsonObject();
        public List<ChatMessage> messages = new ArrayList<>();

        /**
         * Flattens the parts of every message whose parts are non-null and keeps IMAGE_INLINE and
         * IMAGE_URI parts. IMAGE_REF parts and images inside tool outputs or memory fragments are
         * not returned. The list is new, but its elements are the query's own part objects.
         */
        public List<ChatMessagePart> getImageParts() {
            return messages.stream()
                    .filter(m -> m.parts != null)
                    .flatMap(m -> m.parts.stream())
                    .filter(p -> p.type == ChatMessagePartType.IMAGE_INLINE || p.type == ChatMessagePartType.IMAGE_URI)
                    .collect(Collectors.toList());
        }

        public SingleCompletionQuery getSafeForLoggingCopy() {
            // The deep copy lets the trimming below mutate freely without touching the live query.
            SingleCompletionQuery queryCopy = JSON.deepCopy(this);
            // trimImageParts cuts embedded image data to its first 50 characters, so logs do not
            // carry full images.
            for (ChatMessage message : queryCopy.messages) {
                message.trimImageParts();
            }
            if (queryCopy.context != null) {
                // The redaction config is rebuilt on every call, so changes to the additional-key
                // parameters apply at once.
                JSONRedactor.RedactionConfig redactionConfig = LLMClient.inputRedactionConfig();
                queryCopy.context = JSONRedactor.redactObject(queryCopy.context, redactionConfig);
            }
            return queryCopy;
        }

        /** Applies some heuristics to keep or drop memory fragments generated by other models.
         *  Depending on the dku.feature.memoryFragmentHandlingMode property, keeps all messages (KEEP_ALL),
         *  or only keeps messages which are:
         *    - not memory fragments, or memory fragments without an llmId,
         *    - or from the current LLM,
         *    - or, in DROP_ONLY_REASONING mode, from another LLM if no reasoning is included.
         */
        public void filterMemoryFragmentsMessagesForLlm(String currentLlmId) {
            // The property is read on every call. When it is unset, handlingMode is null, which
            // matches neither KEEP_ALL nor DROP_ONLY_REASONING, so the strictest filtering
            // applies.
            final String handlingMode = DKUApp.getProperty("dku.feature.memoryFragmentHandlingMode", null);
            if ("KEEP_ALL".equalsIgnoreCase(handlingMode)) {
                return;
            }
            int nMessages = messages.size();
            // && binds tighter than ||, so the last clause is DROP_ONLY_REASONING mode AND no
            // reasoning. Example: with mode unset, a fragment from another llmId that has
            // reasoning is dropped. In DROP_ONLY_REASONING mode, the same fragment with empty
            // reasoning is kept. Plain messages and fragments without an llmId always survive.
            messages = messages
                .stream()
                .filter(message ->
                    (message.memoryFragment == null)
                    || (message.memoryFragment.llmId == null)
                    || StringUtils.equals(message.memoryFragment.llmId, currentLlmId)
                    || "DROP_ONLY_REASONING".equalsIgnoreCase(handlingMode)
                        && (message.memoryFragment.llmReasoning == null || message.memoryFragment.llmReasoning.size() == 0)
                )
                .collect(Collectors.toList());
            // The count comes from the sizes before and after filtering. messages is replaced by a
            // new list, so a reference to the old list held elsewhere keeps every message.
            int filteredCount = nMessages - messages.size();
            if (filteredCount > 0) {
                logger.warn("Ignoring " + filteredCount + " memory fragment(s) because they were generated by another model. Current llmId=" + currentLlmId);
            }
        }
    }

    static class CompletionSettings {
        /**
         * Every setting is nullable, and null means "not set". The only defaults are an empty
         * stopSequences list and outputTrajectory true. The fields below the deprecated marker
         * duplicate those of CompletionQuery.
         */
        public @Nullable Double temperature;
        public @Nullable Integer topK; // not supported on OpenAI and Azure OpenAI
        public @Nullable Double topP;
        public @Nullable Integer maxOutputTokens;
        public @Nullable List<String> stopSequences = new ArrayList<>();
        public @Nullable Double frequencyPenalty;
        public @Nullable Double presencePenalty;
        public @Nullable Map<Integer, Double> logitBias;
        public @Nullable Boolean logProbs;
        public @Nullable Integer topLogProbs;
        public @Nullable ResponseFormat responseFormat;
        public @Nullable ReasoningEffort reasoningEffort;
        public @Nullable String customReasoningEffort;
        public @Nullable ToolChoice toolChoice;
        public @Nullable List<AbstractTool> tools;
        public @Nullable Boolean outputTrajectory = true;
        // deprecated
        public @Nullable List<String> classLabels; // For ZSC
        public @Nullable String hypothesisTemplate; // For ZSC
        public @Nullable Integer summarizationMinTokens; // For summarization
        public @Nullable Integer summarizationMaxTokens; // For summarization
        public @Nullable Integer summarizationSpecialTokensSafetyFactor; // For summarization
        public @Nullable Integer summarizationNumOverlapTokens; // For summarization
        public @Nullable Integer summarizationMaxNumSplitLevels; // For summarization
        public @Nullable ClassificationOutputMode textClassificationOutputMode; // For text classification only

        // deprecated
        public static enum ClassificationOutputMode {
            /** Outputs the probability of each class */
            ALL,
            /** Outputs a one-hot encoded vector with the most relevant class */
            MOST_RELEVANT,
            /** Outputs a vector containing one True value and False for all other classes */
            FIRST
        }
    }

    /**
     * The serialized form carries a type of "text" or "json", which selects the subclass when
     * reading, so new subclasses need a mapping entry here.
     */
    @PolyJSON({
            @Mapping(type = "text", value = ResponseFormatText.class),
            @Mapping(type = "json", value = ResponseFormatJson.class)
    })
    public abstract class ResponseFormat {
        // Each subclass converts itself to the matching LLMCompletionSettings form, for code that
        // still reads that form.
        public abstract LLMCompletionSettings.ResponseFormat toLegacyResponseFormat();
    }

    public class ResponseFormatText extends ResponseFormat {
        @Override
        public LLMCompletionSettings.ResponseFormatText toLegacyResponseFormat() {
            // A fresh instance on each call, because the text format has no fields to carry over.
            return new LLMCompletionSettings.ResponseFormatText();
        }
    }

    public class ResponseFormatJson extends ResponseFormat {
        @JsonAdapter(GsonNullableJsonElementTypeAdapterFactory.class)
        public @Nullable JsonObject schema;

        public @Nullable Boolean strict;
        public @Nullable Boolean compatible;
        public @Nullable Boolean ifSupported;

        @Override
        public LLMCompletionSettings.ResponseFormat toLegacyResponseFormat() {
            // Copies the four fields by reference. The schema JsonObject is shared, not
            // deep-copied, so edits through either object show in both.
            LLMCompletionSettings.ResponseFormatJson responseFormat = new LLMCompletionSettings.ResponseFormatJson();
            responseFormat.schema = schema;
            responseFormat.strict = strict;
            responseFormat.compatible = compatible;
            responseFormat.ifSupported = ifSupported;
            return responseFormat;
        }
    }

    enum ReasoningEffort {
        MODEL_DEFAULT, // "auto" on ClaudeClient, "don't define any value" on OpenAIClient
        OFF, // "disabled"    on ClaudeClient, "none"             on OpenAIClient
        STANDARD, // "medium"      on ClaudeClient, "medium"           on OpenAIClient
        CUSTOM
    }

    /**
     * The type string picks the subclass: "auto", "none" and "required" map to field-less marker
     * classes, so the type alone is the choice. "tool_name" maps to NamedToolChoice, which adds a
     * name.
     */
    @PolyJSON({
            @Mapping(value = AutoToolChoice.class, type = "auto"),
            @Mapping(value = NoneToolChoice.class, type = "none"),
            @Mapping(value = RequiredToolChoice.class, type = "required"),
            @Mapping(value = NamedToolChoice.class, type = "tool_name"),
    })
    abstract class ToolChoice {}

    /** String "auto" */
    class AutoToolChoice extends ToolChoice {
        // No content, just serves as a marker class
    }

    /** String "none" */
    class NoneToolChoice extends ToolChoice {
        // No content, just serves as a marker class
    }

    /** String "required" */
    class RequiredToolChoice extends ToolChoice {
        // No content, just serves as a marker class
    }

    class NamedToolChoice extends ToolChoice {
        public String name; // The ID (or type) of the default tool to apply
    }

    /**
     * "function" maps to FunctionTool and "web_search" to WebSearchTool. An unmapped type string
     * cannot be read into a concrete tool.
     */
    @PolyJSON({
            @Mapping(value = FunctionTool.class, type = "function"),
            @Mapping(value = WebSearchTool.class, type = "web_search"),
    })
    abstract class AbstractTool {}

    class FunctionTool extends AbstractTool {
        public FunctionToolDesc function;
    }

    /**
     * Constants are in lower case, so their names serialize as lower-case strings and must be
     * given that way in settings.
     */
    public enum UserLocationType {
        none,
        approximate,
        precise
    }

    public class UserLocation {
        /**
         * Defaults to approximate. It can still be set to null, which isPrecise and
         * isEmptyOrDisable treat as not precise and not disabled.
         */
        public @Nullable UserLocationType type = UserLocationType.approximate;

        // location labels (only for approximate)
        public @Nullable String city;
        public @Nullable String region;

        // shared
        public @Nullable String country;
        public @Nullable String timezone;

        // value specific to precise location
        public @Nullable Double latitude;
        public @Nullable Double longitude;

        /**
         * True when the type is none, whatever else is filled in, or when every label and
         * coordinate is blank or null. Example: type precise with nothing else set counts as
         * empty. A null type with city set does not.
         */
        public boolean isEmptyOrDisable() {
            return type == UserLocationType.none || (
                    StringUtils.isBlank(city)
                    && StringUtils.isBlank(region)
                    && StringUtils.isBlank(country)
                    && StringUtils.isBlank(timezone)
                    && latitude == null
                    && longitude == null);
        }

        public void validateValues() {
            // The mode checks run before the range checks, so a mode mismatch is reported first.
            // Example: approximate with latitude 10 fails here. Precise with only latitude fails
            // at the next check. Precise with latitude 95 and longitude 0 fails the range check.
            if (!isPrecise() && (latitude != null || longitude != null)) {
                throw new IllegalArgumentException("Latitude and longitude require precise user location");
            }
            if (isPrecise() && (latitude == null || longitude == null)) {
                throw new IllegalArgumentException("Precise user location requires both latitude and longitude");
            }
            if (latitude != null && (latitude < -90 || latitude > 90)) {
                throw new IllegalArgumentException("User location latitude must be between -90 and 90");
            }
            if (longitude != null && (longitude < -180 || longitude > 180)) {
                throw new IllegalArgumentException("User location longitude must be between -180 and 180");
            }
        }

        /**
         * A null type is not precise, so it goes through the non-precise branch of validateValues.
         */
        public boolean isPrecise() {
            return type == UserLocationType.precise;
        }
    }

    public class WebSearchTool extends AbstractTool {
        /**
         * Both flags default to true. The lists, maxUses and userLocation stay null when not set,
         * which the WebSearchSupportedFeature predicates read as "not set".
         */
        public boolean enabled = true;
        public boolean failIfUnsupported = true;
        public @Nullable List<String> allowedDomains;
        public @Nullable List<String> blockedDomains;
        public @Nullable Integer maxUses;
        public @Nullable UserLocation userLocation;

        /**
         * Guards every location feature check: a null location, or one that is disabled or empty,
         * counts as no location.
         */
        public boolean hasActiveLocation() {
            return userLocation != null && !userLocation.isEmptyOrDisable();
        }
    }

    /**
     * Describes the web search settings that may or may not be supported by a given LLM.
     * Each enum specifies the name of the setting, a way to check whether it is set, and a flag indicating whether it
     * should raise a warning if not supported (true for the user location values).
     * Use {@link WebSearchSupportedFeature#isSet} to check whether a setting is set on a tool.
     */
    public static enum WebSearchSupportedFeature {
        /**
         * The two-argument constants default warnIfUnsupported to false, while each location
         * constant passes true. Each location predicate calls hasActiveLocation first, so it stops
         * before touching a null userLocation. Example: with type none and city set,
         * USER_LOCATION_CITY reports not set. The domain lists count only when they are non-empty.
         */
        ALLOWED_DOMAINS("allowedDomains", t -> t.allowedDomains != null && !t.allowedDomains.isEmpty()),
        BLOCKED_DOMAINS("blockedDomains", t -> t.blockedDomains != null && !t.blockedDomains.isEmpty()),
        MAX_USES("maxUses", t -> t.maxUses != null),
        LOCATION_APPROXIMATE("userLocation.approximate", t -> t.hasActiveLocation() && !t.userLocation.isPrecise(), true),
        LOCATION_PRECISE("userLocation.precise", t -> t.hasActiveLocation() && t.userLocation.isPrecise(), true),
        USER_LOCATION_CITY("userLocation.city", t -> t.hasActiveLocation() && StringUtils.isNotBlank(t.userLocation.city), true),
        USER_LOCATION_REGION("userLocation.region", t -> t.hasActiveLocation() && StringUtils.isNotBlank(t.userLocation.region), true),
        USER_LOCATION_COUNTRY("userLocation.country", t -> t.hasActiveLocation() && StringUtils.isNotBlank(t.userLocation.country), true),
        USER_LOCATION_TIMEZONE("userLocation.timezone", t -> t.hasActiveLocation() && StringUtils.isNotBlank(t.userLocation.timezone), true),
        USER_LOCATION_LATITUDE("userLocation.latitude", t -> t.hasActiveLocation() && t.userLocation.latitude != null, true),
        USER_LOCATION_LONGITUDE("userLocation.longitude", t -> t.hasActiveLocation() && t.userLocation.longitude != null, true);

        /**
         * Path-like name of the setting, such as userLocation.city, available to code that reports
         * an unsupported feature.
         */
        public final String value;
        public final boolean warnIfUnsupported;
        private final Predicate<WebSearchTool> validator;

        /**
         * Delegates with warnIfUnsupported false, so only the constants that pass true explicitly
         * are flagged for warnings.
         */
        WebSearchSupportedFeature(String value, Predicate<WebSearchTool> validator) {
            this(value, validator, false);
        }

        WebSearchSupportedFeature(String value, Predicate<WebSearchTool> validator, boolean warnIfUnsupported) {
            this.value = value;
            this.validator = validator;
            this.warnIfUnsupported = warnIfUnsupported;
        }

        /**
         * Runs the constant's predicate on the tool. The tool itself must be non-null, because the
         * predicates dereference it.
         */
        public boolean isSet(WebSearchTool tool) {
            return validator.test(tool);
        }
    }

    public class FunctionToolDesc {
        public String name;
        public @Nullable String description;
        public @Nullable Boolean strict;
        public @Nullable Boolean compatible;
        /**
         * Kept private, so reads go through getParameters, which supplies a default schema when
         * none is stored.
         */
        @JsonAdapter(GsonNullableJsonElementTypeAdapterFactory.class) private @Nullable JsonObject parameters;

        /**
         * When nothing is stored, it returns a new minimal object schema with empty properties on
         * each call, so edits to that result are not kept. When a schema is stored,
         * getAsJsonObject returns the stored object itself, so edits to it persist.
         */
        public JsonObject getParameters() {
            if (this.parameters == null) {
                JsonObject obj = new JsonObject();
                obj.addProperty("type", "object");
                obj.add("properties", new JsonObject());
                return obj;
            }
            return this.parameters.getAsJsonObject();
        }

        public void setParameters(@Nullable JsonObject parameters) {
            this.parameters = parameters;
        }
    }

    // MAYBE: add "json" content part type
    public static enum ChatMessagePartType {
        /** Plain text */
        TEXT,
        /** Image converted to a Base64 string, embedded in an object */
        IMAGE_INLINE,
        /** Image URL. Either an HTTP URL or a data URI. Typically used for agent sources */
        IMAGE_URI,
        /** Image filename and folder ID. Only for use in tool outputs */
        IMAGE_REF
    }

    public class ChatMessagePart {
        /**
         * type decides which fields matter: text for TEXT, inlineImage and imageMimeType for
         * IMAGE_INLINE, and imageUrl for IMAGE_URI. The with* methods switch type but do not clear
         * the other fields.
         */
        public ChatMessagePartType type = ChatMessagePartType.TEXT;

        public @Nullable String text;

        public @Nullable String imageMimeType;
        public @Nullable String inlineImage;
        public @Nullable String imageUrl;

        /**
         * Anchored at both ends. Group 1 is the media type starting with image/, and group 2 is
         * everything after base64,. For example, "data:image/png;base64,AAAA" gives image/png and
         * AAAA. "." does not match line breaks, so data split across lines does not match.
         */
        private final static Pattern inlineImageMatcherPattern = Pattern.compile("^data:(image/[^;]+);base64,(.*)$");

        public ChatMessagePart() {
        }

        /**
         * Copies only the five fields declared here. Passing a ToolOutputPart yields a plain
         * ChatMessagePart without its folderId and path.
         */
        public ChatMessagePart(ChatMessagePart other) {
            this.type = other.type;

            this.text = other.text;
            this.imageMimeType = other.imageMimeType;
            this.inlineImage = other.inlineImage;
            this.imageUrl = other.imageUrl;
        }

        /**
         * Sets type TEXT and the text, and returns this for chaining. Image fields from earlier
         * use are left as they were.
         */
        public ChatMessagePart withText(String text) {
            this.type = ChatMessagePartType.TEXT;
            this.text = text;
            return this;
        }

        /**
         * Resolves the MIME type from the extension. When fromExtension yields null, for an
         * unknown or null extension, the part is built with a null MIME type rather than failing.
         */
        public ChatMessagePart withInlineImageFromExtension(String inlineImage, @Nullable String extension) {
            MimeTypeUtils.MimeType mt = MimeTypeUtils.fromExtension(extension);
            String mimeType = Optional.ofNullable(mt).map(m -> m.mimeType).orElse(null);
            return withInlineImage(inlineImage, mimeType);
        }

        /**
         * Mutates this part in place and returns it, so it can be chained right after
         * construction.
         */
        public ChatMessagePart withInlineImage(String inlineImage, @Nullable String mimeType) {
            this.type = ChatMessagePartType.IMAGE_INLINE;
            this.inlineImage = inlineImage;
            this.imageMimeType = mimeType;
            return this;
        }

        /** Returns true if this part contains an image */
        public boolean containsImageData() {
            // An IMAGE_URI counts only when it is a data: URL, so http links report false.
            // Switching on a null type throws NullPointerException, so type must be set.
            return switch (this.type) {
                case IMAGE_INLINE -> true;
                case IMAGE_URI -> StringUtils.startsWith(this.imageUrl, "data:");
                default -> false;
            };
        }

        /** Returns the Base64 data encoding the image. Fails if `!containsImageData()` */
        public String getImageData() {
            // For IMAGE_URI, everything after "data:" is returned, so the media type and
            // ";base64," stay in the result: "data:image/png;base64,AAAA" gives
            // "image/png;base64,AAAA". The assert runs only when assertions are enabled.
            return switch (this.type) {
                case IMAGE_INLINE -> this.inlineImage;
                case IMAGE_URI -> {
                    assert StringUtils.startsWith(this.imageUrl, "data:");
                    yield this.imageUrl.substring("data:".length());
                }
                default -> throw new UnsupportedOperationException("This chat message part contains no image.");
            };
        }

        /**
         * Keeps the first 50 characters and appends a marker. For example, 120 characters become
         * 50 plus "... (truncated)". Null and short strings come back unchanged.
         */
        private static String truncate(String data) {
            int limit = 50;
            if (data != null && data.length() > limit) {
                return StringUtils.substring(data, 0, limit) + "... (truncated)";
            }
            return data;
        }

        /** Truncates image data if this part contains an image */
        public void trimImageData() {
            // Mutates the part in place, so callers deep-copy first, as getSafeForLoggingCopy
            // does. IMAGE_URI parts with ordinary URLs are left whole.
            if (this.type == ChatMessagePartType.IMAGE_INLINE) {
                this.inlineImage = truncate(this.inlineImage);
            } else if (this.type == ChatMessagePartType.IMAGE_URI && StringUtils.startsWith(this.imageUrl, "data:")) {
                this.imageUrl = truncate(this.imageUrl);
            }
        }

        /**
         * IMAGE_INLINE returns the stored data and MIME type as they are, and the MIME type may be
         * null. IMAGE_URI must be a data URL that fits the pattern. Because the pattern is
         * anchored, find here acts as a full match.
         */
        public Base64Image getBase64Image() {
            switch (this.type) {
                case IMAGE_INLINE:
                    return new Base64Image(this.inlineImage, this.imageMimeType);
                case IMAGE_URI:
                    String imageUrl = this.imageUrl;
                    if (imageUrl == null) {
                        throw new UnsupportedOperationException("This part contains no image.");
                    }
                    Matcher matcher = inlineImageMatcherPattern.matcher(imageUrl);
                    if (matcher.find()) {
                        String mimeType = StringUtils.isBlank(matcher.group(1)) ? "image/jpeg" : matcher.group(1);
                        String imageData = matcher.group(2);
                        return new Base64Image(imageData, mimeType);
                    } else {
                        throw new UnsupportedOperationException("Image parts are only supported with data URLs");
                    }
                default:
                    throw new UnsupportedOperationException("This part contains no image.");
            }
        }
    }

    /**
     * Plain pair of Base64 payload and MIME type. The constructor stores both as given, nulls
     * included.
     */
    public class Base64Image {
        public String base64Data;
        public String mimeType;

        public Base64Image(String base64Data, String mimeType) {
            this.base64Data = base64Data;
            this.mimeType = mimeType;
        }
    }

    public class ToolOutput {
        /**
         * The copy constructor uses the ToolOutputPart copy constructor, so copies keep each
         * part's folderId and path. A null parts list stays null.
         */
        public String callId;
        public String output;
        public @Nullable List<ToolOutputPart> parts;

        public ToolOutput() {
        }

        public ToolOutput(ToolOutput other) {
            this.callId = other.callId;
            this.output = other.output;
            if (other.parts != null) {
                this.parts = other.parts.stream().map(ToolOutputPart::new).collect(Collectors.toList());
            }
        }
    }

    public class ToolOutputPart extends ChatMessagePart {
        /**
         * folderId and path locate the image for IMAGE_REF parts, and toInlineImage requires both.
         */
        public @Nullable String folderId; // Full folder ID
        public @Nullable String path;

        public ToolOutputPart() {

        }

        public ToolOutputPart(ToolOutputPart other) {
            super(other);
            this.folderId = other.folderId;
            this.path = other.path;
        }

        /**
         * Converts an image reference to an inline image, if it is one.
         * Throws an UnsupportedOperationException if it isn't.
         */
        public ChatMessagePart toInlineImage(AuthCtx authCtx) throws Exception  {
            // The checks run in a fixed order: part type, then folderId, then path. Each failure
            // throws before any service is touched.
            if (this.type != ChatMessagePartType.IMAGE_REF) {
                throw new UnsupportedOperationException("This part is not an image reference.");
            }
            if (this.folderId == null) {
                throw new IllegalArgumentException("folder ID must be set on image reference parts");
            }
            if (this.path == null) {
                throw new IllegalArgumentException("image path must be set on image reference parts");
            }
            // The stored ID must be a full folder ID. Its project key and ID are resolved again,
            // smartly, before the permission check.
            AnyLoc loc = AnyLoc.resolveFull(this.folderId);
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            ManagedFoldersService managedFoldersService = SpringUtils.getBean(ManagedFoldersService.class);
            ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
            ManagedFolder mf;
            try (Transaction t = transactionService.beginRead()) {
                AnyLoc managedFolderLoc = AnyLoc.resolveSmart(loc.getProjectKey(), loc.getId());
                // The read permission is checked inside the read transaction and before the folder
                // is loaded, so a caller without access never obtains the folder object.
                projectsService.checkPermissionRegardlessOfContext(authCtx, managedFolderLoc.getProjectKey(), ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderLoc.getId(), SerializedProject.ReaderAuthorization.Mode.READ);
                mf = managedFoldersService.getMandatoryUnsafe(managedFolderLoc);
            }

            ChatMessagePart part;
            // The handler is opened with the caller's auth after the transaction has closed.
            // Try-with-resources closes the stream and then the handler, even when reading fails.
            try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
                Callable<InputStream> imageStream = () -> handler.getInputStream(this.path).rawStream();
                try (InputStream img = imageStream.call()) {
                    // The whole file is read into memory before Base64 encoding, so memory use
                    // grows with image size. The MIME type comes from the path extension and may
                    // be null.
                    byte[] sourceBytes = IOUtils.toByteArray(img);
                    MimeTypeUtils.MimeType fullMimeType = MimeTypeUtils.fromExtension(FilenameUtils.getExtension(this.path));
                    String mimeType = Optional.ofNullable(fullMimeType).map(m -> m.mimeType).orElse(null);
                    part = new ChatMessagePart()
                        .withInlineImage(
                                Base64.getEncoder().encodeToString(sourceBytes),
                                mimeType
                        );
                }
            }
            return part;
        }
    }

    /**
     * Carries what is shown when a tool call awaits validation. hierarchy starts empty, and the
     * copy constructor requires a non-null hierarchy.
     */
    public class ToolValidationRequest {
        public String id;

        public List<HierarchyEntry> hierarchy = new ArrayList<>();
        public String message;
        public boolean allowEditingInputs;
        public String toolRef;
        public String toolName;
        public String toolType;
        public String toolDescription;
        public JsonSchema toolInputSchema;
        public AbstractToolCall toolCall;

        public ToolValidationRequest() {}

        public ToolValidationRequest(ToolValidationRequest other) {
            this.id = other.id;
            // Stream.toList gives an unmodifiable list, so the copy's hierarchy cannot be appended
            // to. The schema is deep-copied and the tool call is copied through its own copy
            // method.
            this.hierarchy = other.hierarchy.stream().map(HierarchyEntry::copy).toList();
            this.message = other.message;
            this.allowEditingInputs = other.allowEditingInputs;
            this.toolRef = other.toolRef;
            this.toolName = other.toolName;
            this.toolType = other.toolType;
            this.toolDescription = other.toolDescription;
            this.toolInputSchema = JSON.deepCopy(other.toolInputSchema);
            if (other.toolCall != null) {
                this.toolCall = other.toolCall.copy();
            }
        }
    }

    /**
     * validated reports the decision and arguments optionally carries edited inputs. The copy
     * constructor copies all three fields directly, since they are immutable values.
     */
    public class ToolValidationResponse {
        public String validationRequestId;
        public boolean validated;
        public @Nullable String arguments;

        public ToolValidationResponse() {}

        public ToolValidationResponse(ToolValidationResponse other) {
            this.validationRequestId = other.validationRequestId;
            this.validated = other.validated;
            this.arguments = other.arguments;
        }
    }

    /**
     * "function" is the only mapped type, so FunctionToolCall is the only concrete call that can
     * be read from JSON.
     */
    @PolyJSON({
            @Mapping(value = FunctionToolCall.class, type = "function")
    })
    abstract class AbstractToolCall {
        /** Uniquely identifies this tool call within the LLM response */
        public @Nullable String id;

        /** Optional index for streaming tool call chunks */
        public @Nullable Integer index;

        public @Nullable JsonObject llmReasoning;

        // Each subclass must return an independent copy. ChatMessage and ToolValidationRequest
        // copy their calls through this method.
        public abstract AbstractToolCall copy();
    }

    /** Least common denominator */
    @PyModel
    public static class FunctionToolCall extends AbstractToolCall {
        public FunctionToolCallInfo function;

        @Override
        public AbstractToolCall copy() {
            FunctionToolCall copy = new FunctionToolCall();
            copy.id = this.id;
            copy.index = this.index;
            copy.function = new FunctionToolCallInfo();
            copy.function.name = this.function.name;
            copy.function.arguments = this.function.arguments;
            copy.llmReasoning = JSON.deepCopy(this.llmReasoning);
            return copy;
        }
    }

    public static class FunctionToolCallInfo {
        public @Nullable String name;
        /**
         * Comes in the form of a JSON string which might be valid or invalid.
         * It is parsed as JSON, see parseToJsonObject.
         * Not nullable a priori, but can be null or blank if streaming.
         */
        public String arguments;
    }

    @PyModel
    public static class ChatMessage {
        /**
         * Equal to the "\n" that getText and getTextEvenIfNotTextOnly use for joining parts. Those
         * methods write the literal rather than this constant.
         */
        public static final String PARTS_JOINING_SEPARATOR = "\n";

        public String role;

        /** Not included when parts is non-null */
        private @Nullable String content;

        /** Used with few-shot by agents */
        public @Nullable Boolean partOfExample;

        public @Nullable List<ChatMessagePart> parts;
        public @Nullable List<ToolOutput> toolOutputs;
        public @Nullable List<AbstractToolCall> toolCalls;
        public @Nullable List<ToolValidationRequest> toolValidationRequests;
        public @Nullable List<ToolValidationResponse> toolValidationResponses;
        public @Nullable MemoryFragment memoryFragment;
        public @Nullable HierarchyEntry memoryFragmentTarget;

        public ChatMessage() {
        }

        public ChatMessage(String role, String content) {
            this.role = role;
            this.content = content;
        }

        /**
         * Makes a deep copy, so edits to the copy do not reach the original. Parts, tool calls and
         * outputs use Collectors.toList. Validation requests and responses use Stream.toList,
         * whose lists are unmodifiable.
         */
        public ChatMessage(ChatMessage other) {
            this.role = other.role;
            this.content = other.content;
            this.partOfExample = other.partOfExample;
            if (other.parts != null) {
                this.parts = other.parts.stream().map(ChatMessagePart::new).collect(Collectors.toList());
            }
            if (other.toolCalls != null) {
                this.toolCalls = other.toolCalls.stream().map(AbstractToolCall::copy).collect(Collectors.toList());
            }
            if (other.toolOutputs != null) {
                this.toolOutputs = other.toolOutputs.stream().map(ToolOutput::new).collect(Collectors.toList());
            }
            if (other.toolValidationRequests != null) {
                this.toolValidationRequests = other.toolValidationRequests
                    .stream()
                    .map(ToolValidationRequest::new)
                    .toList();
            }
            if (other.toolValidationResponses != null) {
                this.toolValidationResponses = other.toolValidationResponses
                    .stream()
                    .map(ToolValidationResponse::new)
                    .toList();
            }
            if (other.memoryFragment != null) {
                this.memoryFragment = new MemoryFragment(other.memoryFragment);
            }
            if (other.memoryFragmentTarget != null) {
                this.memoryFragmentTarget = other.memoryFragmentTarget.copy();
            }
        }

        /**
         * Each part is copied, so later edits to the caller's parts do not reach this message.
         * parts must be non-null, and content stays null.
         */
        public ChatMessage(String role, List<ChatMessagePart> parts) {
            this.role = role;
            this.parts = parts.stream().map(ChatMessagePart::new).collect(Collectors.toList());
        }

        /**
         * Marks the message as a few-shot example and returns it, for chaining after construction.
         */
        public ChatMessage withIsPartOfExample() {
            this.partOfExample = true;
            return this;
        }

        /**
         * Uses the role "memoryFragment", which is not among the Role constants. The fragment and
         * target are stored by reference, not copied, and filterMemoryFragmentsMessagesForLlm
         * reads the memoryFragment field.
         */
        public static ChatMessage wrapMemoryFragment(MemoryFragment memoryFragment, HierarchyEntry memoryFragmentTarget) {
            ChatMessage m = new ChatMessage();
            m.role = "memoryFragment";
            m.memoryFragment = memoryFragment;
            m.memoryFragmentTarget = memoryFragmentTarget;
            return m;
        }

        /** Returns true if this message has no images */
        public boolean isTextOnly() {
            // A null parts list counts as text-only, and so does an empty one, because allMatch on
            // an empty stream is true.
            return this.parts == null || this.parts.stream().allMatch(p -> p.type == ChatMessagePartType.TEXT);
        }

        /** Returns all of the text in this message. Fails if `!isTextOnly()`. */
        public String getText() {
            // Throws for any message that has a non-text part. Example: parts TEXT "a" and TEXT
            // "b" give "a\nb", and an empty parts list gives "".
            if (!this.isTextOnly()) {
                throw new IllegalArgumentException("This message is not text-only");
            }
            if (this.parts == null) { // also implies |content| != null
                return this.content;
            }
            return this.parts.stream().map(p -> p.text).collect(Collectors.joining("\n"));
        }

        /** Returns all of the text in this message. Returns some text even if `!isTextOnly()`. */
        public String getTextEvenIfNotTextOnly() {
            // Never throws for image parts. Their null text becomes "", so TEXT "a" followed by an
            // image gives "a\n".
            if (this.parts == null) { // also implies |content| != null
                return this.content;
            }
            return this.parts.stream().map(p -> p.text == null ? "" : p.text).collect(Collectors.joining("\n"));
        }

        /** Sets the text of this message, dropping any parts. */
        public void setTextOnly(String text) {
            // Clearing parts is what makes content the source of text again, because the text
            // getters read content only when parts is null.
            this.parts = null;
            this.content = text;
        }

        /** Trims image data (image part and tool outputs) if images are present in the message */
        public void trimImageParts() {
            // Mutates in place: it covers direct parts, tool-output parts, and, recursively, each
            // non-null message inside a memory fragment.
            if (this.parts != null) {
                for (ChatMessagePart part : this.parts) {
                    part.trimImageData();
                }
            }
            if (this.toolOutputs != null) {
                for (ToolOutput toolOutput : this.toolOutputs) {
                    if (toolOutput.parts != null) {
                        for (ChatMessagePart part : toolOutput.parts) {
                            part.trimImageData();
                        }
                    }
                }
            }
            if (this.memoryFragment != null) {
                for (ChatMessage message : this.memoryFragment.messages) {
                    if (message != null) {
                        message.trimImageParts();
                    }
                }
            }
        }

        /**
         * role is a plain String, so these constants are not enforced. getValue gives the
         * lower-case string to compare with or assign to it.
         */
        public enum Role {
            SYSTEM("system"),
            USER("user"),
            ASSISTANT("assistant"),
            TOOL("tool");

            private final String value;

            Role(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * Either field may be set. hasText and hasImage only test for null, so an empty string still
     * counts as present.
     */
    static class EmbeddingQuery {
        // TODO: Must ensure at least one field is set
        public @Nullable String text;
        public @Nullable String inlineImage;

        public boolean hasImage() {
            return this.inlineImage != null;
        }

        public boolean hasText() {
            return this.text != null;
        }

        /**
         * Returns this same object when no truncation is needed, and a deep copy only when the
         * image exceeds 50 characters. Callers must therefore not modify the result. Example: a
         * 30-character image comes back as the original.
         */
        public EmbeddingQuery getSafeForLoggingCopy() {
            final int limit = 50;
            if (this.inlineImage != null && this.inlineImage.length() > limit) {
                EmbeddingQuery queryCopy = JSON.deepCopy(this);
                queryCopy.inlineImage = StringUtils.substring(queryCopy.inlineImage, 0, limit) + "... (truncated)";
                return queryCopy;
            } else {
                return this;
            }
        }
    }

    // MAYBE: Override RetryableSettings
    static class EmbeddingSettings {
        /**
         * context starts empty and textOverflowMode defaults to TRUNCATE, so overflowing text is
         * cut rather than rejected unless FAIL is chosen.
         */
        public JsonObject context = new JsonObject();
        public TextOverflowMode textOverflowMode = TextOverflowMode.TRUNCATE;
    }

    /** The "modality" that the embedding uses. Can be text or image. */
    public static enum EmbeddingType {
        TEXT,
        IMAGE;

        /**
         * Maps each modality to the connection's query type. The default branch is needed because
         * a switch statement does not prove exhaustiveness, and neither constant reaches it.
         */
        public AbstractLLMConnection.QueryType getQueryType() {
            switch (this) {
                case TEXT: return AbstractLLMConnection.QueryType.textEmbedding;
                case IMAGE: return AbstractLLMConnection.QueryType.imageEmbedding;
                default: throw new RuntimeException("Unreachable");
            }
        }
    }

    public static enum TextOverflowMode {
        TRUNCATE, /* Truncate overflowing text and return an embedding */
        FAIL /* Raise an error when some text overflows */
    }

    public static class PredictedClassProba {
        public String className;
        /**
         * One entry per class in SimpleCompletionResponse.predictedClassProbas, holding the class
         * name and its probability as a primitive double.
         */
        public double proba;
    }

    /** Details about a single built-in tool call executed on the LLM provider side (e.g. a web search) */
    @PyModel
    static class LlmSideToolCall {
        public String toolName; // "web_search"
        public @Nullable String status;
        public JsonObject input = new JsonObject();
        public JsonObject output = new JsonObject();
        public @Nullable Long startedAtMs;
        public @Nullable Long endedAtMs;
        /**
         * Marked transient, so it is not serialized, but copy still carries it over.
         */
        public transient @Nullable String providerCallId;

        /**
         * The input and output objects are deep-copied, and a null one becomes a new empty object.
         * A copy therefore never has null input or output, unlike the original.
         */
        public LlmSideToolCall copy() {
            LlmSideToolCall copy = new LlmSideToolCall();
            copy.toolName = this.toolName;
            copy.status = this.status;
            copy.providerCallId = this.providerCallId;
            copy.input = this.input == null ? new JsonObject() : JSON.deepCopy(this.input);
            copy.output = this.output == null ? new JsonObject() : JSON.deepCopy(this.output);
            copy.startedAtMs = this.startedAtMs;
            copy.endedAtMs = this.endedAtMs;
            return copy;
        }

        /**
         * Returns the duration only when both times are set and the end is not before the start.
         * For example, 1000 and 1450 give 450, while start 1000 and end 900 give null.
         */
        public @Nullable Long durationMs() {
            if (startedAtMs != null && endedAtMs != null && endedAtMs >= startedAtMs) {
                return endedAtMs - startedAtMs;
            }
            return null;
        }
    }

    /** Metadata about computational resources, to accommodate for provider/pricing differences */
    static class UsageMetadata {
        /**
         * Boxed counters, so null means "not reported" rather than 0. The constructors below fill
         * each one from a specific response or exception type.
         */
        public Integer promptTokens;
        public Integer cacheReadInputTokens;
        public Integer cacheWriteInputTokens;
        public Integer completionTokens;
        public Integer reasoningTokens;
        public Integer totalTokens;
        public Boolean tokenCountsAreEstimated;
        public Double estimatedCost;
        public Integer images;
        public Map<String, LlmSideToolUsage> llmSideToolUse;

        public static class LlmSideToolUsage {
            /**
             * A nullable request count per provider-side tool name. It is kept in maps keyed by
             * tool name, as in llmSideToolUse.
             */
            public @Nullable Integer requests;

            public LlmSideToolUsage() {
            }

            public LlmSideToolUsage(@Nullable Integer requests) {
                this.requests = requests;
            }
        }

        public static @Nullable Map<String, LlmSideToolUsage> copyLlmSideToolUse(
                @Nullable Map<String, LlmSideToolUsage> source) {
            // null gives null and an empty map gives a new empty map. Otherwise each entry gets a
            // new LlmSideToolUsage, so the copy shares no objects. A null value becomes an entry
            // with null requests.
            if (source == null || source.isEmpty()) {
                return source == null ? null : new HashMap<>();
            }
            Map<String, LlmSideToolUsage> copy = new HashMap<>();
            for (Map.Entry<String, LlmSideToolUsage> entry : source.entrySet()) {
                Integer requests = entry.getValue() == null ? null : entry.getValue().requests;
                copy.put(entry.getKey(), new LlmSideToolUsage(requests));
            }
            return copy;
        }

        public static @Nullable Map<String, ComputeResourceUsage.InternalLLMUsageData.InternalLlmSideToolUsage> toInternalLlmSideToolUse(
                @Nullable Map<String, LlmSideToolUsage> source) {
            // Has the same shape as copyLlmSideToolUse but targets the internal usage type passed
            // to incrementLlmSideToolUse. null stays null and empty becomes empty.
            if (source == null || source.isEmpty()) {
                return source == null ? null : new HashMap<>();
            }
            Map<String, ComputeResourceUsage.InternalLLMUsageData.InternalLlmSideToolUsage> copy = new HashMap<>();
            for (Map.Entry<String, LlmSideToolUsage> entry : source.entrySet()) {
                Integer requests = entry.getValue() == null ? null : entry.getValue().requests;
                copy.put(entry.getKey(), new ComputeResourceUsage.InternalLLMUsageData.InternalLlmSideToolUsage(requests));
            }
            return copy;
        }

        public static void incrementRequests(
                Map<String, LlmSideToolUsage> llmSideToolUse,
                String toolName,
                @Nullable Integer requests) {
            // A null count leaves the map untouched and adds no key. Otherwise the entry is
            // created if missing and the counts are combined with DKUtils.safeAdd. The map must be
            // mutable.
            if (requests == null) {
                return;
            }
            LlmSideToolUsage usage = llmSideToolUse.computeIfAbsent(toolName, k -> new LlmSideToolUsage());
            usage.requests = DKUtils.safeAdd(usage.requests, requests);
        }

        public UsageMetadata() {
        }

        /**
         * Copies the counters and a fresh tool-use map, so the metadata does not share that map
         * with the response.
         */
        public UsageMetadata(SimpleCompletionResponse r) {
            this.promptTokens = r.promptTokens;
            this.cacheReadInputTokens = r.cacheReadInputTokens;
            this.cacheWriteInputTokens = r.cacheWriteInputTokens;
            this.completionTokens = r.completionTokens;
            this.reasoningTokens = r.reasoningTokens;
            this.totalTokens = r.totalTokens;
            this.tokenCountsAreEstimated = r.tokenCountsAreEstimated;
            this.estimatedCost = r.estimatedCost;
            this.llmSideToolUse = copyLlmSideToolUse(r.llmSideToolUse);
        }

        public UsageMetadata(StreamedCompletionResponseFooter f) {
            this.promptTokens = f.promptTokens;
            this.cacheReadInputTokens = f.cacheReadInputTokens;
            this.cacheWriteInputTokens = f.cacheWriteInputTokens;
            this.completionTokens = f.completionTokens;
            this.reasoningTokens = f.reasoningTokens;
            this.totalTokens = f.totalTokens;
            this.tokenCountsAreEstimated = f.tokenCountsAreEstimated;
            this.estimatedCost = f.estimatedCost;
            this.llmSideToolUse = copyLlmSideToolUse(f.llmSideToolUse);
        }

        /**
         * Embeddings have no completion side, so totalTokens is set to the prompt count. Cache,
         * reasoning and tool fields stay null.
         */
        public UsageMetadata(SimpleEmbeddingResponse r) {
            this.promptTokens = r.promptTokens;
            this.totalTokens = r.promptTokens;
            this.tokenCountsAreEstimated = r.tokenCountsAreEstimated;
            this.estimatedCost = r.estimatedCost;
        }

        /**
         * images holds the number of generated images, so r.images must be non-null. totalTokens
         * again equals promptTokens.
         */
        public UsageMetadata(ImageGenerationResponse r) {
            this.promptTokens = r.promptTokens;
            this.totalTokens = r.promptTokens;
            this.estimatedCost = r.estimatedCost;
            this.images = r.images.size();
        }

        /**
         * Copies every counter the exception carries, so failed calls produce the same usage shape
         * as successful ones.
         */
        public UsageMetadata(LLMException exception) {
            this.promptTokens = exception.promptTokens;
            this.cacheReadInputTokens = exception.cacheReadInputTokens;
            this.cacheWriteInputTokens = exception.cacheWriteInputTokens;
            this.completionTokens = exception.completionTokens;
            this.reasoningTokens = exception.reasoningTokens;
            this.totalTokens = exception.totalTokens;
            this.estimatedCost = exception.estimatedCost;
            this.llmSideToolUse = copyLlmSideToolUse(exception.llmSideToolUse);
        }

        /**
         * Reranking carries only a cost, so every token field stays null.
         */
        public UsageMetadata(SingleRerankingResponse r) {
            this.estimatedCost = r.estimatedCost;
        }
    }

    /**
     * Types of spans which represent the total usage cost.
     * LOW priority types get ignored if they are direct children or grand-children of a HIGH priority span.
     */
    static enum TotalUsageSpanType {
        /**
         * The name sets of the five constants are disjoint, so from finds at most one match and
         * the order of constants does not matter.
         */
        COMPLETION(TotalUsagePriority.LOW, Set.of(
            "DKU_LLM_MESH_COMPLETION_QUERY",
            "DKU_LLM_MESH_COMPLETION_QUERY_STREAMED"
        )),
        IMAGE_GENERATION(TotalUsagePriority.LOW, Set.of(
            "DKU_LLM_MESH_IMAGE_GENERATION_QUERY"
        )),
        EMBEDDING(TotalUsagePriority.LOW, Set.of(
            "DKU_LLM_MESH_EMBEDDING_QUERY"
        )),
        RERANKING(TotalUsagePriority.LOW, Set.of(
            "DKU_LLM_MESH_RERANKING_QUERY"
        )),
        /**
         * GUARDRAIL is the only HIGH priority type. By the enum's rule, completion, image,
         * embedding and reranking spans directly or one level under a guardrail span are ignored.
         */
        GUARDRAIL(TotalUsagePriority.HIGH, Set.of(
            "DKU_LLM_MESH_QUERY_ENFORCEMENT",
            "DKU_LLM_MESH_RESPONSE_ENFORCEMENT"
        ));

        /**
         * The call and cache-hit names are not in any constant's set, so from returns null for
         * those spans.
         */
        public final static String LLM_MESH_CALL_SPAN_NAME = "DKU_LLM_MESH_LLM_CALL";
        public final static String LLM_MESH_CALL_STREAMED_SPAN_NAME = "DKU_LLM_MESH_LLM_CALL_STREAMED";
        public final static Set<String> CALL_SPAN_NAMES = Set.of(
            LLM_MESH_CALL_SPAN_NAME,
            LLM_MESH_CALL_STREAMED_SPAN_NAME
        );
        public final static String CACHE_HIT_SPAN_NAME = "DKU_LLM_MESH_CACHE_HIT";

        public final TotalUsagePriority priority;
        public final Set<String> spanNames;

        /**
         * Scans every constant and returns the first whose set contains the name, or null for any
         * other name. The observation itself must be non-null.
         */
        public static TotalUsageSpanType from(LLMMeshTraceObservation observation) {
            for (var spanType : TotalUsageSpanType.values()) {
                if (spanType.spanNames.contains(observation.name)) {
                    return spanType;
                }
            }
            return null;
        }

        TotalUsageSpanType(TotalUsagePriority priority, Set<String> spanNames) {
            this.priority = priority;
            this.spanNames = spanNames;
        }
    }

    /**
     * Only two levels are defined. TotalUsageSpanType assigns HIGH to GUARDRAIL and LOW to every
     * other constant.
     */
    static enum TotalUsagePriority {
        LOW,
        HIGH
    }

    static public class TotalUsage {
        /**
         * Boxed totals, where null means "nothing counted". details holds per-span-type sub-totals
         * that have the same shape, recursively.
         */
        public Integer promptTokens;
        public Integer cacheReadInputTokens;
        public Integer cacheWriteInputTokens;
        public Integer completionTokens;
        public Integer reasoningTokens;
        public Integer totalTokens;
        public Double estimatedCost;
        public Integer images;
        public Integer llmMeshCalls;
        public Integer llmCacheHits;
        public Map<TotalUsageSpanType, TotalUsage> details;
        public Map<String, UsageMetadata.LlmSideToolUsage> llmSideToolUse;

        public TotalUsage() {}

        /**
         * Makes a deep copy of the tool-use map and of every detail entry, recursively. Empty maps
         * in the source become null in the copy.
         */
        public TotalUsage(TotalUsage that) {
            this.promptTokens = that.promptTokens;
            this.cacheReadInputTokens = that.cacheReadInputTokens;
            this.cacheWriteInputTokens = that.cacheWriteInputTokens;
            this.completionTokens = that.completionTokens;
            this.reasoningTokens = that.reasoningTokens;
            this.totalTokens = that.totalTokens;
            this.estimatedCost = that.estimatedCost;
            this.images = that.images;
            this.llmMeshCalls = that.llmMeshCalls;
            this.llmCacheHits = that.llmCacheHits;
            if (that.llmSideToolUse != null && !that.llmSideToolUse.isEmpty()) {
                this.llmSideToolUse = UsageMetadata.copyLlmSideToolUse(that.llmSideToolUse);
            }

            if (that.details != null && !that.details.isEmpty()) {
                this.details = new HashMap<>();
                for (var entry: that.details.entrySet()) {
                    this.details.put(entry.getKey(), new TotalUsage(entry.getValue()));
                }
            }
        }

        public @Nullable TotalUsage getDetails(TotalUsageSpanType spanType) {
            // Returns null for a missing or empty details map as well as for an absent key, so
            // callers need only one null check.
            if (this.details == null || this.details.isEmpty()) {
                return null;
            }
            return this.details.get(spanType);
        }

        /**
         * A null argument is a no-op. Counters combine through safeAdd, tool use merges per tool
         * name, and details merge per span type, recursively. Example: this {web_search: 2} with
         * that {web_search: 3, x: null} gives web_search as safeAdd(2, 3), with no entry created
         * for x.
         */
        public void aggregate(TotalUsage that) {
            if (that == null) {
                return;
            }

            this.promptTokens = safeAdd(this.promptTokens, that.promptTokens);
            this.cacheReadInputTokens = safeAdd(this.cacheReadInputTokens, that.cacheReadInputTokens);
            this.cacheWriteInputTokens = safeAdd(this.cacheWriteInputTokens, that.cacheWriteInputTokens);
            this.completionTokens = safeAdd(this.completionTokens, that.completionTokens);
            this.reasoningTokens = safeAdd(this.reasoningTokens, that.reasoningTokens);
            this.totalTokens = safeAdd(this.totalTokens, that.totalTokens);
            this.estimatedCost = safeAdd(this.estimatedCost, that.estimatedCost);
            this.images = safeAdd(this.images, that.images);
            this.llmMeshCalls = safeAdd(this.llmMeshCalls, that.llmMeshCalls);
            this.llmCacheHits = safeAdd(this.llmCacheHits, that.llmCacheHits);
            if (that.llmSideToolUse != null) {
                if (this.llmSideToolUse == null) {
                    this.llmSideToolUse = new HashMap<>();
                }
                for (Map.Entry<String, UsageMetadata.LlmSideToolUsage> entry : that.llmSideToolUse.entrySet()) {
                    Integer additionalRequests = entry.getValue() == null ? null : entry.getValue().requests;
                    UsageMetadata.incrementRequests(this.llmSideToolUse, entry.getKey(), additionalRequests);
                }
            }

            if (that.details != null) {
                if (this.details == null) {
                    this.details = new HashMap<>();
                }

                for (var entry: that.details.entrySet()) {
                    // A span type missing here is created empty and then aggregated, so the result
                    // holds the sum for every key of either side.
                    var existingValue = this.details.computeIfAbsent(entry.getKey(), k -> new TotalUsage());
                    existingValue.aggregate(entry.getValue());
                }
            }
        }

        /**
         * Both overloads delegate to DKUtils.safeAdd, so counters here are combined by the same
         * rule as elsewhere in this interface.
         */
        protected static Integer safeAdd(Integer a, Integer b) {
            return DKUtils.safeAdd(a, b);
        }

        protected static Double safeAdd(Double a, Double b) {
            return DKUtils.safeAdd(a, b);
        }
    }

    @PolyJSON({
            @Mapping(value = LLMMeshTraceEvent.class, type = "event"),
            @Mapping(value = LLMMeshTraceSpan.class, type = "span")
    })
    static abstract class LLMMeshTraceObservation {
        // type is "span" or "event", set by the factories. It must agree with the PolyJSON mapping
        // for the tree to be read back.
        public String type;
        public String name;
        public List<LLMMeshTraceObservation> children = new ArrayList<>();
        public JsonObject attributes = new JsonObject();
        public @Nullable JsonObject inputs;
        public @Nullable JsonObject outputs;

        // The span is started and attached before it is returned, so children appear in start
        // order. The caller must close it, for example with try-with-resources, to record its end.
        public LLMMeshTraceSpan withChildSpan(String subtype) {
            LLMMeshTraceSpan ret = LLMMeshTraceSpan.start(subtype);
            addObservation(ret);
            return ret;
        }

        // Events are stamped with the current time at creation and need no closing.
        public LLMMeshTraceEvent withChildEvent(String name) {
            LLMMeshTraceEvent ret = LLMMeshTraceEvent.mark(name);
            addObservation(ret);
            return ret;
        }

        // Only appends. Nothing is copied or deduplicated, so adding the same observation twice
        // lists it twice.
        public void addObservation(LLMMeshTraceObservation observation) {
            this.children.add(observation);
        }

        public void setInputs(JsonObject inputs) {
            this.inputs = inputs;
        }

        // Creates inputs on first use. Values are dispatched by type: strings as primitives, JSON
        // objects and arrays added directly (not copied), collections converted to arrays, and
        // anything else converted to an object. Setting a key again replaces its earlier value.
        public void setInput(String key, Object value) {
            if (this.inputs == null)
                this.inputs = new JsonObject();
            if (value instanceof String)
                this.inputs.addProperty(key, (String) value);
            else if (value instanceof JsonObject)
                this.inputs.add(key, (JsonObject) value);
             else if (value instanceof JsonArray)
                this.inputs.add(key, (JsonArray) value);
            else if (value instanceof Collection)
                this.inputs.add(key, JSON.toJsonArray(value));
            else
                this.inputs.add(key, JSON.toJsonObject(value));
        }

        // Text-only messages record their text. Others record a placeholder, so no image data
        // enters the trace. Tool calls, validations, outputs and fragments are added only when
        // present, and the whole array replaces any earlier "messages" input.
        public void setCompletionLLMInput(SingleCompletionQuery query) {
            JsonArray msgs = new JsonArray();
            for (ChatMessage msg : query.messages) {
                JF.ObjectBuilder ob = JF.obj();
                if (msg.isTextOnly()) {
                    ob
                        .with("role", msg.role)
                        .with("text", msg.getTextEvenIfNotTextOnly());
                } else {
                    // Could be improved: include info about picture/image size/folder
                    ob.with("role", msg.role).with("content", "non-text-only-message");
                }
                if (msg.memoryFragment != null) {
                    ob.with("memoryFragment", JSON.toJsonObject(msg.memoryFragment));
                }
                if (msg.toolCalls != null && msg.toolCalls.size() > 0) {
                    ob.with("toolCalls", JSON.toJsonArray(msg.toolCalls));
                }
                if (msg.toolValidationRequests != null && !msg.toolValidationRequests.isEmpty()) {
                    ob.with("toolValidationRequests", JSON.toJsonArray(msg.toolValidationRequests));
                }
                if (msg.toolValidationResponses != null && !msg.toolValidationResponses.isEmpty()) {
                    ob.with("toolValidationResponses", JSON.toJsonArray(msg.toolValidationResponses));
                }
                if (msg.toolOutputs != null && msg.toolOutputs.size() > 0) {
                    ob.with("toolOutputs", JSON.toJsonArray(msg.toolOutputs));
                }
                msgs.add(ob.get());
            }
            this.setInput("messages", msgs);
        }

        // Only text is recorded. For an image-only query the inputs are left unchanged, so no
        // image data enters the trace.
        public void setEmbeddingLLMInput(EmbeddingQuery query) {
            if (query.hasText()) {
                this.setInput("text", query.text);
            }
        }

        // Serializes the whole query, documents included, under the "query" key.
        public void setRerankingLLMInput(RerankingQuery query) {
            this.setInput("query", JSON.toJsonObject(query));
        }

        public void setToolInput(AgentToolRunner.AgentToolInput input) {
            setInput("input", input.input);
        }

        // Replaces any earlier outputs. Blank text and empty lists are omitted, so a response with
        // nothing to show records an empty object.
        public void setLLMOutput(@NonNull SimpleCompletionResponseOrError scror) {
            this.outputs = new JsonObject();
            if (StringUtils.isNotBlank(scror.text)) {
                this.outputs.addProperty("text", scror.text);
            }
            if (scror.toolCalls != null && scror.toolCalls.size() > 0) {
                this.outputs.add("toolCalls", JSON.toJsonArray(scror.toolCalls));
            }
            if (scror.toolValidationRequests != null && !scror.toolValidationRequests.isEmpty()) {
                this.outputs.add("toolValidationRequests", JSON.toJsonArray(scror.toolValidationRequests));
            }
            if(scror.memoryFragment != null) {
                this.outputs.add("memoryFragment", JSON.toJsonObject(scror.memoryFragment));
            }
        }

        // Replaces any earlier outputs. error is written only when it is not blank. Sources and
        // artifacts each go through a count limit and a per-item size limit.
        public void setToolOutput(AgentToolRunner.AgentToolOutput output) {
            this.outputs = new JsonObject();
            if (output.output != null) {
                this.outputs.add("output", output.output);
            }
            if (StringUtils.isNotBlank(output.error)) {
                this.outputs.addProperty("error", output.error);
            }

            if (!output.sources.isEmpty()) {
                // Both limits are read on every call, with defaults of 1000 items and 51200 bytes.
                int maxNumSources = DKUApp.getParams().getIntParam("dku.agents.trace.maxSourcesCount", 1000);
                int maxSourceBytes = DKUApp.getParams().getIntParam("dku.agents.trace.maxSourceSizeBytes", 50 * 1024);
                JsonArray traceSources = new JsonArray();
                // Beyond the limit, a single placeholder built from the first source replaces the
                // list. Example: 1500 sources with a limit of 1000 give one entry reading "1500
                // sources removed from the trace (max number of sources in one trace node is
                // 1000)".
                if (output.sources.size() > maxNumSources) {
                    // If there are too many sources, write one message explaining that sources were dropped
                    traceSources.add(createTooManySourcesMessage(output.sources.get(0), output.sources.size(), maxNumSources));
                } else {
                    for (AgentToolRunner.Source source : output.sources) {
                        traceSources.add(removeSourceIfTooLarge(source, maxSourceBytes));
                    }
                }
                this.outputs.add("sources", traceSources);
            }

            if (!output.artifacts.isEmpty()) {
                int maxNumArtifacts = DKUApp.getParams().getIntParam("dku.agents.trace.maxArtifactsCount", 1000);
                int maxArtifactBytes = DKUApp.getParams().getIntParam("dku.agents.trace.maxArtifactSizeBytes", 50 * 1024);
                JsonArray traceArtifacts = new JsonArray();
                // Applies the same rule as for sources: more artifacts than the limit become one
                // placeholder built from the first artifact.
                if (output.artifacts.size() > maxNumArtifacts) {
                    traceArtifacts.add(createTooManyArtifactsMessage(output.artifacts.get(0), output.artifacts.size(), maxNumArtifacts));
                } else {
                    for (Artifact part : output.artifacts) {
                        traceArtifacts.add(removeArtifactIfTooLarge(part, maxArtifactBytes));
                    }
                }
                this.outputs.add("artifacts", traceArtifacts);
            }
        }

        // Size is the byte length of the item's JSON in the platform's default charset. Example: a
        // 60000-byte source under a 51200-byte limit becomes its copy without items plus one
        // REMOVED_SOURCE item naming its size and the type of its first item.
        private JsonElement removeSourceIfTooLarge(AgentToolRunner.Source source, int maxBytes) {
            int sourceSizeBytes = JSON.json(source).getBytes().length;
            if (sourceSizeBytes > maxBytes) {
                String originalSourceType = "UNKNOWN";
                if (!source.items.isEmpty()) {
                    originalSourceType = source.items.get(0).type;
                }
                // Simplify source to avoid writing "too large" payloads in traces
                AgentToolRunner.Source truncatedSource = source.duplicateWithoutItems();
                SourceItem part = new SourceItem();
                part.type = "REMOVED_SOURCE";
                part.text = String.format("%dB source of type %s removed from the trace", sourceSizeBytes, originalSourceType);
                truncatedSource.items.add(part);
                source = truncatedSource;
            }
            return JSON.toJsonElement(source);
        }

        // An oversized artifact keeps its id, name and description. Its type becomes
        // REMOVED_ARTIFACT and a single TEXT part records the original size and type, with UNKNOWN
        // used when the type is blank.
        private JsonElement removeArtifactIfTooLarge(Artifact artifact, int maxBytes) {
            int artifactSizeBytes = JSON.json(artifact).getBytes().length;
            if (artifactSizeBytes > maxBytes) {
                String originalArtifactType = "UNKNOWN";
                if (StringUtils.isNotBlank(artifact.type)) {
                    originalArtifactType = artifact.type;
                }
                // Simplify artifact to avoid writing "too large" payloads in traces
                Artifact truncatedArtifact = artifact.duplicateWithoutParts();
                truncatedArtifact.type = "REMOVED_ARTIFACT";
                SourceItem part = new SourceItem();
                part.type = "TEXT";
                part.text = String.format("%dB artifact of type %s removed from the trace", artifactSizeBytes, originalArtifactType);
                truncatedArtifact.parts.add(part);
                artifact = truncatedArtifact;
            }
            return JSON.toJsonElement(artifact);
        }

        // Keeps the first source's fields without its items and adds one REMOVED_SOURCE item
        // giving the total count and the limit.
        private JsonElement createTooManySourcesMessage(AgentToolRunner.Source source, int numSources, int maxNumSources) {
            AgentToolRunner.Source newSource = source.duplicateWithoutItems();
            SourceItem part = new SourceItem();
            part.type = "REMOVED_SOURCE";
            part.text = String.format("%d sources removed from the trace (max number of sources in one trace node is %d)", numSources, maxNumSources);
            newSource.items.add(part);
            return JSON.toJsonElement(newSource);
        }

        // Works like the sources variant, but marks the copy's type REMOVED_ARTIFACT and adds a
        // TEXT part with the counts.
        private JsonElement createTooManyArtifactsMessage(Artifact artifact, int numArtifacts, int maxNumArtifacts) {
            Artifact newArtifact = artifact.duplicateWithoutParts();
            newArtifact.type = "REMOVED_ARTIFACT";
            SourceItem part = new SourceItem();
            part.type = "TEXT";
            part.text = String.format("%d artifacts removed from the trace (max number of artifacts in one trace node is %d)", numArtifacts, maxNumArtifacts);
            newArtifact.parts.add(part);
            return JSON.toJsonElement(newArtifact);
        }
    }

    static class LLMMeshTraceSpan extends LLMMeshTraceObservation implements AutoCloseable {
        /**
         * begin and end are serialized ISO strings. _begin is transient milliseconds used only to
         * compute duration, so it does not survive a JSON round-trip.
         */
        public String begin; // in ISO format, UTC, with 'Z'
        public String end; // in ISO format, UTC, with 'Z'
        private transient long _begin;
        public Long duration;
        public UsageMetadata usageMetadata;

        /**
         * Private, so every span is built by newNotStarted or start and always has type "span".
         */
        private LLMMeshTraceSpan() {
        }

        /**
         * The name is unset and no time is recorded. The caller must set the name and call start
         * before close, since close measures from _begin.
         */
        public static LLMMeshTraceSpan newNotStarted() {
            LLMMeshTraceSpan ret = new LLMMeshTraceSpan();
            ret.type = "span";
            return ret;
        }

        public static LLMMeshTraceSpan start(String name) {
            LLMMeshTraceSpan ret = newNotStarted();
            ret.name = name;
            ret.start();
            return ret;
        }

        /**
         * Can be called again to restart the clock, which overwrites both the stored milliseconds
         * and the ISO begin.
         */
        public void start() {
            this._begin = System.currentTimeMillis();
            this.begin = DKUDateUtils.isoFormatUTC(this._begin);
        }

        @Override
        public void close() {
            long _end = System.currentTimeMillis();
            this.duration = _end - this._begin;
            this.end = DKUDateUtils.isoFormatUTC(_end);
        }
    }

    static class LLMMeshTraceEvent extends LLMMeshTraceObservation {
        /**
         * The timestamp is taken at creation and type is set to "event", matching the PolyJSON
         * mapping.
         */
        public static LLMMeshTraceEvent mark(String subtype) {
            LLMMeshTraceEvent ret = new LLMMeshTraceEvent();
            ret.type = "event";
            ret.name = subtype;
            ret.timestamp = DKUDateUtils.isoFormatUTCNow();
            return ret;
        }

        public String timestamp;
    }

    @RoutinelyUsedInExtensionCode
    static enum FinishReason {
        /** The model has decided to stop generating text */
        STOP,
        /** The model has stopped generating text because it has reached the max completion token limit */
        LENGTH,
        /** End of text generation due to content filtering policy */
        CONTENT_FILTER,
        /** The model has decided to stop generating text because it is invoking a tool */
        TOOL_CALLS,
        /** Tool calls were returned by the completion endpoint, but a LLM Mesh subsystem returned additional tool calls for validation */
        TOOL_VALIDATION_REQUESTS,
        /** Unknown or unset */
        UNKNOWN;

        @Override
        public String toString() {
            // Lower-casing with a fixed locale keeps TOOL_CALLS as "tool_calls" whatever the
            // default locale's casing rules.
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    @PyModel
    public static class SimpleCompletionResponse extends UsageMetadata {
        public @Nullable String text;
        public FinishReason finishReason = FinishReason.UNKNOWN;
        public @Nullable List<DetailedLogProb> logProbs;
        public @Nullable List<AbstractToolCall> toolCalls;
        public @Nullable List<ToolValidationRequest> toolValidationRequests;
        public @Nullable MemoryFragment memoryFragment;

        /**
         * @deprecated please rely on {@link #artifacts} instead
         */
        @Deprecated
        public @Nullable List<Source> sources;

        public List<Artifact> artifacts;

        public String predictedClass; // For classification only
        public List<PredictedClassProba> predictedClassProbas = new ArrayList<>(); // For classification only

        public boolean fromCache;
        public @Nullable JsonObject additionalInformation;
        /**
         * Marked transient, so provider-side call details are not serialized with the response.
         * copyTo still copies them call by call.
         */
        public transient @Nullable List<LlmSideToolCall> llmSideToolCalls;
        public @Nullable JsonObject contextUpsert;
        public UsageMetadata reportedUsageMetadata;
        public LLMMeshTraceSpan trace;
        public TotalUsage totalUsage;
        public SmartLogTail log;
        public transient ComputeResourceUsage cru = new ComputeResourceUsage();

        /**
         * Writing the current llmId onto the returned fragment lets
         * filterMemoryFragmentsMessagesForLlm recognize, on a later query, fragments that came
         * from a different model.
         */
        public void stampMemoryFragmentLlmId(String currentLlmId) {
            if (memoryFragment != null) {
                memoryFragment.llmId = currentLlmId;
            }
        }

        /**
         * Adds the counters first and then the elapsed time, so it equals the one-argument
         * overload plus timing.
         */
        public void includeInUsageData(ComputeResourceUsage.InternalLLMUsageData usageData, long elapsedTimeMS) {
            this.includeInUsageData(usageData);
            usageData.incrementTotalComputationTimeMS(elapsedTimeMS);
        }

        /**
         * reasoningTokens and totalTokens are not passed on. Null counters go to the increment
         * methods as they are.
         */
        public void includeInUsageData(ComputeResourceUsage.InternalLLMUsageData usageData) {
            usageData.incrementTotalPromptTokens(this.promptTokens);
            usageData.incrementTotalCacheReadInputTokens(this.cacheReadInputTokens);
            usageData.incrementTotalCacheWriteInputTokens(this.cacheWriteInputTokens);
            usageData.incrementTotalCompletionTokens(this.completionTokens);
            usageData.incrementEstimatedCostUSD(this.estimatedCost);
            usageData.incrementLlmSideToolUse(UsageMetadata.toInternalLlmSideToolUse(this.llmSideToolUse));
        }

        public void copyTo(SimpleCompletionResponse target) {
            target.promptTokens = this.promptTokens;
            target.cacheReadInputTokens = this.cacheReadInputTokens;
            target.cacheWriteInputTokens = this.cacheWriteInputTokens;
            target.completionTokens = this.completionTokens;
            target.reasoningTokens = this.reasoningTokens;
            // When no total was reported, it falls back to the safeAdd of prompt and completion
            // tokens. For example, 100 and 20 give 120 when both are set.
            target.totalTokens = this.totalTokens != null ? this.totalTokens :
                    DKUtils.safeAdd(this.promptTokens, this.completionTokens);
            target.tokenCountsAreEstimated = this.tokenCountsAreEstimated;
            target.estimatedCost = this.estimatedCost;
            target.images = this.images;

            // Lists and the trace are shared by reference. additionalInformation, contextUpsert,
            // the provider call list and the tool-use map are copied, so edits to those do not
            // flow back.
            target.text = this.text;
            target.finishReason = this.finishReason;
            target.logProbs = this.logProbs;
            target.toolCalls = this.toolCalls;
            target.toolValidationRequests = this.toolValidationRequests;
            target.memoryFragment = this.memoryFragment;
            target.sources = this.sources;
            target.artifacts = this.artifacts;

            target.predictedClass = this.predictedClass;
            target.predictedClassProbas = this.predictedClassProbas;
            target.fromCache = this.fromCache;
            target.additionalInformation = JSON.deepCopy(this.additionalInformation);
            target.llmSideToolCalls = this.llmSideToolCalls == null
                    ? null
                    : this.llmSideToolCalls.stream().map(LlmSideToolCall::copy).collect(Collectors.toList());
            target.contextUpsert = JSON.deepCopy(this.contextUpsert);
            target.reportedUsageMetadata = this.reportedUsageMetadata;
            target.trace = this.trace;
            target.totalUsage = this.totalUsage;
            target.log = this.log;
            target.llmSideToolUse = UsageMetadata.copyLlmSideToolUse(this.llmSideToolUse);
        }
    }

    /**
     * Set when a guardrail enforcer exception supplies it. Plain errors from fromError(Throwable)
     * leave it null.
     */
    static enum LLMResponseErrorSource {
        QUERY_FORBIDDEN_TERMS,
        QUERY_PII_DETECTION,
        QUERY_TOXICITY_DETECTION,
        QUERY_PROMPT_INJECTION_DETECTION,
        QUERY_CUSTOM_HOOK,
        LLM,
        GUARDRAIL,
        RESPONSE_FORBIDDEN_TERMS,
        RESPONSE_TOXICITY_DETECTION,
        RESPONSE_CUSTOM_HOOK,
    }

    public static class SimpleLogProb {
        public String token;
        public double logProb;
    }

    public static class DetailedLogProb extends SimpleLogProb {
        /**
         * topLogProbs is null unless alternatives were requested. Each entry reuses the token and
         * log-probability shape of the parent class.
         */
        public @Nullable List<SimpleLogProb> topLogProbs;
    }

    /**
     * Excerpt from a source
     * @deprecated please see {@link SourceItem} instead
     */
    @PyModel
    @Deprecated(forRemoval = true)
    static class Source {
        /**
         * Package-private and kept only for the deprecated sources list of
         * SimpleCompletionResponse.
         */
        Excerpt excerpt;
        Map<String, String> metadata;
    }

    static class SourceRecords {
        public List<String> columns;
        // Value |data[i][j]| is a JSON string, see `recipe_source.record_batch_to_jsonable_content()`
        public List<List<JsonElement>> data;
    }

    static class ImageRef {
        public String folderId;
        public String path;
    }

    static class FileRef {
        /** The unique identifier of a file */
        public String folderId;
        public String path;

        /** The optional subset of pages in this file, identified by a range.
         * There may not be a range specified for all the file types (eg source code files).
         */
        public DocumentPageRange pageRange;

        /** The outline of the section that is relevant to this source item */
        public List<String> sectionOutline;
    }

    /**
     * Both bounds are primitive ints, so a range read without them has 0 for start and end.
     */
    static class DocumentPageRange {
        /** The first page of the range(included), starting at 1.
         * The page of the range is outside of the actual document may be set to 0 / numberOfTheLastPageOfTheDocument.*/
        public int start;

        /** The last page of the range(included), starting at 1 */
        public int end;
    }

    @PyModel
    static class SourceItem {
        // TODO: Must ensure at most one field is set and type is set

        /// IDENTIFIER
        /**  Must be one of {
         *     TEXT, IMAGE_REFS, RECORDS, FILE_REF, URI,
         *     //DEPRECATED
         *     HTML, MARKDOWN, JSON, IMAGE_B64
         *   }
         */
        public String type;

        /** Index of this excerpt in the full text it comes from.
         * If not null, this field is used to aggregate streamed sources: the text of a streamable
         * (TEXT) chunk is appended to the text of this item.
         */
        public Integer index;

        /// METADATA
        /** custom metadata */
        public JsonObject metadata;
        /** custom data, for completeness and extensibility */
        public JsonObject customData;
        /** When retrieved from an index, indicates the list of the searches (that is to say tool call arguments)
         * which brought the source item out of the index */
        public List<String> performedQueries;

        /// VALUE
        /** RECORDS */
        public SourceRecords records;
        /** FILE_REF */
        public FileRef fileRef;

        /** IMAGE_REFS */
        public List<ImageRef> imageRefs;
        /** TEXT or the multipurpose content body of the source item */
        public String text;
        /** URI title */
        public String title;
        /** URI */
        public String url;
        /** URI thumbnail as an inline image.
         * Format is described by regular expression `^data:image[/]([^;]+);base64,(.*)$`, as in HTML img tags.
         * When it is present, it takes priority over thumbnailURL.
         */
        public String thumbnailInlineB64;
        /** URI thumbnail as an image URL */
        public String thumbnailURL;
        /** URI thumbnail width (scalar) */
        public Integer thumbnailW;
        /** URI thumbnail height (scalar) */
        public Integer thumbnailH;

        public String textSnippet; // DEPRECATED, use text with Integer index instead
        public String markdownSnippet; // DEPRECATED, use text with Integer index instead
        public String htmlSnippet; // DEPRECATED, use text with Integer index instead
        public String jsonSnippet; // DEPRECATED, use text with Integer index instead

        public String filename; // DEPRECATED, use fileRef instead

        public String mimeType; // DEPRECATED, use fileRef instead

        public String dataBase64; // DEPRECATED, use fileRef instead

        /**
         * Appends the chunk's text only when this item has an index and a streamable type,
         * currently TEXT. The chunk's own index and type are not checked. Example: "Hel"
         * aggregated with "lo" gives "Hello".
         */
        public void aggregate(SourceItem chunk) {
            if (!canBeAggregated()) {
                return;
            }
            this.text = this.text + chunk.text;
        }

        public boolean canBeAggregated() {
            return this.index != null
                    && streamableSourceItemTypes.contains(this.type);
        }
    }

    /**
     * Interface fields are implicitly public static final, and List.of is immutable, so the set of
     * streamable types is fixed.
     */
    static List<String> streamableSourceItemTypes = List.of("TEXT");

    @PolyJSON({
            @Mapping(value = AgentHierarchyEntry.class, type = "AGENT"),
            @Mapping(value = ToolHierarchyEntry.class, type = "TOOL")
    })
    public static abstract class HierarchyEntry {
        public abstract HierarchyEntry copy();
    }

    static class AgentHierarchyEntry extends HierarchyEntry {
        public String agentId;
        public String agentName;
        public @Nullable String blockId;
        public @Nullable Integer agentLoopIteration;

        @Override
        public AgentHierarchyEntry copy() {
            AgentHierarchyEntry entry = new AgentHierarchyEntry();
            entry.agentId = this.agentId;
            entry.agentName = this.agentName;
            entry.blockId = this.blockId;
            entry.agentLoopIteration = this.agentLoopIteration;
            return entry;
        }
    }

    static class ToolHierarchyEntry extends HierarchyEntry {
        public String toolRef;
        public String toolName;
        public String toolCallId;

        @Override
        public ToolHierarchyEntry copy() {
            ToolHierarchyEntry entry = new ToolHierarchyEntry();
            entry.toolRef = this.toolRef;
            entry.toolName = this.toolName;
            entry.toolCallId = this.toolCallId;
            return entry;
        }
    }

    public static class Artifact {
        /**
         * parts and hierarchy start as empty lists, so trace-truncation code can add placeholder
         * parts without null checks.
         */
        public String id;
        public String type;
        public String name;
        public String description;

        // MAYBE: Add a tool to serialize any object to a trace hierarchy?
        // If more tools use this, we might want to create new Java models for these
        public List<HierarchyEntry> hierarchy = new ArrayList<>();

        public List<SourceItem> parts = new ArrayList<>();

        public Artifact duplicateWithoutParts() {
            // Neither parts nor hierarchy is carried over, so the duplicate has empty lists for
            // both. The trace helpers then add one placeholder part.
            Artifact duplicatedArtifact = new Artifact();
            // Parts are not kept
            duplicatedArtifact.id = this.id;
            duplicatedArtifact.type = this.type;
            duplicatedArtifact.name = this.name;
            duplicatedArtifact.description = this.description;
            return duplicatedArtifact;
        }
    }

    public static class MemoryFragment {
        /**
         * messages starts empty and the other fields start null. The copy constructor requires
         * non-null messages.
         */
        public List<ChatMessage> messages = new ArrayList<>();
        public @Nullable String llmId; // the model that generated this memory fragment
        public @Nullable Integer agentLoopIteration;
        public @Nullable String blockId;
        public @Nullable List<AgentToolRunner.Source> stashedSources;
        public @Nullable List<Artifact> stashedArtifacts;
        public @Nullable JsonObject llmReasoning;
        public @Nullable JsonObject data;

        public MemoryFragment() {
        }

        public MemoryFragment(MemoryFragment other) {
            this.llmId = other.llmId;
            this.agentLoopIteration = other.agentLoopIteration;
            this.blockId = other.blockId;
            this.llmReasoning = JSON.deepCopy(other.llmReasoning);
            this.data = JSON.deepCopy(other.data);
            // Stream.toList makes the copied messages list unmodifiable. Sources and artifacts are
            // deep-copied through JSON, and the reasoning and data objects are deep-copied too.
            this.messages = other.messages.stream().map(ChatMessage::new).toList();
            if (other.stashedSources != null) {
                this.stashedSources = other.stashedSources.stream().map(JSON::deepCopy).toList();
            }
            if (other.stashedArtifacts != null) {
                this.stashedArtifacts = other.stashedArtifacts.stream().map(JSON::deepCopy).toList();
            }
        }

        /**
         * llmId and blockId are not considered, so a fragment holding only those counts as empty.
         * The log sanitizer uses this to decide whether to redact the field.
         */
        public boolean isEmpty() {
            return (this.messages == null || this.messages.isEmpty())
                && (this.llmReasoning == null || this.llmReasoning.size() == 0)
                && (this.data == null || this.data.size() == 0)
                && (this.stashedSources == null || this.stashedSources.isEmpty())
                && (this.stashedArtifacts == null || this.stashedArtifacts.isEmpty())
                && this.agentLoopIteration == null;
        }
    }

    @PolyJSON(
            value = {
                    @Mapping(value = TextExcerpt.class, type="TEXT"),
                    @Mapping(value = ImagesRefExcerpt.class, type="IMAGE_REF"),
            },
            enumClass = Excerpt.Type.class
    )
    static abstract class Excerpt {

        public enum Type {
            TEXT,
            IMAGE_REF;
        }
        Excerpt.Type type;
    }

    static class TextExcerpt extends Excerpt {
        String text;

        public TextExcerpt() {
            this.type = Excerpt.Type.TEXT;
        }
    }

    static class ImagesRefExcerpt extends Excerpt {
        List<ImageRefExcerpt> images;

        public ImagesRefExcerpt() {
            this.type = Excerpt.Type.IMAGE_REF;
        }
    }

    static class ImageRefExcerpt {
        String fullFolderId;
        String path;

        public ImageRefExcerpt() {}

        /**
         * Stores the folder ID and path as given. Nothing here resolves or checks them.
         */
        public ImageRefExcerpt(String fullFolderId, String path) {
            this.fullFolderId = fullFolderId;
            this.path = path;
        }
    }

    static class SimpleCompletionResponseOrError extends SimpleCompletionResponse {
        public boolean ok;
        public LLMResponseErrorSource errorSource;
        public String errorCode;
        public LLMErrorType errorType; // Always not null when |ok| is false
        public String errorMessage; // Always not null when |ok| is false
        /**
         * Marked transient, so the guardrails audit array stays in memory and is left out of
         * serialized or deep-copied responses.
         */
        public transient JsonArray guardrailsAuditData; // see guardrail_pipeline_runner.py

        /**
         * Private, so instances come only from blank and the from* factories.
         */
        private SimpleCompletionResponseOrError() {}

        public static SimpleCompletionResponseOrError blank() {
            // Returns an instance with every field at its default, for callers that fill the
            // fields themselves.
            return new SimpleCompletionResponseOrError();
        }

        public static SimpleCompletionResponseOrError fromSuccess(SimpleCompletionResponse origResp) {
            SimpleCompletionResponseOrError resp = new SimpleCompletionResponseOrError();
            resp.ok = true;
            // copyTo fills every field, so the wrapper carries the same content. ok is set to true
            // first.
            origResp.copyTo(resp);
            return resp;
        }

        public static SimpleCompletionResponseOrError fromError(Throwable t) {
            // Enforcer exceptions supply both the error source and a code. Every other throwable
            // goes through with a null source and no code.
            if (t instanceof GuardrailsPipelineRunner.LLMUsageEnforcerException) {
                SimpleCompletionResponseOrError ret =
                    SimpleCompletionResponseOrError.fromError(t, ((GuardrailsPipelineRunner.LLMUsageEnforcerException) t).errorSource);
                ret.errorCode = ((GuardrailsPipelineRunner.LLMUsageEnforcerException) t).getCode().getCode();
                return ret;
            }
            return SimpleCompletionResponseOrError.fromError(t, null);
        }

        public static SimpleCompletionResponseOrError fromErrorWithTrace(Throwable t, LLMMeshTraceSpan trace) {
            // Builds the error through fromError(Throwable) and then attaches the given trace, so
            // the caller's trace survives the failure.
            SimpleCompletionResponseOrError ret = fromError(t);
            ret.trace = trace;
            return ret;
        }

        public static SimpleCompletionResponseOrError fromError(Throwable t, @Nullable LLMResponseErrorSource errorSource) {
            SimpleCompletionResponseOrError resp = new SimpleCompletionResponseOrError();
            resp.ok = false;
            resp.errorSource = errorSource;
            // A refusal keeps its token and cost counters and is typed REFUSAL. A failure from the
            // Python side is prefixed with its exception path. Everything else becomes a plain
            // ERROR with the cause chain as its message.
            if (t instanceof RefusalException refusal) {
                resp.promptTokens = refusal.promptTokens;
                resp.cacheReadInputTokens = refusal.cacheReadInputTokens;
                resp.cacheWriteInputTokens = refusal.cacheWriteInputTokens;
                resp.completionTokens = refusal.completionTokens;
                resp.reasoningTokens = refusal.reasoningTokens;
                resp.totalTokens = refusal.totalTokens;
                resp.estimatedCost = refusal.estimatedCost;

                resp.errorType = LLMErrorType.REFUSAL;
                resp.errorMessage = refusal.getMessage();
            } else if (t instanceof JavaBlockLink.RequestFailedException rfe && StringUtils.isNotBlank(rfe.pythonExceptionPath)) {
                // Identify python errors
                resp.errorMessage = "Python error " + rfe.pythonExceptionPath + ": " + ExceptionUtils.getMessageWithCauses(t);
                resp.errorType = LLMErrorType.ERROR;
            } else {
                resp.errorMessage = ExceptionUtils.getMessageWithCauses(t);
                resp.errorType = LLMErrorType.ERROR;
            }
            return resp;
        }

        /**
         * Returns a sanitized copy of this response, typically for logging purposes.
         * Excessively large fields are dropped to keep the serialized output below a safe size threshold.
         * If the response remains too large even after dropping these fields, returns a generic error message instead.
         */
        public String getSanitizedForLoggingCopy() {
            // The limit is 51200 bytes of serialized log JSON. The trace is dropped first, since
            // it can be large.
            final int maxByteSize = 50 * 1024;
            SimpleCompletionResponseOrError responseCopy = JSON.deepCopy(this);
            responseCopy.trace = null;

            int currentSizeBytes = JSON.log(responseCopy).getBytes().length;
            if (currentSizeBytes > maxByteSize) {
                // The JSON object is parsed from the full copy before any field is nulled. Each
                // field dropped from the copy is then replaced in this object by the redaction
                // marker.
                JsonObject responseAsJson = JSON.parse(JSON.log(responseCopy), JsonObject.class);
                final String redactedMessage = "too big to be included in log";
                if (responseCopy.additionalInformation != null && responseCopy.additionalInformation.size() > 0) {
                    responseCopy.additionalInformation = null;
                    responseAsJson.addProperty("additionalInformation", redactedMessage);
                }
                if (responseCopy.artifacts != null && !responseCopy.artifacts.isEmpty()) {
                    responseCopy.artifacts = null;
                    responseAsJson.addProperty("artifacts", redactedMessage);
                }
                if (responseCopy.memoryFragment != null && !responseCopy.memoryFragment.isEmpty()) {
                    responseCopy.memoryFragment = null;
                    responseAsJson.addProperty("memoryFragment", redactedMessage);
                }
                if (responseCopy.sources != null && !responseCopy.sources.isEmpty()) {
                    responseCopy.sources = null;
                    responseAsJson.addProperty("sources", redactedMessage);
                }
                if (!StringUtils.isEmpty(responseCopy.text)) {
                    responseCopy.text = null;
                    responseAsJson.addProperty("text", redactedMessage);
                }
                if (responseCopy.toolCalls != null && !responseCopy.toolCalls.isEmpty()) {
                    responseCopy.toolCalls = null;
                    responseAsJson.addProperty("toolCalls", redactedMessage);
                }

                // The size test re-serializes the nulled copy. If that is still over the limit,
                // only a fixed message is returned.
                if (JSON.log(responseCopy).getBytes().length > maxByteSize) {
                    return "Completion response is too big to be included in log";
                }
                return responseAsJson.toString();
            }
            // When the copy is within the limit, it is logged whole, minus the trace.
            return JSON.log(responseCopy);
        }
    }

    @PyModel
    static enum LLMErrorType {
        REFUSAL,
        ERROR
    }

    @PyModel
    static class SimpleEmbeddingResponse implements DKUEhcacheSerializer.WithCustomCacheSerializer {
        public double[] embedding;
        public Integer promptTokens;
        public Boolean tokenCountsAreEstimated;
        public boolean fromCache;
        public Double estimatedCost;

        public JsonObject additionalInformation;

        public LLMMeshTraceSpan trace;

        public TotalUsage totalUsage;

        public transient ComputeResourceUsage cru = new ComputeResourceUsage();

        @Override
        public void serializeToCache(DataOutputStream dos) throws IOException {
            // The layout is: length, each value narrowed to float, tokens (-1 for null), the
            // estimated flag (null written as false), cost (negative infinity for null), then a
            // presence flag and the JSON text. embedding must be non-null.
            dos.writeInt(embedding.length);
            for (double d : embedding) dos.writeFloat((float) d);
            if (promptTokens != null)
                dos.writeInt(promptTokens);
            else
                dos.writeInt(-1);

            if (tokenCountsAreEstimated != null)
                dos.writeBoolean(tokenCountsAreEstimated);
            else
                dos.writeBoolean(false);

            if (estimatedCost != null)
                dos.writeDouble(estimatedCost);
            else
                dos.writeDouble(Double.NEGATIVE_INFINITY);

            dos.writeBoolean(additionalInformation != null);
            if (additionalInformation != null) {
                // writeUTF fails for strings whose modified UTF-8 form exceeds 65535 bytes, so
                // very large additional information cannot be cached.
                dos.writeUTF(JSON.json(additionalInformation));
            }
        }

        @Override
        public void deserializeFromCache(DataInputStream dis) throws IOException {
            // Values are read back as floats widened to doubles, so cached embeddings carry float
            // precision.
            int embeddingLength = dis.readInt();
            embedding = new double[embeddingLength];
            for (int i = 0; i < embeddingLength; ++i) embedding[i] = dis.readFloat();
            // Any negative stored count reads back as null, and a null estimated flag comes back
            // as false.
            promptTokens = dis.readInt();
            if (promptTokens < 0)
                promptTokens = null;
            tokenCountsAreEstimated = dis.readBoolean();
            estimatedCost = dis.readDouble();
            // Any infinite stored cost reads back as null, matching the sentinel written for a
            // missing cost.
            if (Double.isInfinite(estimatedCost))
                estimatedCost = null;
            if (dis.readBoolean())
                additionalInformation = JSON.parse(dis.readUTF(), JsonObject.class);
        }

        public void includeInUsageData(ComputeResourceUsage.InternalLLMUsageData usageData) {
            // Adds the prompt tokens and cost, since embeddings have no completion side.
            usageData.incrementTotalPromptTokens(this.promptTokens);
            usageData.incrementEstimatedCostUSD(this.estimatedCost);
        }
    }

    static class SimpleEmbeddingResponseOrError extends SimpleEmbeddingResponse {
        /**
         * ok and errorMessage follow the base fields in the cache layout. guardrailsAuditData is
         * transient and is not cached.
         */
        public boolean ok;
        public String errorMessage;
        public transient JsonArray guardrailsAuditData; // see guardrail_pipeline_runner.py

        private SimpleEmbeddingResponseOrError() {}

        /**
         * Copies the embedding reference, counters, information and trace. fromCache and
         * totalUsage are not copied.
         */
        public static SimpleEmbeddingResponseOrError fromSuccess(SimpleEmbeddingResponse origResp) {
            SimpleEmbeddingResponseOrError resp = new SimpleEmbeddingResponseOrError();
            resp.ok = true;
            resp.embedding = origResp.embedding;
            resp.promptTokens = origResp.promptTokens;
            resp.tokenCountsAreEstimated = origResp.tokenCountsAreEstimated;
            resp.estimatedCost = origResp.estimatedCost;
            resp.additionalInformation = origResp.additionalInformation;
            resp.trace = origResp.trace;
            return resp;
        }

        public static SimpleEmbeddingResponseOrError fromError(Throwable e) {
            // embedding stays null on errors, so serializeToCache, which reads its length, needs a
            // success response.
            SimpleEmbeddingResponseOrError resp = new SimpleEmbeddingResponseOrError();
            resp.ok = false;
            resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
            return resp;
        }

        @Override
        public void serializeToCache(DataOutputStream dos) throws IOException {
            // The wrapper's fields are appended after the base layout, so the base order is
            // unchanged. deserializeFromCache mirrors this order.
            super.serializeToCache(dos);
            dos.writeBoolean(ok);
            dos.writeBoolean(errorMessage != null);
            if (errorMessage != null) {
                dos.writeUTF(errorMessage);
            }
        }

        @Override
        public void deserializeFromCache(DataInputStream dis) throws IOException {
            // Reads the base fields first, then ok, then the optional message. The order must
            // match serializeToCache above.
            super.deserializeFromCache(dis);
            ok = dis.readBoolean();
            if (dis.readBoolean()) {
                errorMessage = dis.readUTF();
            }
        }
    }

    static class StreamedCompletionResponseChunk {
        /**
         * type defaults to "content". event sets "event" and fills eventKind and eventData.
         */
        public String type = "content";
        public @Nullable String text;
        public @Nullable String blockRunId;
        public @Nullable List<Artifact> artifacts;
        public @Nullable List<DetailedLogProb> logProbs;
        public @Nullable List<AbstractToolCall> toolCalls;
        public @Nullable List<ToolValidationRequest> toolValidationRequests;
        public @Nullable MemoryFragment memoryFragment;
        public @Nullable String eventKind;

        /**
         * logProbs, eventKind, eventData and blockRunId are not checked, so an event chunk with no
         * text counts as empty.
         */
        public boolean isEmpty() {
            return (this.text == null || this.text.isEmpty())
                    && (this.toolCalls == null || this.toolCalls.isEmpty())
                    && (this.artifacts == null || this.artifacts.isEmpty())
                    && this.memoryFragment == null
                    && (this.toolValidationRequests == null || this.toolValidationRequests.isEmpty());
        }

        /**
         * Starts as an empty object, even on content chunks. event replaces it with the given
         * data.
         */
        public @Nullable JsonObject eventData = new JsonObject();

        public static StreamedCompletionResponseChunk empty() {
            // Returns a content chunk with no text, which isEmpty reports as empty.
            return new StreamedCompletionResponseChunk();
        }

        public static StreamedCompletionResponseChunk event(String eventKind, JsonObject eventData) {
            StreamedCompletionResponseChunk ret = new StreamedCompletionResponseChunk();
            ret.type = "event";
            ret.eventKind = eventKind;
            ret.eventData = eventData;
            return ret;
        }

        public static StreamedCompletionResponseChunk textContent(String content) {
            // Sets the type explicitly, although the default is already "content", and stores the
            // given text as it is.
            StreamedCompletionResponseChunk ret = new StreamedCompletionResponseChunk();
            ret.type = "content";
            ret.text = content;
            return ret;
        }
    }

    public static class StreamedCompletionResponseError {
        /**
         * The constant type tells error messages apart from content chunks and footers in
         * serialized stream output.
         */
        public final String type = "error";
        public LLMResponseErrorSource errorSource;
        public String errorCode;
        public LLMErrorType errorType;
        public String errorMessage;
    }

    static class StreamedCompletionResponseFooter {
        /**
         * finishReason defaults to UNKNOWN, and the counters stay null until the client fills them
         * at the end of the stream.
         */
        public final String type = "footer";
        public FinishReason finishReason = FinishReason.UNKNOWN;
        public Integer promptTokens;
        public Integer cacheReadInputTokens;
        public Integer cacheWriteInputTokens;
        public Integer completionTokens;
        public Integer reasoningTokens;
        public Integer totalTokens;
        public Boolean tokenCountsAreEstimated;
        public Double estimatedCost;
        public Map<String, UsageMetadata.LlmSideToolUsage> llmSideToolUse;

        public JsonObject additionalInformation;
        public transient List<LlmSideToolCall> llmSideToolCalls;
        public JsonObject contextUpsert;
        public LLMMeshTraceSpan trace;

        public TotalUsage totalUsage;

        public transient ComputeResourceUsage cru = new ComputeResourceUsage();

        /**
         * Like SimpleCompletionResponse's version, this adds time, tokens, cost and tool use but
         * leaves out reasoning and total tokens.
         */
        public void includeInUsageData(ComputeResourceUsage.InternalLLMUsageData usageData, long elapsedTimeMS) {
            usageData.incrementTotalPromptTokens(this.promptTokens);
            usageData.incrementTotalCacheReadInputTokens(this.cacheReadInputTokens);
            usageData.incrementTotalCacheWriteInputTokens(this.cacheWriteInputTokens);
            usageData.incrementTotalCompletionTokens(this.completionTokens);
            usageData.incrementTotalComputationTimeMS(elapsedTimeMS);
            usageData.incrementEstimatedCostUSD(this.estimatedCost);
            usageData.incrementLlmSideToolUse(UsageMetadata.toInternalLlmSideToolUse(this.llmSideToolUse));
        }
    }

    /**
     * Interface for streaming completion responses as they get generated by the LLM.
     */
    interface StreamedCompletionResponseConsumer {
        /**
         * Called when the stream has started and the first usable part of the response is available
         *
         * @throws Exception if there is a critical system error
         */
        void onStreamStarted() throws Exception;

        /**
         * Called for every part in the stream
         *
         * @throws Exception if there is a critical system error
         */
        void onStreamChunk(StreamedCompletionResponseChunk chunk) throws Exception;

        /**
         * Called when the stream has ended and an aggregated view of the entire response is available
         *
         * @throws Exception if there is a critical system error or an error generated by the LLM
         */
        void onStreamComplete(StreamedCompletionResponseFooter metadata) throws Exception;
    }

    /**
     * Forwards start and completion to the wrapped consumer. onStreamChunk is left abstract, so a
     * subclass decides what each chunk becomes.
     */
    static abstract class StreamedCompletionResponseFilter implements StreamedCompletionResponseConsumer {
        protected final StreamedCompletionResponseConsumer underlying;

        protected StreamedCompletionResponseFilter(StreamedCompletionResponseConsumer underlying) {
            this.underlying = underlying;
        }

        @Override
        public void onStreamStarted() throws Exception {
            this.underlying.onStreamStarted();
        }

        @Override
        public void onStreamComplete(StreamedCompletionResponseFooter metadata) throws Exception {
            this.underlying.onStreamComplete(metadata);
        }
    }

    /**
     * Passes every call through unchanged, except that the footer goes through the hook first.
     */
    static class StreamedCompletionResponseConsumerProxy implements StreamedCompletionResponseConsumer {
        private final StreamedCompletionResponseConsumer consumer;
        private final ExceptionUtils.ThrowingConsumer<StreamedCompletionResponseFooter, Exception> footerHook;

        public StreamedCompletionResponseConsumerProxy(
                StreamedCompletionResponseConsumer consumer,
                ExceptionUtils.ThrowingConsumer<StreamedCompletionResponseFooter, Exception> footerHook) {
            this.consumer = consumer;
            this.footerHook = footerHook;
        }

        @Override
        public void onStreamStarted() throws Exception {
            this.consumer.onStreamStarted();
        }

        @Override
        public void onStreamChunk(StreamedCompletionResponseChunk chunk) throws Exception {
            this.consumer.onStreamChunk(chunk);
        }

        @Override
        public void onStreamComplete(StreamedCompletionResponseFooter metadata) throws Exception {
            // The hook runs before the consumer sees the footer. If the hook throws, the consumer
            // never receives onStreamComplete.
            this.footerHook.accept(metadata);
            this.consumer.onStreamComplete(metadata);
        }
    }

    default RemoteFineTuningClient newFineTuningClient() throws UnsupportedOperationException {
        // The default for clients without fine-tuning. The message names the concrete class.
        throw new UnsupportedOperationException("Fine-tuning is not supported on this LLM: " + getClass());
    }

    /**
     * Returns an ISavedModelDeployer that will upload this already-fine-tuned model to the remote provider so it can serve requests.
     */
    default ISavedModelDeployer newSavedModelDeployer(AuthCtx authCtx) throws UnsupportedOperationException, AzureMLUtils.AzureAuthenticationException, IOException, DKUSecurityException {
        // The default throws for clients that cannot deploy. The other checked exceptions in the
        // signature are there for implementations that contact a provider.
        throw new UnsupportedOperationException("Model deployment is not supported on this LLM: " + getClass());
    }

    /**
     * Maps a prompt in LLM Mesh's canonical format to one suitable for this client.
     *
     * For example, if this model doesn't have an explicit system prompt, a User and Assistant message
     * with similar content might be generated.
     *
     * The input is expected to pass `checkMessagesFormatValidity()`.
     *
     * @return a new list of messages. Does not modify the original message list.
     */
    List<ChatMessage> getFormattedPrompt(List<ChatMessage> messages);

    default SmartLogTail getKernelLog() throws Exception {
        // Defaults to null, so callers must handle clients that have no kernel log.
        return null;
    }

    /**
     * Returns the redaction configuration applied to query contexts before they are logged
     */
    public static JSONRedactor.RedactionConfig inputRedactionConfig() {
        // Builds a new config on each call, with two fixed redacted keys. Extra keys and key
        // patterns are read from parameters as JSON string lists and added when those parameters
        // are present.
        JSONRedactor.RedactionConfigBuilder builder = JSONRedactor.configBuilder();
        builder.withRedactedKey("dkuCallerTicket");
        builder.withRedactedKey("dkuLLMMeshOriginalRequestHeaders");

        // Add additional keys and patterns that requires to be redacted from agent inputs logs
        String additionalKeysStr = DKUApp.getParams().getParam("dku.agents.redactionConfig.additionalKeys");
        if (additionalKeysStr != null) {
            // The parameter must hold a JSON array of strings, and each entry is added as a
            // redacted key.
            JSON.StringList additionalKeys = JSON.parse(additionalKeysStr, JSON.StringList.class);
            additionalKeys.forEach(builder::withRedactedKey);
        }

        String additionalPatternsStr = DKUApp.getParams().getParam("dku.agents.redactionConfig.additionalPatterns");
        if (additionalPatternsStr != null) {
            // Each entry of this JSON string list is added as a key pattern rather than an exact
            // key.
            JSON.StringList additionalPatterns = JSON.parse(additionalPatternsStr, JSON.StringList.class);
            additionalPatterns.forEach(builder::withRedactedKeyPattern);
        }

        return builder.build();
    }
}
