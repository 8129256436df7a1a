/*
 * Defines a deprecated LLM connection whose models come from a fixed enum of three hardcoded
 * entries. Each entry is switched on or off by its own boolean in the connection params. Every
 * model built here reports an invalidity reason. The one secret is the API key in the params: it
 * is encrypted and decrypted in place through the password encryption service and is handed out as
 * a basic credential. The base class drives the listing and loading of models through the
 * overridden hooks, so a new model needs an enum constant together with an allow flag in the
 * params.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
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
import java.util.Optional;
import java.util.function.Function;

@Deprecated
public class MosaicMLConnection extends AbstractLLMConnection<MosaicMLConnection.MosaicMLModel, MosaicMLConnection.HardcodedMosaicMLModel, AbstractLLMConnection.CustomModel<MosaicMLConnection.MosaicMLModel>> {
    /**
     * Each constant pairs a model id and display name with a getter that reads that model's allow
     * flag from the params; isHardcodedModelEnabled applies the getter to this connection's
     * params.
     */
    public enum HardcodedMosaicMLModel implements IHardcodedConnectionModel<MosaicMLModel> {
        MPT_7B_INSTRUCT("mpt-7b-instruct", "MPT 7B Instruct",
                p -> p.allowMPT7BInstruct),
        MPT_30B_INSTRUCT("mpt-30b-instruct", "MPT 30B Instruct",
                p -> p.allowMPT30BInstruct),
        LLAMA2_70B_CHAT("llama2-70b-chat", "Llama2 70B Chat",
                p -> p.allowLLAMA270BChat);

        public final String id;
        public final String displayName;
        public final Function<MosaicMLConnectionParams, Boolean> allowedModel;

        HardcodedMosaicMLModel(String id, String displayName, Function<MosaicMLConnectionParams, Boolean> allowedModel) {
            this.id = id;
            this.displayName = displayName;
            this.allowedModel = allowedModel;
        }

        /**
         * Only the id and display name are copied; loadRawHardcodedModel adds the default settings
         * afterwards.
         */
        @Override
        public MosaicMLModel toModel() {
            MosaicMLModel model = new MosaicMLModel();
            model.id = this.id;
            model.displayName = this.displayName;
            return model;
        }
    }

    public static class MosaicMLModel extends BaseModel {
        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forMosaicMLConnection(connection, getId());
        }

        /**
         * Every model of this connection gets the same capabilities: system messages are handled,
         * and the temperature and top-K bounds come from the shared static ranges below.
         */
        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.handlesSystemMessage = true;
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = TOP_K_RANGE;
            return capabilities;
        }

        /**
         * The Optional is never empty, so every model of this connection always reports itself as
         * invalid, whatever its allow flag says.
         */
        @Override
        public Optional<String> getInvalidityReason() {
            return Optional.of("MosaicML connection is no longer available. Please use a Databricks Mosaic AI connection instead.");
        }
    }

    /**
     * The temperature range is built from 0, 2 and 0.1; the top-K range is built from 1, a null
     * second bound and 1.
     */
    private static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0., 2., 0.1);
    private static final EnrichedLLMStructuredRef.FieldRange TOP_K_RANGE = new EnrichedLLMStructuredRef.FieldRange(1., null, 1.);

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    /**
     * All three allow flags default to true, so each hardcoded model stays enabled until its flag
     * is cleared in the params.
     */
    @Override
    protected boolean isHardcodedModelEnabled(HardcodedMosaicMLModel mosaicModel) {
        return mosaicModel.allowedModel.apply(params);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * The list keeps the enum's declaration order and has a fixed size.
     */
    @Override
    protected List<HardcodedMosaicMLModel> listRawHardcodedModels() {
        return Arrays.asList(HardcodedMosaicMLModel.values());
    }

    /**
     * Starts from the enum's bare model, then applies the default hardcoded settings using the
     * caller's auth context.
     */
    @Override
    protected MosaicMLModel loadRawHardcodedModel(AuthCtx authCtx, HardcodedMosaicMLModel hardcodedModel) {
        MosaicMLModel model = hardcodedModel.toModel();
        loadDefaultHardcodedModelSettings(authCtx, hardcodedModel, model);
        return model;
    }


    public static class MosaicMLConnectionParams extends AbstractLLMConnectionParams {
        public String apiKey;
        public int maxParallelism = 1;
        public HTTPBasedLLMNetworkSettings networkSettings = new HTTPBasedLLMNetworkSettings();

        public boolean allowMPT7BInstruct = true;
        public boolean allowMPT30BInstruct = true;
        public boolean allowLLAMA270BChat = true;
    }

    /**
     * Left empty on purpose: no parameter of this connection is expanded from variables.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {

    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz)
            throws DKUSecurityException, IOException, SQLException {
        // Only BasicCredential or one of its supertypes can be served. The assert runs only when
        // assertions are enabled; without it, clazz.cast throws a ClassCastException for any other
        // type.
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);
        // The first argument is empty and the API key goes in the second; the key is used as it
        // stands in params, so it is decrypted only if decryptLocalFields ran first.
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(creds);
    }

    public MosaicMLConnectionParams params = new MosaicMLConnectionParams();

    public static final String connectionType = "MosaicML";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Encrypts the key in place unless it is already encrypted or empty. The secret context
        // names the connection type, the connection name and the field label "API key", the same
        // label decryptLocalFields uses.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Decrypts with VISIBLE visibility, under the auth context taken from the resolution
        // context; a value that is not encrypted is left unchanged.
        params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE).authCtx(ctx.authCtx).connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testMosaic(this, authCtx);
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.connections.mosaicml");

}
