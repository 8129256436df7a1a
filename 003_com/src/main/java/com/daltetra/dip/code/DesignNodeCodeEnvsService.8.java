package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesEnvVariables;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesModelsMeta;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvSpecData;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnv;
import com.daltetra.dip.code.PythonCodeEnvUtils.AddResourcesZipResult;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.reports.IReflectedEventsService.ReflectedEvent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This service runs in design nodes, manipulate code envs resources & specs on the design node filesystem
 */
@Service
public class DesignNodeCodeEnvsService {
    @Autowired
    private DesignNodeCodeEnvsAccessService accessService;
    @Autowired
    private IPubSubService pubSubService;

    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");

    /**
     * Updates an environment spec from plugin.
     */
    public void updateSpecFromPlugin(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, File pluginEnvFolder) throws IOException {
        // The spec import commits in its own transaction before the desc update starts. If the
        // desc update fails, the imported spec stays in place.
        importSpecToDirectory(authCtx, envLang, envName, pluginEnvFolder);
        // Only Python descs are updated from the plugin folder; for R, only the spec is imported.
        if (envLang == CodeEnvModel.EnvLang.PYTHON) {
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                RelFile envDescFile = new RelFile(envLang.getFolderName(), envName, "desc.json");
                PythonEnvDesc envDesc = t.readObjectUnsafe(envDescFile, PythonEnvDesc.class);
                CodeEnvUtilsBase.updatePluginPythonEnvDesc(pluginEnvFolder, envDesc);
                t.writeObject(envDescFile, envDesc);
                t.commit("Updating plugin code environment descriptor from " + pluginEnvFolder.getAbsolutePath());
            }
        }
    }

    /**
     * Updates a code env specs, from a business app-provided source.
     */
    public void updateSpecFromBusinessApp(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, File businessAppEnvFolder) throws IOException {
        importSpecToDirectory(authCtx, envLang, envName, businessAppEnvFolder);
    }

    /**
     * Updates a code env internal spec, from its internal resources.
     */
    public void updateSpecFromInternalResources(
        AuthCtx authCtx,
        DSSInternalCodeEnv dssInternalCodeEnv,
        DKUtils.SmartLogTailBuilder tailBuilder,
        File log) throws IOException {
        tailBuilder.appendLine("Updating code environment spec from DSS internal resources ...");
        CodeEnvUtilsBase.addLogHeader(authCtx, log, "update internal code env spec", "");
        String envName = dssInternalCodeEnv.getCodeEnvName();
        File envFolder = dssInternalCodeEnv.getResourceSpecFolder();
        // note : the internal code env is necessarily python
        importSpecToDirectory(authCtx,  CodeEnvModel.EnvLang.PYTHON , envName, envFolder, true, true);
    }
    private EnvSpecData<CodeEnvModel.AbstractEnvDesc> updateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang language, final String envName,
            CodeEnvUpdateSettings updateSettings, DKUtils.SmartLogTailBuilder tailBuilder, File log) throws Exception {
        tailBuilder.appendLine("Updating code environment according to spec ...");

        File actualEnvFolder = actualEnvFolder(language, envName);

        EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData = getEnvSpecData(language, envName);

        if (!FeatureFlags.isEnabled("skipCodeEnvLocalBuild")) {
            switch (language) {
                case PYTHON:
                    // Conda runs before the package manager so that pip or R packages are
                    // installed into the conda env. Conda always gets the upgrade flag, while pip
                    // and R follow updateSettings.
                    if (specData.desc.conda) {
                        CodeEnvPackageSystems.CONDA_PYTHON.install(authCtx, actualEnvFolder, specData.desc, true, specData.condaEnvSpec, true, specData.desc.conda, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(specData.desc));
                    }
                    CodeEnvPackageSystems.PIP.install(authCtx, actualEnvFolder, specData.desc, true, specData.packageList, updateSettings.upgradeAllPackages, specData.desc.conda, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(specData.desc));
                    break;
                case R:
                    if (specData.desc.conda) {
                        CodeEnvPackageSystems.CONDA_R.install(authCtx, actualEnvFolder, specData.desc, true, specData.condaEnvSpec, true, specData.desc.conda, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(specData.desc));
                    }
                    CodeEnvPackageSystems.R.install(authCtx, actualEnvFolder, specData.desc, true, specData.packageList, updateSettings.upgradeAllPackages, specData.desc.conda, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(specData.desc));
                    break;
            }

            // The snapshot is taken only after a real install. When the flag skips the build, the
            // actual data is left as it was, but the spec data is still returned.
            updateEnvSnapshotFromActualData(authCtx, language, envName, "Updated packages", tailBuilder, log);
        } else {
            tailBuilder.appendLine("Skipping local build");
        }
        return specData;
    }

    /**
     * The desc is cast by language, so a Python env's desc.json must hold a PythonEnvDesc and an R
     * env's desc.json an REnvDesc.
     */
    private void recreateEnvAccordingToSpec(AuthCtx authCtx, final EnvLang language, final String envName, SmartLogTailBuilder tailBuilder, File log) throws Exception {
        EnvSpecData<AbstractEnvDesc> specData = getEnvSpecData(language, envName);
        switch (language) {
            case PYTHON:
                recreatePythonEnv(authCtx, envName, (PythonEnvDesc)specData.desc, tailBuilder, log);
                break;
            case R:
                recreateREnv(authCtx, envName, (REnvDesc) specData.desc, tailBuilder, log);
                break;
        }
    }

    public static String getResourcesPath(final EnvLang envLang, final String envName) {
        // Resources live under the config dir, at code-envs/resources/<language folder>/<envName>.
        // This is separate from the env definition that the transaction provider handles.
        return ApplicationConfigurator.getFile("code-envs", "resources", envLang.getFolderName(), envName).getAbsolutePath();
    }

    public AddResourcesZipResult uploadResourcesZip(final EnvLang envLang, final String envName, final String relativePath, final InputStream resourcesInputStream, final String resourcesFileName, final boolean overwrite) throws IOException {
        File resourcesFolder = new File(getResourcesPath(envLang, envName));
        return PythonCodeEnvUtils.addResourcesZip(resourcesFolder, relativePath, resourcesInputStream, resourcesFileName, overwrite);
    }

    public FSBrowsePath browseResourcesDir(final EnvLang envLang, final String envName, final String relativePath, final boolean withDirectoriesSize) throws DKUSecurityException, IOException {
        return FSBrowsePath.browse(getResourcesPath(envLang, envName), relativePath, withDirectoriesSize);
    }

    public void clearResourcesDir(final EnvLang envLang, final String envName) throws IOException {
        File resourcesDir = new File(getResourcesPath(envLang, envName));
        // This removes the resources folder itself, not just its contents. A missing folder is a
        // no-op.
        if (resourcesDir.exists()) {
            DKUFileUtils.forceDelete(resourcesDir);
        }
    }

    public String deleteResource(final EnvLang envLang, final String envName, final String path) throws IOException, DKUSecurityException {
        // The path is resolved against the resources folder. A file that is not there is a no-op,
        // and the given path is returned unchanged either way.
        File fileToDelete = PythonCodeEnvUtils.resolveSafely(new File(getResourcesPath(envLang, envName)), path);
        if (fileToDelete.exists()) {
            DKUFileUtils.forceDelete(fileToDelete);
        }
        return path;
    }


    public FSBrowsePath renameResource(final CodeEnvModel.EnvLang envLang, final String envName, String path, String newName) throws IOException, DKUSecurityException {
        String destPath = CodeEnvUtilsBase.validateAndGetRenamedResourcePath(path, newName);
        return moveResource(envLang, envName, path, destPath);
    }

    public FSBrowsePath moveResource(final CodeEnvModel.EnvLang envLang, final String envName, String sourcePath, String destPath) throws IOException, DKUSecurityException {
        String resourcesPath = getResourcesPath(envLang, envName);
        File resourcesFolder = new File(resourcesPath);
        // Both paths are resolved against the resources folder, so a move cannot leave it.
        File sourceFile = CodeEnvUtilsBase.resolveSafely(resourcesFolder, sourcePath);
        File destFile = CodeEnvUtilsBase.resolveSafely(resourcesFolder, destPath);
        // Files.move is called without REPLACE_EXISTING, so an existing destination is rejected
        // rather than overwritten.
        try {
            Files.move(sourceFile.toPath(), destFile.toPath());
        } catch (FileAlreadyExistsException e) {
            throw new IOException("File name " + destPath + " already exists", e);
        } catch (IOException e) {
            throw new IOException("Error renaming file " + sourcePath, e);
        }
        // The listing returned is of the source's parent folder, so sourcePath needs a parent
        // segment; for example, "models/a.bin" lists "models".
        return FSBrowsePath.browse(resourcesPath, Paths.get(sourcePath).getParent().toString(), true);
    }

    public CodeEnvResourcesEnvVariables getResourcesEnvVars(final EnvLang envLang, final String envName) throws IOException {
        CodeEnvResourcesEnvVariables resourcesEnvVariables = new CodeEnvResourcesEnvVariables();
        try (Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            // Only Python envs have a resources env file. R envs, or a missing file, yield an
            // empty default object.
            if (envLang == CodeEnvModel.EnvLang.PYTHON) {
                RelFile resourcesEnvRelFile = new RelFile(envLang.getFolderName(), envName, "actual", "resources_env.json");
                if (t.exists(resourcesEnvRelFile)) {
                    resourcesEnvVariables = JSON.parseFile(t.resolve(resourcesEnvRelFile), CodeEnvResourcesEnvVariables.class);
                }
            }
        }
        return resourcesEnvVariables;
    }

    public CodeEnvResourcesModelsMeta getResourcesModelsMeta(final String envName) throws IOException {
        CodeEnvResourcesModelsMeta resourcesModelsMeta = new CodeEnvResourcesModelsMeta();
        // A blank name returns an empty object without opening a transaction.
        if (StringUtils.isNotBlank(envName)) {
            try (Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
                RelFile resourcesModelsMetaFile = new RelFile(EnvLang.PYTHON.getFolderName(), envName, "actual", "models_meta.json");
                if (t.exists(resourcesModelsMetaFile)) {
                    resourcesModelsMeta = JSON.parseFile(t.resolve(resourcesModelsMetaFile), CodeEnvResourcesModelsMeta.class);
                    // The event is published on every call that finds the file, not just the
                    // first.
                    ReflectedEvent event = new ReflectedEvent("codeenv-list-resources-models", JSON.toJsonObject(resourcesModelsMeta.getResourcesModelsMetaSizes()));
                    pubSubService.publish(new ReflectedEventEvent(event));
                }
            }
        }
        return resourcesModelsMeta;
    }

    public void exportEnvDefToFS(EnvLang envLang, String envName, ReadWriteFS targetFS) throws IOException {
        try (Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            RelFile sourceEnvDir = new RelFile(envLang.getFolderName(), envName);
            // Only desc.json is required; every other file in the copy list below is optional and
            // is skipped with a log line when absent.
            if (!t.exists(new RelFile(sourceEnvDir, "desc.json"))) {
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV,
                    "Code env '" + envName + "' doesn't exist");
            }
            logger.info("Exporting env from " + sourceEnvDir.getFullPath());
            // The spec and actual folders are created only when the source has them, so that the
            // file copies below have a parent to land in. desc.json is written with no-mkdir, so
            // the target root must already exist.
            if (t.exists(new RelFile(sourceEnvDir, "spec"))) {
                targetFS.makeDirectory(new RelFile("spec"));
            }
            if (t.exists(new RelFile(sourceEnvDir, "actual"))) {
                targetFS.makeDirectory(new RelFile("actual"));
            }
            List<Pair<RelFile, RelFile>> toCopy = Lists.newArrayList();
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "spec", "environment.spec"), new RelFile("spec", "environment.spec")));
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "spec", envLang.getPackageFileName()), new RelFile("spec", envLang.getPackageFileName())));
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "actual", "environment.spec"), new RelFile("actual", "environment.spec")));
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "actual", envLang.getPackageFileName()), new RelFile("actual", envLang.getPackageFileName())));
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "spec", "resources_init.py"), new RelFile("spec", "resources_init.py")));

            for (Pair<RelFile, RelFile> p : toCopy) {
                logger.info("Copying " + p.first.getFullPath() + " to " + p.second.getFullPath());
                if (t.exists(p.first)) {
                    FSUtils.newRecursiveCopy().from(t, p.first).to(targetFS, p.second).run();
                } else {
                    logger.info("  -> nothing to copy");
                }
            }

            AbstractEnvDesc desc;
            switch (envLang) {
                case PYTHON:
                    desc = t.readObject(new RelFile(sourceEnvDir, "desc.json"), PythonEnvDesc.class);
                    break;
                case R:
                    desc = t.readObject(new RelFile(sourceEnvDir, "desc.json"), REnvDesc.class);
                    break;
                default:
                    throw new Error("unreachable");
            }
            // The exported definition carries no owner and no permissions and is usable by all, so
            // whoever imports it does not inherit the source node's access rules.
            desc.owner = null;
            desc.usableByAll = true;
            desc.permissions.clear();
            targetFS.writeObjectNoMkdir(new RelFile("desc.json"), desc);
        }
    }

    public void exportEnvDefToDirectory(EnvLang envLang, String envName, File targetDirectory) throws IOException {
        logger.info("Exporting env " + envName + " to " + targetDirectory.getAbsolutePath());
        exportEnvDefToFS(envLang, envName, NativeFS.from(targetDirectory).build());
    }

    public void exportEnvDefStandalone(EnvLang envLang, String envName, File targetDirectory) throws IOException {
        File subTargetDirectory = new File(targetDirectory, envLang.getFolderName());
        // The mkdir result is ignored, so an existing subfolder is reused.
        subTargetDirectory.mkdir();
        exportEnvDefToDirectory(envLang, envName, subTargetDirectory);
    }

    public void importSpecToDirectory(AuthCtx authCtx, EnvLang envLang, String envName,  File sourceDirectory) throws IOException {
        importSpecToDirectory(authCtx, envLang, envName, sourceDirectory, false, false);
    }

    public void importSpecToDirectory(AuthCtx authCtx, EnvLang envLang, String envName,  File sourceDirectory, boolean syncPresetFields, boolean clearSpec) throws IOException {
        try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
            NativeFS sourceFS = NativeFS.from(sourceDirectory).build();
            RelFile targetEnvDir = new RelFile(envLang.getFolderName(), envName);
            logger.info("Importing env from " + sourceDirectory.getAbsolutePath() + " to " + targetEnvDir.getFullPath());

            RelFile specFolder = new RelFile(targetEnvDir, "spec");
            // Clearing first means the spec ends up as an exact copy of the source, with no stale
            // files left from an earlier spec. Nothing is written until the commit at the end of
            // this transaction.
            if(clearSpec) {
                t.deleteDirectory(specFolder);
            }

            List<Pair<RelFile, RelFile>> toCopy = Lists.newArrayList();
            // The first pair copies the whole spec folder recursively. The file pairs after it
            // target paths inside that same folder.
            toCopy.add(new Pair<>(new RelFile("spec"), specFolder));
            toCopy.add(new Pair<>(new RelFile("spec", "environment.spec"), new RelFile(specFolder, "environment.spec")));
            toCopy.add(new Pair<>(new RelFile("spec", envLang.getPackageFileName()), new RelFile(specFolder, envLang.getPackageFileName())));
            toCopy.add(new Pair<>(new RelFile("spec", "resources_init.py"), new RelFile(specFolder, "resources_init.py")));

            for (Pair<RelFile, RelFile> p : toCopy) {
                logger.info("Copying " + p.first.getFullPath() + " to " + p.second.getFullPath());
                if (sourceFS.exists(p.first)) {
                    FSUtils.newRecursiveCopy().from(sourceFS, p.first).to(t, p.second).run();
                } else {
                    logger.info("  -> nothing to copy");
                }
            }

            // Preset syncing applies only to Python, and it requires a desc.json at the source
            // root. Without one, the import fails before commit.
            if (envLang == EnvLang.PYTHON && syncPresetFields) {
                RelFile envDescFile = new RelFile(targetEnvDir, "desc.json");
                RelFile presetDescFile = new RelFile("desc.json");
                if (!sourceFS.exists(presetDescFile)) {
                    throw new IllegalArgumentException("Unable to import predefined container hooks, no desc file found in " + sourceDirectory.getAbsolutePath());
                }
                PythonEnvDesc presetDesc = (PythonEnvDesc) sourceFS.readObject(presetDescFile, PythonEnvDesc.class);

                // When the env already has a desc, only the core-package and container-hook fields
                // come from the preset, and owner and permissions stay as they are.
                if (t.exists(envDescFile)) {
                    PythonEnvDesc envDesc = t.readObjectUnsafe(envDescFile, PythonEnvDesc.class);
                    envDesc.corePackagesSet = presetDesc.corePackagesSet;
                    envDesc.installCorePackages = presetDesc.installCorePackages;
                    envDesc.predefinedContainerHooks = presetDesc.predefinedContainerHooks;
                    t.writeObject(envDescFile, envDesc);
                } else {
                    // When there is no desc yet, the whole preset desc is adopted and the caller
                    // becomes owner. creationTag is fresh and versionTag equals it, so the env
                    // starts at its first version.
                    logger.warnV("Code env desc file not found in %s: will import whole desc file from %s",
                            targetEnvDir.getFullPath(), sourceDirectory.getAbsolutePath());
                    presetDesc.owner = authCtx.getIdentifier();
                    presetDesc.usableByAll = true;
                    presetDesc.permissions.clear();
                    presetDesc.creationTag = VersionTag.increment(null, authCtx.getIdentifier());
                    presetDesc.versionTag = presetDesc.creationTag;
                    t.writeObject(envDescFile, presetDesc);
                }
            }

            t.commit("Importing specs from " + sourceDirectory.getAbsolutePath());
        }
    }
}
