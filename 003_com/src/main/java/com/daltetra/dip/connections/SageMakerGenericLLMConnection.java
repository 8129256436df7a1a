/*
 * Defines an LLM connection that serves exactly one user-configured model, bound to a single
 * endpoint and authenticated through a separately named SageMaker connection. The model lists only
 * `params.sageMakerModel`. `loadRawCustomModel` converts it with `toModel`, stamps the
 * connection's endpoint name onto it, and then applies the default custom-model settings. The
 * resulting `SageMakerModel` derives its validity from its fields, its usable purposes from its
 * model type, and its sampling ranges from its handling. Credentials are not stored here: they are
 * looked up on the referenced SageMaker connection inside a read transaction and handed back as
 * AWS credentials.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericLLMHandling;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SageMakerGenericLLMConnection extends AbstractLLMConnection<SageMakerGenericLLMConnection.SageMakerModel, AbstractLLMConnection.IHardcodedConnectionModel<SageMakerGenericLLMConnection.SageMakerModel>, SageMakerGenericLLMConnection.CustomSageMakerModel> {

    public static final String SAGEMAKER_GENERIC_LLM_CONNECTION_TYPE = "SageMaker-GenericLLM";

    /**
     * `sageMakerConnection` is the name of another connection whose AWS credentials are reused. Of
     * these settings, only `region` is expanded against global variables.
     */
    public static class SageMakerGenericLLMConnectionParams extends AbstractLLMConnection.AbstractOnlineLLMConnectionParams {
        public String sageMakerConnection;
        public String region;
        public int maxParallelism = 8;
        public String endpointName;
        public boolean acceptEULA = true;

        public @Nullable String customQuery;
        public @Nullable String responseJsonPath;
        public @Nullable String finishReasonJsonPath;
        public @Nullable String promptTokensJsonPath;
        public @Nullable String completionTokensJsonPath;

        public CustomSageMakerModel sageMakerModel = new CustomSageMakerModel();
    }

    /**
     * Maps each model type to the usage purposes it may serve. `TEXT_COMPLETION` covers five
     * purposes, and it is the only type that includes `GENERIC_COMPLETION`.
     */
    public enum CustomSageMakerModelType {
        TEXT_COMPLETION(Arrays.asList(LLMUsagePurpose.SUMMARIZATION, LLMUsagePurpose.CLASSIFICATION_WITH_USER_PROVIDED_CLASSES, LLMUsagePurpose.EMOTION_ANALYSIS, LLMUsagePurpose.SENTIMENT_ANALYSIS, LLMUsagePurpose.GENERIC_COMPLETION)),
        SUMMARIZATION(Collections.singletonList(LLMUsagePurpose.SUMMARIZATION)),
        TEXT_EMBEDDING(Collections.singletonList(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)),
        IMAGE_EMBEDDING(Collections.singletonList(LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION));


        public final List<LLMUsagePurpose> matchingPurposes;

        CustomSageMakerModelType(List<LLMUsagePurpose> matchingPurposes) {
            this.matchingPurposes = matchingPurposes;
        }

        /**
         * Plain list membership. For example, `TEXT_COMPLETION.matchesPurpose(SUMMARIZATION)` is
         * true, while `TEXT_EMBEDDING.matchesPurpose(SUMMARIZATION)` is false.
         */
        public boolean matchesPurpose(LLMUsagePurpose queryPurpose) {
            return matchingPurposes.contains(queryPurpose);
        }
    }

    public SageMakerGenericLLMConnectionParams params = new SageMakerGenericLLMConnectionParams();

    public static class CustomSageMakerModel extends CustomModel<SageMakerModel> {
        public CustomSageMakerModelType modelType = CustomSageMakerModelType.TEXT_COMPLETION;
        public GenericLLMHandling handling = GenericLLMHandling.HUGGING_FACE;
        public String friendlyNameShort;
        public List<SimpleKeyValue> customHeaders = new ArrayList<>();

        @Override
        public SageMakerModel toModel() {
            SageMakerModel m = new SageMakerModel();
            m.loadFromCustomModel(this);
            m.id = friendlyNameShort;
            m.displayName = "";
            m.modelType = modelType;
            m.handling = handling;
            m.customHeaders = customHeaders;
            return m;
        }
    }

    /**
     * `toModel` never sets `endpointName`; it stays null until `loadRawCustomModel` copies it from
     * the connection params.
     */
    public static class SageMakerModel extends BaseModel {
        public String endpointName;
        public CustomSageMakerModelType modelType;
        public GenericLLMHandling handling;
        public List<SimpleKeyValue> customHeaders = new ArrayList<>();

        @Override
        protected EnrichedLLMStructuredRef asEnrichedRef(String connectionName, String connectionDescription) {
            // Keeps every field the base enrichment fills and only adds the endpoint name as the
            // provider model id.
            EnrichedLLMStructuredRef ret = super.asEnrichedRef(connectionName, connectionDescription);
            ret.providerModelId = endpointName;
            return ret;
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connectionName) {
            // The structured reference depends only on the connection name and the model type; the
            // model id plays no part in it.
            return LLMStructuredRef.forGenericSageMakerConnection(connectionName, modelType);
        }

        @Override
        public Optional<String> getInvalidityReason() {
            // Checks run in a fixed order and the first failure is returned. A blank
            // `friendlyNameShort` is therefore reported before a missing type or handling.
            if (StringUtils.isBlank(getId())) {
                return Optional.of("Missing model friendlyName");
            }
            if (modelType == null) {
                return Optional.of("Missing model type");
            }
            if (handling == null) {
                return Optional.of("Missing model handling");
            }
            return Optional.empty();
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // A model with no type cannot serve any purpose.
            if (modelType == null) {
                return false;
            }
            return modelType.matchesPurpose(purpose);
        }

        @Override
        public ModelCapabilities getModelCapabilities() {
            // Cross-language output and system-message handling are always reported.
            // `promptDriven` becomes true only for types that match generic completion, and with
            // the four current types that is `TEXT_COMPLETION` alone. When `handling` is null, the
            // temperature and top-K ranges keep the defaults of a new `ModelCapabilities`.
            ModelCapabilities ret = new ModelCapabilities();
            ret.canGenerateCrossLanguageOutput = true;
            ret.handlesSystemMessage = true;
            if (modelType != null) {
                ret.promptDriven = modelType.matchesPurpose(LLMUsagePurpose.GENERIC_COMPLETION);
            }
            if (handling != null) {
                ret.temperatureRange = handling.temperatureRange;
                ret.topKRange = handling.topKRange;
            }
            return ret;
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
    protected List<CustomSageMakerModel> listRawCustomModels() {
        // Always a one-element list, so the connection exposes exactly one custom model.
        return Collections.singletonList(params.sageMakerModel);
    }

    @Override
    protected SageMakerModel loadRawCustomModel(AuthCtx authCtx, CustomSageMakerModel src) {
        SageMakerModel model =  src.toModel();
        // The endpoint is copied from the connection, not the model definition, before defaults
        // are applied.
        model.endpointName = params.endpointName;
        loadDefaultCustomModelSettings(authCtx, model);
        return model;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService crypto, GeneralSettingsDAO.SecuritySettings securitySettings) {

    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService crypto) {

    }

    @Override
    public String getType() {
        return SAGEMAKER_GENERIC_LLM_CONNECTION_TYPE;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext c) {
        // Only the region is expanded; the endpoint name, JSON paths and custom query are used as
        // written.
        params.region = c.expand(params.region);
    }

    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getDkuPropertiesInternal() {
        // Returns a new empty list on each call, so this connection contributes no custom
        // properties.
        return new ArrayList<>();
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Credentials are those of the underlying SageMaker connection
        assert clazz.isAssignableFrom(ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
        final SageMakerConnection smConn;
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        // The referenced connection is fetched under the caller's auth context inside a
        // retrieved-or-new read transaction. That transaction is closed by try-with-resources
        // before credential resolution starts.
        try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            smConn = ConnectionsDAO.get().getMandatoryConnectionAs(ctx.authCtx, params.sageMakerConnection, SageMakerConnection.class);
        }
        ConnectionWithAWSAuthCredentials.SerializableAWSCredential creds = smConn.getFullyResolvedCredentials_internal(ctx, ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
        // `clazz` must be a supertype of `SerializableAWSCredential`, otherwise the cast throws
        // `ClassCastException`.
        return clazz.cast(creds);
    }

    @Override
    public Map<String, Object> getConsistencyCheckables(AuthCtx authCtx) {
        Map<String, Object> consistencyCheckables = super.getConsistencyCheckables(authCtx);
        // Whatever the parent put under `ENABLED_MODELS` is replaced by a one-element set holding
        // the endpoint name.
        consistencyCheckables.put(ENABLED_MODELS, Collections.singleton(params.endpointName));
        return consistencyCheckables;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testSageMakerGenericLLM(this, authCtx);
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.connections.sagemaker-genericllm");
}
