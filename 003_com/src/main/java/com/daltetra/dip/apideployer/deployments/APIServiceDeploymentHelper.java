/*
 * Builds a deployable package whose config.json carries a deployment's authentication settings,
 * and reuses a cached copy whose path is keyed by published service, generation and auth-settings
 * hash. On a cache miss, each supported mode unzips the source into tempDir, rewrites the auth
 * fields of config.json, zips the result to the cache path and then deletes tempDir. Public mode
 * skips all of this when the source is already public and hands back the source itself.
 * INHERIT_DEV must be resolved before the call, since the code asserts against it and throws if it
 * reaches the switch.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.AuthRealm;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class APIServiceDeploymentHelper {

    /**
     * Returns either the untouched source package or the cache file. tempDir is created here and
     * removed whole by forceDelete after zipping, so it should not hold anything the caller needs.
     */
    public static File getOrMakeAuthReadyPackage(File sourcePackageFile, File tempDir, AbstractAPIServiceDeployment deployment, final String generation) throws IOException {
        logger.info("Handling auth-ready sourcePackage=" + sourcePackageFile + " deployment=" + deployment.id + " generation=" + generation);

        assert deployment.auth.authMode != AbstractAPIServiceDeployment.APIAuthSettings.DeployedAuthenticationMode.INHERIT_DEV;

        PublishedAPIServicesService publishedAPIServicesService = SpringUtils.getBean(PublishedAPIServicesService.class);
        // The auth hash is part of the key, so changing the keys or the mode leads to a different
        // path and a rebuild. An existing file is returned without its content being checked.
        File authReadyFile = publishedAPIServicesService.getAuthReadyPackageFile(deployment.publishedServiceId, generation, deployment.auth.getHash());
        if (authReadyFile.isFile()) {
            logger.info("auth-ready cache already exists: " + authReadyFile);
            return authReadyFile;
        }

        switch (deployment.auth.authMode) {
        case PUBLIC:
            logger.info("requested mode = public");
            // config.json is read straight from the zip, with no extraction, to decide whether any
            // rewrite is needed. Try-with-resources closes the zip on both return paths.
            try (ZipFile zf = new ZipFile(sourcePackageFile)) {
                ZipEntry configEntry = zf.getEntry("config.json");
                LambdaServiceConfig lsc = JSON.parse(zf.getInputStream(configEntry), LambdaServiceConfig.class);
                if (lsc.getAuthMethod() == LambdaAuthMethod.PUBLIC) {
                    logger.info("Source package is already in public mode, nothing to do");
                    // No cache file is written in this case, so every call re-reads the source
                    // zip.
                    return sourcePackageFile;
                } else {
                    DKUFileUtils.mkdirs(tempDir);
                    logger.info("Source package is not public, unpacking to " + tempDir);
                    ZipUnzipDir.extractFolder(sourcePackageFile, tempDir);
                    lsc = JSON.parseFile(new File(tempDir, "config.json"), LambdaServiceConfig.class);
                    lsc.authMethod = LambdaAuthMethod.PUBLIC;
                    // Clearing the realm drops any keys the source package carried.
                    lsc.authRealm = null;
                    JSON.prettyToFile(lsc, new File(tempDir, "config.json"));
                    // The cache file's parent directory may not exist yet on the first build for a
                    // service.
                    DKUFileUtils.mkdirsParent(authReadyFile);
                    ZipUnzipDir.zipDirectory(tempDir, authReadyFile);
                    DKUFileUtils.forceDelete(tempDir);
                    logger.info("Built authReadyFile " + authReadyFile);
                    return authReadyFile;
                }
            }
        case API_KEYS:
            logger.info("Requeted mode = explicit, unpacking to " + tempDir);
            DKUFileUtils.mkdirs(tempDir);
            ZipUnzipDir.extractFolder(sourcePackageFile, tempDir);
            // lsc is scoped to the whole switch block, which is why the OAUTH2 case below assigns
            // it without declaring it.
            LambdaServiceConfig lsc = JSON.parseFile(new File(tempDir, "config.json"), LambdaServiceConfig.class);
            lsc.authMethod = LambdaAuthMethod.API_KEYS;
            // A fresh realm replaces whatever the source had, so queryKeys ends up holding only
            // the deployment's keys.
            lsc.authRealm = new AuthRealm();
            lsc.authRealm.queryKeys.addAll(deployment.auth.apiKeys);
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
            // The realm is cleared so that API keys from the source do not sit alongside the
            // OAuth2 settings.
            lsc.authRealm = null;
            lsc.oauth2Config = deployment.auth.oauth2Config;
            JSON.prettyToFile(lsc, new File(tempDir, "config.json"));
            DKUFileUtils.mkdirsParent(authReadyFile);
            ZipUnzipDir.zipDirectory(tempDir, authReadyFile);
            DKUFileUtils.forceDelete(tempDir);
            logger.info("Built authReadyFile " + authReadyFile);
            return authReadyFile;
        case INHERIT_DEV:
            throw new Error("unreachable");
        }

        // Every listed case returns or throws, so this line runs only for a mode the switch does
        // not list. A null mode throws NullPointerException at the switch instead.
        throw new Error("unreachable");
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private APIServiceDeploymentHelper() {
    }

    /**
     * The DSS version as used in image tags, as the current deployer's helper computes it.
     */
    public static String getSanitizedDSSVersionForImages() {
        // Fully qualified because the target class has the same simple name as this one.
        return com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentHelper.getSanitizedDSSVersionForImages();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.mad.deployments.auth");
}
