/*
 * Exposes the project-scoped public API for the LLM mesh. It covers batch and streamed
 * completions, embeddings, image generation, rerankings and model listing, plus OpenAI-compatible
 * and Anthropic-compatible chat endpoints. Each LLM-calling handler parses the body, decodes the
 * LLM id and obtains an AuthCtx from PublicAPILLMCompletionService. It then either delegates to
 * that service or drives an LLM client directly, reports compute resource usage and emits audit
 * records. Native endpoints audit failures and rethrow them, while the compatible endpoints turn
 * exceptions into 403, 400 or 500 responses in the target API's error format. Streaming output
 * goes through MiniSSEEmitter, and StreamingChunkEmitter subclasses reshape chunks into OpenAI
 * chat or responses events.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase.MalformedRequestException;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMHTTPRequestUtils;
import com.daltetra.dip.llm.LLMInputQuerySizeLimiter;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.audit.ImageAuditManagedFolderService;
import com.daltetra.dip.llm.audit.ImageAuditManagedFolderService.ImageAuditSource;
import com.daltetra.dip.llm.governance.GuardrailRunner.GuardrailContext;
import com.daltetra.dip.llm.governance.GuardrailRunner.ImageGenerationQueryGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.ImageGenerationResponseGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailsBypassTokensService;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.ChatMessagePart;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingSettings;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationImage;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponse;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.LLMErrorType;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.online.LLMClient.RefusalException;
import com.daltetra.dip.llm.online.LLMClient.RerankingsRequest;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.SingleRerankingResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseError;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.LLMClient.UsageMetadata;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.online.LLMMeshStreamClient;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.llm.utils.StreamingChunkEmitter;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsage.LLMUsageType;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.anthropic.AnthropicAPIConverter;
import com.daltetra.dip.server.api.anthropic.AnthropicMessagesRequest;
import com.daltetra.dip.server.api.anthropic.AnthropicMessagesResponse;
import com.daltetra.dip.server.api.anthropic.AnthropicStreamingManager;
import com.daltetra.dip.server.api.openai.OpenAIAPIConverter;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionRequest;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionError;
import com.daltetra.dip.server.api.openai.OpenAIModels;
import com.daltetra.dip.server.api.openai.OpenAIModels.OpenAIModel;
import com.daltetra.dip.server.api.openai.OpenAIResponseRequest;
import com.daltetra.dip.server.api.openai.OpenAIResponseResponse;
import com.daltetra.dip.server.api.openai.OpenAIResponseResponse.OpenAIResponseError;
import com.daltetra.dip.server.api.openai.OpenAIResponsesStreamingManager;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.PublicAPILLMCompletionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.JsonArray;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPILLMController extends PublicAPIControllerBase {
    
    /**
     * Used only by the two listing endpoints, which authenticate here directly instead of going
     * through the completion service.
     */
    @Autowired
    private MetaAuthService authService;

    /**
     * Checks READ_CONF on the project in the listing endpoints; the LLM-calling endpoints leave
     * access checks to the completion service.
     */
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Opens read transactions for the listing endpoints and for looking up the image audit managed
     * folder.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * When the request carries a valid bypass token, the merged guardrail settings are replaced by
     * null in the embeddings, image and Anthropic streaming paths.
     */
    @Autowired
    private GuardrailsBypassTokensService bypassTokensService;

    /**
     * Receives both the failure records from every catch block here and the success audits emitted
     * through LLMAuditHelper.
     */
    @Autowired private AuditTrailService auditTrailService;

    /**
     * Used only on the Anthropic streaming path; the other completion paths leave interaction
     * logging to the completion service.
     */
    @Autowired private LLMInteractionLoggingService llmInteractionLoggingService;

    /**
     * Receives the ComputeResourceUsage of each call, but only when the client returns a non-null
     * usage object.
     */
    @Autowired private ComputeResourceUsageReportingService cruReportingService;

    /**
     * Supplies the LLMs usable for a given purpose; both listing endpoints read its identifiers
     * list.
     */
    @Autowired private PretrainedModelsService pretrainedModelsService;

    /**
     * Writes image bytes through a ManagedFolderHandler and returns the path of the stored file,
     * which is then passed to the audit helpers.
     */
    @Autowired private ImageAuditManagedFolderService imageAuditService;

    /**
     * Every LLM-calling endpoint uses it for authentication, access checks and CRU context setup,
     * and the non-streamed completion paths also use it to run the queries.
     */
    @Autowired private PublicAPILLMCompletionService publicAPILLMCompletionService;

    /**
     * Resolves the connection's image audit managed folder reference; it is always called inside a
     * read transaction.
     */
    @Autowired private ManagedFolderDAO managedFolderDAO;


    /**
     * Shared by the native completion endpoints and by handleOpenAIError, so OpenAI and Anthropic
     * failures land in the same audit category.
     */
    private static final String LLM_COMPLETION_AUDIT_CATEGORY = "llm-completion-query";

    /************************************************************
     * Run queries on LLM mesh
     ************************************************************/
    public static class CompletionsRequest {
        /**
         * Decoded by LLMStructuredRef.decodeId in each handler before authentication, because the
         * access check needs the decoded reference.
         */
        public String llmId;
        /**
         * Starts as an empty list; every query in it gets the HTTP header context before the
         * service runs the batch.
         */
        public List<SingleCompletionQuery> queries = new ArrayList<SingleCompletionQuery>();
        /**
         * Starts as a default settings object and applies to every query in the batch.
         */
        public CompletionSettings settings = new CompletionSettings();
        /**
         * Optional request-level guardrail settings; they are passed to the completion service
         * along with the rest of the request.
         */
        public GuardrailsPipelineSettings guardrails;
    }

    public static class CompletionsResponse {
        /**
         * Filled by the completion service, one success-or-error entry per result, so a single
         * failing query does not fail the whole HTTP call.
         */
        public List<SimpleCompletionResponseOrError> responses = new ArrayList<SimpleCompletionResponseOrError>();
    }

    /**
     * The body is parsed before the try block, so only failures after parsing emit the
     * llm-completion-query failure audit. Errors are rethrown for Spring to turn into the HTTP
     * error response.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/completions", method = RequestMethod.POST)
    public CompletionsResponse runCompletions( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        CompletionsRequest completionsRequest = getRequestBodyAs(req, CompletionsRequest.class);
        try {
            // The access check below needs the decoded reference, so decoding comes first.
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(completionsRequest.llmId);

            // The returned context carries the caller's identity into the service call below;
            // without this step the request has neither an access check nor a CRU context.
            AuthCtx authCtx = publicAPILLMCompletionService.authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // This runs before the service call so that each query's context already holds the
            // request headers when the queries are executed and audited.
            completionsRequest.queries.forEach(scq -> LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, scq.context));

            return publicAPILLMCompletionService.getCompletionsResponse(req, projectKey, completionsRequest, authCtx);
        } catch (Exception e) {
            // The failure is recorded with the project key and then rethrown unchanged, so callers
            // still see the original exception.
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /**
     * Holds a single query rather than a list, because a stream carries one completion.
     */
    public static class FullCompletionRequest {
        public String llmId;
        public SingleCompletionQuery query;
        public CompletionSettings settings = new CompletionSettings();
        public GuardrailsPipelineSettings guardrails;
        /**
         * When true, a failed completion becomes an "error-chunk" SSE event instead of an
         * exception; the compatible endpoints always pass false.
         */
        public boolean emitErrorChunk;
    }

    /**
     * Streams in the native format. The private overload is called with isOpenAI, includeUsage and
     * isResponsesAPI all false, so OpenAICompatibleStreamingChunkEmitter falls back to the base
     * StreamingChunkEmitter methods for every chunk and the footer.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/streamed-completion", method = RequestMethod.POST)
    public void streamCompletion( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        FullCompletionRequest request = getRequestBodyAs(req, FullCompletionRequest.class);
        try {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);

            AuthCtx authCtx = publicAPILLMCompletionService.authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // The flags are, in order: isOpenAI false, includeUsage false, emitErrorChunk from the
            // request, and isResponsesAPI false.
            streamCompletion(req, projectKey, request, authCtx, new MiniSSEEmitter(resp, false), false, false, request.emitErrorChunk, false);
        } catch (Exception e) {
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                    .with("projectKey", projectKey)
                    .emit();
            // Any failure is logged and wrapped in an IOException after the audit, so the caller
            // sees a streaming failure rather than the original exception type.
            logger.warn("Got error from LLM", e);
            throw new IOException("Failed to stream LLM completion", e);
        }
    }

    /**
     * Shared by the native and OpenAI streaming paths. The service calls the supplied factory with
     * the enriched LLM reference to obtain the chunk emitter, streams into it, and returns the
     * final success-or-error result, which is then handled afterwards.
     */
    private void streamCompletion(HttpServletRequest httpReq, String projectKey, FullCompletionRequest request, AuthCtx authCtx, MiniSSEEmitter emitter, boolean isOpenAI, boolean includeUsage, boolean emitErrorChunk, boolean isResponsesAPI) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
        // The lambda may only capture effectively final locals, so the emitter it builds is stored
        // in this one-slot array, where handleStreamCompletionResponse can reach it after the
        // stream ends.
        StreamingChunkEmitter[] streamingChunkEmitter = new StreamingChunkEmitter[1]; // ugly but needed for capture

        SimpleCompletionResponseOrError scre = publicAPILLMCompletionService.streamSingleCompletion(httpReq, projectKey, llmRef, request.query, request.settings, request.guardrails, authCtx, enrichedLLMRef -> {
            // The responses-API emitter ignores includeUsage, while the chat emitter uses it to
            // add a usage chunk after the footer.
            streamingChunkEmitter[0] = isResponsesAPI ? new OpenAICompatibleResponseStreamingChunkEmitter(emitter, isOpenAI, enrichedLLMRef) : new OpenAICompatibleStreamingChunkEmitter(emitter, isOpenAI, includeUsage, enrichedLLMRef);
            return streamingChunkEmitter[0];
        });
        // Check for failure and send error
        handleStreamCompletionResponse(request.llmId, scre, streamingChunkEmitter[0], emitter, isOpenAI, emitErrorChunk);
    }

    /**
     * Does nothing when scre.ok is true. Otherwise the cases are checked in order: an OpenAI
     * refusal is streamed as refusal events; with emitErrorChunk set, any error becomes an
     * "error-chunk" event; failing both, it throws. For example, a native caller with
     * emitErrorChunk false and a REFUSAL error gets a RefusalException carrying the error message.
     */
    private void handleStreamCompletionResponse(String llmId, SimpleCompletionResponseOrError scre, StreamingChunkEmitter streamingChunkEmitter, MiniSSEEmitter emitter, boolean isOpenAI, boolean emitErrorChunk) throws Exception {
        if (!scre.ok) {
            if (isOpenAI && scre.errorType == LLMErrorType.REFUSAL) {
                streamingChunkEmitter.handleRefusalStreamingMode(llmId, scre);
            } else if (emitErrorChunk) {
                // Copies the code, message, type and source fields from the result into the error
                // chunk, so the client sees the same error details that a thrown exception would
                // carry.
                StreamedCompletionResponseError errorChunk = new StreamedCompletionResponseError();
                errorChunk.errorCode = scre.errorCode;
                errorChunk.errorMessage = scre.errorMessage;
                errorChunk.errorType = scre.errorType;
                errorChunk.errorSource = scre.errorSource;
                emitter.sendEventWithData("error-chunk", JSON.json(errorChunk), true);
            } else {
                if (scre.errorType == LLMErrorType.REFUSAL) {
                    // Throwing here sends the error to the caller's catch block, which audits it
                    // and, for OpenAI streams, writes an error event.
                    throw new RefusalException(scre.errorMessage);
                } else {
                    throw new Exception(scre.errorMessage);
                }
            }
        }
    }

    /**
     * Save image inputs to the managed folder, if one is given. Images carrying inline data are saved in the folder
     * and their path is returned; for other images, their URL is returned as is.
     */
    private List<String> saveImageInputToManageFolder(SingleCompletionQuery query, ManagedFolder mf) throws Exception {
        // Returns an empty list when no folder is given. Otherwise the list follows the order of
        // query.getImageParts(), holding either a stored path or the original URL for each part.
        List<String> savedImagePaths = new ArrayList<String>();

        if (mf != null) {
            for (ChatMessagePart imagePart : query.getImageParts()) {
                if (imagePart.containsImageData()) {
                    // A new handler with an empty auth context is built for each inline image and
                    // closed by try-with-resources right after that image is saved.
                    try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(DSSAuthCtx.newNone())) {
                        String savedImagePath = imageAuditService.saveImage(imagePart.getImageData(), ImageAuditSource.TEXT_GENERATION_INPUT, handler);
                        savedImagePaths.add(savedImagePath);
                    }
                } else {
                    savedImagePaths.add(imagePart.imageUrl);
                }
            }
        }
        return savedImagePaths;
    }

    /************************************************************
     * Run embeddings on LLM mesh
     ************************************************************/

    public static class EmbeddingsRequest {
        /**
         * Decoded to the LLMStructuredRef used for authentication, for the mesh client and for the
         * model purpose checks.
         */
        public String llmId;
        /**
         * Each entry may carry text, an image or both; the mix of entries decides which model
         * purposes are checked and which usage type is reported.
         */
        public List<EmbeddingQuery> queries = new ArrayList<EmbeddingQuery>();
        /**
         * Its context is shared by all queries: it receives the HTTP headers and supplies the
         * allocation tags for the CRU.
         */
        public EmbeddingSettings settings = new EmbeddingSettings();
        /**
         * Request-level guardrail settings, merged over the connection- and LLM-level ones before
         * the client is built.
         */
        public GuardrailsPipelineSettings guardrails;
    }

    /**
     * The responses list is taken as returned by embedQueries, one entry per query.
     */
    static class EmbeddingsResponse {
        public List<SimpleEmbeddingResponseOrError> responses = new ArrayList<SimpleEmbeddingResponseOrError>();
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/embeddings", method = RequestMethod.POST)
    public EmbeddingsResponse runEmbeddings( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // As in the other native endpoints, parsing happens outside the try block, so a malformed
        // body is not audited under llm-embeddings.
        EmbeddingsRequest request = getRequestBodyAs(req, EmbeddingsRequest.class);
        try {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);

            AuthCtx authCtx = publicAPILLMCompletionService.authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // Unlike completions, which add the headers to each query, embeddings add them once to
            // the shared settings context.
            LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, request.settings.context);

            // Fetches the guardrail settings configured on the connection and the LLM; the
            // request-level settings are merged over them on the next line.
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            // Merge the query level guardrail settings with the connection and LLM level ones
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, request.guardrails);

            // Requests issued by a guardrail carry a valid bypass token
            if (bypassTokensService.hasValidBypassToken(req)) {
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                // Setting null passes no guardrail pipeline to the mesh client factory, so no
                // guardrail runs on this request.
                guardrailsPipelineSettings = null;
            }

            // The size check runs before any client is created, so oversized input fails without
            // opening a connection.
            LLMInputQuerySizeLimiter.failIfTooLargeEmbeddings(request.queries);

            // The query count is given to the factory along with the merged guardrails; the client
            // is closed when the block exits, whether it returns or throws.
            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, request.queries.size())) {

                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();

                // Check if model is allowed for text embeddings if there are text queries
                AbstractLLMConnection.ConnectionModelHandle modelHandle = llmMeshClient.getConnection().getLLMModel(authCtx, llmRef);
                // The check applies only if at least one query has text. A query carrying both
                // text and an image needs the model to allow both purposes, since it matches both
                // this check and the image one below.
                if (request.queries.stream().anyMatch(EmbeddingQuery::hasText) && !modelHandle.getModel().canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)) {
                    throw new IllegalArgumentException("Text not supported");
                }

                // Check if model is allowed for image embeddings if there are image queries
                if (request.queries.stream().anyMatch(EmbeddingQuery::hasImage) && !modelHandle.getModel().canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
                    // Both checks run before embedQueries, so an unsupported mix rejects the whole
                    // batch before any embedding is computed.
                    throw new IllegalArgumentException("Image not supported");
                }

                // The loop below reads responses.get(i) for the i-th query, so this list is read
                // in step with request.queries.
                List<SimpleEmbeddingResponseOrError> responses = llmMeshClient.embedQueries(request.queries, request.settings);

                // Collects the distinct usage types seen in the batch, so that a single CRU type
                // can be chosen for it.
                Set<LLMUsageType> requestUsagesTypes = new HashSet<>();

                int i = 0;
                for (EmbeddingQuery query: request.queries) {

                    LLMUsageType queryUsageType = getEmbeddingLLMUsageType(query);
                    requestUsagesTypes.add(queryUsageType);

                    // One embedding audit is emitted per query, with its own usage type, text and
                    // matching response.
                    LLMAuditHelper.emitLLMEmbeddingAudit(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), queryUsageType, query.text, responses.get(i), request.settings.context);
                    i++;
                }
                // If every query maps to one type, that type is used; any other case, including an
                // empty batch, falls back to multimodal. For example, two text-only queries give
                // TEXT_EMBEDDING_EXTRACTION, while one text query plus one image query give
                // MULTIMODAL_EMBEDDING_EXTRACTION.
                LLMUsageType requestAggUsageType = requestUsagesTypes.size() == 1 ? requestUsagesTypes.iterator().next() : LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;

                // The client totals usage over all queries under the aggregated type; a null
                // result means nothing is reported.
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(requestAggUsageType);
                if (cru != null) {
                    // Allocation tags come from the shared settings context, so every query in the
                    // batch is billed under the same tags.
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(request.settings.context, cru);
                    cruReportingService.reportComplete(cru);
                }
                EmbeddingsResponse ret = new EmbeddingsResponse();
                ret.responses = responses;
                return ret;
            }
        } catch (Exception e) {
            // Failures are audited under llm-embeddings, separately from completions, and then
            // rethrown.
            auditTrailService.failure("llm-embeddings", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /************************************************************
     * Run image queries on LLM mesh
     ************************************************************/

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/images", method = RequestMethod.POST)
    public ImageGenerationResponseOrError generateImage( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Runs query guardrails, generation, response guardrails, CRU reporting, optional image
        // storage and auditing, in that order, under one trace span. Query-stage guardrail
        // failures are returned as error responses, while response-stage FAIL or RETRY escapes to
        // the outer catch and is thrown.
        ImageGenerationQuery generationQuery = getRequestBodyAs(req, ImageGenerationQuery.class);
        // The root span stays open until the method returns; the enforcement, call and
        // response-enforcement spans are its children, and the response carries the trace.
        try (LLMMeshTraceSpan trace = LLMMeshTraceSpan.start("DKU_LLM_MESH_IMAGE_GENERATION_QUERY")) {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(generationQuery.llmId);

            AuthCtx authCtx = publicAPILLMCompletionService.authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // Headers go into the query's context, which later supplies the allocation tags for
            // the CRU.
            LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, generationQuery.context);

            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            // Merge the query level guardrail settings with the connection and LLM level ones
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, generationQuery.guardrails);

            // Requests issued by a guardrail carry a valid bypass token
            if (bypassTokensService.hasValidBypassToken(req)) {
                // Setting null gives the GuardrailsPipelineRunner below no settings, so both
                // enforcement stages run with no guardrails.
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                // Bypasses all guardrails
                guardrailsPipelineSettings = null;
            }

            // The size check runs before the client and runner are opened, so oversized queries
            // fail without any provider call.
            LLMInputQuerySizeLimiter.failIfTooLarge(generationQuery);

            // Starts null; it takes the query-stage audit data and may then be extended with
            // response-stage data through JsonUtils.appendIntoJsonArray.
            JsonArray guardrailAuditData = null;
            // Both resources are closed when the block exits, the runner before the client, in
            // reverse order of opening.
            try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef); GuardrailsPipelineRunner guardrailsRunner = new GuardrailsPipelineRunner(authCtx, projectKey, guardrailsPipelineSettings)) {
                // fail-fast if the image audit managed folder cannot be accessed
                llmClient.throwIfBadImageAuditFolder();

                // The same context object is handed to both the query and response enforcement
                // stages, so any state the runner stores in it is shared between them.
                GuardrailContext guardrailContext = new GuardrailContext();
                EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
                try (LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                    ImageGenerationQueryGuardrailResponse guardrailResponse = guardrailsRunner.processImageGenerationQuery(guardrailContext, generationQuery, guardrailSpan, enrichedLLMRef);
                    // Both pass actions replace the query with the guardrail's version, which may
                    // be modified. An action matching no case leaves the query unchanged.
                    switch (guardrailResponse.action) {
                        case PASS_WITH_AUDIT:
                            generationQuery = guardrailResponse.imageGenerationQuery;
                            guardrailAuditData = guardrailResponse.auditData;
                            break;
                        case PASS:
                            generationQuery = guardrailResponse.imageGenerationQuery;
                            break;
                        case FAIL:
                            throw guardrailResponse.toException();
                    }
                } catch (Exception e) {
                    // Every exception in this stage, including the one thrown for FAIL, ends up
                    // here. Returning early skips CRU reporting, image storage and the success
                    // audit, and bypasses the outer failure audit.
                    logger.warn("Image query guardrail processing failed", e);
                    return ImageGenerationResponseOrError.fromError(e);
                }

                ImageGenerationResponseOrError imgResp;
                try (LLMMeshTraceSpan imageGenSpan = trace.withChildSpan("DKU_LLM_MESH_LLM_CALL")) {
                    // Generation errors are caught and turned into an error response, but the
                    // method goes on, so CRU reporting and auditing still run for a failed
                    // generation.
                    try {
                        ImageGenerationResponse baseResp = llmClient.generateImages(generationQuery);
                        imgResp = ImageGenerationResponseOrError.fromSuccess(baseResp);
                        // Usage metadata is attached to the span only on success; getTotalUsage
                        // later reads it from the trace.
                        imageGenSpan.usageMetadata = new UsageMetadata(imgResp);
                    } catch (Exception e) {
                        logger.warn("Image generation failed", e);
                        imgResp = ImageGenerationResponseOrError.fromError(e);
                    }
                }

                // Response guardrails run only when generation succeeded.
                if (imgResp.ok) {
                    try (LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_RESPONSE_ENFORCEMENT")) {
                        ImageGenerationResponseGuardrailResponse guardrailResp = guardrailsRunner.processImageGenerationResponse(guardrailContext, generationQuery, imgResp, guardrailSpan);
                        switch (guardrailResp.action) {
                            case PASS_WITH_AUDIT:
                                imgResp = guardrailResp.imageGenerationResponse;
                                // Query-stage and response-stage audit entries are merged into one
                                // array, which ends up on the response.
                                guardrailAuditData = JsonUtils.appendIntoJsonArray(guardrailAuditData, guardrailResp.auditData);
                                break;
                            case PASS:
                                imgResp = guardrailResp.imageGenerationResponse;
                                break;
                            // Unlike the query stage, this exception is not caught locally; it
                            // reaches the outer catch, is audited under llm-images and then
                            // rethrown.
                            case RETRY:
                                throw new NotImplementedException("Retry on image-generation guardrails");
                            case FAIL:
                                throw guardrailResp.toException();
                        }
                    }
                }

                // The counts are raised by one because a single image request counts as one query
                // that missed the cache.
                ComputeResourceUsage cru = llmClient.getTotalCRU(LLMUsageType.IMAGE_GENERATION, enrichedLLMRef);
                if (cru != null) {
                    cru.llmUsage.totalQueries += 1;
                    cru.llmUsage.cacheMissQueries += 1;
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(generationQuery.context, cru);
                    cruReportingService.reportComplete(cru);
                }

                String originalImagePath = null;
                List<String> outputImagePaths = new ArrayList<String>();

                // getConnection() can be null
                if (llmClient.getConnection() != null && llmClient.getConnection().getLLMConnectionParams().storeImages && !imgResp.images.isEmpty()) {
                    // The condition requires a non-null connection, storeImages set and at least
                    // one returned image; otherwise the path list stays empty and the original
                    // image path stays null.
                    logger.info(String.format("Storing images in '%s'", llmClient.getConnection().getLLMConnectionParams().imageAuditManagedFolderRef));
                    ManagedFolder mf = null;

                    // The folder is read inside a short read transaction; the handler built from
                    // it is then used outside the transaction.
                    try (Transaction t = transactionService.beginRead()) {
                        mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmClient.getConnection().getLLMConnectionParams().imageAuditManagedFolderRef));
                    }

                    // One handler serves all output images and the original input image, and it is
                    // closed once both are written.
                    try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(DSSAuthCtx.newNone())) {
                        for (ImageGenerationImage img : imgResp.images) {

                            // Paths are added in the order of imgResp.images, so the audit lists
                            // the stored outputs in the same order as the response.
                            String imagePath = imageAuditService.saveImage(img.data, ImageAuditSource.IMAGE_GENERATION_OUTPUT, handler);
                            outputImagePaths.add(imagePath);

                        }

                        if (generationQuery.originalImage != null) {
                            // The input image is stored only when the query supplied one;
                            // otherwise the audit gets a null original path.
                            originalImagePath = imageAuditService.saveImage(generationQuery.originalImage, ImageAuditSource.IMAGE_GENERATION_INPUT, handler);
                        }
                    }
                }

                imgResp.guardrailsAuditData = guardrailAuditData;
                imgResp.trace = trace;
                // Total usage is computed from the trace's spans, which include the call span's
                // usage metadata when generation succeeded.
                imgResp.totalUsage = LLMTracingUtils.getTotalUsage(trace);

                // The audit receives the stored paths, which are empty or null when storage was
                // skipped.
                LLMAuditHelper.emitLLMImageGenerationAudit(auditTrailService, enrichedLLMRef, llmClient.getConnection(), generationQuery, imgResp, originalImagePath, outputImagePaths);
                return imgResp;
            }
        } catch (Exception e) {
            // Failures that reach this block are audited under llm-images and then rethrown.
            auditTrailService.failure("llm-images", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /************************************************************
     * Run reranking on LLM mesh
     ************************************************************/
    static class RerankingsResponse {
        /**
         * Filled from rerankQueries, one entry per query, in query order.
         */
        public List<SingleRerankingResponseOrError> responses = new ArrayList<SingleRerankingResponseOrError>();
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/rerankings", method = RequestMethod.POST)
    public RerankingsResponse runRerankings( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // RerankingsRequest comes from LLMClient; only its llmId, queries and settings are used
        // here.
        RerankingsRequest request = getRequestBodyAs(req, RerankingsRequest.class);
        try {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
            AuthCtx authCtx = publicAPILLMCompletionService.authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // Headers go into the shared settings context, which later supplies the allocation
            // tags for the CRU.
            LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, request.settings.context);

            // Query size is checked before the mesh client is created.
            LLMInputQuerySizeLimiter.failIfTooLargeRerankings(request.queries);

            // Null is passed for guardrails, so reranking never applies guardrail settings,
            // whatever the connection configures.
            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, null, null, request.queries.size())) {

                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();
                List<SingleRerankingResponseOrError> responses = llmMeshClient.rerankQueries(request.queries, request.settings);

                // Usage is reported under RERANKING only when the client returns a non-null total.
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(LLMUsageType.RERANKING);
                if (cru != null) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(request.settings.context, cru);
                    cruReportingService.reportComplete(cru);
                }

                for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
                    // One audit call per response index, paired with the query at that index; the
                    // helper decides whether anything is emitted.
                    LLMAuditHelper.emitLLMRerankingAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), request.queries.get(recordIdx), request.settings.context);
                }

                RerankingsResponse ret = new RerankingsResponse();
                ret.responses = responses;
                return ret;
            }
        } catch (Exception e) {
            // Failures are audited under llm-reranking and then rethrown.
            auditTrailService.failure("llm-reranking", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /**
     * Classifies a single query: image and text gives multimodal, image only gives image, and
     * anything else, including a query with neither, gives text.
     */
    private static LLMUsageType getEmbeddingLLMUsageType(EmbeddingQuery query) {
        if (query.hasImage() && query.hasText()) {
            return LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
        } else if (query.hasImage()) {
            return LLMUsageType.IMAGE_EMBEDDING_EXTRACTION;
        } else {
            return LLMUsageType.TEXT_EMBEDDING_EXTRACTION;
        }
    }

    /************************************************************
     * List LLMs available on the LLM mesh
     ************************************************************/
    /**
     * List LLMs available for a given purpose within a project.
     *
     * @param req the HTTP request
     * @param projectKey the project key
     * @param purpose LLM purpose (e.g. "GENERIC_COMPLETION", "TEXT_EMBEDDING_EXTRACTION")
     * @return List of LLM structured references
     * @throws Exception if an error occurs
     */
    @AuditedCall ({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms", method = RequestMethod.GET)
    public List<EnrichedLLMStructuredRef> listLLMs( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(defaultValue = "GENERIC_COMPLETION") String purpose) throws Exception {
        // The read transaction covers authentication, the permission check and the listing.
        try (Transaction t = transactionService.beginRead()) {
            // Authenticates from the request's ticket or key; no LLM-specific access check is made
            // here, only project READ_CONF.
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            // LLMUsagePurpose.valueOf throws IllegalArgumentException for any purpose string that
            // is not an enum constant name.
            return pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, LLMUsagePurpose.valueOf(purpose)).identifiers;
        }
    }

    /**
     * Lists only GENERIC_COMPLETION models and maps each identifier to an OpenAI model entry; only
     * the id field is set.
     */
    @AuditedCall ({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/models", method = RequestMethod.GET)
    public OpenAIModels listOpenAIModels( HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            var openAIModelList = pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, LLMUsagePurpose.GENERIC_COMPLETION).identifiers.stream().map(enrichedLLMStructuredRef -> {
                OpenAIModel openAIModel = new OpenAIModel();
                openAIModel.id = enrichedLLMStructuredRef.id;
                return openAIModel;
            }).collect(Collectors.toList());

            OpenAIModels openAIModels = new OpenAIModels();
            openAIModels.data = openAIModelList;
            return openAIModels;
        }
    }

    /**
     * Unlike the native endpoints, parsing happens inside the try block, so malformed bodies also
     * get an OpenAI-style error response. Security errors map to 403; malformed, illegal-argument
     * and unsupported-operation errors map to 400; anything else maps to 500.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/chat/completions", method = RequestMethod.POST)
    public void runOpenAICompletion( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Captured before the try block so the error handlers can log the URI of the failing call.
        String requestURI = req.getRequestURI();
        try {
            OpenAIChatCompletionRequest openAIChatCompletionRequest = getRequestBodyAs(req, OpenAIChatCompletionRequest.class);

            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(openAIChatCompletionRequest.model);
            AuthCtx authCtx = publicAPILLMCompletionService.authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // A null stream flag means a non-streamed call, since Boolean.TRUE.equals(null) is
            // false.
            if (Boolean.TRUE.equals(openAIChatCompletionRequest.stream)) {
                openaiStreamCompletion(resp, projectKey, openAIChatCompletionRequest, authCtx, req);
            } else {
                CompletionsRequest completionsRequest = OpenAIAPIConverter.convertToCompletionRequest(openAIChatCompletionRequest);

                // Only the first converted query gets the headers, so this step depends on the
                // converter producing at least one query.
                LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, completionsRequest.queries.get(0).context);

                CompletionsResponse completionsResponse = publicAPILLMCompletionService.getCompletionsResponse(req, projectKey, completionsRequest, authCtx);
                OpenAIChatCompletionResponse response = OpenAIAPIConverter.convertToOpenAIResponse(openAIChatCompletionRequest, completionsResponse);

                // A converted response carrying a non-empty error message still has its body
                // written, but the status is set to 400.
                if (response.error != null && !Strings.isNullOrEmpty(response.error.message)) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }

                writeJSON(resp, response);
            }
        } catch (DKUSecurityException e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, requestURI);
        } catch (MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, requestURI);
        } catch (Exception e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, requestURI);
        }

    }

    /**
     * Same flow and error mapping as the chat completions endpoint, using the OpenAI responses
     * request and response types.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/responses", method = RequestMethod.POST)
    public void runOpenAIResponse( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String requestURI = req.getRequestURI();
        try {
            OpenAIResponseRequest openAIResponseRequest = getRequestBodyAs(req, OpenAIResponseRequest.class);

            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(openAIResponseRequest.model);
            AuthCtx authCtx = publicAPILLMCompletionService.authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            if (Boolean.TRUE.equals(openAIResponseRequest.stream)) {
                // Streams through the responses-API chunk emitter instead of the chat emitter.
                openAIStreamResponse(resp, projectKey, openAIResponseRequest, authCtx, req);
            } else {
                CompletionsRequest completionsRequest = OpenAIAPIConverter.convertToCompletionRequest(openAIResponseRequest);

                LLMHTTPRequestUtils.addHTTPHeadersAsDedicatedContextKey(req, completionsRequest.queries.get(0).context);

                CompletionsResponse completionsResponse = publicAPILLMCompletionService.getCompletionsResponse(req, projectKey, completionsRequest, authCtx);
                OpenAIResponseResponse response = OpenAIAPIConverter.convertToOpenAIResponse(openAIResponseRequest, completionsResponse);

                // As in the chat endpoint, an error in the converted response sets status 400
                // while still writing the body.
                if (response.error != null && !Strings.isNullOrEmpty(response.error.message)) {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }

                writeJSON(resp, response);
            }
        } catch (DKUSecurityException e) {
            writeOpenAIResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, requestURI);
        } catch (MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, requestURI);
        } catch (Exception e) {
            writeOpenAIResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, requestURI);
        }

    }

    /**
     * Same shape as the OpenAI endpoints, but the non-streamed path adds no header context and
     * never sets 400 from the response body; errors take the Anthropic format.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/anthropic/v1/messages", method = RequestMethod.POST)
    public void runAnthropicMessages( HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String requestURI = req.getRequestURI();
        try {
            AnthropicMessagesRequest anthropicMessagesRequest = getRequestBodyAs(req, AnthropicMessagesRequest.class);

            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(anthropicMessagesRequest.model);
            AuthCtx authCtx = publicAPILLMCompletionService.authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            if (Boolean.TRUE.equals(anthropicMessagesRequest.stream)) {
                // Anthropic streaming does not go through the shared streamCompletion; it drives
                // the LLM client itself.
                anthropicStreamCompletion(resp, projectKey, anthropicMessagesRequest, authCtx, req);
            } else {
                CompletionsRequest completionsRequest = AnthropicAPIConverter.convertToCompletionRequest(anthropicMessagesRequest);

                CompletionsResponse completionsResponse = publicAPILLMCompletionService.getCompletionsResponse(req, projectKey, completionsRequest, authCtx);
                AnthropicMessagesResponse response = AnthropicAPIConverter.convertToAnthropicResponse(anthropicMessagesRequest, completionsResponse);

                writeJSON(resp, response);
            }
        } catch (DKUSecurityException e) {
            writeAnthropicErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, requestURI);
        } catch (MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeAnthropicErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, requestURI);
        } catch (Exception e) {
            writeAnthropicErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, requestURI);
        }
    }

    /**
     * Converts the request to a single-query request and streams it in the OpenAI responses
     * format. Errors become an error event with the mapped status, and the finally block always
     * ends the stream with "[DONE]".
     */
    private void openAIStreamResponse(HttpServletResponse resp, String projectKey, OpenAIResponseRequest openAIResponseRequest, AuthCtx authCtx, HttpServletRequest req) throws Exception {
        String requestURI = req.getRequestURI();

        try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, false)) {
            try {
                FullCompletionRequest request = OpenAIAPIConverter.convertToFullCompletionRequest(openAIResponseRequest);
                // Flags in order: isOpenAI true, includeUsage true (the responses emitter does not
                // read it), emitErrorChunk false, isResponsesAPI true.
                streamCompletion(req, projectKey, request, authCtx, new MiniSSEEmitter(resp, false), true, true, false, true);
            } catch (DKUSecurityException e) {
                writeOpenAIStreamResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, emitter, requestURI);
            } catch (MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
                writeOpenAIStreamResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, emitter, requestURI);
            } catch (Exception e) {
                writeOpenAIStreamResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, emitter, requestURI);
            } finally {
                // Sent in finally, so both successful and failed streams end with the "[DONE]"
                // event.
                emitter.sendEventWithData(null, "[DONE]", false);
            }
        }
    }

    /**
     * Streams in the OpenAI chat chunk format, always ending with "[DONE]". Errors are written as
     * an unnamed event holding an OpenAI error body.
     */
    private void openaiStreamCompletion(HttpServletResponse resp, String projectKey, OpenAIChatCompletionRequest openAIChatCompletionRequest, AuthCtx authCtx, HttpServletRequest req) throws Exception {
        String requestURI = req.getRequestURI();
        try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, false)) {
            try {
                FullCompletionRequest request = OpenAIAPIConverter.convertToFullCompletionRequest(openAIChatCompletionRequest);
                // Usage is streamed only when stream_options is present and include_usage is true;
                // for example, stream_options with include_usage false gives no usage chunk.
                boolean includeUsage = Boolean.TRUE.equals(openAIChatCompletionRequest.stream) && openAIChatCompletionRequest.stream_options != null
                        && Boolean.TRUE.equals(openAIChatCompletionRequest.stream_options.include_usage);
                // emitErrorChunk is false, so any non-refusal failure throws and is caught below
                // as a 500.
                streamCompletion(req, projectKey, request, authCtx, emitter, true, includeUsage, false, false);
            } catch (DKUSecurityException e) {
                writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, emitter, requestURI);
            } catch (MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
                writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, emitter, requestURI);
            } catch (Exception e) {
                writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, emitter, requestURI);
            } finally {
                emitter.sendEventWithData(null, "[DONE]", false);
            }
        }
    }

    /**
     * Unlike the OpenAI paths, this drives LLMMeshStreamClient directly, feeding chunks to an
     * AnthropicStreamingManager. After streaming it reports CRU, stores input images if
     * configured, and emits the audit, interaction log and operational metrics. Errors are sent
     * through the manager, and no "[DONE]" event is written.
     */
    private void anthropicStreamCompletion(HttpServletResponse resp, String projectKey, AnthropicMessagesRequest anthropicMessagesRequest, AuthCtx authCtx, HttpServletRequest req) throws Exception {
        String requestURI = req.getRequestURI();

        try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, false)) {
            // Created before the try block so the error handlers can send errors through the same
            // manager that streamed the chunks.
            AnthropicStreamingManager manager = new AnthropicStreamingManager(emitter, anthropicMessagesRequest.model);

            try {
                FullCompletionRequest request = new FullCompletionRequest();
                CompletionsRequest completionsRequest = AnthropicAPIConverter.convertToCompletionRequest(anthropicMessagesRequest);

                request.llmId = completionsRequest.llmId;
                // Only the first converted query is streamed; this depends on the converter
                // producing at least one.
                request.query = completionsRequest.queries.get(0);
                // The size check runs before the client is opened.
                LLMInputQuerySizeLimiter.failIfTooLarge(request.query);
                // Logs a copy prepared for logging rather than the raw query.
                logger.info("Converted completion request query: " + JSON.log(request.query.getSafeForLoggingCopy()));

                // request.guardrails is not copied from the converted request and stays null, so
                // the merge below receives no request-level settings.
                request.settings = completionsRequest.settings;
                LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);

                try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
                    // fail-fast if the image audit managed folder cannot be accessed
                    llmClient.throwIfBadImageAuditFolder();
                    
                    // Tool validation audits are emitted before streaming, so they are recorded
                    // even if the stream later fails.
                    LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, llmClient.getEnrichedRef(), llmClient.getConnection(), request.query);

                    GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
                    // Merge the query level guardrail settings with the connection and LLM level ones
                    GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, request.guardrails);

                    // Requests issued by a guardrail carry a valid bypass token
                    if (bypassTokensService.hasValidBypassToken(req)) {
                        logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                        // Bypasses all guardrails
                        guardrailsPipelineSettings = null;
                    }

                    EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
                    // Forwards chunks, the footer and refusals to the manager, which produces the
                    // Anthropic event sequence.
                    StreamingChunkEmitter streamingChunkEmitter = new StreamingChunkEmitter(manager.getEmitter()) {
                        @Override
                        public void emitCompletionChunk(StreamedCompletionResponseChunk chunk) throws Exception {
                            manager.processChunk(chunk);
                        }

                        @Override
                        public void emitCompletionFooter(StreamedCompletionResponseFooter footer) throws Exception {
                            manager.processFooter(footer);
                        }

                        @Override
                        public void handleRefusalStreamingMode(String llmId, SimpleCompletionResponseOrError scre) throws Exception {
                            manager.handleRefusal(scre);
                        }
                    };

                    // The stream client receives the merged guardrails, which are null when
                    // bypassed, and writes through the anonymous emitter while streamComplete
                    // runs.
                    try (LLMMeshStreamClient streamClient = new LLMMeshStreamClient(llmClient, authCtx, projectKey, guardrailsPipelineSettings, streamingChunkEmitter)) {
                        SimpleCompletionResponseOrError scre = streamClient.streamComplete(request.query, request.settings);

                        ComputeResourceUsage cru = streamClient.getTotalCRU();
                        if (cru != null) {
                            // Here the allocation tags are taken from the query itself, not from a
                            // settings context.
                            LLMAllocationTagsUtils.addAllocationTagsToCRU(request.query, cru);
                            cruReportingService.reportComplete(cru);
                        }

                        AbstractLLMConnection<?, ?, ?> llmConnection = llmClient.getConnection();
                        ManagedFolder mf = null;
                        // The folder is resolved only when storeImages is on; otherwise mf stays
                        // null and the image list below is empty.
                        if (llmConnection != null && llmConnection.getLLMConnectionParams().storeImages) {
                            logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));

                            try (Transaction t = transactionService.beginRead()) {
                                mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                            }
                        }
                        // Input images are stored after streaming, whether the completion
                        // succeeded or failed.
                        List<String> savedImagePaths = saveImageInputToManageFolder(request.query, mf);

                        // The audit, the interaction log and the metrics all run before the result
                        // is checked, so failed completions are recorded too.
                        LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), request.query, scre, savedImagePaths);
                        LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, enrichedLLMRef, request.query, scre);
                        AgentOperationalMetricsHelper.emitFromBackendIfNeeded(projectKey, enrichedLLMRef, scre);

                        // A refusal goes through the manager's refusal handling; any other failure
                        // throws and is caught below as a 500.
                        if (!scre.ok) {
                            if (scre.errorType == LLMErrorType.REFUSAL) {
                                streamingChunkEmitter.handleRefusalStreamingMode(request.llmId, scre);
                            } else {
                                throw new Exception(scre.errorMessage);
                            }

                        }
                    }
                }
            } catch (DKUSecurityException e) {
                handleAnthropicStreamError(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, manager, requestURI);
            } catch (MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
                handleAnthropicStreamError(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, manager, requestURI);
            } catch (Exception e) {
                handleAnthropicStreamError(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, manager, requestURI);
            }
        }
    }

    /**
     * Shared by every OpenAI and Anthropic error path: it audits the failure under the completion
     * category, logs it, sets the status and then delivers the body. The body may be a JSON write
     * or an SSE event, depending on the consumer passed in.
     */
    private <T> void handleOpenAIError(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI, T errorResponse, ExceptionUtils.ThrowingConsumer<T, Exception> deliveryMechanism) throws Exception {
        auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey)
                .emit();

        logOpenAIAPIException(requestURI, e);
        // The status is set before the body is delivered, so the delivery step writes after it.
        resp.setStatus(errorCode);
        deliveryMechanism.accept(errorResponse);
    }

    private void writeOpenAIChatCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws Exception {
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionError();
        // The message includes the exception's causes, so the client sees the nested error text as
        // well.
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> writeJSON(resp, errorBody));
    }

    private void writeOpenAIChatStreamCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, MiniSSEEmitter emitter, String requestURI) throws Exception {
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        // In streaming mode the error body goes out as an unnamed SSE event on the existing stream
        // instead of a separate JSON response.
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> emitter.sendEventWithData(null, JSON.json(errorBody), false));
    }


    private void writeOpenAIResponseErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws Exception {
        OpenAIResponseResponse errorResponse = new OpenAIResponseResponse();
        errorResponse.error = new OpenAIResponseError();
        // Same message building as the chat variant, but in the responses-API error shape.
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> writeJSON(resp, errorBody));
    }

    private void writeOpenAIStreamResponseErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, MiniSSEEmitter emitter, String requestURI) throws Exception {
        OpenAIResponseResponse errorResponse = new OpenAIResponseResponse();
        errorResponse.error = new OpenAIResponseError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        // Streamed responses-API errors are sent as an unnamed event; the caller's finally block
        // then adds "[DONE]".
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> emitter.sendEventWithData(null, JSON.json(errorBody), false));
    }

    private void writeAnthropicErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws Exception {
        // The converter builds the Anthropic error body from the exception and the chosen status
        // code.
        AnthropicMessagesResponse.ErrorResponse errorResponse = AnthropicAPIConverter.toErrorResponse(e, errorCode);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, errorBody -> writeJSON(resp, errorBody));
    }

    private void handleAnthropicStreamError(Exception e, String projectKey, HttpServletResponse resp, int errorCode, AnthropicStreamingManager manager, String requestURI) throws Exception {
        // The manager itself is passed as the delivered value, so the consumer sends the error
        // through the open Anthropic stream.
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, manager, streamManager -> streamManager.sendError(e, errorCode));
    }

    private void logOpenAIAPIException(String requestURI, Exception e) {
        // The full stack trace is logged only when the base class decides it is worth printing;
        // otherwise only the message with its causes is logged.
        if (exceptionStackIsWorthPrintingInLogs(e)) {
            logger.error("API call '" + requestURI + "' failed", e);
        } else {
            logger.error("API call '" + requestURI + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Adapts streamed chunks to the OpenAI responses format through
     * OpenAIResponsesStreamingManager when isOpenAI is set, and falls back to the base emitter
     * otherwise. Refusals always go through the manager.
     */
    public static class OpenAICompatibleResponseStreamingChunkEmitter extends StreamingChunkEmitter {
        public final String openAIResponseId;
        private final boolean isOpenAI;
        private final OpenAIResponsesStreamingManager manager;

        public OpenAICompatibleResponseStreamingChunkEmitter(MiniSSEEmitter emitter, boolean isOpenAI, EnrichedLLMStructuredRef enrichedLLMRef) {
            super(emitter);
            this.isOpenAI = isOpenAI;
            // The response id is "resp_" plus a generated suffix in OpenAI mode and null
            // otherwise, and it is passed to the manager.
            this.openAIResponseId = isOpenAI ? ("resp_" + SecretKeyGenerator.generateSmall()) : null;
            // Uses the miniSSEEmitter inherited from the base class and set by super(emitter), so
            // the manager writes to the same stream.
            this.manager = new OpenAIResponsesStreamingManager(miniSSEEmitter, openAIResponseId, enrichedLLMRef.id);
        }

        @Override
        public void emitCompletionChunk(StreamedCompletionResponseChunk chunk) throws Exception {
            if (isOpenAI) {
                manager.processChunk(chunk);
            } else {
                super.emitCompletionChunk(chunk);
            }
        }

        @Override
        public void emitCompletionFooter(StreamedCompletionResponseFooter footer) throws Exception {
            if (isOpenAI) {
                manager.processFooter(footer);
            } else {
                super.emitCompletionFooter(footer);
            }
        }

        @Override
        public void handleRefusalStreamingMode(String llmId, SimpleCompletionResponseOrError scre) throws Exception {
            // Unlike the chunk and footer methods, there is no isOpenAI check here; it is only
            // called from handleStreamCompletionResponse when isOpenAI is true.
            manager.handleRefusal(scre);
        }
    }


    /**
     * Adapts streamed chunks to OpenAI chat completion chunk events, or in native mode defers to
     * the base emitter. In OpenAI mode it tracks whether tool calls with ids were streamed, so the
     * footer chunk can reflect that.
     */
    public class OpenAICompatibleStreamingChunkEmitter extends StreamingChunkEmitter {
        /**
         * "chatcmpl-" plus a generated suffix in OpenAI mode, null otherwise; every chunk in one
         * stream shares it.
         */
        public final String openAIResponseId;
        private final boolean isOpenAI;
        private final boolean includeUsage;
        private final EnrichedLLMStructuredRef enrichedLLMRef;
        /**
         * Becomes true at the first tool call with a non-null id and never resets; it is passed to
         * the footer conversion.
         */
        private boolean hasStreamedToolCalls = false;

        public OpenAICompatibleStreamingChunkEmitter(MiniSSEEmitter emitter, boolean isOpenAI, boolean includeUsage, EnrichedLLMStructuredRef enrichedLLMRef) {
            super(emitter);
            this.isOpenAI = isOpenAI;
            this.openAIResponseId = isOpenAI ? ("chatcmpl-" + SecretKeyGenerator.generateSmall()) : null;
            this.includeUsage = includeUsage;
            this.enrichedLLMRef = enrichedLLMRef;
        }

        @Override
        public void emitCompletionChunk(StreamedCompletionResponseChunk chunk) throws Exception {
            if (isOpenAI) {
                // The scan is skipped once the flag is set; for example, a first chunk whose tool
                // call has a null id leaves it false until a later chunk brings one with an id.
                if (chunk.toolCalls != null && !hasStreamedToolCalls) {
                    for (AbstractToolCall toolCall : chunk.toolCalls) {
                        if (toolCall.id != null) {
                            hasStreamedToolCalls = true;
                            break;
                        }
                    }
                }
                // Chunks with no text, no tool calls and no log probabilities are dropped, so no
                // empty delta event is sent.
                if (isVisibleOpenAIChatCompletionChunk(chunk)) {
                    miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(enrichedLLMRef.id, openAIResponseId, chunk)), false);
                }
            } else {
                super.emitCompletionChunk(chunk);
            }
        }

        private boolean isVisibleOpenAIChatCompletionChunk(StreamedCompletionResponseChunk chunk) {
            // Strings.isNullOrEmpty treats both null and "" as no text.
            return !Strings.isNullOrEmpty(chunk.text)
                    || (chunk.toolCalls != null && !chunk.toolCalls.isEmpty())
                    || (chunk.logProbs != null && !chunk.logProbs.isEmpty());
        }

        @Override
        public void emitCompletionFooter(StreamedCompletionResponseFooter footer) throws Exception {
            if (isOpenAI) {
                // The footer chunk is always sent in OpenAI mode, before any usage chunk.
                miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(enrichedLLMRef.id, openAIResponseId, footer, hasStreamedToolCalls)), false);
                if (includeUsage) {
                    // The usage chunk comes as a separate final event after the footer, only when
                    // the caller asked for usage.
                    miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkUsageResponse(enrichedLLMRef.id, openAIResponseId, footer)), false);
                }
            } else {
                super.emitCompletionFooter(footer);
            }
        }

        @Override
        public void handleRefusalStreamingMode(String llmId, SimpleCompletionResponseOrError scre) throws Exception {
            // A refusal is sent as a content chunk followed by a final chunk, with a usage chunk
            // added after both when includeUsage is set.
            miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalChunk(llmId, openAIResponseId, scre)), false);
            miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalLastChunk(llmId, openAIResponseId)), false);
            if (includeUsage) {
                miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalUsage(llmId, openAIResponseId, scre)), false);
            }
        }
    }


}
