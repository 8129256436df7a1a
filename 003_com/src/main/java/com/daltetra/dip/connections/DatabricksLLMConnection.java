/*
 * Defines an LLM connection whose models are called through a separate Databricks model deployment
 * connection, which supplies the credentials. The user lists custom models in the params. On load,
 * each one becomes a runtime model through toModel, which can take its availability from a preset
 * read from a cached JSON resource. The runtime model then reports its capabilities, allowed
 * purposes, validity and JSON schema handling, all derived from its model type, image flag and
 * provider id.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class DatabricksLLMConnection extends AbstractLLMConnection<DatabricksLLMConnection.DatabricksLLMModel, AbstractLLMConnection.IHardcodedConnectionModel, DatabricksLLMConnection.CustomDatabricksLLMModel> {

    /**
     * Temperature bounds put into every model's capabilities, from 0 to 2 with a 0.01 step; the
     * top-k range below is built the same way from 0 to 1e7 with a step of 1.
     */
    private static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0d, 2d, 0.01d);
    private static final EnrichedLLMStructuredRef.FieldRange TOP_K_RANGE = new EnrichedLLMStructuredRef.FieldRange(0d, 1e7d, 1d);


    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // Only the Databricks credentials type can be produced, so callers must ask for it or a
        // supertype; the assert fires only when assertions are enabled.
        assert clazz.isAssignableFrom(ConnectionWithDatabricksCredentials.SerializableDatabricksCredentials.class);

        DatabricksModelDeploymentConnection dbDeplConn;
        // The deployment connection is looked up in a read transaction that closes right after the
        // lookup, so the credential resolution below runs outside it.
        try(Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)){
            dbDeplConn = ConnectionsDAO.get().getMandatoryConnectionAs(ctx.authCtx, params.modelDeploymentConnection, DatabricksModelDeploymentConnection.class);
        }
        // The deployment connection resolves the credentials, using a new resolution context built
        // from the caller's, and they are returned as is; no token is read from this connection.
        var creds = dbDeplConn.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(ctx), ConnectionWithDatabricksCredentials.SerializableDatabricksCredentials.class);
        return clazz.cast(creds);

    }

    public static class DatabricksLLMConnectionParams extends AbstractOnlineLLMConnectionParams {

        public int maxParallelism = 1;
        /**
         * Name of the DatabricksModelDeployment connection whose host and credentials all models
         * of this connection use.
         */
        public String modelDeploymentConnection;

        public List<CustomDatabricksLLMModel> models = new ArrayList<>();
    }

    public enum DatabricksLLMDisplaySection {
        COMPLETION_OPENAI,
        COMPLETION_GOOGLE,
        COMPLETION_ANTHROPIC,
        COMPLETION_META,
        COMPLETION_ALIBABA,
        COMPLETION_DEEPSEEK,
        COMPLETION_ZHIPU,
        COMPLETION_MOONSHOT,

        EMBEDDING,
    }

    public static class DatabricksLLMModelPreset extends LLMModelPreset<CustomDatabricksLLMModel, DatabricksLLMDisplaySection> {

    }

    public static class DatabricksLLMPresetsConfig extends BaseLLMModelPresetsConfig<DatabricksLLMModelPreset> {

        /**
         * Presets come from the databricksllm_presets.json resource, which is kept in this cache
         * between calls.
         */
        private static final ResourceCache<DatabricksLLMPresetsConfig> presetsConfigCache = new ResourceCache<>("databricksllm_presets.json", DatabricksLLMPresetsConfig.class, logger, "Loading Databricks LLM presets");

        public static synchronized DatabricksLLMPresetsConfig get() {
            return get(false);
        }

        /**
         * With forceReload true the cache reloads the resource; both getters are synchronized on
         * the class, so lookups and reloads do not interleave.
         */
        public static synchronized DatabricksLLMPresetsConfig get(boolean forceReload) {
            return presetsConfigCache.get(forceReload);
        }
    }

    public enum DatabricksLLMModelType {

        /**
         * CHAT serves the prompt-driven purposes while TEXT_EMBEDDING serves only text embedding
         * extraction; canBeUsedForPurpose relies on these sets.
         */
        CHAT(PROMPT_DRIVEN_PURPOSE_SET),
        TEXT_EMBEDDING(EnumSet.of(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)),
        ;

        public final Set<LLMUsagePurpose> matchingPurposes;

        DatabricksLLMModelType(Set<LLMUsagePurpose> matchingPurposes) {
            this.matchingPurposes = matchingPurposes;
        }

        public boolean matchesPurpose(LLMUsagePurpose purpose) {
            return matchingPurposes.contains(purpose);
        }
    }

    public static class CustomDatabricksLLMModel extends CustomModel<DatabricksLLMModel> {

        public String id;
        public String providerId;
        public String presetId;

        public boolean enabled = true;

        public String displayName;

        public DatabricksLLMModelType modelType;
        public boolean supportsImageInputs;

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public DatabricksLLMModel toModel() {
            DatabricksLLMModel model = new DatabricksLLMModel();
            // Shared base fields are loaded first and the Databricks-specific fields are set
            // after, so these assignments override anything loadFromCustomModel put in the same
            // fields.
            model.loadFromCustomModel(this);
            model.id = id;
            // A blank provider id falls back to the model id, so id "my-chat" with providerId ""
            // gives providerId "my-chat".
            model.providerId = StringUtils.defaultIfBlank(providerId, id);
            model.enabled = enabled;
            model.displayName = displayName;
            model.modelType = modelType;
            model.supportsImageInputs = supportsImageInputs;

            // Only availability is taken from a matching preset; when no preset matches presetId,
            // availability keeps whatever loadFromCustomModel set.
            Optional<DatabricksLLMModelPreset> matchingPreset = DatabricksLLMPresetsConfig.get().findPresetById(presetId);
            matchingPreset.ifPresent(preset -> {
                model.availability = preset.availability;
            });

            return model;
        }
    }

    /**
     * Left empty, so none of this connection's own params go through variable expansion.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    public static class DatabricksLLMModel extends BaseModel {

        public String providerId;

        public DatabricksLLMModelType modelType;
        public boolean supportsImageInputs;

        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            // Only CHAT models are marked as handling a system message; TEXT_EMBEDDING or a
            // missing type gives false.
            capabilities.handlesSystemMessage = modelType == DatabricksLLMModelType.CHAT;
            capabilities.canGenerateCrossLanguageOutput = true;
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = TOP_K_RANGE;
            // Image support is true when the supportsImageInputs flag is set, or when the model
            // type's purpose set itself contains IMAGE_INPUT.
            capabilities.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);
            capabilities.availability = availability;
            return capabilities;
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forDatabricksLLMConnection(connection, getId());
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            return (purpose == LLMUsagePurpose.IMAGE_INPUT && supportsImageInputs) || modelType.matchesPurpose(purpose);
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public Optional<String> getInvalidityReason() {
            // Checks run in order and only the first failure is reported, so a model with neither
            // id nor type reports only the empty id.
            if (StringUtils.isBlank(getId())) {
                return Optional.of("Empty model id");
            }
            if (StringUtils.isBlank(getProviderId())) {
                return Optional.of("Empty provider id");
            }
            if (modelType == null) {
                return Optional.of("Missing model type");
            }
            return Optional.empty();
        }

        public JSONSchemaCompatibilityEnhancer.Provider getJsonSchemaCompatibilityEnhancerProvider() {
            // Gemini models served by Databricks get the Gemini JSON schema handling, all others pass through
            String compatibilityModelId = StringUtils.defaultIfBlank(getProviderId(), getId());
            // The provider id is tested first, falling back to the model id when blank; if both
            // are null the prefix test is skipped and PASSTHROUGH is returned.
            if (compatibilityModelId != null && compatibilityModelId.startsWith("databricks-gemini-")) {
                return JSONSchemaCompatibilityEnhancer.Provider.GEMINI;
            } else {
                return JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH;
            }
        }
    }

    /**
     * Left empty: the credentials this connection uses are resolved from the referenced deployment
     * connection rather than from these params.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
    }

    @Override
    protected List<CustomDatabricksLLMModel> listRawCustomModels() {
        return params.models;
    }

    @Override
    protected DatabricksLLMModel loadRawCustomModel(AuthCtx authCtx, CustomDatabricksLLMModel rawCustomModel) {
        DatabricksLLMModel model = rawCustomModel.toModel();
        // Defaults are applied after toModel has filled the model, so they see its id, type and
        // any preset availability.
        loadDefaultCustomModelSettings(authCtx, model);
        return model;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    public DatabricksLLMConnectionParams params = new DatabricksLLMConnectionParams();

    public static final String connectionType = "DatabricksLLM";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testDatabricksLLM(this, authCtx);
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.connections.databricks-llm");
}
