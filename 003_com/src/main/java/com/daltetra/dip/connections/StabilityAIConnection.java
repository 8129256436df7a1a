/*
 * Defines an LLM connection to an image-generation service configured by an API key. A fixed enum
 * of models carries each id, display name and a function that reads that model's allow flag from
 * the connection params; isHardcodedModelEnabled applies the function, listRawHardcodedModels
 * returns every enum value and loadRawHardcodedModel turns one into a StabilityAIModel with
 * default settings. Models are usable only for image generation and estimate cost from a per-model
 * credit table. The API key is encrypted and decrypted in place in params and handed out as a
 * BasicCredential with an empty user name.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;

public class StabilityAIConnection extends AbstractLLMConnection<StabilityAIConnection.StabilityAIModel, StabilityAIConnection.HardcodedStabilityAIModel, AbstractLLMConnection.CustomModel<StabilityAIConnection.StabilityAIModel>> {
    /**
     * Declaration order here is the order listRawHardcodedModels returns.
     */
    public enum HardcodedStabilityAIModel implements IHardcodedConnectionModel<StabilityAIModel> {
        STABLE_IMAGE_CORE("stable-image-core", "Stable Image core", p -> p.allowStableImageCore),
        STABLE_DIFFUSION_30_MEDIUM("sd3-medium", "Stable Diffusion 3.0 Medium", p -> p.allowStableDiffusion30Medium),
        STABLE_DIFFUSION_30_LARGE("sd3-large", "Stable Diffusion 3.0 Large", p -> p.allowStableDiffusion30Large),
        STABLE_DIFFUSION_30_LARGE_TURBO("sd3-large-turbo", "Stable Diffusion 3.0 Large Turbo", p -> p.allowStableDiffusion30LargeTurbo),
        STABLE_DIFFUSION_35_MEDIUM("sd3.5-medium", "Stable Diffusion 3.5 Medium", p -> p.allowStableDiffusion35Medium),
        STABLE_DIFFUSION_35_LARGE("sd3.5-large", "Stable Diffusion 3.5 Large", p -> p.allowStableDiffusion35Large),
        STABLE_DIFFUSION_35_LARGE_TURBO("sd3.5-large-turbo", "Stable Diffusion 3.5 Large Turbo", p -> p.allowStableDiffusion35LargeTurbo),
        STABLE_IMAGE_ULTRA("stable-image-ultra", "Stable Image Ultra", p -> p.allowStableImageUltra),

        ;

        public final String id;
        public final String displayName;
        /**
         * Maps the connection params to this model's allow flag; isHardcodedModelEnabled applies
         * it to the live params.
         */
        Function<StabilityAIConnectionParams, Boolean> allowedModel;

        HardcodedStabilityAIModel(String id, String displayName, Function<StabilityAIConnectionParams, Boolean> allowedModel) {
            this.id = id;
            this.displayName = displayName;
            this.allowedModel = allowedModel;
        }

        @Override
        public StabilityAIModel toModel() {
            StabilityAIModel model = new StabilityAIModel();
            model.id = id;
            model.displayName = displayName;
            return model;
        }

    }

    public static class StabilityAIModel extends BaseModel {

        /**
         * Credits per image keyed by model id; every enum constant has an entry, so only ids
         * outside the enum miss.
         */
        private static final Map<String, Double> modelsCreditCosts = ImmutableMap.<String, Double>builder()
                .put(HardcodedStabilityAIModel.STABLE_IMAGE_CORE.id, 3d)
                .put(HardcodedStabilityAIModel.STABLE_DIFFUSION_30_MEDIUM.id, 3.5d)
                .put(HardcodedStabilityAIModel.STABLE_DIFFUSION_30_LARGE_TURBO.id, 4d)
                .put(HardcodedStabilityAIModel.STABLE_DIFFUSION_30_LARGE.id, 6.5d)
                .put(HardcodedStabilityAIModel.STABLE_DIFFUSION_35_MEDIUM.id, 3.5d)
                .put(HardcodedStabilityAIModel.STABLE_DIFFUSION_35_LARGE_TURBO.id, 4d)
                .put(HardcodedStabilityAIModel.STABLE_DIFFUSION_35_LARGE.id, 6.5d)
                .put(HardcodedStabilityAIModel.STABLE_IMAGE_ULTRA.id, 8d)
                .build();

        @Override
        public ModelCapabilities getModelCapabilities() {
            // Returned unchanged, so this model reports none of the capabilities the default
            // object leaves off.
            ModelCapabilities capabilities = new ModelCapabilities();  // by default nothing is enabled
            return capabilities;
        }

        @Override
        LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forStabilityAIConnection(connection, getId());
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // Any purpose other than IMAGE_GENERATION is refused.
            return purpose == LLMUsagePurpose.IMAGE_GENERATION;
        }

        @Override
        public double getEstimatedImageGenerationCost(LLMClient.ImageGenerationQuery query) {
            // An id missing from the table costs 0 and logs a warning instead of failing.
            if (!modelsCreditCosts.containsKey(id)) {
                logger.warn("Unknown pricing for StabilityAI model: " + id);
                return 0d;
            }
            // The default of 0 is never reached because the id was checked above.
            double creditsPerImage = modelsCreditCosts.getOrDefault(id, 0d);
            // Editing an original image in sketch mode costs 3 credits whatever the model.
            if (query.originalImage != null && query.originalImageEditionMode == LLMClient.ImageGenerationEditionMode.CONTROLNET_SKETCH) {
                creditsPerImage = 3d;
            }
            // Each credit is priced at 0.01 USD, e.g. sd3-large gives 6.5 × 0.01 = 0.065 and
            // stable-image-ultra in sketch mode gives 3 × 0.01 = 0.03; nothing here scales the
            // result by an image count.
            double creditCostUSD = 0.01;
            return creditsPerImage * creditCostUSD;
        }
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    public static class StabilityAIConnectionParams extends AbstractOnlineLLMConnectionParams {
        public String apiKey;
        public int maxParallelism = 1;
        /**
         * Every model is allowed by default; each flag is read only through its enum constant's
         * function.
         */
        public boolean allowStableImageCore = true;
        public boolean allowStableDiffusion30Medium = true;
        public boolean allowStableDiffusion30Large = true;
        public boolean allowStableDiffusion30LargeTurbo = true;
        public boolean allowStableDiffusion35Medium = true;
        public boolean allowStableDiffusion35Large = true;
        public boolean allowStableDiffusion35LargeTurbo = true;
        public boolean allowStableImageUltra = true;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // no fields are variable-resolvable in StabilityAIConnection
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // The check runs only when assertions are enabled; otherwise a wrong class fails at the
        // cast below.
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);
        // Empty user name with the API key as the secret, taken from params as it stands at call
        // time.
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(creds);
    }

    public StabilityAIConnectionParams params = new StabilityAIConnectionParams();
    public static final String connectionType = "StabilityAI";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Encrypts only a key that is non-empty and not yet encrypted, so calling this again
        // leaves the key as it is; the context names the connection type, name and field.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption().authCtx(authCtx).connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Decrypts only an encrypted key, under the secret visibility and auth context from the
        // resolution context.
        params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("API key").build(), params.apiKey);
    }

    @Override
    protected boolean isHardcodedModelEnabled(HardcodedStabilityAIModel stabilityAIModel) {
        // Reads the allow flag from the current params, so changing a flag changes the result at
        // once.
        return stabilityAIModel.allowedModel.apply(params);
    }

    @Override
    protected List<HardcodedStabilityAIModel> listRawHardcodedModels() {
        // Returns every enum value; filtering by the allow flags happens through
        // isHardcodedModelEnabled.
        return Arrays.asList(HardcodedStabilityAIModel.values());
    }

    @Override
    protected StabilityAIModel loadRawHardcodedModel(AuthCtx authCtx, HardcodedStabilityAIModel hardcodedModel) {
        StabilityAIModel model = hardcodedModel.toModel();
        loadDefaultHardcodedModelSettings(authCtx, hardcodedModel, model);
        return model;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Connection testing is not offered for this type and always throws.
        throw new NotImplementedException();
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.connections.stabilityai");
}
