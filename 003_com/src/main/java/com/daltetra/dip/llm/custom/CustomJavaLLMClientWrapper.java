/*
 * Adapts a plugin-supplied CustomLLMClient to the platform's LLMClient contract. The plugin client
 * is created lazily on first use. A synchronized init step loads the class through the plugin's
 * class loader, resolves and passes it the plugin settings, then builds an LLMQueryRunner from the
 * client's retry settings and a predicate selecting CustomLLMClient.RetryableException.
 * Completion, embedding, streaming and image calls each run init first, then execute the plugin
 * call inside the query runner. Completion and embedding also report the actual tokens of each
 * response to the runner's reporter.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.custom.CustomJavaRuntimeDataProvider;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.util.List;

public class CustomJavaLLMClientWrapper extends AbstractLLMClient<CustomLLMConnection.LLMModel> implements LLMClient {
    protected final LoadedJavaLLM loaded;
    protected final CustomJavaRuntimeDataProvider service;
    private final CustomLLMConnection connection;
    /**
     * Stays null until initIfNeeded completes. Every method that uses it calls initIfNeeded first.
     */
    private LLMQueryRunner queryRunner;
    protected final JsonObject config;
    protected final String projectKey;
    protected final AuthCtx authCtx;
    /**
     * Null means initialization has not yet succeeded, because a failed init resets it. The next
     * call then retries the whole setup.
     */
    private CustomLLMClient client;

    public CustomJavaLLMClientWrapper(AuthCtx authCtx, CustomLLMConnection connection, String projectKey, JsonObject config,
                                      LoadedJavaLLM loaded, CustomJavaRuntimeDataProvider service, EnrichedLLMStructuredRef enrichedRef,
                                      CustomLLMConnection.LLMModel model) {
        super(enrichedRef, model);
        this.authCtx = authCtx;
        this.connection = connection;
        this.projectKey = projectKey;
        this.config = config;
        this.loaded = loaded;
        this.service = service;
    }

    /**
     * The id is the owner plugin id with a fixed prefix, so plugin "my-plugin" yields
     * "CustomLLM:my-plugin".
     */
    public static String getCustomProviderId(String pluginID) {
        return "CustomLLM:" + pluginID;
    }

    /**
     * Synchronized so that concurrent first calls build a single client. The order matters: the
     * client must be loaded and initialized before its retry settings feed the runner. The runner
     * construction calls getProviderId, which re-enters this method. Because the lock is reentrant
     * and client is already non-null by then, that nested call skips the setup.
     */
    private synchronized void initIfNeeded() {
        try {
            if (client == null) {
                ClassLoader classLoader = service.getClassloader(loaded.getType());
                // Casts both the descriptor and the loaded class. A mismatch throws
                // ClassCastException, which the catch below turns into an initialization failure.
                client = (CustomLLMClient) new PluginClazzLoader(classLoader).loadClazz(((CustomJavaLLMDesc) loaded.getDesc()).clientClass);
                PluginSettingsResolver.ResolvedSettings resolvedSettings = service.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
                client.init(resolvedSettings);
                // The runner's model is fetched from the connection for the enriched ref rather
                // than taken from the constructor argument.
                CustomLLMConnection.LLMModel model = (CustomLLMConnection.LLMModel) connection.getLLMModel(authCtx, getEnrichedRef()).getModel();
                this.queryRunner = new LLMQueryRunner(getProviderId(), getEnrichedRef(), model,
                        AbstractLLMConnection.HTTPBasedLLMNetworkSettings.of(client.getRetrySettings()),
                        (Throwable t) -> t instanceof CustomLLMClient.RetryableException);
            }
        } catch (Exception e) {
            // Dropping the half-initialized client makes the next call start over instead of using
            // a client whose init may not have run.
            client = null;
            throw new RuntimeException("Failed to initialize custom LLM", e);
        }
    }

    @Override
    public boolean supportNativeBatch() {
        return false;
    }

    @Override
    public boolean requiresCostLimiting() {
        return true;
    }

    @Override
    public String getProviderId() {
        // The returned id depends only on the loaded descriptor, yet this still triggers init, so
        // it fails if the plugin class cannot be set up.
        initIfNeeded();
        return getCustomProviderId(loaded.getOwnerPluginId());
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    @Override
    public int getMaxParallelism() {
        initIfNeeded();
        return client.getMaxParallelism();
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        initIfNeeded();
        return queryRunner.run(reporter -> {
            // Each new-style query is converted to a legacy CompletionQuery carrying the batch
            // settings before it is handed to the plugin.
            List<SimpleCompletionResponse> responses = client.completeBatch(CustomLLMClientAdapter.toLegacyFormat(queries, settings));
            // Each response's token counts are reported so that usage reflects what the plugin
            // returned.
            responses.forEach(reporter::updateActualTokens);
            return responses;
        });
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        initIfNeeded();
        return queryRunner.run(reporter -> {
            // Queries and settings go through unchanged. A plugin that only overrides the
            // deprecated overload is reached through CustomLLMClient's default forwarding.
            List<SimpleEmbeddingResponse> responses = client.embedBatch(queries, settings);
            responses.forEach(reporter::updateActualTokens);
            return responses;
        });
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        // Thrown for every call, whatever the input, and without initializing the client.
        throw new IllegalArgumentException("Reranking not supported on this LLM");
    }

    @Override
    public boolean supportsStream() {
        initIfNeeded();
        return client.supportsStream();
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        initIfNeeded();
        queryRunner.run(reporter -> {
            // Wraps the caller's consumer together with the reporter's token update callback so
            // streamed usage can be recorded.
            StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, reporter::updateActualTokens);
            client.streamComplete(CustomLLMClientAdapter.toLegacyFormat(query, settings), wrappedConsumer);
            // The result goes to the consumer, so the runner's return value is unused.
            return null;
        });
    }

    @Override
    public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        initIfNeeded();
        // Unlike the completion and embedding paths, no token counts are reported here.
        return queryRunner.run(reporter -> client.generateImages(query));
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        initIfNeeded();
        return client.getTotalCRU(usageType, llmRef);
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Messages are returned as-is; this client applies no prompt template.
        return chatMessages;
    }

    @Override
    public void close() throws Exception {
        // Closing never triggers initialization; if no client was built there is nothing to close.
        if (this.client != null) {
            this.client.close();
        }
    }
}
