/*
 * Links an API-node code environment into a target directory, reusing a built copy where one
 * exists. The target gets a symbolic link, either to a hand-made environment under the root's
 * "unmanaged-code-envs" folder or to a versioned build inside a cache keyed by the hash of the
 * exported environment spec. Inside a hash folder, builds live in numbered "vN" subfolders. Only a
 * subfolder holding a "ready.txt" marker is reused. A new build goes into the next free number.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Import specific to API node
 *
 */
public class APINodeCodeEnvImporter {

	/**
	 * Nothing is built or linked when the target already has a "ready.txt" marker, so a second
	 * call for the same target returns at once unless that marker is deleted.
	 */
	public void importEnvIfNeeded(CodeEnvModel.EnvLang envLang, String serviceId, String endpointId, File exportedEnvDir, File targetDir, File cacheBaseDir, boolean forceRebuildEnv,
			CodeEnvModel.CodeEnvDeploymentMode deploymentMode, CodeEnvModel.EnvImportSpecificationMode specMode) throws Exception {
		logger.info("Importing env " + envLang + " from " + exportedEnvDir + " to " + targetDir);
		if (resolve(targetDir, "ready.txt").isFile()) {
			logger.info("Already ready, nothing to do");
			return;
		}

		LambdaServerConfig.APINodeCodeEnvsSettings envSettings = ((LambdaContext) SpringUtils.getBean(LambdaContext.class)).getConfig().codeEnvsSettings;

		// Check env in the home dir
		File unmanagedEnvPath = ((LambdaContext) SpringUtils.getBean(LambdaContext.class)).getFile("unmanaged-code-envs", envLang.toString().toLowerCase(), serviceId, endpointId);
		// A directory at root/unmanaged-code-envs/<lang lowercased>/<serviceId>/<endpointId> wins
		// over the cache. It is linked as is, with no hash, build or marker.
		if (unmanagedEnvPath.isDirectory()) {
			logger.infoV("Env for %s %s %s is non-managed, only linking it", envLang, serviceId, endpointId);
			if (targetDir.exists()) {
				FileUtils.forceDelete(targetDir);
			}
			// File.exists follows links, so a link whose target is gone passes the check above.
			// This call removes it so that createSymbolicLink does not fail on an existing path.
			Files.deleteIfExists(targetDir.toPath());
			Files.createSymbolicLink(targetDir.toPath(), unmanagedEnvPath.toPath());
		} else {


			// Compute hash of the env
			String hash = new CodeEnvVersionChecker().getCodeEnvSpecHash(envLang, exportedEnvDir, specMode);
			logger.info("Hash of the env to import is " + hash );

			File hashCacheRoot = new File(cacheBaseDir, hash);
			boolean needsBuild;
			String versionToUse;
			// Example: folder holds v1 and v2, and v2 lacks ready.txt. The result is v3, which
			// gets built. If v2 has the marker, it is reused with no build unless forceRebuildEnv
			// is set, which also gives v3.
			if (hashCacheRoot.isDirectory()) {
				// File cache exists
				logger.info("Hash cache root exists");
				// A result of -1 is treated as "no numbered version yet", so building starts at
				// v1.
				int version = DKUFileUtils.highestFileNumber(hashCacheRoot, "v");
				if (version == -1) {
					versionToUse = "v1";
					needsBuild = true;
				} else {
					if (forceRebuildEnv) {
						versionToUse = "v" + (version + 1);
						needsBuild = true;
					} else {
						if (!new File(hashCacheRoot, "v" + version + "/ready.txt").isFile()) {
							// Something wrong happened, do not trust that version
							logger.warn("Version " + version + " does not have the ready marker, will rebuild");
							versionToUse = "v" + (version + 1);
							needsBuild = true;
						} else {
							versionToUse = "v" + version;
							needsBuild = false;
						}
					}
				}
			} else {
				logger.info("No hash cache root");
				DKUFileUtils.mkdirs(hashCacheRoot);
				versionToUse = "v1";
				needsBuild = true;
			}

			logger.infoV("versionToUse=%s build=%s", versionToUse, needsBuild);
			File targetVersionDir = new File(hashCacheRoot, versionToUse);
			if (needsBuild) {
				// A leftover folder with the chosen name is wiped so the import starts from an
				// empty directory.
				if (targetVersionDir.exists()) {
					FileUtils.forceDelete(targetVersionDir);
				}
				DKUFileUtils.mkdirs(targetVersionDir);
				DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
				switch (envLang) {
				case PYTHON:
					CodeEnvImportUtils.importPythonEnvInFolder(
							DSSAuthCtx.newNone(), targetVersionDir, exportedEnvDir, targetVersionDir, deploymentMode, specMode, logTailBuilder,
							envSettings.preventOverrideFromImportedEnvs ? envSettings : null);
					break;
				case R:
					CodeEnvImportUtils.importREnvInFolder(
							DSSAuthCtx.newNone(), targetVersionDir, exportedEnvDir, targetVersionDir, deploymentMode, specMode, logTailBuilder,
							envSettings.preventOverrideFromImportedEnvs ? envSettings : null);
					break;
				}
			}
			// The marker is written only after the import returns. An import that throws leaves
			// the version unmarked, and the next call builds the following number instead of
			// reusing it.
			FileUtils.touch(new File(targetVersionDir, "ready.txt"));
			logger.infoV("Linking %s -> %s", targetDir, targetVersionDir);
			// A link left at targetDir by an earlier run, even one whose target is gone, is
			// removed before linking.
			Files.deleteIfExists(targetDir.toPath());
			Files.createSymbolicLink(targetDir.toPath(), targetVersionDir.toPath());
		}
	}

	/**
	 * Chunks are joined with "/" into a single child path, for example ("a", "b") gives
	 * parent/a/b.
	 */
	private File resolve(File parent, String... chunks) {
		return new File(parent, StringUtils.join(chunks, "/"));
	}


	private static DKULogger logger = DKULogger.getLogger("dku.code-envs");

}
