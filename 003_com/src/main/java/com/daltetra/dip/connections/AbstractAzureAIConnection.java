/*
 * Base for Azure-hosted LLM connections: it holds the connection parameters, turns each configured
 * deployment into a model, and hands its Azure auth settings to the shared credential resolution.
 * A deployment copies its fields into a model through copyDeploymentFieldsTo, and
 * loadRawCustomModel then applies default settings and gates web search with the connection-level
 * flag. Models work out their own cost estimates, capabilities and validity from those copied
 * fields. The API key and app secret are encrypted on save only when the security settings ask for
 * it, and are decrypted whenever credentials are resolved.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
import com.daltetra.dip.llm.online.openai.OpenAIChatAPI;
import com.daltetra.dip.llm.online.openai.OpenAIImageHandling;
import com.daltetra.dip.llm.online.openai.OpenAIRerankingHandlingMode;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractAzureAIConnection<D extends AbstractAzureAIConnection.AbstractAzureAIDeployment, HM extends AbstractLLMConnection.IHardcodedConnectionModel<AbstractAzureAIConnection.AbstractAzureAIModel>, CM extends AbstractLLMConnection.CustomModel<AbstractAzureAIConnection.AbstractAzureAIModel>> extends AbstractLLMConnection<AbstractAzureAIConnection.AbstractAzureAIModel, HM, CM> implements ConnectionWithAzureAuthCredentials {

    /**
     * Client-credentials scope in the standard Azure ".default" form, returned by
     * getDefaultAuthScope.
     */
    private static final String DEFAULT_OAUTH_SCOPE = "https://cognitiveservices.azure.com/.default";
    /**
     * Delegated-user scope; offline_access is the standard OAuth scope that asks for a refresh
     * token alongside the access token.
     */
    private static final String DEFAULT_OAUTH_USER_IMPERSONATION_SCOPE = "https://cognitiveservices.azure.com/user_impersonation offline_access";

    public enum AzureOpenAIMaxTokensAPIMode {MODERN, LEGACY}

    @Override
    public abstract BaseAzureAIConnectionParams<D> getLLMConnectionParams();

    @Override
    public IAzureAuthParams getAzureAuth2NonResolvedParams() {
        // The connection params class implements IAzureAuthParams itself, so the same object is
        // returned as the auth source.
        return getLLMConnectionParams();
    }

    @Override
    protected AbstractAzureAIModel loadRawCustomModel(AuthCtx authCtx, CM rawCustomModel) {
        final AbstractAzureAIModel model = rawCustomModel.toModel();
        this.loadDefaultCustomModelSettings(authCtx, model);

        // Applied last, so the connection's enableWebSearch flag has the final say over the value
        // set by toModel; for example, a deployment flag of true with a connection flag of false
        // gives false.
        model.supportsWebSearch = model.supportsWebSearch && getLLMConnectionParams().enableWebSearch;

        return model;

    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return getProxySettings();
    }

    @Override
    public String getDefaultAuthScope() {
        return DEFAULT_OAUTH_SCOPE;
    }

    @Override
    public String getDefaultAzureOAuth2AuthorizationScope() {
        return DEFAULT_OAUTH_USER_IMPERSONATION_SCOPE;
    }

    @Override
    public Params getDkuPropertiesAsParams(AuthCtx authCtx) {
        return AbstractSQLConnection.CustomDatabaseProperty.toParams(getDkuProperties(authCtx));
    }

    @Override
    public boolean mustResolveOnBackend() {
        // Enabling refresh token rotation alone forces backend resolution; otherwise the parent
        // decides.
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    public static abstract class AbstractAzureAIDeployment extends CustomModel<AbstractAzureAIModel> {

        public String id;
        public String providerId;

        public String displayName;
        public String presetId;
        public boolean enabled = true;

        public boolean useDefaultCosts = true;

        public OpenAIConnection.OpenAIModelType deploymentType;

        public boolean supportsWebSearch = false;

        public @Nullable OpenAIImageHandling imageHandlingMode;  // Used only for image generation deployments

        public @Nullable OpenAIChatAPI api = OpenAIChatAPI.CHAT_COMPLETIONS;
        public boolean isReasoning = false;
        public @Nullable LLMConnectionReasoningEffort reasoningEffort;
        public @Nullable String customReasoningEffort;

        protected AbstractAzureAIDeployment(OpenAIImageHandling defaultImageHandlingMode) {
            this.imageHandlingMode = defaultImageHandlingMode;
        }

        @Override
        public String getProviderId() {
            return this.providerId;
        }

        final protected void copyDeploymentFieldsTo(AbstractAzureAIModel model) {

            // The deployment type drives useChatApi and the type-specific branches below, so a
            // missing type throws before the model is touched.
            if (this.deploymentType == null) {
                throw ErrorContext.isef("Undefined deployment type for %s deployment %s", this.getType(), this.id);
            }

            // Runs first, so the explicit assignments below override any of the same fields it
            // sets.
            model.loadFromCustomModel(this);

            model.id = this.id;
            // The model keeps the Azure deployment name as deploymentId, and getProviderId returns
            // it for deployments.
            model.deploymentId = this.providerId;
            model.displayName = this.displayName;
            model.enabled = this.enabled;
            model.deploymentType = this.deploymentType;
            model.maxTokensAPIMode = this.getMaxTokensAPIMode();
            model.useChatApi = this.deploymentType.useChatAPI;
            model.canBeFineTuned = false;
            model.supportsWebSearch = this.supportsWebSearch;
            // Image handling is copied only for image-generation deployments with a non-null mode;
            // otherwise the model keeps its own value.
            if (this.deploymentType.isImageGeneration() && this.imageHandlingMode != null) {
                model.imageHandlingMode = this.imageHandlingMode;
            }
            // The chat API variant and reasoning settings are copied only for chat-completion
            // deployments, so other types leave these model fields as they were.
            if (this.deploymentType.isChatCompletion()) {
                model.api = this.api;
                model.isReasoning = this.isReasoning;
                model.reasoningEffort = this.reasoningEffort;
                model.customReasoningEffort = this.customReasoningEffort;
            }
        }

        protected abstract String getType();

        abstract AzureOpenAIMaxTokensAPIMode getMaxTokensAPIMode();
    }

    public abstract static class AbstractAzureAIModel extends BaseModel {

        /**
         * A non-null deploymentType is what marks a model as a deployment; when it is null,
         * getProviderId returns id and canBeUsedForPurpose returns false.
         */
        public OpenAIConnection.@Nullable OpenAIModelType deploymentType;

        public @Nullable AzureOpenAIMaxTokensAPIMode maxTokensAPIMode;

        public @Nullable String deploymentId;
        public boolean useChatApi;

        public @Nullable OpenAIImageHandling imageHandlingMode;
        public @Nullable OpenAIRerankingHandlingMode rerankingHandlingMode;

        public @Nullable OpenAIChatAPI api;

        public boolean isReasoning;
        public @Nullable LLMConnectionReasoningEffort reasoningEffort;
        public @Nullable String customReasoningEffort;
        public boolean supportsWebSearch;

        public boolean isDeployment() {
            return this.deploymentType != null;
        }

        @Override
        public String getProviderId() {
            return this.isDeployment() ? this.deploymentId : this.id;
        }

        /**
         * The web search tool depends on the chat API variant, and a null api means no tool.
         */
        public WebSearchToolUtils.@Nullable WebSearchTool supportedWebSearchTool() {
            if (api == null) {
                return null;
            } else {
                return api.getSupportedWebSearchTool();
            }
        }

        @Override
        public boolean supportsWebSearch() {
            // Both the model flag and an API variant that offers a tool are required.
            return supportsWebSearch && supportedWebSearchTool() != null;
        }

        @Override
        public double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens, Integer cacheReadInputTokens, Integer cacheWriteInputTokens) {
            double totalCost = 0.0;

            // When promptCost or promptTokens is null, the whole prompt part is skipped, cache
            // tokens included.
            if (this.promptCost != null && promptTokens != null) {
                int cacheReadTokens = cacheReadInputTokens == null ? 0 : cacheReadInputTokens;
                int cacheWriteTokens = cacheWriteInputTokens == null ? 0 : cacheWriteInputTokens;

                // Clamped at zero so that cache counts larger than the prompt count never yield a
                // negative charge; the cache tokens are still billed in full below.
                int nonCachedTokens = Math.max(0, promptTokens - cacheReadTokens - cacheWriteTokens);

                // Missing cache prices fall back to the plain prompt price.
                Double cacheReadCost = cacheReadInputTokensCost != null ? cacheReadInputTokensCost : this.promptCost;
                Double cacheWriteCost = cacheWriteInputTokensCost != null ? cacheWriteInputTokensCost : this.promptCost;

                totalCost += this.promptCost * nonCachedTokens / 1000.0;
                totalCost += cacheReadCost * cacheReadTokens / 1000.0;
                totalCost += cacheWriteCost * cacheWriteTokens / 1000.0;
            }

            if (this.completionCost != null && completionTokens != null) {
                totalCost += this.completionCost * completionTokens / 1000.0;
            }

            return totalCost;
        }

        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();

            // We assume all Azure models can generate output in multiple languages
            capabilities.canGenerateCrossLanguageOutput = true;
            // System messages are only handled through the chat API, and not by deployments without system prompt support.
            capabilities.handlesSystemMessage = useChatApi && deploymentType != OpenAIConnection.OpenAIModelType.COMPLETION_CHAT_NO_SYSTEM_PROMPT;
            // Image input follows the deployment type's purpose matching, so a model that is not a
            // deployment never reports it.
            capabilities.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);
            capabilities.temperatureRange = OpenAIConnection.TEMPERATURE_RANGE;
            capabilities.topKRange = OpenAIConnection.TOP_K_RANGE;

            capabilities.isReasoning = this.isReasoning;

            final WebSearchToolUtils.WebSearchTool supportedWebSearchTool = this.supportedWebSearchTool();
            // llmSideTools is set only when a tool exists; otherwise it keeps the
            // ModelCapabilities default.
            if (supportsWebSearch() && supportedWebSearchTool != null) {
                capabilities.llmSideTools = List.of(supportedWebSearchTool.asLlmSideTool());
            }

            return capabilities;
        }

        @Override
        public Optional<String> getInvalidityReason() {
            // The id is checked first; a deployment must also have a non-blank deployment name.
            if (StringUtils.isBlank(id)) {
                return Optional.of("Empty model id");
            }

            if (isDeployment() && StringUtils.isBlank(this.deploymentId)) {
                return Optional.of("Empty deployment name");
            }
            return Optional.empty();
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // A model that is not a deployment is usable for no purpose here.
            if (isDeployment()) {
                return deploymentType.matchesPurpose(purpose);
            }
            return false;
        }
    }

    public enum AuthType {OAUTH2_APP, API_KEY}

    public static class BaseAzureAIConnectionParams<D extends AbstractAzureAIDeployment> extends AbstractOnlineLLMConnectionParams implements IAzureAuthParams {

        public String resourceName;

        public BaseAzureAIConnectionParams() {
            super(180000);
        }

        /**
         * Each entry is turned into a model through copyDeploymentFieldsTo.
         */
        public List<D> availableDeployments = new ArrayList<>();

        public String apiKey;
        /**
         * New connections default to key authentication.
         */
        public AbstractAzureAIConnection.AuthType authType = AbstractAzureAIConnection.AuthType.API_KEY;
        public String tenantId;
        public String appId;
        public String appSecret;
        public String tokenEndpoint;
        public String authorizationEndpoint;
        public boolean refreshTokenRotation;

        public int maxParallelism = 8;
        /**
         * Custom headers use the same property type as database properties and are encrypted and
         * decrypted together with the other secrets below.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders = new ArrayList<>();

        public boolean enableWebSearch = false;

        @Override
        public ConnectionWithAzureAuthCredentials.AuthType getAuthType() {
            // Maps the local enum onto the interface's enum; because the switch has no default,
            // adding a constant without a case here fails to compile, and a null authType throws.
            return switch (this.authType) {
                case API_KEY -> ConnectionWithAzureAuthCredentials.AuthType.KEY;
                case OAUTH2_APP -> ConnectionWithAzureAuthCredentials.AuthType.OAUTH2_APP;
            };
        }

        @Override
        public String getKey() {
            return this.apiKey;
        }

        @Override
        public String getOauth2TenantId() {
            return this.tenantId;
        }

        @Override
        public String getOauth2AppId() {
            return this.appId;
        }

        @Override
        public String getOauth2AppSecret() {
            return this.appSecret;
        }

        @Override
        public String getOauth2AuthorizationEndpoint() {
            return this.authorizationEndpoint;
        }

        @Override
        public String getOauth2TokenEndpoint() {
            return this.tokenEndpoint;
        }

        @Override
        public boolean getRefreshTokenRotation() {
            return this.refreshTokenRotation;
        }
    }

    /**
     * Empty body, so no variables in these params are expanded at DAO level.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Callers must request a type that the Azure credentials can be cast to; the assert only
        // runs when assertions are enabled, and otherwise a mismatch fails at the cast.
        assert clazz.isAssignableFrom(SerializableAzureAuthCredentials.class);
        SerializableAzureAuthCredentials creds = getFullyResolvedAzureAuthCredentials(ctx);

        return clazz.cast(creds);
    }

    @Override
    public boolean ignoreConnectionTest(LLMStructuredRef llmRef) {
        // The connection test is skipped for references that name no deployment.
        return llmRef.deployment == null;
    }

    @Override
    protected String generateUniqueModelIdentifier(AbstractAzureAIModel model) {
        // The prefix keeps a deployment and a model with the same id apart, for example
        // "deployment:gpt" versus "model:gpt".
        return (model.isDeployment() ? "deployment:" : "model:") + model.getId();
    }

    @Override
    public abstract String getType();

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Secrets are encrypted only when secureSecretKeys is set; otherwise they are stored as
        // entered.
        if (securitySettings.secureSecretKeys) {

            final BaseAzureAIConnectionParams<D> params = this.getLLMConnectionParams();
            // The field labels "Access key" and "SAS token" passed here are the same ones used in
            // decryptLocalFields, so the two methods must change together;
            // encryptIfNotEncryptedOrEmpty avoids encrypting a value twice.
            params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("Access key").build(), params.apiKey);
            params.appSecret = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("SAS token").build(), params.appSecret);
            params.encryptProperties(this, params.customHeaders, cryptoService, authCtx);
        }
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Runs whatever the security setting is, since decryptIfEncrypted returns plaintext values
        // unchanged.
        final BaseAzureAIConnectionParams<D> params = this.getLLMConnectionParams();
        params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("Access key").build(), params.apiKey);
        params.appSecret = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("SAS token").build(), params.appSecret);
        params.decryptProperties(this, ctx, params.customHeaders, cryptoService);
    }

    @Override
    public Map<String, Object> getConsistencyCheckables(AuthCtx authCtx) {
        final Map<String, Object> consistencyCheckables = super.getConsistencyCheckables(authCtx);
        // Adds the resource name to the checks gathered by the parent.
        consistencyCheckables.put("Resource name / URL", getLLMConnectionParams().resourceName);
        return consistencyCheckables;
    }
}
