/*
 * Defines an LLM connection whose models are all listed in its own parameters. Each raw
 * CustomLLMModel entry becomes an LLMModel through toModel and default settings. Its Capability
 * decides which usage purposes it serves and whether image input is supported. getModel finds raw
 * entries by id. Field encryption, decryption and variable expansion do nothing here, credential
 * resolution throws, and connection testing is handed to the connections test service.
 */
package com.daltetra.dip.connections;

import static com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES;
import static com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose.EMOTION_ANALYSIS;
import static com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose.GENERIC_COMPLETION;
import static com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION;
import static com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose.IMAGE_INPUT;
import static com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose.SENTIMENT_ANALYSIS;
import static com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose.SUMMARIZATION;
import static com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.custom.CustomLLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class CustomLLMConnection extends AbstractLLMConnection<CustomLLMConnection.LLMModel, AbstractLLMConnection.IHardcodedConnectionModel<CustomLLMConnection.LLMModel>, CustomLLMConnection.CustomLLMModel> {

    private static final DKULogger logger = DKULogger.getLogger("dip.connections.customllm");

    /**
     * Each capability maps to a fixed list of purposes. For example, TEXT_COMPLETION_MULTIMODAL is
     * TEXT_COMPLETION's five purposes plus IMAGE_INPUT, and only these two serve
     * GENERIC_COMPLETION.
     */
    public enum Capability {
        TEXT_COMPLETION(Arrays.asList(
                GENERIC_COMPLETION,
                CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
                SENTIMENT_ANALYSIS,
                EMOTION_ANALYSIS,
                SUMMARIZATION
        )),
        TEXT_COMPLETION_MULTIMODAL(Arrays.asList(
                GENERIC_COMPLETION,
                CLASSIFICATION_WITH_USER_PROVIDED_CLASSES,
                SENTIMENT_ANALYSIS,
                EMOTION_ANALYSIS,
                SUMMARIZATION,
                IMAGE_INPUT
        )),
        TEXT_EMBEDDING(Collections.singletonList(
                TEXT_EMBEDDING_EXTRACTION
        )),
        /**
         * Written qualified because the bare name here would denote this Capability constant
         * rather than the purpose.
         */
        IMAGE_GENERATION(Collections.singletonList(
                LLMUsagePurpose.IMAGE_GENERATION
        )),
        TEXT_IMAGE_EMBEDDING_EXTRACTION(Arrays.asList(
                TEXT_EMBEDDING_EXTRACTION,
                IMAGE_EMBEDDING_EXTRACTION
        )),
        RERANKING(Collections.singletonList(
                LLMUsagePurpose.RERANKING
        )),
        ;

        public final List<LLMUsagePurpose> matchingPurposes;

        Capability(List<LLMUsagePurpose> purposes) {
            matchingPurposes = purposes;
        }

        /**
         * A plain list membership test. A purpose missing from the list, such as IMAGE_INPUT for
         * TEXT_COMPLETION, gives false.
         */
        public boolean matchesPurpose(LLMUsagePurpose purpose) {
            return matchingPurposes.contains(purpose);
        }
    }

    /**
     * One raw model entry as stored in params.models. maxParallelism defaults to 64 and custom
     * rate limiting is off.
     */
    public static class CustomLLMModel extends CustomModel<LLMModel> {
        public String type;
        public Capability capability;
        public String id;

        public JsonObject customConfig = new JsonObject();

        public int maxParallelism = 64;

        public boolean customRateLimitingEnabled = false;
        public CustomLLMClient.RateLimitingRetrySettings retrySettings = new CustomLLMClient.RateLimitingRetrySettings();

        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        /**
         * The id, display name, type, capability and config are set after loadFromCustomModel, so
         * they keep these values whatever that call assigned. customConfig is the same object, not
         * a copy. For example, id "m1" gives the display name "Custom LLM m1".
         */
        @Override
        public LLMModel toModel() {
            LLMModel model = new LLMModel();
            model.loadFromCustomModel(this);
            model.id = id;
            model.displayName = "Custom LLM " + id;
            model.type = type;
            model.capability = capability;
            model.customConfig = customConfig;
            return model;
        }

        /**
         * While custom rate limiting is off, a new default settings object is returned on each
         * call. The stored retrySettings are then ignored, and changes to the returned object are
         * not kept.
         */
        public CustomLLMClient.RateLimitingRetrySettings getRetrySettings() {
            if (!customRateLimitingEnabled) {
                return new CustomLLMClient.RateLimitingRetrySettings();
            }
            return retrySettings;
        }
    }

    public static class LLMModel extends BaseModel {
        public String type;
        public JsonObject customConfig;
        public Capability capability;

        @Override
        public Optional<String> getInvalidityReason() {
            if (StringUtils.isBlank(getId())) {
                return Optional.of("Empty model id");
            }
            if (capability == null) {
                return Optional.of("Missing model capability");
            }
            if (type == null) {
                return Optional.of("Missing model type");
            }
            return Optional.empty();
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            if (capability == null) {
                return false;
            }

            return capability.matchesPurpose(purpose);
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forCustomConnection(connection, id);
        }

        /**
         * Both ranges are new FieldRange objects. System messages are always reported as handled,
         * and image input only for TEXT_COMPLETION_MULTIMODAL.
         */
        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();

            capabilities.temperatureRange = new EnrichedLLMStructuredRef.FieldRange();
            capabilities.topKRange = new EnrichedLLMStructuredRef.FieldRange();
            capabilities.handlesSystemMessage = true;
            capabilities.supportsImageInputs = capability == Capability.TEXT_COMPLETION_MULTIMODAL;

            return capabilities;
        }
    }

    public static class CustomLLMConnectionParams extends AbstractLLMConnectionParams {
        public String pluginID;

        public List<CustomLLMModel> models = new ArrayList<>();
    }

    public CustomLLMConnectionParams params = new CustomLLMConnectionParams();

    static public final String connectionType = "CustomLLM";

    @Override
    public String getType() {
        return connectionType;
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
    public List<CustomLLMModel> listRawCustomModels() {
        return params.models;
    }

    @Override
    protected LLMModel loadRawCustomModel(AuthCtx authCtx, CustomLLMModel rawCustomModel) {
        LLMModel model = rawCustomModel.toModel();
        loadDefaultCustomModelSettings(authCtx, model);
        return model;
    }

    /**
     * A null or empty id throws. If no entry matches, an IllegalArgumentException is thrown. If
     * several match, a warning is logged and the first in list order is returned, so two entries
     * with id "a" return the earlier one.
     */
    public CustomLLMModel getModel(String customModelId) {
        if (StringUtils.isEmpty(customModelId)) {
            throw new IllegalArgumentException("Empty model name provided");
        }

        List<CustomLLMModel> matchingModels = params.models.stream().filter(model -> customModelId.equals(model.id)).collect(Collectors.toList());
        if (matchingModels.isEmpty()) {
            throw new IllegalArgumentException(String.format("No custom LLM found for ID \"%s\" in custom LLM connection \"%s\"", customModelId, name));
        }
        if (matchingModels.size() > 1) {
            logger.warn(String.format("More than one custom LLM found for ID \"%s\" in custom LLM connection \"%s\"", customModelId, name));
        }

        return matchingModels.get(0);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // nothing specific to this class
    }

    /**
     * Left empty, so no variables are expanded in these parameters.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // nothing specific to this class
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        throw new UnsupportedOperationException("Not applicable");
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        return new ArrayList<>();
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testCustomLLM(this, authCtx);
    }

}
