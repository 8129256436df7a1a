/*
 * Creates a knowledge bank in a fixed sequence: it picks a code environment, normalizes and
 * validates the settings against the vector store type, checks the required column mappings, and
 * saves the record in its own committed write transaction. It then runs the caller's external
 * index callback. If the callback throws, the saved record is deleted in a fresh transaction and
 * the original exception is rethrown. Only after the callback succeeds is the knowledge bank
 * attached to a zone, the flow graph cache invalidated and a version snapshot saved.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.llm.retrieval.KnowledgeBankManagementService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetCreatedKnowledgeBankCreationSupport {

    /**
     * Used only to warn when deleting a knowledge bank after a failed index creation itself fails.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.rag.controller");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private RetrievableKnowledgeCRUDService retrievableKnowledgeService;

    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;

    @Autowired
    private KnowledgeBankManagementService knowledgeBankManagementService;

    @Autowired
    private FlowZonesService flowZonesService;

    @Autowired
    private FlowGraphService flowGraphService;

    /**
     * Validation errors are thrown before anything is saved, so they leave nothing to undo. The
     * callback runs only after the save has committed. The returned object is the one produced by
     * save, not the argument passed in.
     */
    public RetrievableKnowledge create(HttpServletRequest request,
                                       AuthCtx authCtx,
                                       RetrievableKnowledge knowledgeBank,
                                       @Nullable String zoneId,
                                       ExternalIndexCreator externalIndexCreator) throws Exception {
        applyDefaultCodeEnvSelection(knowledgeBank);
        normalizeKnowledgeBankSettings(authCtx, knowledgeBank);
        finalizeSettingsWithoutSchemaRefresh(knowledgeBank);
        RetrievableKnowledge savedKnowledgeBank = persistNewKnowledgeBank(request, knowledgeBank);
        try {
            externalIndexCreator.create();
        } catch (Exception e) {
            // The rollback never throws: a failure there is logged and attached to e as
            // suppressed, so the caller still receives the original exception.
            rollbackNewKnowledgeBankPersistence(request, authCtx, savedKnowledgeBank, e);
            throw e;
        }
        // An exception thrown from this step propagates without deleting the saved knowledge bank,
        // because the rollback covers only the callback.
        finalizeNewKnowledgeBankCreation(request, authCtx, savedKnowledgeBank, zoneId);
        return savedKnowledgeBank;
    }

    /**
     * The default name is applied unless it equals the internal RAG environment name and that
     * environment is absent. A default equal to the RAG name with the environment installed is
     * applied. A default equal to the RAG name with no such environment leaves envSelection
     * unchanged. Any other name, including null, is applied without checking that it exists.
     */
    private void applyDefaultCodeEnvSelection(RetrievableKnowledge knowledgeBank) throws Exception {
        String defaultEnvName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.getDefaultRetrievableKnowledgeCodeEnv();
        if (!DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).equals(defaultEnvName) ||
            dssInternalCodeEnvsService.getCodeEnv_NT(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).isPresent()) {
            knowledgeBank.envSelection = CodeEnvSelection.explicitEnv(defaultEnvName);
        }
    }

    private void normalizeKnowledgeBankSettings(AuthCtx authCtx, RetrievableKnowledge knowledgeBank) throws Exception {
        // Managed banks never carry a column mapping. Unmanaged ones always get at least an empty
        // mapping, which the required-key check in finalizeSettingsWithoutSchemaRefresh
        // dereferences.
        if (knowledgeBank.managed) {
            knowledgeBank.columnMapping = null;
        } else if (knowledgeBank.columnMapping == null) {
            knowledgeBank.columnMapping = new RetrievableKnowledge.ColumnMapping();
        }

        // Checks run in order and only the first failure throws. For example, a managed bank whose
        // store type lacks managed support fails before its connection is checked.
        if (knowledgeBank.vectorStoreType == null) {
            return;
        } else if (knowledgeBank.managed && !knowledgeBank.vectorStoreType.supportsManagedKnowledgeBank) {
            throw new IllegalArgumentException(knowledgeBank.vectorStoreType + " is only supported for unmanaged external Knowledge Banks.");
        } else if (knowledgeBank.vectorStoreType.hasConnection && StringUtils.isBlank(knowledgeBank.connection)) {
            throw new IllegalArgumentException("Required field 'connection' is missing.");
        } else if (knowledgeBank.vectorStoreType.hasIndex && StringUtils.isBlank(knowledgeBank.indexName)) {
            throw new IllegalArgumentException("Required field 'indexName' is missing.");
        }

        // Reached only when a vector store type is set and every check above has passed.
        knowledgeBankManagementService.resolveRuntimeIndexSettings_NT(authCtx, knowledgeBank);
    }

    /**
     * The key check applies only to unmanaged banks with a store type. If keys "a" and "b" are
     * missing, the message is "Missing required mapping fields: a, b.". Metadata columns are
     * synced in every case, including for managed banks.
     */
    private static void finalizeSettingsWithoutSchemaRefresh(RetrievableKnowledge knowledgeBank) {
        if (knowledgeBank.vectorStoreType != null && !knowledgeBank.managed) {
            List<String> missingKeys = knowledgeBank.columnMapping.getMissingRequiredKeys(knowledgeBank.vectorStoreType.requiredColumnMappingKeys);
            if (!missingKeys.isEmpty()) {
                throw new IllegalArgumentException("Missing required mapping fields: " + String.join(", ", missingKeys) + ".");
            }
        }
        RetrievableKnowledge.syncMetadataColumnsWithMapping(knowledgeBank);
    }

    private RetrievableKnowledge persistNewKnowledgeBank(HttpServletRequest request, RetrievableKnowledge knowledgeBank) throws Exception {
        // The save is committed before this method returns, so the record already exists when the
        // external index callback runs.
        try (RWTransaction transaction = transactionService.beginWriteForUI(request)) {
            RetrievableKnowledge savedKnowledgeBank = retrievableKnowledgeService.save(knowledgeBank, false);
            transaction.commit("Saved knowledge bank %s (id: %s)".formatted(savedKnowledgeBank.getFullId(), savedKnowledgeBank.getId()));
            return savedKnowledgeBank;
        }
    }

    /**
     * The zone attachment uses its own transaction and happens only for a non-blank zoneId. The
     * graph cache is invalidated when the bank comes from a dataset or was attached to a zone. A
     * version snapshot is saved in all cases.
     */
    private void finalizeNewKnowledgeBankCreation(HttpServletRequest request,
                                                  AuthCtx authCtx,
                                                  RetrievableKnowledge savedKnowledgeBank,
                                                  @Nullable String zoneId) throws Exception {
        if (StringUtils.isNotBlank(zoneId)) {
            try (RWTransaction transaction = transactionService.beginWriteForUI(request)) {
                flowZonesService.attachObjectToZone(zoneId, savedKnowledgeBank.projectKey, savedKnowledgeBank, false);
                transaction.commit("Attached knowledge bank %s (id: %s) to zone %s".formatted(savedKnowledgeBank.getFullId(), savedKnowledgeBank.getId(), zoneId));
            }
        }
        if (savedKnowledgeBank.isCreatedFromDataset() || StringUtils.isNotBlank(zoneId)) {
            flowGraphService.invalidateCache(savedKnowledgeBank.projectKey);
        }
        knowledgeBankManagementService.saveNewVersionSnapshot(authCtx, savedKnowledgeBank);
    }

    private void rollbackNewKnowledgeBankPersistence(HttpServletRequest request,
                                                     AuthCtx authCtx,
                                                     RetrievableKnowledge savedKnowledgeBank,
                                                     Exception originalException) {
        try (RWTransaction transaction = transactionService.beginWriteForUI(request)) {
            // Deletes the knowledge bank by project key and id, passing an empty set as the last
            // argument.
            retrievableKnowledgeService.delete(authCtx, savedKnowledgeBank.projectKey, savedKnowledgeBank.id, Set.of());
            transaction.commit("Rolled back knowledge bank %s (id: %s) after external index creation failure".formatted(savedKnowledgeBank.getFullId(), savedKnowledgeBank.getId()));
        } catch (Exception rollbackException) {
            logger.warnV(rollbackException, "Failed to roll back knowledge bank %s after external index creation failure", savedKnowledgeBank.getFullId());
            originalException.addSuppressed(rollbackException);
        }
    }

    /**
     * Work supplied by the caller of create. Any exception it throws causes the just-saved
     * knowledge bank to be deleted before the exception is rethrown.
     */
    @FunctionalInterface
    public interface ExternalIndexCreator {
        void create() throws Exception;
    }
}
