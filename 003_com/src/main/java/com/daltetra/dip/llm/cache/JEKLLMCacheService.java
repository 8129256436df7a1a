/*
 * Forwards LLM cache lookups and stores for completions, embeddings and rerankings to the local
 * backend through a privileged intercom HTTP client. Each public get or put overload picks a
 * resource name and hands off to one private generic get or put. That method packs the caller's
 * identity, project key, LLM id, query and settings (plus the response, for put) into a request
 * object. It then serializes the object to JSON, sends it as the form field requestObj, and posts
 * it. Exceptions never leave this class: lookups log and return a default-constructed result, and
 * stores log and return.
 */
package com.daltetra.dip.llm.cache;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.remoterun.RemoteRunEnvHelper;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.intercom.p.LLMCachePrivilegedIntercomController;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

public class JEKLLMCacheService implements ILLMCacheService  {

    /**
     * Stays null when the backend port variable is absent; every later call then fails inside its
     * try block and takes the logged fallback path.
     */
    private LocalBackendPrivilegedIntercomAPIClient apiClient;

    public JEKLLMCacheService() {
        // The backend port variable decides whether there is a backend to talk to; without it the
        // constructor returns before any client is created.
        if (RemoteRunEnvHelper.getEnv("DKU_BACKEND_PORT") == null) {
            logger.info("Not running in a DSS context - Unit test, ignoring");
            return;
        }
        this.apiClient = new LocalBackendPrivilegedIntercomAPIClient();
    }

    /**
     * The endpoint is built from apiResource: for example, "embeddings" gives
     * /dip/api/pintercom/llm-cache/embeddings/get. Whatever the backend sends back is returned,
     * typed as a result holding responseClass.
     */
    private <TQuery, TSettings, TResponse> QueryCacheResult<TResponse> get(
            AuthCtx authCtx,
            String llmId,
            String contextProjectKey,
            String apiResource,
            TQuery query,
            TSettings settings,
            Class<TResponse> responseClass) {
        try {
            LLMCachePrivilegedIntercomController.CacheGetRequest<TQuery, TSettings> cr = new LLMCachePrivilegedIntercomController.CacheGetRequest<>();
            cr.authCtxIdentifier = authCtx.getIdentifier();
            cr.contextProjectKey = contextProjectKey;
            cr.llmId = llmId;
            cr.query = query;
            cr.settings = settings;

            // Java erases generics, so the type QueryCacheResult<responseClass> is built at
            // runtime with Gson's TypeToken to let the nested response decode as the right class.
            // The cast is unchecked and relies on that token.
            return (QueryCacheResult<TResponse>) apiClient.postFormToJSON("/dip/api/pintercom/llm-cache/" + apiResource + "/get",
                    TypeToken.getParameterized(QueryCacheResult.class, responseClass),
                    "requestObj", JSON.json(cr));
        } catch (Exception e) {
            // Any exception, including a null client or a network or parse error, is swallowed
            // here, so callers of get never see it and receive a default-constructed result
            // instead.
            logger.warn("Failed to lookup LLM response in cache", e);
            return new QueryCacheResult<>();
        }
    }

    private <TQuery, TSettings, TResponse> void put(
            AuthCtx authCtx,
            String llmId,
            String contextProjectKey,
            String apiResource,
            TQuery query,
            TSettings settings,
            TResponse response) {
        try {
            LLMCachePrivilegedIntercomController.CachePutRequest<TQuery, TSettings, TResponse> cr = new LLMCachePrivilegedIntercomController.CachePutRequest<>();
            cr.authCtxIdentifier = authCtx.getIdentifier();
            cr.contextProjectKey = contextProjectKey;
            cr.llmId = llmId;
            cr.query = query;
            cr.settings = settings;
            cr.response = response;

            // The reply is requested as Void, so nothing from the response body is used.
            apiClient.postFormToJSON("/dip/api/pintercom/llm-cache/" + apiResource + "/put",
                    Void.class,
                    "requestObj", JSON.json(cr));
        } catch (Exception e) {
            // Store failures are only logged, and put returns normally to its caller.
            logger.warn("Failed to put LLM response in cache", e);
        }
    }

    @Override
    public QueryCacheResult<LLMClient.SimpleCompletionResponseOrError> get(AuthCtx authCtx, String llmId,
            String contextProjectKey, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) {

        // The overloads differ only in the resource segment, here "completions", and the class
        // used to decode a cached entry.
        return get(authCtx, llmId, contextProjectKey, "completions", query, settings, LLMClient.SimpleCompletionResponseOrError.class);
    }

    @Override
    public void put(
            AuthCtx authCtx,
            String llmId,
            String contextProjectKey,
            LLMClient.SingleCompletionQuery query,
            LLMClient.CompletionSettings settings,
            LLMClient.SimpleCompletionResponseOrError response) {
        put(authCtx, llmId, contextProjectKey, "completions", query, settings, response);
    }

    @Override
    public QueryCacheResult<LLMClient.SimpleEmbeddingResponseOrError> get(AuthCtx authCtx, String llmId,
            String contextProjectKey, LLMClient.EmbeddingQuery query, LLMClient.EmbeddingSettings settings) {
        return get(authCtx, llmId, contextProjectKey, "embeddings", query, settings,
                LLMClient.SimpleEmbeddingResponseOrError.class);
    }

    @Override
    public void put(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.EmbeddingQuery query,
            LLMClient.EmbeddingSettings settings, LLMClient.SimpleEmbeddingResponseOrError result) {
        put(authCtx, llmId, contextProjectKey, "embeddings", query, settings, result);
    }

    @Override
    public QueryCacheResult<LLMClient.SingleRerankingResponseOrError> get(AuthCtx authCtx, String llmId,
            String contextProjectKey, LLMClient.RerankingQuery query, LLMClient.RerankingSettings settings) {
        return get(authCtx, llmId, contextProjectKey, "rerankings", query, settings, LLMClient.SingleRerankingResponseOrError.class);
    }

    @Override
    public void put(AuthCtx authCtx, String llmId, String contextProjectKey, LLMClient.RerankingQuery query,
            LLMClient.RerankingSettings settings, LLMClient.SingleRerankingResponseOrError result) {
        put(authCtx, llmId, contextProjectKey, "rerankings", query, settings, result);
    }

    /**
     * Because it is static, it is initialized before any constructor runs, so the constructor's
     * early-return log can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.cache");

}
