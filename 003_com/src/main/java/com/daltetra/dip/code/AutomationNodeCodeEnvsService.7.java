package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages the code envs of the Automation Node, stored under acode-envs/<LANG>/<ENV_NAME>/
 */
@Service
public class AutomationNodeCodeEnvsService {

    @Autowired private FutureService futureService;

    @Autowired private AutomationNodeCodeEnvsAccessService accessService;
    
    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");

    private void updateEnvFolderAccordingToSpec(AuthCtx authCtx, final EnvLang envLang, final String envName, final File envFolder, CodeEnvModel.CodeEnvUpdateSettings updateSettings, DKUtils.SmartLogTailBuilder tailBuilder) throws Exception {
        // Marks the env not ready before anything is installed. Any exception below propagates out
        // of this method, so a failed install leaves the env flagged not ready, because
        // markManagedReady is never reached.
        CodeEnvImportUtils.markManagedNotReady(envFolder);
        File descDir = new File(envFolder, "desc");
        File actualEnvDir = new File(envFolder, "env");

        CodeEnvModel.AutomationEnvRootDef rootDef = getEnvRootDef(envLang, envName);
        logger.infoV("updateEnvFolderAccordingToSpec lang=%s name=%s rootDef=%s", envLang, envName, JSON.log(rootDef));

        // One fixed log name per operation, so each run writes to the same file in the env logs
        // dir. mkdirsParent creates that dir if it is missing.
        File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "updateEnvFolderAccordingToSpec.log");
        DKUFileUtils.mkdirsParent(log);

