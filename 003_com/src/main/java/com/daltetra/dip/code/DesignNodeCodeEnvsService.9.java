package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvActualData;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvDeletionResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvActualData;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvInfo;
import com.daltetra.dip.code.CodeEnvModel.REnvActualData;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.containers.images.ContainerExecDockerFilePreparer;
import com.daltetra.dip.containers.images.ContainerExecImagesBuilder;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.imagerebuild.CodeEnvImageBuildService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.CodeEnvChangedEvent;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DesignNodeCodeEnvsService {

    @Autowired
    private FutureService futureService;

    @Autowired
    private DesignNodeCodeEnvsAccessService accessService;

    @Autowired
    private IPubSubService pubSubService;

    @Autowired
    private CodeEnvImageBuildService imageBuilder;

    /**
     * Resolved once, when the service is constructed. Every log path below is built from it.
     */
    private final File logsRootDir = ApplicationConfigurator.getFile("code-envs", "logs");

    public FutureResponse<EnvCreationResult> startImportEnvDefStandalone(final AuthCtx authCtx, final String owner, final File zipFile, final CodeEnvUpdateSettings updateSettings) throws Exception {
        // The unzip folder is handed on to startImportEnv, and this method does not delete it.
        File unzipDir = CodeEnvImportUtils.getTempImportFolder("import-" + zipFile.getName());
        ZipUnzipDir.extractFolder(zipFile, unzipDir);
        EnvLang envLang = null;
        File descDir = null;
        // Every language is checked. If folders for several languages contain desc.json, the one
        // that comes later in EnvLang order wins.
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
        // Only letters, digits, '-', '_' and '.' are kept. For example, "my env (1).zip" has the
        // base name "my env (1)", which becomes "my_env__1_".
        envName = envName.replaceAll("[^A-Za-z0-9\\-_\\.]", "_");

        // Existing env names are registered first so that transmogrify can derive a name that is
        // distinct from all of them.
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
        spec.owner = authCtx.getIdentifier();
        return startImportEnv(authCtx, owner, spec.deploymentMode, creationEnvName, envLang, descDir, unzipDir, updateSettings);
    }

    /**
     * Builds the first stored snapshot of a newly created env. It writes empty spec files plus the
     * desc, and records the Python version in actual/info.json. The R branch writes no info.json.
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
                // resources_init.py starts out empty and is only written here, so later snapshot
                // updates leave the user's content untouched.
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
        default:
        }
    }

    private void writeInitialPackagesAndDesc(EnvLang envLang, String envName, AbstractEnvActualData fullData,
            AbstractEnvDesc envDesc, RWTransaction t) throws IOException {
        // environment.spec exists only for conda-based envs. The package file is always written,
        // starting out empty.
        if (fullData.conda) {
            t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", "environment.spec"), "");
        }
        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName()), "");
        t.writeObject(new RelFile(envLang.getFolderName(), envName, "desc.json"), envDesc);
    }

    /**
     * Refreshes only the "actual" files from the installed env. The spec files and desc.json are
     * never touched here.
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
        if (fullData.conda) {
            t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "actual", "environment.spec"), fullData.condaEnvSpec);
        }
        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "actual", envLang.getPackageFileName()), fullData.nocondaEnvSpec);
    }


    /**
     * Returns the names of the images that were built successfully. Non-managed deployment modes
     * build nothing and get an empty list.
     */
    private List<String> buildEnvDockerImage(AuthCtx authCtx, CodeEnvModel.AbstractEnvDesc spec, EnvLang lang, final String envName,
            SmartLogTailBuilder logTailBuilder, File log, InfoMessage.InfoMessages messages, boolean failIsError) throws IOException {
        List<String> built = Lists.newArrayList();
        if (spec.deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED
            || spec.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED
            || spec.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
            || spec.deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {
            List<ContainerExecImagesBuilder> imageBuilders = ContainerExecImagesBuilder.getBuilders(authCtx, spec, CodeEnvPackageSystems.getCodeEnvSettings(spec),
                    getEnvSpecData(lang, envName), envName, null, messages);

            if (!imageBuilders.isEmpty()) {
                logger.info("Building Docker images for code environment " + envName);
            }

            // Each builder fails independently. The failure is recorded as an error or a warning
            // depending on failIsError, and the loop moves on to the next builder.
            for (ContainerExecImagesBuilder imageBuilder: imageBuilders) {
                // The build folder is temporary and is removed after each image, whether the build
                // succeeded or failed.
                try (AutoDelete buildDir = DSSTempUtils.getTempFolder("docker-image", "codeenv-" + envName)) {
                    switch (lang) {
                    case PYTHON:
                        copyPythonResources((CodeEnvModel.PythonEnvDesc) spec, lang, envName, imageBuilder, buildDir);
                        imageBuilder.prepareForPythonEnv(buildDir);
                        break;

                    case R:
                        imageBuilder.prepareForREnv(buildDir);
                        break;

                    default:
                        throw new UnsupportedOperationException("Unsupported lang " + lang);
                    }
                    File dockerfileDump = new File(log.getParentFile(), "Dockerfile.dump");
                    String image = imageBuilder.build(buildDir, logTailBuilder, log, dockerfileDump, messages);
                    logger.info("Built Docker image " + image);
                    built.add(image);
                } catch (Exception e) {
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
        // The resources directory is copied only when the desc asks for it, and only if it exists.
        // resources_env.json is copied whenever it exists, whatever that setting says.
        if (spec.shouldCopyResources()) {
            File resourcesDirectory = getEnvResourcesDir(lang, envName);
            if (resourcesDirectory.exists()) {
                logger.info("Copying resources directory to build directory");
                DKUFileUtils.copyDirectory(resourcesDirectory, DKUFileUtils.getWithin(buildDir, imageBuilder.getResourcesDir()));
            }
        }
        File resourcesEnvJsonFile = ApplicationConfigurator.getFile("code-envs", "desc", lang.getFolderName(), envName, "actual", "resources_env.json");
        if (resourcesEnvJsonFile.exists()) {
            logger.info("Copying resources environment variables to build directory");
            FileUtils.copyFile(resourcesEnvJsonFile, DKUFileUtils.getWithin(buildDir, imageBuilder.getResourcesEnvJsonFile()));
        }
    }

    public PythonEnvActualData computePyEnvActualData(AuthCtx authCtx, String envName, SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        return PythonCodeEnvUtils.computePyEnvActualData(authCtx, actualEnvFolder(EnvLang.PYTHON, envName), logTailBuilder, log);
    }
    public REnvActualData computeREnvActualData(AuthCtx authCtx, String envName, SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        return RCodeEnvUtils.computeREnvActualData(authCtx, actualEnvFolder(EnvLang.R, envName), logTailBuilder, log);
    }

    private String readIfExists(TransactionRef t, RelFile rf) throws IOException {
        if (t.isFile(rf)) {
            return t.readStringUTF8(rf);
        } else {
            return "";
        }
    }

    /**
     * Both languages currently map to the same layout. Any other language throws, so adding one
     * requires a new case here.
     */
    private File actualEnvFolder(EnvLang envLang, String envName) {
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
        // Existence is checked synchronously, so an unknown env fails this call before any
        // background work starts.
        accessService.checkEnvExists(envLang, envName);
        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvDeletionResult>(authCtx) {
            @Override
            protected EnvDeletionResult compute() throws Exception {
                // doDeleteCodeEnv catches every exception and reports it in the result, so the
                // DELETED event is published even when the deletion ended with a fatal message.
                EnvDeletionResult result = doDeleteCodeEnv(envLang, envName, authCtx, logTailBuilder);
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

    /**
     * Deletion is best-effort. Each cleanup step catches its own failure and turns it into a
     * warning, so later steps still run. Only a failure to read the desc or to commit the final
     * transaction becomes fatal. The desc is deleted last, so the env stays listed until every
     * earlier step has been attempted.
     */
    public EnvDeletionResult doDeleteCodeEnv(EnvLang envLang, String envName, AuthCtx authCtx, SmartLogTailBuilder logTailBuilder) {
        EnvDeletionResult ret = new EnvDeletionResult();
        try {
            File log = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName, "delete.log");
            DKUFileUtils.mkdirsParent(log);
            // The desc is read before anything is removed, because image removal and the Jupyter
            // checks below both depend on it.
            CodeEnvModel.AbstractEnvDesc envDesc = getEnvDesc(envLang, envName);

            // Remove container images first
            try {
                CodeEnvUtilsBase.removeCodeEnvImages(authCtx, envDesc, envLang, envName);
            } catch (Exception e) {
                logger.error("Failed to remove code env container images", e);
                ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_CONTAINER_IMAGE_DELETION_FAILED, "Failed to remove code env container images");
            }

            try {
                removeJupyterSupportForEnv(authCtx, envLang, envName, logTailBuilder, log);
            } catch (Exception e) {
                logger.warn("Failed to remove Jupyter kernel", e);
                // A Jupyter removal failure is silenced when the desc says Jupyter support was
                // never installed. Otherwise it becomes a warning.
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
                // This is the same directory that holds delete.log, so the deletion log is removed
                // along with the other logs of the env.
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
            // Removing the desc directory in a committed transaction is what takes the env out of
            // the stored configuration.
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
        File logsFolder = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName);
        // An envName containing ".." could resolve outside logsRootDir. In that case nothing is
        // listed.
        if (!isInsideDir(logsRootDir, logsFolder)) {
            return logs;
        }
        if (logsFolder.exists() && logsFolder.isDirectory()) {
            // Every file found directly in the env log folder is returned, not only known log
            // names.
            for (File logFile: logsFolder.listFiles()) {
                logs.add(new LogsService.LogDesc(logFile, logsFolder));
            }
        }
        return logs;
    }

    public File getLogFile(EnvLang envLang, String envName, String logName) throws IOException {
        File envLogsDir = getEnvLogsDir(envLang, envName);
        File logFile = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName, logName);
        // Both the env and the log name must stay within their parent directory, so a logName such
        // as "../x" returns null just like a missing file.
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
            return DKUtils.smartTailFile(logFile, 500);
        } else {
            // A missing file and a name rejected by the path checks both surface as this same
            // error.
            throw new IOException("Log file doesn't exist");
        }
    }

    public void streamLog(EnvLang envLang, String envName, String logName, OutputStream os) throws IOException {
        File logFile = getLogFile(envLang, envName, logName);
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

    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that a sibling with a longer name does not count as
            // inside. For example, with dir /a/logs, the file /a/logsX/f fails the prefix
            // "/a/logs/". Canonical paths resolve ".." and symlinks before the comparison.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private File getEnvResourcesDir(EnvLang envLang, String envName) {
        return ApplicationConfigurator.getFile("code-envs", "resources", envLang.getFolderName(), envName);
    }

    public String updatePackagesRequirements(String specPackageList, StandardPythonInterpreter interpreter) {
        // The list is split on "\n" only. A trailing "\r" on each line is kept, and trailing empty
        // lines are dropped by String.split.
        return DesignNodeCodeEnvPackagePresets.updatePackagesRequirements(specPackageList.split("\\n"), interpreter);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");
}
