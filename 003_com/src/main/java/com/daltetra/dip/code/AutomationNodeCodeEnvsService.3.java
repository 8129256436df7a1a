package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionCreationResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvInfo;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_CREATION_FAILED;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_INVALID_CODE_ENV_ARCHIVE;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_NO_CREATION_PERMISSION;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE;
import static com.daltetra.dip.code.CodeEnvCodes.WARN_CODEENV_CONDA_ENV_NOT_FOUND;
import static com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_NON_MANAGED_PATH;
import static com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_SINGLE;
import static com.daltetra.dip.code.CodeEnvPackageSystems.CONDA_PYTHON;
import static com.daltetra.dip.code.CodeEnvPackageSystems.PIP;
import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;

@Service
public class AutomationNodeCodeEnvsService {
    @Autowired
    private FutureService futureService;

    @Autowired
    private AutomationNodeCodeEnvsAccessService accessService;

    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");

    public FutureResponse<EnvCreationResult> startImportEnvDefStandalone(final AuthCtx authCtx, String owner, final File zipFile, final CodeEnvUpdateSettings updateSettings) throws Exception {
        File unzipDir = CodeEnvImportUtils.getTempImportFolder("import-" + zipFile.getName());
        ZipUnzipDir.extractFolder(zipFile, unzipDir);

        EnvLang envLang = null;
        File descDir = null;
        // Scans every language folder in EnumLang.values() order, so if several exist, the later
        // one wins. envLang is set only for a folder that holds desc.json; with none, the archive
        // is rejected just below.
        for (EnvLang el : EnvLang.values()) {
            if (new File(unzipDir, el.getFolderName()).exists()) {
                descDir = new File(unzipDir, el.getFolderName());
                if (new File(descDir, "desc.json").exists()) {
                    envLang = el;
                }
            }
        }
        if (envLang == null) {
            throw new CodedIOException(ERR_CODEENV_INVALID_CODE_ENV_ARCHIVE, "No known code env type in the zip");
        }

        String envName = FilenameUtils.getBaseName(zipFile.getName());
        // Sanitize
        envName = envName.replaceAll("[^A-Za-z0-9\\-_\\.]", "_");

        // Every existing env name is registered as taken before the creation name is derived, so
        // an import does not reuse a name already in the list.
        StringTransmogrifier st = new StringTransmogrifier();
        for (CodeEnvListItem existing : listCodeEnvs()) {
            st.addAlreadyTransmogrified(existing.envName);
        }
        String creationEnvName = st.transmogrify(envName);
        logger.info("Importing a " + envLang + " code env as " + creationEnvName);

        AbstractEnvDesc spec = null;
        File descFile = new File(descDir, "desc.json");
        switch(envLang) {
            case PYTHON:
                spec = JSON.parseFile(descFile, PythonEnvDesc.class);
                break;
            case R:
                spec = JSON.parseFile(descFile, REnvDesc.class);
                break;
            default:
                throw new Error("unreachable");
        }

        CodeEnvDeploymentMode newDeploymentMode;
        CodeEnvDeploymentMode deploymentMode = spec.deploymentMode;
        // Only design-node envs and external Conda envs can be imported standalone. Managed
        // becomes AUTOMATION_SINGLE, non-managed becomes AUTOMATION_NON_MANAGED_PATH, and external
        // Conda keeps its mode. Every other mode is refused with a coded error before anything is
        // created.
        switch(deploymentMode) {
            case DESIGN_MANAGED:
                newDeploymentMode = AUTOMATION_SINGLE;
                break;
            case DESIGN_NON_MANAGED:
                newDeploymentMode = AUTOMATION_NON_MANAGED_PATH;
                break;
            case EXTERNAL_CONDA_NAMED:
                newDeploymentMode = deploymentMode;
                break;
            case AUTOMATION_VERSIONED:
            case AUTOMATION_NON_MANAGED_PATH:
            case AUTOMATION_SINGLE:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Code envs from automation nodes cannot be exported");
            case PLUGIN_MANAGED:
            case PLUGIN_NON_MANAGED:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Code envs for plugins need to be created from the plugin's settings");
            case BUSINESS_APP_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Code envs for Business Applications need to be created from the Business Application's settings");
            case DSS_INTERNAL:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "DSS internally managed code envs cannot be exported.");
            default:
                throw new Error("unreachable");
        }
        return startImportEnv(authCtx, owner, newDeploymentMode, creationEnvName, envLang, descDir, unzipDir, updateSettings);
    }

    public FutureResponse<EnvVersionCreationResult> startImportEnvVersion(final AuthCtx authCtx, String owner, final File zipFile, final EnvLang envLang, final String envName, final CodeEnvUpdateSettings updateSettings) throws Exception {
        File unzipDir = CodeEnvImportUtils.getTempImportFolder("import-" + zipFile.getName());
        ZipUnzipDir.extractFolder(zipFile, unzipDir);

        EnvLang importedEnvLang = null;
        File descDir = null;
        for (EnvLang el : EnvLang.values()) {
            if (new File(unzipDir, el.getFolderName()).exists()) {
                descDir = new File(unzipDir, el.getFolderName());
                if (new File(descDir, "desc.json").exists()) {
                    importedEnvLang = el;
                }
            }
        }
        if (importedEnvLang == null) {
            throw new CodedIOException(ERR_CODEENV_INVALID_CODE_ENV_ARCHIVE, "No known code env type in the zip");
        }
        // A version must have the same language as the env it is added to, so a Python archive
        // cannot become a version of an R env.
        if (importedEnvLang != envLang) {
            throw new CodedIOException(ERR_CODEENV_INVALID_CODE_ENV_ARCHIVE, "Wrong type of language for imported env : expected " + envLang + ", found " + importedEnvLang);
        }
        logger.info("Importing a " + envLang + " code env into " + envName);

        AbstractEnvDesc spec = null;
        File descFile = new File(descDir, "desc.json");
        switch(envLang) {
            case PYTHON:
                spec = JSON.parseFile(descFile, PythonEnvDesc.class);
                break;
            case R:
                spec = JSON.parseFile(descFile, REnvDesc.class);
                break;
            default:
                throw new Error("unreachable");
        }
        CodeEnvDeploymentMode deploymentMode = spec.deploymentMode;
        // Only a design-node managed env can become a version of an existing managed env. Every
        // other mode is refused before the import starts.
        switch(deploymentMode) {
            case DESIGN_MANAGED:
                logger.info("Exported env is of right type");
                return startImportEnvVersion(authCtx, owner, envName, envLang, descDir, unzipDir, updateSettings);
            case DESIGN_NON_MANAGED:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Non-managed code envs cannot be versions of a managed code env");
            case EXTERNAL_CONDA_NAMED:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "External Conda code envs cannot be versions of a managed code env");
            case AUTOMATION_VERSIONED:
            case AUTOMATION_NON_MANAGED_PATH:
            case AUTOMATION_SINGLE:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Code envs from automation nodes cannot be exported");
            case PLUGIN_MANAGED:
            case PLUGIN_NON_MANAGED:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Code envs for plugins need to be created from the plugin's settings");
            case BUSINESS_APP_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Code envs for Business Applications need to be created from the Business Applications's settings");
            case DSS_INTERNAL:
                throw new CodedIOException(ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "DSS internal code envs cannot be versions of a managed code env");
            default:
                throw new Error("unreachable");
        }
    }

    public FutureResponse<EnvCreationResult> startCreateEnv(final AuthCtx authCtx, final AutomationNewEnvSpec spec) throws Exception {
        // Runs before the future is started, so a name clash fails the call directly instead of
        // showing up as a failed background task.
        accessService.checkEnvDoesntExists(spec.envLang, spec.envName);

        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        // compute() catches every failure and records it as a fatal message on the result. Callers
        // must check ret.messages rather than expect the future to fail.
        FutureThread<EnvCreationResult> ft = new SimpleFutureThread<EnvCreationResult>(authCtx) {
            @Override
            protected EnvCreationResult compute() throws Exception {
                logger.info("Create env with spec " + JSON.prettyLog(spec));
                File log = ApplicationConfigurator.getFile(getEnvLogsDir(spec.envLang, spec.envName), "createEnv.log");
                DKUFileUtils.mkdirsParent(log);
                EnvCreationResult ret = new EnvCreationResult(spec.envName);
                try {

                    createEnv(authCtx, spec, spec.externalCondaEnvName, logTailBuilder, log, ret.messages);
                    // Only AUTOMATION_SINGLE builds the env, Jupyter support and the Docker image
                    // here. For other modes, createEnv only lays out the folders and descriptor
                    // files.
                    if (spec.deploymentMode == AUTOMATION_SINGLE) {
                        File envFolder = createNonVersionedEnv(authCtx, spec.envLang, spec.envName, spec, logTailBuilder, log, ret.messages);
                        // A Jupyter install failure is recorded as a warning, and the env creation
                        // still succeeds.
                        if (spec.installJupyterSupport) {
                            try {
                                AutomationNodeManagedEnvUtils.installJupyterSupportForNonVersionedEnv(authCtx, spec.envLang, spec.envName, logTailBuilder, log, true);
                            } catch (Exception e) {
                                logger.warn("Cannot install jupyter integration for " + spec.envName, e);
                                ret.messages.withWarning(ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, getMessageWithCauses(e));
                            }
                        }

                        File descFolder = new File(envFolder, "desc");
                        // The descriptor is read back from disk rather than taken from spec, so
                        // the image is built from what creation actually wrote.
                        AbstractEnvDesc desc = JSON.parseFile(new File(descFolder, "desc.json"), spec.envLang.getDescClazz());
                        buildEnvDockerImageAndWait(authCtx, descFolder, desc, spec.envLang, logTailBuilder, log, spec.envName, null, ret.messages);
                    }
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(ERR_CODEENV_CREATION_FAILED, getMessageWithCauses(e));
                }

                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = new FuturePayload();
                fp.action="create_python_env";
                fp.displayName="Create Python env";
                return fp;
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        };
        return futureService.runFuture(ft, 0L, new TypeToken<FutureResponse<EnvCreationResult>>(){});
    }

    public void createEnv(final AuthCtx authCtx, final AutomationNewEnvSpec spec, String externalCondaEnvName, final DKUtils.SmartLogTailBuilder tailBuilder,
                                  final File log, final InfoMessages ret) throws Exception {
        // Assumes authCtx is a DSSAuthCtx; any other implementation fails with a
        // ClassCastException before the permission check.
        if (!((DSSAuthCtx) authCtx).getPermissions().mayCreateCodeEnvs()) {
            throw new DKUSecurityException("You may not create new code envs").withCode(ERR_CODEENV_NO_CREATION_PERMISSION);
        }
        final AutomationEnvRootDef rootDef;
        final File targetEnvDir;
        // There is no default branch, so a null deploymentMode fails on the switch. Design-node
        // modes are never valid on this path and abort with an Error.
        switch (spec.deploymentMode) {
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                throw new Error("should not be here");
            case EXTERNAL_CONDA_NAMED:
                // Layout for an external Conda env: env.json, an "env" link to the named Conda
                // env, and desc/desc.json.
                targetEnvDir = getEnvRootDir(spec.envLang, spec.envName);
                DKUFileUtils.mkdirs(targetEnvDir);
                // Writes env.json before linking, so the root definition exists even when the
                // Conda env is missing.
                createExternalCondaEnv(spec, externalCondaEnvName, ret, targetEnvDir);
                makeInitialDescFile(spec, externalCondaEnvName, targetEnvDir);
                if (spec.installJupyterSupport) {
                    try {
                        AutomationNodeManagedEnvUtils.installJupyterSupportForNonVersionedEnv(authCtx, spec.envLang, spec.envName, tailBuilder, log, true);
                    } catch (Exception e) {
                        logger.warn("Cannot install jupyter integration for " + spec.envName, e);
                        ret.withWarning(ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, getMessageWithCauses(e));
                    }
                }
                break;
            // A versioned env's root holds only env.json and empty "versions" and "links" folders.
            // No desc is written at this level.
            case AUTOMATION_VERSIONED:
                targetEnvDir = getEnvRootDir(spec.envLang, spec.envName);
                DKUFileUtils.mkdirs(targetEnvDir);
                rootDef = new CodeEnvModel.AutomationEnvRootDef();
                rootDef.deploymentMode = spec.deploymentMode;
                rootDef.owner = spec.owner;
                rootDef.usableByAll = true;
                JSON.prettyToFile(rootDef, new File(targetEnvDir, "env.json"));
                DKUFileUtils.mkdirs(new File(targetEnvDir, "versions"));
                DKUFileUtils.mkdirs(new File(targetEnvDir, "links"));
                break;
            case AUTOMATION_NON_MANAGED_PATH:
            case AUTOMATION_SINGLE:
                // fallthrough
            case PLUGIN_MANAGED:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
            case DSS_INTERNAL:
                // Single-env layout: env.json, an empty "env" folder and desc/desc.json. The env
                // contents are filled in later by the caller.
                targetEnvDir = getEnvRootDir(spec.envLang, spec.envName);
                DKUFileUtils.mkdirs(targetEnvDir);
                rootDef = new CodeEnvModel.AutomationEnvRootDef();
                rootDef.owner = spec.owner;
                rootDef.usableByAll = true;
                rootDef.deploymentMode = spec.deploymentMode;
                JSON.prettyToFile(rootDef, new File(targetEnvDir, "env.json"));
                DKUFileUtils.mkdirs(new File(targetEnvDir, "env"));
                makeInitialDescFile(spec, externalCondaEnvName, targetEnvDir);
                break;
        }

    }

    /**
     * Writes the root definition for an external Conda env and links "env" to it. If the named
     * Conda env cannot be linked, creation continues with a warning instead of failing.
     */
    private void createExternalCondaEnv(final AutomationNewEnvSpec spec, String externalCondaEnvName, final InfoMessages ret, final File targetEnvDir) throws IOException {
        final AutomationEnvRootDef rootDef;
        rootDef = new CodeEnvModel.AutomationEnvRootDef();
        rootDef.owner = spec.owner;
        rootDef.usableByAll = true;
        rootDef.deploymentMode = spec.deploymentMode;
        JSON.prettyToFile(rootDef, new File(targetEnvDir, "env.json"));
        try {
            CondaEnvUtils.linkToCondaEnv(externalCondaEnvName, new File(targetEnvDir, "env"));
        } catch (IOException e) {
            logger.warn("Created code env pointing to external conda, but conda env doesn't exist", e);
            ret.withWarning(WARN_CODEENV_CONDA_ENV_NOT_FOUND, "Created code env pointing to external conda, but conda env doesn't exist");
        }
    }

    /**
     * The initial descriptor carries only the deployment mode, the Conda flag and the external
     * Conda env name. All other fields keep the defaults of the desc class.
     */
    private void makeInitialDescFile(final AutomationNewEnvSpec spec, String externalCondaEnvName, final File targetEnvDir) throws Error, IOException {
        final AbstractEnvDesc desc;
        switch (spec.envLang) {
            case PYTHON: desc = new PythonEnvDesc(); break;
            case R:      desc = new REnvDesc(); break;
            default:     throw new Error("unreachable");
        }
        desc.deploymentMode = spec.deploymentMode;
        desc.conda = spec.conda;
        desc.externalCondaEnvName = externalCondaEnvName;
        File descDir = new File(targetEnvDir, "desc");
        DKUFileUtils.mkdirs(descDir);
        JSON.prettyToFile(desc, new File(descDir, "desc.json"));
    }

    /**
     * Builds the UI view of one Python env version from its folder on disk. Every file is
     * optional, and a missing one leaves its field unset.
     */
    private AutomationUIPythonEnvVersion getPythonVersionDetails(String versionId, File versionRootDir) throws Exception {
        AutomationUIPythonEnvVersion ret = new AutomationUIPythonEnvVersion();
        ret.versionId = versionId;
        ret.path = new File(versionRootDir, "env").getAbsolutePath();
        File descDesc = f(versionRootDir, "desc", "desc.json");
        // May not yet be created
        if (!descDesc.isFile()) return ret;
        ret.desc = JSON.parseFile(descDesc, PythonEnvDesc.class);

        // A descriptor with no core packages set is treated as LEGACY_PANDAS023.
        if (((PythonEnvDesc) ret.desc).corePackagesSet == null) {
            ((PythonEnvDesc) ret.desc).corePackagesSet = PythonEnvDesc.CorePythonPackagesSet.LEGACY_PANDAS023;
        }

        // The version counts as ready only if the ready.txt marker file exists.
        ret.ready = f(versionRootDir, "ready.txt").isFile();

        setContainerConfigurationForEnv(ret, ret.desc);
        ret.predefinedContainerHooks = ((PythonEnvDesc)ret.desc).predefinedContainerHooks;

        // desc/spec holds the requested Conda environment, package list and resources init script.
        // desc/actual holds info.json and the Conda environment and package list files found
        // there.
        File specFile = f(versionRootDir, "desc", "spec", "environment.spec");
        File reqFile = f(versionRootDir, "desc", "spec", EnvLang.PYTHON.getPackageFileName());
        File resourcesInitScriptFile = f(versionRootDir, "desc", "spec", "resources_init.py");
        File infoFile = f(versionRootDir, "desc", "actual", "info.json");
        File aspecFile = f(versionRootDir, "desc", "actual", "environment.spec");
        File areqFile = f(versionRootDir, "desc", "actual", EnvLang.PYTHON.getPackageFileName());

        if (specFile.isFile()) {
            ret.specCondaEnvironment = FileUtils.readFileToString(specFile, StandardCharsets.UTF_8);
        }
        if (reqFile.isFile()) {
            ret.specPackageList = FileUtils.readFileToString(reqFile, StandardCharsets.UTF_8);
        }
        if (resourcesInitScriptFile.isFile()) {
            ret.resourcesInitScript = FileUtils.readFileToString(resourcesInitScriptFile, StandardCharsets.UTF_8);
        }
        if (infoFile.isFile()) {
            ret.info = JSON.parseFile(infoFile, PythonEnvInfo.class);
        }

        if (aspecFile.isFile()) {
            ret.actualCondaEnvironment = FileUtils.readFileToString(aspecFile, StandardCharsets.UTF_8);
        }
        if (areqFile.isFile()) {
            ret.actualPackageList = FileUtils.readFileToString(areqFile, StandardCharsets.UTF_8);
        }
        // Mandatory package lists are filled only when core packages are installed. The Conda list
        // is added only for Conda-based envs, while the pip list is added in both cases.
        if (((PythonEnvDesc) ret.desc).installCorePackages) {
            if (((PythonEnvDesc) ret.desc).conda) {
                ret.mandatoryCondaEnvironment = CONDA_PYTHON.getMandatoryPackageList(ret.desc);
            }
            ret.mandatoryPackageList = PIP.getMandatoryPackageList(ret.desc);
        }
        return ret;
    }
}
