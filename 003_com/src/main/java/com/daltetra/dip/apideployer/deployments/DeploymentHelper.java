/*
 * Produces a deployment package whose config.json matches the deployment's authentication mode. A
 * rebuilt package is stored at a cache path built from the published service id, the generation
 * and the hash of the auth settings, so a later call with the same inputs returns that file
 * untouched. Rebuilding unpacks the source zip into the caller's temp dir, rewrites config.json,
 * zips the dir to the cache path and deletes the temp dir. Public mode reuses the source package
 * when it is already public, while API-key mode always builds a new package.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.Deployment;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.AuthRealm;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class DeploymentHelper {

	/**
	 * @param sourcePackageFile  the "actual" package (eg. it may be in AuthenticationMode.PUBLIC)
	 * @param tempDir  a scratch temp dir that we may use
	 * @param deployment  the deployment this package is targetted at
	 * @param generation  the generation of the package
	 * @return the "auth-ready" package, which is either :
	 * - the "actual" package, if compatible with the authentication mode of the deployment
	 * - if not, a new auth-ready package,which must be cached
	 */
	public static File getOrMakeAuthReadyPackage(File sourcePackageFile, File tempDir, Deployment deployment, String generation) throws IOException {
		logger.info("Handling auth-ready sourcePackage="+sourcePackageFile+" deployment="+deployment.id+" generation="+generation);
		// The inherited mode must be resolved before this call; with assertions disabled it
		// reaches the default branch and throws Error instead.
		assert deployment.auth.authMode != Deployment.APIAuthSettings.DeployedAuthenticationMode.INHERIT_DEV;

		PublishedAPIServicesService publishedAPIServicesService = SpringUtils.getBean(PublishedAPIServicesService.class);

		// Because the hash is part of the path, changing the mode or the keys yields a new path
		// and so a fresh build rather than a stale cached package.
		File authReadyFile = publishedAPIServicesService.getAuthReadyPackageFile(deployment.publishedServiceId, generation, deployment.auth.getHash());
		if (authReadyFile.isFile()) {
			logger.info("auth-ready cache already exists: "+authReadyFile);
			return authReadyFile;
		}
		switch (deployment.auth.authMode) {
		case PUBLIC:
			logger.info("requested mode = public"); {
				// Reads config.json straight from the zip, so nothing is extracted when no rewrite
				// is needed.
				try (ZipFile zf = new ZipFile(sourcePackageFile)) {
					ZipEntry configEntry = zf.getEntry("config.json");
					LambdaServiceConfig lsc = JSON.parse(zf.getInputStream(configEntry), LambdaServiceConfig.class);
					if (lsc.publicAccess) {
						logger.info("Source package is already in public mode, nothing to do");
						// The source file itself is returned and nothing is cached, so this check
						// runs again on every call.
						return sourcePackageFile;
					}
					DKUFileUtils.mkdirs(tempDir);
					logger.info("Source package is not public, unpacking to " + tempDir);
					ZipUnzipDir.extractFolder(sourcePackageFile.getAbsolutePath(), tempDir.getAbsolutePath());
					lsc = JSON.parseFile(new File(tempDir, "config.json"), LambdaServiceConfig.class);
					lsc.publicAccess = true;
					// Clearing the realm leaves no keys from the source package in the public
					// config.
					lsc.authRealm = null;
					JSON.prettyToFile(lsc, new File(tempDir,"config.json"));
					DKUFileUtils.mkdirsParent(authReadyFile);
					ZipUnzipDir.zipDirectory(tempDir, authReadyFile);
					// The temp dir is removed only after the zip is written to the cache path.
					FileUtils.forceDelete(tempDir);
					logger.info("Built authReadyFile " + authReadyFile);
					return authReadyFile;
				}
			}
		case API_KEYS:
			// The source's realm is replaced, not merged: a new realm holds only the deployment's
			// keys, e.g. two configured keys give a realm with exactly those two.
			logger.info("Requeted mode = explicit, unpacking to " + tempDir); {
				DKUFileUtils.mkdirs(tempDir);
				ZipUnzipDir.extractFolder(sourcePackageFile.getAbsolutePath(), tempDir.getAbsolutePath());
				LambdaServiceConfig lsc = JSON.parseFile(new File(tempDir, "config.json"), LambdaServiceConfig.class);
				lsc.publicAccess = false;
				lsc.authRealm = new AuthRealm();
				for (QueryAPIKey qak : deployment.auth.apiKeys) {
					lsc.authRealm.queryKeys.add(qak);
				}
				JSON.prettyToFile(lsc, new File(tempDir,"config.json"));
				DKUFileUtils.mkdirsParent(authReadyFile);
				ZipUnzipDir.zipDirectory(tempDir, authReadyFile);
				FileUtils.forceDelete(tempDir);
				logger.info("Built authReadyFile " + authReadyFile);
				return authReadyFile;
			}
		// Both earlier cases return on every path, so neither falls through; the braces after the
		// log calls are plain blocks.
		case INHERIT_DEV:
		default:
			throw new Error("unreachable");
		}
	}

	/**
	 * Private constructor, as the class only offers static helpers.
	 */
	private DeploymentHelper() {}

	private static DKULogger logger = DKULogger.getLogger("dku.mad.deployments.auth");
}
