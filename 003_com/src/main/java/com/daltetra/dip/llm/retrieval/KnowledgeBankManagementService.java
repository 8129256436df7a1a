/*
 * Manages the on-disk versions of knowledge banks: it writes new version snapshots, hands out the
 * current version to readers, and deletes outdated version folders and leftover files in the
 * background. Each knowledge bank has one lock for its versions.json pointer and one lock per
 * version folder. Readers first call getCurrentlyUsedVersion, which reads the pointer under the
 * bank's read lock and marks the version folder as recently used. They then read that folder under
 * its version read lock. The scheduled cleaner takes the bank write lock and only tries each
 * version's write lock, so folders being read or written are skipped rather than waited on.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedRWLock;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KnowledgeBankManagementService {
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;
    public static final String SINGLE_VERSION = "single-version";
    /**
     * Maps an absolute folder path to the millisecond time it was last handed out; entries protect
     * folders from deletion for the configured delay and are removed once their folder is deleted.
     */
    private final Map<String, Long> recentlyUsedFolderPaths = Collections.synchronizedMap(new HashMap<>());
    /**
     * Single background thread running the periodic clean; started by schedulePeriodicCleanup and
     * stopped by shutdownExecutor.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("KBVersionsCleaner").build() );

    private void markAsRecentlyUsed(File folder) {
        recentlyUsedFolderPaths.put(folder.getAbsolutePath(), System.currentTimeMillis());
    }

    /**
     * Bank-level lock guarding the current-version pointer; a reader holds it in read mode while
     * the cleaner holds it in write mode, so marking a folder as used and deleting it never
     * interleave.
     */
    private static String kbLockName(String projectKey, String knowledgeBankId) {
        return String.format("dku.knowledge-bank.%s-%s", projectKey, knowledgeBankId);
    }

    /**
     * Per-version lock name, formed by appending the version to the bank-level name; cleaning also
     * uses the pseudo-version "not-versioned" for files outside the versions folder.
     */
    private static String kbVersionLockName(String projectKey, String knowledgeBankId, String version) {
        return String.format("dku.knowledge-bank.%s-%s-%s", projectKey, knowledgeBankId, version);
    }

    /**
     * Get the current version of a knowledge bank.
     * This is used to get the version name, then call {@link KnowledgeBankManagementService#readKnowledgeBankFolder(RetrievableKnowledge, String, ExceptionUtils.ThrowingConsumer)} to access the knowledge bank content.
     * Failing to use this method properly can lead to concurrent exceptions (folder deleted or files updated during a read).
     * Always get the current version, then read the corresponding version folder atomically.
     * The version folder is marked as recently used, so that {@link KnowledgeBankManagementService#clean()} does not delete it right away.
     */
    public String getCurrentlyUsedVersion(RetrievableKnowledge kb) throws IOException {
        String lockName = kbLockName(kb.getProjectKey(), kb.getId());
        try (AutoCloseableLock lock = NamedRWLock.acquireRead(lockName)) {
            String currentVersion = RetrievableKnowledgeUtils.getCurrentVersionUnsafe(kb);
            // A bank that has never been built has no version folder to mark, so the sentinel is
            // returned without touching the recently-used map.
            if ("not-built".equals(currentVersion)) {
                return "not-built";
            }
            File kbFolder = RetrievableKnowledgeUtils.getVersionFolder(kb, currentVersion);
            // Marking happens while the bank read lock is still held, so a clean pass that starts
            // afterwards already sees the folder as recently used.
            markAsRecentlyUsed(kbFolder);
            return currentVersion;
        }
    }

    /**
     * Reads a versioned knowledge bank folder while holding its read lock (for writing, see {@link KnowledgeBankManagementService#writeKnowledgeBankFolder(RetrievableKnowledge, String, ExceptionUtils.ThrowingConsumer)}).
     * The {@link KnowledgeBankManagementService#clean()} method deletes a knowledge bank version only if it can acquire its write lock, meaning that:
     *  - holding the lock guarantees the folder does not get deleted while in use
     *  - we can read atomically and safely
     */
    public <E extends Exception> void readKnowledgeBankFolder(RetrievableKnowledge kb, String version, ExceptionUtils.ThrowingConsumer<File, E> consumer) throws E {
        // Only the version lock is taken here, not the bank lock, so a read can overlap a clean
        // pass and still block deletion of this folder.
        String lockName = kbVersionLockName(kb.getProjectKey(), kb.getId(), version);
        try (AutoCloseableLock lock = NamedRWLock.acquireRead(lockName)) {
            File folder = RetrievableKnowledgeUtils.getVersionFolder(kb, version);
            consumer.accept(folder);
        }
    }

    /**
     * Write counterpart of readKnowledgeBankFolder: the exclusive lock waits for all readers of
     * this version, and the cleaner's tryAcquireWrite fails while it is held, so the folder is not
     * deleted mid-write.
     */
    public <E extends Exception> void writeKnowledgeBankFolder(RetrievableKnowledge kb, String version, ExceptionUtils.ThrowingConsumer<File, E> consumer) throws E {
        String lockName = kbVersionLockName(kb.getProjectKey(), kb.getId(), version);
        try (AutoCloseableLock lock = NamedRWLock.acquireWrite(lockName)) {
            File folder = RetrievableKnowledgeUtils.getVersionFolder(kb, version);
            consumer.accept(folder);
        }
    }

    /**
     * Creates a new version folder, stores the bank definition with its runtime index settings
     * resolved, records the build time, and finally points versions.json at the new version.
     * versions.json is written last, after the snapshot files, and it is replaced with an object
     * holding only the new current version.
     */
    public void saveNewVersionSnapshot(AuthCtx authCtx, RetrievableKnowledge retrievableKnowledge) throws Exception {
        File dataFolder = RetrievableKnowledgeUtils.getDataFolder(retrievableKnowledge.projectKey, retrievableKnowledge.id);
        MLPaths.createIfNeededFolderAndRestrictPermissions(dataFolder);
        // The version name is the current time in milliseconds, which lets the cleaner compare
        // versions numerically; for example, version "1500" is older than current version "2000".
        String version = "" + System.currentTimeMillis();
        File versionFolder = DKUApp.getFile(dataFolder, "versions", version);
        MLPaths.createIfNeededFolderAndRestrictPermissions(versionFolder);
        // Resolution mutates the object in place, so the kb.json written next contains
        // resolvedCatalog, resolvedSchema and resolvedIndexName.
        resolveRuntimeIndexSettings_NT(authCtx, retrievableKnowledge);
        JSON.prettyToFile(retrievableKnowledge, new File(versionFolder, "kb.json"));
        RetrievableKnowledge.RetrievableKnowledgeVersionInfo versionInfo = new RetrievableKnowledge.RetrievableKnowledgeVersionInfo();
        versionInfo.buildAt = System.currentTimeMillis();
        JSON.prettyToFile(versionInfo, DKUApp.getFile(versionFolder,"version_info.json"));
        RetrievableKnowledge.RetrievableKnowledgeVersions versions = new RetrievableKnowledge.RetrievableKnowledgeVersions();
        versions.currentVersion = version;
        JSON.prettyToFile(versions, DKUApp.getFile(dataFolder, "versions.json"));
    }

    // Must be called without an attached transaction; opens a read transaction itself.
    public void resolveRuntimeIndexSettings_NT(AuthCtx authCtx, RetrievableKnowledge retrievableKnowledge) throws Exception {
        // This method fails fast if a transaction is already attached, instead of opening a nested
        // one.
        TransactionContext.assertNoAttachedTransaction();
        try (Transaction transaction = transactionService.beginRead()) {
            resolveRuntimeIndexSettings_T(authCtx, retrievableKnowledge);
        }
    }

    // Resolves the catalog, schema and index name of the knowledge bank, expanding variables from the connection (if any) and the project
    public void resolveRuntimeIndexSettings_T(AuthCtx authCtx, RetrievableKnowledge retrievableKnowledge) throws Exception {
        DSSConnection connection = null;
        final VariablesContext variablesContext;
        // A connection is only looked up when the store type uses one and a connection name is
        // set; otherwise only project variables are available for expansion.
        if (retrievableKnowledge.vectorStoreType != null && retrievableKnowledge.vectorStoreType.hasConnection && StringUtils.isNotBlank(retrievableKnowledge.connection)) {
            connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, retrievableKnowledge.connection);
            // Without a project key the connection and user variables are used alone; with one,
            // project variables are included too.
            variablesContext = StringUtils.isBlank(retrievableKnowledge.projectKey)
                    ? variablesService.getForConnectionAndUser(connection, authCtx)
                    : variablesService.getForConnectionAndProjectAndUser(connection, authCtx, retrievableKnowledge.projectKey);
        } else {
            variablesContext = variablesService.getForProject(retrievableKnowledge.projectKey);
        }
        // Exposes the bank id as a variable, so catalog, schema and index name templates can
        // reference it.
        variablesContext.add("knowledgeBankId", retrievableKnowledge.id);

        String resolvedCatalog = RetrievableKnowledge.resolveIdentifierPart(variablesContext, retrievableKnowledge.catalog);
        String resolvedSchema = RetrievableKnowledge.resolveIdentifierPart(variablesContext, retrievableKnowledge.schema);
        // The pattern matches only bind when the loaded connection has the expected class, so a
        // store type paired with another connection type keeps the values resolved above.
        if (retrievableKnowledge.vectorStoreType == RetrievableKnowledge.VectorStoreType.DATABRICKS_AI_SEARCH && connection instanceof DatabricksConnection databricksConnection) {
            // Blank catalog and schema default to the ones from the connection, so that the index name is correct.
            resolvedCatalog = defaultExpandedIdentifier(variablesContext, resolvedCatalog, databricksConnection.params == null ? null : databricksConnection.params.defaultCatalog);
            resolvedSchema = defaultExpandedIdentifier(variablesContext, resolvedSchema, databricksConnection.params == null ? null : databricksConnection.params.defaultSchema);
        } else if (retrievableKnowledge.vectorStoreType == RetrievableKnowledge.VectorStoreType.SNOWFLAKE_CORTEX_SEARCH && connection instanceof SnowflakeConnection snowflakeConnection) {
            // Blank catalog and schema default to the ones from the connection, so that the index name is correct.
            resolvedCatalog = defaultExpandedIdentifier(variablesContext, resolvedCatalog, snowflakeConnection.params == null ? null : snowflakeConnection.params.db);
            resolvedSchema = defaultExpandedIdentifier(variablesContext, resolvedSchema, snowflakeConnection.params == null ? null : snowflakeConnection.params.defaultSchema);
        } else if (retrievableKnowledge.vectorStoreType == RetrievableKnowledge.VectorStoreType.PGVECTOR && connection instanceof PostgreSQLConnection postgreSQLConnection) {
            // For pgvector only the schema is defaulted, from the connection naming rule's schema
            // name when both params and naming rule exist; the catalog is left as resolved above.
            PostgreSQLConnection.Params params = (PostgreSQLConnection.Params) postgreSQLConnection.getParams();
            resolvedSchema = defaultExpandedIdentifier(variablesContext, resolvedSchema, params != null && params.namingRule != null ? params.namingRule.schemaName : null);
            // Last fallback: a blank schema with no naming-rule schema becomes "public".
            resolvedSchema = StringUtils.defaultIfBlank(resolvedSchema, "public");
        }
        retrievableKnowledge.resolvedCatalog = resolvedCatalog;
        retrievableKnowledge.resolvedSchema = resolvedSchema;
        retrievableKnowledge.resolvedIndexName = RetrievableKnowledge.resolveIndexName(variablesContext, retrievableKnowledge, resolvedCatalog, resolvedSchema);
    }

    /**
     * Keeps a non-blank value as is; otherwise expands the connection default with the same
     * variables, so a default that contains variables is also resolved. A null default yields
     * whatever resolveIdentifierPart returns for null.
     */
    private static String defaultExpandedIdentifier(VariablesContext variablesContext, String value, String defaultValue) {
        return StringUtils.defaultIfBlank(value, RetrievableKnowledge.resolveIdentifierPart(variablesContext, defaultValue));
    }

    @PostConstruct
    public void schedulePeriodicCleanup() throws IOException {
        // Default period is 2 minutes; the first run also waits one full period, and fixed delay
        // means the next run starts one period after the previous run ends.
        int cleanupPeriod = DKUApp.getParams().getIntParam("dku.llm.retrieval.outdated.cleanupPeriodInMinutes", 2);
        logger.infoV("Scheduling periodic cleanup of outdated knowledge banks every %d minutes, starting in %d minutes", cleanupPeriod, cleanupPeriod);
        executor.scheduleWithFixedDelay(this::clean, cleanupPeriod, cleanupPeriod, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void shutdownExecutor() {
        // Interrupts a clean pass that may be running and cancels the pending runs.
        executor.shutdownNow();
    }

    /**
     * Walks knowledge-banks/<project>/<bank> and cleans each bank; a missing base folder or an
     * unlistable directory simply ends the pass.
     */
    @VisibleForTesting
    void clean() {
        File baseFolder = DKUApp.getFile("knowledge-banks");
        if (!baseFolder.exists() || !baseFolder.isDirectory()) return;

        File[] projectFolders = baseFolder.listFiles(File::isDirectory);
        if (projectFolders == null) return;

        // Failures are logged per project so one bad project does not stop the others or escape to
        // the scheduled task.
        for (File projectFolder : projectFolders) {
            try {
                cleanProject(projectFolder);
            } catch (Exception e) {
                logger.error(String.format("Cannot clean outdated knowledge banks for project: %s", projectFolder.getAbsolutePath()), e);
            }
        }
    }

    /**
     * The project key is the folder name; each bank is cleaned under its bank write lock, waiting
     * for readers currently resolving the current version.
     */
    private void cleanProject(File projectFolder) {
        String projectKey = projectFolder.getName();
        File[] kbFolders = projectFolder.listFiles(File::isDirectory);
        if (kbFolders == null) return;

        for (File kbFolder : kbFolders) {
            String lockName = kbLockName(projectKey, kbFolder.getName());
            // Any exception for one bank, including a non-numeric current version, is logged and
            // the loop moves on to the next bank.
            try (AutoCloseableLock lock = NamedRWLock.acquireWrite(lockName)) {
                cleanKnowledgeBank(projectKey, kbFolder);
            } catch (Exception e) {
                logger.error(String.format("Cannot clean outdated knowledge bank versions: %s", kbFolder.getAbsolutePath()), e);
            }
        }
    }

    /**
     * Deletes leftover files outside the versions folder and version folders older than the
     * current one. It needs a versions folder and a parseable versions.json with a non-blank
     * current version; otherwise the bank is left untouched.
     */
    private void cleanKnowledgeBank(String projectKey, File kbFolder) {
        File versionsFolder = DKUApp.getFile(kbFolder, "versions");
        if (!versionsFolder.exists() || !versionsFolder.isDirectory()) return;

        File versionsFile = DKUApp.getFile(kbFolder, "versions.json");
        if (!versionsFile.exists()) return;

        RetrievableKnowledge.RetrievableKnowledgeVersions metadata;
        try {
            metadata = JSON.parseFile(versionsFile, RetrievableKnowledge.RetrievableKnowledgeVersions.class);
        } catch (IOException e) {
            logger.warn(String.format("Cannot parse JSON file %s", versionsFile.getAbsolutePath()), e);
            return;
        }

        if (StringUtils.isBlank(metadata.currentVersion)) {
            logger.warn(String.format("Versions file has no current version: %s", versionsFile.getAbsolutePath()));
            return;
        }

        String knowledgeBankId = kbFolder.getName();

        // clean not versioned files
        String lockName = kbVersionLockName(projectKey, knowledgeBankId, "not-versioned");
        // tryAcquireWrite does not wait: if the not-versioned lock is held, cleaning of loose
        // files is skipped until a later pass.
        try (NamedRWLock.WriteLockHandle lock = NamedRWLock.tryAcquireWrite(lockName)) {
            if (lock.isAcquired()) {
                cleanNotVersionedFiles(kbFolder);
            }
        }

        // A single-version bank keeps all its version folders; only loose files are cleaned.
        if (Objects.equals(SINGLE_VERSION, metadata.currentVersion)) {
            return;
        }


        // The current version is expected to be a millisecond timestamp; a non-numeric value
        // throws here and is logged by cleanProject.
        long currentVersionTime = Long.parseLong(metadata.currentVersion);


        File[] versionFolders = versionsFolder.listFiles(File::isDirectory);
        if (versionFolders == null) return;

        // The current version folder is never a candidate; each other folder is only considered if
        // its write lock is free right now.
        for (File folder : versionFolders) {
            String version = folder.getName();
            if (Objects.equals(metadata.currentVersion, version)) {
                continue;
            }

            lockName = kbVersionLockName(projectKey, knowledgeBankId, version);
            try (NamedRWLock.WriteLockHandle lock = NamedRWLock.tryAcquireWrite(lockName)) {
                if (lock.isAcquired()) {
                    cleanVersionedFolderIfOutdated(folder, currentVersionTime);
                }
            }
        }
    }

    /**
     * Deletes every entry of the bank folder except versions and versions.json, unless the bank
     * folder itself was used within the delay. Individual deletion failures are logged and do not
     * stop the loop.
     */
    private void cleanNotVersionedFiles(File kbFolder) {
        File[] files = kbFolder.listFiles();
        if (files == null) return;

        // Checked after listing and before any deletion, so a recently used bank folder keeps all
        // its files.
        if (isRecentlyUsed(kbFolder)) return;

        for (File file : files) {
            if (Objects.equals(file.getName(), "versions") || Objects.equals(file.getName(), "versions.json")) {
                continue;
            }

            logger.info(String.format("Delete old knowledge bank file: %s", file.getAbsolutePath()));

            try {
                if (file.isDirectory()) {
                    DKUFileUtils.deleteDirectory(file);
                } else {
                    DKUFileUtils.delete(file);
                }
            } catch (IOException e) {
                logger.error(String.format("Cannot delete old knowledge bank file: %s", file.getAbsolutePath()), e);
            }
        }
        // Dropping the entry after the pass keeps the map from holding paths that were just
        // cleaned.
        recentlyUsedFolderPaths.remove(kbFolder.getAbsolutePath());
    }

    /**
     * Decides whether one non-current version folder is deleted: recently used folders are kept, a
     * leftover single-version folder is always deleted, and a timestamped folder is deleted only
     * if older than the current version. For example, with current 2000, folder 1500 is deleted
     * and 2500 is kept.
     */
    private void cleanVersionedFolderIfOutdated(File folder, long currentVersionTime) {
        try {
            String version = folder.getName();
            boolean clean;

            if (isRecentlyUsed(folder)) {
                clean = false;
            } else if (SINGLE_VERSION.equals(version)) {
                clean = true;
            } else {
                // A non-numeric folder name throws NumberFormatException, which this method's
                // IOException handler does not catch, so it propagates to cleanProject.
                long versionTime = Long.parseLong(version);
                clean = versionTime < currentVersionTime;
            }
            if (clean) {
                logger.info(String.format("Delete old knowledge bank folder: %s", folder.getAbsolutePath()));
                DKUFileUtils.deleteDirectory(folder);
                recentlyUsedFolderPaths.remove(folder.getAbsolutePath());
            }
        } catch (IOException e) {
            logger.error(String.format("Cannot delete old knowledge bank folder: %s", folder.getAbsolutePath()), e);
        }
    }

    /**
     * A folder counts as recently used if it was marked less than the delay ago (600 seconds by
     * default). For example, a folder marked 1000 ms ago gives 1000 < 600 * 1000, so it is kept.
     */
    private boolean isRecentlyUsed(File folder) {
        Long lastUsed = recentlyUsedFolderPaths.get(folder.getAbsolutePath());
        if (lastUsed == null) return false;

        long delay = DKUApp.getParams().getLongParam("dku.llm.retrieval.outdated.cleanAfterDelayInSeconds", 600);
        long now = System.currentTimeMillis();

        return now - lastUsed < delay * 1000;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.knowledgebank.management");
}
