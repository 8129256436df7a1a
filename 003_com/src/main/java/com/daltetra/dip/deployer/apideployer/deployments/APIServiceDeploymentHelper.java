/*
 * Builds and caches a copy of a published API service package whose config.json carries the auth
 * settings of a given deployment. It also provides two values normalized for use in image names.
 * getOrMakeAuthReadyPackage first asks PublishedAPIServicesService for a cache file keyed by the
 * published service, the generation, the auth hash and the deployer key, and returns that file if
 * it exists. Otherwise it unpacks the source zip into tempDir and rewrites config.json for the
 * deployment's auth mode. It then zips the folder into the cache location and deletes tempDir.
 * Every mode also writes the salted hash of the deployer key, or null when querying through the
 * deployer is not authorized.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.HashUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.AuthRealm;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jspecify.annotations.Nullable;

public class APIServiceDeploymentHelper {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private APIServiceDeploymentHelper() {
    }

    public static File getOrMakeAuthReadyPackage(File sourcePackageFile, File tempDir, AbstractAPIServiceDeployment deployment, String generation) throws IOException {
        logger.info("Handling auth-ready sourcePackage=" + sourcePackageFile + " deployment=" + deployment.id + " generation=" + generation);

        PublishedAPIServicesService publishedAPIServicesService = SpringUtils.getBean(PublishedAPIServicesService.class);
        // The deployer key may be null; it is part of the cache key, so adding or changing it
        // leads to a different cached file.
        @Nullable String deployerKey = SpringUtils.getBean(ApiServiceDeployerKeysCRUDService.class).get(deployment.id);
        File authReadyFile = publishedAPIServicesService.getAuthReadyPackageFile(deployment.publishedServiceId, generation, deployment.auth.getHash(), deployerKey);

        if (authReadyFile.isFile()) {
            logger.info("auth-ready cache already exists: " + authReadyFile);
            return authReadyFile;
        }

        // Querying through the deployer counts as authorized if at least one permission allows it.
        boolean authorizationToQueryThroughDeployer = deployment.auth.permissions.stream().anyMatch(permission -> permission.queryThroughDeployer);
        final String deployerKeyHash;
        // Without both the authorization and a stored key, the hash stays null, and writing that
        // null removes any deployer hash from the package config.
        if (authorizationToQueryThroughDeployer && deployerKey != null) {
            deployerKeyHash = HashUtils.sha256WithSalt(deployerKey);
        } else {
            deployerKeyHash = null;
        }

        switch (deployment.auth.authMode) {
            case PUBLIC:
                logger.info("requested mode = public");
                // The config is read straight from the zip first, so a package that needs no
                // change is returned without unpacking anything.
                try (ZipFile zf = new ZipFile(sourcePackageFile)) {
                    ZipEntry configEntry = zf.getEntry("config.json");
                    LambdaServiceConfig lsc = JSON.parse(zf.getInputStream(configEntry), LambdaServiceConfig.class);
                    if (lsc.getAuthMethod() == LambdaAuthMethod.PUBLIC && !authorizationToQueryThroughDeployer) {
                        logger.info("Source package is already in public mode and no authorization to query through deployer, nothing to do");
                        // In this case the source package itself is returned and nothing is
                        // written to the cache, so the same check runs again on the next call.
                        return sourcePackageFile;
                    }

                    DKUFileUtils.mkdirs(tempDir);
                    logger.info("Source package is not public, unpacking to " + tempDir);
                    ZipUnzipDir.extractFolder(sourcePackageFile, tempDir);

                    lsc = JSON.parseFile(new File(tempDir, "config.json"), LambdaServiceConfig.class);
                    // Public mode drops any realm, so no query keys stay in the package.
                    lsc.authMethod = LambdaAuthMethod.PUBLIC;
                    lsc.authRealm = null;
                    lsc.deployerKeyHash = deployerKeyHash;
                    JSON.prettyToFile(lsc, new File(tempDir, "config.json"));

                    // The parent directory has to exist before zipping, and tempDir is deleted
                    // only after the zip is written. If any step throws, tempDir is left on disk.
                    DKUFileUtils.mkdirsParent(authReadyFile);
                    ZipUnzipDir.zipDirectory(tempDir, authReadyFile);
                    DKUFileUtils.forceDelete(tempDir);
                    logger.info("Built authReadyFile " + authReadyFile);
                    return authReadyFile;
                }
            case API_KEYS:
                logger.info("Requested mode = explicit, unpacking to " + tempDir);
                DKUFileUtils.mkdirs(tempDir);
                ZipUnzipDir.extractFolder(sourcePackageFile, tempDir);

                LambdaServiceConfig lsc = JSON.parseFile(new File(tempDir, "config.json"), LambdaServiceConfig.class);
                lsc.authMethod = LambdaAuthMethod.API_KEYS;
                lsc.authRealm = new AuthRealm();
                // Keys are deep-copied so that decrypting them below changes only this config, not
                // the deployment's own key objects.
                lsc.authRealm.queryKeys.addAll(deployment.auth.apiKeys.stream().map(QueryAPIKey::deepCopy).toList());
                lsc.deployerKeyHash = deployerKeyHash;
                PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
                // The package gets plain-text keys, decrypted with the configured password
                // service, because that is the form written into config.json.
                lsc.authRealm.decryptKeysIfEncrypted(passwordEncryptionService);
                JSON.prettyToFile(lsc, new File(tempDir, "config.json"));

                DKUFileUtils.mkdirsParent(authReadyFile);
                ZipUnzipDir.zipDirectory(tempDir, authReadyFile);
                DKUFileUtils.forceDelete(tempDir);
                logger.info("Built authReadyFile " + authReadyFile);
                return authReadyFile;
            case OAUTH2:
                logger.info("Requested mode = explicit, unpacking to " + tempDir);
                DKUFileUtils.mkdirs(tempDir);
                ZipUnzipDir.extractFolder(sourcePackageFile, tempDir);

                lsc = JSON.parseFile(new File(tempDir, "config.json"), LambdaServiceConfig.class);
                lsc.authMethod = LambdaAuthMethod.OAUTH2;
                lsc.authRealm = null;
                // The OAuth2 settings come from the deployment, and the API-key realm is cleared
                // so only the OAuth2 method applies.
                lsc.oauth2Config = deployment.auth.oauth2Config;
                lsc.deployerKeyHash = deployerKeyHash;
                JSON.prettyToFile(lsc, new File(tempDir, "config.json"));

                DKUFileUtils.mkdirsParent(authReadyFile);
                ZipUnzipDir.zipDirectory(tempDir, authReadyFile);
                DKUFileUtils.forceDelete(tempDir);
                logger.info("Built authReadyFile " + authReadyFile);
                return authReadyFile;
            case INHERIT_DEV:
                logger.info("Requested mode = inherit, authorization to query through deployer, unpacking to " + tempDir);

                DKUFileUtils.mkdirs(tempDir);
                ZipUnzipDir.extractFolder(sourcePackageFile, tempDir);

                lsc = JSON.parseFile(new File(tempDir, "config.json"), LambdaServiceConfig.class);
                // This mode keeps whatever auth settings the package was built with; only the
                // deployer key hash changes.
                lsc.deployerKeyHash = deployerKeyHash;
                JSON.prettyToFile(lsc, new File(tempDir, "config.json"));

                DKUFileUtils.mkdirsParent(authReadyFile);
                ZipUnzipDir.zipDirectory(tempDir, authReadyFile);
                DKUFileUtils.forceDelete(tempDir);
                logger.info("Built authReadyFile " + authReadyFile);
                return authReadyFile;
        }
        // This is reached only for an auth mode that none of the cases above handles.
        throw new Error("unreachable");
    }

    public static String getSanitizedDSSVersionForImages() {
        // An example of the normalization: "Ab/Cd " becomes "ab_cd". Lowercasing with
        // Locale.ENGLISH keeps the result the same whatever the default locale is, and slashes are
        // replaced because they cannot appear in the image name part.
        return DKUApp.getDSSVersion().product_version.toLowerCase(Locale.ENGLISH).replace("/", "_").trim();
    }

    public static String getSanitizedInstallIdForImages() {
        // This applies the same normalization as the version helper: English-locale lowercase, "/"
        // replaced by "_", then trimmed.
        return DKUApp.getInstallId().toLowerCase(Locale.ENGLISH).replace("/", "_").trim();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.mad.deployments.helper");
}
