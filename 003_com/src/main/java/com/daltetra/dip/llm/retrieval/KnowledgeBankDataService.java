/*
 * Clears, deletes and versions the stored data of knowledge banks. canClearData decides whether a
 * bank may be cleared, and clear_NT uses that answer. clear_NT resolves the current version and
 * clears the vector store in a local Python kernel against that version's folder. On success it
 * drops cached kernels from both kernel pools. delete runs clear_NT and then removes the bank's
 * folder. createNewVersion_NT builds a version folder from a tar.gz stream in a temporary sandbox,
 * moves it into place, and then writes versions.json so that it points at the new version.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryToolServerPool;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.TarArchiveUtils;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KnowledgeBankDataService {

    @Autowired private KnowledgeBankManagementService kbMgmtService;
    @Autowired private RAGKernelPool ragKernelPool;
    @Autowired private VectorStoreQueryToolServerPool vectorStoreQueryToolServerPool;
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

    /**
     * The filter rejects archive entries with these three names. Because of this, kb.json and
     * version_info.json always come from what createNewVersion_NT writes afterwards, and
     * recipe_settings.json is never extracted.
     */
    private static final FilenameFilter KB_FILENAME_FILTER = (dir, name) -> !Set.of("kb.json", "recipe_settings.json", "version_info.json").contains(name);

    /**
     * The same key is read at instance level and from the connection's properties; the connection
     * value overrides the instance value, which defaults to false.
     */
    private static final String EXTERNAL_KNOWLEDGE_BANKS_ALLOW_CLEAR = "dku.connection.externalKnowledgeBanks.allowClear";
    private static final Logger logger = Logger.getLogger("dku.knowledgebank.data");

    /**
     * A null bank, or an unmanaged bank without a connection, cannot be cleared, and a managed
     * bank always can. For example, if the instance parameter is true but the connection property
     * is false, the result is false.
     */
    public boolean canClearData(AuthCtx authCtx, RetrievableKnowledge kb) {
        if (kb == null) {
            return false;
        }
        if (kb.managed) {
            return true;
        } else {
            if (Strings.isNullOrEmpty(kb.connection)) {
                return false;
            }

            boolean allowed = ApplicationConfigurator.getParams().getBoolParam(EXTERNAL_KNOWLEDGE_BANKS_ALLOW_CLEAR, false);
            try {
                DSSConnection conn = ConnectionsDAO.get().getConnection(authCtx, kb.connection);
                if (conn != null) {
                    Params p = ConnectionUtils.getParamsFromProperties(conn.getDkuProperties(authCtx));
                    allowed = p.getBoolParam(EXTERNAL_KNOWLEDGE_BANKS_ALLOW_CLEAR, allowed);
                }
            } catch (Throwable ignored) { /* keep the instance-level value */ }

            if (allowed) {
                logger.warn("Clearing unmanaged knowledge bank " + kb.getFullId() + " on connection " + kb.connection);
            }
            return allowed;
        }
    }

    /**
     * A forbidden clear, a missing folder and a failed kernel clear are all reported as error
     * messages rather than thrown. A bank whose current version is "not-built" returns a success
     * message without touching any folder.
     */
    public InfoMessage.InfoMessages clear_NT(AuthCtx authCtx, RetrievableKnowledge kb, String projectKey) throws Exception {

        TransactionContext.assertNoAttachedTransaction();

        if (!canClearData(authCtx, kb)) {
            // The name falls back to "unknown" so that the message can be built even when kb is
            // null.
            String connectionName = (kb == null || Strings.isNullOrEmpty(kb.connection)) ? "unknown" : kb.connection;
            return new InfoMessage.InfoMessages()
                    .withError(KnowledgeBankCodes.ERROR_KNOWLEDGE_BANK_CLEAR_FAILED,
                    "Clearing external (i.e., non-managed) knowledge banks in connection " + connectionName + " is forbidden.");
        }

        // The bank is kept in a field of ClearResult because the lambda cannot reassign a captured
        // local. The lambda may replace it with the description read from the folder, and that
        // replaced bank is the one the kernel pools are cleared for below.
        ClearResult result = new ClearResult(kb);
        String version = kbMgmtService.getCurrentlyUsedVersion(kb);
        if ("not-built".equals(version)) {
            return new InfoMessage.InfoMessages().withSuccess(KnowledgeBankCodes.INFO_KNOWLEDGE_BANK_CLEAR_OK, "Knowledge Bank not built, nothing to clear");
        } else {
            // The callback receives the folder of the current version; problems inside it are
            // recorded in result rather than thrown.
            kbMgmtService.writeKnowledgeBankFolder(kb, version, folder -> {
                if (!folder.exists()) {
                    result.withError(KnowledgeBankCodes.ERROR_KNOWLEDGE_BANK_CLEAR_FAILED, "Knowledge Bank folder does not exist");
                    return;
                }

                // Prefer the KB description stored in the version folder
                File kbFile = DKUApp.getFile(folder, "kb.json");
                if (kbFile.exists()) {
                    result.kb = JSON.parseFile(kbFile, RetrievableKnowledge.class);
                    // Keep the ID and project key of the given knowledge bank
                    result.kb.id = kb.getId();
                    result.kb.projectKey = kb.getProjectKey();
                }

                InfoMessage.InfoMessages info = clearInPythonKernel(authCtx, projectKey, result.kb, folder);
                result.withMessages(info);
            });
        }

        // Cached kernels are dropped only when result reports success, so a failed clear leaves
        // the existing kernels in the pools.
        if (result.success) {
            ragKernelPool.clearKernels(result.kb);
            vectorStoreQueryToolServerPool.clearKernels(result.kb);
        }

        return new InfoMessage.InfoMessages().withMessages(result);
    }

    /**
     * The code env is chosen from the bank's selection for a Python recipe, and then a kernel
     * running the vector_store_clear_server module is started. One ClearCommand is sent and one
     * JSON reply is read. Exceptions thrown inside the try, including those from starting the
     * kernel, become error messages; only the code env selection above it can throw.
     */
    private static InfoMessage.InfoMessages clearInPythonKernel(AuthCtx authCtx, String projectKey, RetrievableKnowledge kb, File kbFolder) throws IOException {
        String envName = (new CodeEnvSelector()).selectForPythonRecipe(projectKey, kb.getCodeEnvSelection());
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        try (LocalSimplePythonKernel kernel = new LocalSimplePythonKernel(
                                            authCtx, projectKey,
                                            GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL,
                                            envName,
                                            "daltetra.llm.rag.vector_store_clear_server",
                                            false, false,
                                            null,
                                            false,
                "vector-store-clear")) {

            Map<String, String> extraEnv = new HashMap<>();
            // Connection details are passed only when the bank has a connection, as JSON in the
            // DKU_KB_CONNECTION_INFO environment variable.
            if (!Strings.isNullOrEmpty(kb.connection)) {
                extraEnv.put("DKU_KB_CONNECTION_INFO", JSON.json(new CodeBasedRecipeDatasetInfoHelper().getConnectionInfoUnsafe_NT(authCtx, kb.connection, projectKey)));
            }

            // The extra environment is set before start() so that the started process receives it.
            kernel.withExtraEnv(extraEnv);

            JavaBlockLink link = kernel.getLink();
            kernel.start();

            ClearCommand command = new ClearCommand();
            command.projectKey = projectKey;
            command.retrievableKnowledge = kb;
            command.folderPath = kbFolder.getAbsolutePath();

            link.sendRequest(command);
            JsonObject result = link.receiveJsonResponse(JsonObject.class);
            logger.info("Clearing result: " + result);
            // Only a reply whose "type" is "ERROR" counts as a failure; any other reply, including
            // one with no "type" field, is treated as success.
            if (result.has("type") && "ERROR".equals(result.get("type").getAsString())) {
                infoMessages.withError(KnowledgeBankCodes.ERROR_KNOWLEDGE_BANK_CLEAR_FAILED, "Knowledge Bank clear failed: " + JSON.json(result));
            } else {
                infoMessages.withSuccess(KnowledgeBankCodes.INFO_KNOWLEDGE_BANK_CLEAR_OK, "Knowledge Bank cleared successfully");
            }
        } catch (Exception e) {
            infoMessages.withError(KnowledgeBankCodes.ERROR_KNOWLEDGE_BANK_CLEAR_FAILED, "Knowledge Bank clear failed: " + e);
        }
        return infoMessages;
    }

    // Clear the data of a knowledge bank and delete its folder
    public InfoMessage.InfoMessages delete(AuthCtx authCtx, RetrievableKnowledge kb) throws Exception {
        // The folder is removed even when the clear was forbidden or failed. A failure to delete
        // it is only logged.
        InfoMessage.InfoMessages dataClearingResults = clear_NT(authCtx, kb, kb.projectKey);
        try {
            File kbFolder = ApplicationConfigurator.getFile("knowledge-banks", kb.projectKey, kb.id);
            if (kbFolder.isDirectory()) {
                DKUFileUtils.forceDelete(kbFolder);
            }
        } catch (Exception e) {
            logger.warn("Failed to clear knowledge bank: " + kb.getFullId(), e);
        }
        // The success code is stripped, so a clean delete returns no clear-OK message and only
        // errors or other messages remain.
        return dataClearingResults.withoutCode(KnowledgeBankCodes.INFO_KNOWLEDGE_BANK_CLEAR_OK);
    }

    // Create new Knowledge Bank version from a Tar.GZ archive
    public String createNewVersion_NT(RetrievableKnowledge rk, InputStream is) throws IOException {
        TransactionContext.assertNoAttachedTransaction();

        // The version name is the current time in milliseconds as a decimal string, and it also
        // names the temporary subfolder and the final version folder.
        String version = Long.toString(System.currentTimeMillis());

        // Write the new content into the right folder atomically
        File targetFolder = RetrievableKnowledgeUtils.getVersionFolder(rk, version);
        // Closing the AutoDelete removes the sandbox, including a partly extracted version folder
        // if any step throws. After a successful move, the version folder is no longer inside it.
        try (AutoDelete sandboxFolder = getTemporaryFolder(rk)) {
            File versionTmpFolder = DKUApp.getFile(sandboxFolder, version);

            try {
                DKUFileUtils.mkdirs(versionTmpFolder);
                TarArchiveUtils.extractTarGzInputStream(is, KB_FILENAME_FILTER, versionTmpFolder);
            } catch (IOException e) {
                throw new IOException(String.format("Cannot extract .tar.gz input stream for knowledge bank %s", rk.getFullId()), e);
            }

            // Write extra description in the version folder
            RetrievableKnowledge.RetrievableKnowledgeVersionInfo versionDesc = new RetrievableKnowledge.RetrievableKnowledgeVersionInfo();
            versionDesc.buildAt = System.currentTimeMillis();
            File infoFile = DKUApp.getFile(versionTmpFolder, "version_info.json");
            JSON.prettyToFile(versionDesc, infoFile);

            // Write the KB description
            File kbFile = DKUApp.getFile(versionTmpFolder, "kb.json");
            JSON.prettyToFile(rk, kbFile);

            // Do an atomic move to the right folder for this version
            DKUFileUtils.mkdirsParent(targetFolder);
            // ATOMIC_MOVE makes the finished folder appear in one step. If the file system cannot
            // move it atomically, Files.move throws AtomicMoveNotSupportedException instead of
            // copying.
            Files.move(versionTmpFolder.toPath(), targetFolder.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }

        // Create the file that holds all version infos
        RetrievableKnowledge.RetrievableKnowledgeVersions versionsDesc = new RetrievableKnowledge.RetrievableKnowledgeVersions();
        // versions.json is written only after the move, so the new version becomes current only
        // once its folder is complete. The file is rewritten holding just currentVersion.
        versionsDesc.currentVersion = version;

        File dataFolder = RetrievableKnowledgeUtils.getDataFolder(rk.projectKey, rk.id);
        File versionsFile = DKUApp.getFile(dataFolder, "versions.json");
        JSON.prettyToFile(versionsDesc, versionsFile);

        // Drop the knowledge bank from the never-built computables cache
        neverBuiltComputablesCacheService.remove(new TaggableObjectsService.TaggableObjectRef(rk));

        return version;
    }

    private static AutoDelete getTemporaryFolder(RetrievableKnowledge rk) throws IOException {
        // The bank id is followed by a random suffix, so concurrent version builds of the same
        // bank use different sandboxes.
        String folderName = String.format("%s-%s", rk.getId(), SecretKeyGenerator.generate(8));
        return DSSTempUtils.getTempFolder("knowledge-bank-version", folderName);
    }

    /**
     * Collects the messages of one clear together with the bank description that the kernel pools
     * are cleared for afterwards.
     */
    private static class ClearResult extends InfoMessage.InfoMessages {
        RetrievableKnowledge kb;
        public ClearResult(RetrievableKnowledge kb) {
            this.kb = kb;
        }
    }

    /**
     * The request sent to the Python clear server holds the project key, the bank description and
     * the absolute path of the version folder to clear.
     */
    private static class ClearCommand {
        public String projectKey;
        public RetrievableKnowledge retrievableKnowledge;
        public String folderPath;

    }
}
