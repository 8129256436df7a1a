/*
 * Exposes Cohere generative models as a connection: a fixed enum of known models, each switched on
 * by its own boolean flag in `CohereConnectionParams`, turned into `CohereModel` objects with
 * prices and parameter ranges. The inherited LLM connection logic lists the hardcoded models,
 * keeps those for which `isHardcodedModelEnabled` returns true, and loads each one through
 * `loadRawHardcodedModel`. The API key is the only secret; it is encrypted and decrypted in place
 * in `params`, and handed out as the password of a basic credential with an empty user. Connection
 * testing is delegated to `ConnectionsTestService.testCohere`.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.cohere.CoherePricing;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Connection for Cohere Generative AI models
 */
public class CohereConnection extends AbstractLLMConnection<
            CohereConnection.CohereModel,
            CohereConnection.HardcodedCohereModel,
            AbstractLLMConnection.CustomModel<CohereConnection.CohereModel>> {

    /**
     * Both ranges are static and shared by every `CohereModel`. Temperature spans 0.0 to 5.0 and
     * top-k spans 0 to 500, with 0.05 and 1.0 as the third constructor argument.
     */
    private static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0.0, 5.0, 0.05);
    private static final EnrichedLLMStructuredRef.FieldRange TOP_K_RANGE = new EnrichedLLMStructuredRef.FieldRange(0.0, 500.0, 1.0);


    /**
     * Each constant pairs a model id and display name with a function that reads that model's
     * allow flag from the connection params. For example, `COMMAND_R` is enabled only when
     * `allowCohereCommandR` is true.
     */
    public enum HardcodedCohereModel  implements AbstractLLMConnection.IHardcodedConnectionModel<CohereModel> {
        COMMAND("command", "Cohere Command (standard model) (deprecated)",      p -> p.allowCohereCommand),
        COMMAND_LIGHT("command-light", "Cohere Command Light (faster) (deprecated)", p -> p.allowCohereCommandLight),
        COMMAND_R("command-r", "Cohere Command R", p-> p.allowCohereCommandR),
        COMMAND_R_PLUS("command-r-plus", "Cohere Command R+", p -> p.allowCohereCommandRPlus);


        public final String id;
        public final String displayName;
        public final Function<CohereConnectionParams, Boolean> allowedModel;

        HardcodedCohereModel(String id, String displayName, Function<CohereConnectionParams, Boolean> allowedModel) {
            this.id = id;
            this.displayName = displayName;
            this.allowedModel = allowedModel;
        }

        @Override
        public CohereModel toModel() {
            CohereModel r = new CohereModel();
            r.id = id;
            r.displayName = displayName;
            r.completionCost = CoherePricing.getCohereCompletionCostPer1KTokens(id);
            r.promptCost = CoherePricing.getCoherePromptCostPer1KTokens(id);
            return r;
        }
    }


    public static class CohereModel extends BaseModel {
        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = TOP_K_RANGE;
            return capabilities;
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            // The structured reference combines the connection name passed in with this model's
            // id.
            return LLMStructuredRef.forCohereConnection(connection, getId());
        }
    }


    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return this.params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected List<HardcodedCohereModel> listRawHardcodedModels() {
        // Returns the constants in declaration order, as a fixed-size list backed by a fresh array
        // on each call.
        return Arrays.asList(HardcodedCohereModel.values());
    }

    @Override
    protected CohereModel loadRawHardcodedModel(AuthCtx authCtx, HardcodedCohereModel hardcodedModel) {
        CohereModel r = hardcodedModel.toModel();
        // The default hardcoded-model settings are applied after pricing is set in `toModel`, on
        // the same object that is returned.
        loadDefaultHardcodedModelSettings(authCtx, hardcodedModel, r);
        return r;
    }

    public static class CohereConnectionParams extends AbstractOnlineLLMConnectionParams {
        public String apiKey;
        /**
         * Parallelism defaults to 1. All four allow flags default to false, so no hardcoded model
         * is enabled until a flag is set.
         */
        public int maxParallelism = 1;
        public boolean allowCohereCommand = false;
        public boolean allowCohereCommandLight = false;
        public boolean allowCohereCommandR = false;
        public boolean allowCohereCommandRPlus = false;
    }

    /**
     * Intentionally empty, so no variables are expanded in the Cohere params, including the API
     * key.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {}

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext credentialResolutionContext, Class<T> ofClass) throws DKUSecurityException, IOException, SQLException {
        // The assert runs only with assertions enabled. `ofClass.cast` then throws
        // `ClassCastException` if the requested class cannot hold a `BasicCredential`.
        assert ofClass.isAssignableFrom(ICredentialsService.BasicCredential.class);
        // The API key goes in the password slot with an empty user name, so callers reading a
        // basic credential get the key from its password field.
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return ofClass.cast(creds);
    }

    public CohereConnectionParams params = new CohereConnectionParams();

    public static final String connectionType = "Cohere";

    @Override
    public String getType() {return connectionType;}

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // An empty or already encrypted key is left unchanged. The "API key" label must match the
        // one used in `decryptLocalFields`.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("API key").build(),
                params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.apiKey = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("API key").build(),
                params.apiKey);
    }

    @Override
    protected boolean isHardcodedModelEnabled(HardcodedCohereModel cohereModel) {
        // Applies the constant's flag function to the current params, so the result follows flag
        // changes made after construction.
        return cohereModel.allowedModel.apply(params);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testCohere(this, authCtx);
    }

    /**
     * Initialised at class load even though it is declared last, so `getLogger` never sees it
     * unset.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.cohere");
}
