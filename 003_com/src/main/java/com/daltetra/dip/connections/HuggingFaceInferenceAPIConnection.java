/*
 * Describes an LLM connection to the Hugging Face Inference API, holding an API key and
 * parallelism settings in its params. Models come from a fixed enum of two entries, turned into
 * HFAPIModel objects that reuse the temperature and top-k ranges of the local Hugging Face
 * connection. The API key is encrypted and decrypted in place through PasswordEncryptionService,
 * using a secret-access context that names this connection and the "API key" field. Credential
 * resolution wraps the key as a basic credential, and connection tests are delegated to
 * ConnectionsTestService.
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
import java.util.Arrays;
import java.util.List;

public class HuggingFaceInferenceAPIConnection extends AbstractLLMConnection<HuggingFaceInferenceAPIConnection.HFAPIModel,
        HuggingFaceInferenceAPIConnection.HardcodedHFAPIModel,
        AbstractLLMConnection.CustomModel<HuggingFaceInferenceAPIConnection.HFAPIModel>> {

    public static final String connectionType = "HuggingFaceInferenceAPI";

    public HuggingFaceInferenceAPIConnectionParams params = new HuggingFaceInferenceAPIConnectionParams();

    public enum HardcodedHFAPIModel implements IHardcodedConnectionModel<HFAPIModel> {
        /**
         * The first value is the model id used in structured refs; the second is the label shown
         * to users.
         */
        GPT2("gpt2", "GPT-2"),
        PYTHIA("EleutherAI/pythia-70m", "Pythia Scaling Suite 70M parameter model"),
        ;
        public final String id, displayName;

        HardcodedHFAPIModel(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public HFAPIModel toModel() {
            // Each call builds a new model holding only id and display name; other settings are
            // added by loadRawHardcodedModel.
            HFAPIModel model = new HFAPIModel();
            model.id = this.id;
            model.displayName = this.displayName;
            return model;
        }
    }

    public static class HFAPIModel extends BaseModel {
        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.temperatureRange = HuggingFaceLocalConnection.TEMPERATURE_RANGE;
            capabilities.topKRange = HuggingFaceLocalConnection.TOP_K_RANGE;
            return capabilities;
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forHuggingFaceAPIConnection(connection, this.getId());
        }
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The assert only runs with assertions enabled; otherwise clazz.cast throws
        // ClassCastException for an incompatible class.
        assert (clazz.isAssignableFrom(ICredentialsService.BasicCredential.class));
        // The user part is empty and the API key is passed as the secret, so the key must already
        // be decrypted when this runs.
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", this.params.apiKey);
        return clazz.cast(creds);
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // The secret context records the connection type and name and the field label for this
        // key.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Decryption uses the caller's secret visibility and auth context.
        params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected List<HardcodedHFAPIModel> listRawHardcodedModels() {
        // Returns a fixed-size list view over a fresh copy of the enum values.
        return Arrays.asList(HardcodedHFAPIModel.values());
    }

    @Override
    protected HFAPIModel loadRawHardcodedModel(AuthCtx authCtx, HardcodedHFAPIModel hardcodedModel) {
        HFAPIModel model = hardcodedModel.toModel();
        // Default hardcoded-model settings are applied after the enum's id and display name are
        // copied.
        loadDefaultHardcodedModelSettings(authCtx, hardcodedModel, model);
        return model;
    }
    
    public static class HuggingFaceInferenceAPIConnectionParams extends AbstractLLMConnectionParams {
        public String apiKey;
        /**
         * Defaults to 2 when the field is not set.
         */
        public int maxParallelism = 2;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testHuggingFace(authCtx, this);
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.connections.hfapiinference");
}