        switch (envLang) {
            case PYTHON:
                CodeEnvModel.PythonEnvDesc envDesc = JSON.parseFile(new File(descDir, "desc.json"), CodeEnvModel.PythonEnvDesc.class);
                
                GeneralSettingsDAO.AbstractCodeEnvExtraSettings settingsToUse = CodeEnvPackageSystems.getCodeEnvSettings(envDesc);
                // When the root def overrides settings, they replace the settings derived from the
                // imported desc as a whole; they are not merged.
                if (rootDef.envSettings.overrideImportedEnvSettings) {
                    settingsToUse = rootDef.envSettings;
                }
                
                // Conda install runs before pip. The pip step below runs for both conda and
                // non-conda envs. A missing conda spec is not an error: an empty spec string is
                // passed instead.
                if (envDesc.conda) {
                    String specData = "";
                    File specFile = new File(descDir, "spec/environment.spec");
                    if (specFile.exists()) {
                        specData = FileUtils.readFileToString(specFile, StandardCharsets.UTF_8);
                    } else {
                        logger.info("conda spec file does not exist");
                    }
                    // The upgrade flag is always true for the conda step. Only the pip step
                    // follows updateSettings.upgradeAllPackages.
                    CodeEnvPackageSystems.CONDA_PYTHON.install(
                            authCtx,
                            actualEnvDir,
                            envDesc,
                            true,
                            specData,
                            true,
                            envDesc.conda,
                            tailBuilder,
                            log,
                            settingsToUse);
                }
                
                // Unlike the conda spec, there is no existence check here.
                // FileUtils.readFileToString throws if the requirements file is missing, which
                // aborts the update with the env still marked not ready.
                File requirementsFile = new File(descDir, "spec/" + envLang.getPackageFileName());
                CodeEnvPackageSystems.PIP.install(
                        authCtx,
                        actualEnvDir,
                        envDesc,
                        true,
                        FileUtils.readFileToString(requirementsFile, StandardCharsets.UTF_8),
                        updateSettings.upgradeAllPackages,
                        envDesc.conda,
                        tailBuilder,
                        log,
                        settingsToUse);

                break;
            case R:
                CodeEnvModel.REnvDesc rdesc = JSON.parseFile(new File(descDir, "desc.json"), CodeEnvModel.REnvDesc.class);

                GeneralSettingsDAO.AbstractCodeEnvExtraSettings rsettingsToUse = CodeEnvPackageSystems.getCodeEnvSettings(rdesc);
                if(rootDef.envSettings.overrideImportedEnvSettings){
                    rsettingsToUse = rootDef.envSettings;
                }
                
                // Same sequence as the Python branch: optional conda spec first, then the required
                // package file.
                if(rdesc.conda == true) {
                    String rspecData = "";
                    File rspecFile = new File(descDir, "spec/environment.spec");
                    if (rspecFile.exists()) {
                        rspecData = FileUtils.readFileToString(rspecFile, StandardCharsets.UTF_8);
                    } else {
                        logger.info("conda spec file does not exist");
                    }
                    CodeEnvPackageSystems.CONDA_R.install(
                            authCtx,
                            actualEnvDir,
                            rdesc,
                            true,
                            rspecData,
                            true,
                            rdesc.conda,
                            tailBuilder,
                            log,
                            rsettingsToUse);
                }

                File rrequirementsFile = new File(descDir, "spec/" + envLang.getPackageFileName());
                CodeEnvPackageSystems.R.install(
                        authCtx,
                        actualEnvDir,
                        rdesc,
                        true,
                        FileUtils.readFileToString(rrequirementsFile, StandardCharsets.UTF_8),
                        updateSettings.upgradeAllPackages,
                        rdesc.conda,
                        tailBuilder,
                        log,
                        rsettingsToUse);

                break;
            // Any other language installs nothing, but it still gets marked ready and snapshotted
            // below.
            default:
                break;
        }
        // Runs only after every install step has succeeded. The snapshot of the actual installed
        // data is then taken from the finished env, after it is marked ready.
        CodeEnvImportUtils.markManagedReady(envFolder);
        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, envLang, envFolder, tailBuilder, log);
    }

    public FutureResponse<CodeEnvModel.EnvUpdateResult> startInstallJupyterSupport(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String versionId) throws Exception {
        // The existence check runs synchronously, before the future is started, so a missing env
        // fails the caller directly instead of producing a failed future.
        accessService.checkEnvExists(envLang, envName);
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        return futureService.runFuture(
                new SimpleFutureThread<CodeEnvModel.EnvUpdateResult>(authCtx) {
                    @Override
                    protected CodeEnvModel.EnvUpdateResult compute() throws Exception {
                        CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();

                        // Failures are turned into a fatal message inside the returned result, so
                        // the future itself completes normally.
                        try {
                            File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "installJupyterSupport.log");
                            DKUFileUtils.mkdirsParent(log);

                            // A null, empty or whitespace-only versionId selects the non-versioned
                            // layout.
                            if (StringUtils.isNotBlank(versionId)) {
                                AutomationNodeManagedEnvUtils.installJupyterSupportForVersionedEnv(authCtx, envLang, envName, versionId, logTailBuilder, log, false);
                                AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForVersionedEnv(envLang, envName, versionId, logTailBuilder, log, true);
                            } else {
                                AutomationNodeManagedEnvUtils.installJupyterSupportForNonVersionedEnv(authCtx, envLang, envName, logTailBuilder, log, false);
                                AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForNonVersionedEnv(envLang, envName, logTailBuilder, log, true);
                            }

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
                },
                0,
                new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>(){}
        );
    }

    public FutureResponse<CodeEnvModel.EnvUpdateResult> startRemoveJupyterSupport(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String versionId) throws Exception {
        // Same pattern as Jupyter install: a synchronous existence check, then the errors are
        // reported in the result as a fatal message.
        accessService.checkEnvExists(envLang, envName);
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        return futureService.runFuture(
                new SimpleFutureThread<CodeEnvModel.EnvUpdateResult>(authCtx) {
                    @Override
                    protected CodeEnvModel.EnvUpdateResult compute() throws Exception {
                        CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();

                        try {
                            File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "removeJupyterSupport.log");
                            DKUFileUtils.mkdirsParent(log);

                            if (StringUtils.isNotBlank(versionId)) {
                                AutomationNodeManagedEnvUtils.removeJupyterSupportForVersionedEnv(authCtx, envLang, envName, versionId, logTailBuilder, log);
                            } else {
                                AutomationNodeManagedEnvUtils.removeJupyterSupportForNonVersionedEnv(authCtx, envLang, envName, logTailBuilder, log);
                            }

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
                },
                0,
                new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>(){}
        );
    }

    public FutureResponse<CodeEnvModel.EnvDeletionResult> startEnvDelete(final AuthCtx authCtx, final EnvLang envLang, final String envName) throws Exception {
        // Checked before queuing, so an unknown env is rejected before any background work starts.
        accessService.checkEnvExists(envLang, envName);
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        return futureService.runFuture(
                new SimpleFutureThread<CodeEnvModel.EnvDeletionResult>(authCtx) {
                    @Override
                     protected CodeEnvModel.EnvDeletionResult compute() throws Exception {
                        return doDeleteCodeEnv(envLang, envName, authCtx, logTailBuilder);
                    }

                    @Override
                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("delete_env", "Delete env: " + envName);
                    }

                    @Override
                    public SmartLogTail getLog() {
                        return logTailBuilder.get();
                    }
                },
                0,
                new TypeToken<FutureResponse<CodeEnvModel.EnvDeletionResult>>(){}
        );
    }

    /**
     * Deletion is best effort. Jupyter removal, image removal, env dir removal and log dir removal
     * each catch their own errors and add a warning, and the later steps still run. A fatal
     * message is added only when something outside those steps throws.
     */
    public CodeEnvModel.EnvDeletionResult doDeleteCodeEnv(CodeEnvModel.EnvLang envLang, String envName, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder) {
        CodeEnvModel.EnvDeletionResult ret = new CodeEnvModel.EnvDeletionResult();
        try {
            File envDir = ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName);

            CodeEnvModel.AutomationEnvRootDef rootDef = getEnvRootDefOrNull(envLang, envName);
            File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "delete.log");
            DKUFileUtils.mkdirsParent(log);

            // Defaults to true, so a Jupyter removal failure is reported when desc.json is absent
            // or cannot be parsed. It is lowered only when a readable desc says Jupyter support
            // was not installed.
            boolean expectJupyter = true;
            CodeEnvModel.AbstractEnvDesc envDesc = null;

            // Any exception in this block, including a desc.json parse error, is reported as a
            // warning only when Jupyter was expected. Otherwise it is just logged.
            try {
                switch (rootDef.deploymentMode) {
                    case DESIGN_MANAGED:
                    case DESIGN_NON_MANAGED:
                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Wrong environment type " + rootDef.deploymentMode);
                    case EXTERNAL_CONDA_NAMED:
                    case AUTOMATION_NON_MANAGED_PATH:
                    case AUTOMATION_SINGLE:
                    case PLUGIN_MANAGED:
                    case PLUGIN_NON_MANAGED:
                    case BUSINESS_APP_MANAGED:
                    case BUSINESS_APP_NON_MANAGED:
                    case DSS_INTERNAL:
                        File descDesc = f(envDir, "desc", "desc.json");
                        if (descDesc.isFile()) {
                            if (envLang == CodeEnvModel.EnvLang.PYTHON) {
                                CodeEnvModel.PythonEnvDesc pyEnvDesc = JSON.parseFile(descDesc, CodeEnvModel.PythonEnvDesc.class);
                                expectJupyter = pyEnvDesc.installJupyterSupport;
                                envDesc = pyEnvDesc;
                            } else if (envLang == CodeEnvModel.EnvLang.R) {
                                CodeEnvModel.REnvDesc rEnvDesc = JSON.parseFile(descDesc, CodeEnvModel.REnvDesc.class);
                                expectJupyter = rEnvDesc.installJupyterSupport;
                                envDesc = rEnvDesc;
                            }
                        }
                        AutomationNodeManagedEnvUtils.removeJupyterSupportForNonVersionedEnv(authCtx, envLang, envName, logTailBuilder, log);
                        break;
                    // Versioned envs skip Jupyter removal here. envDesc stays null for them, so
                    // container image removal is skipped as well.
                    case AUTOMATION_VERSIONED:
                        break;
                    default:
                        throw new Error("unreachable");
                }
            } catch (Exception e) {
                logger.warn("Failed to remove Jupyter kernel", e);
                if (!expectJupyter) {
                    logger.info("Ignoring Jupyter uninstallation error, was not supposed to be installed");
                } else {
                    ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_REMOVAL_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
            }

            // envDesc is set only when desc.json was read above, so container images are removed
            // only for envs whose desc could be parsed.
            if (envDesc != null) {
                try {
                    CodeEnvUtilsBase.removeCodeEnvImages(authCtx, envDesc, envLang, envName);
                } catch (Exception e) {
                    logger.error("Failed to remove code env container images", e);
                    ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_CONTAINER_IMAGE_DELETION_FAILED, "Failed to remove code env container images");
                }
            }

            // The env dir is deleted only after the desc has been read and images removed. The log
            // dir goes last, after delete.log has been written by the earlier steps.
            try {
                DKUFileUtils.forceDelete(envDir);
            } catch (Exception e) {
                logger.error("Failed to remove env dir", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_DELETION_FAILED, "Failed to remove env dir");
            }

            try {
                File logDir = getEnvLogsDir(envLang, envName);
                DKUFileUtils.forceDelete(logDir);
            } catch (Exception e) {
                logger.error("Failed to remove log dir", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_DELETION_FAILED, "Failed to remove log dir");
            }

        } catch (Exception e) {
            logger.error("Env deletion failed", e);
            ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_DELETION_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }
        return ret;
    }

    /**
     * Lists every entry in the env logs dir. A missing logs dir gives an empty list.
     */
    public List<LogsService.LogDesc> listLogs(EnvLang envLang, String envName) {
        List<LogsService.LogDesc> logs = Lists.newArrayList();
        File logsFolder = getEnvLogsDir(envLang, envName);
        if (logsFolder.exists() && logsFolder.isDirectory()) {
            for(File logFile : logsFolder.listFiles()) {
                logs.add(new LogsService.LogDesc(logFile, logsFolder));
            }
        }
        return logs;
    }

    /**
     * Returns null, rather than throwing, when the name does not resolve to an existing regular
     * file. Callers turn that null into an IOException.
     */
    public File getLogFile(EnvLang envLang, String envName, String logName) throws IOException {
        File logFile = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), logName);
        if (logFile.exists() && logFile.isFile()) {
            return logFile;
        }
        return null;
    }

    public SmartLogTail getLog(EnvLang envLang, String envName, String logName) throws IOException {
        File logFile = getLogFile(envLang, envName, logName);
        if (logFile != null) {
            // 500 is the tail size passed to smartTailFile. Use streamLog for the full file.
            return DKUtils.smartTailFile(logFile, 500);
        } else {
            throw new IOException("Log file doesn't exist");
        }
    }

    public void streamLog(EnvLang envLang, String envName, String logName, OutputStream os) throws IOException {
        File logFile = getLogFile(envLang, envName, logName);
        if (logFile != null) {
            logger.info("Start compressed stream");
            // The whole file is sent gzip-compressed to os. The caller owns os.
            DKUtils.streamFileAsGzip(logFile, os);
        } else {
            throw new IOException("Log file doesn't exist");
        }
    }

    /**
     * Copies the desc files of the env into targetDirectoryFS. Design envs and non-managed envs
     * are rejected with coded errors.
     */
    public void exportEnvDefToFS(String projectKey, EnvLang envLang, String envName, ReadWriteFS targetDirectoryFS) throws IOException {
        File envRootDir = ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName);
        CodeEnvModel.AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), CodeEnvModel.AutomationEnvRootDef.class);

        File versionFolder = null;
        switch (rootDef.deploymentMode) {
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal environment type");
            case EXTERNAL_CONDA_NAMED:
            case AUTOMATION_NON_MANAGED_PATH:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Cannot export a non-managed environment");
            // A versioned env exports the version linked to the project's active bundle. An
            // unresolved link is a coded error, not an empty export.
            case AUTOMATION_VERSIONED: {
                String bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                CodeEnvModel.EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(envLang, envName, projectKey, bundleId);
                if (versionRef == null) {
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                }
                versionFolder = new File(AutomationNodeManagedEnvUtils.getEnvVersionDir(envLang, envName, versionRef.envVersion), "desc");
                break;
            }
            // Single-version managed envs keep their desc directly under the env root.
            case AUTOMATION_SINGLE:
            case PLUGIN_MANAGED:
            case BUSINESS_APP_MANAGED:
            case DSS_INTERNAL:
                versionFolder = new File(envRootDir, "desc");
                break;
        }

        logger.info("Exporting env from " + versionFolder);

        // Target directories are created only when they exist in the source, and before the copy
        // loop, because the copied files are written under them.
        if (DKUFileUtils.getWithin(versionFolder, "spec").isDirectory()) {
            targetDirectoryFS.makeDirectory("spec");
        }
        if (DKUFileUtils.getWithin(versionFolder, "actual").isDirectory()) {
            targetDirectoryFS.makeDirectory("actual");
        }

        // Fixed list of files to copy. Each one is optional: a file missing in the source is
        // logged and skipped, not treated as an error.
        List<RelFile> toCopy = Lists.newArrayList();

        toCopy.add(new RelFile("desc.json"));
        toCopy.add(new RelFile("spec", "environment.spec"));
        toCopy.add(new RelFile("spec", envLang.getPackageFileName()));
        toCopy.add(new RelFile("actual", "environment.spec"));
        toCopy.add(new RelFile("actual", envLang.getPackageFileName()));
        toCopy.add(new RelFile("spec", "resources_init.py"));

        NativeFS versionFolderFS = NativeFS.from(versionFolder).build();

        for (RelFile relFile : toCopy) {
            logger.info("Copying " + versionFolderFS.getRoot().getPath() + relFile + " to " + relFile);
            if (versionFolderFS.isFile(relFile)) {
                FSUtils.newRecursiveCopy()
                        .from(versionFolderFS, relFile)
                        .to(targetDirectoryFS, relFile)
                        .run();
            } else {
                logger.info("  -> nothing to copy");
            }
        }
    }

    /**
     * A blank versionId, meaning null, empty or whitespace, resolves to the resources dir under
     * the env root. Otherwise the resources dir of that version is used. The result is an absolute
     * path.
     */
    public static String getResourcesPath(final EnvLang envLang, final String envName, final String versionId) {
        if (StringUtils.isNotBlank(versionId)) {
            return DKUFileUtils.getWithin(getEnvVersionDir(envLang, envName, versionId), "resources").getAbsolutePath();
        } else {
            return DKUFileUtils.getWithin(getEnvRootDir(envLang, envName), "resources").getAbsolutePath();
        }
    }

    /**
     * Whether existing files are replaced is left to addResourcesZip, according to overwrite.
     */
    public PythonCodeEnvUtils.AddResourcesZipResult uploadResourcesZip(final EnvLang envLang, final String envName, final String versionId, final String relativePath, final InputStream resourcesInputStream, final String resourcesFileName, final boolean overwrite) throws IOException  {
        File resourcesFolder = new File(getResourcesPath(envLang, envName, versionId));
        return PythonCodeEnvUtils.addResourcesZip(resourcesFolder, relativePath, resourcesInputStream, resourcesFileName, overwrite);
    }

    public FSBrowsePath browseResourcesDir(final EnvLang envLang, final String envName, final String versionId, final String relativePath, final boolean withDirectoriesSize) throws DKUSecurityException, IOException  {
        return FSBrowsePath.browse(getResourcesPath(envLang, envName, versionId), relativePath, withDirectoriesSize);
    }

    /**
     * Removes the whole resources dir, not just its contents. A dir that does not exist is a
     * no-op.
     */
    public void clearResourcesDir(final EnvLang envLang, final String envName, final String versionId) throws IOException {
        File resourcesDir = new File(getResourcesPath(envLang, envName, versionId));
        if (resourcesDir.exists()) {
            DKUFileUtils.forceDelete(resourcesDir);
        }
    }
}
