/*
 * Turns on API key hashing and replaces plaintext API keys with salted SHA-256 hashes. On an API
 * node it edits config/server.json and config/adminkeys.json directly on disk. On other nodes it
 * opens one write transaction, sets the flag in general-settings.json, rehashes the global,
 * personal and per-project key files, and commits only if something changed. Blank keys and keys
 * already starting with "sha256:" are left as they are, so running the command again does not
 * rehash them. After execute, onPostExecute runs the parent's cache invalidation only off API
 * nodes.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.HashUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;

public class EnableHashedApiKeysCommand extends CLICommandWithInvalidateCommonFilesCache {
    @Override
    public String usageString() {
        return "enable-hashed-api-keys";
    }

    @Override
    public String description() {
        return "Enables the hashing of API keys and hashes any API keys that are not already hashed";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // Arguments are parsed and the process type is set before the Spring and core service
        // setup, which the SpringUtils.getBean lookup in the non-API branch needs.
        parseAndMiniSetup(args, usageString(), true);
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);
        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        // On API nodes the settings and admin keys are plain JSON files under the base folder, so
        // they are read and rewritten without a transaction.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.API) {
            try {
                File apiNodeRootDir = new File(ApplicationConfigurator.getBaseFolder());

                File configFile = DKUFileUtils.getWithin(apiNodeRootDir, "config", "server.json");
                // A missing server.json only logs a warning, and the admin keys are still hashed
                // below.
                if (configFile.exists()) {
                    LambdaServerConfig config = JSON.parseFile(configFile, LambdaServerConfig.class);
                    if (!config.hashApiKeys) {
                        logger.info("Enabling hashed admin API keys");
                        config.hashApiKeys = true;
                        JSON.prettyToFile(config, configFile);
                    } else {
                        logger.info("Hashed admin API keys already enabled");
                    }
                } else {
                    logger.warn("Unable to find config/server.json");
                }

                logger.info("Hashing admin API keys");
                File keysFile = DKUFileUtils.getWithin(apiNodeRootDir, "config", "adminkeys.json");
                if (keysFile.exists()) {
                    JsonObject keysJson = JSON.parseFile(keysFile, JsonObject.class);
                    // getOrEmptyArr makes a file with no "keys" array loop zero times, and the
                    // file is then rewritten unchanged.
                    for (JsonElement keyElement : JsonUtils.getOrEmptyArr(keysJson, "keys")) {
                        JsonObject key = keyElement.getAsJsonObject();
                        JsonElement keyKey = key.get("key");
                        // Entries with no "key" property or a blank key are skipped; the rest go
                        // through hashIfNotHashed, so already-hashed keys keep their value.
                        if (keyKey != null) {
                            String keyString = keyKey.getAsString();
                            if (StringUtils.isNotBlank(keyString)) {
                                key.addProperty("key", hashIfNotHashed(keyString));
                            }
                        }
                    }
                    // The whole file is written back even when no key changed.
                    JSON.prettyToFile(keysJson, keysFile);
                }
            } catch (Exception e) {
                logger.warn("Unable to read and hash API node admin keys", e);
            }
        } else {
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);

            // Every design-side edit goes through this one transaction and is only committed at
            // the end.
            try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
                // Set when the setting is flipped or when at least one key's value changes; it
                // decides whether to commit.
                boolean didSomething = false;

                GeneralSettingsDAO.GeneralSettings gs = rwt.readObject("general-settings.json", GeneralSettingsDAO.GeneralSettings.class);
                if (!gs.security.hashApiKeys) {
                    logger.info("Enabling hashed public API keys");
                    gs.security.hashApiKeys = true;
                    rwt.writeObject("general-settings.json", gs);
                    didSomething = true;
                } else {
                    logger.info("Hashed public API keys already enabled");
                }

                logger.info("Hashing public API keys");
                // Each key file has its own try, so a failure in one file is logged and the other
                // files are still processed in the same transaction.
                try {
                    RelFile globalFile = RelFile.global("public-apikeys.json");
                    if (rwt.exists(globalFile)) {
                        AbstractGlobalScopePublicAPIKey.KeyList list = rwt.readObject(globalFile, AbstractGlobalScopePublicAPIKey.KeyList.class);
                        for (AbstractGlobalScopePublicAPIKey key : list) {
                            String keyBefore = key.key;
                            key.key = hashIfNotHashed(keyBefore);
                            // A null key stays null and an already-hashed or blank key comes back
                            // equal, so only a key whose value actually changed marks the
                            // transaction as dirty.
                            if (keyBefore != null && !keyBefore.equals(key.key)) {
                                didSomething = true;
                            }
                        }
                        // The list is written back even if nothing in it changed; whether it
                        // persists depends on the commit below.
                        rwt.writeObject(globalFile, list);
                    }
                } catch (Exception e) {
                    logger.warn("Unable to read and hash global API keys", e);
                }

                try {
                    RelFile personalFile = RelFile.global("personal-apikeys.json");
                    if (rwt.exists(personalFile)) {
                        PersonalPublicAPIKey.ListFile list = rwt.readObject(personalFile, PersonalPublicAPIKey.ListFile.class);
                        for (PersonalPublicAPIKey key : list.keys) {
                            String keyBefore = key.key;
                            key.key = hashIfNotHashed(keyBefore);
                            if (keyBefore != null && !keyBefore.equals(key.key)) {
                                didSomething = true;
                            }
                        }
                        rwt.writeObject(personalFile, list);
                    }
                } catch (Exception e) {
                    logger.warn("Unable to read and hash personal API keys", e);
                }

                // Project files are checked with isFile, so a project with no apikeys.json is
                // skipped without a warning.
                for (String projectKey : CLISetup.listProjectKeys()) {
                    try {
                        RelFile projectFile = new RelFile("projects", projectKey, "apikeys.json");
                        if (rwt.isFile(projectFile)) {
                            ProjectScopePublicAPIKey.KeyList list = rwt.readObject(projectFile, ProjectScopePublicAPIKey.KeyList.class);
                            for (ProjectScopePublicAPIKey key : list) {
                                String keyBefore = key.key;
                                key.key = hashIfNotHashed(keyBefore);
                                if (keyBefore != null && !keyBefore.equals(key.key)) {
                                    didSomething = true;
                                }
                            }
                            rwt.writeObject(projectFile, list);
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to read and hash project keys for " + projectKey, e);
                    }
                }

                // When nothing changed, the transaction is closed by try-with-resources without a
                // commit.
                if (didSomething) {
                    rwt.commit("Hash public API keys");
                }
            }
        }

        // Both branches reach this line, and the command returns 0 even if some key files failed.
        logger.info("Done hashing public API keys");
        return 0;
    }

    @Override
    protected boolean warnIfCacheInvalidationFails() {
        // Tells the parent class not to warn when cache invalidation fails after this command.
        return false;
    }

    @Override
    void onPostExecute() {
        // Skip cache invalidation on API nodes
        if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.API) {
            super.onPostExecute();
        }
    }

    /**
     * Returns null, empty or whitespace-only keys and keys prefixed "sha256:" unchanged, and
     * otherwise the result of HashUtils.sha256WithSalt. For example, "abc" is hashed, while
     * "sha256:…" or "  " comes back as is.
     */
    private String hashIfNotHashed(String key) {
        if (StringUtils.isNotBlank(key) && !key.startsWith("sha256:")) {
            return HashUtils.sha256WithSalt(key);
        }
        return key;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.cli.enableHashedApiKeys");
}
