/*
 * Imports an exported code environment into a version folder with desc/, env/ and an optional
 * resources/ link. Each import or register method first deletes the ready.txt marker and only
 * recreates it after every step has succeeded, so an exception part way through leaves the folder
 * without it. The import methods copy desc.json and the spec files, rebuild env/ through the
 * Python or R utilities, and then rewrite desc/actual from the built env. The register methods
 * instead link env/ to a pre-built directory. For the four non-managed deployment modes, only
 * desc.json is copied.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class CodeEnvImportUtils {

	/**
	 * Method called when importing an env. It will only copy the relevant files from the
	 * exported folder and launch env re-building
	 */
	public static CodeEnvModel.PythonEnvDesc importPythonEnvInFolder(final AuthCtx authCtx,
			final File targetDir, final File exportedEnvDir, final File logDir,
			final CodeEnvModel.CodeEnvDeploymentMode deploymentMode, final CodeEnvModel.EnvImportSpecificationMode specMode,
			final DKUtils.SmartLogTailBuilder logTailBuilder,
			final GeneralSettingsDAO.@Nullable AbstractCodeEnvExtraSettings overrideDescDirSettings) throws Exception
	{
		// Must run before any file is touched, so that a failure in a later step cannot leave a
		// stale ready marker beside a half-written folder.
		markManagedNotReady(targetDir);
		final File versionDescFolder = new File(targetDir, "desc");
		final File versionEnvFolder = new File(targetDir, "env");

		CodeEnvModel.PythonEnvDesc pythonEnvDesc = null;
		DKUFileUtils.mkdirs(versionDescFolder);

		FileUtils.copyFileToDirectory(new File(exportedEnvDir, "desc.json"), versionDescFolder);
		// For non-managed modes this parsed desc is the return value; managed modes replace it
		// with the desc that package installation returns.
		pythonEnvDesc = (CodeEnvModel.PythonEnvDesc) JSON.parseFile(new File(versionDescFolder, "desc.json"), CodeEnvModel.PythonEnvDesc.class);

		// In these modes nothing under env/ is created and no spec files are copied, but the
		// folder is still marked ready below.
		if (deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_NON_MANAGED_PATH
				|| deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED
				|| deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_NON_MANAGED
				|| deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED) {
			// do nothing in this case: the env is not managed
		} else {
			// The spec files have to be in desc/spec before the env is created, because both build
			// calls below read versionDescFolder.
			copyPythonFilesAccordingtoSpecMode(exportedEnvDir, specMode, versionDescFolder);

			final File log = ApplicationConfigurator.getFile(logDir, new String[]{"importPythonEnv.log"});
			DKUFileUtils.mkdirsParent(log);

			// The empty env is created before packages are installed into it. Both steps append to
			// the same importPythonEnv.log, and overrideDescDirSettings may be null.
			PythonCodeEnvUtils.createEmptyPyEnvFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, overrideDescDirSettings);
			pythonEnvDesc = PythonCodeEnvUtils.installPyEnvPackagesFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, overrideDescDirSettings);

			// Replaces the snapshot in desc/actual with what is really installed in the env that
			// was just built.
			updateEnvFolderSnapshotFromActualData(authCtx, CodeEnvModel.EnvLang.PYTHON, targetDir, logTailBuilder, log);
		}
		markManagedReady(targetDir);

		return pythonEnvDesc;
	}

	/**
	 * Registers an env that has been pre-built in builtEnvDir.
	 */
	public static void registerPythonEnvInFolder(
			final AuthCtx authCtx,
			final File targetDir, final File exportedEnvDir, final File builtEnvDir,
			final CodeEnvModel.EnvImportSpecificationMode specMode)
		throws Exception
	{
		markManagedNotReady(targetDir);
		final File versionDescFolder = new File(targetDir, "desc");
		final File versionEnvFolder = new File(targetDir, "env");
		
		// create a symlink for the managed env directory
		DKUFileUtils.forceCreateSymbolicLink(versionEnvFolder.toPath(), builtEnvDir.toPath());
		
		DKUFileUtils.mkdirs(versionDescFolder);

		FileUtils.copyFileToDirectory(new File(exportedEnvDir, "desc.json"), versionDescFolder);
		
		copyPythonFilesAccordingtoSpecMode(exportedEnvDir, specMode, versionDescFolder);

		// copyPythonFilesAccordingtoSpecMode has already created desc/actual, so these optional
		// files from the pre-built env land next to the actual package lists.
		File resourcesEnvFile = DKUFileUtils.getWithin(builtEnvDir, new String[]{"resources_env.json"});
		if (resourcesEnvFile.exists()) {
			// the pre-built env contains the actual resources env info
			FileUtils.copyFileToDirectory(resourcesEnvFile, DKUFileUtils.getWithin(versionDescFolder, new String[]{"actual"}));
		}

		File modelsMetadataFile = DKUFileUtils.getWithin(builtEnvDir, new String[]{"models_meta.json"});
		if (modelsMetadataFile.exists()) {
			// the pre-built env contains models metadata info
			FileUtils.copyFileToDirectory(modelsMetadataFile, DKUFileUtils.getWithin(versionDescFolder, new String[]{"actual"}));
		}
		
		// Resources are linked as targetDir/resources rather than copied, so they stay inside
		// builtEnvDir.
		File resourcesFolder = new File(builtEnvDir, "resources");
		if (resourcesFolder.exists()) {
			// the pre-built env contains resources, create the symlink
			File versionResourcesFolder = new File(targetDir, "resources");
			DKUFileUtils.forceCreateSymbolicLink(versionResourcesFolder.toPath(), resourcesFolder.toPath());
		}
		markManagedReady(targetDir);
	}
	
	/**
	 * R counterpart of importPythonEnvInFolder, with no resources_init.py and a log named
	 * importREnv.log. Unlike the Python version, it returns null for non-managed modes, because
	 * rEnvDesc is only assigned in the managed branch.
	 */
	public static CodeEnvModel.REnvDesc importREnvInFolder(final AuthCtx authCtx, final File targetDir, final File exportedEnvDir, final File logDir,
			final CodeEnvModel.CodeEnvDeploymentMode deploymentMode, final CodeEnvModel.EnvImportSpecificationMode specMode,
			final DKUtils.SmartLogTailBuilder logTailBuilder,
			final GeneralSettingsDAO.@Nullable AbstractCodeEnvExtraSettings overrideDescDirSettings) throws Exception
	{
		markManagedNotReady(targetDir);
		final File versionDescFolder = new File(targetDir, "desc");
		final File versionEnvFolder = new File(targetDir, "env");

		DKUFileUtils.mkdirs(versionDescFolder);

		FileUtils.copyFileToDirectory(new File(exportedEnvDir, "desc.json"), versionDescFolder); // desc
		
		CodeEnvModel.REnvDesc rEnvDesc = null;

		if (deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_NON_MANAGED_PATH
				|| deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED
				|| deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_NON_MANAGED
				|| deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED) {
			// do nothing in this case: the env is not managed
		} else {

			copyCommonFilesAccordingToSpecMode(versionDescFolder, specMode, exportedEnvDir, CodeEnvModel.EnvLang.R);

			final File log = ApplicationConfigurator.getFile(logDir, new String[]{"importREnv.log"});
			DKUFileUtils.mkdirsParent(log);

			RCodeEnvUtils.createEmptyREnvFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, overrideDescDirSettings);
			rEnvDesc = RCodeEnvUtils.installREnvPackagesFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, overrideDescDirSettings);

			updateEnvFolderSnapshotFromActualData(authCtx, CodeEnvModel.EnvLang.R, targetDir, logTailBuilder, log);
		}
		markManagedReady(targetDir);

		return rEnvDesc;
	}

	/**
	 * R counterpart of registerPythonEnvInFolder. No resources_env.json, models_meta.json or
	 * resources folder is taken from builtEnvDir.
	 */
	public static void registerREnvInFolder(
			final AuthCtx authCtx,
			final File targetDir, final File exportedEnvDir, final File builtEnvDir,
			final CodeEnvModel.EnvImportSpecificationMode specMode)
		throws Exception
	{
		markManagedNotReady(targetDir);
		final File versionDescFolder = new File(targetDir, "desc");
		final File versionEnvFolder = new File(targetDir, "env");
		
		// create a symlink for the managed env directory
		DKUFileUtils.forceCreateSymbolicLink(versionEnvFolder.toPath(), builtEnvDir.toPath());
		
		DKUFileUtils.mkdirs(versionDescFolder);

		FileUtils.copyFileToDirectory(new File(exportedEnvDir, "desc.json"), versionDescFolder);
		
		copyCommonFilesAccordingToSpecMode(versionDescFolder, specMode, exportedEnvDir, CodeEnvModel.EnvLang.R);
		
		markManagedReady(targetDir);
	}

	/**
	 * Recomputes the installed state of envFolder/env and writes it under envFolder/desc/actual.
	 * For Python it also writes actual/info.json holding only the Python version. Any language
	 * other than PYTHON or R falls to the default branch and writes nothing.
	 */
	static void updateEnvFolderSnapshotFromActualData(final AuthCtx authCtx,
			final CodeEnvModel.EnvLang envLang, final File envFolder, final DKUtils.SmartLogTailBuilder logTailBuilder,
			final File log)
		throws IOException, InterruptedException
	{
		final File descDir = new File(envFolder, "desc");
		
		switch (envLang) {
		case PYTHON:
			final CodeEnvModel.PythonEnvActualData fullData = PythonCodeEnvUtils.computePyEnvActualData(authCtx, resolveFile(envFolder, "env"), logTailBuilder, log);
			updateEnvFolderSnapshotFromActualData(envLang, descDir, fullData);

			// keep the python version in a separate JSON
			final CodeEnvModel.PythonEnvInfo envInfo = new CodeEnvModel.PythonEnvInfo();
			envInfo.pythonVersion = fullData.pythonVersion;
			FileUtils.writeStringToFile(resolveFile(descDir, "actual/info.json"), JSON.json(envInfo), StandardCharsets.UTF_8);
			break;
		case R:
			final CodeEnvModel.REnvActualData fullREnvData = RCodeEnvUtils.computeREnvActualData(authCtx, resolveFile(envFolder, "env"), logTailBuilder, log);
			updateEnvFolderSnapshotFromActualData(envLang, descDir, fullREnvData);
			break;
		default:
			break;
		}
	}

	/**
	 * Given a specMode, copy the relevant files from exportedEnvDir into the `spec/` folder of versionDescFolder.
	 * 
	 * This method also creates the `spec/` and `actual/` folders of versionDescFolder.
	 */
	private static void copyCommonFilesAccordingToSpecMode(
			final File versionDescFolder,
			final CodeEnvModel.EnvImportSpecificationMode specMode,
			final File exportedEnvDir,
			final CodeEnvModel.EnvLang envLang)
	throws IOException
	{
		// Both folders are created even when specMode is neither ACTUAL nor SPECIFIED; in that
		// case no files are copied and spec/ stays empty.
		DKUFileUtils.mkdirs(new File(versionDescFolder, "spec"));
		DKUFileUtils.mkdirs(new File(versionDescFolder, "actual"));

		List<File> filesToCopy = new ArrayList<>();

		// Whichever folder the files come from, they are copied into desc/spec. For example,
		// ACTUAL with R copies actual/ followed by R's package file name, plus
		// actual/environment.spec, into desc/spec.
		switch (specMode) {
		case ACTUAL:
			filesToCopy.add(new File(exportedEnvDir, "actual/" + envLang.getPackageFileName()));
			filesToCopy.add(new File(exportedEnvDir, "actual/environment.spec"));
			break;
		case SPECIFIED:
			filesToCopy.add(new File(exportedEnvDir, "spec/" + envLang.getPackageFileName()));
			filesToCopy.add(new File(exportedEnvDir, "spec/environment.spec"));
			break;
		default:
			break;
		}

		// Files that are missing from the export are skipped without error, so an export without
		// environment.spec simply yields no spec file.
		for (final File file : filesToCopy) {
			if (file.exists()) FileUtils.copyFileToDirectory(file, new File(versionDescFolder, "spec"));
		}
	}

	/**
	 * Adds Python's optional resources_init.py on top of the common package and environment files.
	 */
	private static void copyPythonFilesAccordingtoSpecMode(
			final File exportedEnvDir,
			final CodeEnvModel.EnvImportSpecificationMode specMode,
			final File versionDescFolder)
		throws IOException
	{
		copyCommonFilesAccordingToSpecMode(versionDescFolder, specMode, exportedEnvDir, CodeEnvModel.EnvLang.PYTHON);

		// use spec resources_init script if available on export
		File resourcesInitScript = DKUFileUtils.getWithin(exportedEnvDir, new String[]{"spec", "resources_init.py"});
		// The script is always taken from the export's spec/ folder, even when specMode is ACTUAL.
		if (resourcesInitScript.exists()) {
			FileUtils.copyFileToDirectory(resourcesInitScript, DKUFileUtils.getWithin(versionDescFolder, new String[]{"spec"}));
		}
	}

	private static void updateEnvFolderSnapshotFromActualData(
			final CodeEnvModel.EnvLang envLang,
			final File descDir,
			final CodeEnvModel.AbstractEnvActualData fullData)
		throws IOException
	{
		// The conda spec is written only for conda envs; otherwise any existing
		// actual/environment.spec is left unchanged. The package file below is overwritten in both
		// cases with nocondaEnvSpec.
		if (fullData.conda) {
			File actualSpecFile = resolveFile(descDir, "actual/environment.spec");
			DKUFileUtils.mkdirsParent(actualSpecFile);
			FileUtils.writeStringToFile(actualSpecFile, fullData.condaEnvSpec, StandardCharsets.UTF_8);
		}

		File actualReqsFile = resolveFile(descDir, "actual/" + envLang.getPackageFileName());
		DKUFileUtils.mkdirsParent(actualReqsFile);
		FileUtils.writeStringToFile(actualReqsFile, fullData.nocondaEnvSpec, StandardCharsets.UTF_8);
	}

	// managed code envs require an extra "ready.txt" file, to be created only once the env is ready to be used
	public static void markManagedReady(File versionFolder) throws IOException {
		// Uses createIfNotExists, so calling it again on a folder that is already ready changes
		// nothing.
		DKUFileUtils.createIfNotExists(new File(versionFolder, "ready.txt"));
	}

	/**
	 * Does nothing when the marker is absent, so a fresh target folder can be passed here safely.
	 */
	public static void markManagedNotReady(File versionFolder) throws IOException {
		File readyFile = new File(versionFolder, "ready.txt");
		if (readyFile.exists()) {
			DKUFileUtils.forceDelete(readyFile);
		}
	}

	/**
	 * Delegates to DSSTempUtils with the fixed category "codeenv-import" and the caller's prefix,
	 * and returns the AutoDelete handle it gives back.
	 */
	public static AutoDelete getTempImportFolder(String prefix) throws IOException {
		return DSSTempUtils.getTempFolder("codeenv-import", prefix);
	}
	
	/**
	 * Joins the chunks with "/" under parent. For example, resolveFile(descDir,
	 * "actual/info.json") gives descDir/actual/info.json, and a single chunk is used unchanged.
	 */
	private static File resolveFile(File parent, String... chunks) {
		return new File(parent, StringUtils.join(chunks, "/"));
	}
}
