/*
 * Turns an LLM id or saved model into an EnrichedLLMStructuredRef that carries a friendly name,
 * model capabilities, image-input support and a finetuning flag. getEnrichedLLMRef decodes the id
 * and picks a path by its type. Connection-backed LLMs are checked for use by the caller and asked
 * for their own enriched ref. Finetuned and RAG refs load their saved model and dispatch again on
 * the saved model's type, and agent refs go to the agent path. Saved models are read in a read
 * transaction that is closed before enrichment goes on. RAG enrichment calls getEnrichedLLMRef
 * again for its underlying LLM, so these paths recurse into each other.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.agents.external.ExternalAgentsRegistry;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.retrieval.RAGLLMSettings;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.savedmodels.agents.CustomAgentMeta;
import com.daltetra.dip.savedmodels.agents.LoadedCustomAgent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose injected fields are used by instance methods; the static saved-model
 * helpers reach connections through ConnectionsDAO.get() instead.
 */
@Service
public class LLMRefEnricherService {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;

    /**
     * Joins or opens a YOLO-isolation read transaction, fetches the named connection and rejects
     * the call unless the caller may use it freely. Only an AbstractLLMConnection can produce the
     * enriched ref; any other connection kind ends in IllegalArgumentException.
     */
    private EnrichedLLMStructuredRef getEnrichedLLMRefFromConnection(AuthCtx authCtx, LLMStructuredRef llmRef) throws Exception {
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            DSSConnection conn = connectionsDAO.getMandatoryConnection(authCtx, llmRef.connection);

            // The permission check comes before any model lookup, so a caller who is denied learns
            // nothing about the model.
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new UnauthorizedException("You may not use this connection", "denied");
            }
            if (conn instanceof AbstractLLMConnection llmConnection) {
                return llmConnection.getLLMModel(authCtx, llmRef).getEnrichedRef();
            }
            throw new IllegalArgumentException(String.format("Connection %s is not a LLM connection", conn.name));
        }
    }

    /**
     * Yields a finetuned ref only for the saved model's active version, and only when that version
     * has llmSMInfo; every other version header gives null, and callers treat null as "skip". The
     * saved model location is written as a smart name relative to contextProjectKey, so the same
     * model can yield different ids in different project contexts.
     */
    private static LLMStructuredRef getLLMRefFromAgentSM(SavedModel sm, String contextProjectKey, LLMSMMgmtService.LLMSMVersionHeader versionHeader) {
        if (versionHeader.snippet.llmSMInfo == null || !Objects.equals(sm.activeVersion, versionHeader.versionId)) {
            // Skip versions that are not active, and models that are not finetuned (default config)
            return null;
        }

        return LLMStructuredRef.forFinetunedSavedModelVersion(
                versionHeader.snippet.llmSMInfo.llmType,
                versionHeader.snippet.llmSMInfo.connection,
                new AnyLoc(sm.projectKey, sm.id).getSmartName(contextProjectKey),
                versionHeader.versionId);
    }

    /**
     * Scans the version headers and returns the id of the first one that yields a ref. It returns
     * null when the active version is not listed or carries no llmSMInfo.
     */
    public static String getLLMIdFromLLMGenericSM(SavedModel sm, String contextProjectKey) {
        LLMSMMgmtService.LLMSMStatus status = LLMSMMgmtService.getStatus_NT(sm);

        for (LLMSMMgmtService.LLMSMVersionHeader versionHeader : status.versions) {
            var savedModelLLmRef = getLLMRefFromAgentSM(sm, contextProjectKey, versionHeader);
            if (savedModelLLmRef != null) {
                return savedModelLLmRef.id;
            }
        }
        return null;
    }

    /**
     * Runs the same version scan as getLLMIdFromLLMGenericSM, but builds a full enriched ref and
     * returns on the first version whose llmType has a branch below. Types without a branch move
     * on to the next header, and null means nothing matched.
     */
    public static EnrichedLLMStructuredRef getEnrichedLLMRefFromLLMGenericSM(AuthCtx authCtx, SavedModel sm, String contextProjectKey) throws IOException, DKUSecurityException {
        LLMSMMgmtService.LLMSMStatus status = LLMSMMgmtService.getStatus_NT(sm);

        for (LLMSMMgmtService.LLMSMVersionHeader versionHeader : status.versions) {
            var savedModelLLmRef = getLLMRefFromAgentSM(sm, contextProjectKey, versionHeader);
            if (savedModelLLmRef == null) {
                continue;
            }

            // With meta name M, saved model name "bot" and version "v3", both friendly names
            // become "M - bot - v3".
            String friendlyName = savedModelLLmRef.getFinetunedModelMetaName() + " - " + sm.name + " - " + versionHeader.versionId;
            EnrichedLLMStructuredRef enrichedRef = new EnrichedLLMStructuredRef(savedModelLLmRef, friendlyName, friendlyName);
            // The boxed flag may be null; null is treated as false so that unboxing cannot throw.
            enrichedRef.handlesSystemMessage = versionHeader.snippet.llmSMInfo.handlesSystemMessage != null ? versionHeader.snippet.llmSMInfo.handlesSystemMessage : false;
            enrichedRef.embeddingSize = versionHeader.snippet.llmSMInfo.embeddingSize;
            enrichedRef.maxTokensLimit = versionHeader.snippet.llmSMInfo.maxTokensLimit;

            switch (versionHeader.snippet.llmSMInfo.llmType) {
                case SAVED_MODEL_FINETUNED_OPENAI, SAVED_MODEL_FINETUNED_AZURE_OPENAI, SAVED_MODEL_FINETUNED_BEDROCK: {
                    // Static context, so the registry accessor is used; the mandatory lookup is
                    // typed to AbstractLLMConnection, which all three finetuned kinds share.
                    AbstractLLMConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, enrichedRef.connection, AbstractLLMConnection.class);
                    enrichedRef.connectionDescription = connection.description;
                    // Capabilities come from the base model the fine-tune started from, which is
                    // found by decoding originalLLMId on the same connection.
                    LLMModelHandle.Model model = connection.getLLMModel(authCtx, LLMStructuredRef.decodeId(versionHeader.snippet.llmSMInfo.originalLLMId)).getModel();
                    enrichedRef.loadModelCapabilities(model.getModelCapabilities());
                    // A deployment id is copied when present. Only Azure OpenAI and Bedrock
                    // fine-tunes get the "(no attached deployment)" suffix when it is missing;
                    // OpenAI fine-tunes are left unmarked.
                    if (versionHeader.snippet.deployment != null) {
                        enrichedRef.deployment = versionHeader.snippet.deployment.deploymentId;
                    } else if (Arrays.asList(LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_AZURE_OPENAI, LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_BEDROCK).contains(versionHeader.snippet.llmSMInfo.llmType)) {
                        enrichedRef.friendlyName += " (no attached deployment)";
                    }
                    enrichedRef.canBeFinetuned = connection.getLLMConnectionParams().allowFinetuning;
                    // Image support from the base model's capabilities is kept only if saved-model
                    // LLMs accept image input at all, so a false global flag masks a true
                    // capability.
                    enrichedRef.supportsImageInputs = AbstractLLMConnection.LLMUsagePurpose.IMAGE_INPUT.supportedBySavedModelLLMs && enrichedRef.supportsImageInputs;
                    return enrichedRef;
                }
                case SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER: {
                    // Hugging Face fine-tunes need a HuggingFaceLocalConnection; the cast on the
                    // next lines matches the class requested here.
                    AbstractLLMConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, enrichedRef.connection, HuggingFaceLocalConnection.class);
                    enrichedRef.connectionDescription = connection.description;
                    // Unlike the hosted branch, capabilities are built from the stored llmSMInfo
                    // itself, with no base-model id to decode.
                    enrichedRef.loadModelCapabilities(((HuggingFaceLocalConnection)connection).getLLMModelFromSMInfo(authCtx, versionHeader.snippet.llmSMInfo).getModelCapabilities());
                    enrichedRef.canBeFinetuned = connection.getLLMConnectionParams().allowFinetuning;
                    enrichedRef.supportsImageInputs = AbstractLLMConnection.LLMUsagePurpose.IMAGE_INPUT.supportedBySavedModelLLMs && enrichedRef.supportsImageInputs;
                    return enrichedRef;
                }
                // This continue applies to the enclosing for loop, so the next version header is
                // tried.
                default: {
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * Resolves savedModelSmartId against the context project and loads the saved model in a read
     * transaction that closes before enrichment. A ref without a version id means the active
     * version; otherwise that exact version is enriched.
     */
    public EnrichedLLMStructuredRef getEnrichedLLMRefFromAgentSM(AuthCtx authCtx, String contextProjectKey, LLMStructuredRef llmRef) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(contextProjectKey, llmRef.savedModelSmartId);
        SavedModel sm;
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            sm = savedModelsDAO.getMandatory(loc);
        }
        if (llmRef.savedModelVersionId == null) {
            return getEnrichedLLMRefFromAgentSM(authCtx, sm, contextProjectKey);
        }
        return getEnrichedLLMRefFromAgentSMVersion(authCtx, sm, llmRef.savedModelVersionId, contextProjectKey);
    }

    /**
     * Builds the unversioned agent ref, so the id carries no version and names the saved model
     * only.
     */
    private String getLLMIdFromAgentSM(SavedModel sm, String contextProjectKey) {
        String savedModelSmartId = new AnyLoc(sm.projectKey, sm.id).getSmartName(contextProjectKey);
        LLMStructuredRef llmRef = LLMStructuredRef.forAgentSavedModel(savedModelSmartId);
        return llmRef.id;
    }

    /**
     * Uses the active-version form, so the ref is unversioned and the friendly name has no version
     * suffix.
     */
    public EnrichedLLMStructuredRef getEnrichedLLMRefFromAgentSM(AuthCtx authCtx, SavedModel sm, String contextProjectKey) throws Exception {
        return getEnrichedLLMRefFromAgentSMVersion(authCtx, sm, sm.activeVersion, contextProjectKey, true);
    }

    /**
     * Uses the explicit-version form, so the ref and friendly name both carry versionId.
     */
    public EnrichedLLMStructuredRef getEnrichedLLMRefFromAgentSMVersion(AuthCtx authCtx, SavedModel sm, String versionId, String contextProjectKey) throws Exception {
        return getEnrichedLLMRefFromAgentSMVersion(authCtx, sm, versionId, contextProjectKey,false);
    }

    /**
     * The activeVersion flag chooses between the unversioned and versioned ref, the error text and
     * the friendly name. For example, a missing version "7" of saved model "abc" throws
     * IllegalArgumentException("Couldn't find version 7 in saved model abc"). In active mode the
     * lookup reads sm.activeVersion directly rather than versionId.
     */
    private EnrichedLLMStructuredRef getEnrichedLLMRefFromAgentSMVersion(AuthCtx authCtx, SavedModel sm, String versionId, String contextProjectKey,
                                                                         boolean activeVersion) throws Exception {
        String versionText = activeVersion ? "active version" : String.format("version %s", versionId);
        String errorMessage = String.format("Couldn't find %s in saved model %s", versionText, sm.id);
        String savedModelSmartId = new AnyLoc(sm.projectKey, sm.id).getSmartName(contextProjectKey);
        String friendlyName = "Agent - " + sm.name;
        LLMStructuredRef llmRef;
        SavedModel.SavedModelInlineVersion smiv;
        if (activeVersion) {
            llmRef = LLMStructuredRef.forAgentSavedModel(savedModelSmartId);
            smiv = sm.getVersion(sm.activeVersion).orElseThrow(() -> new IllegalArgumentException(errorMessage));
        } else {
            llmRef = LLMStructuredRef.forAgentSavedModelVersion(savedModelSmartId, versionId);
            smiv = sm.getVersion(versionId).orElseThrow(() -> new IllegalArgumentException(errorMessage));
            // The suffix uses the version's own id, giving names such as "Agent - helper - 7".
            friendlyName += " - " + smiv.versionId;
        }
        EnrichedLLMStructuredRef enrichedRef = new EnrichedLLMStructuredRef(llmRef, friendlyName, friendlyName);
        // Agents are always marked prompt-driven, whatever their saved model type.
        enrichedRef.promptDriven = true;
        enrichedRef.supportsImageInputs = doesAgentSupportImages(sm.savedModelType, smiv, authCtx, contextProjectKey);
        enrichedRef.canBeFinetuned = false; // Agents cannot be fine tuned
        return enrichedRef;
    }

    /**
     * Works out image support from each agent type's own settings, then masks the result with the
     * global saved-model image flag. Unknown types or modes throw Error, which catch (Exception)
     * blocks do not catch.
     */
    private boolean doesAgentSupportImages(SavedModel.SavedModelType smType, SavedModel.SavedModelInlineVersion smiv, AuthCtx authCtx, String contextProjectKey) throws Exception {
        boolean supportImages = false;

        switch (smType) {
            case PYTHON_AGENT: {
                supportImages = smiv.pythonAgentSettings.supportsImageInputs;
                break;
            }
            case TOOLS_USING_AGENT: {
                // AUTOMATIC relies on fall-through: the break inside the try leaves the switch
                // only when the base LLM lookup succeeds. Otherwise control runs on into ENABLED,
                // so support is turned on.
                switch (smiv.toolsUsingAgentSettings.imageSupportMode) {
                    case AUTOMATIC: {
                        // If automatic mode, support images if the base LLM supports them
                        if (smiv.toolsUsingAgentSettings.llmId != null && !smiv.toolsUsingAgentSettings.allowAgentsAsLLM) {
                            try {
                                // Recurses through the general dispatcher, so the base LLM gets
                                // the same permission checks and masking as any other ref.
                                var baseLLMRef = getEnrichedLLMRef(smiv.toolsUsingAgentSettings.llmId, authCtx, contextProjectKey);
                                supportImages = baseLLMRef.supportsImageInputs;
                                break;
                            } catch (Exception e) {
                                logger.warn("Couldn't determine image support from base LLM, defaulting to enabled image support", e);
                            }
                        } // else enable automatically (default) since we cannot determine
                    }
                    // Reached both directly and by fall-through from AUTOMATIC.
                    case ENABLED: {
                        supportImages = true;
                        break;
                    }
                    case DISABLED: {
                        supportImages = false;
                        break;
                    }
                    default: {
                        throw new Error("Unknown image support mode: " + smiv.toolsUsingAgentSettings.imageSupportMode);
                    }
                }
                break;
            }
            case STRUCTURED_AGENT: {
                switch (smiv.structuredAgentSettings.imageSupportMode) {
                    // Structured agents treat AUTOMATIC exactly like ENABLED, with no base-LLM
                    // lookup.
                    case AUTOMATIC: {
                        supportImages = true;
                        break;
                    }
                    case ENABLED: {
                        supportImages = true;
                        break;
                    }
                    case DISABLED: {
                        supportImages = false;
                        break;
                    }
                    default: {
                        throw new Error("Unknown image support mode: " + smiv.structuredAgentSettings.imageSupportMode);
                    }
                }
                break;
            }
            case PLUGIN_AGENT: {
                if (smType == SavedModel.SavedModelType.PLUGIN_AGENT) {
                    // The flag comes from the loaded descriptor of the plugin agent type, found by
                    // type through the registry.
                    CustomAgentMeta meta = AgentTypesRegistry.getMeta(smiv.pluginAgentType);
                    LoadedCustomAgent loadedDesc = (LoadedCustomAgent) meta.getLoadedDesc();
                    supportImages = loadedDesc.desc.supportsImageInputs;
                    break;
                }
            }
            case EXTERNAL_AGENT: {
                // External agents decide from their type's registry entry, given this version's
                // config.
                supportImages = ExternalAgentsRegistry.getMeta(smiv.externalAgentSettings.externalAgentType).supportsImageInputs(smiv.externalAgentSettings.config);
                break;
            }
            default: {
                throw new Error("Unknown agent saved model type: " + smType);
            }
        }
        // A true per-agent answer is still dropped when saved-model LLMs do not accept images.
        return AbstractLLMConnection.LLMUsagePurpose.IMAGE_INPUT.supportedBySavedModelLLMs && supportImages;
    }

    /**
     * Id-only counterpart of getEnrichedLLMRefFromSM with the same dispatch. A null type, or any
     * saved model type that is not an LLM kind, gives null rather than an error.
     */
    public String getLLMIdFromSM(SavedModel sm, String contextProjectKey) {
        if (sm.savedModelType == null) {
            return null;
        }
        return switch (sm.savedModelType) {
            case PYTHON_AGENT, TOOLS_USING_AGENT, STRUCTURED_AGENT, PLUGIN_AGENT, EXTERNAL_AGENT -> getLLMIdFromAgentSM(sm, contextProjectKey);
            case LLM_GENERIC -> getLLMIdFromLLMGenericSM(sm, contextProjectKey);
            case RETRIEVAL_AUGMENTED_LLM ->  getLLMIdForRetrievalAugmentedLLMSM(sm);
            default -> null;
        };
    }

    /**
     * Dispatches on the saved model's own type, not on any ref type, so callers reaching this
     * through a finetuned ref get the active version's data.
     */
    public EnrichedLLMStructuredRef getEnrichedLLMRefFromSM(AuthCtx authCtx, SavedModel sm, String contextProjectKey) throws Exception {
        if (sm.savedModelType == null) {
            return null;
        }
        return switch (sm.savedModelType) {
            case PYTHON_AGENT, TOOLS_USING_AGENT, STRUCTURED_AGENT, PLUGIN_AGENT, EXTERNAL_AGENT ->  getEnrichedLLMRefFromAgentSM(authCtx, sm, contextProjectKey);
            case LLM_GENERIC -> getEnrichedLLMRefFromLLMGenericSM(authCtx, sm, contextProjectKey);
            case RETRIEVAL_AUGMENTED_LLM -> getEnrichedLLMRefFromRetrievalAugmentedLLMSM(authCtx, sm, contextProjectKey);
            default -> null;
        };
    }

    /**
     * Loads the saved model named by the ref, then dispatches on its type. Any version id in the
     * ref is not passed on here, so LLM_GENERIC models are enriched from their active version.
     */
    public EnrichedLLMStructuredRef getEnrichedLLMRefFromSM(AuthCtx authCtx, String contextProjectKey, LLMStructuredRef llmRef) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(contextProjectKey, llmRef.savedModelSmartId);
        SavedModel sm;
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            sm = savedModelsDAO.getMandatory(loc);
        }
        return getEnrichedLLMRefFromSM(authCtx, sm, contextProjectKey);
    }

    /**
     * Returns the llmId of the underlying LLM stored in the active version's RAG settings, not an
     * id for the RAG model itself. It returns null when there is no active version or no settings.
     */
    private String getLLMIdForRetrievalAugmentedLLMSM(SavedModel sm) {
        var smivO = sm.getVersion(sm.activeVersion);
        if (smivO.isEmpty()) {
            return null;
        }
        var smiv = smivO.get();
        if (smiv.ragllmSettings == null) {
            return null;
        }
        return smiv.ragllmSettings.llmId;
    }

    /**
     * Throws IllegalArgumentException when there is no active version. The RAG ref is built from
     * the model's smart name relative to the context project.
     */
    private EnrichedLLMStructuredRef getEnrichedLLMRefFromRetrievalAugmentedLLMSM(AuthCtx authCtx, SavedModel sm, String contextProjectKey) throws Exception {
        String errorMessage = String.format("Couldn't find active version in saved model %s", sm.id);
        SavedModel.SavedModelInlineVersion smiv = sm.getVersion(sm.activeVersion).orElseThrow(() -> new IllegalArgumentException(errorMessage));
        LLMStructuredRef llmRef = LLMStructuredRef.forRetrievalAugmentedLLM(
                AnyLoc.resolveSmart(sm.projectKey, sm.id).getSmartName(contextProjectKey));
        return getEnrichedLLMRefFromRetrievalAugmentedLLM(authCtx, contextProjectKey, sm.name, smiv.ragllmSettings, llmRef);
    }

    private EnrichedLLMStructuredRef getEnrichedLLMRefFromRetrievalAugmentedLLM(AuthCtx authCtx, String projectKey,
                                                                                String modelName,
                                                                                RAGLLMSettings settings, LLMStructuredRef llmRef) throws Exception {
        // Rejects a RAG model that names itself as its underlying LLM; enriching it would
        // otherwise route back here through getEnrichedLLMRef without end.
        if (Objects.equals(settings.llmId, llmRef.id)) {
            throw new IllegalArgumentException("The underlying LLM cannot be the same as the RAG model");
        }
        EnrichedLLMStructuredRef originalLLMRef = getEnrichedLLMRef(settings.llmId, authCtx, projectKey);
        // The underlying ref has already been fully enriched by this point; this only refuses a
        // RAG model as the base.
        if (originalLLMRef.type == LLMStructuredRef.LLMType.RETRIEVAL_AUGMENTED) {
            throw new IllegalArgumentException("Double-RAG LLMs are not supported.");
        }
        // With model name "Docs" and base short name "B", the friendly name becomes "Docs, using
        // B".
        String friendlyName = modelName + ", using " + originalLLMRef.friendlyNameShort;
        EnrichedLLMStructuredRef enrichedLLMRef = new EnrichedLLMStructuredRef(llmRef, friendlyName, friendlyName);

        LLMModelHandle.Model originalModel;

        // Saved-model and agent bases already hold computed capabilities, so they are copied.
        // Connection-backed bases are looked up again on their connection; for those, the call at
        // the start of this method already ran the permission check.
        switch (originalLLMRef.type) {
            case SAVED_MODEL_FINETUNED_OPENAI, SAVED_MODEL_FINETUNED_AZURE_OPENAI, SAVED_MODEL_FINETUNED_BEDROCK,
                 SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER, SAVED_MODEL_AGENT:
                enrichedLLMRef.loadModelCapabilities(originalLLMRef.getModelCapabilities());
                break;
            default:
                // A plain lookup that may return null; null fails the instanceof test and also
                // produces the IllegalArgumentException.
                DSSConnection connection = connectionsDAO.getConnection(authCtx, originalLLMRef.connection);
                if (!(connection instanceof AbstractLLMConnection)) {
                    throw new IllegalArgumentException("Connection is not a LLM connection");
                }
                originalModel = ((AbstractLLMConnection) connection).getLLMModel(authCtx, originalLLMRef).getModel();
                enrichedLLMRef.loadModelCapabilities(originalModel.getModelCapabilities());
                break;
        }

        // RAG models use their own image flag, separate from the saved-model flag, so a base that
        // accepts images can still be masked here.
        enrichedLLMRef.supportsImageInputs = AbstractLLMConnection.LLMUsagePurpose.IMAGE_INPUT.supportedByKbAugmentedModels && enrichedLLMRef.supportsImageInputs;

        // RAG models cannot be finetuned
        enrichedLLMRef.canBeFinetuned = false;

        return enrichedLLMRef;
    }

    /**
     * Public entry for a RAG ref. The bare orElseThrow() throws NoSuchElementException when there
     * is no active version, and the saved model's type is not checked before its RAG settings are
     * read.
     */
    public EnrichedLLMStructuredRef getEnrichedLLMRefFromRetrievalAugmentedLLM(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef) throws Exception {
        AnyLoc locSM = AnyLoc.resolveSmart(projectKey, llmRef.savedModelSmartId);
        SavedModel sm;
        try (Transaction ignored = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            sm = savedModelsDAO.getMandatory(locSM);
        }
        var smiv = sm.getVersion(sm.activeVersion).orElseThrow();
        return getEnrichedLLMRefFromRetrievalAugmentedLLM(authCtx, projectKey, sm.name, smiv.ragllmSettings, llmRef);
    }

    /**
     * Central dispatcher. Finetuned and RAG refs go through the saved model path, agent refs
     * through the version-aware agent path, and the listed provider types through the connection
     * path with its permission check. A null type makes the enum switch throw
     * NullPointerException.
     */
    public EnrichedLLMStructuredRef getEnrichedLLMRef(String llmId, AuthCtx authCtx, String projectKey) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);

        switch (llmRef.type) {
            case SAVED_MODEL_FINETUNED_OPENAI, SAVED_MODEL_FINETUNED_AZURE_OPENAI, SAVED_MODEL_FINETUNED_BEDROCK,
                    SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER, RETRIEVAL_AUGMENTED:
                return getEnrichedLLMRefFromSM(authCtx, projectKey, llmRef);
            case SAVED_MODEL_AGENT:
                return getEnrichedLLMRefFromAgentSM(authCtx, projectKey, llmRef);
            case ANTHROPIC, AZURE_OPENAI_DEPLOYMENT, AZURE_OPENAI_MODEL, AZURE_AI_FOUNDRY_DEPLOYMENT, BEDROCK, COHERE, HUGGINGFACE_TRANSFORMER_LOCAL, OPENAI,
                 NVIDIA_NIM, MISTRALAI, VERTEX, DATABRICKS, SNOWFLAKE_CORTEX, CUSTOM, SAGEMAKER_GENERICLLM, AZURE_LLM:
                return getEnrichedLLMRefFromConnection(authCtx, llmRef);
            case SAVED_MODEL_FINETUNED_VERTEX:
                // Vertex fine-tunes are refused outright with IllegalArgumentException.
                throw new IllegalArgumentException("Not implemented");
        }
        // Reached by any LLMType constant the switch does not list, since a switch statement need
        // not cover every constant.
        throw new IllegalArgumentException("Unreachable");
    }

    /**
     * Used only by the image-support fallback when a tools-using agent's base LLM cannot be
     * enriched.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm-ref-enricher");
}
