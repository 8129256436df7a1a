/*
 * Creates, duplicates, versions and saves retrieval-augmented LLM saved models on top of the
 * shared GenAI saved-model base class. Every write path calls checkRAGModelValidity, which rejects
 * settings whose underlying LLM id decodes to another retrieval-augmented LLM. Creation looks up
 * the knowledge bank first, places the model in the bank's flow zone and derives retrieval
 * defaults from the bank. Saving rebuilds the active version's tags from the stored model.
 */
package com.daltetra.dip.savedmodels;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef.LLMType;
import com.daltetra.dip.llm.retrieval.RAGLLMSettings;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.dao.SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM;

@Service
public class SavedModelsRetrievalAugmentedLlmService extends AbstractGenAISavedModelService {

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private FlowZonesService flowZonesService;

    static DKULogger logger = DKULogger.getLogger("dku.llm.rag.service");

    private static final String TYPE = "Retrieval Augmented LLM";

    /**
     * After the type check, only the incoming version's settings are validated, not the versions
     * already on sm.
     */
    public FullModelId createVersion(AuthCtx authCtx, SavedModel sm, String versionId, SavedModel.SavedModelInlineVersion smiv) throws Exception {
        if (sm.savedModelType != RETRIEVAL_AUGMENTED_LLM)
            throw new IllegalArgumentException("Saved model " + sm.id + " is not a Retrieval Augmented LLM");
        checkRAGModelValidity(smiv.ragllmSettings);
        return super.createVersion(authCtx, sm, versionId, smiv, TYPE);
    }

    public SavedModel duplicateRetrievalAugmentedLlm_NT(
        AuthCtx authCtx,
        String projectKey,
        String savedModelId,
        String newName,
        String zoneId
    ) throws Exception {
        final SavedModel source;
        try (Transaction ignored = transactionService.beginRead()) {
            source = savedModelsDAO.getMandatory(projectKey, savedModelId);
            // The type check runs inside the read transaction, so a wrong type fails before the
            // transaction closes and before anything is copied.
            if (source.savedModelType != RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("Saved model is not a Retrieval Augmented LLM: " + savedModelId);
            }
        }
        // The whole source is validated, so a source that already holds a version pointing at
        // another RAG LLM cannot be duplicated.
        checkRAGModelValidity(source);
        final SavedModel copy = JSON.deepCopy(source);
        initializeCopiedRetrievalAugmentedLLM(authCtx, copy, projectKey, newName);
        saveDuplicatedModel_NT(authCtx, projectKey, source.id, zoneId, copy, TYPE);
        return copy;
    }

    private void initializeCopiedRetrievalAugmentedLLM(AuthCtx authCtx, SavedModel copy, String projectKey, String newName) throws Exception {
        reinitializeCopiedSavedModel(authCtx, copy, projectKey, newName);

        // Each copied version's logging selection is reset to inherited, so the copy does not keep
        // the source's explicit selection.
        for (SavedModel.SavedModelInlineVersion version : copy.inlineVersions) {
            version.ragllmSettings.interactionLoggingSelection = SavedModel.LLMInteractionLoggingSelection.inherited();
        }

        createGenAISavedModelFolder(authCtx, copy);
    }

