/*
 * Lets other processes read and write the LLM response cache over HTTP, with a get and a put
 * endpoint for each of completions, embeddings and rerankings. Each handler checks the shared
 * secret and parses the requestObj JSON into a generic request wrapper, typed for its resource
 * kind by a TypeToken. It then rebuilds the AuthCtx named by authCtxIdentifier and forwards llmId,
 * contextProjectKey, query and settings, plus response on put, to BackendLLMCacheService. Gets
 * return the QueryCacheResult as the response body; puts return nothing.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.llm.cache.BackendLLMCacheService;
import com.daltetra.dip.llm.cache.ILLMCacheService;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingSettings;
import com.daltetra.dip.llm.online.LLMClient.RerankingQuery;
import com.daltetra.dip.llm.online.LLMClient.RerankingSettings;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.SingleRerankingResponseOrError;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LLMCachePrivilegedIntercomController extends DIPInternalControllerBase {

    /**
     * These names form the path segment after /api/pintercom/llm-cache/, so the completions get
     * endpoint is /api/pintercom/llm-cache/completions/get.
     */
    public static final String COMPLETIONS_RESOURCE = "completions";
    public static final String EMBEDDINGS_RESOURCE = "embeddings";
    public static final String RERANKING_RESOURCE = "rerankings";

    @Autowired private BackendLLMCacheService llmCacheService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private SharedSecretAuthService authService;

    /**
     * Wire shape of a get request, filled from the requestObj JSON. TQuery and TSettings are fixed
     * per endpoint, for example SingleCompletionQuery and CompletionSettings for completions.
     */
    public static class CacheGetRequest<TQuery, TSettings> {
        /**
         * Names the caller's user; the cache is read under the context rebuilt from it, not under
         * the shared-secret holder.
         */
        public String authCtxIdentifier;
        public String llmId;
        public String contextProjectKey;
        public TQuery query;
        public TSettings settings;
    }
    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/pintercom/llm-cache/" + COMPLETIONS_RESOURCE + "/get")
    public ILLMCacheService.QueryCacheResult<SimpleCompletionResponseOrError> getCompletion(HttpServletRequest req, @RequestParam String requestObj) throws Exception {
        // The secret is checked before the body is parsed or logged.
        authService.failIfNoSharedSecret(req);
        // The anonymous TypeToken subclass carries the full generic type into the parse, so query
        // and settings come back as their concrete classes. The cast to the wrapper type is
        // unchecked.
        CacheGetRequest<SingleCompletionQuery, CompletionSettings> request =
                (CacheGetRequest<SingleCompletionQuery, CompletionSettings>) JSON.parse(
                        requestObj,
                        new TypeToken<CacheGetRequest<SingleCompletionQuery, CompletionSettings>>(){});

        logger.trace(() -> "Received a LLM cache GET request: " + JSON.log(request));

        // Rebuilds the caller's AuthCtx from the identifier sent inside the JSON body, so each
        // lookup is made for that user.
        AuthCtx counterpartAuthCtx = authCtxCreationService.create_autoTxn(request.authCtxIdentifier);

        // The result type parameter follows the endpoint, here SimpleCompletionResponseOrError for
        // completions.
        return llmCacheService.get(counterpartAuthCtx, request.llmId, request.contextProjectKey, request.query, request.settings);
    }
    /**
     * Same steps as the completion get, with embedding query, settings and response types.
     */
    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/pintercom/llm-cache/" + EMBEDDINGS_RESOURCE + "/get")
    public ILLMCacheService.QueryCacheResult<SimpleEmbeddingResponseOrError> getEmbedding(HttpServletRequest req, @RequestParam String requestObj) throws Exception {
        authService.failIfNoSharedSecret(req);
        // A separate TypeToken is needed per resource kind because the generic arguments differ.
        CacheGetRequest<EmbeddingQuery, EmbeddingSettings> request =
                (CacheGetRequest<EmbeddingQuery, EmbeddingSettings>) JSON.parse(
                        requestObj,
                        new TypeToken<CacheGetRequest<EmbeddingQuery, EmbeddingSettings>>(){});

        logger.trace(() -> "Received a LLM cache GET request: " + JSON.log(request));

        AuthCtx counterpartAuthCtx = authCtxCreationService.create_autoTxn(request.authCtxIdentifier);

        return llmCacheService.get(counterpartAuthCtx, request.llmId, request.contextProjectKey, request.query, request.settings);
    }
    /**
     * Same steps as the completion get, with reranking types; the result holds a
     * SingleRerankingResponseOrError.
     */
    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/pintercom/llm-cache/" + RERANKING_RESOURCE + "/get")
    public ILLMCacheService.QueryCacheResult<SingleRerankingResponseOrError> getReranking(HttpServletRequest req, @RequestParam String requestObj) throws Exception {
        authService.failIfNoSharedSecret(req);
        CacheGetRequest<RerankingQuery, RerankingSettings> request =
                (CacheGetRequest<RerankingQuery, RerankingSettings>) JSON.parse(
                        requestObj,
                        new TypeToken<CacheGetRequest<RerankingQuery, RerankingSettings>>(){});

        logger.trace(() -> "Received a LLM cache GET request: " + JSON.log(request));

        AuthCtx counterpartAuthCtx = authCtxCreationService.create_autoTxn(request.authCtxIdentifier);

        return llmCacheService.get(counterpartAuthCtx, request.llmId, request.contextProjectKey, request.query, request.settings);
    }

    /**
     * Wire shape of a put request: the get fields plus the response to store for that llmId,
     * project, query and settings.
     */
    public static class CachePutRequest<TQuery, TSettings, TResponse> {
        public String authCtxIdentifier;
        public String llmId;
        public String contextProjectKey;
        public TQuery query;
        public TSettings settings;
        /**
         * Typed to match the result type that the matching get endpoint returns.
         */
        public TResponse response;
    }
    @AuditNotNeeded
    @RequestMapping("/api/pintercom/llm-cache/" + COMPLETIONS_RESOURCE + "/put")
    public void putCompletion(HttpServletRequest req, HttpServletResponse resp, @RequestParam String requestObj) throws Exception {
        authService.failIfNoSharedSecret(req);
        CachePutRequest<SingleCompletionQuery, CompletionSettings, SimpleCompletionResponseOrError> request =
                (CachePutRequest<SingleCompletionQuery, CompletionSettings, SimpleCompletionResponseOrError>) JSON.parse(
                        requestObj,
                        new TypeToken<CachePutRequest<SingleCompletionQuery, CompletionSettings, SimpleCompletionResponseOrError>>(){});

        logger.trace(() -> "Received a LLM cache PUT request: " + JSON.log(request));

        // As on the get side, the entry is written under the caller's rebuilt context.
        AuthCtx counterpartAuthCtx = authCtxCreationService.create_autoTxn(request.authCtxIdentifier);

        llmCacheService.put(counterpartAuthCtx, request.llmId, request.contextProjectKey, request.query, request.settings, request.response);
    }
    /**
     * Same steps as the completion put, with embedding types.
     */
    @AuditNotNeeded
    @RequestMapping("/api/pintercom/llm-cache/" + EMBEDDINGS_RESOURCE + "/put")
    public void putEmbedding(HttpServletRequest req, HttpServletResponse resp, @RequestParam String requestObj) throws Exception {
        authService.failIfNoSharedSecret(req);
        CachePutRequest<EmbeddingQuery, EmbeddingSettings, SimpleEmbeddingResponseOrError> request =
                (CachePutRequest<EmbeddingQuery, EmbeddingSettings, SimpleEmbeddingResponseOrError>) JSON.parse(
                        requestObj,
                        new TypeToken<CachePutRequest<EmbeddingQuery, EmbeddingSettings, SimpleEmbeddingResponseOrError>>(){});

        logger.trace(() -> "Received a LLM cache PUT request: " + JSON.log(request));

        AuthCtx counterpartAuthCtx = authCtxCreationService.create_autoTxn(request.authCtxIdentifier);

        llmCacheService.put(counterpartAuthCtx, request.llmId, request.contextProjectKey, request.query, request.settings, request.response);
    }
    /**
     * Same steps as the completion put, with reranking types.
     */
    @AuditNotNeeded
    @RequestMapping("/api/pintercom/llm-cache/" + RERANKING_RESOURCE + "/put")
    public void putReranking(HttpServletRequest req, HttpServletResponse resp, @RequestParam String requestObj) throws Exception {
        authService.failIfNoSharedSecret(req);
        CachePutRequest<RerankingQuery, RerankingSettings, SingleRerankingResponseOrError> request =
                (CachePutRequest<RerankingQuery, RerankingSettings, SingleRerankingResponseOrError>) JSON.parse(
                        requestObj,
                        new TypeToken<CachePutRequest<RerankingQuery, RerankingSettings, SingleRerankingResponseOrError>>(){});

        logger.trace(() -> "Received a LLM cache PUT request: " + JSON.log(request));

        AuthCtx counterpartAuthCtx = authCtxCreationService.create_autoTxn(request.authCtxIdentifier);

        llmCacheService.put(counterpartAuthCtx, request.llmId, request.contextProjectKey, request.query, request.settings, request.response);
    }

    /**
     * Shared by all six handlers; all of them log only at trace level.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.intercom.llmCache");
}
