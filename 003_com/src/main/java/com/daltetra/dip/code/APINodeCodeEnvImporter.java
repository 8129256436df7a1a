/*
 * Prepares a code env for an API node endpoint and exposes it at targetDir as a symbolic link.
 * importEnvIfNeeded stops early when targetDir already shows ready.txt. It links a per-endpoint
 * unmanaged env directory if one exists, and otherwise calls importManagedEnv. importManagedEnv
 * keeps a cache under cacheBaseDir/<spec hash>/vN, picks a version folder, builds into it only
 * when needed, marks it ready and returns it. A cached version is reused only when its folder
 * holds ready.txt, so a build that stopped partway is replaced by a new number rather than reused.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class APINodeCodeEnvImporter {
	private static DKULogger logger = DKULogger.getLogger("dku.code-envs");
	
	public void importEnvIfNeeded(CodeEnvModel.EnvLang envLang, String serviceId, String endpointId,
			File exportedEnvDir, File targetDir, File cacheBaseDir,
			boolean forceRebuildEnv, CodeEnvModel.CodeEnvDeploymentMode deploymentMode, CodeEnvModel.EnvImportSpecificationMode specMode) throws Exception {
		logger.info("Importing env " + envLang + " from " + exportedEnvDir + " to " + targetDir);

		// When targetDir is a link made by an earlier call, this check follows it into the version
		// folder; forceRebuildEnv is not consulted here, so a target that already shows ready.txt
		// is never rebuilt by this method.
		if (joinPath(targetDir, "ready.txt").isFile()) {
			logger.info("Already ready, nothing to do");
			return;
		}

		File unmanagedEnvPath = SpringUtils.getBean(LambdaContext.class).getFile(
				"unmanaged-code-envs",
				envLang.toString().toLowerCase(),
				serviceId,
				endpointId);


		// An unmanaged env under unmanaged-code-envs/<lang lowercased>/<serviceId>/<endpointId>
		// takes precedence over the exported env. Any existing targetDir, or a link left there whose
		// target is gone, is removed because createSymbolicLink fails when the path exists.
		if (unmanagedEnvPath.isDirectory()) {
			logger.infoV("Env for %s %s %s is non-managed, only linking it", envLang, serviceId, endpointId);
			if (targetDir.exists()) {
				DKUFileUtils.forceDelete(targetDir);
			}
			java.nio.file.Files.deleteIfExists(targetDir.toPath());
			java.nio.file.Files.createSymbolicLink(targetDir.toPath(), unmanagedEnvPath.toPath());
			return;
		} else {
			// Returns cacheBaseDir/<hash>/vN, which may be shared by every endpoint whose exported
			// env has the same spec hash.
			File targetVersionDir = importManagedEnv(envLang, exportedEnvDir, cacheBaseDir, forceRebuildEnv, deploymentMode, specMode);
			logger.infoV("Linking %s -> %s", targetDir, targetVersionDir);
			// A link left at targetDir by an earlier run, even one whose target is gone, is
			// removed before linking.
			java.nio.file.Files.deleteIfExists(targetDir.toPath());
			java.nio.file.Files.createSymbolicLink(targetDir.toPath(), targetVersionDir.toPath());
		}
	}
	
	/**
	 * The hash from CodeEnvVersionChecker names the cache folder, so envs with identical specs
	 * resolve to the same folder; the returned folder is always marked ready, whether it was built
	 * now or reused.
	 */
	public File importManagedEnv(CodeEnvModel.EnvLang envLang, File exportedEnvDir, File cacheBaseDir,
			boolean forceRebuildEnv, CodeEnvModel.CodeEnvDeploymentMode deploymentMode, CodeEnvModel.EnvImportSpecificationMode specMode) throws Exception {
		LambdaServerConfig.APINodeCodeEnvsSettings envSettings = SpringUtils.getBean(LambdaContext.class).getConfig().codeEnvsSettings;
		String hash = new CodeEnvVersionChecker().getCodeEnvSpecHash(envLang, exportedEnvDir, specMode);
		logger.info("Hash of the env to import is " + hash);
		File hashCacheRoot = new File(cacheBaseDir, hash);
		String versionToUse;
		boolean needsBuild;
		if (hashCacheRoot.isDirectory()) {
			logger.info("Hash cache root exists");
			// -1 is treated as no "v" entries. Example with v1 and v2 present, so version is 2:
			// forceRebuildEnv gives v3, v2 lacking ready.txt gives v3, otherwise v2 is reused;
			// older numbers are left on disk.
			long version = DKUFileUtils.highestFileNumber(hashCacheRoot, "v");
			if (version == -1) {
				versionToUse = "v1";
				needsBuild = true;
			} else if (forceRebuildEnv) {
                versionToUse = "v" + (version+1);
                needsBuild = true;
			} else if (!new File(hashCacheRoot, "v"+version+"/ready.txt").isFile()) {
				logger.warn("Version " + version + " does not have the ready marker, will rebuild");
				versionToUse = "v" + (version + 1);
				needsBuild = true;
			} else {
				versionToUse = "v"+ version;
				needsBuild = false;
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
			// A folder already at the chosen name is removed so the import starts from an empty
			// directory.
			if (targetVersionDir.exists()) {
				DKUFileUtils.forceDelete(targetVersionDir);
			}
			DKUFileUtils.mkdirs(targetVersionDir);
			DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

			switch(envLang) {
			case PYTHON:
				// targetVersionDir is both the destination and the second folder argument; the API
				// node settings are passed only when preventOverrideFromImportedEnvs is set, and
				// null otherwise.
				CodeEnvImportUtils.importPythonEnvInFolder(DSSAuthCtx.newNone(),
						targetVersionDir,
						exportedEnvDir,
						targetVersionDir,
						deploymentMode,
						specMode,
						logTailBuilder,
						envSettings.preventOverrideFromImportedEnvs ? envSettings : null);
				// The version is flagged not ready before the resources step and is only flagged
				// ready at the end of the method.
				CodeEnvImportUtils.markManagedNotReady(targetVersionDir);
				
				File descFolder = DKUFileUtils.getWithin(targetVersionDir, "desc");
				File resourcesFolder = DKUFileUtils.getWithin(targetVersionDir, "resources");
				File envRootFolder = DKUFileUtils.getWithin(targetVersionDir, "env");
				
				// desc.json from the imported desc folder supplies the installCorePackages and
				// updateResourcesApiNode flags that decide whether the init script runs.
				CodeEnvModel.PythonEnvDesc desc = JSON.parseFile(DKUFileUtils.getWithin(descFolder, "desc.json"), CodeEnvModel.PythonEnvDesc.class);

				File log = DKUFileUtils.getWithin(targetVersionDir, "importPythonEnv.log");
				DKUFileUtils.mkdirsParent(log);
				// The init script runs only when installCorePackages and updateResourcesApiNode
				// are both true and the mode is not EXTERNAL_CONDA_NAMED; its output goes to
				// importPythonEnv.log in the version folder.
				if (desc.installCorePackages) {
					if (deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
						 /* Resources init script is not run for named external conda envs */
					} else if (desc.updateResourcesApiNode) {
						PythonCodeEnvUtils.maybeRunResourcesInitScript(DSSAuthCtx.newNone(),
								hash,
								descFolder,
								envRootFolder,
								resourcesFolder,
								logTailBuilder,
								log,
								null);
					}
				}
				break;
			// R envs have no desc parsing or resources init step after the import.
			case R:
				CodeEnvImportUtils.importREnvInFolder(DSSAuthCtx.newNone(),
						targetVersionDir,
						exportedEnvDir,
						targetVersionDir,
						deploymentMode,
						specMode,
						logTailBuilder,
						envSettings.preventOverrideFromImportedEnvs ? envSettings : null);
				break;
			}
		}

		// Mark ready, whether we built it or not
		CodeEnvImportUtils.markManagedReady(targetVersionDir);
		return targetVersionDir;
	}
	
	/**
	 * Chunks are joined with "/", so joinPath(dir, "a", "b") is dir/a/b.
	 */
	private File joinPath(File base, String... chunks) {
		return new File(base, StringUtils.join(chunks, "/"));
	}
}
