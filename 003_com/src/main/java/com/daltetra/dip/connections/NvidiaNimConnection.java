/*
 * Defines an LLM connection to NVIDIA NIM endpoints whose models are all declared by the user as
 * deployments in the connection parameters, with no built-in model list. Each deployment is turned
 * into an NvidiaNimModel by toModel, and the connection then applies its default custom-model
 * settings to it. The API key and custom header values are encrypted and decrypted in place on the
 * params object. Credential resolution wraps the API key, as stored in params at that moment, in a
 * BasicCredential. Connection testing is handed to ConnectionsTestService.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class NvidiaNimConnection extends AbstractLLMConnection<NvidiaNimConnection.NvidiaNimModel, AbstractLLMConnection.IHardcodedConnectionModel<AbstractLLMConnection.BaseModel>, NvidiaNimConnection.NvidiaNimDeployment> {

    /**
     * Each model type carries the usage purposes it serves, which canBeUsedForPurpose checks;
     * neither type lists IMAGE_INPUT.
     */
    public enum NvidiaNimModelType {
        CHAT_COMPLETIONS(LLMUsagePurpose.SUMMARIZATION, LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES, LLMUsagePurpose.EMOTION_ANALYSIS, LLMUsagePurpose.SENTIMENT_ANALYSIS, LLMUsagePurpose.GENERIC_COMPLETION),
        EMBEDDINGS(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION);

        public final List<LLMUsagePurpose> matchingPurposes;

        NvidiaNimModelType(LLMUsagePurpose... purposes) {
            // toList() returns an unmodifiable list, so the purposes of a type cannot be changed
            // after creation.
            this.matchingPurposes = Arrays.stream(purposes).toList();
        }
    }

    public enum NimApi {
        OPENAI_V1_CHAT_COMPLETIONS,
        OPENAI_V1_EMBEDDINGS,
        OPENAI_V1_RESPONSES,
        ;
    }

    public static class NvidiaNimModel extends BaseModel {
        public @Nullable String url;
        public @Nullable NvidiaNimModelType modelType;
        public @Nullable NimApi api;
        public boolean supportsImageInputs = false;
        public boolean supportsSystemPrompts = true;

        @Override
        public Optional<String> getInvalidityReason() {
            // The checks run in this order and only the first failure is reported; a model with a
            // blank id and no api yields "Empty model id".
            if (StringUtils.isBlank(id)) {
                return Optional.of("Empty model id");
            } else if(api == null) {
                return Optional.of("No api");
            } else if(url == null) {
                return Optional.of("No url");
            } else if (modelType == null) {
                return Optional.of("No modelType");
            } else {
                return super.getInvalidityReason();
            }
        }

        @Override
        LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forNvidiaNimConnection(connection, this.id);
        }

        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            // IMAGE_INPUT is in neither type's purposes, so this is true only when
            // supportsImageInputs is set.
            capabilities.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);
            capabilities.handlesSystemMessage = this.supportsSystemPrompts;
            return capabilities;
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // With modelType EMBEDDINGS, SUMMARIZATION gives false and TEXT_EMBEDDING_EXTRACTION
            // gives true; a null modelType gives false for every purpose except IMAGE_INPUT when
            // images are enabled.
            return (purpose == LLMUsagePurpose.IMAGE_INPUT && supportsImageInputs) || (modelType != null && modelType.matchingPurposes.contains(purpose));
        }

        /**
         * Passing null for both cache counts means cache read and write tokens never add to the
         * estimate.
         */
        @Override
        public double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens, Integer cacheReadInputTokens, Integer cacheWriteInputTokens) {
            // No prompt caching here
            return super.getEstimatedCompletionCost(promptTokens, completionTokens, null, null);
        }
    }

    /**
     * Holds the user-entered form of a deployment as stored in the connection params; the same
     * fields are copied onto a model.
     */
    public static class NvidiaNimDeployment extends CustomModel<NvidiaNimModel> {
        public @Nullable String displayName;
        public @Nullable String id;
        public @Nullable String url;
        public @Nullable NvidiaNimModelType modelType;
        public @Nullable NimApi api;
        public boolean supportsImageInputs = false;
        public boolean supportsSystemPrompts = true;

        @Override
        NvidiaNimModel toModel() {
            NvidiaNimModel model = new NvidiaNimModel();
            // The shared custom-model fields are loaded first, so the explicit assignments below
            // overwrite anything loadFromCustomModel set for the same fields.
            model.loadFromCustomModel(this);

            model.id = id;
            // A blank display name falls back to the id, so displayName "" with id "llama" gives
            // "llama".
            model.displayName = StringUtils.firstNonBlank(displayName, model.id);
            model.url = url;
            model.modelType = modelType;
            model.api = api;
            model.supportsImageInputs = supportsImageInputs;
            model.supportsSystemPrompts = supportsSystemPrompts;
            return model;
        }
    }

    public static class NvidiaNimConnectionParams extends AbstractOnlineLLMConnectionParams {
        public String apiKey;
        /**
         * Default used when the user sets no parallelism limit.
         */
        public int maxParallelism = 8;
        public List<NvidiaNimDeployment> availableDeployments = new ArrayList<>();
        public List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders = new ArrayList<>();
        public NvidiaNimConnectionParams() {
            // Passes 180000 (3 × 60 × 1000) to the superclass constructor.
            super(3 * 60 * 1000);
        }
    }

    @Override
    protected List<NvidiaNimDeployment> listRawCustomModels() {
        // Returns the params list itself, not a copy, so changes made by callers affect the stored
        // deployments.
        return params.availableDeployments;
    }

    @Override
    protected NvidiaNimModel loadRawCustomModel(AuthCtx authCtx, NvidiaNimDeployment rawCustomModel) {
        NvidiaNimModel model = rawCustomModel.toModel();
        // Defaults are applied after toModel, so they act on the fully built model.
        loadDefaultCustomModelSettings(authCtx, model);
        return model;
    }

    @Override
    protected DKULogger getLogger() {
        return NvidiaNimConnection.logger;
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService pes, GeneralSettingsDAO.SecuritySettings settings) {
        // The secret context names the connection type, its name and the "API key" field; the
        // result replaces the plain value in params.
        params.apiKey = pes.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("API key").build(),
                params.apiKey);
        // Custom header values go through the same encryption path as SQL connection properties.
        params.encryptProperties(this, params.customHeaders, pes, authCtx);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ccx, PasswordEncryptionService pes) {
        // Reverses encryptLocalFields using the caller's secret visibility, again writing the
        // result back into params.
        params.apiKey = pes.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ccx.secretVisibility).authCtx(ccx.authCtx).connection(type, name).field("API key").build(),
                params.apiKey);
        params.decryptProperties(this, ccx, params.customHeaders, pes);
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ccx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The assert only runs when assertions are enabled; otherwise an incompatible class fails
        // at the cast below with a ClassCastException.
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);
        // The username is empty and the API key is passed as the second (secret) argument.
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(creds);
    }

    public NvidiaNimConnection() {
        super();
        // Params must exist before any other method here is used, since they all read this field.
        params = new NvidiaNimConnectionParams();
    }

    @Override
    public String getType() {
        return CONNECTION_TYPE;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.connections.nvidia-nim");

    public NvidiaNimConnectionParams params;
    public static final String CONNECTION_TYPE = "NVIDIA-NIM";


    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext context) {
        // Nothing to expand
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // The test logic itself lives in ConnectionsTestService.
        return connectionsTestService.testNvidiaNim(this, authCtx);
    }
}
