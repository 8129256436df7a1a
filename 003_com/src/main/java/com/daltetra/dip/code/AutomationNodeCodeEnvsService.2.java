package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomationNodeCodeEnvsService {

    @Autowired
    private FutureService futureService;

    @Autowired
    private IPluginsRegistryService pluginsRegistryService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private CDEImageBuilderService cdeImageBuilderService;

    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");

    /**
     * Builds a brand-new Python env under versionFolder. The folder stays marked not ready until
     * the env exists, so a crash midway leaves it flagged as not ready. A failed package install
     * only adds a warning to ret; the env is still marked ready.
     */
    private void createPythonEnvInFolder(AuthCtx authCtx, File versionFolder, CodeEnvModel.AutomationNewEnvSpec spec, DKUtils.SmartLogTailBuilder logTailBuilder, File log, InfoMessage.InfoMessages ret) throws Exception {
        CodeEnvImportUtils.markManagedNotReady(versionFolder);
        File versionDescFolder = new File(versionFolder, "desc");
        File versionEnvFolder = new File(versionFolder, "env");
        DKUFileUtils.mkdirs(versionDescFolder);
        DKUFileUtils.mkdirs(new File(versionDescFolder, "spec"));
        DKUFileUtils.mkdirs(new File(versionDescFolder, "actual"));

        // Round-trips the spec through JSON so only fields that match PythonEnvDesc are copied
        // over; the rest of the desc keeps its defaults.
        CodeEnvModel.PythonEnvDesc initialDesc = JSON.parse(JSON.json(spec), CodeEnvModel.PythonEnvDesc.class);
        // A null previous tag starts a new tag chain. The same tag is reused as versionTag so a
        // fresh env's creation and version match.
        initialDesc.creationTag = VersionTag.increment(null, authCtx.getIdentifier());
        initialDesc.versionTag = initialDesc.creationTag;
        initialDesc.corePackagesSet = CodeEnvModel.getDefaultCorePackagesSet(initialDesc.pythonInterpreter);
        JSON.prettyToFile(initialDesc, new File(versionDescFolder, "desc.json"));

        // Opens with append=false, so any existing package file is truncated to empty. Package
        // install then reads an empty requirement list.
        try (FileOutputStream fos = new FileOutputStream(new File(versionDescFolder, "spec/" + CodeEnvModel.EnvLang.PYTHON.getPackageFileName()), false)) {
            fos.write(new byte[]{});
        }
        // The conda spec file is only created for conda envs.
        if (initialDesc.conda) {
            try (FileOutputStream fos = new FileOutputStream(new File(versionDescFolder, "spec/environment.spec"), false)) {
                fos.write(new byte[]{});
            }
        }
        try (FileOutputStream fos = new FileOutputStream(DKUFileUtils.getWithin(versionDescFolder, "spec", "resources_init.py"), false)) {
            fos.write(new byte[]{});
        }
        PythonCodeEnvUtils.createEmptyPyEnvFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, null);
        try {
            // Failure here is downgraded to a warning so the empty env created above is kept.
            // Failure in createEmptyPyEnvFromDescDir still propagates and leaves the folder not
            // ready.
            PythonCodeEnvUtils.installPyEnvPackagesFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, null);
        } catch (Exception e) {
            logger.error("Initial code env packages installation failed", e);
            ret.withWarning(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, "Initial code env packages installation failed");
        }
        // Marked ready before the snapshot update, so a failing snapshot update still leaves a
        // ready env.
        CodeEnvImportUtils.markManagedReady(versionFolder);
        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, CodeEnvModel.EnvLang.PYTHON, versionFolder, logTailBuilder, log);
    }

    /**
     * Wipes env/ and resources/ and rebuilds them from the existing desc/ folder, which is kept as
     * is. Unlike creation, a package install failure propagates and leaves the folder marked not
     * ready.
     */
    private void recreatePythonEnvInFolder(AuthCtx authCtx, final String envName, File versionFolder, DKUtils.SmartLogTailBuilder logTailBuilder, File log, CodeEnvModel.AutomationEnvRootDef rootDef, CodeEnvModel.CodeEnvUpdateSettings updateSettings) throws Exception {
        CodeEnvImportUtils.markManagedNotReady(versionFolder);
        File versionDescFolder = DKUFileUtils.getWithin(versionFolder, "desc");
        File versionEnvFolder = DKUFileUtils.getWithin(versionFolder, "env");
        File versionResourcesFolder = DKUFileUtils.getWithin(versionFolder, "resources");

        logTailBuilder.appendLine("Clearing code environment ...");
        CodeEnvUtilsBase.addLogHeader(authCtx, log, "clear environment", "");
        logger.info("Clear env " + envName + " to rebuild from scratch");
        try {
            // A failed delete is only logged. The rebuild then runs over whatever was left behind.
            DKUFileUtils.forceDelete(versionEnvFolder);
        } catch (IOException e) {
            logger.warn("Failed to clear env", e);
        }
        // Only the parent is created; env/ itself is left for createEmptyPyEnvFromDescDir.
        DKUFileUtils.mkdirsParent(versionEnvFolder);

        logger.info("Clear env " + envName + " resources to rebuild from scratch");
        if (versionResourcesFolder.exists()) {
            try {
                DKUFileUtils.forceDelete(versionResourcesFolder);
            } catch (IOException e) {
                logger.warn("Failed to clear env resources", e);
            }
        }

        logTailBuilder.appendLine("Creating new pyenv environment according to spec ...");
        // The root's env settings are passed only when overrideImportedEnvSettings is set;
        // otherwise null and the imported desc settings apply.
        PythonCodeEnvUtils.createEmptyPyEnvFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, rootDef.envSettings.overrideImportedEnvSettings ? rootDef.envSettings : null);

        PythonCodeEnvUtils.installPyEnvPackagesFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, rootDef.envSettings.overrideImportedEnvSettings ? rootDef.envSettings : null);

        CodeEnvModel.PythonEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(versionFolder, CodeEnvModel.PythonEnvDesc.class);
        // The resources init script only runs when core packages are installed and the caller
        // asked for a resources update. The snapshot is refreshed only after a successful run.
        if (desc.installCorePackages && updateSettings.updateResources) {
            boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, envName, versionDescFolder, versionEnvFolder, versionResourcesFolder, logTailBuilder, log, null);
            if (successfulRun) {
                CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, CodeEnvModel.EnvLang.PYTHON, versionFolder, logTailBuilder, log);
            }
        }
        CodeEnvImportUtils.markManagedReady(versionFolder);
    }

    /**
     * R counterpart of createPythonEnvInFolder. There is no core packages set and no resources
     * init file.
     */
    private void createREnvInFolder(AuthCtx authCtx, File versionFolder, CodeEnvModel.AutomationNewEnvSpec spec, DKUtils.SmartLogTailBuilder logTailBuilder, File log, InfoMessage.InfoMessages ret) throws Exception {
        CodeEnvImportUtils.markManagedNotReady(versionFolder);
        File versionDescFolder = new File(versionFolder, "desc");
        File versionEnvFolder = new File(versionFolder, "env");
        DKUFileUtils.mkdirs(versionDescFolder);
        DKUFileUtils.mkdirs(new File(versionDescFolder, "spec"));
        DKUFileUtils.mkdirs(new File(versionDescFolder, "actual"));

        CodeEnvModel.REnvDesc initialDesc = JSON.parse(JSON.json(spec), CodeEnvModel.REnvDesc.class);
        initialDesc.creationTag = VersionTag.increment(null, authCtx.getIdentifier());
        initialDesc.versionTag = initialDesc.creationTag;
        JSON.prettyToFile(initialDesc, new File(versionDescFolder, "desc.json"));

        try (FileOutputStream fos = new FileOutputStream(new File(versionDescFolder, "spec/" + CodeEnvModel.EnvLang.R.getPackageFileName()), false)) {
            fos.write(new byte[]{});
        }
        if (initialDesc.conda) {
            try (FileOutputStream fos = new FileOutputStream(new File(versionDescFolder, "spec/environment.spec"), false)) {
                fos.write(new byte[]{});
            }
        }

        RCodeEnvUtils.createEmptyREnvFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, null);
        try {
            RCodeEnvUtils.installREnvPackagesFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, null);
        } catch (Exception e) {
            logger.error("Initial code env packages installation failed", e);
            ret.withWarning(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, "Initial code env packages installation failed");
        }
        CodeEnvImportUtils.markManagedReady(versionFolder);
        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, CodeEnvModel.EnvLang.R, versionFolder, logTailBuilder, log);
    }

    /**
     * R counterpart of the Python rebuild. It has no resources folder handling and no snapshot
     * refresh.
     */
    private void recreateREnvInFolder(AuthCtx authCtx, String envName, File versionFolder, DKUtils.SmartLogTailBuilder logTailBuilder, File log, CodeEnvModel.AutomationEnvRootDef rootDef) throws Exception {
        CodeEnvImportUtils.markManagedNotReady(versionFolder);
        File versionDescFolder = new File(versionFolder, "desc");
        File versionEnvFolder = new File(versionFolder, "env");

        logTailBuilder.appendLine("Clearing code environment ...");
        CodeEnvUtilsBase.addLogHeader(authCtx, log, "clear environment", "");
        logger.info("Clear env " + envName + " to rebuild from scratch");
        try {
            DKUFileUtils.forceDelete(versionEnvFolder);
        } catch (IOException e) {
            logger.warn("Failed to clear env", e);
        }
        DKUFileUtils.mkdirsParent(versionEnvFolder);

        RCodeEnvUtils.createEmptyREnvFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, rootDef.envSettings.overrideImportedEnvSettings ? rootDef.envSettings : null);

        RCodeEnvUtils.installREnvPackagesFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, rootDef.envSettings.overrideImportedEnvSettings ? rootDef.envSettings : null);

        CodeEnvImportUtils.markManagedReady(versionFolder);
    }

    /**
     * Import an external env folder as a new ***unversioned*** automation code env
     */
    public FutureResponse<CodeEnvModel.EnvCreationResult> startImportEnv(final AuthCtx authCtx, final String owner,
                                                                         final CodeEnvModel.CodeEnvDeploymentMode mode,
                                                                         final String envName, final CodeEnvModel.EnvLang envLang,
                                                                         final File envToImportFolder,
                                                                         final File envFolderCleanup,
                                                                         final CodeEnvModel.CodeEnvUpdateSettings updateSettings) throws Exception {
        // Imports with no plugin and no business app association.
        return startImportEnv(authCtx, owner, mode, envName, envLang, envToImportFolder, envFolderCleanup, updateSettings, null, false, null, false);
    }

    /**
     * Runs the import as a background future. Errors inside compute are turned into a fatal
     * message on the result instead of failing the future.
     */
    public FutureResponse<CodeEnvModel.EnvCreationResult> startImportEnv(final AuthCtx authCtx, final String owner,
                                                                         final CodeEnvModel.CodeEnvDeploymentMode mode,
                                                                         final String envName, final CodeEnvModel.EnvLang envLang,
                                                                         final File envToImportFolder,
                                                                         final File envFolderCleanup,
                                                                         final CodeEnvModel.CodeEnvUpdateSettings updateSettings,
                                                                         final String pluginId,
                                                                         final boolean associateToPlugin,
                                                                         final String businessAppId,
                                                                         final boolean associateToBusinessApp) throws Exception {
        CodeEnvModel.AutomationNewEnvSpec spec = new CodeEnvModel.AutomationNewEnvSpec();
        spec.envLang = envLang;
        spec.deploymentMode = mode;
        spec.envName = envName;
        spec.owner = owner;

        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        FutureThread<CodeEnvModel.EnvCreationResult> ft = new SimpleFutureThread<CodeEnvModel.EnvCreationResult>(authCtx) {
            @Override
            protected CodeEnvModel.EnvCreationResult compute() throws Exception {
                // Shares createEnv.log with the versioned import for the same env.
                File log = ApplicationConfigurator.getFile(getEnvLogsDir(spec.envLang, spec.envName), "createEnv.log");
                DKUFileUtils.mkdirsParent(log);

                CodeEnvModel.EnvCreationResult ret = new CodeEnvModel.EnvCreationResult(spec.envName);
                try {
                    // Creates the env shell first, then fills it from envToImportFolder.
                    createEnv(authCtx, spec, null, logTailBuilder, log, ret.messages);
                    File targetEnvRootDir = getEnvRootDir(envLang, envName);
                    File targetDescFolder = DKUFileUtils.getWithin(targetEnvRootDir, "desc");
                    // Resources are never updated for EXTERNAL_CONDA_NAMED envs, whatever
                    // updateSettings says.
                    CodeEnvModel.AbstractEnvDesc desc = importToNonVersionedEnv(authCtx, spec.envLang, spec.envName, envToImportFolder, mode, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED, (mode != CodeEnvModel.CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) && updateSettings.updateResources, logTailBuilder);
                    if (StringUtils.isNotBlank(pluginId) && associateToPlugin) {
                        String oldEnvName = null;
                        // The plugin settings change is committed in its own transaction. An
                        // exception before commit closes it without saving and skips to the fatal
                        // message.
                        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                            PluginSettings settings = pluginsRegistryService.getSettings(pluginId);
                            oldEnvName = settings.codeEnvName;
                            settings.codeEnvName = envName;
                            pluginsRegistryService.setSettings(pluginId, settings);
                            t.commit("Changed code env on plugin " + pluginId);
                        }
                        // The plugin image is only rebuilt when the plugin's env name actually
                        // changed. Re-importing the env already bound to the plugin skips it.
                        if (!StringUtils.equals(oldEnvName, envName)) {
                            cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, logTailBuilder, ret.messages);
                        }
                    }
                    // This runs after plugin association, so a failed image build still leaves the
                    // plugin pointing at the new env.
                    buildEnvDockerImageAndWait(authCtx, targetDescFolder, desc, spec.envLang, logTailBuilder, log, spec.envName, null, ret.messages);
                    ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Imported " + envToImportFolder.getName() + " as code env " + spec.envName);
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                // Runs on both success and caught failure. A failing delete here escapes compute
                // and fails the future itself.
                if (envFolderCleanup != null) {
                    DKUFileUtils.forceDelete(envFolderCleanup);
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = new FuturePayload();
                fp.action = "import_env";
                fp.displayName = "Import env";
                return fp;
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }

        };
        // The TypeToken keeps the generic result type for the future service.
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<CodeEnvModel.EnvCreationResult>>() {
        });
    }

    /**
     * Import an external env folder as a new ***version*** of an automation code env
     */
    public FutureResponse<CodeEnvModel.EnvVersionCreationResult> startImportEnvVersion(final AuthCtx authCtx, final String owner,
                                                                                       final String envName, final CodeEnvModel.EnvLang envLang, final File envFolder,
                                                                                       final File envFolderCleanup,
                                                                                       final CodeEnvModel.CodeEnvUpdateSettings updateSettings) throws Exception {
        CodeEnvModel.AutomationNewEnvSpec spec = new CodeEnvModel.AutomationNewEnvSpec();
        spec.envLang = envLang;
        spec.deploymentMode = CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED;
        spec.envName = envName;
        spec.owner = owner;

        // Read once at call time, before the future starts. The override settings used below are
        // this snapshot, not a later re-read.
        CodeEnvModel.AutomationEnvRootDef rootDef = getEnvRootDef(envLang, envName);
        logger.infoV("startImportEnvVersion rootDef=%s", JSON.log(rootDef));

        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        FutureThread<CodeEnvModel.EnvVersionCreationResult> ft = new SimpleFutureThread<CodeEnvModel.EnvVersionCreationResult>(authCtx) {
            @Override
            protected CodeEnvModel.EnvVersionCreationResult compute() throws Exception {
                File log = ApplicationConfigurator.getFile(getEnvLogsDir(spec.envLang, spec.envName), "createEnv.log");
                DKUFileUtils.mkdirsParent(log);

                CodeEnvModel.EnvVersionCreationResult ret = new CodeEnvModel.EnvVersionCreationResult(spec.envName);
                try {
                    // The version name is assigned by the import and is only known from versionRef
                    // afterwards.
                    CodeEnvModel.EnvVersionRef versionRef = importNewCodeEnvVersion(authCtx, envLang, envName, envFolder, spec.deploymentMode, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED, rootDef.envSettings.overrideImportedEnvSettings ? rootDef.envSettings : null, updateSettings.updateResources, logTailBuilder);
                    logger.infoV("Imported version: %s", versionRef.envVersion);
                    AutomationNodeManagedEnvUtils.installJupyterSupportForVersionedEnv(authCtx, envLang, envName, versionRef.envVersion, logTailBuilder, log, true);
                    File envVersionDir = getEnvVersionDir(envLang, envName, versionRef.envVersion);
                    if (envLang == CodeEnvModel.EnvLang.PYTHON) {
                        // The version is flagged not ready only while the kernel env variables are
                        // added, so readers don't see it half-updated.
                        CodeEnvImportUtils.markManagedNotReady(envVersionDir);
                        AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForVersionedEnv(envLang, envName, versionRef.envVersion, logTailBuilder, log, false);
                        CodeEnvImportUtils.markManagedReady(envVersionDir);
                    }
                    // No default case. For other languages ret.version stays unset.
                    switch (envLang) {
                        case PYTHON:
                            ret.version = getPythonVersionDetails(versionRef.envVersion, envVersionDir);
                            break;
                        case R:
                            ret.version = getRVersionDetails(versionRef.envVersion, envVersionDir);
                            break;
                    }
                    File descFolder = DKUFileUtils.getWithin(envVersionDir, "desc");
                    // Re-reads the desc from the new version's desc.json. The image build then
                    // uses what was actually imported.
                    CodeEnvModel.AbstractEnvDesc desc = JSON.parseFile(DKUFileUtils.getWithin(descFolder, "desc.json"), envLang.getDescClazz());
                    buildEnvDockerImageAndWait(authCtx, descFolder, desc, envLang, logTailBuilder, log, envName, versionRef.envVersion, ret.messages);
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                // Same cleanup rule as the unversioned import. It runs whether or not the import
                // succeeded.
                if (envFolderCleanup != null) {
                    DKUFileUtils.forceDelete(envFolderCleanup);
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = new FuturePayload();
                fp.action = "import_env";
                fp.displayName = "Import env";
                return fp;
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }

        };
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<CodeEnvModel.EnvVersionCreationResult>>() {
        });
    }

}
