/*
 * Defines an LLM connection whose models come from user-declared custom definitions, each with its
 * own target URI, API key, model type and extra HTTP headers. Raw definitions kept in
 * params.customModels are copied into runtime AzureMLModel objects by toModel, and
 * loadRawCustomModel then applies default settings. The model type decides which usage purposes a
 * model serves, whether it uses the chat API, and whether image input is advertised. The
 * connection-wide default key, every model key and each model's custom headers are encrypted and
 * decrypted in place in the stored params, and connection tests are delegated to
 * ConnectionsTestService.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class AzureLLMConnection extends AbstractLLMConnection<AzureLLMConnection.AzureMLModel, AbstractLLMConnection.IHardcodedConnectionModel<AzureLLMConnection.AzureMLModel>, AzureLLMConnection.CustomAzureMLModel> {
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.azurellm");

    public static class AzureMLGenericLLMConnectionParams extends AbstractOnlineLLMConnectionParams {
        public int maxParallelism = 8;
        public String defaultKey;
        public @NonNull List<CustomAzureMLModel> customModels = new ArrayList<>();

        public AzureMLGenericLLMConnectionParams() {
            super(180_000);
        }
    }

    public AzureMLGenericLLMConnectionParams params = new AzureMLGenericLLMConnectionParams();

    /**
     * Each type lists the purposes it serves and whether calls go through the chat API: the two
     * chat types do, while simple completion and embedding do not. Only the multimodal type adds
     * IMAGE_INPUT.
     */
    public enum CustomAzureMLModelType {
        COMPLETION_SIMPLE(Arrays.asList(LLMUsagePurpose.SUMMARIZATION,
                                        LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
                                        LLMUsagePurpose.EMOTION_ANALYSIS,
                                        LLMUsagePurpose.SENTIMENT_ANALYSIS,
                                        LLMUsagePurpose.GENERIC_COMPLETION), false),
        COMPLETION_CHAT(Arrays.asList(
                LLMUsagePurpose.SUMMARIZATION,
                LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
                LLMUsagePurpose.EMOTION_ANALYSIS,
                LLMUsagePurpose.SENTIMENT_ANALYSIS,
                LLMUsagePurpose.GENERIC_COMPLETION), true),
        COMPLETION_CHAT_MULTIMODAL(Arrays.asList(
                LLMUsagePurpose.SUMMARIZATION,
                LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
                LLMUsagePurpose.EMOTION_ANALYSIS,
                LLMUsagePurpose.SENTIMENT_ANALYSIS,
                LLMUsagePurpose.GENERIC_COMPLETION,
                LLMUsagePurpose.IMAGE_INPUT), true),
        TEXT_EMBEDDING_EXTRACTION(Collections.singletonList(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION), false);

        public final List<LLMUsagePurpose> matchingPurposes;
        public final boolean useChatAPI;

        CustomAzureMLModelType(List<LLMUsagePurpose> supportedPurposes, boolean useChatAPI) {
            this.matchingPurposes = supportedPurposes;
            this.useChatAPI = useChatAPI;
        }

        /**
         * Plain list membership check; for example, TEXT_EMBEDDING_EXTRACTION matches only its own
         * purpose and none of the completion purposes.
         */
        public boolean matchesPurpose(LLMUsagePurpose purpose) {
            return matchingPurposes.contains(purpose);
        }
    }

    public static class CustomAzureMLModel extends CustomModel<AzureMLModel> {
        public String id; //required model identifier
        public String displayName; // optional pretty name
        public String targetURI; // required target endpoint URI
        public String key; //api key to call the model
        /**
         * New definitions default to chat completion.
         */
        public CustomAzureMLModelType modelType = CustomAzureMLModelType.COMPLETION_CHAT;
        // Allow definition of additional custom http headers
        public List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders = new ArrayList<>();

        /**
         * loadFromCustomModel runs first, so the assignments after it take precedence for id,
         * name, key, URI and type. The key is copied in its current state, encrypted or decrypted.
         */
        @Override
        public AzureMLModel toModel() {
            AzureMLModel model = new AzureMLModel();
            model.loadFromCustomModel(this);
            model.id = this.id;
            model.displayName = this.displayName;
            model.key = this.key;
            model.targetURI = this.targetURI;
            model.modelType = this.modelType;
            // Each header is rebuilt as a new property, so the runtime model's list is separate
            // from the stored definition's list.
            model.customHeaders = this.customHeaders.stream().map(header -> new AbstractSQLConnection.CustomDatabaseProperty(header.name, header.value, header.secret)).collect(Collectors.toList());
            return model;
        }
    }

    public static class AzureMLModel extends BaseModel {
        public String targetURI;
        public String key; //api key to call the model
        public CustomAzureMLModelType modelType;
        public List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders = new ArrayList<>();

        @Override
        public LLMStructuredRef asStructuredRef(String connectionName) {
            return LLMStructuredRef.forAzureLLMConnection(connectionName, id);
        }

        /**
         * Checks id, then type, then URI, and reports only the first problem found. A model
         * without its own key still passes.
         */
        @Override
        public Optional<String> getInvalidityReason() {
            if (StringUtils.isBlank(getId())) {
                return Optional.of("Missing model id");
            }
            if (null == modelType) {
                return Optional.of("Missing model type");
            }
            if (StringUtils.isBlank(targetURI)) {
                return Optional.of("Missing targetURI");
            }
            return Optional.empty();
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // A model with no type serves no purpose at all.
            if (modelType == null) return false;
            return modelType.matchesPurpose(purpose);
        }

        @Override
        public AbstractLLMConnection.ModelCapabilities getModelCapabilities() {
            // Image support follows the purpose list, so only COMPLETION_CHAT_MULTIMODAL reports
            // it. Temperature and top-K ranges reuse the OpenAIConnection constants.
            AbstractLLMConnection.ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.canGenerateCrossLanguageOutput = true;
            capabilities.handlesSystemMessage = true;
            capabilities.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);
            capabilities.temperatureRange = OpenAIConnection.TEMPERATURE_RANGE;
            capabilities.topKRange = OpenAIConnection.TOP_K_RANGE;
            return capabilities;
        }
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected List<CustomAzureMLModel> listRawCustomModels() {
        return params.customModels;
    }

    @Override
    protected AzureMLModel loadRawCustomModel(AuthCtx authCtx, CustomAzureMLModel rawCustomModel) {
        // Works on a fresh copy, so applying the defaults does not alter the stored definition.
        AzureMLModel model = rawCustomModel.toModel();
        loadDefaultCustomModelSettings(authCtx, model);
        return model;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Unlike the Azure AI Search connection, this encryption is not gated on secureSecretKeys,
        // and securitySettings is unused. Labels must match the ones used in decryptLocalFields.
        params.defaultKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx).connection(type, name).field("LLM default API key").build(), params.defaultKey);

        for (CustomAzureMLModel modelDefinition : params.customModels) {
            // Every model key shares the label "LLM model API key"; the key and then the custom
            // headers are encrypted for each model in turn.
            modelDefinition.key = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                    .authCtx(authCtx).connection(type, name).field("LLM model API key").build(), modelDefinition.key);
            params.encryptProperties(this, modelDefinition.customHeaders, cryptoService, authCtx);
        }
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        this.params.defaultKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx).connection(type, name).field("LLM default API key").build(), params.defaultKey);

        for (CustomAzureMLModel modelDefinition : params.customModels) {
            modelDefinition.key = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                    .authCtx(ctx.authCtx).connection(type, name).field("LLM model API key").build(), modelDefinition.key);
            params.decryptProperties(this, ctx, modelDefinition.customHeaders, cryptoService);
        }
    }

    public static final String AZUREML_LLM_CONNECTION_TYPE = "AzureLLM";
    @Override
    public String getType() {
        return AZUREML_LLM_CONNECTION_TYPE;
    }

    /**
     * No parameters are expanded here.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Always returns null, whatever class is requested.
        return null;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testAzureLLM(this, authCtx);
    }


}
