package com.daltetra.dip.code;

import static com.daltetra.dip.code.PythonCodeEnvPackagesUtils.getEnvPackages;
import static com.daltetra.dip.code.PythonCodeEnvPackagesUtils.PythonEnvPackages.TensorflowSupport.LATEST_GPU;
import static com.daltetra.dip.containers.images.ContainerExecImagesHelper.builtForContainerConf;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.MLTaskCodeEnvCompatibilityComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvSpecData;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.CodeEnvMLflowCompat;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.CodeEnvTestCompat;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.PythonEnvPackages;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.PythonEnvPackages.MXNetSupport;
import com.daltetra.dip.codestudio.template.ICodeStudioTemplatesService;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.dataflow.cde.ICDEImageBuilderService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.imagerebuild.CodeEnvImageBuildService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.server.services.JupyterService.KernelSpec;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignNewREnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;
import java.util.function.Function;
import java.util.stream.Collectors;
import com.daltetra.dip.server.notifications.backend.CodeEnvChangedEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvChangedEvent.ActionType;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvModel.ContainerConfBearingDesc;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.NotImplementedException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import static com.daltetra.dip.ApplicationConfigurator.getFile;
import static com.daltetra.dip.utils.DKUFileUtils.forceDelete;
import static com.daltetra.dip.utils.DKUFileUtils.getWithin;
import static com.daltetra.dip.utils.DKUFileUtils.mkdirs;
import static com.daltetra.dip.utils.DKUFileUtils.mkdirsParent;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.code.CodeEnvModel.AbstractDesignUIEnv;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesEnvVariables;
import com.daltetra.dip.dao.GeneralSettingsDAO.AbstractCodeEnvExtraSettings;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvSettings;
import com.daltetra.dip.code.CodeEnvModel.DesignUIREnv;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvInfo;
import com.daltetra.dip.code.CodeEnvModel.PythonInterpreterChange;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.containers.images.ContainerExecImagesBuilder;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesModelsMeta;
import com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnv;
import com.daltetra.dip.code.PythonCodeEnvUtils.AddResourcesZipResult;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.reports.IReflectedEventsService.ReflectedEvent;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Lists;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvActualData;
import com.daltetra.dip.code.CodeEnvModel.EnvDeletionResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvActualData;
import com.daltetra.dip.code.CodeEnvModel.REnvActualData;
import com.daltetra.dip.containers.images.ContainerExecDockerFilePreparer;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import java.io.OutputStream;

/**
 * This service runs in design nodes, manipulate code envs resources & specs on the design node filesystem
 */
@Service
public class DesignNodeCodeEnvsService {
    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");

    /**
     * Updates an environment spec from plugin.
     */
    public void updateSpecFromPlugin(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, File pluginEnvFolder) throws IOException {
        // The spec folder is copied first, in its own committed write transaction, so the Python
        // desc update below runs in a second transaction that sees the imported files. R envs only
        // get their spec refreshed and keep desc.json unchanged.
        importSpecToDirectory(authCtx, envLang, envName, pluginEnvFolder);
        if (envLang == CodeEnvModel.EnvLang.PYTHON) {
            // desc.json must already exist for this env. The plugin-derived settings are merged in
            // from the plugin folder by CodeEnvUtilsBase.updatePluginPythonEnvDesc, and the whole
            // object is written back before the commit.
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
        // Unlike the plugin path, only spec files are copied here, without clearing and without
        // touching desc.json, so a spec file absent from the business-app folder keeps its
        // previous content.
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
        // The line goes to the live progress tail seen by the caller, while addLogHeader writes a
        // section header into the persistent log file. Both happen before the import, so a failure
        // shows up under this step.
        tailBuilder.appendLine("Updating code environment spec from DSS internal resources ...");
        CodeEnvUtilsBase.addLogHeader(authCtx, log, "update internal code env spec", "");
        // The import below passes clearSpec=true, which deletes the existing spec folder first so
        // the result matches the internal resources exactly. It also passes syncPresetFields=true,
        // which copies corePackagesSet, installCorePackages and predefinedContainerHooks from the
        // resource desc.json; that file must exist or an IllegalArgumentException is thrown.
        String envName = dssInternalCodeEnv.getCodeEnvName();
        File envFolder = dssInternalCodeEnv.getResourceSpecFolder();
        // note : the internal code env is necessarily python
        importSpecToDirectory(authCtx,  CodeEnvModel.EnvLang.PYTHON , envName, envFolder, true, true);
    }
    /**
     * Installs the stored spec into the on-disk env and returns the spec that was read, so callers
     * can reuse its resources_init.py text without reading the store again. The env folder must
     * already exist, as created by createPythonEnv, createREnv or a recreate.
     */
    private EnvSpecData<CodeEnvModel.AbstractEnvDesc> updateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang language, final String envName,
            CodeEnvUpdateSettings updateSettings, DKUtils.SmartLogTailBuilder tailBuilder, File log) throws Exception {
        tailBuilder.appendLine("Updating code environment according to spec ...");

        // This is the installed environment directory, code-envs/<language folder>/<envName>,
        // which is separate from the desc and spec files in the store.
        File actualEnvFolder = actualEnvFolder(language, envName);

        // Spec texts are filled only for managed and internal deployment modes. For other modes
        // they stay null, and the installers below receive null lists.
        EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData = getEnvSpecData(language, envName);

        // With the skipCodeEnvLocalBuild feature flag on, no package is installed and the actual
        // snapshot is not refreshed. The spec data is still returned, so callers can go on with
        // the resources script and image builds.
        if (!FeatureFlags.isEnabled("skipCodeEnvLocalBuild")) {
            switch (language) {
                case PYTHON:
                    // For conda envs the conda spec is installed before the pip step, so pip runs
                    // on top of the conda-provided packages. In the argument slot where the pip
                    // call passes updateSettings.upgradeAllPackages, the conda call passes a
                    // constant true.
                    if (specData.desc.conda) {
                        CodeEnvPackageSystems.CONDA_PYTHON.install(authCtx, actualEnvFolder, specData.desc, true, specData.condaEnvSpec, true, specData.desc.conda, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(specData.desc));
                    }
                    // pip runs for every Python env that reaches this point, conda or not, and the
                    // caller's upgradeAllPackages flag controls this step.
                    CodeEnvPackageSystems.PIP.install(authCtx, actualEnvFolder, specData.desc, true, specData.packageList, updateSettings.upgradeAllPackages, specData.desc.conda, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(specData.desc));
                    break;
                case R:
                    // R follows the same two-step order: the conda R spec first when desc.conda is
                    // set, then the R package list.
                    if (specData.desc.conda) {
                        CodeEnvPackageSystems.CONDA_R.install(authCtx, actualEnvFolder, specData.desc, true, specData.condaEnvSpec, true, specData.desc.conda, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(specData.desc));
                    }
                    CodeEnvPackageSystems.R.install(authCtx, actualEnvFolder, specData.desc, true, specData.packageList, updateSettings.upgradeAllPackages, specData.desc.conda, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(specData.desc));
                    break;
            }

            // After installation the installed package lists are recomputed from the env itself
            // and written under actual/. The UI can then compare what spec asks for with what is
            // really installed.
            updateEnvSnapshotFromActualData(authCtx, language, envName, "Updated packages", tailBuilder, log);
        } else {
            tailBuilder.appendLine("Skipping local build");
        }
        return specData;
    }

    /**
     * Only wipes and recreates an empty env; no package is installed here, so callers follow it
     * with updateEnvAccordingToSpec. recreatePythonEnv and recreateREnv leave every mode other
     * than the managed and internal ones untouched.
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

    /**
     * Resolves code-envs/resources/<language folder>/<envName> as an absolute path string;
     * getEnvResourcesDir resolves the same location as a File. It is static, so callers can locate
     * the folder without a service instance.
     */
    public static String getResourcesPath(final EnvLang envLang, final String envName) {
        return ApplicationConfigurator.getFile("code-envs", "resources", envLang.getFolderName(), envName).getAbsolutePath();
    }

    /**
     * The same zip helper serves both languages because only the target folder depends on envLang.
     * relativePath, overwrite and the file name are passed through unchanged.
     */
    public AddResourcesZipResult uploadResourcesZip(final EnvLang envLang, final String envName, final String relativePath, final InputStream resourcesInputStream, final String resourcesFileName, final boolean overwrite) throws IOException {
        File resourcesFolder = new File(getResourcesPath(envLang, envName));
        return PythonCodeEnvUtils.addResourcesZip(resourcesFolder, relativePath, resourcesInputStream, resourcesFileName, overwrite);
    }

    public FSBrowsePath browseResourcesDir(final EnvLang envLang, final String envName, final String relativePath, final boolean withDirectoriesSize) throws DKUSecurityException, IOException {
        // The listing is relative to the env's resources root, so an empty relativePath lists the
        // root itself. withDirectoriesSize is forwarded as given.
        return FSBrowsePath.browse(getResourcesPath(envLang, envName), relativePath, withDirectoriesSize);
    }

    public void clearResourcesDir(final EnvLang envLang, final String envName) throws IOException {
        File resourcesDir = new File(getResourcesPath(envLang, envName));
        // A missing folder counts as already cleared, so deleting an env that never had resources
        // does not fail. Otherwise the folder and everything in it are removed.
        if (resourcesDir.exists()) {
            DKUFileUtils.forceDelete(resourcesDir);
        }
    }

    public String deleteResource(final EnvLang envLang, final String envName, final String path) throws IOException, DKUSecurityException {
        // The client path is resolved against the resources folder through resolveSafely before
        // anything is deleted. A path that resolves to nothing existing is not an error, and the
        // original path string is returned so the caller can echo which entry was removed.
        File fileToDelete = PythonCodeEnvUtils.resolveSafely(new File(getResourcesPath(envLang, envName)), path);
        if (fileToDelete.exists()) {
            DKUFileUtils.forceDelete(fileToDelete);
        }
        return path;
    }


    public FSBrowsePath renameResource(final CodeEnvModel.EnvLang envLang, final String envName, String path, String newName) throws IOException, DKUSecurityException {
        // A rename is a move inside the resources folder. The helper validates newName and builds
        // the destination path, then moveResource performs the move and returns the refreshed
        // listing.
        String destPath = CodeEnvUtilsBase.validateAndGetRenamedResourcePath(path, newName);
        return moveResource(envLang, envName, path, destPath);
    }

    public FSBrowsePath moveResource(final CodeEnvModel.EnvLang envLang, final String envName, String sourcePath, String destPath) throws IOException, DKUSecurityException {
        String resourcesPath = getResourcesPath(envLang, envName);
        File resourcesFolder = new File(resourcesPath);
        // Both ends are resolved against the same resources folder, so a move only happens between
        // two locations the resolver accepts under that root.
        File sourceFile = CodeEnvUtilsBase.resolveSafely(resourcesFolder, sourcePath);
        File destFile = CodeEnvUtilsBase.resolveSafely(resourcesFolder, destPath);
        try {
            // Files.move is called without options, so it fails when the destination already
            // exists. The FileAlreadyExistsException handler must come before the IOException one
            // because it is a subclass. It reports the destination name, while other failures
            // report the source.
            Files.move(sourceFile.toPath(), destFile.toPath());
        } catch (FileAlreadyExistsException e) {
            throw new IOException("File name " + destPath + " already exists", e);
        } catch (IOException e) {
            throw new IOException("Error renaming file " + sourcePath, e);
        }
        // The listing returned is of the source's parent folder; for example, "models/a.bin" lists
        // "models", and a top-level resource lists the resources folder itself.
        java.nio.file.Path sourceParent = Paths.get(sourcePath).getParent();
        return FSBrowsePath.browse(resourcesPath, sourceParent == null ? "" : sourceParent.toString(), true);
    }

