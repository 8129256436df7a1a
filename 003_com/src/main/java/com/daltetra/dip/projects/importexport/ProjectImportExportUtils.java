/*
 * Rewrites the secret fields held in a project's config tree, which is read and written through a
 * ReadWriteFS: project API keys in apikeys.json, webapp keys under web_apps and API service keys
 * under lambda_services. Each entry point reads an object, changes its key fields in place and
 * writes the same object back to the same path. regenerateAPIKeys first writes new project key
 * secrets, then hands an old-to-new map to updateWebApp so that webapps pointing at a replaced
 * project key get the new secret. Failures on single webapp or service files are logged and that
 * file is skipped, while IOExceptions on apikeys.json reach the caller.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class ProjectImportExportUtils {
    private ProjectImportExportUtils() {

    }

    /**
     * Paths are relative to the root of the project config given to each method.
     */
    private static final String APIKEYS_FILE_PATH = "apikeys.json";

    private static final String LAMBDA_SERVICES_PATH = "lambda_services";

    private static final String WEB_APPS_PATH = "web_apps";

    private static DKULogger logger = DKULogger.getLogger("dku.bundles.importexport");

    /**
     * For each project key, a fresh secret is generated, recorded against the key's current stored
     * value, and stored in place of that value, hashed if needed unless dummy is set. When dummy
     * is set, the stored value and the value handed to webapps are the same readable "dummyKey_"
     * plus the secret. Keys are written before webapps are visited, so a webapp failure does not
     * undo the key change.
     */
    static void regenerateAPIKeys(ReadWriteFS projectConfig, boolean dummy) throws IOException {
        if (projectConfig.isFile(APIKEYS_FILE_PATH)) {
            logger.info("Update api keys");

            ProjectScopePublicAPIKey.KeyList apiKeys = (ProjectScopePublicAPIKey.KeyList) projectConfig.readObject(APIKEYS_FILE_PATH, ProjectScopePublicAPIKey.KeyList.class);

            // Maps each key's old stored value to its new plaintext secret, because webapps need
            // the plaintext to encrypt with the config key.
            Map<String, String> apiKeyMigrationMap = new HashMap<>();

            for (ProjectScopePublicAPIKey apiKey : apiKeys) {
                String newSecret = ApiKeyUtils.generateApiKeySecret();

                if (dummy) newSecret = "dummyKey_" + newSecret;

                logger.info("  " + apiKey.label + " (id: " + apiKey.id + ") => new secret generated");
                apiKeyMigrationMap.put(apiKey.key, newSecret);
                // The map above keeps the plaintext, while the stored key may now be its hashed
                // form.
                apiKey.key = dummy ? newSecret : ApiKeyUtils.hashIfNecessary(newSecret);
            }
            projectConfig.writeObject(APIKEYS_FILE_PATH, apiKeys);

            // Any failure while listing or visiting web_apps is logged here and not passed on, so
            // the call still ends normally after the keys file is written.
            try {
                for(RelFile relFile : projectConfig.listFiles(WEB_APPS_PATH)) {
                    updateWebApp(projectConfig, relFile, apiKeyMigrationMap, dummy);
                }
            } catch (Exception e) {
                logger.info("Failed to list webapps ", e);
            }
        } else {
            logger.info("No API keys file");
        }
    }

    @VisibleForTesting
    static void updateWebApp(ReadWriteFS projectConfig, RelFile relFile, Map<String, String> apiKeyMigrationMap, boolean dummy) {
        if (!relFile.getLeafName().endsWith("json")) {
            return;
        }
        logger.info("Update webapp: " + relFile.getFullPath());
        try {
            WebApp app = (WebApp) projectConfig.readObject(relFile, WebApp.class);
            if(app.apiKey == null) {
                return;
            }
            PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
            try {
                String decryptedApiKey = passwordEncryptionService.ensureDecryptedWithConfigKey(app.apiKey);
                // findFirst on a parallel stream over a HashMap key set follows no set order, so
                // if several keys match, which one is used is not fixed.
                apiKeyMigrationMap.keySet().parallelStream()
                        .filter(key -> key.equals(decryptedApiKey) || ApiKeyUtils.compareKeySecret(decryptedApiKey, key))
                        .findFirst()
                        .ifPresent(key -> {
                            String secret = apiKeyMigrationMap.get(key);
                            app.apiKey = dummy ? secret : passwordEncryptionService.ensureEncryptedWithConfigKey(secret);

                            try {
                                projectConfig.writeObject(relFile, app);
                            } catch (Exception e) {
                                logger.info("Failed to update webapp apiKey in " + relFile.getFullPath(), e);
                            }
                        });
            } catch (IllegalArgumentException e) {
                // A key that cannot be decrypted is dropped and the webapp saved without it,
                // instead of keeping a value no map entry could match.
                logger.warn("Failed to decrypt webapp API key, removing API key from webapp config", e);
                app.apiKey = null;
                projectConfig.writeObject(relFile, app);
            }
        } catch (Exception e) {
            // Catches read failures and failures of the write in the decrypt branch, so one bad
            // webapp file does not stop the loop in regenerateAPIKeys.
            logger.info("Failed to update webapp apiKey in " + relFile.getFullPath(), e);
        }
    }

    static void decryptApiServiceApiKeys(ReadWriteFS projectConfig) throws IOException {
        updateApiServiceApiKeys(projectConfig, false);
    }

    static void encryptApiServiceApiKeys(ReadWriteFS projectConfig) throws IOException {
        updateApiServiceApiKeys(projectConfig, true);
    }

    /**
     * Every file listed under lambda_services is read as a LambdaService, and the keys of its
     * authRealm are encrypted or decrypted through PasswordEncryptionService. Each file is written
     * back even when it has no authRealm. A file that fails to parse or write is logged and
     * skipped, so the remaining services are still processed.
     */
    private static void updateApiServiceApiKeys(ReadWriteFS projectConfig, boolean encrypt) throws IOException {
        if (projectConfig.isDirectory(LAMBDA_SERVICES_PATH)) {
            PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
            // The first %s becomes "Encrypting" or "Decrypting".
            logger.infoV("%s any API service API keys", encrypt ? "Encrypting" : "Decrypting");
            for (RelFile serviceFile : projectConfig.listFiles(LAMBDA_SERVICES_PATH)) {
                logger.infoV("%s API keys in: " + serviceFile.getFullPath(), encrypt ? "Encrypt" : "Decrypt");
                try {
                    LambdaService serviceConfig = projectConfig.readObject(serviceFile, LambdaService.class);
                    if (serviceConfig.authRealm != null) {
                        if (encrypt) {
                            serviceConfig.authRealm.encryptKeysIfNotEncrypted(passwordEncryptionService);
                        } else {
                            serviceConfig.authRealm.decryptKeysIfEncrypted(passwordEncryptionService);
                        }
                    }
                    projectConfig.writeObject(serviceFile, serviceConfig);
                } catch (Exception e) {
                    logger.info("Failed to parse or update API service config in " + serviceFile.getFullPath(), e);
                }
            }
        } else {
            logger.info("No API services found");
        }
    }

    /**
     * Does nothing unless ApiKeyUtils.useHashedApiKeys() is true. Blank keys and keys already
     * starting with "sha256:" are kept as they are, so running this twice does not hash a hash.
     * The whole list is written back even if no key changed.
     */
    public static void hashApiKeys(ReadWriteFS projectConfig) throws IOException {
        if (!ApiKeyUtils.useHashedApiKeys()) {
            return;
        }

        if (projectConfig.isFile(APIKEYS_FILE_PATH)) {
            logger.info("Hash project API keys");

            ProjectScopePublicAPIKey.KeyList apiKeys = (ProjectScopePublicAPIKey.KeyList) projectConfig.readObject(APIKEYS_FILE_PATH, ProjectScopePublicAPIKey.KeyList.class);

            for (ProjectScopePublicAPIKey apiKey : apiKeys) {
                if (StringUtils.isNotBlank(apiKey.key)
                        && !apiKey.key.startsWith("sha256:")) { // Avoid hashing already hashed keys
                    apiKey.key = ApiKeyUtils.hashIfNecessary(apiKey.key);
                }
            }
            projectConfig.writeObject(APIKEYS_FILE_PATH, apiKeys);
        } else {
            logger.info("No API keys file");
        }
    }

    /**
     * Goes through every json file under web_apps and ensures its apiKey is stored encrypted with
     * the config key. A key that cannot be decrypted is set to null before that step. Per-file
     * failures are logged and skipped, while failures to get the service or list the folder end
     * the loop and are logged.
     */
    public static void encryptWebAppKeys(ReadWriteFS projectConfig) throws IOException {
        if (!projectConfig.isDirectory(WEB_APPS_PATH)) {
            logger.info("No webapps found");
            return;
        }

        try {
            PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
            for(RelFile relFile : projectConfig.listFiles(WEB_APPS_PATH)) {
                if (!relFile.getLeafName().endsWith("json")) {
                    continue;
                }
                logger.info("Encrypt webapp API key: " + relFile.getFullPath());
                try {
                    WebApp app = (WebApp) projectConfig.readObject(relFile, WebApp.class);
                    if(app.apiKey == null) {
                        continue;
                    }
                    try {
                        // The decrypted result is discarded; the call serves only to detect a key
                        // that cannot be decrypted.
                        passwordEncryptionService.ensureDecryptedWithConfigKey(app.apiKey);
                    } catch (IllegalArgumentException e) {
                        logger.warn("Failed to decrypt webapp API key, removing API key from webapp config", e);
                        app.apiKey = null;
                    }
                    // Gets the current value, which is null if the check above failed.
                    app.apiKey = passwordEncryptionService.ensureEncryptedWithConfigKey(app.apiKey);

                    projectConfig.writeObject(relFile, app);
                } catch (Exception e) {
                    logger.info("Failed to parse webapp in " + relFile.getFullPath(), e);
                }
            }
        } catch (Exception e) {
            logger.info("Failed to list webapps ", e);
        }
    }
}
