/*
 * Shared base for recipe runners that build a knowledge bank's vector store in versioned folders.
 * init captures the job's auth context, which checkKnowledgeBanksAllowed later passes to the
 * pgvector check. shouldClearKnowledgeBank compares the current settings with the kb.json and
 * recipe_settings.json saved in the current version folder, and falls back to a rule based only on
 * the update method when those files are missing or empty. copyPreviousVersionFolder can seed a
 * new version folder from the current one, and updateKBVersionOnDisk records a version as current.
 * Methods that read recipe need it set first.
 */
package com.daltetra.dip.recipes.nlp.common;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.VectorStoreConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeUtils;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class EmbeddingRecipeRunnerBase implements InitializableAbortableRecipeRunner, RecipeRunner,
        FlowRunnable, RecipeRunnerWithPayload, FinalCommitable {

    @Autowired
    protected RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    protected ConnectionsDAO connectionsDAO;

    @Autowired
    protected JobAuthCtxService authCtxService;

    @Autowired
    protected APITicketService ticketService;
    /**
     * Set outside this class; recipe supplies the project key for the pgvector check and the
     * remote connection lookup.
     */
    protected JobActivity activity;
    protected FlowRecipe recipe;

    /**
     * Knowledge bank being built; the helper methods below take their own rk argument instead of
     * reading this field.
     */
    protected RetrievableKnowledge rk;
    protected AuthCtx authCtx;

    /**
     * Must run before checkKnowledgeBanksAllowed meets a PostgreSQL connection, since that check
     * passes authCtx on.
     */
    @Override
    public void init() throws Exception {
        authCtx = authCtxService.getAuthCtx();
    }

    public abstract EmbeddingRecipePayloadBaseParams getRecipeBaseDesc();

    public abstract EmbeddingRecipePayloadBaseParams parseRecipePayload(String payload);

    /**
     * Names of files that copyPreviousVersionFolder leaves out when seeding a new version folder.
     */
    protected abstract List<String> getIgnoredVersionFiles();

    /**
     * Only store types with a connection are checked. A connection passes only if it is a vector
     * store connection with allowKnowledgeBanks set, and any other connection type throws. A
     * PostgreSQL connection also has its pgvector extension checked for the recipe's project.
     */
    protected void checkKnowledgeBanksAllowed(RetrievableKnowledge retrievableKnowledge) throws Exception {
        if (retrievableKnowledge.vectorStoreType.hasConnection) {
            DSSConnection connection = connectionsDAO.getMandatoryConnection(null, retrievableKnowledge.connection);
            boolean allowed = false;
            if (connection instanceof VectorStoreConnection) {
                allowed = connection.allowKnowledgeBanks;
            }
            if (!allowed) {
                throw new DKUSecurityException("This connection cannot be used with knowledge banks.");
            }
            if (connection instanceof PostgreSQLConnection) {
                ((PostgreSQLConnection) connection).checkPgvectorExtensionAvailable(authCtx, recipe.getProjectKey());
            }

        }
    }

    /**
     * Writes version_info.json, holding the build timestamp, into the version folder. It then
     * writes versions.json in the bank's data folder, pointing currentVersion at newVersion. The
     * order means that if the first write throws, versions.json still names the earlier version.
     */
    protected void updateKBVersionOnDisk(RetrievableKnowledge rk, File rkFolder, String newVersion) throws IOException {
        // Update Version info
        RetrievableKnowledge.RetrievableKnowledgeVersionInfo versionInfo = new RetrievableKnowledge.RetrievableKnowledgeVersionInfo();
        versionInfo.buildAt = System.currentTimeMillis();
        FileUtils.writeStringToFile(DKUApp.getFile(rkFolder, "version_info.json"), JSON.json(versionInfo), StandardCharsets.UTF_8);

        // Update Current Version in versions.json
        RetrievableKnowledge.RetrievableKnowledgeVersions retrievableKnowledgeVersions = new RetrievableKnowledge.RetrievableKnowledgeVersions();
        retrievableKnowledgeVersions.currentVersion = newVersion;
        File dataFolder = RetrievableKnowledgeUtils.getDataFolder(rk.projectKey, rk.id);
        File versionsFile = DKUApp.getFile(dataFolder, "versions.json");
        // The file is rewritten from a new object, not merged with what it held.
        JSON.prettyToFile(retrievableKnowledgeVersions, versionsFile);
    }

    /**
     * Returns true when the vector store must be emptied before this run. The current version
     * folder is found through the recorded current version. If that cannot be read, or if kb.json
     * or recipe_settings.json is missing or empty, the decision falls back to the update method
     * alone. Only when both files have content does the subclass compare the previous and current
     * settings.
     */
    protected boolean shouldClearKnowledgeBank(RetrievableKnowledge rk) throws IOException {
        boolean shouldClearKB = false;
        EmbeddingRecipePayloadBaseParams currentDesc = this.getRecipeBaseDesc();


        File previousVersionFolder;
        try {
            String previousVersion = RetrievableKnowledgeUtils.getCurrentVersionUnsafe(rk);
            previousVersionFolder = RetrievableKnowledgeUtils.getVersionFolder(rk, previousVersion);
        } catch (IOException e) {
            logger.info("Could not read previous KB folder", e);
            return shouldClearKnowledgeBankIfPreviousVersionNotComplete(currentDesc.getVectorStoreUpdateMethod());
        }

        File previousKbFile = DKUApp.getFile(previousVersionFolder, "kb.json");
        File previousRecipeSettingsFile = DKUApp.getFile(previousVersionFolder, "recipe_settings.json");
        if (!previousKbFile.exists() || !previousRecipeSettingsFile.exists()) {
            // Both branches fall back in the same way; they differ only in whether a warning is
            // logged.
            if (previousVersionFolder.equals(RetrievableKnowledgeUtils.getDataFolder(rk.projectKey, rk.id))) {
                // No previous version, just write the current ones
                shouldClearKB = shouldClearKnowledgeBankIfPreviousVersionNotComplete(currentDesc.getVectorStoreUpdateMethod());
            } else {
                // There should be kb.json and recipe_settings.json files, but they are missing
                logger.warn(String.format("Previous KB folder exists, but does not contain kb.json and recipe_settings.json files: %s", previousVersionFolder.getAbsolutePath()));
                shouldClearKB = shouldClearKnowledgeBankIfPreviousVersionNotComplete(currentDesc.getVectorStoreUpdateMethod());
            }
        } else {
            String previousKbContent = DKUFileUtils.readFileToStringUTF8(previousKbFile);
            String previousRecipeSettingsContent = DKUFileUtils.readFileToStringUTF8(previousRecipeSettingsFile);
            // An empty file is treated as a write that did not finish, the same as a missing one.
            if (StringUtils.isEmpty(previousKbContent) || StringUtils.isEmpty(previousRecipeSettingsContent)) {
                logger.warn(String.format("Previous KB files have not been written correctly: %s", previousVersionFolder.getAbsolutePath()));
                shouldClearKB = shouldClearKnowledgeBankIfPreviousVersionNotComplete(currentDesc.getVectorStoreUpdateMethod());
            } else {
                RetrievableKnowledge previousRk = JSON.parse(previousKbContent, RetrievableKnowledge.class);
                // The saved settings are parsed by the subclass, so the saved format must stay
                // readable by parseRecipePayload.
                EmbeddingRecipePayloadBaseParams previousDesc = parseRecipePayload(previousRecipeSettingsContent);
                shouldClearKB = shouldClearKnowledgeBankAfterSettingsChange(rk, previousRk, currentDesc, previousDesc, previousVersionFolder);
            }
        }
        return shouldClearKB;
    }

    /**
     * Reads a boolean install parameter that defaults to false, and logs only when it is on.
     */
    protected boolean shouldLoadDatasetWithPandasInference() {
        boolean inferWithPandas = DKUApp.getParams().getBoolParam("dku.llm.rag.DatasetLoader.inferWithPandas", false);
        if (inferWithPandas) {
            logger.info("Loading dataset with pandas inference.");
        }
        return inferWithPandas;
    }

    /**
     * Example: OVERWRITE, SMART_OVERWRITE and SMART_APPEND have canDelete true, so the result is
     * true. APPEND returns false and keeps the existing records.
     */
    protected boolean shouldClearKnowledgeBankIfPreviousVersionNotComplete(EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod vectorStoreUpdateMethod) {
        if (vectorStoreUpdateMethod.canDelete) {
            // The KB is cleared so that a new record manager gets created
            logger.info("Update vector store method can delete records: need to clear the KB to create a new record manager");
            return true;
        } else {
            // Append mode: the KB clear is skipped
            logger.info("No KB version files could be retrieved but skipping KB clear (Append mode)");
            return false;

        }
    }

    protected abstract boolean shouldClearKnowledgeBankAfterSettingsChange(RetrievableKnowledge rk, RetrievableKnowledge previousRk, EmbeddingRecipePayloadBaseParams currentDesc, EmbeddingRecipePayloadBaseParams previousDesc, File previousVersionFolder);

    /**
     * Seeds rkFolder with the files of the current version, skipping the ignored names. If that
     * version cannot be resolved, nothing is copied and no error is raised. If it resolves to
     * rkFolder itself, the method throws instead, since a folder cannot be copied onto itself.
     */
    protected void copyPreviousVersionFolder(RetrievableKnowledge rk, File rkFolder) throws IOException {
        File previousVersionFolder;
        try {
            String previousVersion = RetrievableKnowledgeUtils.getCurrentVersionUnsafe(rk);
            previousVersionFolder = RetrievableKnowledgeUtils.getVersionFolder(rk, previousVersion);
        } catch (IOException e) {
            logger.info("Could not read previous KB folder, so can't copy it", e);
            return;
        }

        if (previousVersionFolder.equals(rkFolder)) {
            throw new IllegalArgumentException(String.format("Cannot copy files to the same folder %s", rkFolder.getAbsolutePath()));
        } else {
            // Copy files from previous KB version folder to new version folder
            logger.info(String.format("Copying previous knowledge bank version folder: %s to new version folder: %s", previousVersionFolder, rkFolder));
            // The filter calls getIgnoredVersionFiles for each file it is given and matches on the
            // bare file name, not its path.
            DKUFileUtils.copyDirectory(
                    previousVersionFolder, rkFolder,
                    EnumSet.noneOf(DKUFileUtils.CopyDirectoryFlags.class),
                    // Skip the files listed as ignored version files
                    (FileFilter) file -> !getIgnoredVersionFiles().contains(file.getName())
            );
        }
    }

    /**
     * Inner runner that notifyBeforeAborting forwards to; null means there is nothing to notify.
     */
    protected InitializableAbortableRecipeRunner abortableRunner = null;

    @Override
    public void notifyBeforeAborting() {
        if (abortableRunner != null) {
            abortableRunner.notifyBeforeAborting();
        }
    }

    @Override
    public void finalCommit() throws Exception {
    }

    /**
     * Sends both the declared and the effective metadata column schemas of rk to the local
     * backend, authenticated with the secret of a ticket from the ticket service. Only after that
     * call does it save rk through the DAO, so if the call throws, rk is not saved. The client is
     * closed by try-with-resources either way.
     */
    protected void updateMetadataColsSchema(RetrievableKnowledge rk) throws IOException {
        String secret = ticketService.getSingleTicket().getSecret();
        try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret);) {
            logger.info("Updating metadata columns schema on knowledge bank " + rk.getFullId());
            tClient.postFormToJSON("/dip/api/tintercom/knowledge-bank/set-metadata-columns-schema",
                    Void.class,
                    "knowledgeBankFullId", rk.getFullId(),
                    "metadataColumnsSchema", JSON.json(rk.metadataColumnsSchema),
                    "effectiveMetadataColumnsSchema", JSON.json(rk.effectiveMetadataColumnsSchema));

            retrievableKnowledgeDAO.save(rk);

        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.rag_embedding_base");

    /**
     * Returns empty for a null or empty connection name. Otherwise it wraps the connection
     * location looked up for the recipe's project, and any lookup error propagates.
     */
    protected Optional<CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo> getRemoteVectorStoreConnectionInfo(
        AuthCtx authCtx,
        String connectionName) throws SQLException, IOException, DKUSecurityException {
        if (Strings.isNullOrEmpty(connectionName)) {
            return Optional.empty();
        }

        // The single write transaction is stashed while the connection info is fetched
        SingleWriteTransactionTransactionService transactionService = SpringUtils.getBean(
            SingleWriteTransactionTransactionService.class);
        // The unstash sits in finally, so the single write transaction is restored even when the
        // lookup throws.
        transactionService.stashTheSingleTransaction();
        try {
            return Optional.of(
                new CodeBasedRecipeDatasetInfoHelper().getConnectionInfoUnsafe_NT(authCtx, connectionName, recipe.getProjectKey()));
        } finally {
            transactionService.unstashTheSingleTransaction();
        }
    }
}