    public CodeEnvResourcesEnvVariables getResourcesEnvVars(final EnvLang envLang, final String envName) throws IOException {
        // The result starts as an empty object, so R envs and Python envs without
        // actual/resources_env.json get an empty variable set rather than null.
        CodeEnvResourcesEnvVariables resourcesEnvVariables = new CodeEnvResourcesEnvVariables();
        try (Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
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
        // A blank name returns empty metadata without opening a transaction. Only the Python
        // folder is searched, whatever language the env has.
        if (StringUtils.isNotBlank(envName)) {
            try (Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
                RelFile resourcesModelsMetaFile = new RelFile(EnvLang.PYTHON.getFolderName(), envName, "actual", "models_meta.json");
                if (t.exists(resourcesModelsMetaFile)) {
                    resourcesModelsMeta = JSON.parseFile(t.resolve(resourcesModelsMetaFile), CodeEnvResourcesModelsMeta.class);
                    // Reading the file has a side effect: each time the metadata is found, the
                    // per-model sizes are published on pubSubService as a
                    // codeenv-list-resources-models reflected event.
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
            // The check on desc.json is this method's existence test for the env; without it the
            // copies below would export nothing and report no error. The error carries
            // ERR_CODEENV_MISSING_ENV, so callers can tell a missing env from an I/O failure.
            if (!t.exists(new RelFile(sourceEnvDir, "desc.json"))) {
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV,
                    "Code env '" + envName + "' doesn't exist");
            }
            logger.info("Exporting env from " + sourceEnvDir.getFullPath());
            // The target spec and actual directories are created up front, and only when the
            // source has them, because the file copies below write inside them.
            if (t.exists(new RelFile(sourceEnvDir, "spec"))) {
                targetFS.makeDirectory(new RelFile("spec"));
            }
            if (t.exists(new RelFile(sourceEnvDir, "actual"))) {
                targetFS.makeDirectory(new RelFile("actual"));
            }
            // Each pair maps a file in the store to its place relative to the target root. Both
            // the spec and the actual package files are exported, so an importer sees the
            // requested and the installed packages; resources_init.py is taken from spec only.
            List<Pair<RelFile, RelFile>> toCopy = Lists.newArrayList();
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "spec", "environment.spec"), new RelFile("spec", "environment.spec")));
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "spec", envLang.getPackageFileName()), new RelFile("spec", envLang.getPackageFileName())));
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "actual", "environment.spec"), new RelFile("actual", "environment.spec")));
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "actual", envLang.getPackageFileName()), new RelFile("actual", envLang.getPackageFileName())));
            toCopy.add(new Pair<>(new RelFile(sourceEnvDir, "spec", "resources_init.py"), new RelFile("spec", "resources_init.py")));

            for (Pair<RelFile, RelFile> p : toCopy) {
                logger.info("Copying " + p.first.getFullPath() + " to " + p.second.getFullPath());
                // Missing files are skipped with a log line rather than failing the export, so an
                // env with no conda environment.spec, for example, still exports.
                if (t.exists(p.first)) {
                    FSUtils.newRecursiveCopy().from(t, p.first).to(targetFS, p.second).run();
                } else {
                    logger.info("  -> nothing to copy");
                }
            }

            // desc.json is read with the language-specific class so that fields only Python or
            // only R descs have survive the rewrite below.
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
            // Ownership and access rights are stripped from the exported copy. An env owned by one
            // user with group permissions is exported with owner null, usableByAll true and an
            // empty permission list, and the importer sets its own owner.
            desc.owner = null;
            desc.usableByAll = true;
            desc.permissions.clear();
            // desc.json goes at the target root, which already exists, so no directory is created.
            targetFS.writeObjectNoMkdir(new RelFile("desc.json"), desc);
        }
    }

    public void exportEnvDefToDirectory(EnvLang envLang, String envName, File targetDirectory) throws IOException {
        logger.info("Exporting env " + envName + " to " + targetDirectory.getAbsolutePath());
        // Wraps the plain directory as a NativeFS, so the same export code serves both
        // transactional and plain targets.
        exportEnvDefToFS(envLang, envName, NativeFS.from(targetDirectory).build());
    }

    public void exportEnvDefStandalone(EnvLang envLang, String envName, File targetDirectory) throws IOException {
        // The standalone layout puts the definition in a subfolder named after the language
        // folder, which is what startImportEnvDefStandalone looks for after unzipping. The mkdir
        // result is ignored, so an existing subfolder is reused.
        File subTargetDirectory = new File(targetDirectory, envLang.getFolderName());
        subTargetDirectory.mkdir();
        exportEnvDefToDirectory(envLang, envName, subTargetDirectory);
    }

    public void importSpecToDirectory(AuthCtx authCtx, EnvLang envLang, String envName,  File sourceDirectory) throws IOException {
        // This is the default import: the current spec folder is kept, so files missing from the
        // source survive, and desc.json is not touched.
        importSpecToDirectory(authCtx, envLang, envName, sourceDirectory, false, false);
    }

    public void importSpecToDirectory(AuthCtx authCtx, EnvLang envLang, String envName,  File sourceDirectory, boolean syncPresetFields, boolean clearSpec) throws IOException {
        // All copies and the optional desc update share one write transaction that is committed at
        // the very end, so the commit message covers the whole import.
        try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
            NativeFS sourceFS = NativeFS.from(sourceDirectory).build();
            RelFile targetEnvDir = new RelFile(envLang.getFolderName(), envName);
            logger.info("Importing env from " + sourceDirectory.getAbsolutePath() + " to " + targetEnvDir.getFullPath());

            RelFile specFolder = new RelFile(targetEnvDir, "spec");
            // Deleting the spec folder first makes the imported spec exact. Without it, a file
            // removed from the source would remain in the env.
            if(clearSpec) {
                t.deleteDirectory(specFolder);
            }

            // The first pair copies the whole spec directory, extra files included; the three
            // named files are then listed individually as well.
            List<Pair<RelFile, RelFile>> toCopy = Lists.newArrayList();
            toCopy.add(new Pair<>(new RelFile("spec"), specFolder));
            toCopy.add(new Pair<>(new RelFile("spec", "environment.spec"), new RelFile(specFolder, "environment.spec")));
            toCopy.add(new Pair<>(new RelFile("spec", envLang.getPackageFileName()), new RelFile(specFolder, envLang.getPackageFileName())));
            toCopy.add(new Pair<>(new RelFile("spec", "resources_init.py"), new RelFile(specFolder, "resources_init.py")));

            for (Pair<RelFile, RelFile> p : toCopy) {
                logger.info("Copying " + p.first.getFullPath() + " to " + p.second.getFullPath());
                // Missing source entries are skipped with a log line, so a source holding only a
                // package list imports without error.
                if (sourceFS.exists(p.first)) {
                    FSUtils.newRecursiveCopy().from(sourceFS, p.first).to(t, p.second).run();
                } else {
                    logger.info("  -> nothing to copy");
                }
            }

            // Preset fields are synchronized only for Python envs, and only when the caller asks
            // for it, as the internal-resources path does.
            if (envLang == EnvLang.PYTHON && syncPresetFields) {
                RelFile envDescFile = new RelFile(targetEnvDir, "desc.json");
                RelFile presetDescFile = new RelFile("desc.json");
                // In this mode the source desc.json is mandatory, and the exception is raised
                // before anything is committed.
                if (!sourceFS.exists(presetDescFile)) {
                    throw new IllegalArgumentException("Unable to import predefined container hooks, no desc file found in " + sourceDirectory.getAbsolutePath());
                }
                PythonEnvDesc presetDesc = (PythonEnvDesc) sourceFS.readObject(presetDescFile, PythonEnvDesc.class);

                // For an existing env only the three preset-controlled fields are overwritten, so
                // owner, permissions, interpreter and container settings are kept.
                if (t.exists(envDescFile)) {
                    PythonEnvDesc envDesc = t.readObjectUnsafe(envDescFile, PythonEnvDesc.class);
                    envDesc.corePackagesSet = presetDesc.corePackagesSet;
                    envDesc.installCorePackages = presetDesc.installCorePackages;
                    envDesc.predefinedContainerHooks = presetDesc.predefinedContainerHooks;
                    t.writeObject(envDescFile, envDesc);
                } else {
                    // With no desc in the store, the whole preset desc becomes the env desc. The
                    // caller becomes owner, the env is usable by all with no explicit permissions,
                    // and creationTag and versionTag get the same fresh tag.
                    logger.warnV("Code env desc file not found in %s: will import whole desc file from %s",
                            targetEnvDir.getFullPath(), sourceDirectory.getAbsolutePath());
                    presetDesc.owner = authCtx.getIdentifier();
                    presetDesc.usableByAll = true;
                    presetDesc.permissions.clear();
                    // increment(null, ...) starts a tag from nothing for the caller, the same way
                    // createPythonEnv and createREnv stamp a new desc.
                    presetDesc.creationTag = VersionTag.increment(null, authCtx.getIdentifier());
                    presetDesc.versionTag = presetDesc.creationTag;
                    t.writeObject(envDescFile, presetDesc);
                }
            }

            t.commit("Importing specs from " + sourceDirectory.getAbsolutePath());
        }
    }

    public CodeEnvModel.AbstractDesignUIEnv<?> getDesignUIEnv(AuthCtx authCtx, CodeEnvModel.EnvLang el, String envName) throws IOException, DKUSecurityException {
        // The UI view is loaded together with its Jupyter kernel spec name, and the two privilege
        // flags are then computed for the caller.
        CodeEnvModel.AbstractDesignUIEnv<?> designEnv = getEnvForUI(el, envName, true);

        // The read transaction is not referenced directly; the two permission checks run while it
        // is open.
        try (Transaction t = transactionService.beginRead()) {
            designEnv.canManageUsersCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, Privileges.CodeEnvLevelPrivilegeType.MANAGE_USERS);
            designEnv.canUpdateCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, Privileges.CodeEnvLevelPrivilegeType.UPDATE);
        }
        return designEnv;
    }

    public CodeEnvModel.EnvUpdateResult updateEnvAccordingToSpec(
            AuthCtx authCtx,
            CodeEnvModel.EnvLang language, String envName,
            CodeEnvModel.CodeEnvUpdateSettings updateSettings,
            String pluginId,
            DKUtils.SmartLogTailBuilder tailBuilder,
            boolean skipContainerImagesBuild,
            boolean skipJupyterInstall) {
        // Runs the whole update pipeline in the caller's thread and does not throw: any exception
        // becomes a fatal message, and summarize() runs on both outcomes. The steps, in order, are
        // internal-env refresh, optional rebuild, package install, Jupyter, resources script,
        // kernel variables and images.
        CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();
        try {
            // Every run appends to the same updateEnvAccordingToSpec.log in the env's logs folder,
            // which startRecreateEnvAccordingToSpec also writes to.
            File log = new File(getEnvLogsDir(language, envName), "updateEnvAccordingToSpec.log");
            DKUFileUtils.mkdirsParent(log);

            // The desc is read once here, and the later installCorePackages check and the image
            // build use this object.
            CodeEnvModel.AbstractEnvDesc desc = getEnvDesc(language, envName);

            // Internal envs that follow the reference spec get their spec replaced from the
            // bundled resources, and they always upgrade all packages and run resources_init.py.
            // The caller's updateSettings object is modified in place for this.
            if (language == CodeEnvModel.EnvLang.PYTHON
                    && desc.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.DSS_INTERNAL
                    && ((CodeEnvModel.PythonEnvDesc) desc).useReferenceSpec()) {
                DSSInternalCodeEnvsService.DSSInternalCodeEnv dssInternalCodeEnv = DSSInternalCodeEnvsService.DSSInternalCodeEnv.fromName(envName);
                CodeEnvModel.PythonEnvDesc envDesc = (CodeEnvModel.PythonEnvDesc) desc;

                // update DSS-internal envs to a new python interpreter if needed
                if (!dssInternalCodeEnv.isCompatibleWithInterpreter(envDesc.pythonInterpreter)) {
                    // When the current interpreter does not suit this internal env, the preferred
                    // interpreter is picked from those installed on the machine. If none fits, the
                    // list of supported interpreters is written to the tail, and the exception
                    // thrown becomes a fatal message through the outer catch.
                    List<StandardPythonInterpreter> availablePythonInterpreters = availablePythonInterpretersService.getAvailablePythonInterpreters();

                    Optional<StandardPythonInterpreter> newInterpreter = DSSInternalCodeEnvsService.getPreferredInstalledInterpreterOrNull(
                        dssInternalCodeEnv.codeEnvType, dssInternalCodeEnv.version, availablePythonInterpreters
                    );

                    if (newInterpreter.isEmpty()) {
                        List<StandardPythonInterpreter> supportedInterpreters = DSSInternalCodeEnvsService.getSupportedInterpreters(dssInternalCodeEnv.codeEnvType, dssInternalCodeEnv.version);
                        // The supported interpreters are listed by their enum names, joined with
                        // ", " inside the quoted part of the message.
                        String message = String.format(
                            "No supported interpreter is available on the machine to update the '%s' internal code env. " +
                                "Supported interpreters are: '%s'.",
                            envName,
                            supportedInterpreters.stream().map(Enum::toString).collect(Collectors.joining(", "))
                        );
                        tailBuilder.appendLine(message);
                        throw new UnsupportedOperationException(message);
                    }

                    String message = String.format(
                        "Current interpreter '%s' for internal code env '%s' is not supported. Updating its Python interpreter to '%s' instead.",
                        envDesc.pythonInterpreter, envName, newInterpreter.get()
                    );
                    tailBuilder.appendLine(message);
                    logger.info(message);
                    // The new interpreter is written to desc.json along with a history entry.
                    // forceRebuildEnv is then set, because packages installed for the old
                    // interpreter cannot be reused.
                    updateDescWithNewInterpreter(authCtx, envName, newInterpreter.get());
                    tailBuilder.appendLine("Interpreter updated successfully. Forcing rebuild.");
                    logger.info("Interpreter updated successfully. Forcing rebuild.");
                    updateSettings.forceRebuildEnv = true;
                }
                // The spec refresh comes after any interpreter change, so the history entry
                // recorded above keeps the package list that was in use with the old interpreter.
                updateSpecFromInternalResources(authCtx, dssInternalCodeEnv, tailBuilder, log);
                updateSettings.upgradeAllPackages = true; // update all packages
                updateSettings.updateResources = true; // run resources_init.py
            }

            // A forced rebuild deletes the env folder, and for Python its resources folder, then
            // recreates an empty env before the install below, so every package is reinstalled
            // from scratch.
            if (updateSettings.forceRebuildEnv) {
                recreateEnvAccordingToSpec(authCtx, language, envName, tailBuilder, log);
            }

            // Installs the spec and snapshots the actual packages; the returned spec data supplies
            // the resources_init.py text used further down.
            CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData = updateEnvAccordingToSpec(authCtx, language, envName, updateSettings, tailBuilder, log);

            // onlyIfNeeded=true installs Jupyter support only when the desc asks for it. A failure
            // is downgraded to a warning, so the update can still succeed.
            if (!skipJupyterInstall) {
                try {
                    installJupyterSupportForEnv(authCtx, language, envName, tailBuilder, log, true);
                } catch (Exception e) {
                    logger.error("Jupyter support installation failed", e);
                    ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, "Cannot install jupyter support");
                }
            }

            // The resources init script runs only for Python envs with core packages installed,
            // and only when updateResources is set, which the internal-env branch above forces.
            if (language == CodeEnvModel.EnvLang.PYTHON &&
                    ((CodeEnvModel.PythonEnvDesc) desc).installCorePackages &&
                    updateSettings.updateResources) {
                File descFolder = ApplicationConfigurator.getFile("code-envs", "desc", language.getFolderName(), envName);
                File envFolder = ApplicationConfigurator.getFile("code-envs", language.getFolderName(), envName);
                File resourcesFolder = new File(getResourcesPath(language, envName));
                // The script gets the store's desc folder path, the installed env folder and the
                // resources folder. When it reports success, the actual snapshot is recomputed
                // under the label After resources init script.
                boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, specData.resourcesInitScript, envName, descFolder, envFolder, resourcesFolder, tailBuilder, log, ret.messages);
                if (successfulRun) {
                    updateEnvSnapshotFromActualData(authCtx, language, envName, "After resources init script", tailBuilder, log);
                }
            }

            if (!skipJupyterInstall) {
                // Resource variables are added to kernel.json after the init script, so variables
                // it produced are included. With forceAdd false this happens only for envs that
                // requested Jupyter support, and failures are only logged.
                addResourcesEnvVariablesToJupyterKernel(language, envName, tailBuilder, log, false);
            }

            if (!skipContainerImagesBuild) {
                // failIsError=true turns image build failures into errors rather than warnings.
                // When a plugin id is given, the plugin's image is also passed to
                // cdeImageBuilderService, which rebuilds it if needed.
                buildEnvDockerImageAndWait(authCtx, desc, language, envName, tailBuilder, log, ret.messages, true);
                if (StringUtils.isNotBlank(pluginId)) {
                    cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, tailBuilder, ret.messages);
                }
            }

            // This point is reached only when no step threw; warnings and errors already recorded
            // stay in messages alongside this success entry.
            ret.messages.withSuccess(CodeEnvCodes.INFO_CODEENV_UPDATE_SUCCESS, "Code env '" + language + "/" + envName + "' built with success");
        } catch (Exception e) {
            logger.error("Env update failed", e);
            ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        // summarize() runs on both the success and the failure path, so callers always receive
        // summarized messages.
        ret.messages.summarize();

        return ret;
    }

    public void buildEnvDockerImageAndWait(
            AuthCtx authCtx,
            CodeEnvModel.AbstractEnvDesc desc,
            CodeEnvModel.EnvLang language,
            String envName,
            DKUtils.SmartLogTailBuilder tailBuilder,
            File log,
            InfoMessage.InfoMessages messages,
            boolean failIsError) throws Exception {
        // Builders are computed from the desc, the env settings and the current spec, and messages
        // collects any notes produced while choosing them. An empty list means no future is
        // scheduled at all.
        List<ContainerExecImagesBuilder> imageBuilders = ContainerExecImagesBuilder.getBuilders(
                authCtx, desc, CodeEnvPackageSystems.getCodeEnvSettings(desc), getEnvSpecData(language, envName), envName, null, messages);

        if (imageBuilders.isEmpty()) {
            // Don't run if no builder will actually be used
            return;
        }

        // The build action ignores the arguments it is called with and uses the values captured
        // from this method. Its exceptions are logged and turned into fatal messages on the shared
        // messages object, so the action itself returns normally.
        FutureResponse<CodeEnvModel.EnvImageRebuildResult> futureResponse = imageBuilder.startRebuildImage(authCtx, language, envName, null, tailBuilder,
            (ignoredAuthCtx, ignoredEnvLang, ignoredEnvName, ignoredEnvVersion, ignoredTailBuilder) -> {
                CodeEnvModel.EnvImageRebuildResult imageBuildResult = new CodeEnvModel.EnvImageRebuildResult();
                try {
                    imageBuildResult.imagesBuilt = buildEnvDockerImage(authCtx, desc, language, envName, tailBuilder, log, messages, failIsError);
                } catch (Exception e) {
                    logger.error("Env image build failed during update", e);
                    messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return imageBuildResult;
            });

        // Blocks until the build future finishes. A null response or a null result leaves messages
        // with only what the action wrote directly.
        futureResponse = futureService.waitForFinalResponse(futureResponse);
        if (futureResponse != null && futureResponse.result != null) {
            messages.mergeFrom(futureResponse.result.messages);
        }
    }

    /**
     * Changes a Python env's interpreter in desc.json. A history entry records the previous
     * interpreter, the spec package list text at that moment and a timestamp, but only when the
     * interpreter actually changes, so setting the same value twice adds at most one entry.
     */
    private void updateDescWithNewInterpreter(AuthCtx authCtx, String envName, StandardPythonInterpreter newPythonInterpreter) throws IOException {
        RelFile descFile = new RelFile(CodeEnvModel.EnvLang.PYTHON.getFolderName(), envName, "desc.json");

        try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
            CodeEnvModel.PythonEnvDesc desc = t.readObjectUnsafe(descFile, CodeEnvModel.PythonEnvDesc.class);
            if (desc.pythonInterpreter != newPythonInterpreter) {
                desc.pythonInterpreterChangeHistory.add(
                    new CodeEnvModel.PythonInterpreterChange(desc.pythonInterpreter, t.readStringUTF8(new RelFile(CodeEnvModel.EnvLang.PYTHON.getFolderName(), envName, "spec", CodeEnvModel.EnvLang.PYTHON.getPackageFileName())), System.currentTimeMillis())
                );
            }
            desc.pythonInterpreter = newPythonInterpreter;
            t.writeObject(descFile, desc);
            t.commit("Updated interpreter of code env " + envName);
        }
    }

    /**
     * Prepares the description of a DESIGN_MANAGED code environment for the DSS 15 PySpark upgrade.
     * - Switches the Python interpreter to the given one. If it differs from the current one, the
     *   current interpreter and its package list are recorded in the interpreter change history.
     * - If the core package set is unset or older than PANDAS22, and is neither AUTO nor DEFAULT,
     *   changes it to PANDAS23.
     */
    public void prepareDescForDSS15PySparkUpgrade(AuthCtx authCtx, String envName, StandardPythonInterpreter newPythonInterpreter) throws IOException {
        RelFile descFile = new RelFile(CodeEnvModel.EnvLang.PYTHON.getFolderName(), envName, "desc.json");

        try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
            CodeEnvModel.PythonEnvDesc desc = t.readObjectUnsafe(descFile, CodeEnvModel.PythonEnvDesc.class);

            // The mode check comes before any change, so nothing is written for other deployment
            // modes.
            if (desc.deploymentMode != CodeEnvModel.CodeEnvDeploymentMode.DESIGN_MANAGED) {
                throw new IllegalArgumentException("Code environment '" + envName +"' is not DESIGN_MANAGED");
            }

            if (desc.pythonInterpreter != newPythonInterpreter) {
                desc.pythonInterpreterChangeHistory.add(
                    new CodeEnvModel.PythonInterpreterChange(desc.pythonInterpreter, t.readStringUTF8(new RelFile(CodeEnvModel.EnvLang.PYTHON.getFolderName(), envName, "spec", CodeEnvModel.EnvLang.PYTHON.getPackageFileName())), System.currentTimeMillis())
                );
            }
            desc.pythonInterpreter = newPythonInterpreter;

            // Move unset or older core package sets (other than AUTO and DEFAULT) to PANDAS23
            if (desc.corePackagesSet != CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.AUTO && desc.corePackagesSet != CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.DEFAULT) {
                // The comparison relies on enum declaration order. A null set becomes PANDAS23,
                // any set declared before PANDAS22 becomes PANDAS23, and PANDAS22 or any later set
                // is kept. AUTO and DEFAULT are excluded first, so their position in the enum does
                // not matter.
                if (desc.corePackagesSet == null || desc.corePackagesSet.ordinal() < CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.PANDAS22.ordinal()) {
                    desc.corePackagesSet = CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.PANDAS23;
                }
            }

            t.writeObject(descFile, desc);
            t.commit("Prepared code env " + envName + " for the DSS 15 PySpark upgrade");
        }
    }

    /**
     * Updates a Python code environment according to its desc and spec files, forcing a rebuild,
     * and throws the first fatal error if the update reported any.
     */
    public void updateEnvAccordingToSpecForDSS15PySparkUpgrade(AuthCtx authCtx, String envName, DKUtils.SmartLogTailBuilder tailBuilder) throws Exception {
        // Runs synchronously with no plugin, and with images and Jupyter not skipped. The inner
        // update reports failures only as messages, so the first fatal message is rethrown as a
        // coded exception to let the caller stop.
        CodeEnvModel.CodeEnvUpdateSettings updateSettings = new CodeEnvModel.CodeEnvUpdateSettings();
        updateSettings.forceRebuildEnv = true;
        CodeEnvModel.EnvUpdateResult result = updateEnvAccordingToSpec(
            authCtx, CodeEnvModel.EnvLang.PYTHON, envName, updateSettings, null, tailBuilder, false, false
        );
        if (result.messages.anyFatal()) {
            throw result.messages.firstFatal().asCodedException();
        }
    }

    public FutureResponse<CodeEnvModel.EnvUpdateResult> startRecreateEnvAccordingToSpec(final AuthCtx authCtx, final CodeEnvModel.EnvLang language, final String envName) throws Exception {
        // The existence check runs before scheduling, so a missing env fails the call itself
        // instead of producing a failed task.
        accessService.checkEnvExists(language, envName);
        final DKUtils.SmartLogTailBuilder tailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<CodeEnvModel.EnvUpdateResult>(authCtx) {
            @Override
            protected CodeEnvModel.EnvUpdateResult compute() {
                // Only recreates an empty env from the desc and installs no package, so the result
                // holds either no message or a single fatal message.
                CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();
                try {
                    File log = new File(getEnvLogsDir(language, envName), "updateEnvAccordingToSpec.log");
                    DKUFileUtils.mkdirsParent(log);
                    recreateEnvAccordingToSpec(authCtx, language, envName, tailBuilder, log);
                } catch (Exception e) {
                    logger.error("Recreate env failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                // The payload labels the task recreate_python_env for both languages; the
                // description carries the actual language.
                return FuturePayload.newSimple("recreate_python_env", "Recreating " + language + " environment: " + envName);
            }

            @Override
            public SmartLogTail getLog() {
                // The tail builder created outside the task is shared with compute(), so the
                // future shows live progress.
                return tailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>() {});
    }

    /**
     * Starts building the image through the image build service, using internalStartRebuildImage
     * as the build action.
     */
    public FutureResponse<CodeEnvModel.EnvImageRebuildResult> automaticStartBuildImage(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, String envVersion, boolean waitForCompletion) throws Exception {
        // The image build service decides when to schedule and whether to wait; this class only
        // supplies internalStartRebuildImage as the action to run.
        return imageBuilder.automaticStartBuildImage(authCtx, envLang, envName, envVersion, waitForCompletion, this::internalStartRebuildImage);
    }

    public FutureResponse<CodeEnvModel.EnvImageRebuildResult> startRebuildImage(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, DKUtils.SmartLogTailBuilder tailBuilder) throws Exception {
        // Uses the same action as automaticStartBuildImage; this variant passes the caller's tail
        // builder and no version.
        return imageBuilder.startRebuildImage(authCtx, envLang, envName, tailBuilder, this::internalStartRebuildImage);
    }

    private CodeEnvModel.EnvImageRebuildResult internalStartRebuildImage(final AuthCtx authCtx, final CodeEnvModel.EnvLang language, final String envName, final String envVersion, DKUtils.SmartLogTailBuilder tailBuilder) throws Exception {
        // The existence check sits outside the try, so a missing env throws to the caller instead
        // of becoming a fatal message.
        accessService.checkEnvExists(language, envName);
        CodeEnvModel.EnvImageRebuildResult ret = new CodeEnvModel.EnvImageRebuildResult();
        try {
            ret.logFileName = "rebuildImage.log";
            File log = new File(getEnvLogsDir(language, envName), ret.logFileName);
            DKUFileUtils.mkdirsParent(log);
            // The previous rebuildImage.log is deleted so the file holds only this run's output.
            if (log.exists()) {
                log.delete();
            }

            CodeEnvModel.AbstractEnvDesc desc = getEnvDesc(language, envName);
            // Non-managed, automation and external conda envs are refused with coded errors. Only
            // env kinds built from a stored spec reach the build, which runs with
            // failIsError=false, so a failed image is only a warning.
            switch (desc.deploymentMode) {
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
            case AUTOMATION_NON_MANAGED_PATH:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Cannot build image for a non-managed environment");
            case AUTOMATION_SINGLE:
            case AUTOMATION_VERSIONED:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal Python environment deployment kind");
            case EXTERNAL_CONDA_NAMED:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Cannot build image for an external environment");
            case DSS_INTERNAL:
            case PLUGIN_MANAGED:
            case BUSINESS_APP_MANAGED:
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                ret.imagesBuilt = buildEnvDockerImage(authCtx, desc, language, envName, tailBuilder, log, ret.messages, false);

                // When no builder ran, no log file was written, and setting the file name to null
                // stops the result from pointing at a file that does not exist.
                if (!log.exists()) {
                    // don't make link to non-existing log file
                    ret.logFileName = null;
                }

                break;

            default:
                throw new DSSInternalErrorException("Unsupported deployment mode " + desc.deploymentMode);
            }

        } catch (Exception e) {
            logger.error("Env image rebuild failed", e);
            ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }

    /**
     * The desc class comes from the language and is cast unchecked to the caller's D, so the
     * caller must pick a type that matches envLang.
     */
    public <D extends CodeEnvModel.AbstractEnvDesc> CodeEnvModel.EnvSpecData<D> getEnvSpecData(CodeEnvModel.EnvLang envLang, String envName) throws IOException {
        CodeEnvModel.EnvSpecData<D> ret = new CodeEnvModel.EnvSpecData<>();
        try (Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            ret.desc = (D) t.readObjectUnsafe(new RelFile(envLang.getFolderName(), envName, "desc.json"), envLang.getDescClazz());
            // Spec texts are read only for managed and internal modes, and readIfExists yields ""
            // for an absent file; for other modes the three fields stay null. A DESIGN_NON_MANAGED
            // env, for example, returns its desc with packageList null.
            if (ret.desc.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.DESIGN_MANAGED ||
                    ret.desc.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_MANAGED ||
                    ret.desc.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_MANAGED ||
                    ret.desc.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.DSS_INTERNAL) {
                ret.condaEnvSpec = readIfExists(t, new RelFile(envLang.getFolderName(), envName, "spec", "environment.spec"));
                ret.packageList = readIfExists(t, new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName()));
                ret.resourcesInitScript = readIfExists(t, new RelFile(envLang.getFolderName(), envName, "spec", "resources_init.py"));
            }
        }
        return ret;
    }
    

    /**
     * Copies a draft's spec files into the env's spec in one transaction. The conda file is used
     * only when conda is set and the file exists, and a missing package file leaves the spec as it
     * was, empty after creation. The commit happens even when neither file exists.
     */
    private void updateSpecData(AuthCtx authCtx, String envName, EnvLang envLang, boolean conda, File condaSpecData, File packagesSpecData) throws IOException {
        try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
            if (conda && condaSpecData.exists()) {
                t.writeBytes(new RelFile(envLang.getFolderName(), envName, "spec", "environment.spec"), IOUtils.toByteArray(condaSpecData.toURI()));
            }
            if (packagesSpecData.exists()) {
                t.writeBytes(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName()), IOUtils.toByteArray(packagesSpecData.toURI()));
            }
            t.commit("Updated packages");
        }
    }

    private void createREnv(final AuthCtx authCtx, final DesignNewREnvSpec spec, 
            SmartLogTailBuilder tailBuilder, final File log, EnvCreationResult ret) throws Exception {
        // There are three outcomes depending on deploymentMode: non-managed envs get only a desc
        // and an empty env folder, an external conda env gets a desc plus a link to the named
        // conda env, and every other mode is built and filled with packages here.
        logger.info("Creating R env: " + spec.envName);
        File targetEnvDir = ApplicationConfigurator.getFile("code-envs", EnvLang.R.getFolderName(), spec.envName);

        DKUFileUtils.mkdirsParent(targetEnvDir);

        DKUFileUtils.mkdirsParent(log);
        if (spec.deploymentMode == CodeEnvDeploymentMode.DESIGN_NON_MANAGED ||
                spec.deploymentMode == CodeEnvDeploymentMode.PLUGIN_NON_MANAGED ||
                spec.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED) {
            logger.info("Creating a non managed env");

            // Non-managed envs get only a minimal desc and an empty env folder, and nothing is
            // installed.
            REnvDesc newDesc = new REnvDesc();
            newDesc.owner = spec.owner;
            newDesc.usableByAll = true;
            newDesc.deploymentMode = spec.deploymentMode;
            newDesc.externalCondaEnvName = spec.externalCondaEnvName;
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                t.writeObject(new RelFile(EnvLang.R.getFolderName(), spec.envName, "desc.json"), newDesc);
                t.commit("Created non-managed R environment: " + spec.envName);
            }
            DKUFileUtils.mkdirs(actualEnvFolder(EnvLang.R, spec.envName));
        } else if (spec.deploymentMode == CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
        	logger.info("Creating an external conda env");
        	REnvDesc newDesc = new REnvDesc();
            newDesc.owner = spec.owner;
            newDesc.usableByAll = true;
            newDesc.deploymentMode = spec.deploymentMode;
            newDesc.externalCondaEnvName = spec.externalCondaEnvName;
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                t.writeObject(new RelFile(EnvLang.R.getFolderName(), spec.envName, "desc.json"), newDesc);
                t.commit("Created non-managed R environment: " + spec.envName);
            }
            // A failed link is recorded as a warning rather than an error, so the env is still
            // registered.
            try {
            	CondaEnvUtils.linkToCondaEnv(spec.externalCondaEnvName, actualEnvFolder(EnvLang.R, spec.envName));
            } catch (IOException io) {
            	logger.warn("Cannot link to conda", io);
            	ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_CONDA_ENV_NOT_FOUND, "Cannot find environment '"+spec.externalCondaEnvName+"'.");
            }
		} else {

            // The managed path creates an empty R env on disk before anything is written to the
            // store.
            AbstractCodeEnvExtraSettings envSettings = CodeEnvPackageSystems.getCodeEnvSettings(spec);
            RCodeEnvUtils.createEmptyREnv(authCtx, spec, targetEnvDir, tailBuilder, log, envSettings);

            // The desc is a JSON round trip of the creation spec, so every field with a matching
            // name carries over. It is then made usable by all and stamped with a fresh creation
            // tag, which is also copied into versionTag.
            final REnvDesc initialDesc = JSON.parse(JSON.json(spec), REnvDesc.class);
            initialDesc.usableByAll = true;
            initialDesc.creationTag = VersionTag.increment(null, authCtx.getIdentifier());
            initialDesc.versionTag = initialDesc.creationTag;

            // Writes desc.json, empty spec files and the initial actual snapshot in one commit, so
            // the update below starts from empty package lists.
            writeInitialEnvSnapshot(authCtx, EnvLang.R, spec.envName, initialDesc, "Initial creation of env " + spec.envName, tailBuilder, log);

            final CodeEnvUpdateSettings initialUpdateSettings = new CodeEnvUpdateSettings();
            initialUpdateSettings.upgradeAllPackages = true;

            // A failed package installation is only a warning: the env exists and can be updated
            // later.
            try {
                updateEnvAccordingToSpec(authCtx, EnvLang.R, spec.envName, initialUpdateSettings, tailBuilder, log);

                // Takes a second snapshot under its own commit message. With skipCodeEnvLocalBuild
                // on, this is the only snapshot taken after the install step.
                updateEnvSnapshotFromActualData(authCtx, EnvLang.R, spec.envName, "Installed initial package set into env " + spec.envName, tailBuilder, log);
            } catch (Exception e) {
                logger.error("Initial code env packages installation failed", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, "Initial code env packages installation failed");
            }

            try {
                // Jupyter installation follows the desc flag (onlyIfNeeded=true), and its failure
                // is also only a warning.
                installJupyterSupportForEnv(authCtx, EnvLang.R, spec.envName, tailBuilder, log, true);
            } catch (Exception e) {
                logger.error("Could not install Jupyter support", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, "Cannot install jupyter support");
            }
            // Runs last, so the desc written at creation time is the one rewritten when the
            // all-container-configs parameter is enabled.
            this.writeContainerConfigDefaultValue(EnvLang.R, initialDesc, spec.envName, authCtx);
        }
    }

    private void recreateREnv(AuthCtx authCtx, String envName, REnvDesc spec, SmartLogTailBuilder tailBuilder, File log) throws Exception {
        // Only managed and internal envs are wiped and recreated; others are left as they are,
        // with a log line. Unlike the Python version, the resources folder is not cleared.
        if (spec.deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED || 
                spec.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED ||
                spec.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED ||
                spec.deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {

            tailBuilder.appendLine("Clearing code environment ...");
            CodeEnvUtilsBase.addLogHeader(authCtx, log, "clear environment", "");
            logger.info("Clear env " + envName + " to rebuild from scratch");

            File targetEnvDir = ApplicationConfigurator.getFile("code-envs", EnvLang.R.getFolderName(), envName);

            // The whole env folder is removed and an empty R env is created in its place; packages
            // are installed later by updateEnvAccordingToSpec.
            DKUFileUtils.forceDelete(targetEnvDir);
            DKUFileUtils.mkdirsParent(targetEnvDir);

            RCodeEnvUtils.createEmptyREnv(authCtx, spec, targetEnvDir, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(spec));
        } else {
            logger.info("Not recreating non managed code env " + envName);
        }
    }

    public FutureResponse<EnvUpdateResult> startInstallJupyterSupport(
            final AuthCtx authCtx, final EnvLang envLang, final String envName) throws Exception {
        // Checked before scheduling, so an unknown env fails the call directly.
        accessService.checkEnvExists(envLang, envName);

        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvUpdateResult>(authCtx) {
            @Override
            protected EnvUpdateResult compute() throws Exception {
                EnvUpdateResult ret = new EnvUpdateResult();
                try {
                    File log = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName, "installJupyterSupport.log");
                    DKUFileUtils.mkdirsParent(log);
                    // onlyIfNeeded=false installs the kernel whatever the desc says, and
                    // forceAdd=true adds the resource variables to the kernel even when
                    // installJupyterSupport is off.
                    installJupyterSupportForEnv(authCtx, envLang, envName, logTailBuilder, log, false);
                    addResourcesEnvVariablesToJupyterKernel(envLang, envName, logTailBuilder, log, true);
                } catch (Exception e) {
                    logger.error("Jupyter install failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("install_jupyter_support", "Install Jupyter support in env " + envName);
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<EnvUpdateResult>>() {
        });
    }

    public FutureResponse<EnvUpdateResult> startRemoveJupyterSupport(
            final AuthCtx authCtx, final EnvLang envLang, final String envName) throws Exception {
        accessService.checkEnvExists(envLang, envName);

        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvUpdateResult>(authCtx) {
            @Override
            protected EnvUpdateResult compute() throws Exception {
                EnvUpdateResult ret = new EnvUpdateResult();
                try {
                    File log = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName, "removeJupyterSupport.log");
                    DKUFileUtils.mkdirsParent(log);
                    // Removal runs whatever the desc's Jupyter flag says, and any failure becomes
                    // a fatal message of the task.
                    removeJupyterSupportForEnv(authCtx, envLang, envName, logTailBuilder, log);
                } catch (Exception e) {
                    logger.error("Jupyter removal failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_REMOVAL_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("remove_jupyter_support", "Remove Jupyter support in env " + envName);
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<EnvUpdateResult>>() {
        });
    }
    
    /**
     * Adds the env's resource variables to its Jupyter kernel.json. Every exception, a missing
     * desc included, is caught and only logged, so update and import flows do not fail at this
     * step.
     */
    private void addResourcesEnvVariablesToJupyterKernel(EnvLang envLang, String envName, SmartLogTailBuilder tailBuilder, File log, boolean forceAdd) {
        try (Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            // Only Python envs have resource variables; the early return still closes the
            // transaction through try-with-resources.
            if (envLang != EnvLang.PYTHON) 
                return;
            
            RelFile descFile = new RelFile(envLang.getFolderName(), envName, "desc.json");
            PythonEnvDesc pydesc = t.readObjectUnsafe(descFile, PythonEnvDesc.class);
            
            // forceAdd bypasses the desc's installJupyterSupport flag. The explicit install task
            // uses it because that task installs the kernel whatever the flag says.
            if (forceAdd || pydesc.installJupyterSupport) {
                // The line is appended (append=true) to the persistent log as well as to the live
                // tail.
                FileUtils.writeStringToFile(log, "Adding resources environment variables to Jupyter kernel.json ...", StandardCharsets.UTF_8, true);
                tailBuilder.appendLine("Adding resources environment variables to Jupyter kernel.json ...");

                File resourcesEnvFile = t.resolve(new RelFile(envLang.getFolderName(), envName, "actual", "resources_env.json"));
                // Without actual/resources_env.json there is nothing to add. Otherwise the kernel
                // name is computed for a Python env with only the env name set, and the variable
                // values are resolved against the env's resources folder before being added.
                if(resourcesEnvFile.exists()) {
                    CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvFile, CodeEnvResourcesEnvVariables.class);
                    
                    CodeEnvLanguages.addEnvToKernel(
                            JupyterCodeEnvUtils.getKernelName(EnvLang.PYTHON, envName, null, null, null), 
                            resourcesEnvVariables.resolve(getEnvResourcesDir(envLang, envName)));
                }
            }
        } catch (Exception e) {
            logger.error("Failed to add resources environment variables to Jupyter kernel.json", e);
        }
    }

    /**
     * With onlyIfNeeded true, the kernel is installed only when the desc's installJupyterSupport
     * flag is set; with false, it is always installed. Each language passes its own yarn binary
     * setting from the desc.
     */
    private void installJupyterSupportForEnv(final AuthCtx authCtx, final EnvLang envLang, final String envName,
                                             final SmartLogTailBuilder tailBuilder, final File log, boolean onlyIfNeeded) throws IOException, InterruptedException {
        AbstractEnvDesc envDesc = getEnvDesc(envLang, envName);
        switch(envLang) {
        case PYTHON:
            if (!onlyIfNeeded || ((PythonEnvDesc)envDesc).installJupyterSupport) {
                CodeEnvLanguages.installJupyterSupport(authCtx, CodeEnvLanguages.PYTHON, envDesc, envName,
                    null, null, tailBuilder, log, ((PythonEnvDesc)envDesc).yarnPythonBin);
            }
            break;
        case R:
            if (!onlyIfNeeded || ((REnvDesc)envDesc).installJupyterSupport) {
                CodeEnvLanguages.installJupyterSupport(authCtx, CodeEnvLanguages.R, envDesc, envName,
                    null, null, tailBuilder, log, ((REnvDesc)envDesc).yarnRBin);
            }
            break;
        }
    }

    /**
     * Removal ignores the desc flag; doDeleteCodeEnv decides afterwards whether a failure matters.
     */
    private void removeJupyterSupportForEnv(final AuthCtx authCtx, final EnvLang envLang, final String envName,
                                             final SmartLogTailBuilder tailBuilder, final File log) throws IOException, InterruptedException {
        AbstractEnvDesc envDesc = getEnvDesc(envLang, envName);
        switch(envLang) {
        case PYTHON:
            CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.PYTHON, envDesc, envName,
                    null, null, tailBuilder, log);
            break;
        case R:
            CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.R, envDesc, envName,
                    null, null, tailBuilder, log);
        }
    }

    private void addKernelSpecNameIfExists(String envName, AbstractDesignUIEnv<?> env) {
        try {
            // Every kernel spec is scanned, and if several belong to the same env the last match
            // wins.
            for (KernelSpec kernelSpec : jupyterService.listKernelSpecs()) {
                if (StringUtils.isNotBlank(kernelSpec.envName) && kernelSpec.envName.equals(envName)) {
                    env.kernelSpecName = kernelSpec.name;
                }
            }
        } catch (Exception e) {
            // A listing failure does not fail the UI load: the env is flagged with an unknown
            // kernel status and carries the serialized error for display.
            logger.error("Failed to get kernelSpecs", e);
            env.unknownKernelSpecStatus = true;
            env.kernelSpecsListingError = new SerializedError(e, true);
        }
    }

    public AbstractEnvDesc getEnvDesc(EnvLang envLang, String envName) throws IOException {
       // Delegates to the access service, which owns reading desc.json.
       return accessService.getEnvDesc(envLang, envName);
    }

    public AbstractDesignUIEnv<?> getEnvForUI(EnvLang envLang, String envName, boolean withKernelSpec) throws IOException {
        // Dispatches by language, and the Error after the switch covers any language value without
        // a branch.
        switch(envLang) {
        case PYTHON:
            return getPythonEnvForUI(envName, withKernelSpec);
        case R:
            return getREnvForUI(envName, withKernelSpec);
        }
        throw new Error("unreachable");
    }


    private void createPythonEnv(final AuthCtx authCtx, final DesignNewPythonEnvSpec spec, SmartLogTailBuilder tailBuilder, File log, EnvCreationResult ret) throws Exception {
        // Mirrors createREnv but uses early returns. Non-managed modes write a minimal desc and an
        // empty env folder, external conda envs link to the named conda env, and all other modes
        // are built and filled with packages.
        File targetEnvDir = getFile("code-envs", EnvLang.PYTHON.getFolderName(), spec.envName);
        mkdirsParent(targetEnvDir);
        mkdirsParent(log);

        if (spec.deploymentMode == CodeEnvDeploymentMode.DESIGN_NON_MANAGED || spec.deploymentMode == CodeEnvDeploymentMode.PLUGIN_NON_MANAGED || spec.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED)  {
            logger.info("Creating a non managed env");
            PythonEnvDesc newDesc = new PythonEnvDesc();
            newDesc.owner = spec.owner;
            newDesc.usableByAll = true;
            newDesc.deploymentMode = spec.deploymentMode;
            newDesc.externalCondaEnvName = spec.externalCondaEnvName;
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                t.writeObject(new RelFile(EnvLang.PYTHON.getFolderName(), spec.envName, "desc.json"), newDesc);
                t.commit("Created non-managed Python environment: " + spec.envName);
            }
            mkdirs(actualEnvFolder(EnvLang.PYTHON, spec.envName));
            return;
        }

        if (spec.deploymentMode == CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
            logger.info("Creating a non managed env");
            PythonEnvDesc newDesc = new PythonEnvDesc();
            newDesc.owner = spec.owner;
            newDesc.usableByAll = true;
            newDesc.deploymentMode = spec.deploymentMode;
            newDesc.externalCondaEnvName = spec.externalCondaEnvName;
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                t.writeObject(new RelFile(EnvLang.PYTHON.getFolderName(), spec.envName, "desc.json"), newDesc);
                t.commit("Created non-managed Python environment: " + spec.envName);
            }
            try {
                // A failed conda link is only a warning, so the env stays registered.
                CondaEnvUtils.linkToCondaEnv(spec.externalCondaEnvName, actualEnvFolder(EnvLang.PYTHON, spec.envName));
            } catch ( IOException e) {
                logger.warn("Cannot link to conda", e);
                ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_CONDA_ENV_NOT_FOUND, "Cannot find environment '" + spec.externalCondaEnvName +  "'.");
            }
            return;
        }

        // The empty Python env is created before the desc is written, using the env settings
        // resolved from the creation spec.
        PythonCodeEnvUtils.createEmptyPyEnv(authCtx, spec, targetEnvDir, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(spec));

        // Desc fields come from a JSON round trip of the spec. The env is made usable by all and
        // gets a fresh creation tag, which is also used as versionTag.
        PythonEnvDesc initialDesc = JSON.parse(JSON.json(spec), PythonEnvDesc.class);
        initialDesc.usableByAll = true;
        initialDesc.creationTag = VersionTag.increment(null, authCtx.getIdentifier());
        initialDesc.versionTag = initialDesc.creationTag;
        // Writes desc.json, empty spec files, an empty resources_init.py, info.json with the
        // Python version, and the initial snapshot in one commit.
        writeInitialEnvSnapshot(authCtx, EnvLang.PYTHON, spec.envName, initialDesc, "Initial creation of env " + spec.envName, tailBuilder, log);

        CodeEnvUpdateSettings initialUpdateSettings = new CodeEnvUpdateSettings();
        initialUpdateSettings.upgradeAllPackages = true;
        try {
            // Installation failures are reported as warnings; the env still exists and can be
            // updated.
            updateEnvAccordingToSpec(authCtx, EnvLang.PYTHON, spec.envName, initialUpdateSettings, tailBuilder, log);
            updateEnvSnapshotFromActualData(authCtx, EnvLang.PYTHON, spec.envName, "Installed initial package set into env " + spec.envName, tailBuilder, log);
        } catch (Exception e) {
            logger.error("Initial code env packages installation failed", e);
            ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, "Initial code env packages installation failed");
        }
        try {
            installJupyterSupportForEnv(authCtx, EnvLang.PYTHON, spec.envName, tailBuilder, log, true);
        } catch (Exception e) {
            logger.error("Jupyter support installation failed", e);
            ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, "Cannot install jupyter support");
        }

        // This is the last step, so a parameter-driven allContainerConfs rewrite applies to the
        // desc written above.
        writeContainerConfigDefaultValue(EnvLang.PYTHON, initialDesc, spec.envName, authCtx);
    }

    private void writeContainerConfigDefaultValue(EnvLang envLang, ContainerConfBearingDesc envDesc, String envName, AuthCtx authCtx) throws IOException {
        // The app parameter dku.codeenvs.enableAllContainerConfForUpdate defaults to false. When
        // it is set, the env is marked to be built for all container configs, and the whole
        // in-memory desc replaces desc.json.
        if (DKUApp.getParams().getBoolParam("dku.codeenvs.enableAllContainerConfForUpdate", false)) {
            logger.info("Enable building the env for all containerized execution configs on future updates");
            envDesc.allContainerConfs = true;
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                t.writeObject(new RelFile(envLang.getFolderName(), envName, "desc.json"), envDesc);
                t.commit("Enable building the env for all containerized execution configs on future updates");
            }
        }
    }

    private void recreatePythonEnv(AuthCtx authCtx, String envName, PythonEnvDesc spec, SmartLogTailBuilder tailBuilder, File log) throws Exception {
        // Non-managed modes are skipped with a tail message instead of failing the update.
        if (!(spec.deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED || spec.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED || spec.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED || spec.deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL)) {
            tailBuilder.appendLine("Skipping force rebuild for non-managed code environment");
            logger.info("Skipping force rebuild for non-managed code environment" + envName);
            return;
        }

        tailBuilder.appendLine("Clearing code environment ...");
        CodeEnvUtilsBase.addLogHeader(authCtx, log, "clear environment", "");

        logger.info("Clear env " + envName + " to rebuild from scratch");
        File targetEnvDir = getFile("code-envs", EnvLang.PYTHON.getFolderName(), envName);

        // Both the env folder and the Python resources folder are removed, so resources are
        // produced again by resources_init.py during the following update rather than reused.
        if (targetEnvDir.exists()) {
            forceDelete(targetEnvDir);
        }
        mkdirsParent(targetEnvDir);

        logger.info("Clear env " + envName + " resources to rebuild from scratch");
        File targetEnvResourcesDir = getEnvResourcesDir(EnvLang.PYTHON, envName);
        if (targetEnvResourcesDir.exists()) {
            forceDelete(targetEnvResourcesDir);
        }

        tailBuilder.appendLine("Creating new pyenv environment according to spec ...");
        // Only an empty env is created here; the packages come from updateEnvAccordingToSpec
        // afterwards.
        PythonCodeEnvUtils.createEmptyPyEnv(authCtx, spec, targetEnvDir, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(spec));
    }

    public CodeEnvDraft prepareCodeEnv(AuthCtx authCtx, String name, AbstractEnvDesc desc, EnvLang envLang, String specCondaEnvironment, String specPackagesList) throws IOException {
        // A random UUID names the temp folder codeenv/<uuid> and is the draft id later passed to
        // getCodeEnvDraft and startCreateEnvFromDraft.
        UUID id = UUID.randomUUID();
        File tmpCodeEnvDirectory = DSSTempUtils.getTempFolderWithSpecificName("codeenv", id.toString());
        // The caller's desc object is modified: the requesting user becomes its owner before it is
        // saved.
        desc.owner = authCtx.getIdentifier();
        CodeEnvDraftConfig config = new CodeEnvDraftConfig(id, name, envLang);
        JSON.prettyToFile(config, getWithin(tmpCodeEnvDirectory, "draft_config.json"));
        JSON.prettyToFile(desc, getWithin(tmpCodeEnvDirectory, "desc.json"));
        File condaEnvFile = getWithin(tmpCodeEnvDirectory, "environment.spec");
        File reqFile = getWithin(tmpCodeEnvDirectory, envLang.getPackageFileName());

        // A null spec text writes no file, while an empty string writes an empty file. When the
        // env is created later, a missing file leaves the spec written at creation in place.
        if (specCondaEnvironment != null) {
            try (FileOutputStream fos = new FileOutputStream(condaEnvFile, false)) {
                fos.write(specCondaEnvironment.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (specPackagesList != null) {
            try ( FileOutputStream fos = new FileOutputStream(reqFile, false)) {
                fos.write(specPackagesList.getBytes(StandardCharsets.UTF_8));
            }
        }

        // The returned draft holds the config and the same desc object that was written to disk.
        return new CodeEnvDraft(config, desc);
    }

    public CodeEnvDraft getCodeEnvDraft(String  codeEnvDraftId) {
        try {
            File tmpCodeEnvDirectory = DSSTempUtils.getTempFolderWithSpecificName("codeenv", codeEnvDraftId);
            // A missing folder, draft_config.json or desc.json raises NotFoundException, but the
            // outer catch wraps every exception, NotFoundException included, into an
            // IllegalArgumentException.
            if(!tmpCodeEnvDirectory.exists()) {
                throw new NotFoundException("Cannot retrieve the draft code env configuration");
            }
            File configFile = getWithin(tmpCodeEnvDirectory, "draft_config.json");
            File descFile = getWithin(tmpCodeEnvDirectory, "desc.json");

            if (!configFile.exists() || !descFile.exists()) {
                throw new NotFoundException("Cannot retrieve the draft code env configuration");
            }
            CodeEnvDraftConfig config =  JSON.parseFile(configFile, CodeEnvDraftConfig.class);
            AbstractEnvDesc desc ;
            // The draft language decides the desc class; any other language reaches
            // NotImplementedException, which is wrapped as well.
            if (config.envLang == EnvLang.PYTHON) {
                desc = JSON.parseFile(descFile, PythonEnvDesc.class);
            } else if (config.envLang == EnvLang.R) {
                desc = JSON.parseFile(descFile, REnvDesc.class);
            } else {
                throw new NotImplementedException();
            }

            return new CodeEnvDraft(config, desc);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to load the draft code env", e);
        }
    }

    public FutureResponse<CodeEnvModel.EnvCreationResult> startCreateEnvFromDraft(DSSAuthCtx authCtx, String codeEnvDraftId, String envLang, String envSpec) throws Exception {

        File draftFolder = DSSTempUtils.getTempFolderWithSpecificName("codeenv", codeEnvDraftId);
        // The draft folder must still exist and hold desc.json. The env definition itself comes
        // from envSpec, while the draft supplies its spec files.
        if (!draftFolder.exists()) {
            throw new RuntimeException("The code env configuration does not exist anymore for draft: "+codeEnvDraftId);
        }

        File desc = getWithin(draftFolder, "desc.json");
        if (!desc.exists()) {
            throw new RuntimeException("Cannot retrieve the initial code env configuration for draft : "+codeEnvDraftId);
        }

        File condaEnv = getWithin(draftFolder, "environment.spec");
        // envLang is matched against the enum's string form, for example "PYTHON"; any other
        // string ends in NotImplementedException.
        if (EnvLang.PYTHON.toString().equals(envLang)) {
            File pythonRequirements = getWithin(draftFolder,  EnvLang.PYTHON.getPackageFileName());
            CodeEnvModel.DesignNewPythonEnvSpec newEnvSpec = JSON.parse(envSpec, CodeEnvModel.DesignNewPythonEnvSpec.class);
            // The core package set is derived from the chosen interpreter before the env is
            // created, and the caller becomes owner.
            newEnvSpec.initializeCorePackageSetBasedOnInterpreter();
            newEnvSpec.owner = authCtx.getIdentifier();
            return startCreatePythonEnvFromDraft(authCtx, draftFolder, newEnvSpec, condaEnv, pythonRequirements);

        } else if (EnvLang.R.toString().equals(envLang)) {
            File rRequirements = getWithin(draftFolder,  EnvLang.R.getPackageFileName());
            CodeEnvModel.DesignNewREnvSpec newEnvSpec = JSON.parse(envSpec, CodeEnvModel.DesignNewREnvSpec.class);
            newEnvSpec.owner = authCtx.getIdentifier();
            return startCreateREnvFromDraft(authCtx, draftFolder, newEnvSpec, condaEnv, rRequirements);
        } else {
            throw new NotImplementedException();
        }
    }

    /**
     * Identifies a draft and is written to draft_config.json: the UUID naming its temp folder, the
     * env name given at preparation, and the language that picks the desc class when the draft is
     * read back.
     */
    public static class CodeEnvDraftConfig {
        private final UUID id;
        private final String envName;
        private final EnvLang envLang;

        public CodeEnvDraftConfig(UUID id, String envName, EnvLang envLang) {
            this.id = id;
            this.envName = envName;
            this.envLang = envLang;
        }
    }

    /**
     * A draft as returned to callers: its config plus the desc read from or written to the draft
     * folder.
     */
    public static class CodeEnvDraft {
        private final CodeEnvDraftConfig config;
        private final AbstractEnvDesc env;

        public CodeEnvDraft(CodeEnvDraftConfig config, AbstractEnvDesc env) {
            this.config = config;
            this.env = env;
        }
    }


    public FutureResponse<EnvCreationResult> startCreateREnv(final AuthCtx authCtx, final DesignNewREnvSpec spec) throws Exception{
        // Checked before scheduling, so an existing name fails the call directly instead of
        // producing a failed task.
        accessService.checkEnvDoesntExists(EnvLang.R, spec.envName);
        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {

            @Override
            protected EnvCreationResult compute() throws Exception {
                EnvCreationResult ret = new EnvCreationResult(spec.envName);
                try {
                    File log = getFile(logsRootDir, EnvLang.R.getFolderName(), spec.envName, "createREnv.log");
                    // createREnv records partial failures as warnings on ret; anything it throws
                    // lands in the catch below as a fatal creation error.
                    createREnv(authCtx, spec, logTailBuilder, log, ret);

                    // Image build failures are warnings here (failIsError=false), and the CREATED
                    // event is published only when no exception reached the catch.
                    buildEnvDockerImageAndWait(authCtx, spec, EnvLang.R, spec.envName, logTailBuilder, log, ret.messages, false);

                    pubSubService.publish(new CodeEnvChangedEvent(spec.envName, CodeEnvChangedEvent.ActionType.CREATED, authCtx.getIdentifier()));
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("create_r_env", "Create R env: " + spec.envName);
            }


            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<EnvCreationResult>>(){});


    }

    private FutureResponse<EnvCreationResult> startCreateREnvFromDraft(final AuthCtx authCtx, final File draftFolder, final DesignNewREnvSpec spec, final File condaData, final File specData) throws Exception{
        accessService.checkEnvDoesntExists(EnvLang.R, spec.envName);
        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {

            @Override
            protected EnvCreationResult compute() throws Exception {
                EnvCreationResult ret = new EnvCreationResult(spec.envName);
                try {
                    File log = getFile(logsRootDir, EnvLang.R.getFolderName(), spec.envName, "createREnv.log");
                    createREnv(authCtx, spec, logTailBuilder, log, ret);

                    // The draft's spec files overwrite the spec after createREnv's initial install
                    // and before the image build, which reads the spec again through
                    // getEnvSpecData.
                    updateSpecData(authCtx, spec.envName, EnvLang.R, spec.conda, condaData, specData);
                    buildEnvDockerImageAndWait(authCtx, spec, EnvLang.R, spec.envName, logTailBuilder, log, ret.messages, false);

                    pubSubService.publish(new CodeEnvChangedEvent(spec.envName, CodeEnvChangedEvent.ActionType.CREATED, authCtx.getIdentifier()));

                    // The draft folder is removed only on the success path; after a failure it
                    // stays on disk.
                    forceDelete(draftFolder);

                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("create_r_env", "Create R env: " + spec.envName);
            }


            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<EnvCreationResult>>(){});


    }
    
    
    
    /*
     * 
     * Given a preset, return the name of the code env to update
     * or null if no code env needs to be created / updated
     */
    String getCodeEnvNameToUpdateFromPreset(CodeEnvPackagePreset preset, StandardPythonInterpreter defaultInterpreter, String prefix, boolean defaultAllowUpdate) throws Exception {
        // Only envs that came from this preset id, use this interpreter and share the name prefix
        // take part in the decision.
        List<CodeEnvListItem> codeEnvList = getExistingCodeEnvsFromPreset(defaultInterpreter, preset.id, prefix);
        
        boolean allowUpdate = defaultAllowUpdate;
        
        logger.info("Getting name of code env to create or update...");
        if (!codeEnvList.isEmpty()) {
            // Sort code env from same preset by decreasing major version, then decreasing minor version to find latest
            codeEnvList.sort(new Comparator<CodeEnvModel.CodeEnvListItem>() {
                @Override
                public int compare(CodeEnvListItem a, CodeEnvListItem b) {
                    // Sorts by decreasing major, then decreasing minor, so the first item is the
                    // latest. Presets 2.1 and 2.2, for example, sort as 2.2 then 2.1.
                    return a.upstreamPreset.major == b.upstreamPreset.major ? (b.upstreamPreset.minor - a.upstreamPreset.minor) : (b.upstreamPreset.major - a.upstreamPreset.major);
                }
            });
            CodeEnvListItem latestCodeEnv = codeEnvList.get(0);
            int latestMajorVersion = latestCodeEnv.upstreamPreset.major;
            int latestMinorVersion = latestCodeEnv.upstreamPreset.minor;
            
            // Picks the first env in that order whose name ends with "_v" plus its own major, that
            // is, an env named without a minor suffix. For example, automl_py311_v2 matches and
            // automl_py311_v2-2 does not.
            Optional<CodeEnvListItem> latestMajorCodeEnv = codeEnvList.stream().filter(codeEnv -> codeEnv.envName.endsWith("_v"+codeEnv.upstreamPreset.major)).findFirst();
            
            // If the major is the same and the minor older, the major-named env is updated when
            // updates are allowed and its packages are untouched; otherwise a minor-suffixed name
            // is used. The same or a newer minor, or a newer major, returns null. A lower major,
            // or an older minor with no major-named env, falls through to naming.
            if (latestMajorVersion == preset.major) {
                if (latestMinorVersion < preset.minor && latestMajorCodeEnv.isPresent()) {
                    // Latest existing code env is same major version: check change to same major envName
                    // Check if major envName hasn't been tampered with
                    if (allowUpdate && !codeEnvPackagesHaveChanged(latestMajorCodeEnv.get())) {
                        logger.info("Found non-user-modified major code env "+latestMajorCodeEnv.get().envName+": using major name for update");
                        return latestMajorCodeEnv.get().envName;
                    } else { // force create new minor envName
                        logger.info(allowUpdate ? "Major code env tampered with" : "allowUpdate is false: using minor name for creation");
                        allowUpdate = false;
                    }
                } else if (latestMinorVersion == preset.minor) {
                    logger.info("Major and minor versions haven't changed: doing nothing");
                    return null;
                } else if (latestMinorVersion > preset.minor) {
                    logger.info("Installed major and minor version greater than preset major and minor version: doing nothing");
                    return null;
                }
            } else if (latestMajorVersion > preset.major) {
                logger.info("Installed major version greater than preset major version: doing nothing");
                return null;
            }
        } else {
            logger.info("No code envs for specified preset + python env exist yet: using "+(allowUpdate ? "major" : "minor")+" name for creation");
        }
        
        // For example, with prefix automl_py311_v and preset 2.3, allowUpdate yields
        // automl_py311_v2 and otherwise the result is automl_py311_v2-3.
        return prefix + preset.major + (allowUpdate ? "" : "-"+preset.minor);
    }
    
    /**
     * Compares the stored spec package list, line by line, with the preset's packages: they differ
     * when the counts differ or a preset package is missing. Spec "a\nb" or "a\nb\n" against [a,
     * b] is unchanged because Java's split drops trailing empty strings, while "a\nb\nc" counts as
     * changed.
     */
    boolean codeEnvPackagesHaveChanged(CodeEnvListItem codeEnv) throws IOException {
        
        DesignUIPythonEnv pythonEnv = getPythonEnvForUI(codeEnv.envName, false);
        List<String> specPackageList = new ArrayList<>(Arrays.asList(pythonEnv.specPackageList.split("\n")));
        
        return specPackageList.size() != codeEnv.upstreamPreset.packages.size() || !specPackageList.containsAll(codeEnv.upstreamPreset.packages);
    }
    


    public FutureResponse<EnvCreationResult> startUpdatePluginEnv(final AuthCtx authCtx, EnvLang envLang, final String envName, final File envFolder, final CodeEnvUpdateSettings updateSettings, final String pluginId) throws Exception, Error {
        // The mode is read before the plugin spec is imported and decides which steps run; the
        // language picks one of the two task bodies.
        accessService.checkEnvExists(envLang, envName);
        AbstractEnvDesc envDesc = getEnvDesc(envLang, envName);
        final CodeEnvDeploymentMode mode = envDesc.deploymentMode;
        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        if (envLang == EnvLang.PYTHON) {
            return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
                @Override
                protected EnvCreationResult compute() throws Exception {
                    EnvCreationResult ret = new EnvCreationResult(envName);
                    try {
                        // Imports the plugin's spec and merges its desc settings. Packages are
                        // installed only for plugin- and business-app-managed envs; other modes
                        // keep empty spec data, which the resources step below does not read.
                        updateSpecFromPlugin(authCtx, EnvLang.PYTHON, envName, envFolder);
                        
                        File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.PYTHON.getFolderName(), envName, "updatePythonEnv.log");
                        DKUFileUtils.mkdirsParent(log);
                        
                        EnvSpecData<AbstractEnvDesc> specData = new EnvSpecData<>();
                        if (mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED) {
                            specData = updateEnvAccordingToSpec(authCtx, EnvLang.PYTHON, envName, updateSettings, logTailBuilder, log);
                        }
                        
                        // The desc is read again after the import because updateSpecFromPlugin may
                        // have changed installCorePackages.
                        AbstractEnvDesc desc = getEnvDesc(envLang, envName);
                        if ((mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED) && ((PythonEnvDesc) desc).installCorePackages && updateSettings.updateResources) {
                            File descFolder = ApplicationConfigurator.getFile("code-envs","desc",envLang.getFolderName(),envName);
                            // This local envFolder names the installed env and shadows the
                            // plugin-folder parameter only inside this block; the final message
                            // uses the parameter, so it shows the plugin folder's name.
                            File envFolder = ApplicationConfigurator.getFile("code-envs",envLang.getFolderName(),envName);
                            File resourcesFolder = new File(getResourcesPath(envLang, envName));
                            boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, specData.resourcesInitScript, envName, descFolder, envFolder, resourcesFolder, logTailBuilder, log, ret.messages);
                            if (successfulRun) {
                                updateEnvSnapshotFromActualData(authCtx, envLang, envName, "After resources init script", logTailBuilder, log);
                            }
                            addResourcesEnvVariablesToJupyterKernel(envLang, envName, logTailBuilder, log, false);
                        }
                        
                        // When a plugin id is given, the plugin image rebuild check runs whatever
                        // the env's mode.
                        if (StringUtils.isNotBlank(pluginId)) {
                            cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, logTailBuilder, ret.messages);
                        }
                        
                        ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Updated " + envFolder.getName() + " as code env " + envName);
                    } catch (Exception e) {
                        logger.error("Env creation failed", e);
                        ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    }
                    return ret;
                }

                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("update_env", "Update env: " + envName);
                }
                
                @Override
                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }
            }, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {});
        } else if (envLang == EnvLang.R) {
            return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
                @Override
                protected EnvCreationResult compute() throws Exception {
                    EnvCreationResult ret = new EnvCreationResult(envName);
                    try {
                        // R envs get their spec copied without a desc merge, and the install uses
                        // default update settings rather than the ones passed in.
                        importSpecToDirectory(authCtx, EnvLang.R, envName, envFolder);
                        
                        File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.R.getFolderName(), envName, "updateREnv.log");
                        DKUFileUtils.mkdirsParent(log);
                        
                        if (mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED) {
                            updateEnvAccordingToSpec(authCtx, EnvLang.R, envName, new CodeEnvUpdateSettings(), logTailBuilder, log);
                        }
                        ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Imported " + envFolder.getName() + " as code env " + envName);
                    } catch (Exception e) {
                        logger.error("Env creation failed", e);
                        ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    }
                    return ret;
                }
                
                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("update_env", "Update env: " + envName);
                }
                
                @Override
                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }
            }, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {});
        } else {
            throw new Error("Unreachable");
        }
    }
    
    public FutureResponse<EnvCreationResult> startCreatePythonEnv(final AuthCtx authCtx, final DesignNewPythonEnvSpec spec) throws Exception {
        // Checked before scheduling, so an existing name fails the call directly.
        accessService.checkEnvDoesntExists(EnvLang.PYTHON, spec.envName);

        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
            
            @Override
            protected EnvCreationResult compute() throws Exception {
                EnvCreationResult ret = new EnvCreationResult(spec.envName);
                
                try {
                    File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.PYTHON.getFolderName(), spec.envName, "createPythonEnv.log");
                    
                    // createPythonEnv records non-fatal problems as warnings on ret; an exception
                    // from it or from the image build step is reported as a fatal creation error.
                    createPythonEnv(authCtx, spec, logTailBuilder, log, ret);
                    
                    buildEnvDockerImageAndWait(authCtx, spec, EnvLang.PYTHON, spec.envName, logTailBuilder, log, ret.messages, false);
                    // Published only when no exception reached the catch.
                    pubSubService.publish(new CodeEnvChangedEvent(spec.envName, ActionType.CREATED, authCtx.getIdentifier()));
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("create_python_env", "Create Python env: "+spec.envName);
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {});
    }
    
    private FutureResponse<EnvCreationResult> startCreatePythonEnvFromDraft(final AuthCtx authCtx, final File draftFolder, final DesignNewPythonEnvSpec spec, final File condaEnv, final File packages) throws Exception {
        accessService.checkEnvDoesntExists(EnvLang.PYTHON, spec.envName);

        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
            
            @Override
            protected EnvCreationResult compute() throws Exception {
                EnvCreationResult ret = new EnvCreationResult(spec.envName);
                
                try {
                    File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.PYTHON.getFolderName(), spec.envName, "createPythonEnv.log");
                    
                    createPythonEnv(authCtx, spec, logTailBuilder, log, ret);
                    // The draft's spec files are copied after creation has installed the initial,
                    // empty spec, and the image build then reads the draft's spec from the store.
                    updateSpecData(authCtx, spec.envName, EnvLang.PYTHON, spec.conda, condaEnv, packages);
                    
                    buildEnvDockerImageAndWait(authCtx, spec, EnvLang.PYTHON, spec.envName, logTailBuilder, log, ret.messages, false);
                    pubSubService.publish(new CodeEnvChangedEvent(spec.envName, ActionType.CREATED, authCtx.getIdentifier()));
                    // The draft folder is deleted only after a successful creation.
                    DKUFileUtils.forceDelete(draftFolder);
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("create_python_env", "Create Python env: "+spec.envName);
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {});
    }

	/****************************************** IMPORT ENV **************************************/

	private FutureResponse<EnvCreationResult> importREnv(AuthCtx authCtx, String owner, CodeEnvDeploymentMode mode, String envName, EnvLang envLang, File envFolder,
			File envFolderCleanup) throws Exception {
		// The imported desc seeds a creation spec through a JSON round trip. The name, mode and
		// owner are then forced, and the env is made usable by all without explicit permissions,
		// so imported access rights are dropped.
		SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
		File descFile = new File(envFolder, "desc.json");
		REnvDesc envDesc = JSON.parseFile(descFile, REnvDesc.class);
		DesignNewREnvSpec spec = JSON.parse(JSON.json(envDesc), DesignNewREnvSpec.class);
		spec.envName = envName;
		spec.deploymentMode = mode;
		spec.owner = owner;
		spec.usableByAll = true;
		spec.permissions.clear();

		logger.info("Importing env with spec " + JSON.log(spec));
		return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {

			@Override
			protected EnvCreationResult compute() throws Exception {
				EnvCreationResult ret = new EnvCreationResult(spec.envName);
				try {
					File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.R.getFolderName(), spec.envName, "createREnv.log");
					// createREnv builds the env from the desc, and the imported spec files then
					// overwrite the empty spec it wrote.
					createREnv(authCtx, spec, logTailBuilder, log, ret);
					importSpecToDirectory(authCtx, EnvLang.R, spec.envName, envFolder);
					DKUFileUtils.mkdirsParent(log);

					// Only plugin- and business-app-managed R envs install the imported spec here.
					// For other modes the spec is stored, and the image build below still reads
					// it.
					if (mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED) {
						updateEnvAccordingToSpec(authCtx, EnvLang.R, spec.envName, new CodeEnvUpdateSettings(), logTailBuilder, log);
					}
					buildEnvDockerImageAndWait(authCtx, spec, envLang, envName, logTailBuilder, log, ret.messages, false);
					ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Imported " + envFolder.getName() + " as code env " + spec.envName);
				} catch (Exception e) {
					logger.error("Env creation failed", e);
					ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
				}

				// The cleanup folder is deleted whether the import succeeded or not.
				if (envFolderCleanup != null) {
					DKUFileUtils.forceDelete(envFolderCleanup);
				}

				return ret;
			}

			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("import_env", "Import env: " + spec.envName);
			}

			@Override
			public SmartLogTail getLog() {
				return logTailBuilder.get();
			}
		}, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {
		});
	}

	private FutureResponse<EnvCreationResult> importPythonEnv(AuthCtx authCtx, String owner, CodeEnvDeploymentMode mode, String envName, EnvLang envLang, File envFolder,
			File envFolderCleanup, CodeEnvUpdateSettings updateSettings, String pluginId, boolean associateToPlugin)
			throws Exception {
		SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
		File descFile = new File(envFolder, "desc.json");
		// The Python desc is parsed directly into the creation spec; the name, mode and owner are
		// forced, and imported permissions are dropped.
		DesignNewPythonEnvSpec spec = JSON.parseFile(descFile, DesignNewPythonEnvSpec.class);
		spec.envName = envName;
		spec.deploymentMode = mode;
		spec.owner = owner;
		spec.usableByAll = true;
		spec.permissions.clear();

		logger.info("Importing env with spec " + JSON.log(spec));
		return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {

			@Override
			protected EnvCreationResult compute() throws Exception {
				EnvCreationResult ret = new EnvCreationResult(spec.envName);
				try {
					File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.PYTHON.getFolderName(), spec.envName, "createPythonEnv.log");
					createPythonEnv(authCtx, spec, logTailBuilder, log, ret);
					// The imported spec files overwrite the empty spec written by createPythonEnv
					// before any install runs.
					importSpecToDirectory(authCtx, EnvLang.PYTHON, spec.envName, envFolder);
					DKUFileUtils.mkdirsParent(log);

					// Unlike the R import, internal and design-managed envs also install the
					// imported spec here, and the caller's updateSettings controls upgrade and
					// resources behaviour.
					if (mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED || mode == CodeEnvDeploymentMode.DSS_INTERNAL || mode == CodeEnvDeploymentMode.DESIGN_MANAGED) {
						updateEnvAccordingToSpec(authCtx, EnvLang.PYTHON, spec.envName, updateSettings, logTailBuilder, log);
					}
					// Read fresh, so the desc and resources_init.py reflect what creation and
					// import wrote.
					EnvSpecData<PythonEnvDesc> specData = getEnvSpecData(EnvLang.PYTHON, spec.envName);
					// Design-managed envs are not in this list, so they skip the resources script
					// and kernel variables even when updateResources is set.
					if ((mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED || mode == CodeEnvDeploymentMode.DSS_INTERNAL)
							&& specData.desc.installCorePackages && updateSettings.updateResources) {
						File descFolder = ApplicationConfigurator.getFile("code-envs", "desc", envLang.getFolderName(), envName);
						// This local envFolder names the installed env and shadows the
						// imported-folder parameter inside the block; the final info message uses
						// the parameter.
						File envFolder = ApplicationConfigurator.getFile("code-envs", envLang.getFolderName(), envName);
						File resourcesFolder = new File(getResourcesPath(envLang, envName));
						boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, specData.resourcesInitScript, envName, descFolder, envFolder, resourcesFolder, logTailBuilder,
								log,
								ret.messages);
						if (successfulRun) {
							updateEnvSnapshotFromActualData(authCtx, envLang, envName, "After resources init script", logTailBuilder, log);
						}
						addResourcesEnvVariablesToJupyterKernel(envLang, envName, logTailBuilder, log, false);
					}

					// When association is requested, the plugin's codeEnvName is switched to this
					// env in a transaction run as the logged-in user. The plugin image is checked
					// for a rebuild only when the name actually changed.
					if (StringUtils.isNotBlank(pluginId) && associateToPlugin) {
						String oldEnvName = null;
						try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
							PluginSettings settings = pluginsRegistryService.getSettings(pluginId);
							oldEnvName = settings.codeEnvName;
							settings.codeEnvName = envName;
							pluginsRegistryService.setSettings(pluginId, settings);
							t.commit("Changed code env on plugin " + pluginId);
						}
						if (StringUtils.isNotBlank(pluginId) && !StringUtils.equals(oldEnvName, envName)) {
							cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, logTailBuilder, ret.messages);
						}
					}
					buildEnvDockerImageAndWait(authCtx, specData.desc, envLang, envName, logTailBuilder, log, ret.messages, false);
					// A deprecated interpreter only adds a warning, and the import still
					// completes.
					if (specData.desc.pythonInterpreter.isDeprecated()) {
						ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_PYTHON_DEPRECATED,
								"Python interpreter: '" + specData.desc.pythonInterpreter + "' is deprecated.");
					}
					ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Imported " + envFolder.getName() + " as code env " + envName);
				} catch (Exception e) {
					logger.error("Env creation failed", e);
					ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
				}

				// The cleanup folder is deleted whether the import succeeded or not.
				if (envFolderCleanup != null) {
					DKUFileUtils.forceDelete(envFolderCleanup);
				}

				return ret;
			}

			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("import_env", "Import env: " + spec.envName);
			}

			@Override
			public SmartLogTail getLog() {
				return logTailBuilder.get();
			}
		}, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {
		});
	}

	/****************************** AUTOMATED CODE ENV CREATION FROM PRESET *****************************/

	private enum CodeEnvFromPresetAction {
		/**
		 * Outcome of a preset run: CREATE when a new env was created and then updated, UPDATE when
		 * an existing env was updated, and NONE when there was nothing to do or the update
		 * produced no result.
		 */
		CREATE,
		UPDATE,
		NONE
	}

	/**
	 * Result of handlePythonCodeEnvFromPreset; envName stays null when the chosen preset needs no
	 * creation or update.
	 */
	public static class CodeEnvFromPresetResult {
		String envName;
		CodeEnvFromPresetAction action;
		String reason;
	}

	public FutureResponse<CodeEnvFromPresetResult> handlePythonCodeEnvFromPreset(final AuthCtx authCtx, final DesignNewPythonEnvSpec envSpec, String presetName, boolean allowUpdate, StandardPythonInterpreter interpreter, String customName) throws Exception {
		// sanitizing input: letters digits underscore or dash
		if (customName != null && !customName.matches("[\\w-]{1,50}")) {
			// The custom prefix becomes part of the env name, so it must be 1 to 50 characters,
			// each a letter, digit, underscore or dash.
			throw new IllegalArgumentException("Prefix may only contain letters, digits, underscores, and dashes.");
		}
		StandardPythonInterpreter defaultInterpreter = interpreter;

		List<StandardPythonInterpreter> acceptedPythonInterpreters = new ArrayList<>(StandardPythonInterpreter.getAcceptedPythonInterpreters());
		// A missing or non-accepted interpreter is replaced by a default picked from those
		// available on the machine, and the core package set is then derived from it.
		if (defaultInterpreter == null || !acceptedPythonInterpreters.contains(defaultInterpreter)) {
			List<StandardPythonInterpreter> availablePythonInterpreters = availablePythonInterpretersService.getAvailablePythonInterpreters();
			defaultInterpreter = CodeEnvUtilsBase.getDefaultInterpreter(availablePythonInterpreters, acceptedPythonInterpreters);
		}
		envSpec.pythonInterpreter = defaultInterpreter;
		envSpec.initializeCorePackageSetBasedOnInterpreter();

		// Only the preset names automl and automl_gpu map to a preset; any other name ends in the
		// exception below.
		CodeEnvPackagePreset selectedPreset = getPresetFromPresetName(defaultInterpreter, presetName, envSpec.corePackagesSet.name());
		if (selectedPreset == null) {
			throw new IllegalArgumentException("Could not find preset " + presetName);
		}

		// For example, with no custom name, preset automl and an interpreter whose getMajor() is 3
		// and getMinor() is 11, the prefix is automl_py311_v; getCodeEnvNameToUpdateFromPreset
		// adds the version suffix.
		String prefix = (customName != null ? customName : presetName) + "_py" + defaultInterpreter.getMajor() + defaultInterpreter.getMinor() + "_v";

		// The name is decided before the task is scheduled. null means the existing envs are
		// already current, and the task then returns NONE.
		envSpec.envName = getCodeEnvNameToUpdateFromPreset(selectedPreset, defaultInterpreter, prefix, allowUpdate);

		logger.info("Setting up code env " + envSpec.envName);

		SimpleFutureThread<CodeEnvFromPresetResult> ft = new SimpleFutureThread<CodeEnvFromPresetResult>(authCtx) {

			@Override
			public FuturePayload getPayload() {
				return FuturePayload.newSimple("update-python-code-env-presets", "Update Python Code Env Presets");
			}

			@Override
			protected CodeEnvFromPresetResult compute() throws Exception {
				CodeEnvFromPresetResult result = new CodeEnvFromPresetResult();
				result.action = CodeEnvFromPresetAction.NONE;

				if (envSpec.envName != null) {
					// The env is created only when the chosen name does not exist yet. It gets
					// core packages, Jupyter support and the preset link, and this task blocks
					// until the creation future ends.
					boolean createNewCodeEnv = !accessService.doesEnvExist(EnvLang.PYTHON, envSpec.envName);

					if(createNewCodeEnv) {
						logger.info("Creating new code env " + envSpec.envName);
						envSpec.installCorePackages = true;
						envSpec.installJupyterSupport = true;
						envSpec.upstreamPreset = selectedPreset;

						// create env
						FutureResponse<EnvCreationResult> frCreate = startCreatePythonEnv(authCtx, envSpec);
						frCreate = futureService.waitForFinalResponse(frCreate);

						if (!frCreate.hasResult) {
							logger.error("Code env " + envSpec.envName + " failed during creation.");
						}
					}

					// The preset's packages, one per line, replace the spec package list and the
					// preset is linked; owner and permissions are left as they are
					// (mayUpdatePermissions false).
					DesignUIPythonEnv currentEnv = getPythonEnvForUI(envSpec.envName, false);
					currentEnv.specPackageList = String.join("\n", selectedPreset.packages);
					currentEnv.upstreamPreset = selectedPreset;
					logger.info("Saving code env " + envSpec.envName);
					saveEnvForUI(authCtx, currentEnv.envLang, currentEnv.envName, currentEnv, false);

					CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
					// An existing env is rebuilt from scratch, while a new one is only updated,
					// since creation has just built it.
					updateSettings.forceRebuildEnv = !createNewCodeEnv;

					logger.info("Installing packages via update on code env " + envSpec.envName);
					FutureResponse<EnvUpdateResult> frUpdate = startUpdateEnvAccordingToSpec(authCtx, EnvLang.PYTHON, envSpec.envName, updateSettings);
					frUpdate = futureService.waitForFinalResponse(frUpdate);

					// hasResult marks a completed update, and the action is recorded only in that
					// case.
					if (frUpdate.hasResult) {
						result.action = createNewCodeEnv ? CodeEnvFromPresetAction.CREATE :  CodeEnvFromPresetAction.UPDATE;
						logger.info("Update complete on code env " + envSpec.envName);
					} else {
						logger.error("Code env " + envSpec.envName + " failed during update");
					}
				}

				result.envName = envSpec.envName;
				return result;
			}
		};

		return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<CodeEnvFromPresetResult>>() {
		});

	}

	private CodeEnvPackagePreset getPresetFromPresetName(StandardPythonInterpreter interpreter, String presetName, String corePackageSet) throws Exception {
		// Presets for this interpreter and core package set are indexed by id; Collectors.toMap
		// throws IllegalStateException if two presets share an id.
		Map<String, CodeEnvPackagePreset> presetMap = DesignNodeCodeEnvPackagePresets.forPython(interpreter, false, corePackageSet).stream()
				.collect(Collectors.toMap(CodeEnvPackagePreset::getId, Function.identity()));
		CodeEnvPackagePreset preset = null;

		// An unknown preset name leaves the result null, and the caller turns that into an
		// IllegalArgumentException.
		if (presetName.equals("automl")) {
			preset = presetMap.get(DesignNodeCodeEnvPackagePresets.CodeEnvPreset.DOCTOR.name());
		} else if (presetName.equals("automl_gpu")) {
			preset = presetMap.get(DesignNodeCodeEnvPackagePresets.CodeEnvPreset.DOCTOR_TIMESERIES_GPU_CUDA_LATEST.name());
		}

		return preset;
	}

	private List<CodeEnvListItem> getExistingCodeEnvsFromPreset(StandardPythonInterpreter interpreter, String presetId, String prefix) throws Exception {
		// Keeps, from all listed envs, those linked to this preset id, using exactly this
		// interpreter and whose name prefix matches.
		return listCodeEnvs().stream()
				.filter(codeEnv -> (codeEnv.upstreamPreset != null
						&& codeEnv.upstreamPreset.id.equals(presetId)
						&& codeEnv.pythonInterpreter == interpreter
						&& codeEnvHasMatchingPrefix(codeEnv.envName, prefix)))
				.collect(Collectors.toList());
	}

	private boolean codeEnvHasMatchingPrefix(String codeEnvName, String prefix) {
		// Keeps the name up to and including its last "v". automl_py311_v2-3 gives automl_py311_v
		// and so matches that prefix. A name without any "v" gives "", which cannot equal a prefix
		// ending in "_v" as built by handlePythonCodeEnvFromPreset.
		return codeEnvName.substring(0, codeEnvName.lastIndexOf("v") + 1).equals(prefix);
	}
    
    /**
     * Runs the background tasks and waits for their final responses; every start* method goes
     * through it.
     */
    @Autowired
    private FutureService futureService;
    
    @Autowired
    private IJupyterService jupyterService;
    
    /**
     * Store access for descs and specs: transaction provider, existence checks, desc reads and env
     * listing.
     */
    @Autowired
    private DesignNodeCodeEnvsAccessService accessService;
    
    /**
     * Lists the interpreters installed on the machine; consulted for internal-env interpreter
     * changes and for the preset default interpreter.
     */
    @Autowired
    private AvailablePythonInterpretersService availablePythonInterpretersService;
    
    /**
     * Provides plugin settings and folders, used for plugin association and for the up-to-date
     * checks.
     */
    @Autowired
    private IPluginsRegistryService pluginsRegistryService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private IPermissionsService permissionsService;
    
    @Autowired
    private IPubSubService pubSubService;
    
    /**
     * Checks and rebuilds plugin images after a plugin's code env changes.
     */
    @Autowired
    private ICDEImageBuilderService cdeImageBuilderService;
    
    /**
     * Rebuilds code studio templates linked to an env after an update when asked.
     */
    @Autowired
    private ICodeStudioTemplatesService codeStudioTemplatesService;

    /************************
     *
     * UI generation
     *
     *************************/

    public DesignUIREnv getREnvForUI(String envName, boolean withKernelSpec) throws IOException {
        // Builds the R UI view: copied desc fields, container settings, the install path unless
        // the env is external conda, and, for managed or internal modes, the actual and spec texts
        // ("" when a file is absent).
        DesignUIREnv upe = new DesignUIREnv();
        upe.envName = envName;
        upe.envLang = EnvLang.R;
        try(Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            String folderName = EnvLang.R.getFolderName();
            upe.desc = (REnvDesc) t.readObjectUnsafe(new RelFile(folderName, envName, "desc.json"), REnvDesc.class);
            upe.deploymentMode = ((REnvDesc)upe.desc).deploymentMode;
            upe.owner = ((REnvDesc)upe.desc).owner;
            upe.usableByAll = ((REnvDesc)upe.desc).usableByAll;
            upe.permissions = ((REnvDesc)upe.desc).permissions;
            setContainerConfigurationForEnv(upe, upe.desc);
            // External conda envs get no path in the view.
            if(((REnvDesc)upe.desc).deploymentMode != CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
                upe.path = actualEnvFolder(EnvLang.R, envName).getAbsolutePath();
            }

            if(((REnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED
                    || ((REnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED
                    || ((REnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
                    || ((REnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {
                upe.actualCondaEnvironment = readIfExists(t, new RelFile(folderName, envName, "actual", "environment.spec"));
                upe.actualPackageList = readIfExists(t, new RelFile(folderName, envName, "actual", EnvLang.R.getPackageFileName()));
                upe.specCondaEnvironment = readIfExists(t, new RelFile(folderName, envName, "spec", "environment.spec"));
                upe.specPackageList = readIfExists(t, new RelFile(folderName, envName, "spec", EnvLang.R.getPackageFileName()));

                // Mandatory lists are filled only when core packages are installed: the conda one
                // only for conda envs, the R one in both cases.
                if(((REnvDesc)upe.desc).installCorePackages) {
                    if(((REnvDesc)upe.desc).conda) {
                        upe.mandatoryCondaEnvironment = CodeEnvPackageSystems.CONDA_R.getMandatoryPackageList(upe.desc);
                    }
                    upe.mandatoryPackageList = CodeEnvPackageSystems.R.getMandatoryPackageList(upe.desc);
                }
            }
        }

        if(withKernelSpec) {
            addKernelSpecNameIfExists(envName, upe);
        }
        return upe;
    }


    public DesignUIPythonEnv getPythonEnvForUI(String envName, boolean withKernelSpec) throws IOException {
        DesignUIPythonEnv upe = new DesignUIPythonEnv();
        upe.envName = envName;
        upe.envLang = EnvLang.PYTHON;
        try(Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            String folderName = EnvLang.PYTHON.getFolderName();
            // Unlike the R view, desc.json is read with readObject, and managed modes also load
            // actual/info.json and resources_init.py.
            upe.desc = (PythonEnvDesc) t.readObject(new RelFile(folderName, envName, "desc.json"), PythonEnvDesc.class);
            // The legacy fallback only changes this returned view; desc.json itself is not
            // rewritten.
            if(((PythonEnvDesc)upe.desc).corePackagesSet == null) {
                // Bad luck for you, you get the legacy of 0.23
                ((PythonEnvDesc)upe.desc).corePackagesSet = PythonEnvDesc.CorePythonPackagesSet.LEGACY_PANDAS023;
            }
            upe.deploymentMode = ((PythonEnvDesc)upe.desc).deploymentMode;
            upe.owner = ((PythonEnvDesc)upe.desc).owner;
            upe.usableByAll = ((PythonEnvDesc)upe.desc).usableByAll;
            upe.permissions = ((PythonEnvDesc)upe.desc).permissions;
            // The template rebuild flag and the preset link are exposed so preset handling and
            // post-update template rebuilds can read them from the view.
            upe.rebuildDependentCodeStudioTemplates = ((PythonEnvDesc)upe.desc).rebuildDependentCodeStudioTemplates;
            upe.upstreamPreset = ((PythonEnvDesc)upe.desc).upstreamPreset;
            setContainerConfigurationForEnv(upe, upe.desc);
            upe.predefinedContainerHooks = ((PythonEnvDesc)upe.desc).predefinedContainerHooks;
            if(((PythonEnvDesc)upe.desc).deploymentMode != CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
                upe.path = actualEnvFolder(EnvLang.PYTHON, envName).getAbsolutePath();
            }

            if(((PythonEnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED
                    || ((PythonEnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED
                    || ((PythonEnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
                    || ((PythonEnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {
                upe.info = (PythonEnvInfo) t.readObjectUnsafe(new RelFile(folderName, envName, "actual", "info.json"), PythonEnvInfo.class);
                upe.actualCondaEnvironment = readIfExists(t, new RelFile(folderName, envName, "actual", "environment.spec"));
                upe.actualPackageList = readIfExists(t, new RelFile(folderName, envName, "actual", EnvLang.PYTHON.getPackageFileName()));
                upe.specCondaEnvironment = readIfExists(t, new RelFile(folderName, envName, "spec", "environment.spec"));
                upe.specPackageList = readIfExists(t, new RelFile(folderName, envName, "spec", EnvLang.PYTHON.getPackageFileName()));
                upe.resourcesInitScript = readIfExists(t, new RelFile(folderName, envName, "spec", "resources_init.py"));

                if(((PythonEnvDesc)upe.desc).installCorePackages) {
                    if(((PythonEnvDesc)upe.desc).conda) {
                        upe.mandatoryCondaEnvironment = CodeEnvPackageSystems.CONDA_PYTHON.getMandatoryPackageList(upe.desc);
                    }
                    upe.mandatoryPackageList = CodeEnvPackageSystems.PIP.getMandatoryPackageList(upe.desc);
                }
            }
        }

        if(withKernelSpec) {
            addKernelSpecNameIfExists(envName, upe);
        }
        return upe;
    }

    /**
     * Returns "" when core packages are off or the desc is of another type. A conda env gets only
     * the conda mandatory list and a non-conda env only the pip or R list, unlike the UI views,
     * which fill both for conda envs.
     */
    public String getMandatoryPackagesList(AbstractEnvDesc desc) throws IOException {
        String mandatoryPackagesList = "";
        if (desc instanceof PythonEnvDesc && ((PythonEnvDesc) desc).installCorePackages) {
            if (desc.conda) {
                mandatoryPackagesList = CodeEnvPackageSystems.CONDA_PYTHON.getMandatoryPackageList(desc);
            } else {
                mandatoryPackagesList = CodeEnvPackageSystems.PIP.getMandatoryPackageList(desc);
            }
        } else if (desc instanceof REnvDesc && ((REnvDesc) desc).installCorePackages) {
            if (desc.conda) {
                mandatoryPackagesList = CodeEnvPackageSystems.CONDA_R.getMandatoryPackageList(desc);
            } else {
                mandatoryPackagesList = CodeEnvPackageSystems.R.getMandatoryPackageList(desc);
            }
        }

        return mandatoryPackagesList;
    }


    public void saveEnvForUI(AuthCtx authCtx, EnvLang envLang, String envName, AbstractDesignUIEnv<?> due, boolean mayUpdatePermissions) throws IOException {
        // Security settings are read once, before the transaction, to gate updateResourcesApiNode
        // below.
        GeneralSettingsDAO.SecuritySettings securitySettings = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().security;

        RelFile descFile = new RelFile(envLang.getFolderName(), envName, "desc.json");


        /* Open global transaction */
        try(RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {

            // 1. We need to update the desc with specific properties of the UI Env or Python Env
            //    Same for pip and conda packages, if present

            switch(envLang) {
                case PYTHON:
                    DesignUIPythonEnv upe = (DesignUIPythonEnv) due;
                    // The stored desc is loaded and only fields editable in the UI are copied into
                    // it, so fields the view does not carry, such as creation tags, deployment
                    // mode and history, are kept.
                    PythonEnvDesc desc = (PythonEnvDesc) t.readObjectUnsafe(descFile, PythonEnvDesc.class);

                    if(mayUpdatePermissions) {
                        // Owner and permissions are only updated when allowed
                        desc.owner = ((PythonEnvDesc)upe.desc).owner;
                        desc.usableByAll = upe.usableByAll;
                        desc.permissions = upe.permissions;
                    }

                    desc.externalCondaEnvName = due.externalCondaEnvName;

                    desc.useReferenceSpec = ((PythonEnvDesc)upe.desc).useReferenceSpec;
                    // envSettings is deep-copied so the stored desc does not share that object
                    // with the UI view.
                    desc.envSettings = (CodeEnvSettings) JSON.deepCopy(((PythonEnvDesc)upe.desc).envSettings);
                    desc.yarnPythonBin = ((PythonEnvDesc)upe.desc).yarnPythonBin;
                    desc.installCorePackages = ((PythonEnvDesc)upe.desc).installCorePackages;
                    desc.corePackagesSet = ((PythonEnvDesc)upe.desc).corePackagesSet;
                    desc.installJupyterSupport = ((PythonEnvDesc)upe.desc).installJupyterSupport;
                    desc.rebuildDependentCodeStudioTemplates = upe.rebuildDependentCodeStudioTemplates;
                    desc.dockerImageResources = ((PythonEnvDesc)upe.desc).dockerImageResources;

                    // A history entry with the old interpreter and the current spec package list
                    // is added only when the interpreter changes.
                    if (desc.pythonInterpreter != ((PythonEnvDesc)upe.desc).pythonInterpreter) {
                        desc.pythonInterpreterChangeHistory.add(new PythonInterpreterChange(desc.pythonInterpreter, t.readStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName())), System.currentTimeMillis()));
                    }
                    desc.pythonInterpreter = ((PythonEnvDesc)upe.desc).pythonInterpreter;
                    desc.customInterpreter = ((PythonEnvDesc)upe.desc).customInterpreter;

                    desc.predefinedContainerHooks = ((PythonEnvDesc)upe.desc).predefinedContainerHooks;
                    // Copies the container and Dockerfile settings from the view's desc. The four
                    // lines after it then overwrite the container config fields with the view's
                    // top-level values, which therefore take precedence.
                    setContainerConfigurationForEnv(desc, upe.desc);
                    desc.allContainerConfs = upe.allContainerConfs;
                    desc.containerConfs = upe.containerConfs;
                    desc.allSparkKubernetesConfs = upe.allSparkKubernetesConfs;
                    desc.sparkKubernetesConfs = upe.sparkKubernetesConfs;
                    desc.upstreamPreset = upe.upstreamPreset;

                    // With code env resources disabled in the security settings, the flag is
                    // forced to false whatever the view asks for.
                    if (securitySettings.enableCodeEnvResources) {
                        desc.updateResourcesApiNode = ((PythonEnvDesc)upe.desc).updateResourcesApiNode;
                    } else {
                        // ensure that the runtime flag is set to false
                        desc.updateResourcesApiNode = false;
                    }

                    t.writeObject(descFile, desc);

                    // The conda and package spec files are written only when the view carries
                    // them, while resources_init.py below is written without a null check.
                    if(upe.specCondaEnvironment != null) {
                        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", "environment.spec"), upe.specCondaEnvironment);
                    }
                    if(upe.specPackageList != null) {
                        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName()), upe.specPackageList);
                    }
                    t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", "resources_init.py"), upe.resourcesInitScript);

                    break;

                case R:
                    DesignUIREnv upe2 = (DesignUIREnv) due;
                    // R follows the same approach, without the interpreter, preset, resources or
                    // API-node fields.
                    REnvDesc desc2 = (REnvDesc) t.readObjectUnsafe(descFile, REnvDesc.class);

                    if(mayUpdatePermissions) {
                        // Owner and permissions are only updated when allowed
                        desc2.owner = ((REnvDesc)upe2.desc).owner;
                        desc2.usableByAll = upe2.usableByAll;
                        desc2.permissions = upe2.permissions;
                    }

                    desc2.externalCondaEnvName = due.externalCondaEnvName;

                    desc2.envSettings = (CodeEnvSettings) JSON.deepCopy(((REnvDesc)upe2.desc).envSettings);
                    desc2.yarnRBin = ((REnvDesc)upe2.desc).yarnRBin;
                    desc2.installCorePackages = ((REnvDesc)upe2.desc).installCorePackages;
                    desc2.installJupyterSupport = ((REnvDesc)upe2.desc).installJupyterSupport;
                    setContainerConfigurationForEnv(desc2, upe2.desc);
                    desc2.allContainerConfs = upe2.allContainerConfs;
                    desc2.containerConfs = upe2.containerConfs;
                    desc2.allSparkKubernetesConfs = upe2.allSparkKubernetesConfs;
                    desc2.sparkKubernetesConfs = upe2.sparkKubernetesConfs;

                    t.writeObject(descFile, desc2);

                    if(upe2.specCondaEnvironment != null) {
                        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", "environment.spec"), upe2.specCondaEnvironment);
                    }
                    if(upe2.specPackageList != null) {
                        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName()), upe2.specPackageList);
                    }
                    break;
            }

            // 2. Commit the stuff

            t.commit("Updated settings of code env " + envName);
        }
    }

    private <TTargetDesc extends ContainerConfBearingDesc,TSourceDesc extends ContainerConfBearingDesc> void setContainerConfigurationForEnv(TTargetDesc targetEnvDesc, TSourceDesc sourceEnvDesc) {
        // Fields are assigned, not copied, so both descs share the same objects for every
        // non-primitive field afterwards.
        targetEnvDesc.allContainerConfs = sourceEnvDesc.allContainerConfs;
        targetEnvDesc.containerConfs = sourceEnvDesc.containerConfs;
        targetEnvDesc.allSparkKubernetesConfs = sourceEnvDesc.allSparkKubernetesConfs;
        targetEnvDesc.sparkKubernetesConfs = sourceEnvDesc.sparkKubernetesConfs;
        targetEnvDesc.dockerfileAtStart = sourceEnvDesc.dockerfileAtStart;
        targetEnvDesc.dockerfileBeforePackages = sourceEnvDesc.dockerfileBeforePackages;
        targetEnvDesc.dockerfileAfterCondaPackages = sourceEnvDesc.dockerfileAfterCondaPackages;
        targetEnvDesc.dockerfileAfterPackages = sourceEnvDesc.dockerfileAfterPackages;
        targetEnvDesc.dockerfileAtEnd = sourceEnvDesc.dockerfileAtEnd;
        targetEnvDesc.containerCacheBustingLocation = sourceEnvDesc.containerCacheBustingLocation;
    }

    /* Update of the envs themselves according to their spec */

    public FutureResponse<EnvUpdateResult> startUpdateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang language, final String envName, final CodeEnvUpdateSettings updateSettings) throws Exception {
        // The plain variant: no plugin image check and no code studio template rebuild.
        return startUpdateEnvAccordingToSpec(authCtx, language, envName, updateSettings, null, false);
    }

    public FutureResponse<EnvUpdateResult> startUpdateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang language, final String envName, final CodeEnvUpdateSettings updateSettings,
                                                                         final String pluginId, boolean rebuildCodeStudioTemplate) throws Exception {
        // Checked before scheduling, so an unknown env fails the call directly.
        accessService.checkEnvExists(language, envName);

        final DKUtils.SmartLogTailBuilder tailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvUpdateResult>(authCtx) {
            @Override
            protected EnvUpdateResult compute() throws Exception {
                // The update runs inside this task and does not throw, and the UPDATED event is
                // published whatever its outcome.
                EnvUpdateResult envUpdateResult = updateEnvAccordingToSpec(authCtx, language, envName, updateSettings, pluginId, tailBuilder, false, false);
                pubSubService.publish(new CodeEnvChangedEvent(envName, CodeEnvChangedEvent.ActionType.UPDATED, authCtx.getIdentifier()));
                if (rebuildCodeStudioTemplate) {
                    // The template rebuild reads the env again as seen by this user and receives
                    // the update result.
                    ContainerConfBearingDesc env = getDesignUIEnv(authCtx, language, envName);
                    codeStudioTemplatesService.rebuildLinkedCodeStudioTemplate(authCtx, envUpdateResult, env, language, envName);
                }
                return envUpdateResult;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("update_python_env", "Update " + language + " environment: " + envName);
            }

            @Override
            public SmartLogTail getLog() {
                return tailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<EnvUpdateResult>>(){});
    }
    
    /**
     * Schedules image rebuild futures; buildEnvDockerImageAndWait and the image start methods hand
     * it a build action.
     */
    @Autowired
    private CodeEnvImageBuildService imageBuilder;
    
    private final File logsRootDir = ApplicationConfigurator.getFile("code-envs", "logs");

    public FutureResponse<EnvCreationResult> startImportEnvDefStandalone(final AuthCtx authCtx, final String owner, final File zipFile, final CodeEnvUpdateSettings updateSettings) throws Exception {
        // The zip is extracted into a temp folder named after the zip file, and that folder is
        // passed on as the import's cleanup folder.
        File unzipDir = CodeEnvImportUtils.getTempImportFolder("import-" + zipFile.getName());
        ZipUnzipDir.extractFolder(zipFile, unzipDir);
        EnvLang envLang = null;
        File descDir = null;
        // A language counts only when its folder exists and holds desc.json; if several do, the
        // last one in enum order wins.
        for (EnvLang el : EnvLang.values()) {
            if (new File(unzipDir, el.getFolderName()).exists()) {
                descDir = new File(unzipDir, el.getFolderName());
                if (new File(descDir, "desc.json").exists()) {
                    envLang = el;
                }
            }
        }
        if (envLang == null) {
            throw new CodedException(CodeEnvCodes.ERR_CODEENV_INVALID_CODE_ENV_ARCHIVE, "No known code env type in the zip");
        }

        String envName = FilenameUtils.getBaseName(zipFile.getName());
        // The zip base name becomes the env name, with every character other than letters, digits,
        // dash, underscore and dot replaced by "_". For example, "my env (1).zip" gives
        // "my_env__1_".
        envName = envName.replaceAll("[^A-Za-z0-9\\-_\\.]", "_");

        // The transmogrifier is seeded with every existing env name so it returns a name not
        // already in use.
        StringTransmogrifier st = new StringTransmogrifier();
        for (CodeEnvListItem existing: listCodeEnvs()) {
            st.addAlreadyTransmogrified(existing.envName);
        }
        String creationEnvName = st.transmogrify(envName);

        logger.info("Importing a " + envLang + " code env as " + creationEnvName);

        File descFile = new File(descDir, "desc.json");
        CodeEnvModel.AbstractEnvDesc spec;

        switch (envLang) {
        case PYTHON:
            spec = JSON.parseFile(descFile, CodeEnvModel.PythonEnvDesc.class);
            break;
        case R:
            spec = JSON.parseFile(descFile, CodeEnvModel.REnvDesc.class);
            break;
        default:
            throw new Error("unreachable");
        }
        // Only the deployment mode of this parsed desc is used further on, since the import reads
        // desc.json again from descDir.
        spec.owner = authCtx.getIdentifier();
        // The import task sets its owner from the owner argument, not from spec.owner set above.
        return startImportEnv(authCtx, owner, spec.deploymentMode, creationEnvName, envLang, descDir, unzipDir, updateSettings);
    }

    /**
     * Writes the first desc and snapshot of a newly created env. Actual data is computed from the
     * installed env before the write transaction is opened.
     */
    private void writeInitialEnvSnapshot(AuthCtx authCtx, EnvLang lang, String envName, AbstractEnvDesc envDesc, String reason,
            SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        switch (lang) {
        case PYTHON:
        {
            PythonEnvActualData fullData = computePyEnvActualData(authCtx, envName, logTailBuilder, log);
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                writeInitialPackagesAndDesc(lang, envName, fullData, envDesc, t);
                PythonEnvInfo envInfo = new PythonEnvInfo();
                envInfo.pythonVersion = fullData.pythonVersion;
                t.writeObject(new RelFile(lang.getFolderName(), envName, "actual", "info.json"), envInfo);
                // Python envs start with an empty resources_init.py, an info.json holding the
                // detected Python version, and empty spec files.
                t.writeStringUTF8(new RelFile(lang.getFolderName(), envName, "spec", "resources_init.py"), "");
                t.commit(reason);
            }
            break;
        }
        case R:
        {
            REnvActualData fullData = computeREnvActualData(authCtx, envName, logTailBuilder, log);
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                writeInitialPackagesAndDesc(lang, envName, fullData, envDesc, t);
                t.commit(reason);
            }
            break;
        }
        // Other languages write nothing.
        default:
        }
    }

    private void writeInitialPackagesAndDesc(EnvLang envLang, String envName, AbstractEnvActualData fullData,
            AbstractEnvDesc envDesc, RWTransaction t) throws IOException {
        // environment.spec is created only for conda envs, while the package file and desc.json
        // are always written.
        if (fullData.conda) {
            t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", "environment.spec"), "");
        }
        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName()), "");
        t.writeObject(new RelFile(envLang.getFolderName(), envName, "desc.json"), envDesc);
    }

    /**
     * Refreshes the actual snapshot, and for Python info.json, from the installed env; desc and
     * spec are not touched.
     */
    private void updateEnvSnapshotFromActualData(AuthCtx authCtx, EnvLang lang, String envName, String reason,
            SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        switch (lang) {
        case PYTHON:
        {
            PythonEnvActualData fullData = computePyEnvActualData(authCtx, envName, logTailBuilder, log);
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                updateEnvSnapshotFromActualData(lang, envName, fullData, t);
                PythonEnvInfo envInfo = new PythonEnvInfo();
                envInfo.pythonVersion = fullData.pythonVersion;
                t.writeObject(new RelFile(lang.getFolderName(), envName, "actual", "info.json"), envInfo);
                t.commit(reason);
            }
            break;
        }
        case R:
        {
            REnvActualData fullData = computeREnvActualData(authCtx, envName, logTailBuilder, log);
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                updateEnvSnapshotFromActualData(lang, envName, fullData, t);
                t.commit(reason);
            }
            break;
        }
        default:
        }
    }

    private void updateEnvSnapshotFromActualData(EnvLang envLang, String envName, AbstractEnvActualData fullData, RWTransaction t) throws IOException {
        // The installed snapshot follows the same conda rule: the conda file is written only for
        // conda envs, and the non-conda list always.
        if (fullData.conda) {
            t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "actual", "environment.spec"), fullData.condaEnvSpec);
        }
        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "actual", envLang.getPackageFileName()), fullData.nocondaEnvSpec);
    }


    private List<String> buildEnvDockerImage(AuthCtx authCtx, CodeEnvModel.AbstractEnvDesc spec, EnvLang lang, final String envName,
            SmartLogTailBuilder logTailBuilder, File log, InfoMessage.InfoMessages messages, boolean failIsError) throws IOException {
        List<String> built = Lists.newArrayList();
        // Images are built only for managed and internal envs; others return an empty list with a
        // debug log.
        if (spec.deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED
            || spec.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED
            || spec.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
            || spec.deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {
            List<ContainerExecImagesBuilder> imageBuilders = ContainerExecImagesBuilder.getBuilders(authCtx, spec, CodeEnvPackageSystems.getCodeEnvSettings(spec),
                    getEnvSpecData(lang, envName), envName, null, messages);

            if (!imageBuilders.isEmpty()) {
                logger.info("Building Docker images for code environment " + envName);
            }

            for (ContainerExecImagesBuilder imageBuilder: imageBuilders) {
                // Each builder gets its own temp build folder, deleted when the try block ends, so
                // builders do not see each other's files. The loop variable shadows the
                // imageBuilder service field here.
                try (AutoDelete buildDir = DSSTempUtils.getTempFolder("docker-image", "codeenv-" + envName)) {
                    switch (lang) {
                    case PYTHON:
                        // Python resources are copied before prepareForPythonEnv, so the build
                        // folder already holds them when it is prepared.
                        copyPythonResources((CodeEnvModel.PythonEnvDesc) spec, lang, envName, imageBuilder, buildDir);
                        imageBuilder.prepareForPythonEnv(buildDir);
                        break;

                    case R:
                        imageBuilder.prepareForREnv(buildDir);
                        break;

                    default:
                        throw new UnsupportedOperationException("Unsupported lang " + lang);
                    }
                    // Every builder receives the same Dockerfile.dump path next to the log file.
                    File dockerfileDump = new File(log.getParentFile(), "Dockerfile.dump");
                    String image = imageBuilder.build(buildDir, logTailBuilder, log, dockerfileDump, messages);
                    logger.info("Built Docker image " + image);
                    built.add(image);
                } catch (Exception e) {
                    // A failure affects only its own builder: it becomes an error or a warning
                    // depending on failIsError, and the loop goes on to the next builder, so the
                    // returned list holds only images that were built.
                    logger.error("Building of Docker image for code env " + envName + " failed", e);
                    if (failIsError) {
                        messages.withError(CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    } else {
                        messages.withWarning(CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        } else {
            logger.debug("Not building Docker image for non-managed code env " + envName);
        }
        return built;
    }

    public void copyPythonResources(CodeEnvModel.PythonEnvDesc spec, EnvLang lang, String envName,
            ContainerExecDockerFilePreparer imageBuilder, File buildDir) throws IOException {
        // The resources folder is copied only when the desc allows it and the folder exists,
        // whereas resources_env.json below is copied whenever it is present.
        if (spec.shouldCopyResources()) {
            File resourcesDirectory = getEnvResourcesDir(lang, envName);
            if (resourcesDirectory.exists()) {
                logger.info("Copying resources directory to build directory");
                DKUFileUtils.copyDirectory(resourcesDirectory, DKUFileUtils.getWithin(buildDir, imageBuilder.getResourcesDir()));
            }
        }
        // resources_env.json is taken from code-envs/desc/<language folder>/<envName>/actual and
        // placed where the builder expects it.
        File resourcesEnvJsonFile = ApplicationConfigurator.getFile("code-envs", "desc", lang.getFolderName(), envName, "actual", "resources_env.json");
        if (resourcesEnvJsonFile.exists()) {
            logger.info("Copying resources environment variables to build directory");
            FileUtils.copyFile(resourcesEnvJsonFile, DKUFileUtils.getWithin(buildDir, imageBuilder.getResourcesEnvJsonFile()));
        }
    }

    /**
     * Both probes run against the installed env folder.
     */
    public PythonEnvActualData computePyEnvActualData(AuthCtx authCtx, String envName, SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        return PythonCodeEnvUtils.computePyEnvActualData(authCtx, actualEnvFolder(EnvLang.PYTHON, envName), logTailBuilder, log);
    }
    public REnvActualData computeREnvActualData(AuthCtx authCtx, String envName, SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        return RCodeEnvUtils.computeREnvActualData(authCtx, actualEnvFolder(EnvLang.R, envName), logTailBuilder, log);
    }

    private String readIfExists(TransactionRef t, RelFile rf) throws IOException {
        // Returns "" for an absent path or one that is not a regular file, so callers can compare
        // texts without null checks.
        if (t.isFile(rf)) {
            return t.readStringUTF8(rf);
        } else {
            return "";
        }
    }

    private File actualEnvFolder(EnvLang envLang, String envName) {
        // Both languages resolve to code-envs/<language folder>/<envName>, and any other value
        // throws.
        switch (envLang) {
        case PYTHON:
            return ApplicationConfigurator.getFile("code-envs", envLang.getFolderName(), envName);
        case R:
            return ApplicationConfigurator.getFile("code-envs", envLang.getFolderName(), envName);
        default:
            throw new Error("unreachable");
        }
    }


    public FutureResponse<EnvDeletionResult> startEnvDelete(final AuthCtx authCtx, final EnvLang envLang, final String envName) throws Exception {
        // Checked before scheduling, so an unknown env fails the call directly.
        accessService.checkEnvExists(envLang, envName);
        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvDeletionResult>(authCtx) {
            @Override
            protected EnvDeletionResult compute() throws Exception {
                EnvDeletionResult result = doDeleteCodeEnv(envLang, envName, authCtx, logTailBuilder);
                // The DELETED event is published after doDeleteCodeEnv returns, whatever messages
                // it holds.
                pubSubService.publish(new CodeEnvChangedEvent(envName, CodeEnvChangedEvent.ActionType.DELETED, authCtx.getIdentifier()));
                return result;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("delete_env", "Delete env: " + envName);
                return payload;
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<EnvDeletionResult>>() {});
    }

    public EnvDeletionResult doDeleteCodeEnv(EnvLang envLang, String envName, AuthCtx authCtx, SmartLogTailBuilder logTailBuilder) {
        EnvDeletionResult ret = new EnvDeletionResult();
        // The desc is read first because image removal and the Jupyter check need it; if it cannot
        // be read the failure is fatal and nothing is deleted. The desc directory in the store is
        // removed last.
        try {
            File log = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName, "delete.log");
            DKUFileUtils.mkdirsParent(log);
            CodeEnvModel.AbstractEnvDesc envDesc = getEnvDesc(envLang, envName);

            // Remove container images first
            try {
                // Each cleanup step is isolated: its failure becomes a warning and the next step
                // still runs.
                CodeEnvUtilsBase.removeCodeEnvImages(authCtx, envDesc, envLang, envName);
            } catch (Exception e) {
                logger.error("Failed to remove code env container images", e);
                ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_CONTAINER_IMAGE_DELETION_FAILED, "Failed to remove code env container images");
            }

            try {
                removeJupyterSupportForEnv(authCtx, envLang, envName, logTailBuilder, log);
            } catch (Exception e) {
                logger.warn("Failed to remove Jupyter kernel", e);
                // A failed Jupyter removal is ignored when the desc says support was not meant to
                // be installed; otherwise it becomes a warning.
                if (envDesc instanceof PythonEnvDesc && !((PythonEnvDesc) envDesc).installJupyterSupport) {
                    logger.info("Ignoring Jupyter uninstallation error, was not supposed to be installed");
                } else if (envDesc instanceof REnvDesc && !((REnvDesc) envDesc).installJupyterSupport) {
                    logger.info("Ignoring Jupyter uninstallation error, was not supposed to be installed");
                } else {
                    ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_REMOVAL_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
            }
            try {
                File envDir = ApplicationConfigurator.getFile("code-envs", envLang.getFolderName(), envName);
                DKUFileUtils.forceDelete(envDir);
            } catch (Exception e) {
                logger.error("Failed to clean env dir", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_DELETION_FAILED, "Failed to clean env dir");
            }
            try {
                // The logs folder removed here includes the delete.log written by this run.
                File logDir = ApplicationConfigurator.getFile("code-envs", "logs", envLang.getFolderName(), envName);
                DKUFileUtils.forceDelete(logDir);
            } catch (Exception e) {
                logger.error("Failed to clean log dir", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_DELETION_FAILED, "Failed to clean log dir");
            }
            try {
                clearResourcesDir(envLang, envName);
            } catch (Exception e) {
                logger.error("Failed to clean resources dir", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_DELETION_FAILED, "Failed to clean resources dir");
            }
            // The store entry is deleted last, in its own transaction, and an exception here
            // reaches the outer catch as a fatal error.
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                RelFile descDir = new RelFile(envLang.getFolderName(), envName);
                t.deleteDirectory(descDir);
                t.commit("Deleted environment: " + envName);
            }
        } catch (Exception e) {
            logger.error("Env deletion failed", e);
            ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_DELETION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }

    /**
     * Returns the list of env logs (or empty if none available)
     */
    public List<LogsService.LogDesc> listLogs(EnvLang envLang, String envName) {
        List<LogsService.LogDesc> logs = Lists.newArrayList();
        // An envName that escapes the logs root after canonical resolution, such as "../x", yields
        // an empty list.
        File logsFolder = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName);
        if (!isInsideDir(logsRootDir, logsFolder)) {
            return logs;
        }
        if (logsFolder.exists() && logsFolder.isDirectory()) {
            // Every entry of the env's logs folder is listed, relative to that folder.
            for (File logFile: logsFolder.listFiles()) {
                logs.add(new LogsService.LogDesc(logFile, logsFolder));
            }
        }
        return logs;
    }

    public File getLogFile(EnvLang envLang, String envName, String logName) throws IOException {
        File envLogsDir = getEnvLogsDir(envLang, envName);
        File logFile = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName, logName);
        // Both the env folder and the log file must lie under their parents after canonical
        // resolution. For example, logName "../other/a.log" resolves outside the env's folder, so
        // null is returned.
        if (!isInsideDir(logsRootDir, envLogsDir) || !isInsideDir(envLogsDir, logFile)) {
            return null;
        }
        if (logFile.exists() && logFile.isFile()) {
            return logFile;
        } else {
            return null;
        }
    }

    public SmartLogTail getLog(EnvLang envLang, String envName, String logName) throws IOException {
        File logFile = getLogFile(envLang, envName, logName);
        if (logFile != null) {
            // Returns the tail of the file, with 500 passed as the size argument; a null from
            // getLogFile becomes an IOException.
            return DKUtils.smartTailFile(logFile, 500);
        } else {
            throw new IOException("Log file doesn't exist");
        }
    }

    public void streamLog(EnvLang envLang, String envName, String logName, OutputStream os) throws IOException {
        File logFile = getLogFile(envLang, envName, logName);
        // The whole file is streamed gzip-compressed to the caller's output stream.
        if (logFile != null) {
            logger.info("Start compressed stream");
            DKUtils.streamFileAsGzip(logFile, os);
        } else {
            throw new IOException("Log file doesn't exist");
        }
    }

    public File getEnvLogsDir(EnvLang envLang, String envName) {
        return ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName);
    }

    /**
     * A separator is appended before the prefix test so that siblings sharing a prefix do not
     * match: "/a/logs2/x" is not inside "/a/logs", and a directory is not inside itself. A
     * canonicalization failure counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same location as getResourcesPath, returned as a File.
     */
    private File getEnvResourcesDir(EnvLang envLang, String envName) {
        return ApplicationConfigurator.getFile("code-envs", "resources", envLang.getFolderName(), envName);
    }

    public String updatePackagesRequirements(String specPackageList, StandardPythonInterpreter interpreter) {
        // The list is split on newlines, and the presets helper adjusts each requirement line for
        // the interpreter.
        return DesignNodeCodeEnvPackagePresets.updatePackagesRequirements(specPackageList.split("\\n"), interpreter);
    }
    
    public List<CodeEnvListItem> listCodeEnvs() throws IOException {
        return accessService.listCodeEnvs();
    }
    
    public List<CodeEnvListItem> listCodeEnvsWithKernelSpecNames_NT() throws IOException {
        // Returns the same list as listCodeEnvs with each env's Jupyter kernel spec name filled in
        // where one exists.
        List<CodeEnvListItem> ret = accessService.listCodeEnvs();
        addKernelSpecNames(ret);
        return ret;
    }
    
    /**
     * Kernel specs are indexed by env name, the last one winning. If listing fails, every env is
     * flagged with an unknown kernel status instead of failing the listing.
     */
    private void addKernelSpecNames(List<CodeEnvListItem> ret) {
        Map<String, KernelSpec> kernelSpecByEnvName = Maps.newHashMap();
        try {
            for (KernelSpec kernelSpec : jupyterService.listKernelSpecs()) {
                if (StringUtils.isNotBlank(kernelSpec.envName)) {
                    kernelSpecByEnvName.put(kernelSpec.envName, kernelSpec);
                }
            }
            for (CodeEnvListItem env : ret) {
                if (kernelSpecByEnvName.containsKey(env.envName)) {
                    env.kernelSpecName = kernelSpecByEnvName.get(env.envName).name;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to get kernelSpecs", e);
            for (CodeEnvListItem env : ret) {
                env.unknownKernelSpecStatus = true;
            }
        }
    }

    private List<CodeEnvListItem> listCodeEnvsWithBuiltImagesForContainerConfigs(AuthCtx authCtx) throws IOException {
        // Only container configs for user code are considered, and peek fills each listed env's
        // builtForContainerConfs in place as the stream is collected.
        List<ContainerExecRuntimeConfig> containerConfs = ApplicationConfigurator.getGeneralSettings().containerSettings
                .listExecConfigsForWorkloadType(WorkloadType.USER_CODE);
        return listCodeEnvs().stream()
                .peek(env -> env.builtForContainerConfs = builtForContainerConfs(authCtx, env.envName, env.envLang, containerConfs))
                .collect(toList());
    }

    public Set<String> builtForContainerConfs(AuthCtx authCtx, String envName, EnvLang envLang, List<ContainerExecRuntimeConfig> containerConfs) {
        // Returns the names of the configs this env's image was built for, checked without a
        // version.
        return containerConfs.stream()
                .filter(config -> builtForContainerConf(config, envName, envLang, null))
                .map(config -> config.name)
                .collect(toSet());
    }

    
    public void checkPluginEnvUptodateWithDefinition(String pluginId, CodeEnvListItem env) throws IOException {
        // Starts as up to date, and only plugin-managed envs with a plugin code-env folder are
        // compared. Missing plugin files read as "", as do missing spec files on the store side,
        // so a file absent on both sides matches. Any difference in conda spec, package list,
        // Python desc settings or resources_init.py marks the env out of date.
        env.isUptodate = true;
        File pluginEnvFolder = new File(new File(pluginsRegistryService.getActualPluginFolder(pluginId), "code-env"), env.envLang.getFolderName());
        if(env.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED && pluginEnvFolder.exists()) {
            EnvSpecData<AbstractEnvDesc> specData;
            // The transaction is not referenced; the spec read happens while it is open.
            try(Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
                specData = getEnvSpecData(env.envLang, env.envName);
            }
            String condaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", "environment.spec"));
            String packageList = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", env.envLang.getPackageFileName()));
            env.isUptodate &= StringUtils.equals(condaSpec, specData.condaEnvSpec);
            env.isUptodate &= StringUtils.equals(packageList, specData.packageList);
            if (env.envLang == EnvLang.PYTHON) {
                env.isUptodate &= CodeEnvUtilsBase.isPluginPythonEnvDescUpToDate(pluginEnvFolder, (PythonEnvDesc) specData.desc);
            }
            String resourcesInitScript = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", "resources_init.py"));
            env.isUptodate &= StringUtils.equals(resourcesInitScript, specData.resourcesInitScript);
        }
    }
    
    public void checkBusinessAppEnvUptodateWithDefinition(String businessAppId, CodeEnvListItem env) throws IOException {
        // Business-app envs always carry the outdated container images warning, and the comparison
        // then runs only for business-app-managed envs with an installed folder.
        env.isUptodate = true;
        env.withOutdatedContainerImagesWarning();
        File businessAppEnvFolder = DKUFileUtils.getWithin(BusinessAppsDAO.getInstalledBusinessAppFolder(businessAppId), "code-env", env.envLang.getFolderName());
        if(env.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED && businessAppEnvFolder.exists()) {
            EnvSpecData<AbstractEnvDesc> specData;
            try(Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
                specData = getEnvSpecData(env.envLang, env.envName);
            }
            String condaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(businessAppEnvFolder, "spec", "environment.spec"));
            String packageList = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(businessAppEnvFolder, "spec", env.envLang.getPackageFileName()));
            // defaultIfBlank turns a blank stored text into "". A stored spec holding only "\n"
            // therefore matches a missing file in the business app, whereas the plugin check would
            // report it as out of date.
            env.isUptodate &= StringUtils.equals(condaSpec, StringUtils.defaultIfBlank(specData.condaEnvSpec, ""));
            env.isUptodate &= StringUtils.equals(packageList, StringUtils.defaultIfBlank(specData.packageList, ""));
            String resourcesInitScript = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(businessAppEnvFolder, "spec", "resources_init.py"));
            env.isUptodate &= StringUtils.equals(resourcesInitScript, StringUtils.defaultIfBlank(specData.resourcesInitScript, ""));
        }
    }

    /**
     * Per-env data kept for ML listings: the detected packages and the container configs the env
     * has images for.
     */
    private static class PythonEnvInformation {
        final PythonEnvPackages packages;
        final Set<String> builtForContainerConfs;

        private PythonEnvInformation(PythonEnvPackages packages, Set<String> builtForContainerConfs) {
            this.packages = packages;
            this.builtForContainerConfs = builtForContainerConfs;
        }
    }

    private List<PythonEnvInformation> getPythonEnvs_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Envs from plugins or business apps, non-Python envs and envs the user has no access to
        // are excluded; the permission checks run inside a read transaction.
        List<CodeEnvListItem> envList = listCodeEnvsWithBuiltImagesForContainerConfigs(authCtx);
        Set<CodeEnvDeploymentMode> pluginOrAppsModes = Sets.newHashSet(CodeEnvDeploymentMode.PLUGIN_MANAGED, CodeEnvDeploymentMode.PLUGIN_NON_MANAGED,
                CodeEnvDeploymentMode.BUSINESS_APP_MANAGED, CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED);
        List<CodeEnvListItem> authorizedEnvs = new ArrayList<>();
        try(Transaction t = transactionService.retrieveOrBeginRead()) {
            for (CodeEnvListItem env : envList) {
                if (!pluginOrAppsModes.contains(env.deploymentMode) && env.envLang.equals(EnvLang.PYTHON)) {
                    if (permissionsService.hasAnyCodeEnvAccess(authCtx, env.envLang, env.envName)) {
                        authorizedEnvs.add(env);
                    }
                }
            }
        }
        List<PythonEnvInformation> ret = new ArrayList<>();
        for (CodeEnvListItem env : authorizedEnvs) {
            // Package data is derived from each authorized env's UI view, read after the
            // permission transaction has closed.
            ret.add(new PythonEnvInformation(getEnvPackages(getPythonEnvForUI(env.envName, false)), env.builtForContainerConfs));
        }
        return ret;
    }
    
    public PythonEnvPackages getPythonEnvPackages(String envName) throws IOException {
        // Package information for one Python env derived from its UI view, with no permission or
        // deployment-mode filtering.
        return getEnvPackages(getPythonEnvForUI(envName, false));
    }

    public Stream<PythonEnvPackages> getCompatiblePythonEnvs_NT(AuthCtx authCtx, String projectKey, PredictionMLTask task, MLTaskCodeEnvCompatibilityComputer envCompatibilityComputer) throws IOException, DKUSecurityException{
        List<PythonEnvInformation> allPythonEnvsExceptBuiltin = getPythonEnvs_NT(authCtx);
        ContainerExecRuntimeConfig containerConfig = null;
        try {
            // A failure to resolve the ML task's container config is only logged, and with no
            // config the container filter below is skipped.
            containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, projectKey, task.containerSelection, task.backendType);
        } catch (Exception e) {
            logger.warn("Failed to retrieve the container config", e);
        }
        final ContainerExecRuntimeConfig finalContainerConfig = containerConfig;
        // The stream is lazy, so compatibility is computed as it is consumed. An env passes when
        // it has no incompatibility reasons and, when a container config applies, has an image
        // built for it.
        return allPythonEnvsExceptBuiltin.stream()
            .filter(env -> {
                CodeEnvVisualMLCompat envCompat = new CodeEnvVisualMLCompat(env.packages);    
                Set<String> incompatibilityReasons = envCompatibilityComputer.getIncompatibilityReasons_NT(envCompat);
                return incompatibilityReasons.isEmpty() &&
                        (finalContainerConfig == null || env.builtForContainerConfs.contains(finalContainerConfig.name));
            }).map(env -> env.packages);
    }
    
    /**
     * Returns the name of the compatible python env with the most sophisticated tensorflow version
     * @return name of the best-suited env
     */
    public String getBestCompatibleEnvNameForKerasDL_NT(Stream<PythonEnvPackages> compatibleEnvs) {
        PythonEnvPackages selectedEnv = null;
        // An env with LATEST_GPU support is returned at once. Otherwise higher TensorFlow support
        // wins, ties go to the higher version, and on a full tie the earlier env stays; an empty
        // stream gives null.
        for (Iterator<PythonEnvPackages> compatiblePythonEnvsIterator = compatibleEnvs.iterator(); compatiblePythonEnvsIterator.hasNext();) {
            PythonEnvPackages env = compatiblePythonEnvsIterator.next();
            if (LATEST_GPU.equals(env.getTensorflowSupport())) {
                return env.envName;
            }
            if (selectedEnv == null ||
                (env.getTensorflowSupport().gt(selectedEnv.getTensorflowSupport()) ||
                    (env.getTensorflowSupport().equals(selectedEnv.getTensorflowSupport()) &&
                        env.getTensorflowVersion().gt(selectedEnv.getTensorflowVersion()))))    
            {
                selectedEnv = env;
            }
        }
        if (selectedEnv != null) {
            return selectedEnv.envName;
        }
        return null;
    }
    
    /**
     * Returns the name of the compatible python env with the most sophisticated MXNet version
     * @return name of the best-suited env
     */
    public String getBestCompatibleEnvNameForTimeseries_NT(Stream<PythonEnvPackages> compatibleEnvs) {
        PythonEnvPackages selectedEnv = null;
        for (Iterator<PythonEnvPackages> compatiblePythonEnvsIterator = compatibleEnvs.iterator(); compatiblePythonEnvsIterator.hasNext();) {
            PythonEnvPackages env = compatiblePythonEnvsIterator.next();
            // Higher MXNet support wins. Versions break ties only when support is not NONE, so
            // among envs without MXNet the first one stays; an empty stream gives null.
            if (selectedEnv == null ||
                (env.getMxnetSupport().gt(selectedEnv.getMxnetSupport()) ||
                    (env.getMxnetSupport() != MXNetSupport.NONE && env.getMxnetSupport().equals(selectedEnv.getMxnetSupport()) &&
                        env.getMxnetVersion().gt(selectedEnv.getMxnetVersion()))))    
            {
                selectedEnv = env;
            }
        }
        if (selectedEnv != null) {
            return selectedEnv.envName;
        }
        return null;
    }

    public List<CodeEnvVisualMLCompat> getEnvListWithVisualMlCompat_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<CodeEnvVisualMLCompat> envsWithVisualMlCompat = new ArrayList<>();
        // Wraps the packages of each accessible Python env for visual ML compatibility; the MLflow
        // and test variants below apply the same filtering.
        for (PythonEnvInformation envInfo: getPythonEnvs_NT(authCtx)) {
            envsWithVisualMlCompat.add(new CodeEnvVisualMLCompat(envInfo.packages));
        }
        return envsWithVisualMlCompat;
    }
    
    /**
     * Compatibility of one accessible env: the task description and incompatibility reasons for
     * it, plus the container configs it has images for.
     */
    private static class EnvCompatibilityWithMLTask {
        final String envName;
        final String description;
        final Set<String> incompatibilityReasons;
        final Set<String> builtForContainerConfs;

        EnvCompatibilityWithMLTask(String envName, String description, Set<String> incompatibilityReasons, Set<String> builtForContainerConfs) {
            this.envName = envName;
            this.description = description;
            this.incompatibilityReasons = incompatibilityReasons;
            this.builtForContainerConfs = builtForContainerConfs;
        }
    }
    
    /**
     * Full result: the built-in env's description and reasons, the project default env and
     * container resolved for inheritance, and one entry per accessible Python env.
     */
    public static class EnvsCompatibilityWithMLTask {
        String builtinEnvDescription;
        String resolvedInheritDefaultCodeEnv;
        String resolvedInheritDefaultContainer;
        Set<String> builtinIncompatibilityReasons;
        List<EnvCompatibilityWithMLTask> envs = new ArrayList<>();    
    }

    /**
     * Determine whether an MLTask is compatible with the builtin env and with each accessible python env
     * 
     * @return builtin env compatibility and discovered envs compatibility
     */
    public EnvsCompatibilityWithMLTask getEnvsCompatibilityWithMLTask_NT(AuthCtx authCtx, MLTask task, ProjectCodeEnvsSelection projectEnvsSelection, String projectKey)
            throws IOException, DKUSecurityException {
        // Unlike getCompatiblePythonEnvs_NT, incompatible envs are kept along with their reasons,
        // and container configs are returned for the caller to use.
        EnvsCompatibilityWithMLTask res = new EnvsCompatibilityWithMLTask();

        String resolvedInheritDefaultCodeEnv = new CodeEnvSelector().getProjectDefault(EnvLang.PYTHON, projectEnvsSelection);
        String resolvedInheritDefaultContainer = new ContainerExecConfigSelector().getProjectEnvDefault_autoTXN(projectKey, WorkloadType.USER_CODE);
        MLTaskCodeEnvCompatibilityComputer incompatibilityComputer = new MLTaskCodeEnvCompatibilityComputer(task);
        
        res.resolvedInheritDefaultCodeEnv = resolvedInheritDefaultCodeEnv;
        res.resolvedInheritDefaultContainer = resolvedInheritDefaultContainer;

        CodeEnvVisualMLCompat envCompat = CodeEnvVisualMLCompat.builtinEnvCompatibility();
        res.builtinIncompatibilityReasons = incompatibilityComputer.getIncompatibilityReasons_NT(envCompat);
        res.builtinEnvDescription = incompatibilityComputer.getMLTaskDescriptionForCompatibility(envCompat);

        for (PythonEnvInformation envInfo: getPythonEnvs_NT(authCtx)) {
            envCompat = new CodeEnvVisualMLCompat(envInfo.packages);
            res.envs.add(new EnvCompatibilityWithMLTask(
                    envInfo.packages.envName,
                    incompatibilityComputer.getMLTaskDescriptionForCompatibility(envCompat),
                    incompatibilityComputer.getIncompatibilityReasons_NT(envCompat),
                    envInfo.builtForContainerConfs));
        }
        return res;
    }
    
    public List<CodeEnvMLflowCompat> getEnvListWithMLflowCompat_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<CodeEnvMLflowCompat> envsWithMLflowCompat = new ArrayList<>();
        for (PythonEnvInformation envInfo: getPythonEnvs_NT(authCtx)) {
            envsWithMLflowCompat.add(new CodeEnvMLflowCompat(envInfo.packages));
        }
        return envsWithMLflowCompat;
    }
    
    public List<CodeEnvTestCompat> getEnvListWithTestCompat_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<CodeEnvTestCompat> envsWithTestCompat = new ArrayList<>();
        for (PythonEnvInformation envInfo: getPythonEnvs_NT(authCtx)) {
            envsWithTestCompat.add(new CodeEnvTestCompat(envInfo.packages));
        }
        return envsWithTestCompat;
    }


    public FutureResponse<EnvCreationResult> startImportEnv(final AuthCtx authCtx, final String owner, final CodeEnvDeploymentMode mode, final String envName,
            final EnvLang envLang, final File envFolder, final File envFolderCleanup, final CodeEnvUpdateSettings updateSettings) throws Exception, Error {
        // Plain import, with no plugin or business app association.
        return startImportEnv(authCtx, owner, mode, envName, envLang, envFolder, envFolderCleanup, updateSettings, null, false, null, false);
    }

    public FutureResponse<EnvCreationResult> startImportEnv(final AuthCtx authCtx, final String owner, final CodeEnvDeploymentMode mode, final String envName,
            final EnvLang envLang, final File envFolder, final File envFolderCleanup, final CodeEnvUpdateSettings updateSettings, final String pluginId, final boolean associateToPlugin,
            final String businessAppId, final boolean associateToBusinessApp) throws Exception, Error {
            
        // Checked before any task is scheduled. Python imports receive the update settings and
        // plugin association, while R imports use default settings.
        accessService.checkEnvDoesntExists(envLang, envName);

        switch(envLang) {
        case PYTHON:
            return importPythonEnv(authCtx, owner, mode, envName, envLang, envFolder, envFolderCleanup, updateSettings, pluginId, associateToPlugin);
        case R:
            return importREnv(authCtx, owner, mode, envName, envLang, envFolder, envFolderCleanup);
        default:
            throw new Error("Unsupported language for code env: " + envLang);
        }
    }

}
