package com.daltetra.dip.code;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet;
import com.daltetra.dip.code.CodeEnvModel.PythonInterpreterChange;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.imagerebuild.CodeEnvImageBuildService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AutomationNodeCodeEnvsService {
    
    @Autowired
    private FutureService futureService;
    
    @Autowired
    private AutomationNodeCodeEnvsAccessService accessService;

    @Autowired
    private CDEImageBuilderService cdeImageBuilderService;

    @Autowired
    private CodeEnvImageBuildService imageBuilder;

    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");

    /**
     * Moves a Python env desc to a new interpreter and, unless its core package set is AUTO,
     * DEFAULT or pandas 2.2 or later, pins it to PANDAS23. The desc is modified in place and not
     * written to disk here.
     */
    static void preparePythonDescForDSS15PySparkUpgrade(PythonEnvDesc desc, StandardPythonInterpreter newPythonInterpreter, String requirements) {
        if (desc.pythonInterpreter != newPythonInterpreter) {
            if (desc.pythonInterpreterChangeHistory == null) {
                desc.pythonInterpreterChangeHistory = new ArrayList<>();
            }
            // The previous interpreter is recorded before being overwritten below, so this must
            // stay ahead of the assignment. No entry is added when the interpreter does not
            // change, so calling this twice with the same target adds one entry only.
            desc.pythonInterpreterChangeHistory.add(new PythonInterpreterChange(desc.pythonInterpreter, requirements, System.currentTimeMillis()));
        }
        desc.pythonInterpreter = newPythonInterpreter;
        if (desc.corePackagesSet == CorePythonPackagesSet.AUTO 
                || desc.corePackagesSet == CorePythonPackagesSet.DEFAULT 
                || (desc.corePackagesSet != null && desc.corePackagesSet.ordinal() >= CorePythonPackagesSet.PANDAS22.ordinal())) {
            return; // auto, default and package sets from pandas 2.2 on are kept as they are
        }
        desc.corePackagesSet = CorePythonPackagesSet.PANDAS23;
    }
    
    public void updateEnvAccordingToSpecForDSS15PySparkUpgrade(AuthCtx authCtx, String envName, @Nullable String envVersion, SmartLogTailBuilder tailBuilder) throws Exception {
        getDSS15PySparkUpgradeEnvDir(envName, envVersion);
        CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
        updateSettings.forceRebuildEnv = true;
        updateSettings.versionToUpdate = envVersion;
        // Only a null version omits the suffix, e.g. version "3" gives "dss15PySparkUpgrade.3.log"
        // and null gives "dss15PySparkUpgrade.log".
        String logSuffix = envVersion == null ? "" : ("." + envVersion);
        File log = ApplicationConfigurator.getFile(getEnvLogsDir(EnvLang.PYTHON, envName), "dss15PySparkUpgrade" + logSuffix + ".log");
        EnvUpdateResult result = updateEnvAccordingToSpecFull(authCtx, EnvLang.PYTHON, envName, updateSettings, null, false, tailBuilder, log);
        // The update reports failures as messages; the first fatal one is rethrown so callers of
        // this method see a failure as an exception.
        if (result.messages.anyFatal()) {
            throw result.messages.firstFatal().asCodedException();
        }
    }

    public FutureResponse<EnvImageRebuildResult> automaticStartBuildImage(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String envVersion, boolean waitForCompletion) throws Exception {
        return imageBuilder.automaticStartBuildImage(authCtx, envLang, envName, envVersion, waitForCompletion, this::internalStartRebuildImage);
    }

    public FutureResponse<EnvImageRebuildResult> startRebuildImage(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String envVersion, SmartLogTailBuilder tailBuilder) throws Exception {
        return imageBuilder.startRebuildImage(authCtx, envLang, envName, envVersion, tailBuilder, this::internalStartRebuildImage);
    }

    /**
     * Existence is checked outside the try, so a missing env throws to the caller. Any later
     * failure is turned into a fatal message on the returned result instead.
     */
    private EnvImageRebuildResult internalStartRebuildImage(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String envVersion, SmartLogTailBuilder tailBuilder) throws Exception {
        accessService.checkEnvExists(envLang, envName);
        EnvImageRebuildResult ret = new EnvImageRebuildResult();
        try {
            ret.logFileName ="rebuildImage" + (StringUtils.isNotBlank(envVersion)? "." + envVersion : "") + ".log";
            File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), ret.logFileName);
            DKUFileUtils.mkdirsParent(log);

            // Removing the previous log keeps the file limited to this build's output.
            if (log.exists()) {
                log.delete();
            }

            File envDir = getEnvRootDir(envLang, envName);
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envDir, "env.json"), AutomationEnvRootDef.class);
            File versionFolder;
            // Only managed modes can be built. Versioned envs build from the requested version
            // folder, the other managed modes from the env root.
            switch (rootDef.deploymentMode) {
                case DESIGN_MANAGED:
                case DESIGN_NON_MANAGED:
                    throw new CodedIOException(ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal Python environment deployment kind");
                case EXTERNAL_CONDA_NAMED:
                    throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Cannot build image for an external Python environment");
                case AUTOMATION_VERSIONED:
                    versionFolder = getEnvVersionDir(envLang, envName, envVersion);
                    break;
                case AUTOMATION_NON_MANAGED_PATH:
                case PLUGIN_NON_MANAGED:
                case BUSINESS_APP_NON_MANAGED:
                    throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Cannot build image for a non-managed Python environment");
                case AUTOMATION_SINGLE:
                case PLUGIN_MANAGED:
                case BUSINESS_APP_MANAGED:
                case DSS_INTERNAL:
                    versionFolder = envDir;
                    break;
                default:
                    throw new DSSInternalErrorException("Unsupported deployment mode " + rootDef.deploymentMode);
            }

            AbstractEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(versionFolder, envLang.getDescClazz());
            
            File versionDescFolder = new File(versionFolder,  "desc");

            ret.imagesBuilt = buildEnvDockerImages(authCtx, versionDescFolder, desc, envLang, tailBuilder, log, envName, envVersion, ret.messages);

            // When the build wrote nothing to the log, the name is cleared so callers are not
            // pointed at a file that does not exist.
            if (!log.exists()) {
                ret.logFileName = null;
            }
        } catch (Exception e) {
            logger.error("Env image rebuild failed", e);
            ret.messages.withFatal(ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        return ret;

    }

    public FutureResponse<EnvCreationResult> startUpdatePluginEnv(final AuthCtx authCtx, final EnvLang envLang, final String envName, final File pluginEnvFolder, final CodeEnvUpdateSettings updateSettings, final String pluginId) throws Exception {
        accessService.checkEnvExists(envLang, envName);
        // Created outside the future so getLog() can expose the same tail the computation writes
        // to.
        SmartLogTailBuilder tailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
            @Override
            protected EnvCreationResult compute() throws Exception {
                EnvCreationResult ret = new EnvCreationResult(envName);

                File envRootDir = getEnvRootDir(envLang, envName);
                File descDir = DKUFileUtils.getWithin(envRootDir, "desc");
                File resourcesDir = DKUFileUtils.getWithin(envRootDir, "resources");
                File envDir = DKUFileUtils.getWithin(envRootDir, "env");

                // Checked inside the future, so an unsupported language yields a result with a
                // fatal message rather than an exception from startUpdatePluginEnv.
                if (envLang != EnvLang.PYTHON && envLang != EnvLang.R) {
                    ret.messages.withFatal(ERR_CODEENV_UPDATE_FAILED, "Invalid environment language : " + envLang);
                    return ret;
                }

                try {
                    // copy new spec to env
                    updateSpecFromPlugin(authCtx, envLang, envName, pluginEnvFolder);

                    // update environment according to spec
                    updateEnvFolderAccordingToSpec(authCtx, envLang, envName, envRootDir, updateSettings, tailBuilder);

                    if (envLang == EnvLang.PYTHON) {
                        PythonEnvDesc desc = JSON.parseFile(DKUFileUtils.getWithin(descDir, "desc.json"), PythonEnvDesc.class);
                        // The env stays marked not ready while resources are regenerated. If
                        // anything below throws, the catch does not re-mark it, so it remains not
                        // ready.
                        CodeEnvImportUtils.markManagedNotReady(envRootDir);
                        File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "updatePythonEnvResources.log");
                        DKUFileUtils.mkdirsParent(log);

                        if (desc.installCorePackages && updateSettings.updateResources) {
                            // regenerate resources
                            boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, envName, descDir, envDir, resourcesDir, tailBuilder, log, ret.messages);

                            // The snapshot is refreshed only after a successful init script run,
                            // so a failed run leaves the previous snapshot in place.
                            if (successfulRun) {
                                CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, envLang, envRootDir, tailBuilder, log);
                            }
                        }
                        CodeEnvImportUtils.markManagedReady(envRootDir);
                    }

                    // The image rebuild is only attempted when a plugin id is given; failures are
                    // reported through ret.messages.
                    if (StringUtils.isNotBlank(pluginId)) {
                        cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, tailBuilder, ret.messages);
                    }


                } catch (Exception e) {
                    logger.error("Env update failed", e);
                    ret.messages.withFatal(ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }

                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("update_plugin_env", "Update dev plugin environment " + envName);
            }

            @Override
            public SmartLogTail getLog() {
                return tailBuilder.get();
            }

        }, 0L, new TypeToken<FutureResponse<EnvCreationResult>>() {});
    }

    public void importSpecToDirectory(EnvLang envLang, File destinationDescDirectory, File sourceDirectory, boolean syncPresetFields)
            throws IOException {
        // Optional spec files are mirrored: copied when the source has them, deleted from the
        // destination when it does not, so a file dropped from the source does not survive. A
        // failed delete is only logged.
        File sourceCondaSpecFile = DKUFileUtils.getWithin(sourceDirectory,"spec", "environment.spec");
        File installedCondaSpecFile = DKUFileUtils.getWithin(destinationDescDirectory,"spec", "environment.spec");
        if (sourceCondaSpecFile.exists()) {
            FileUtils.copyFile(sourceCondaSpecFile, installedCondaSpecFile);
        } else {
            if (installedCondaSpecFile.exists()) {
                if (!installedCondaSpecFile.delete()) {
                    logger.warn("Unable to delete " + installedCondaSpecFile);
                }
            }
        }

        File sourceResourcesInitScriptFile = DKUFileUtils.getWithin(sourceDirectory,"spec", "resources_init.py");
        File installedResourcesInitScriptFile = DKUFileUtils.getWithin(destinationDescDirectory,"spec", "resources_init.py");
        if (sourceResourcesInitScriptFile.exists()) {
            FileUtils.copyFile(sourceResourcesInitScriptFile, installedResourcesInitScriptFile);
        } else {
            if (installedResourcesInitScriptFile.exists()) {
                if (!installedResourcesInitScriptFile.delete()) {
                    logger.warn("Unable to delete " + installedResourcesInitScriptFile);
                }
            }
        }

        File sourcePackageListFile = DKUFileUtils.getWithin(sourceDirectory,"spec", envLang.getPackageFileName());
        File installedPackageListFile = DKUFileUtils.getWithin(destinationDescDirectory,"spec", envLang.getPackageFileName());
        // The package list is mandatory: copyFile throws when the source file is missing.
        FileUtils.copyFile(sourcePackageListFile, installedPackageListFile);

        // Preset syncing applies to Python only and needs a source desc.json, otherwise an
        // IllegalArgumentException is thrown after the spec files were already copied.
        if (envLang == EnvLang.PYTHON && syncPresetFields) {
            File sourceDescFile = DKUFileUtils.getWithin(sourceDirectory, "desc.json");
            File installedDescFile = DKUFileUtils.getWithin(destinationDescDirectory, "desc.json");
            if (!sourceDescFile.exists()) {
                throw new IllegalArgumentException("Unable to import predefined container hooks, no desc file found in " + sourceDirectory.getAbsolutePath());
            }
            PythonEnvDesc sourceDesc = JSON.parseFile(sourceDescFile, PythonEnvDesc.class);
            if (installedDescFile.exists()) {
                // Only the preset fields of the existing python env desc are updated
                PythonEnvDesc destinationDesc = JSON.parseFile(installedDescFile, PythonEnvDesc.class);
                // Every other field of the destination desc keeps its current value.
                destinationDesc.corePackagesSet = sourceDesc.corePackagesSet;
                destinationDesc.installCorePackages = sourceDesc.installCorePackages;
                destinationDesc.predefinedContainerHooks = sourceDesc.predefinedContainerHooks;
                JSON.prettyToFile(destinationDesc, installedDescFile);
            } else {
                // We have nothing to update, just import the whole desc file
                logger.warnV("Code env desc file not found in %s: will import whole desc file from %s", destinationDescDirectory.getAbsolutePath(), sourceDirectory.getAbsolutePath());
                JSON.prettyToFile(sourceDesc, installedDescFile);
            }
        }
    }
    
    public void updateSpecFromPlugin(AuthCtx authCtx, EnvLang envLang, String envName, File pluginEnvFolder) throws IOException {

        File descFolder = DKUFileUtils.getWithin(getEnvRootDir(envLang, envName),"desc");

        // Presets are not synced here; the plugin-specific desc update below is applied instead.
        importSpecToDirectory(envLang, descFolder, pluginEnvFolder, false);

        if (envLang == EnvLang.PYTHON) {
            File envDescFile = DKUFileUtils.getWithin(descFolder,"desc.json");
            PythonEnvDesc envDesc = JSON.parseFile(envDescFile, PythonEnvDesc.class);
            CodeEnvUtilsBase.updatePluginPythonEnvDesc(pluginEnvFolder, envDesc);
            JSON.prettyToFile(envDesc, envDescFile);
        }
    }

    public void updateSpecFromBusinessApp(AuthCtx authCtx, EnvLang envLang, String envName, File businessAppEnvFolder) throws IOException {

        File descFolder = DKUFileUtils.getWithin(getEnvRootDir(envLang, envName),"desc");

        // Unlike the plugin case, the desc.json is left untouched.
        importSpecToDirectory(envLang, descFolder, businessAppEnvFolder, false);
    }

    public void updateSpecFromInternalResources(AuthCtx authCtx, DSSInternalCodeEnvsService.DSSInternalCodeEnv dssInternalCodeEnv, SmartLogTailBuilder logTailBuilder, File log) throws IOException {

        logTailBuilder.appendLine("Updating code environment spec from DSS internal resources ...");
        CodeEnvUtilsBase.addLogHeader(authCtx, log, "update internal code env spec", "");

        String envName = dssInternalCodeEnv.getCodeEnvName();
        File envFolder = dssInternalCodeEnv.getResourceSpecFolder();

        File descFolder = DKUFileUtils.getWithin(getEnvRootDir(EnvLang.PYTHON, envName),"desc");

        // Internal envs do sync preset fields, so their desc.json must exist in the resource spec
        // folder.
        importSpecToDirectory(EnvLang.PYTHON, descFolder, envFolder, true);
    }


    /**
     * @param authCtx the securizing user context for the execution
     * @param envLang PYTHON or R
     * @param envName the env name
     * @param updateSettings the settings for the update
     */
    private Pair<File, String> updateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang envLang, final String envName, final CodeEnvUpdateSettings updateSettings, SmartLogTailBuilder tailBuilder) throws Exception {
        File envDir = getEnvRootDir(envLang, envName);
        File rootDefFile = new File(envDir, "env.json");
        AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, AutomationEnvRootDef.class);

        tailBuilder.appendLine("Updating code environment according to spec ...");
        
        switch (rootDef.deploymentMode) {
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                throw new CodedIOException(ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal Python environment deployment kind");
            case EXTERNAL_CONDA_NAMED:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Cannot update an external Python environment");
            case AUTOMATION_VERSIONED:
                File versionToUpdateFolder = getEnvVersionDir(envLang, envName, updateSettings.versionToUpdate);
                updateEnvFolderAccordingToSpec(authCtx, envLang, envName, versionToUpdateFolder, updateSettings, tailBuilder);
                return new Pair<>(versionToUpdateFolder, updateSettings.versionToUpdate);
            case AUTOMATION_NON_MANAGED_PATH:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Cannot update a non-managed Python environment");
            case AUTOMATION_SINGLE:
            case PLUGIN_MANAGED:
            case BUSINESS_APP_MANAGED:
            case DSS_INTERNAL:
                updateEnvFolderAccordingToSpec(authCtx, envLang, envName, envDir, updateSettings, tailBuilder);
                return new Pair<>(envDir, null);
            default:
                throw new DSSInternalErrorException("Unsupported deployment mode " + rootDef.deploymentMode);
        }
    }


    public void recreateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang envLang, final String envName, final CodeEnvUpdateSettings updateSettings, SmartLogTailBuilder tailBuilder, File log) throws Exception {
        File envDir = getEnvRootDir(envLang, envName);
        File rootDefFile = new File(envDir, "env.json");
        AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, AutomationEnvRootDef.class);

        // Unlike the update path, non-managed modes are skipped with a log line rather than
        // rejected. Modes not listed here do nothing.
        switch (rootDef.deploymentMode) {
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
            case EXTERNAL_CONDA_NAMED:
            case AUTOMATION_NON_MANAGED_PATH:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
                tailBuilder.appendLine("Skipping force rebuild for non-managed code environment");
                logger.info("Skipping force rebuild for non-managed code environment " + envName);
                break;
            case AUTOMATION_VERSIONED:
                File versionToUpdateFolder = getEnvVersionDir(envLang, envName, updateSettings.versionToUpdate);
                // Languages other than PYTHON and R fall through without recreating anything.
                switch (envLang) {
                    case PYTHON:
                        recreatePythonEnvInFolder(authCtx, envName, versionToUpdateFolder, tailBuilder, log, rootDef, updateSettings);
                        break;
                    case R:
                        recreateREnvInFolder(authCtx, envName, versionToUpdateFolder, tailBuilder, log, rootDef);
                        break;
                }
                break;
            case AUTOMATION_SINGLE:
            case PLUGIN_MANAGED:
            case BUSINESS_APP_MANAGED:
            case DSS_INTERNAL:
                switch (envLang) {
                    case PYTHON:
                        recreatePythonEnvInFolder(authCtx, envName, envDir, tailBuilder, log, rootDef, updateSettings);
                        break;
                    case R:
                        recreateREnvInFolder(authCtx, envName, envDir, tailBuilder, log, rootDef);
                        break;
                }
                break;
        }
    }

}