    public SavedModel createRetrievalAugmentedLlmAndVersion_NT(AuthCtx authCtx, String
                                                                projectKey, String name, String knowledgeBankRef, String llmId) throws Exception {
        // knowledgeBankRef is resolved relative to projectKey. A missing bank throws before any
        // saved model is built, and the new model is placed in the bank's zone.
        final AnyLoc rkSmartLoc = AnyLoc.resolveSmart(projectKey, knowledgeBankRef);
        final RetrievableKnowledge rk;
        final String zoneId;
        try (final Transaction ignored = transactionService.beginRead()) {
            rk = retrievableKnowledgeDAO.getOrNull(rkSmartLoc);
            if (rk == null) throw new IllegalArgumentException(String.format("The requested RetrievableKnowledge %s doesn't exist", knowledgeBankRef));
            zoneId = flowZonesService.retrieveZone(projectKey, rk);
        }

        SavedModel sm = initialiseSavedModelNoVersion(authCtx, projectKey, name, RETRIEVAL_AUGMENTED_LLM);
        SavedModel.SavedModelInlineVersion smiv = addFirstVersion(authCtx, sm);
        smiv.ragllmSettings.kbRef = knowledgeBankRef;
        smiv.ragllmSettings.llmId = llmId;

        // A non-empty multimodal column on the bank selects MULTIMODAL retrieval over
        // DKU_MULTIMODAL_CONTENT; a null or empty column selects EMBEDDING over
        // DKU_TEXT_EMBEDDING_COLUMN.
        smiv.ragllmSettings.retrievalSource = StringUtils.isNotEmpty(rk.multimodalColumn) ? RAGLLMSettings.RetrievalSource.MULTIMODAL : RAGLLMSettings.RetrievalSource.EMBEDDING;
        smiv.ragllmSettings.retrievalColumns = StringUtils.isNotEmpty(rk.multimodalColumn) ? List.of("DKU_MULTIMODAL_CONTENT") : List.of("DKU_TEXT_EMBEDDING_COLUMN");
        smiv.ragllmSettings.searchInputStrategySettings = new RAGLLMSettings.SearchInputStrategySettings();
        // Vector store types without a connection retrieve 5 documents and keep 3 after reranking;
        // other types keep the defaults from addFirstVersion.
        if (!rk.vectorStoreType.hasConnection) {
            smiv.ragllmSettings.maxDocuments = 5;
            smiv.ragllmSettings.reranking.maxDocuments = 3;
        }

        // The caller-supplied llmId is validated here, before anything is persisted.
        checkRAGModelValidity(smiv.ragllmSettings);

        saveNewModel_NT(authCtx, projectKey, name, zoneId, sm, TYPE);
        return sm;
    }

    /**
     * Only the active version's tags are rebuilt: versionTag is the stored active version's tag
     * incremented with the caller's identifier, and creationTag is copied from it. All versions
     * are validated before the stored model is loaded.
     */
    public SavedModel save(AuthCtx authCtx, SavedModel sm) throws Exception {
        checkRAGModelValidity(sm);

        SavedModel preExisting = savedModelsCRUDService.getMandatory(sm.projectKey, sm.id);

        // Retrieve tags from pre-existing version
        SavedModelInlineVersion preExistingActiveInlineVersion = preExisting.getActiveSaveModelInlineVersion();

        // Updates tags of current version with pre-existing tags
        SavedModelInlineVersion currentActiveInlineVersion = sm.getActiveSaveModelInlineVersion();
        currentActiveInlineVersion.versionTag = VersionTag.increment(preExistingActiveInlineVersion.versionTag, authCtx.getIdentifier());
        currentActiveInlineVersion.creationTag = JSON.deepCopy(preExistingActiveInlineVersion.creationTag);
        return savedModelsCRUDService.save(sm, false, false);
    }

    private void checkRAGModelValidity(SavedModel sm) {
        for (SavedModel.SavedModelInlineVersion smiv : sm.inlineVersions) {
            checkRAGModelValidity(smiv.ragllmSettings);
        }
    }

    /**
     * Reads every saved model in the project through listUnsafe, with no transaction opened here,
     * and keeps the RAG models whose active version's kbRef equals kbRef exactly. A RAG model
     * whose active version cannot be found makes the whole call throw.
     */
    public List<SavedModel> listRetrievalAugmentedLLMFromKbRef(String projectKey, String kbRef) throws Exception {
        List<SavedModel> savedModelList = savedModelsDAO.listUnsafe(projectKey);
        return savedModelList.stream().filter(sm -> {
            if (sm.savedModelType != RETRIEVAL_AUGMENTED_LLM) {
                return false;
            }
            SavedModel.SavedModelInlineVersion smiv = (SavedModel.SavedModelInlineVersion) sm.getVersion(sm.activeVersion)
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Couldn't find active version in saved model %s", sm.id)));
            return kbRef.equals(smiv.ragllmSettings.kbRef);
        }).toList();
    }

    private void checkRAGModelValidity(RAGLLMSettings settings) {
        // A blank llmId passes. Otherwise the id is decoded, and a RETRIEVAL_AUGMENTED type is
        // rejected, which stops one RAG model from being built on top of another.
        if (!StringUtils.isBlank(settings.llmId) && Objects.equals(LLMStructuredRef.decodeId(settings.llmId).type, LLMType.RETRIEVAL_AUGMENTED)) {
            throw new IllegalArgumentException(String.format("Double RAG is not supported, please chose another underlying model instead of: %s", settings.llmId));
        }
    }

}
