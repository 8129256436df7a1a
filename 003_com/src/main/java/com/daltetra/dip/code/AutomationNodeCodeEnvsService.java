package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.EnvImportSpecificationMode;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.GeneralSettingsDAO.AbstractCodeEnvExtraSettings;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.imagerebuild.CodeEnvImageBuildService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterService.KernelSpec;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;
import java.io.FileOutputStream;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionCreationResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvInfo;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import java.nio.charset.StandardCharsets;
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
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.code.CodeEnvModel.AbstractAutomationUIEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnvVersion;
import com.daltetra.dip.code.CodeEnvModel.ContainerConfBearingDesc;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.containers.images.ContainerExecImagesBuilder;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.transactions.ifaces.Transaction;
import java.util.stream.Collectors;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet;
import com.daltetra.dip.code.CodeEnvModel.PythonInterpreterChange;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import java.io.InputStream;
import java.io.OutputStream;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.containers.images.ContainerExecDockerFilePreparer;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.util.AutoDelete;
import com.google.common.collect.Sets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Set;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/**
 * Code env operations on an automation node. It covers listing with kernel spec names, staleness
 * checks against plugin and business app definitions, and matching or importing exported envs as
 * new versions or into single non-versioned folders.
 *
 * Reads and writes automation-node code env definitions on disk. Each env has an env.json at its
 * root. Version files sit either in that root or in one directory per version, depending on the
 * deployment mode.
 *
 * Operations on Python/R code environments
 *
 * Manages the code envs of the Automation Node, stored under acode-envs/<LANG>/<ENV_NAME>/
 *
 * Spring service for the automation node's code environments: resource files, descriptor files,
 * Docker image builds, and the Python env lists used for MLflow and test compatibility.
 */
@Service
public class AutomationNodeCodeEnvsService {
    
    /**
     * One logger for the whole service; it records progress that never reaches the user-facing
     * tail builders, such as skipped versions and export copy steps.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");

    /**
     * Wraps each accessible Python env returned by getPythonEnvs_NT in a CodeEnvMLflowCompat,
     * keeping the same order; the list is empty when the caller can reach no Python env or none
     * has a version usable by the project.
     */
    public List<PythonCodeEnvPackagesUtils.CodeEnvMLflowCompat> getEnvListWithMLflowCompat_NT(AuthCtx authCtx, String projectKey) throws Exception {
        List<PythonCodeEnvPackagesUtils.CodeEnvMLflowCompat> envsWithMLflowCompat = new ArrayList<>();

        for (PythonCodeEnvPackagesUtils.PythonEnvPackages env : getPythonEnvs_NT(authCtx, projectKey)) {
            envsWithMLflowCompat.add(new PythonCodeEnvPackagesUtils.CodeEnvMLflowCompat(env));
        }

        return envsWithMLflowCompat;
    }

    /**
     * Same selection as getEnvListWithMLflowCompat_NT, but each env is wrapped in a
     * CodeEnvTestCompat; both lists therefore always hold the same envs in the same order.
     */
    public List<PythonCodeEnvPackagesUtils.CodeEnvTestCompat> getEnvListWithTestCompat_NT(AuthCtx authCtx, String projectKey) throws Exception {
        List<PythonCodeEnvPackagesUtils.CodeEnvTestCompat> envsWithTestCompat = new ArrayList<>();

        for (PythonCodeEnvPackagesUtils.PythonEnvPackages env : getPythonEnvs_NT(authCtx, projectKey)) {
            envsWithTestCompat.add(new PythonCodeEnvPackagesUtils.CodeEnvTestCompat(env));
        }

        return envsWithTestCompat;
    }
    
    /**
     * Filters the full env list in two passes: first by deployment mode, language and the caller's
     * access inside a read transaction, then by whether the project can resolve a version of each
     * env. For example a versioned env that the project's active bundle does not link to passes
     * the first pass but is dropped in the second, because getPythonEnvPackages returns null for
     * it.
     */
    private List<PythonCodeEnvPackagesUtils.PythonEnvPackages> getPythonEnvs_NT(AuthCtx authCtx, String projectKey) throws Exception {
        List<CodeEnvModel.CodeEnvListItem> envList = listCodeEnvs();
        
        // Plugin and business app environments are left out; only accessible Python envs are kept
        Set<CodeEnvModel.CodeEnvDeploymentMode> pluginOrAppModes = Sets.newHashSet(CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_MANAGED, CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_NON_MANAGED, CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_MANAGED, CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED);
        List<String> authorizedEnvNameList = new ArrayList<>();
        // The read transaction covers only the permission checks; the per-env file reads in the
        // second loop run after it has closed.
        try (Transaction t = this.transactionService.beginRead()) {
            for(CodeEnvModel.CodeEnvListItem env : envList) {
                if (!pluginOrAppModes.contains(env.deploymentMode) && 
                        env.envLang.equals(CodeEnvModel.EnvLang.PYTHON) && 
                        this.permissionsService.hasAnyCodeEnvAccess(authCtx, env.envLang, env.envName)) {
                    authorizedEnvNameList.add(env.envName);
                }
            }
        }
        
        // A null from getPythonEnvPackages means the project has no usable version of that env, so
        // it is left out instead of failing the whole listing.
        List<PythonCodeEnvPackagesUtils.PythonEnvPackages> ret = new ArrayList<>(); 
        for (String envName : authorizedEnvNameList) {
            PythonCodeEnvPackagesUtils.PythonEnvPackages pythonEnvPackages = getPythonEnvPackages(projectKey, envName);
            if (null != pythonEnvPackages) {
                ret.add(pythonEnvPackages);
            }
        }
        
        return ret;
    }

    /**
     * Builds the UI model without kernel specs, so no Jupyter listing is triggered, then asks
     * getPythonEnvVersion which version applies to the project. Returns null when that lookup
     * finds none, for example when a versioned env is not linked to the project's active bundle.
     */
    public PythonCodeEnvPackagesUtils.PythonEnvPackages getPythonEnvPackages(String projectKey, String envName) throws Exception {
        CodeEnvModel.AutomationUIPythonEnv env = getPythonEnvForUI(envName, false);
        CodeEnvModel.AutomationUIPythonEnvVersion version = getPythonEnvVersion(projectKey, env);
        if (version != null) {
            return PythonCodeEnvPackagesUtils.getEnvPackages(env, version);
        }

        return null;
    }
        
    /**
     * Picks the version object that describes the env for a project. Modes without versions keep
     * their data in noVersion, AUTOMATION_SINGLE keeps it in currentVersion, and
     * AUTOMATION_VERSIONED is resolved through the project's active bundle link. The two design
     * modes fall to the default branch and throw an Error; getPythonEnvForUI already throws for
     * them before this point.
     */
    public CodeEnvModel.AutomationUIPythonEnvVersion getPythonEnvVersion(String projectKey, CodeEnvModel.AutomationUIPythonEnv env) throws Exception {
        CodeEnvModel.AutomationUIPythonEnvVersion version;
        switch(env.deploymentMode) {
        case EXTERNAL_CONDA_NAMED:
        case AUTOMATION_NON_MANAGED_PATH:
        case PLUGIN_MANAGED:
        case PLUGIN_NON_MANAGED:
        case BUSINESS_APP_MANAGED:
        case BUSINESS_APP_NON_MANAGED:
        case DSS_INTERNAL:
            version = env.noVersion;
            break;
        case AUTOMATION_VERSIONED:
            version = findCurrentCodeEnvVersion(projectKey, env);
            break;
        case AUTOMATION_SINGLE:
            version = env.currentVersion;
            break;
        default:
            throw new Error("unreachable");
        }

        return version;
    }
    
    /**
     * Resolves the version the project uses: it loads the details of the project's active bundle,
     * reads the link from that bundle to an env version, then looks that version up among
     * env.versions. Example: the link names v.3 but env.versions only holds v.1 and v.2, so null
     * is returned and the skip is logged. env.versions only contains folders that have
     * desc/desc.json, so a version folder without it also ends here as null.
     */
    private CodeEnvModel.AutomationUIPythonEnvVersion findCurrentCodeEnvVersion(String projectKey, CodeEnvModel.AutomationUIPythonEnv env) throws IOException {
        CommonBundleUtils.BundleDetails bundle = this.automationBundlesService.getBundleDetails(projectKey, CommonBundleUtils.getActiveBundleId(projectKey));
        CodeEnvModel.EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(CodeEnvModel.EnvLang.PYTHON, env.envName, projectKey, bundle.bundleId);
        if(versionRef == null) {
            logger.info("Skipping versioned code environment " + env.envName + " since project " + projectKey + " does not reference it.");
            return null;
        }
        
        // StringUtils.equals tolerates a null versionId on either side; the first version whose id
        // equals the link's version is taken.
        CodeEnvModel.AutomationUIPythonEnvVersion version = env.versions.stream()
            .filter(v -> StringUtils.equals(versionRef.envVersion, v.versionId))
            .findFirst()
            .orElse(null);
        
        if (version == null) {
            logger.info("Skipping versioned code environment " + env.envName + " since project " + projectKey + " references its version " + versionRef.envVersion + ", which does not exist.");
        }
        
        return version;
    }

    /**
     * Reinstalls the packages of one env folder (the root or a version folder) from its desc/spec
     * files. Settings come from desc.json unless env.json at the env root sets
     * overrideImportedEnvSettings, in which case the root settings win even for a version folder.
     * For a conda env the conda spec is applied first and the package list second; without conda
     * only the package list is applied. The folder is flagged not-ready first and ready only after
     * both installs, so an exception from either install leaves it not-ready and propagates to the
     * caller. The package list file must exist, since it is read without an existence check.
     */
    private void updateEnvFolderAccordingToSpec(AuthCtx authCtx, final EnvLang envLang, final String envName, final File envFolder, CodeEnvModel.CodeEnvUpdateSettings updateSettings, DKUtils.SmartLogTailBuilder tailBuilder) throws Exception {
        CodeEnvImportUtils.markManagedNotReady(envFolder);
        File descDir = new File(envFolder, "desc");
        File actualEnvDir = new File(envFolder, "env");

        CodeEnvModel.AutomationEnvRootDef rootDef = getEnvRootDef(envLang, envName);
        logger.infoV("updateEnvFolderAccordingToSpec lang=%s name=%s rootDef=%s", envLang, envName, JSON.log(rootDef));

        // Every update of this env appends to the same log name, which is also the log name
        // updateEnvAccordingToSpecFull passes to its own steps; mkdirsParent creates the env's
        // logs folder on first use.
        File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "updateEnvFolderAccordingToSpec.log");
        DKUFileUtils.mkdirsParent(log);

        switch (envLang) {
            case PYTHON:
                CodeEnvModel.PythonEnvDesc envDesc = JSON.parseFile(new File(descDir, "desc.json"), CodeEnvModel.PythonEnvDesc.class);
                
                // Default settings are derived from the desc; the root override below replaces
                // them wholesale, not field by field.
                GeneralSettingsDAO.AbstractCodeEnvExtraSettings settingsToUse = CodeEnvPackageSystems.getCodeEnvSettings(envDesc);
                if (rootDef.envSettings.overrideImportedEnvSettings) {
                    settingsToUse = rootDef.envSettings;
                }
                
                // A missing environment.spec is not an error: the conda install still runs, with
                // an empty spec string, and only an info line is logged.
                if (envDesc.conda) {
                    String specData = "";
                    File specFile = new File(descDir, "spec/environment.spec");
                    if (specFile.exists()) {
                        specData = FileUtils.readFileToString(specFile, StandardCharsets.UTF_8);
                    } else {
                        logger.info("conda spec file does not exist");
                    }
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
                
                // The package list path is spec/ plus the language's package file name;
                // readFileToString throws if it is absent, aborting the update with the folder
                // still flagged not-ready.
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
            // Same sequence as the Python branch, but with the R desc class and the CONDA_R and R
            // package systems.
            case R:
                CodeEnvModel.REnvDesc rdesc = JSON.parseFile(new File(descDir, "desc.json"), CodeEnvModel.REnvDesc.class);

                GeneralSettingsDAO.AbstractCodeEnvExtraSettings rsettingsToUse = CodeEnvPackageSystems.getCodeEnvSettings(rdesc);
                if(rootDef.envSettings.overrideImportedEnvSettings){
                    rsettingsToUse = rootDef.envSettings;
                }
                
                // As for Python, a missing conda spec becomes an empty string rather than skipping
                // the conda step.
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

                // The R package list must also exist; readFileToString fails on a missing file.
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
            // Any other language falls through without installing anything, yet the folder is
            // still flagged ready and its snapshot refreshed below.
            default:
                break;
        }
        // Ready is flagged before the snapshot refresh, so a failure in
        // updateEnvFolderSnapshotFromActualData leaves a folder flagged ready whose actual files
        // were not updated.
        CodeEnvImportUtils.markManagedReady(envFolder);
        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, envLang, envFolder, tailBuilder, log);
    }

    /**
     * Checks that the env exists synchronously, so a missing env throws before any future is
     * started. Inside the future, a non-blank versionId targets that version's folder and a blank
     * or null one targets the env root; after the kernel is installed, the resources environment
     * variables are added to it. Any exception becomes a fatal message in the returned result, so
     * the future itself completes normally.
     */
    public FutureResponse<CodeEnvModel.EnvUpdateResult> startInstallJupyterSupport(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String versionId) throws Exception {
        accessService.checkEnvExists(envLang, envName);
        final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        return futureService.runFuture(
                new SimpleFutureThread<CodeEnvModel.EnvUpdateResult>(authCtx) {
                    @Override
                    protected CodeEnvModel.EnvUpdateResult compute() throws Exception {
                        CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();

                        try {
                            // The log lives in the env's logs folder under a fixed name, so each
                            // run appends to or replaces the same file rather than creating one
                            // per run.
                            File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "installJupyterSupport.log");
                            DKUFileUtils.mkdirsParent(log);

                            // The choice between versioned and non-versioned helpers depends only
                            // on whether versionId is blank, not on the env's deployment mode read
                            // from env.json.
                            if (StringUtils.isNotBlank(versionId)) {
                                AutomationNodeManagedEnvUtils.installJupyterSupportForVersionedEnv(authCtx, envLang, envName, versionId, logTailBuilder, log, false);
                                AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForVersionedEnv(envLang, envName, versionId, logTailBuilder, log, true);
                            } else {
                                AutomationNodeManagedEnvUtils.installJupyterSupportForNonVersionedEnv(authCtx, envLang, envName, logTailBuilder, log, false);
                                AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForNonVersionedEnv(envLang, envName, logTailBuilder, log, true);
                            }

                        } catch (Exception e) {
                            logger.error("Jupyter install failed", e);
                            // The failure is turned into a fatal message with the full cause chain
                            // so the UI can show why the install failed.
                            ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, ExceptionUtils.getMessageWithCauses(e));
                        }

                        return ret;
                    }

                    @Override
                    public FuturePayload getPayload() {
                        // The payload names the action and the env for whoever lists running
                        // futures.
                        return FuturePayload.newSimple("install_jupyter_support", "Install Jupyter support in env " + envName);
                    }

                    @Override
                    public SmartLogTail getLog() {
                        // The tail builder was created before the future and is the same one the
                        // helpers append to, so polling getLog shows live progress.
                        return logTailBuilder.get();
                    }
                },
                0,
                new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>(){}
        );
    }

    /**
     * Mirrors startInstallJupyterSupport: synchronous existence check, then a future that removes
     * the kernel from the version named by versionId, or from the env root when versionId is
     * blank. A failure becomes a fatal message instead of failing the future.
     */
    public FutureResponse<CodeEnvModel.EnvUpdateResult> startRemoveJupyterSupport(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String versionId) throws Exception {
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
                                // No resources environment step is needed here, unlike install;
                                // only the kernel removal helpers are called.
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

    /**
     * Checks existence synchronously, then runs doDeleteCodeEnv in a future that shares its tail
     * builder with the UI.
     */
    public FutureResponse<CodeEnvModel.EnvDeletionResult> startEnvDelete(final AuthCtx authCtx, final EnvLang envLang, final String envName) throws Exception {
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
     * Deletes an env in four steps that each report failure as a warning and let the next step
     * run: Jupyter kernel removal, container image removal, the env folder, then the logs folder.
     * Only an exception outside those inner blocks, such as failing to resolve the folders, turns
     * into a single fatal message. Design modes are refused inside the first step, which lands in
     * its catch block and becomes a warning, after which the folders are still deleted.
     */
    public CodeEnvModel.EnvDeletionResult doDeleteCodeEnv(CodeEnvModel.EnvLang envLang, String envName, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder) {
        CodeEnvModel.EnvDeletionResult ret = new CodeEnvModel.EnvDeletionResult();
        try {
            File envDir = ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName);

            CodeEnvModel.AutomationEnvRootDef rootDef = getEnvRootDefOrNull(envLang, envName);
            File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "delete.log");
            DKUFileUtils.mkdirsParent(log);

            // Defaults to expecting Jupyter, so a failure before desc.json is read is reported; it
            // drops to false only when the desc says Jupyter support was never installed. Example:
            // desc has installJupyterSupport=false and removal throws, so the error is only logged
            // at info level.
            boolean expectJupyter = true;
            CodeEnvModel.AbstractEnvDesc envDesc = null;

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
                        // Only the root desc is read, since every mode in this group keeps its
                        // desc at the env root.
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
                    // Versioned envs skip this step entirely: no kernel removal and no desc read,
                    // so envDesc stays null and the image removal step below is skipped too.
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

            // Images are removed only when a desc was read above, because the removal needs the
            // desc to know which images belong to the env.
            if (envDesc != null) {
                try {
                    CodeEnvUtilsBase.removeCodeEnvImages(authCtx, envDesc, envLang, envName);
                } catch (Exception e) {
                    logger.error("Failed to remove code env container images", e);
                    ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_CONTAINER_IMAGE_DELETION_FAILED, "Failed to remove code env container images");
                }
            }

            // The env folder is removed even when kernel or image removal failed, so leftovers of
            // those steps are reported only through the warnings.
            try {
                DKUFileUtils.forceDelete(envDir);
            } catch (Exception e) {
                logger.error("Failed to remove env dir", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_DELETION_FAILED, "Failed to remove env dir");
            }

            try {
                File logDir = getEnvLogsDir(envLang, envName);
                // The logs folder holds delete.log written during this run, so the deletion's own
                // log disappears with it.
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
     * Returns an empty list when the env has no logs folder; every entry of the folder, files and
     * subfolders alike, becomes a LogDesc relative to the folder.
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
     * Resolves a log name to a file and returns null unless the canonical path lies strictly
     * inside the env's logs folder and is an existing regular file. The trailing separator in the
     * check matters: with logs folder /x/logs/python/env1, a name resolving to
     * /x/logs/python/env10/a.log shares the prefix /x/logs/python/env1 but not
     * /x/logs/python/env1/, so it is rejected, as is ../other/a.log.
     */
    public File getLogFile(EnvLang envLang, String envName, String logName) throws IOException {
        File logsDir = getEnvLogsDir(envLang, envName);
        File logFile = ApplicationConfigurator.getFile(logsDir, logName);
        if (!logFile.getCanonicalPath().startsWith(logsDir.getCanonicalPath() + File.separator)) {
            return null;
        }
        if (logFile.exists() && logFile.isFile()) {
            return logFile;
        }
        return null;
    }

    /**
     * A name rejected by getLogFile and a missing file both produce the same IOException, so
     * callers cannot tell them apart.
     */
    public SmartLogTail getLog(EnvLang envLang, String envName, String logName) throws IOException {
        File logFile = getLogFile(envLang, envName, logName);
        if (logFile != null) {
            return DKUtils.smartTailFile(logFile, 500);
        } else {
            throw new IOException("Log file doesn't exist");
        }
    }

    /**
     * Uses the same lookup as getLog, then writes the file gzip-compressed to the caller's stream;
     * opening and closing that stream is left to the caller.
     */
    public void streamLog(EnvLang envLang, String envName, String logName, OutputStream os) throws IOException {
        File logFile = getLogFile(envLang, envName, logName);
        if (logFile != null) {
            logger.info("Start compressed stream");
            DKUtils.streamFileAsGzip(logFile, os);
        } else {
            throw new IOException("Log file doesn't exist");
        }
    }

    /**
     * Copies an env's definition files into targetDirectoryFS. The source desc folder depends on
     * the mode: for AUTOMATION_VERSIONED it is the version linked from the project's active
     * bundle, and a missing link throws ERR_CODEENV_MISSING_ENV_VERSION. Design modes and
     * non-managed modes throw before anything is written.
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
            // The version comes from the project's active bundle, so exporting the same env for
            // two projects can yield different versions.
            case AUTOMATION_VERSIONED: {
                String bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                CodeEnvModel.EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(envLang, envName, projectKey, bundleId);
                if (versionRef == null) {
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                }
                versionFolder = new File(AutomationNodeManagedEnvUtils.getEnvVersionDir(envLang, envName, versionRef.envVersion), "desc");
                break;
            }
            case AUTOMATION_SINGLE:
            case PLUGIN_MANAGED:
            case BUSINESS_APP_MANAGED:
            case DSS_INTERNAL:
                versionFolder = new File(envRootDir, "desc");
                break;
        }

        logger.info("Exporting env from " + versionFolder);

        // spec and actual are created in the target only when the source has them, so the export
        // mirrors the source layout and does not create empty folders.
        if (DKUFileUtils.getWithin(versionFolder, "spec").isDirectory()) {
            targetDirectoryFS.makeDirectory("spec");
        }
        if (DKUFileUtils.getWithin(versionFolder, "actual").isDirectory()) {
            targetDirectoryFS.makeDirectory("actual");
        }

        // Only these six relative paths are exported; anything else under desc, such as
        // actual/info.json or actual/resources_env.json, is left out.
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
            // Each candidate is copied only if it is a regular file in the source, so a non-conda
            // env simply has no environment.spec in the export.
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
     * A non-blank versionId selects versions/<id>/resources, anything blank selects the root
     * resources folder. Example: versionId "v.2" gives
     * acode-envs/<lang>/<name>/versions/v.2/resources, while "" or "  " gives
     * acode-envs/<lang>/<name>/resources. The folder is not created here.
     */
    public static String getResourcesPath(final EnvLang envLang, final String envName, final String versionId) {
        if (StringUtils.isNotBlank(versionId)) {
            return DKUFileUtils.getWithin(getEnvVersionDir(envLang, envName, versionId), "resources").getAbsolutePath();
        } else {
            return DKUFileUtils.getWithin(getEnvRootDir(envLang, envName), "resources").getAbsolutePath();
        }
    }

    /**
     * Resolves the resources folder for the version or the root, then leaves extraction, placement
     * under relativePath and overwrite handling to PythonCodeEnvUtils.addResourcesZip.
     */
    public PythonCodeEnvUtils.AddResourcesZipResult uploadResourcesZip(final EnvLang envLang, final String envName, final String versionId, final String relativePath, final InputStream resourcesInputStream, final String resourcesFileName, final boolean overwrite) throws IOException  {
        File resourcesFolder = new File(getResourcesPath(envLang, envName, versionId));
        return PythonCodeEnvUtils.addResourcesZip(resourcesFolder, relativePath, resourcesInputStream, resourcesFileName, overwrite);
    }

    /**
     * Browses the same folder getResourcesPath resolves; relativePath is handled by
     * FSBrowsePath.browse.
     */
    public FSBrowsePath browseResourcesDir(final EnvLang envLang, final String envName, final String versionId, final String relativePath, final boolean withDirectoriesSize) throws DKUSecurityException, IOException  {
        return FSBrowsePath.browse(getResourcesPath(envLang, envName, versionId), relativePath, withDirectoriesSize);
    }

    /**
     * Deletes the resources folder itself, not just its contents; a missing folder is a no-op
     * rather than an error.
     */
    public void clearResourcesDir(final EnvLang envLang, final String envName, final String versionId) throws IOException {
        File resourcesDir = new File(getResourcesPath(envLang, envName, versionId));
        if (resourcesDir.exists()) {
            DKUFileUtils.forceDelete(resourcesDir);
        }
    }

    /**
     * Prepares a Python desc for a forced interpreter change. A history entry recording the old
     * interpreter, the current requirements text and the current time is added only when the
     * interpreter really changes, and the history list is created on first use. The core packages
     * set is then raised to PANDAS23 unless it is kept as described below.
     */
    static void preparePythonDescForDSS15PySparkUpgrade(PythonEnvDesc desc, StandardPythonInterpreter newPythonInterpreter, String requirements) {
        if (desc.pythonInterpreter != newPythonInterpreter) {
            if (desc.pythonInterpreterChangeHistory == null) {
                desc.pythonInterpreterChangeHistory = new ArrayList<>();
            }
            desc.pythonInterpreterChangeHistory.add(new PythonInterpreterChange(desc.pythonInterpreter, requirements, System.currentTimeMillis()));
        }
        desc.pythonInterpreter = newPythonInterpreter;
        // The ordinal test relies on the declaration order of CorePythonPackagesSet: a set
        // declared before PANDAS22 is replaced, and reordering the enum would change which sets
        // are upgraded. A null set skips the ordinal test and is replaced by PANDAS23.
        if (desc.corePackagesSet == CorePythonPackagesSet.AUTO 
                || desc.corePackagesSet == CorePythonPackagesSet.DEFAULT 
                || (desc.corePackagesSet != null && desc.corePackagesSet.ordinal() >= CorePythonPackagesSet.PANDAS22.ordinal())) {
            return; // auto, default and package sets from pandas 2.2 on are kept as they are
        }
        desc.corePackagesSet = CorePythonPackagesSet.PANDAS23;
    }
    
    /**
     * Runs synchronously, unlike the start* methods, and throws the first fatal message as a coded
     * exception. The first call only validates the mode and version; its result is discarded, so
     * bad input fails before any settings or logs are touched. The log name gets the version as
     * suffix, for example dss15PySparkUpgrade.v.3.log for version v.3 and dss15PySparkUpgrade.log
     * for a single env. forceRebuildEnv makes the full pipeline wipe and recreate the env.
     */
    public void updateEnvAccordingToSpecForDSS15PySparkUpgrade(AuthCtx authCtx, String envName, @Nullable String envVersion, SmartLogTailBuilder tailBuilder) throws Exception {
        getDSS15PySparkUpgradeEnvDir(envName, envVersion);
        CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
        updateSettings.forceRebuildEnv = true;
        updateSettings.versionToUpdate = envVersion;
        String logSuffix = envVersion == null ? "" : ("." + envVersion);
        File log = ApplicationConfigurator.getFile(getEnvLogsDir(EnvLang.PYTHON, envName), "dss15PySparkUpgrade" + logSuffix + ".log");
        EnvUpdateResult result = updateEnvAccordingToSpecFull(authCtx, EnvLang.PYTHON, envName, updateSettings, null, false, tailBuilder, log);
        if (result.messages.anyFatal()) {
            throw result.messages.firstFatal().asCodedException();
        }
    }

    /**
     * Delegates to the image build service and hands it internalStartRebuildImage as the callback
     * that actually builds; waitForCompletion is passed through unchanged.
     */
    public FutureResponse<EnvImageRebuildResult> automaticStartBuildImage(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String envVersion, boolean waitForCompletion) throws Exception {
        return imageBuilder.automaticStartBuildImage(authCtx, envLang, envName, envVersion, waitForCompletion, this::internalStartRebuildImage);
    }

    /**
     * Same delegation as automaticStartBuildImage, with the caller's tail builder so build output
     * joins an existing log tail.
     */
    public FutureResponse<EnvImageRebuildResult> startRebuildImage(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String envVersion, SmartLogTailBuilder tailBuilder) throws Exception {
        return imageBuilder.startRebuildImage(authCtx, envLang, envName, envVersion, tailBuilder, this::internalStartRebuildImage);
    }

    /**
     * Rebuilds the container images of one env or version. Existence is checked before the try
     * block, so a missing env throws; every later failure, including a blank envVersion for a
     * versioned env (getEnvVersionDir rejects it), becomes a fatal message. The log file name
     * carries the version, for example rebuildImage.v.2.log or rebuildImage.log.
     */
    private EnvImageRebuildResult internalStartRebuildImage(final AuthCtx authCtx, final EnvLang envLang, final String envName, final String envVersion, SmartLogTailBuilder tailBuilder) throws Exception {
        accessService.checkEnvExists(envLang, envName);
        EnvImageRebuildResult ret = new EnvImageRebuildResult();
        try {
            ret.logFileName ="rebuildImage" + (StringUtils.isNotBlank(envVersion)? "." + envVersion : "") + ".log";
            File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), ret.logFileName);
            DKUFileUtils.mkdirsParent(log);

            // The previous run's log is removed so the existence check after the build reflects
            // only this run.
            if (log.exists()) {
                log.delete();
            }

            File envDir = getEnvRootDir(envLang, envName);
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envDir, "env.json"), AutomationEnvRootDef.class);
            File versionFolder;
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

            // The desc is read from the version folder for versioned envs and from the env root
            // otherwise, matching the folder chosen above.
            AbstractEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(versionFolder, envLang.getDescClazz());
            
            File versionDescFolder = new File(versionFolder,  "desc");

            // Build warnings from individual builders go into ret.messages; the names of the
            // images that did build are returned.
            ret.imagesBuilt = buildEnvDockerImages(authCtx, versionDescFolder, desc, envLang, tailBuilder, log, envName, envVersion, ret.messages);

            // When no builder wrote to the log, for example because no image builder applies to
            // this env, no log name is reported to the caller.
            if (!log.exists()) {
                ret.logFileName = null;
            }
        } catch (Exception e) {
            logger.error("Env image rebuild failed", e);
            ret.messages.withFatal(ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        return ret;

    }

    /**
     * Updates a plugin env from the plugin's code-env folder inside a future: the plugin spec is
     * copied into the env's desc, packages are reinstalled, and for Python the resources init
     * script may run. Everything works on the env root, since plugin envs have no versions. When
     * pluginId is not blank the plugin's CDE image is rebuilt if needed; the env's own Docker
     * images and Jupyter kernel are not touched here.
     */
    public FutureResponse<EnvCreationResult> startUpdatePluginEnv(final AuthCtx authCtx, final EnvLang envLang, final String envName, final File pluginEnvFolder, final CodeEnvUpdateSettings updateSettings, final String pluginId) throws Exception {
        accessService.checkEnvExists(envLang, envName);
        SmartLogTailBuilder tailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
            @Override
            protected EnvCreationResult compute() throws Exception {
                EnvCreationResult ret = new EnvCreationResult(envName);

                File envRootDir = getEnvRootDir(envLang, envName);
                File descDir = DKUFileUtils.getWithin(envRootDir, "desc");
                File resourcesDir = DKUFileUtils.getWithin(envRootDir, "resources");
                File envDir = DKUFileUtils.getWithin(envRootDir, "env");

                // The language is checked inside the future, so an unsupported language is
                // reported as a fatal message in the result rather than thrown to the caller.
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
                        // updateEnvFolderAccordingToSpec has already flagged the folder ready; it
                        // is flagged not-ready again for the resources step and back to ready
                        // afterwards.
                        CodeEnvImportUtils.markManagedNotReady(envRootDir);
                        File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "updatePythonEnvResources.log");
                        DKUFileUtils.mkdirsParent(log);

                        // Resources are regenerated only when the desc installs core packages and
                        // the caller asked for it; the snapshot is refreshed only when the init
                        // script reports a successful run.
                        if (desc.installCorePackages && updateSettings.updateResources) {
                            // regenerate resources
                            boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, envName, descDir, envDir, resourcesDir, tailBuilder, log, ret.messages);

                            if (successfulRun) {
                                CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, envLang, envRootDir, tailBuilder, log);
                            }
                        }
                        CodeEnvImportUtils.markManagedReady(envRootDir);
                    }

                    // A blank or null pluginId skips the CDE image step.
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

    /**
     * Copies spec files from sourceDirectory into destinationDescDirectory. The conda spec and the
     * resources init script mirror the source: copied when present, deleted from the destination
     * when absent, with a failed delete only logged. Example: a plugin drops its environment.spec,
     * so the installed copy is removed and the next install reads an empty conda spec. The package
     * list is always copied and must exist in the source.
     */
    public void importSpecToDirectory(EnvLang envLang, File destinationDescDirectory, File sourceDirectory, boolean syncPresetFields)
            throws IOException {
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
        // No existence check here: a missing package list in the source makes copyFile throw and
        // aborts the import.
        FileUtils.copyFile(sourcePackageListFile, installedPackageListFile);

        // Preset sync applies only to Python and requires a source desc.json; when the destination
        // desc exists only corePackagesSet, installCorePackages and predefinedContainerHooks are
        // taken from the source, otherwise the whole source desc is written.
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
    
    /**
     * Copies the plugin's spec files into the env root desc without preset sync, then for Python
     * lets updatePluginPythonEnvDesc adjust the installed desc from the plugin folder and writes
     * it back. authCtx is not used here.
     */
    public void updateSpecFromPlugin(AuthCtx authCtx, EnvLang envLang, String envName, File pluginEnvFolder) throws IOException {

        File descFolder = DKUFileUtils.getWithin(getEnvRootDir(envLang, envName),"desc");

        importSpecToDirectory(envLang, descFolder, pluginEnvFolder, false);

        if (envLang == EnvLang.PYTHON) {
            File envDescFile = DKUFileUtils.getWithin(descFolder,"desc.json");
            PythonEnvDesc envDesc = JSON.parseFile(envDescFile, PythonEnvDesc.class);
            CodeEnvUtilsBase.updatePluginPythonEnvDesc(pluginEnvFolder, envDesc);
            JSON.prettyToFile(envDesc, envDescFile);
        }
    }

    /**
     * Same spec copy as for plugins, without preset sync and without any desc.json update.
     */
    public void updateSpecFromBusinessApp(AuthCtx authCtx, EnvLang envLang, String envName, File businessAppEnvFolder) throws IOException {

        File descFolder = DKUFileUtils.getWithin(getEnvRootDir(envLang, envName),"desc");

        importSpecToDirectory(envLang, descFolder, businessAppEnvFolder, false);
    }

    /**
     * Always targets the Python env named by the internal env, and syncs preset fields from the
     * internal resources so the installed desc follows their core packages set, core package flag
     * and container hooks. The log header is written before the copy so failures appear under it.
     */
    public void updateSpecFromInternalResources(AuthCtx authCtx, DSSInternalCodeEnvsService.DSSInternalCodeEnv dssInternalCodeEnv, SmartLogTailBuilder logTailBuilder, File log) throws IOException {

        logTailBuilder.appendLine("Updating code environment spec from DSS internal resources ...");
        CodeEnvUtilsBase.addLogHeader(authCtx, log, "update internal code env spec", "");

        String envName = dssInternalCodeEnv.getCodeEnvName();
        File envFolder = dssInternalCodeEnv.getResourceSpecFolder();

        File descFolder = DKUFileUtils.getWithin(getEnvRootDir(EnvLang.PYTHON, envName),"desc");

        importSpecToDirectory(EnvLang.PYTHON, descFolder, envFolder, true);
    }


    /**
     * @param authCtx the securizing user context for the execution
     * @param envLang PYTHON or R
     * @param envName the env name
     * @param updateSettings the settings for the update
     */
    private Pair<File, String> updateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang envLang, final String envName, final CodeEnvUpdateSettings updateSettings, SmartLogTailBuilder tailBuilder) throws Exception {
        // Runs the package install for the folder matching the deployment mode and returns that
        // folder together with the version id. For AUTOMATION_VERSIONED the version comes from
        // updateSettings.versionToUpdate and a blank value makes getEnvVersionDir throw; for the
        // root-based modes the version is null, which callers pass on as no version for image
        // builds. Design, external conda and non-managed modes throw coded errors instead of
        // updating.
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


    /**
     * Wipes and rebuilds the env folder for managed modes, picking the version folder from
     * updateSettings.versionToUpdate for versioned envs. Unlike updateEnvAccordingToSpec,
     * non-managed and design modes are skipped with a tail message instead of throwing, so a
     * forced rebuild on them lets the rest of the pipeline decide what to do. Languages other than
     * Python and R fall through without doing anything.
     */
    public void recreateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang envLang, final String envName, final CodeEnvUpdateSettings updateSettings, SmartLogTailBuilder tailBuilder, File log) throws Exception {
        File envDir = getEnvRootDir(envLang, envName);
        File rootDefFile = new File(envDir, "env.json");
        AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, AutomationEnvRootDef.class);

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

    /**
     * Builds the UI model of a Python env from env.json plus per-version details. Owner,
     * permissions, settings and container confs come from the root definition; versions come from
     * listValidVersions, so they are ordered oldest-first by folder modification time and each
     * carries its bundle links. Kernel spec names are added only on request, because that requires
     * listing Jupyter kernels.
     */
    public CodeEnvModel.AutomationUIPythonEnv getPythonEnvForUI(String envName, boolean withKernelSpec) throws Exception {
        File envDir = getEnvRootDir(CodeEnvModel.EnvLang.PYTHON, envName);

        CodeEnvModel.AutomationUIPythonEnv upe = new CodeEnvModel.AutomationUIPythonEnv();

        upe.envName = envName;
        upe.envLang = CodeEnvModel.EnvLang.PYTHON;

        File rootDefFile = new File(envDir, "env.json");
        CodeEnvModel.AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, CodeEnvModel.AutomationEnvRootDef.class);

        upe.deploymentMode = rootDef.deploymentMode;
        upe.owner = rootDef.owner;
        upe.usableByAll = rootDef.usableByAll;
        upe.permissions = rootDef.permissions;
        upe.envSettings = rootDef.envSettings;
        upe.allContainerConfs = rootDef.allContainerConfs;
        upe.containerConfs = rootDef.containerConfs;
        upe.allSparkKubernetesConfs = rootDef.allSparkKubernetesConfs;
        upe.sparkKubernetesConfs = rootDef.sparkKubernetesConfs;

        switch (upe.deploymentMode) {
        case DESIGN_MANAGED:
        case DESIGN_NON_MANAGED:
            throw new Error("unreachable");

        case EXTERNAL_CONDA_NAMED:
        case AUTOMATION_NON_MANAGED_PATH:
        case PLUGIN_MANAGED:
        case PLUGIN_NON_MANAGED:
        case BUSINESS_APP_MANAGED:
        case BUSINESS_APP_NON_MANAGED:
        case DSS_INTERNAL:
            // getPythonVersionDetails returns a bare object with no desc when desc.json is
            // missing, which the null check on desc below relies on.
            upe.noVersion = getPythonVersionDetails(null, envDir);
            break;

        case AUTOMATION_VERSIONED:
            for (String versionId : listValidVersions(CodeEnvModel.EnvLang.PYTHON, envName)) {
                CodeEnvModel.AutomationUIPythonEnvVersion versionDetails = getPythonVersionDetails(versionId, getEnvVersionDir(CodeEnvModel.EnvLang.PYTHON, envName, versionId));
                versionDetails.links.addAll(AutomationNodeManagedEnvUtils.listBundleLink(CodeEnvModel.EnvLang.PYTHON, envName, versionId));
                upe.versions.add(versionDetails);
            }
            break;

        case AUTOMATION_SINGLE:
            upe.currentVersion = getPythonVersionDetails(null, envDir);
            break;
        }

        // Only modes that fill noVersion expose an external conda name; for versioned and single
        // envs it stays unset.
        if (upe.noVersion != null && upe.noVersion.desc != null) {
            upe.externalCondaEnvName = upe.noVersion.desc.externalCondaEnvName;
        }

        if(withKernelSpec){
            addKernelSpecNameIfExists(envName, upe);
        }

        return upe;
    }

    /**
     * Thin delegation to the access service, which owns the reading of env.json.
     */
    public CodeEnvModel.AutomationEnvRootDef getEnvRootDef(CodeEnvModel.EnvLang envLang, String envName) throws Exception {
        return accessService.getEnvRootDef(envLang, envName);
    }

    /**
     * R counterpart of getPythonEnvForUI with the same root fields, mode switch and kernel spec
     * handling; only the version details differ, since R versions carry no resources init script
     * or info file.
     */
    public CodeEnvModel.AutomationUIREnv getREnvForUI(String envName, boolean withKernelSpec) throws Exception {
        File envDir = getEnvRootDir(CodeEnvModel.EnvLang.R, envName);

        CodeEnvModel.AutomationUIREnv upe = new CodeEnvModel.AutomationUIREnv();

        upe.envName = envName;
        upe.envLang = CodeEnvModel.EnvLang.R;

        File rootDefFile = new File(envDir, "env.json");
        CodeEnvModel.AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, CodeEnvModel.AutomationEnvRootDef.class);

        upe.deploymentMode = rootDef.deploymentMode;
        upe.owner = rootDef.owner;
        upe.usableByAll = rootDef.usableByAll;
        upe.permissions = rootDef.permissions;
        upe.envSettings = rootDef.envSettings;
        upe.allContainerConfs = rootDef.allContainerConfs;
        upe.containerConfs = rootDef.containerConfs;
        upe.allSparkKubernetesConfs = rootDef.allSparkKubernetesConfs;
        upe.sparkKubernetesConfs = rootDef.sparkKubernetesConfs;

        switch (upe.deploymentMode) {
        case DESIGN_MANAGED:
        case DESIGN_NON_MANAGED:
            throw new Error("unreachable");

        case EXTERNAL_CONDA_NAMED:
        case AUTOMATION_NON_MANAGED_PATH:
        case PLUGIN_MANAGED:
        case PLUGIN_NON_MANAGED:
        case BUSINESS_APP_MANAGED:
        case BUSINESS_APP_NON_MANAGED:
        case DSS_INTERNAL:
            upe.noVersion = getRVersionDetails(null, envDir);
            break;

        case AUTOMATION_VERSIONED:
            for (String versionId : listValidVersions(CodeEnvModel.EnvLang.R, envName)) {
                CodeEnvModel.AutomationUIREnvVersion versionDetails = getRVersionDetails(versionId, getEnvVersionDir(CodeEnvModel.EnvLang.R, envName, versionId));
                versionDetails.links.addAll(AutomationNodeManagedEnvUtils.listBundleLink(CodeEnvModel.EnvLang.R, envName, versionId));
                upe.versions.add(versionDetails);
            }
            break;

        case AUTOMATION_SINGLE:
            upe.currentVersion = getRVersionDetails(null, envDir);
            break;
        }

        if (upe.noVersion != null && upe.noVersion.desc != null) {
            upe.externalCondaEnvName = upe.noVersion.desc.externalCondaEnvName;
        }

        if(withKernelSpec){
            addKernelSpecNameIfExists(envName, upe);
        }

        return upe;
    }

    /**
     * Always inspects the env folder under the env root, so it describes non-versioned envs only.
     */
    public CodeEnvModel.PythonEnvActualData computePyEnvActualData(AuthCtx authCtx, String envName, DKUtils.SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        return PythonCodeEnvUtils.computePyEnvActualData(authCtx, new File(getEnvRootDir(CodeEnvModel.EnvLang.PYTHON, envName), "env"), logTailBuilder, log);
    }

    /**
     * R counterpart of computePyEnvActualData, also limited to the env root.
     */
    public CodeEnvModel.REnvActualData computeREnvActualData(AuthCtx authCtx, String envName, DKUtils.SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        return RCodeEnvUtils.computeREnvActualData(authCtx, new File(getEnvRootDir(CodeEnvModel.EnvLang.R, envName), "env"), logTailBuilder, log);
    }

    /** Start asynchronous update of an environment according to its spec */
    public FutureResponse<CodeEnvModel.EnvUpdateResult> startUpdateEnvAccordingToSpec(final AuthCtx authCtx, final CodeEnvModel.EnvLang language, final String envName, final CodeEnvModel.CodeEnvUpdateSettings updateSettings) throws Exception {
        // Starts an update with no plugin and no Code Studio template rebuild.
        return startUpdateEnvAccordingToSpec(authCtx, language, envName, updateSettings, null, false);
    }

    /**
     * Checks existence synchronously, then runs the whole update pipeline in a future whose log
     * file is updateEnvFolderAccordingToSpec.log, the same name the package install step writes,
     * so the pipeline and the install share one file.
     */
    public FutureResponse<CodeEnvModel.EnvUpdateResult> startUpdateEnvAccordingToSpec(final AuthCtx authCtx, final CodeEnvModel.EnvLang language, final String envName, final CodeEnvModel.CodeEnvUpdateSettings updateSettings,
                                                                                      final String pluginId, boolean rebuildCodeStudioTemplate) throws Exception {
        accessService.checkEnvExists(language, envName);

        final DKUtils.SmartLogTailBuilder tailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<CodeEnvModel.EnvUpdateResult>(authCtx) {
            @Override
            protected CodeEnvModel.EnvUpdateResult compute() throws Exception {
                File log = ApplicationConfigurator.getFile(getEnvLogsDir(language, envName), "updateEnvFolderAccordingToSpec.log");
                return updateEnvAccordingToSpecFull(authCtx, language, envName, updateSettings, pluginId, rebuildCodeStudioTemplate, tailBuilder, log);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("update_python_env", "Update Python environment " + envName);
            }

            @Override
            public SmartLogTail getLog() {
                return tailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>() {});
    }

    /**
     * Runs the full update for one env or version and never throws for pipeline failures; any
     * exception becomes a fatal message and the success message is added only when every step
     * returned. Steps in order: internal-env interpreter and spec refresh, optional full recreate,
     * spec install, resources init script, Docker images, CDE image for a plugin, and Jupyter
     * support. The caller's updateSettings object is changed in place when forcing a rebuild or
     * package upgrade. The Code Studio template rebuild sits outside the try block, so it runs
     * even after a failure and its own exceptions propagate.
     */
    private CodeEnvModel.EnvUpdateResult updateEnvAccordingToSpecFull(AuthCtx authCtx, CodeEnvModel.EnvLang language, String envName, CodeEnvModel.CodeEnvUpdateSettings updateSettings,
                                                                      @Nullable String pluginId, boolean rebuildCodeStudioTemplate,
                                                                      DKUtils.SmartLogTailBuilder tailBuilder, File log) throws Exception {
        CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();
        try {
            DKUFileUtils.mkdirsParent(log);

            CodeEnvModel.AutomationEnvRootDef rootDef = getEnvRootDef(language, envName);
            // Only Python DSS_INTERNAL envs that follow their reference spec get the interpreter
            // check and the spec refresh from internal resources.
            if (language == CodeEnvModel.EnvLang.PYTHON && rootDef.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.DSS_INTERNAL) {
                CodeEnvModel.PythonEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(getEnvRootDir(language, envName), CodeEnvModel.PythonEnvDesc.class);
                if (desc.useReferenceSpec()) {
                    var dssInternalCodeEnv = DSSInternalCodeEnvsService.DSSInternalCodeEnv.fromName(envName);

                    // When the current interpreter is not supported, the preferred installed one
                    // replaces it; if none is installed the update stops with a message listing
                    // the supported interpreters joined with ", ".
                    if (!dssInternalCodeEnv.isCompatibleWithInterpreter(desc.pythonInterpreter)) {
                        var availablePythonInterpreters = availablePythonInterpretersService.getAvailablePythonInterpreters();
                        var newInterpreter = DSSInternalCodeEnvsService.getPreferredInstalledInterpreterOrNull(dssInternalCodeEnv.codeEnvType, dssInternalCodeEnv.version, availablePythonInterpreters);
                        if (newInterpreter.isEmpty()) {
                            List<StandardPythonInterpreter> supportedInterpreters = DSSInternalCodeEnvsService.getSupportedInterpreters(dssInternalCodeEnv.codeEnvType);
                            String message = String.format("No supported interpreter is available on the machine to update the '%s' internal code env. Supported interpreters are: '%s'", envName, supportedInterpreters.stream().map(Enum::toString).collect(Collectors.joining(", ")));
                            tailBuilder.appendLine(message);
                            throw new UnsupportedOperationException(message);
                        } else {
                            String message = String.format("Current interpreter '%s' for internal code env '%s' is not supported. Updating its Python interpreter to '%s' instead.",
                                    desc.pythonInterpreter,
                                    envName,
                                    newInterpreter.get());
                            tailBuilder.appendLine(message);
                            logger.info(message);
                            desc.pythonInterpreter = newInterpreter.get();

                            // Also persist desc change before recreating env
                            updateDesc(CodeEnvModel.EnvLang.PYTHON, envName, desc);

                            logger.info("Interpreter updated successfully. Forcing rebuild.");
                            tailBuilder.appendLine("Interpreter updated successfully. Forcing rebuild.");
                            // The desc now names a different interpreter from the one the env
                            // folder was built with, so the folder is rebuilt from scratch below.
                            updateSettings.forceRebuildEnv = true;
                        }
                    }
                    // The spec is refreshed from internal resources even when the interpreter was
                    // compatible, and then every package upgrade and the resources run are forced,
                    // whatever the caller requested.
                    updateSpecFromInternalResources(authCtx, dssInternalCodeEnv, tailBuilder, log);
                    updateSettings.upgradeAllPackages = true;
                    updateSettings.updateResources = true;
                }
            }

            // A forced rebuild runs before the regular install, so the install below then runs
            // again on the freshly created env.
            if (updateSettings.forceRebuildEnv) {
                recreateEnvAccordingToSpec(authCtx, language, envName, updateSettings, tailBuilder, log);
            }

            // The returned folder is the version folder for versioned envs and the env root
            // otherwise; its version id is null for the latter and is passed on to the image
            // build.
            Pair<File, String> envDetails = updateEnvAccordingToSpec(authCtx, language, envName, updateSettings, tailBuilder);
            File envRootDir = envDetails.first;
            File descFolder = DKUFileUtils.getWithin(envRootDir, "desc");
            File resourcesFolder = DKUFileUtils.getWithin(envRootDir, "resources");
            File envFolder = DKUFileUtils.getWithin(envRootDir, "env");
            CodeEnvModel.AbstractEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, language.getDescClazz());

            if (language == CodeEnvModel.EnvLang.PYTHON) {
                // For Python the folder is flagged not-ready around the resources step, even when
                // that step is skipped.
                CodeEnvImportUtils.markManagedNotReady(envRootDir);

                if (((CodeEnvModel.PythonEnvDesc) desc).installCorePackages && updateSettings.updateResources) {
                    boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, envName, descFolder, envFolder, resourcesFolder, tailBuilder, log, ret.messages);
                    if (successfulRun) {
                        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, language, envRootDir, tailBuilder, log);
                    }
                }
                CodeEnvImportUtils.markManagedReady(envRootDir);
            }

            // Images are built and waited for inside this future, so the update's result includes
            // the image build messages.
            buildEnvDockerImageAndWait(authCtx, descFolder, desc, language, tailBuilder, log, envName, envDetails.second, ret.messages);

            if (StringUtils.isNotBlank(pluginId)) {
                cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, tailBuilder, ret.messages);
            }

            // The kernel location depends on whether versionToUpdate is blank, the same rule used
            // by startInstallJupyterSupport; a Jupyter failure is only a warning.
            try {
                if (StringUtils.isNotBlank(updateSettings.versionToUpdate)) {
                    AutomationNodeManagedEnvUtils.installJupyterSupportForVersionedEnv(authCtx, language, envName, updateSettings.versionToUpdate, tailBuilder, log, true);
                    AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForVersionedEnv(language, envName, updateSettings.versionToUpdate, tailBuilder, log, false);
                } else {
                    AutomationNodeManagedEnvUtils.installJupyterSupportForNonVersionedEnv(authCtx, language, envName, tailBuilder, log, true);
                    AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForNonVersionedEnv(language, envName, tailBuilder, log, false);
                }
            } catch (Exception e) { // Prevent a failing install of jupyter support to fail the code env build
                logger.warn("Jupyter install failed", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, ExceptionUtils.getMessageWithCauses(e));
            }

            // The success message is added alongside any earlier warnings, such as failed image
            // builds or Jupyter install.
            ret.messages.withSuccess(CodeEnvCodes.INFO_CODEENV_UPDATE_SUCCESS, "Code env '" + language + "/" + envName + "' built with success");
        } catch (Exception e) {
            logger.error("Env update failed", e);
            ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        // Reloads the env with permissions so the linked Code Studio templates are rebuilt from
        // the saved container configuration.
        if (rebuildCodeStudioTemplate) {
            CodeEnvModel.ContainerConfBearingDesc containerConfBearingDesc = getAutomationUIEnv(authCtx, language, envName);
            codeStudioTemplatesService.rebuildLinkedCodeStudioTemplate(authCtx, ret, containerConfBearingDesc, language, envName);
        }
        return ret;
    }

    /**
     * Builds the env's container images if any image builder applies, and waits for the build to complete
     */
    public void buildEnvDockerImageAndWait(AuthCtx authCtx, File descFolder, CodeEnvModel.AbstractEnvDesc desc, CodeEnvModel.EnvLang language, DKUtils.SmartLogTailBuilder tailBuilder, File log,
                                           String envName, String envVersion, InfoMessage.InfoMessages messages) throws Exception {
        // Builders are computed up front so that an env with no applicable image builder returns
        // at once without starting a future.
        List<ContainerExecImagesBuilder> imageBuilders = ContainerExecImagesBuilder.getBuilders(authCtx, desc, CodeEnvPackageSystems.getCodeEnvSettings(desc), getEnvSpecData(descFolder, desc, language), envName, envVersion, messages);
        if (imageBuilders.isEmpty()) {
            return;
        }

        FutureResponse<CodeEnvModel.EnvImageRebuildResult> futureResponse = imageBuilder.startRebuildImage(
            authCtx,
            language,
            envName,
            envVersion,
            tailBuilder,
            (ignoredAuthCtx, ignoredEnvLang, ignoredEnvName, ignoredEnvVersion, ignoredTailBuilder) -> {
                CodeEnvModel.EnvImageRebuildResult imageBuildResult = new CodeEnvModel.EnvImageRebuildResult();
                try {
                    // Builder failures inside buildEnvDockerImages are already warnings; only an
                    // exception escaping it becomes a fatal message in the shared messages.
                    imageBuildResult.imagesBuilt = buildEnvDockerImages(authCtx, descFolder, desc, language, tailBuilder, log, envName, envVersion, messages);
                } catch (Exception e) {
                    logger.error("Env image build failed during update", e);
                    messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }

                return imageBuildResult;
            }
        );
        // Blocks until the image future finishes, then merges any messages carried by its final
        // result into the caller's messages.
        futureResponse = futureService.waitForFinalResponse(futureResponse);
        if (futureResponse != null && futureResponse.result != null) {
            messages.mergeFrom(futureResponse.result.messages);
        }
    }

    /**
     * Loads the env with kernel spec names, then sets the two privilege flags for the caller
     * inside a read transaction.
     */
    public CodeEnvModel.AutomationUIEnv<?> getAutomationUIEnv(AuthCtx authCtx, CodeEnvModel.EnvLang el, String envName) throws Exception {
        CodeEnvModel.AutomationUIEnv<?> automationEnv = getEnvForUI(el, envName, true);
        try (Transaction t = transactionService.beginRead()){
            automationEnv.canManageUsersCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, Privileges.CodeEnvLevelPrivilegeType.MANAGE_USERS);
            automationEnv.canUpdateCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, Privileges.CodeEnvLevelPrivilegeType.UPDATE);
        }
        return automationEnv;
    }

    /**
     * Writes the desc at the env root, so it only suits non-versioned envs such as the internal
     * ones it is used for.
     */
    private void updateDesc(CodeEnvModel.EnvLang language, String envName, CodeEnvModel.PythonEnvDesc envDesc) throws IOException {
        AutomationNodeManagedEnvUtils.writeEnvDesc(getEnvRootDir(language, envName), envDesc);
    }

    /**
     * Validates the env and version through getDSS15PySparkUpgradeEnvDir, reads the desc and the
     * current package list, applies the interpreter and core packages changes, then writes the
     * desc back to the same folder.
     */
    public void prepareDescForDSS15PySparkUpgrade(AuthCtx authCtx, String envName, @Nullable String envVersion, StandardPythonInterpreter newPythonInterpreter) throws Exception {
        File envVersionDir = getDSS15PySparkUpgradeEnvDir(envName, envVersion);
        CodeEnvModel.PythonEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(envVersionDir, CodeEnvModel.PythonEnvDesc.class);
        File packageFile = DKUFileUtils.getWithin(envVersionDir, "desc", "spec", CodeEnvModel.EnvLang.PYTHON.getPackageFileName());
        preparePythonDescForDSS15PySparkUpgrade(desc, newPythonInterpreter, DKUFileUtils.readFileToStringUTF8(packageFile));
        AutomationNodeManagedEnvUtils.writeEnvDesc(envVersionDir, desc);
    }

    /**
     * Resolves the folder for the PySpark upgrade. AUTOMATION_VERSIONED needs a version that fully
     * matches v. followed by digits: "v.3" and "v.12" pass, "3", "v.3a" and null throw.
     * AUTOMATION_SINGLE must get a null version and resolves to the env root; every other mode
     * throws.
     */
    private File getDSS15PySparkUpgradeEnvDir(String envName, @Nullable String envVersion) throws Exception {
        var rootDef = getEnvRootDef(CodeEnvModel.EnvLang.PYTHON, envName);
        return switch (rootDef.deploymentMode) {
            case AUTOMATION_VERSIONED -> {
                if (envVersion != null && envVersion.matches("v\\.\\d+")) {
                    yield getEnvVersionDir(CodeEnvModel.EnvLang.PYTHON, envName, envVersion);
                }
                throw new IllegalArgumentException("A valid version is required for AUTOMATION_VERSIONED code environment '" + envName + "'");
            }
            case AUTOMATION_SINGLE -> {
                if (envVersion != null) {
                    throw new IllegalArgumentException("AUTOMATION_SINGLE code environment '" + envName + "' cannot have a version");
                }
                yield getEnvRootDir(CodeEnvModel.EnvLang.PYTHON, envName);
            }
            default ->
                    throw new IllegalArgumentException("Code environment '" + envName + "' is not AUTOMATION_SINGLE or AUTOMATION_VERSIONED");
        };
    }

    /**
     * Reads one R version folder for the UI. When desc/desc.json is missing only the version id
     * and env path are set. Otherwise the ready flag comes from ready.txt, spec and actual files
     * are read when present, and mandatory package lists are filled only when core packages are
     * installed, the conda one only for conda envs.
     */
    private AutomationUIREnvVersion getRVersionDetails(String versionId, File versionRootDir) throws Exception {
        AutomationUIREnvVersion ret = new AutomationUIREnvVersion();
        ret.versionId = versionId;
        ret.path = new File(versionRootDir,"env").getAbsolutePath();

        File descDesc = f(versionRootDir, "desc","desc.json");
        if (!descDesc.isFile()) {
            return ret;
        }
        ret.desc = JSON.parseFile(descDesc, REnvDesc.class);
        ret.ready = f(versionRootDir, "ready.txt").isFile();
        setContainerConfigurationForEnv(ret, ret.desc);

        File specFile = f(versionRootDir, "desc","spec","environment.spec");
        File reqFile = f(versionRootDir, "desc","spec", EnvLang.R.getPackageFileName());
        File aspecFile = f(versionRootDir, "desc","actual","environment.spec");
        File areqFile = f(versionRootDir, "desc","actual", EnvLang.R.getPackageFileName());
        if (specFile.isFile()) {
            ret.specCondaEnvironment = FileUtils.readFileToString(specFile, StandardCharsets.UTF_8);
        }
        if (reqFile.isFile()) {
            ret.specPackageList = FileUtils.readFileToString(reqFile, StandardCharsets.UTF_8);
        }
        if (aspecFile.isFile()) {
            ret.actualCondaEnvironment = FileUtils.readFileToString(aspecFile, StandardCharsets.UTF_8);
        }
        if (areqFile.isFile()) {
            ret.actualPackageList = FileUtils.readFileToString(areqFile, StandardCharsets.UTF_8);
        }

        if (((REnvDesc)ret.desc).installCorePackages) {
            if (((REnvDesc)ret.desc).conda) {
                ret.mandatoryCondaEnvironment = CodeEnvPackageSystems.CONDA_R.getMandatoryPackageList(ret.desc);
            }
            ret.mandatoryPackageList = CodeEnvPackageSystems.R.getMandatoryPackageList(ret.desc);
        }
        return ret;
    }

    /**
     * Saves UI edits for an env: env.json is rewritten first, taking owner, usableByAll and
     * permissions only when mayUpdatePermissions is true, and env settings and container
     * configuration always. Version descs and spec files are saved afterwards, so a failure there
     * leaves env.json already updated. For versioned envs only versions listed in upe.versions are
     * saved; other version folders are untouched.
     */
    public void saveEnvForUI(AuthCtx authCtx, EnvLang envLang, String envName, AutomationUIEnv<?> upe, boolean mayUpdatePermissions) throws Exception {
        File envDir = getEnvRootDir(envLang, envName);
        File rootDefFile = new File(envDir,"env.json");
        AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, AutomationEnvRootDef.class);


        if (mayUpdatePermissions) {
            rootDef.owner = upe.owner;
            rootDef.usableByAll = upe.usableByAll;
            rootDef.permissions = upe.permissions;

        }
        rootDef.envSettings = upe.envSettings;
        setContainerConfigurationForEnv(rootDef, upe);

        JSON.prettyToFile(rootDef, new File(envDir,"env.json"));

        // Each mode writes to the folder where getEnvForUI read its data: root with noVersion,
        // root with currentVersion, or one folder per listed version.
        switch (rootDef.deploymentMode) {
            case EXTERNAL_CONDA_NAMED:
            case AUTOMATION_NON_MANAGED_PATH:
            case PLUGIN_MANAGED:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
            case DSS_INTERNAL:
                File versionRootDir = getEnvRootDir(envLang, envName);
                AbstractAutomationUIEnvVersion<?> uiVersion = upe.noVersion;
                saveEnvVersionForUI(envLang, upe, versionRootDir, uiVersion);
                break;
            case AUTOMATION_VERSIONED:
                List<? extends AbstractAutomationUIEnvVersion<?>> versions = upe.versions;
                for (AbstractAutomationUIEnvVersion<?> versionToSave : versions) {
                    versionRootDir = getEnvVersionDir(envLang, envName, versionToSave.versionId);
                    saveEnvVersionForUI(envLang, upe, versionRootDir, versionToSave);
                }
                break;
            case AUTOMATION_SINGLE:
                versionRootDir = getEnvRootDir(envLang, envName);
                uiVersion = upe.currentVersion;
                saveEnvVersionForUI(envLang, upe, versionRootDir, uiVersion);
                break;
            default:
                throw new Error("unreachable");
        }

        // After saving, an external conda env's env folder is relinked to the named conda env; a
        // conda env that cannot be found only produces a log warning.
        if (rootDef.deploymentMode== CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
            File targetEnvDir = getEnvRootDir(envLang, envName);
            try {
                CondaEnvUtils.linkToCondaEnv(upe.externalCondaEnvName, new File(targetEnvDir,"env"));
            } catch (IOException e) {
                logger.warn("Cannot find conda environment", e);
            }
        }
    }

    /**
     * Saves a single version, which only AUTOMATION_VERSIONED supports. No env-level object is
     * passed, so the external conda name in that version's desc is written as null.
     */
    public void saveEnvVersionForUI(AuthCtx authCtx, EnvLang envLang, String envName, AbstractAutomationUIEnvVersion<?> ue) throws Exception {
        File envDir = getEnvRootDir(envLang, envName);
        File rootDefFile = new File(envDir,"env.json");
        AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, AutomationEnvRootDef.class);

        switch (rootDef.deploymentMode) {
            case EXTERNAL_CONDA_NAMED:
            case AUTOMATION_NON_MANAGED_PATH:
            case AUTOMATION_SINGLE:
            case PLUGIN_MANAGED:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
            case DSS_INTERNAL:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE,"Cannot update specific version in a single-version env");

            case AUTOMATION_VERSIONED:
                File versionRootDir = getEnvVersionDir(envLang, envName, ue.versionId);
                saveEnvVersionForUI(envLang, null, versionRootDir, ue);
                break;
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Merges UI fields into the on-disk desc instead of replacing it, so fields not listed here,
     * such as the interpreter and the conda flag, keep their saved values. updateResourcesApiNode
     * is accepted only when code env resources are enabled in the security settings. Spec files
     * and, for Python, the resources init script are overwritten only when the UI value is not
     * null; an empty string empties the file.
     */
    private void saveEnvVersionForUI(EnvLang envLang, AutomationUIEnv<?> upe, final File versionRootDir, final AbstractAutomationUIEnvVersion<?> uiVersion) throws Exception {
        // Security settings are read on every save, so a change to them applies from the next
        // save.
        final GeneralSettingsDAO.SecuritySettings securitySettings = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().security;

        File descDesc = f(versionRootDir, "desc", "desc.json");
        File specFile = f(versionRootDir, "desc", "spec", "environment.spec");
        File reqFile = f(versionRootDir, "desc", "spec", envLang.getPackageFileName());
        File resourcesInitScriptFile = f(versionRootDir, "desc", "spec", "resources_init.py");

        switch (envLang) {
            case PYTHON:
                AutomationUIPythonEnvVersion pVersion = (AutomationUIPythonEnvVersion) uiVersion;

                PythonEnvDesc desc = JSON.parseFile(descDesc, PythonEnvDesc.class);
                desc.useReferenceSpec = ((PythonEnvDesc)pVersion.desc).useReferenceSpec;
                desc.yarnPythonBin = ((PythonEnvDesc)pVersion.desc).yarnPythonBin;
                desc.corePackagesSet = ((PythonEnvDesc)pVersion.desc).corePackagesSet;
                desc.dockerImageResources = ((PythonEnvDesc)pVersion.desc).dockerImageResources;
                desc.envSettings = ((PythonEnvDesc)pVersion.desc).envSettings;
                if (securitySettings.enableCodeEnvResources) {
                    desc.updateResourcesApiNode = ((PythonEnvDesc)pVersion.desc).updateResourcesApiNode;
                } else {
                    desc.updateResourcesApiNode = false; // Do not allow when security setting is disabled
                }
                desc.externalCondaEnvName = upe == null ? null : upe.externalCondaEnvName;
                desc.predefinedContainerHooks = ((PythonEnvDesc)pVersion.desc).predefinedContainerHooks;
                // The container and Spark confs copied from the version's desc are then replaced
                // by the values on the version object itself; only the Dockerfile snippets and the
                // cache busting location keep the desc's values.
                setContainerConfigurationForEnv(desc, pVersion.desc);
                desc.containerConfs = pVersion.containerConfs;
                desc.allContainerConfs = pVersion.allContainerConfs;
                desc.allSparkKubernetesConfs = pVersion.allSparkKubernetesConfs;
                desc.sparkKubernetesConfs = pVersion.sparkKubernetesConfs;
                JSON.prettyToFile(desc, descDesc);

                if (pVersion.specCondaEnvironment != null) {
                    // The false flag truncates the file instead of appending, so the file ends up
                    // holding exactly the UI text.
                    try (FileOutputStream fos = new FileOutputStream(specFile, false)) {
                        fos.write(pVersion.specCondaEnvironment.getBytes(StandardCharsets.UTF_8));
                    }
                }
                if (pVersion.specPackageList != null) {
                    try (FileOutputStream fos = new FileOutputStream(reqFile, false)) {
                        fos.write(pVersion.specPackageList.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Like the spec files, a null resources init script leaves the existing file
                // untouched.
                if (pVersion.resourcesInitScript != null) {
                    try (FileOutputStream fos = new FileOutputStream(resourcesInitScriptFile, false)) {
                        fos.write(pVersion.resourcesInitScript.getBytes(StandardCharsets.UTF_8));
                    }
                }

                break;

            case R:
                AutomationUIREnvVersion rVersion = (AutomationUIREnvVersion) uiVersion;

                // R merges fewer fields than Python: no reference spec, core packages set, image
                // resources or container hooks, and no resources init script file.
                REnvDesc rdesc = JSON.parseFile(descDesc, REnvDesc.class);
                rdesc.yarnRBin = ((REnvDesc)rVersion.desc).yarnRBin;
                rdesc.externalCondaEnvName = upe == null ? null : upe.externalCondaEnvName;
                rdesc.envSettings = ((REnvDesc)rVersion.desc).envSettings;
                setContainerConfigurationForEnv(rdesc, rVersion.desc);
                rdesc.containerConfs = rVersion.containerConfs;
                rdesc.allContainerConfs = rVersion.allContainerConfs;
                rdesc.allSparkKubernetesConfs = rVersion.allSparkKubernetesConfs;
                rdesc.sparkKubernetesConfs = rVersion.sparkKubernetesConfs;
                JSON.prettyToFile(rdesc, descDesc);

                if (rVersion.specCondaEnvironment != null) {
                    try (FileOutputStream fos = new FileOutputStream(specFile, false)) {
                        fos.write(rVersion.specCondaEnvironment.getBytes(StandardCharsets.UTF_8));
                    }
                }

                if (rVersion.specPackageList != null) {
                    try (FileOutputStream fos = new FileOutputStream(reqFile, false)) {
                        fos.write(rVersion.specPackageList.getBytes(StandardCharsets.UTF_8));
                    }
                }
                break;

            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Assigns ten container-related fields from source to target; collection and object fields are
     * shared by reference, not copied.
     */
    private <TEnvDesc extends ContainerConfBearingDesc, TEnvSource extends ContainerConfBearingDesc> void setContainerConfigurationForEnv(TEnvDesc targetEnvDesc, TEnvSource sourceEnvDesc) {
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

    /**
     * Dispatches on language; both builders read env.json and the version folders afresh on each
     * call.
     */
    public AutomationUIEnv<?> getEnvForUI(EnvLang envLang, String envName, boolean withKernelSpec) throws Exception {
        switch (envLang) {
            case PYTHON:
                return getPythonEnvForUI(envName, withKernelSpec);
            case R:
                return getREnvForUI(envName, withKernelSpec);
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Returns one version of a versioned env. Unlike getPythonEnvForUI, the bundle links and
     * kernel spec names of the version are not filled in here.
     */
    public AbstractAutomationUIEnvVersion<?> getEnvVersionForUI(EnvLang envLang, String envName, String versionId) throws Exception {
        File envDir = getEnvRootDir(envLang, envName);
        File rootDefFile = new File(envDir,"env.json");
        AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, AutomationEnvRootDef.class);

        switch (rootDef.deploymentMode) {
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Cannot have design-type code envs on automation node");

            case AUTOMATION_SINGLE:
            case EXTERNAL_CONDA_NAMED:
            case AUTOMATION_NON_MANAGED_PATH:
            case PLUGIN_MANAGED:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
            case DSS_INTERNAL:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE, "Cannot get single version of a non versioned code env");

            case AUTOMATION_VERSIONED:
                switch (envLang) {
                    case PYTHON:
                        return getPythonVersionDetails(versionId, getEnvVersionDir(envLang, envName, versionId));
                    case R:
                        return getRVersionDetails(versionId, getEnvVersionDir(envLang, envName, versionId));
                    default:
                        throw new Error("unreachable");
                }
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Fills kernel spec names by deployment mode; modes not listed, such as DSS_INTERNAL, take the
     * last branch, which also writes into noVersion. Any failure, including listing the kernels,
     * sets unknownKernelSpecStatus and a serialized error instead of propagating.
     */
    private void addKernelSpecNameIfExists(String envName, AutomationUIEnv<?> env) throws IOException {
        try {
            List<KernelSpec> kernelSpecs = jupyterService.listKernelSpecs();

            if (env.deploymentMode== CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                addVersionedKernelSpecNameIfExists(envName, env, kernelSpecs);
            } else if (env.deploymentMode== CodeEnvDeploymentMode.AUTOMATION_SINGLE) {
                addNonVersionedKernelSpecNameIfExists(envName, env, kernelSpecs);
            } else if (env.deploymentMode== CodeEnvDeploymentMode.PLUGIN_NON_MANAGED
                    || env.deploymentMode== CodeEnvDeploymentMode.PLUGIN_MANAGED
                    || env.deploymentMode== CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
                    || env.deploymentMode== CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED
                    || env.deploymentMode== CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED
                    || env.deploymentMode== CodeEnvDeploymentMode.AUTOMATION_NON_MANAGED_PATH) {
                addNoVersionKernelSpecNameIfExists(envName, env, kernelSpecs);
            } else {
                addExternalKernelSpecNameIfExists(envName, env, kernelSpecs);
            }

        } catch (Exception e) {
            logger.error("Failed to get kernelSpecs", e);
            env.unknownKernelSpecStatus = true;
            env.kernelSpecsListingError = new SerializedError(e, true);
        }
    }

    /**
     * Matches kernels by env name alone; when several kernels share the env name the last one
     * listed wins.
     */
    private void addExternalKernelSpecNameIfExists(String envName, AutomationUIEnv<?> env, List<KernelSpec> kernelSpecs) throws Error {
        for (KernelSpec kernelSpec : kernelSpecs) {
            if (StringUtils.isNotBlank(kernelSpec.envName)) {
                if (kernelSpec.envName.equals(envName)) {
                    env.noVersion.kernelSpecName = kernelSpec.name;
                }
            }
        }
    }

    /**
     * Same matching as for envs without versions, but the name goes into currentVersion, where
     * AUTOMATION_SINGLE keeps its data.
     */
    private void addNonVersionedKernelSpecNameIfExists(String envName, AutomationUIEnv<?> env, List<KernelSpec> kernelSpecs) throws Error {
        for (KernelSpec kernelSpec : kernelSpecs) {
            if (StringUtils.isNotBlank(kernelSpec.envName)) {
                if (kernelSpec.envName.equals(envName)) {
                    env.currentVersion.kernelSpecName = kernelSpec.name;
                }
            }
        }
    }

    /**
     * Same logic as addExternalKernelSpecNameIfExists, reached for plugin, business app, external
     * conda and non-managed path envs.
     */
    private void addNoVersionKernelSpecNameIfExists(String envName, AutomationUIEnv<?> env, List<KernelSpec> kernelSpecs) throws Error {
        for (KernelSpec kernelSpec : kernelSpecs) {
            if (StringUtils.isNotBlank(kernelSpec.envName)) {
                if (kernelSpec.envName.equals(envName)) {
                    env.noVersion.kernelSpecName = kernelSpec.name;
                }
            }
        }
    }

    /**
     * Each version is matched against the kernels through its own bundle links.
     */
    private void addVersionedKernelSpecNameIfExists(String envName, AutomationUIEnv<?> env, List<KernelSpec> kernelSpecs) throws Error {
        for (AbstractAutomationUIEnvVersion<?> version: env.versions) {
            addKernelSpecNamesIfExists(envName, version, kernelSpecs);
        }
    }

    /**
     * For every bundle link of a version, a kernel matches only when env name, project key and
     * bundle id are all equal; the kernel name is stored under the link string. Comparing
     * envName.equals(kernelSpec.envName) rather than the reverse tolerates kernels with no env
     * name.
     */
    private void addKernelSpecNamesIfExists(String envName, AbstractAutomationUIEnvVersion<?> env, List<KernelSpec> kernelSpecs) {
        for (String link : env.links) {
            Pair<String, String> projectKeyBundle = AutomationNodeManagedEnvUtils.readProjectKeyBundleFromLink(link);
            String projectKey = projectKeyBundle.first;
            String bundleId = projectKeyBundle.second;
            logger.info("Looking for jupyter kernels to " + projectKey + "." + bundleId);
            for (KernelSpec kernelSpec : kernelSpecs) {
                if (envName.equals(kernelSpec.envName) && projectKey.equals(kernelSpec.projectKey) && bundleId.equals(kernelSpec.bundleId)) {
                    env.kernelSpecNames.put(link, kernelSpec.name);
                }
            }
        }
    }

    /**
     * Imports an exported code env zip as a new env. The zip is extracted to a temporary folder
     * and the language is the one whose folder holds a desc.json. The name is the zip's base name
     * with every character outside letters, digits, '-', '_' and '.' replaced: "my env (1).zip"
     * gives "my_env__1_". Existing names are then registered with StringTransmogrifier to produce
     * the creation name. Design managed exports become AUTOMATION_SINGLE, design non-managed
     * become AUTOMATION_NON_MANAGED_PATH and external conda stays as is; other modes are refused.
     */
    public FutureResponse<EnvCreationResult> startImportEnvDefStandalone(final AuthCtx authCtx, String owner, final File zipFile, final CodeEnvUpdateSettings updateSettings) throws Exception {
        File unzipDir = CodeEnvImportUtils.getTempImportFolder("import-" + zipFile.getName());
        ZipUnzipDir.extractFolder(zipFile, unzipDir);

        EnvLang envLang = null;
        File descDir = null;
        // Languages are checked in enum order and a later match overwrites an earlier one, so only
        // one language is imported per zip.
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
        // The extracted folder is passed as the cleanup folder, so the import future deletes it
        // when done.
        return startImportEnv(authCtx, owner, newDeploymentMode, creationEnvName, envLang, descDir, unzipDir, updateSettings);
    }

    /**
     * Imports a zip as a new version of an existing env. The zip must hold exactly the requested
     * language, and only design managed exports are accepted; no renaming happens since the target
     * env already exists.
     */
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
        // Rejects a zip of the other language before any desc is parsed.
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
        switch(deploymentMode) {
            case DESIGN_MANAGED:
                logger.info("Exported env is of right type");
                // Hands over to the folder-based startImportEnvVersion, with the extracted folder
                // as the cleanup folder.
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

    /**
     * Checks synchronously that the env does not exist yet, then creates it inside a future.
     * createEnv lays out env.json and the folders for every mode; only AUTOMATION_SINGLE then
     * builds the actual environment in the root folder, optionally installs Jupyter support, and
     * builds Docker images. Any exception becomes a fatal message in the result.
     */
    public FutureResponse<EnvCreationResult> startCreateEnv(final AuthCtx authCtx, final AutomationNewEnvSpec spec) throws Exception {
        accessService.checkEnvDoesntExists(spec.envLang, spec.envName);

        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        FutureThread<EnvCreationResult> ft = new SimpleFutureThread<EnvCreationResult>(authCtx) {
            @Override
            protected EnvCreationResult compute() throws Exception {
                logger.info("Create env with spec " + JSON.prettyLog(spec));
                File log = ApplicationConfigurator.getFile(getEnvLogsDir(spec.envLang, spec.envName), "createEnv.log");
                DKUFileUtils.mkdirsParent(log);
                EnvCreationResult ret = new EnvCreationResult(spec.envName);
                try {

                    createEnv(authCtx, spec, spec.externalCondaEnvName, logTailBuilder, log, ret.messages);
                    if (spec.deploymentMode == AUTOMATION_SINGLE) {
                        File envFolder = createNonVersionedEnv(authCtx, spec.envLang, spec.envName, spec, logTailBuilder, log, ret.messages);
                        // A Jupyter failure is only a warning, so the env is still created and its
                        // images still built.
                        if (spec.installJupyterSupport) {
                            try {
                                AutomationNodeManagedEnvUtils.installJupyterSupportForNonVersionedEnv(authCtx, spec.envLang, spec.envName, logTailBuilder, log, true);
                            } catch (Exception e) {
                                logger.warn("Cannot install jupyter integration for " + spec.envName, e);
                                ret.messages.withWarning(ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, getMessageWithCauses(e));
                            }
                        }

                        File descFolder = new File(envFolder, "desc");
                        // The desc is reread from disk because createNonVersionedEnv rewrote it
                        // from the full spec.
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

    /**
     * Lays out a new env folder after checking the creation permission. Every mode writes an
     * env.json owned by spec.owner with usableByAll true. AUTOMATION_VERSIONED creates versions
     * and links folders but no desc and no env folder; root-based modes create env and a minimal
     * desc; external conda links the env folder to the named conda env. Design modes throw an
     * Error, since imports map them to automation modes before reaching this method.
     */
    public void createEnv(final AuthCtx authCtx, final AutomationNewEnvSpec spec, String externalCondaEnvName, final DKUtils.SmartLogTailBuilder tailBuilder,
                                  final File log, final InfoMessages ret) throws Exception {
        if (!((DSSAuthCtx) authCtx).getPermissions().mayCreateCodeEnvs()) {
            throw new DKUSecurityException("You may not create new code envs").withCode(ERR_CODEENV_NO_CREATION_PERMISSION);
        }
        final AutomationEnvRootDef rootDef;
        final File targetEnvDir;
        switch (spec.deploymentMode) {
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                throw new Error("should not be here");
            case EXTERNAL_CONDA_NAMED:
                targetEnvDir = getEnvRootDir(spec.envLang, spec.envName);
                DKUFileUtils.mkdirs(targetEnvDir);
                // The external conda path writes env.json inside createExternalCondaEnv and only
                // then the desc, so a missing conda env still leaves a complete definition.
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
     * Writes the root definition, then links the env folder to the named conda env; a missing
     * conda env becomes a warning, so creation still succeeds.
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
     * Writes a minimal desc holding only mode, conda flag and external conda name; everything else
     * keeps the desc class defaults. For AUTOMATION_SINGLE this file is later overwritten by
     * createPythonEnvInFolder or createREnvInFolder.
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
     * Reads one Python version folder for the UI. With no desc.json only the id and env path are
     * set, as the folder may not be created yet. Otherwise it reads the ready flag, container
     * settings, spec and actual files, info.json and the resources init script when present, and
     * mandatory package lists when core packages are installed.
     */
    private AutomationUIPythonEnvVersion getPythonVersionDetails(String versionId, File versionRootDir) throws Exception {
        AutomationUIPythonEnvVersion ret = new AutomationUIPythonEnvVersion();
        ret.versionId = versionId;
        ret.path = new File(versionRootDir, "env").getAbsolutePath();
        File descDesc = f(versionRootDir, "desc", "desc.json");
        // May not yet be created
        if (!descDesc.isFile()) return ret;
        ret.desc = JSON.parseFile(descDesc, PythonEnvDesc.class);

        // A desc without a core packages set is shown as LEGACY_PANDAS023; the default is set on
        // the returned object only and is not written back to disk.
        if (((PythonEnvDesc) ret.desc).corePackagesSet == null) {
            ((PythonEnvDesc) ret.desc).corePackagesSet = PythonEnvDesc.CorePythonPackagesSet.LEGACY_PANDAS023;
        }

        ret.ready = f(versionRootDir, "ready.txt").isFile();

        setContainerConfigurationForEnv(ret, ret.desc);
        ret.predefinedContainerHooks = ((PythonEnvDesc)ret.desc).predefinedContainerHooks;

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
        if (((PythonEnvDesc) ret.desc).installCorePackages) {
            if (((PythonEnvDesc) ret.desc).conda) {
                ret.mandatoryCondaEnvironment = CONDA_PYTHON.getMandatoryPackageList(ret.desc);
            }
            ret.mandatoryPackageList = PIP.getMandatoryPackageList(ret.desc);
        }
        return ret;
    }

    /**
     * Creates a Python env in a folder from a new-env spec. The desc is produced by a JSON round
     * trip of the spec, so fields with matching names are copied; creation and version tags are
     * set from the caller's identifier, and the core packages set is the default for the chosen
     * interpreter. An empty-env creation failure propagates, while a package install failure only
     * adds a warning; the folder is flagged ready either way after that point.
     */
    private void createPythonEnvInFolder(AuthCtx authCtx, File versionFolder, CodeEnvModel.AutomationNewEnvSpec spec, DKUtils.SmartLogTailBuilder logTailBuilder, File log, InfoMessage.InfoMessages ret) throws Exception {
        CodeEnvImportUtils.markManagedNotReady(versionFolder);
        File versionDescFolder = new File(versionFolder, "desc");
        File versionEnvFolder = new File(versionFolder, "env");
        DKUFileUtils.mkdirs(versionDescFolder);
        DKUFileUtils.mkdirs(new File(versionDescFolder, "spec"));
        DKUFileUtils.mkdirs(new File(versionDescFolder, "actual"));

        CodeEnvModel.PythonEnvDesc initialDesc = JSON.parse(JSON.json(spec), CodeEnvModel.PythonEnvDesc.class);
        initialDesc.creationTag = VersionTag.increment(null, authCtx.getIdentifier());
        initialDesc.versionTag = initialDesc.creationTag;
        initialDesc.corePackagesSet = CodeEnvModel.getDefaultCorePackagesSet(initialDesc.pythonInterpreter);
        JSON.prettyToFile(initialDesc, new File(versionDescFolder, "desc.json"));

        // Empty spec files are created so later steps find them: updateEnvFolderAccordingToSpec
        // reads the package list without checking that it exists. The conda spec is created only
        // for conda envs.
        try (FileOutputStream fos = new FileOutputStream(new File(versionDescFolder, "spec/" + CodeEnvModel.EnvLang.PYTHON.getPackageFileName()), false)) {
            fos.write(new byte[]{});
        }
        if (initialDesc.conda) {
            try (FileOutputStream fos = new FileOutputStream(new File(versionDescFolder, "spec/environment.spec"), false)) {
                fos.write(new byte[]{});
            }
        }
        try (FileOutputStream fos = new FileOutputStream(DKUFileUtils.getWithin(versionDescFolder, "spec", "resources_init.py"), false)) {
            fos.write(new byte[]{});
        }
        // No root-level override settings are passed at creation, unlike recreatePythonEnvInFolder
        // which passes them when env.json asks for an override.
        PythonCodeEnvUtils.createEmptyPyEnvFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, null);
        try {
            PythonCodeEnvUtils.installPyEnvPackagesFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, null);
        } catch (Exception e) {
            logger.error("Initial code env packages installation failed", e);
            ret.withWarning(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, "Initial code env packages installation failed");
        }
        CodeEnvImportUtils.markManagedReady(versionFolder);
        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, CodeEnvModel.EnvLang.PYTHON, versionFolder, logTailBuilder, log);
    }

    /**
     * Rebuilds a Python env folder from scratch: the env folder and then the resources folder are
     * deleted, with delete failures only logged, and the env is recreated and repopulated from the
     * desc. Root settings are used instead of the desc's when env.json sets
     * overrideImportedEnvSettings. Install failures propagate and leave the folder not-ready. The
     * resources script runs only when core packages are installed and updateResources is set, and
     * the snapshot is refreshed only after a successful run.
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
            DKUFileUtils.forceDelete(versionEnvFolder);
        } catch (IOException e) {
            logger.warn("Failed to clear env", e);
        }
        // Only the parent is recreated; the env folder itself is left for
        // createEmptyPyEnvFromDescDir to create.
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
        PythonCodeEnvUtils.createEmptyPyEnvFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, rootDef.envSettings.overrideImportedEnvSettings ? rootDef.envSettings : null);

        PythonCodeEnvUtils.installPyEnvPackagesFromDescDir(authCtx, versionDescFolder, versionEnvFolder, logTailBuilder, log, rootDef.envSettings.overrideImportedEnvSettings ? rootDef.envSettings : null);

        CodeEnvModel.PythonEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(versionFolder, CodeEnvModel.PythonEnvDesc.class);
        if (desc.installCorePackages && updateSettings.updateResources) {
            boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, envName, versionDescFolder, versionEnvFolder, versionResourcesFolder, logTailBuilder, log, null);
            if (successfulRun) {
                CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, CodeEnvModel.EnvLang.PYTHON, versionFolder, logTailBuilder, log);
            }
        }
        CodeEnvImportUtils.markManagedReady(versionFolder);
    }

    /**
     * R counterpart of createPythonEnvInFolder; R has no core packages set and no resources init
     * script, so only the package list and, for conda, the conda spec are created empty.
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
     * R counterpart of recreatePythonEnvInFolder without a resources step and without a snapshot
     * refresh after the rebuild.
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
        // Imports without associating the new env to a plugin or business application.
        return startImportEnv(authCtx, owner, mode, envName, envLang, envToImportFolder, envFolderCleanup, updateSettings, null, false, null, false);
    }

    /**
     * Imports a folder as a new non-versioned env inside a future. The env is first laid out by
     * createEnv, then filled by importToNonVersionedEnv with the SPECIFIED mode; resources are
     * updated only when requested and the mode is not external conda. For a plugin association the
     * plugin's settings are switched to the new env in a write transaction. The cleanup folder is
     * deleted after both success and failure.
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
                File log = ApplicationConfigurator.getFile(getEnvLogsDir(spec.envLang, spec.envName), "createEnv.log");
                DKUFileUtils.mkdirsParent(log);

                CodeEnvModel.EnvCreationResult ret = new CodeEnvModel.EnvCreationResult(spec.envName);
                try {
                    createEnv(authCtx, spec, null, logTailBuilder, log, ret.messages);
                    File targetEnvRootDir = getEnvRootDir(envLang, envName);
                    File targetDescFolder = DKUFileUtils.getWithin(targetEnvRootDir, "desc");
                    // External conda envs never run the resources step, whatever
                    // updateSettings.updateResources says.
                    CodeEnvModel.AbstractEnvDesc desc = importToNonVersionedEnv(authCtx, spec.envLang, spec.envName, envToImportFolder, mode, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED, (mode != CodeEnvModel.CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) && updateSettings.updateResources, logTailBuilder);
                    if (StringUtils.isNotBlank(pluginId) && associateToPlugin) {
                        String oldEnvName = null;
                        // The plugin settings change is committed in its own write transaction as
                        // the logged-in user, before image builds start.
                        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                            PluginSettings settings = pluginsRegistryService.getSettings(pluginId);
                            oldEnvName = settings.codeEnvName;
                            settings.codeEnvName = envName;
                            pluginsRegistryService.setSettings(pluginId, settings);
                            t.commit("Changed code env on plugin " + pluginId);
                        }
                        // The CDE image is rebuilt only when the plugin pointed to another env
                        // before; reimporting under the name it already used skips the rebuild.
                        if (!StringUtils.equals(oldEnvName, envName)) {
                            cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, logTailBuilder, ret.messages);
                        }
                    }
                    buildEnvDockerImageAndWait(authCtx, targetDescFolder, desc, spec.envLang, logTailBuilder, log, spec.envName, null, ret.messages);
                    ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Imported " + envToImportFolder.getName() + " as code env " + spec.envName);
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                // Cleanup happens after the catch block, so the extracted folder is removed
                // whether or not the import succeeded.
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
        // Imports a folder as a new version of an existing env. env.json is read before the future
        // starts, so a problem reading it fails the call itself. Inside the future the version is
        // imported, its Jupyter kernel installed, and for Python the resources environment
        // variables added to the kernel; unlike other paths a Jupyter failure here is fatal. The
        // cleanup folder is deleted at the end either way.
        CodeEnvModel.AutomationNewEnvSpec spec = new CodeEnvModel.AutomationNewEnvSpec();
        spec.envLang = envLang;
        spec.deploymentMode = CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED;
        spec.envName = envName;
        spec.owner = owner;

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
                    // Root settings override the imported desc settings only when env.json sets
                    // overrideImportedEnvSettings; otherwise null is passed.
                    CodeEnvModel.EnvVersionRef versionRef = importNewCodeEnvVersion(authCtx, envLang, envName, envFolder, spec.deploymentMode, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED, rootDef.envSettings.overrideImportedEnvSettings ? rootDef.envSettings : null, updateSettings.updateResources, logTailBuilder);
                    logger.infoV("Imported version: %s", versionRef.envVersion);
                    AutomationNodeManagedEnvUtils.installJupyterSupportForVersionedEnv(authCtx, envLang, envName, versionRef.envVersion, logTailBuilder, log, true);
                    File envVersionDir = getEnvVersionDir(envLang, envName, versionRef.envVersion);
                    if (envLang == CodeEnvModel.EnvLang.PYTHON) {
                        // The kernel update for Python runs in a not-ready window of the new
                        // version folder.
                        CodeEnvImportUtils.markManagedNotReady(envVersionDir);
                        AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForVersionedEnv(envLang, envName, versionRef.envVersion, logTailBuilder, log, false);
                        CodeEnvImportUtils.markManagedReady(envVersionDir);
                    }
                    switch (envLang) {
                        case PYTHON:
                            // The version details returned in the result are read after Jupyter
                            // setup, so they reflect the folder's final state.
                            ret.version = getPythonVersionDetails(versionRef.envVersion, envVersionDir);
                            break;
                        case R:
                            ret.version = getRVersionDetails(versionRef.envVersion, envVersionDir);
                            break;
                    }
                    File descFolder = DKUFileUtils.getWithin(envVersionDir, "desc");
                    CodeEnvModel.AbstractEnvDesc desc = JSON.parseFile(DKUFileUtils.getWithin(descFolder, "desc.json"), envLang.getDescClazz());
                    buildEnvDockerImageAndWait(authCtx, descFolder, desc, envLang, logTailBuilder, log, envName, versionRef.envVersion, ret.messages);
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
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
    
    private static final String VERSION_ID_PREFIX = "v.";
    
    @Autowired private FutureService futureService;
    @Autowired private IJupyterService jupyterService;
    @Autowired private AutomationNodeCodeEnvsAccessService accessService;
    @Autowired private AvailablePythonInterpretersService availablePythonInterpretersService;
    @Autowired private IPluginsRegistryService pluginsRegistryService;
    @Autowired private PubSubService pubSubService;
    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private AutomationBundlesService automationBundlesService;
    @Autowired private CDEImageBuilderService cdeImageBuilderService;
    @Autowired private CodeStudioTemplatesService codeStudioTemplatesService;
    /**
     * The image build service; inside buildEnvDockerImages the loop variable with the same name
     * shadows this field.
     */
    @Autowired private CodeEnvImageBuildService imageBuilder;

    /**
     * Resolves path under the resources folder of the version or root and deletes it if present;
     * the given path is returned whether or not anything existed.
     */
    public String deleteResource(final CodeEnvModel.EnvLang envLang, final String envName, final String path, final String versionId) throws IOException, DKUSecurityException {
        
        File fileToDelete = PythonCodeEnvUtils.resolveSafely(new File(getResourcesPath(envLang, envName, versionId)), path);
        if(fileToDelete.exists()) {
            DKUFileUtils.forceDelete(fileToDelete);    
        }
        
        return path;
    }
    
    /**
     * Computes the destination path from the new name through validateAndGetRenamedResourcePath,
     * then reuses moveResource, so a rename behaves exactly like a move within the same folder.
     */
    public FSBrowsePath renameResource(final CodeEnvModel.EnvLang envLang, final String envName, String path, String newName, final String versionId) throws IOException, DKUSecurityException {
        String destPath = CodeEnvUtilsBase.validateAndGetRenamedResourcePath(path, newName);
        
        return  moveResource(envLang,  envName,  path,  destPath, versionId);
    }

    /**
     * Moves a resource within the resources folder of the version or root. Both paths go through
     * resolveSafely against that folder before the move. The result lists the folder that held the
     * source.
     */
    public FSBrowsePath moveResource(final CodeEnvModel.EnvLang envLang, final String envName, String sourcePath, String destPath, final String versionId) throws IOException, DKUSecurityException {
        String resourcesPath = getResourcesPath(envLang, envName, versionId);
    
        File resourcesFolder = new File(resourcesPath);
    
        File sourceFile = CodeEnvUtilsBase.resolveSafely(resourcesFolder, sourcePath);
        File destFile = CodeEnvUtilsBase.resolveSafely(resourcesFolder, destPath);
        try {
          // Files.move is called without REPLACE_EXISTING, so an existing destination raises
          // FileAlreadyExistsException; that catch must come before the IOException one, since
          // Java rejects a subclass catch placed after its superclass.
          Files.move(sourceFile.toPath(), destFile.toPath());
        } catch (FileAlreadyExistsException e) {
          throw new IOException("File name " + destPath + " already exists", e);
        } catch(IOException e) {
          throw new IOException("Error renaming file " + sourcePath, e);
        }
    
        // The result lists the folder that held the source, relative to the resources root; a
        // top-level source lists the resources root itself.
        java.nio.file.Path sourceParent = Paths.get(sourcePath).getParent();
        return FSBrowsePath.browse(resourcesPath, sourceParent == null ? "" : sourceParent.toString(), true);
    }
    
    /**
     * Returns the resources environment variables from desc/actual/resources_env.json of the
     * version or root. R envs and a missing file both yield an empty object rather than null.
     */
    public CodeEnvModel.CodeEnvResourcesEnvVariables getResourcesEnvVars(final CodeEnvModel.EnvLang envLang, final String envName, final String versionId) throws IOException {
        CodeEnvModel.CodeEnvResourcesEnvVariables resourcesEnvVariables = new CodeEnvModel.CodeEnvResourcesEnvVariables();
        if(envLang == CodeEnvModel.EnvLang.PYTHON) {
            File envDir;
            if (StringUtils.isNotBlank(versionId)) {
                envDir = getEnvVersionDir(envLang, envName, versionId);
            } else {
                envDir = getEnvRootDir(envLang, envName);
            }
                
            File resourcesEnvFile = ApplicationConfigurator.getFile(envDir, "desc", "actual", "resources_env.json");
            if (resourcesEnvFile.exists()) {
                resourcesEnvVariables = JSON.parseFile(resourcesEnvFile, CodeEnvModel.CodeEnvResourcesEnvVariables.class);
            }
        }
        return resourcesEnvVariables;
    }

    /**
     * Reads desc/actual/models_meta.json for a Python env and, when it exists, also publishes a
     * reflected event with the models' sizes, so this getter has a side effect on every successful
     * read. A blank env name or an R env returns an empty object.
     */
    public CodeEnvModel.CodeEnvResourcesModelsMeta getResourcesModelsMeta(final CodeEnvModel.EnvLang envLang, final String envName, final String versionId) throws IOException {
        CodeEnvModel.CodeEnvResourcesModelsMeta resourcesModelsMeta = new CodeEnvModel.CodeEnvResourcesModelsMeta();
        if(envLang == CodeEnvModel.EnvLang.PYTHON && StringUtils.isNotBlank(envName)) {
            File envDir;
            if (StringUtils.isNotBlank(versionId)) {
                envDir = getEnvVersionDir(envLang, envName, versionId);
            } else {
                envDir = getEnvRootDir(envLang, envName);
            }
            File resourcesModelsMetaFile = ApplicationConfigurator.getFile(envDir, "desc", "actual", "models_meta.json");
            if(resourcesModelsMetaFile.exists()) {
                resourcesModelsMeta = JSON.parseFile(resourcesModelsMetaFile, CodeEnvModel.CodeEnvResourcesModelsMeta.class);
                
                IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent("codeenv-list-resources-models", 
                        JSON.toJsonObject(resourcesModelsMeta.getResourcesModelsMetaSizes()));
                
                pubSubService.publish(new ReflectedEventEvent(event));
            }
        }
        
        return resourcesModelsMeta;
    }
    
    /**
     * Static so that getResourcesPath, itself static, can use it; the path rules live in the
     * access service.
     */
    public static File getEnvRootDir(CodeEnvModel.EnvLang envLang, String envName) {
        return AutomationNodeCodeEnvsAccessService.getEnvRootDir(envLang, envName);
    }
    
    /**
     * Parent folder of all version folders of a versioned env, acode-envs/<lang>/<name>/versions.
     */
    private File getEnvVersionsDir(CodeEnvModel.EnvLang envLang, String envName) {
        return ApplicationConfigurator.getFile(new String[] {"acode-envs", envLang.getFolderName(), envName, "versions"});
    }

    /**
     * Delegates to AutomationNodeManagedEnvUtils, which picks the root or a version desc based on
     * the optional version id.
     */
    @NullMarked
    public CodeEnvModel.AbstractEnvDesc getEnvDesc(String envName, CodeEnvModel.EnvLang envLang, Optional<String> envVersionIdOptional) throws IOException {
        return AutomationNodeManagedEnvUtils.getEnvDesc(envLang, envName, envVersionIdOptional);
    }  
    
    /**
     * Rejects a blank version with IllegalArgumentException, so callers that pass a missing
     * versionToUpdate or envVersion fail here instead of writing into the versions folder itself.
     * Example: "v.2" gives acode-envs/<lang>/<name>/versions/v.2, while "" throws.
     */
    private static File getEnvVersionDir(CodeEnvModel.EnvLang envLang, String envName, @NonNull String version ) {
        if(StringUtils.isBlank(version)) {
            throw new IllegalArgumentException("Version not specified");
        }
        return ApplicationConfigurator.getFile(new String[] {"acode-envs", envLang.getFolderName(), envName, "versions", version});
    }

    /**
     * Logs are kept outside the env folder, under acode-envs/logs/<lang>/<name>, which is why
     * doDeleteCodeEnv removes both folders separately.
     */
    public File getEnvLogsDir(CodeEnvModel.EnvLang envLang, String envName) {
        return ApplicationConfigurator.getFile(new String[] {"acode-envs", "logs", envLang.getFolderName(), envName});
    }
    
    
    /**
     * Takes the highest number among folders prefixed v. and adds one; a result of -1 from the
     * helper gives version 1. Example: a helper result of 4 gives 5, which formatVersionId turns
     * into v.5.
     */
    private long getNextAvailableImportVersion(CodeEnvModel.EnvLang envLang, String envName) {
        File versionsFolder = new File(getEnvRootDir(envLang, envName), "versions");
        long highest = DKUFileUtils.highestFileNumber(versionsFolder, "v.");
        if (highest == -1) {
            return 1L;
        } else {
            return highest + 1;
        }
    }


    /**
     * Example: 7 becomes "v.7", the folder name shape that getDSS15PySparkUpgradeEnvDir accepts.
     */
    static String formatVersionId(long versionNumber) {
        return "v." + versionNumber;
    }
    
    /**
     * Builds one Docker image per applicable builder and returns the names of those that built.
     * Each builder gets its own temporary build folder; Python envs first copy resources into it.
     * A failing builder adds a warning and the loop moves on, so a partial list can be returned.
     * An empty builder list returns an empty list without logging.
     */
    private List<String> buildEnvDockerImages (
            AuthCtx authCtx,
            File versionDescFolder,
            CodeEnvModel.AbstractEnvDesc desc,
            CodeEnvModel.EnvLang lang,
            DKUtils.SmartLogTailBuilder logTailBuilder,
            File log,
            String envName,
            String envVersion,
            InfoMessage.InfoMessages messages) throws IOException {
        List<String> built = Lists.newArrayList();
        
        List<ContainerExecImagesBuilder> imageBuilders = ContainerExecImagesBuilder.getBuilders(
                authCtx,
                desc,
                CodeEnvPackageSystems.getCodeEnvSettings(desc),
                getEnvSpecData(versionDescFolder, desc, lang), 
                envName, 
                envVersion, 
                messages);

        if (!imageBuilders.isEmpty()) {
            logger.infoV("Building Docker images for code environment %s", envName);
        }
        
        for (ContainerExecImagesBuilder imageBuilder : imageBuilders) {
            // try-with-resources closes the temporary build folder after each builder, whether the
            // build succeeded or failed.
            try (AutoDelete buildDir = DSSTempUtils.getTempFolder("docker-image", "codeenv-" + envName)) {
                switch(lang) {
                case PYTHON:
                    copyPythonResources((CodeEnvModel.PythonEnvDesc) desc, lang, envName, envVersion, imageBuilder, buildDir);
                    imageBuilder.prepareForPythonEnv(buildDir);
                    break;
                case R:
                    imageBuilder.prepareForREnv(buildDir);
                    break;
                default:
                        throw new UnsupportedOperationException("Unsupported lang " + lang);
                }
                           
                // Every builder is given the same Dockerfile.dump path next to the log file.
                File dockerfileDump = DKUFileUtils.getWithin(log.getParentFile(), "Dockerfile.dump");
                String image = imageBuilder.build(buildDir, logTailBuilder, log, dockerfileDump, messages);
                logger.info("Built Docker image " + image);
                built.add(image);
            } catch(Exception e) {
                logger.error("Building of Docker image for code env failed", e);
                messages.withWarning(CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_FAILED, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        
        return built;
    }
    
    /**
     * Copies the resources folder into the build folder only when the desc's image resources
     * option is COPY or COPY_THEN_INIT and the folder exists. resources_env.json is copied
     * whenever it exists, whatever the option. A blank envVersion selects the env root, the same
     * rule as getResourcesPath.
     */
    public void copyPythonResources(CodeEnvModel.PythonEnvDesc desc, CodeEnvModel.EnvLang lang, String envName, String envVersion, ContainerExecDockerFilePreparer imageBuilder, File buildDir) throws IOException {
        CodeEnvModel.PythonEnvDesc.DockerImageResourcesOptions dockerImageResourcesOption = desc.dockerImageResources;
        if(dockerImageResourcesOption == CodeEnvModel.PythonEnvDesc.DockerImageResourcesOptions.COPY || dockerImageResourcesOption == CodeEnvModel.PythonEnvDesc.DockerImageResourcesOptions.COPY_THEN_INIT) {
            // Copy the resources directory if there is one and the env is set up to copy the resources
            File resourcesDirectory = new File(getResourcesPath(lang, envName, envVersion));
            if(resourcesDirectory.exists()) {
                logger.info("Copying resources directory to build directory");
                DKUFileUtils.copyDirectory(resourcesDirectory, DKUFileUtils.getWithin(buildDir, imageBuilder.getResourcesDir()));
            }
        }

        File envDir;
        if (StringUtils.isNotBlank(envVersion)) {
            envDir = getEnvVersionDir(lang, envName, envVersion);
        } else {
            envDir = getEnvRootDir(lang, envName);
        }
        
        File resourcesEnvJsonFile = DKUFileUtils.getWithin(envDir, "desc", "actual", "resources_env.json");
        if (resourcesEnvJsonFile.exists()) {
            logger.info("Copying resources environment variables to build directory");
            FileUtils.copyFile(resourcesEnvJsonFile, DKUFileUtils.getWithin(buildDir, imageBuilder.getResourcesEnvJsonFile()));
        }
    }
    
    /**
     * Gathers the desc plus the conda spec, package list and resources init script from the spec
     * folder; a missing file leaves its field unset rather than failing.
     */
    public CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> getEnvSpecData (
            File versionDescFolder,
            CodeEnvModel.AbstractEnvDesc desc,
            CodeEnvModel.EnvLang lang) throws IOException {
        CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData = new CodeEnvModel.EnvSpecData<>();
        specData.desc = desc;
        File condaSpecFile = f(versionDescFolder, "spec", "environment.spec");
        if (condaSpecFile.isFile()) {
            specData.condaEnvSpec = DKUFileUtils.readFileToStringUTF8(condaSpecFile);
        }
        
        File packageFile = f(versionDescFolder, "spec", lang.getPackageFileName());
        if (packageFile.isFile()) {
            specData.packageList = DKUFileUtils.readFileToStringUTF8(packageFile);
        }

        File resourcesInitScriptFile = f(versionDescFolder, "spec", "resources_init.py");
        if (resourcesInitScriptFile.isFile()) {
            specData.resourcesInitScript = DKUFileUtils.readFileToStringUTF8(resourcesInitScriptFile);
        }
        
        return specData;
    }

    /**
     * Joins the chunks with "/" under parent; for example f(dir, "desc", "spec", "x") is
     * dir/desc/spec/x.
     */
    private File f(File parent, String... chunks) {
        return new File(parent, StringUtils.join(chunks, "/"));
    }
    
    /**
     * Lists all envs through the access service without kernel lookups.
     */
    public List<CodeEnvListItem> listCodeEnvs() throws IOException {
        return accessService.listCodeEnvs();
    }
    
    /**
     * Same listing, with kernel spec names added; a Jupyter failure marks every env with
     * unknownKernelSpecStatus instead of throwing.
     */
    public List<CodeEnvListItem> listCodeEnvsWithKernelSpecNames_NT() throws IOException {
        List<CodeEnvListItem> ret = accessService.listCodeEnvs();
        addKernelSpecNames(ret);
        return ret;
    }
    
    /**
     * Listing scoped to one project and bundle, as filtered by the access service.
     */
    public List<CodeEnvListItem> listCodeEnvs(String projectKey, String bundleId) throws IOException {
        return accessService.listCodeEnvs(projectKey, bundleId);
    }
    
    /**
     * Project and bundle scoped listing with kernel spec names added in the same way as the
     * unscoped one.
     */
    public List<CodeEnvListItem> listCodeEnvsWithKernelSpecNames_NT(String projectKey, String bundleId) throws IOException {
        List<CodeEnvListItem> ret = accessService.listCodeEnvs(projectKey, bundleId);
        addKernelSpecNames(ret);
        return ret;
    }
    
    /**
     * Groups the kernels in two maps: kernels with a bundle id are keyed by env name and then by
     * "projectKey.bundleId", the others by env name only. Versioned envs get the list of those
     * keys, not kernel names: a kernel for env "e", project "P", bundle "b1" adds "P.b1". Other
     * envs get the kernel name. A later kernel with the same key replaces an earlier one.
     */
    private void addKernelSpecNames(List<CodeEnvListItem> ret) {
        try {
            Map<String, KernelSpec> kernelSpecByEnvName = Maps.newHashMap();
            Map<String, Map<String, KernelSpec>> bundleKernelSpecByEnvName = Maps.newHashMap();
            
            for (KernelSpec kernelSpec : jupyterService.listKernelSpecs()) {
                if (StringUtils.isNotBlank(kernelSpec.envName)) {
                    if (StringUtils.isNotBlank(kernelSpec.bundleId)) {
                        if (!bundleKernelSpecByEnvName.containsKey(kernelSpec.envName)) {
                            bundleKernelSpecByEnvName.put(kernelSpec.envName, new HashMap<>());
                        }
                        bundleKernelSpecByEnvName.get(kernelSpec.envName).put(kernelSpec.projectKey + "." + kernelSpec.bundleId, kernelSpec);
                    } else {
                        kernelSpecByEnvName.put(kernelSpec.envName, kernelSpec);
                    }
                }
            }
            
            for (CodeEnvListItem env : ret) {
                if (env.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                    if (bundleKernelSpecByEnvName.containsKey(env.envName)) {
                        env.kernelSpecNames = Lists.newArrayList(bundleKernelSpecByEnvName.get(env.envName).keySet());
                    }
                } else if (kernelSpecByEnvName.containsKey(env.envName)) {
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
    
    /**
     * Compares a plugin env with the plugin's code-env folder: conda spec, package list, resources
     * init script and, for Python, the desc fields checked by isPluginPythonEnvDescUpToDate. Each
     * comparison is combined with &=, so one mismatch sets isUptodate to false for good. Envs that
     * are not PLUGIN_MANAGED, or whose plugin folder is absent, stay up to date.
     */
    public void checkPluginEnvUptodateWithDefinition(String pluginId, CodeEnvListItem env) throws IOException {
        env.isUptodate = true;
        File pluginEnvFolder = new File(new File(pluginsRegistryService.getActualPluginFolder(pluginId), "code-env"), env.envLang.getFolderName());
        if (env.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED && pluginEnvFolder.exists()) {
            
            File installedEnvFolder = getEnvRootDir(env.envLang, env.envName);
            File descFolder = DKUFileUtils.getWithin(installedEnvFolder, "desc");
            
            String pluginCondaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", "environment.spec"));
            String installedCondaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(descFolder, "spec", "environment.spec"));
            String pluginPackageList = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", env.envLang.getPackageFileName()));
            String installedPackageList =  DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(descFolder, "spec", env.envLang.getPackageFileName()));
            env.isUptodate &= StringUtils.equals(pluginCondaSpec, installedCondaSpec);
            env.isUptodate &= StringUtils.equals(pluginPackageList, installedPackageList);
            
            if (env.envLang == EnvLang.PYTHON) {
                PythonEnvDesc installedEnvDesc = JSON.parseFile(DKUFileUtils.getWithin(descFolder, "desc.json"), PythonEnvDesc.class);
                env.isUptodate &= CodeEnvUtilsBase.isPluginPythonEnvDescUpToDate(pluginEnvFolder, installedEnvDesc);
            }  
            
            String pluginResourcesInitScript = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", "resources_init.py"));
            String installedResourcesInitScript = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(descFolder, "spec", "resources_init.py"));
            env.isUptodate &= StringUtils.equals(pluginResourcesInitScript, installedResourcesInitScript);
        }
    }
    
    /**
     * Same comparison for business application envs, without the desc check. The outdated
     * container images warning is added to every env passed in, before the mode check, so it is
     * present even when the env is up to date.
     */
    public void checkBusinessAppEnvUptodateWithDefinition(String businessAppId, CodeEnvListItem env) throws IOException {
        env.isUptodate = true;
        env.withOutdatedContainerImagesWarning();
        File businessAppEnvFolder = DKUFileUtils.getWithin(BusinessAppsDAO.getInstalledBusinessAppFolder(businessAppId),
                        "code-env", env.envLang.getFolderName());
        if (env.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED && businessAppEnvFolder.exists()) {
            
            
            File installedEnvFolder = getEnvRootDir(env.envLang, env.envName);
            File descFolder = DKUFileUtils.getWithin(installedEnvFolder, "desc");
            
            String businessAppCondaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(businessAppEnvFolder, "spec", "environment.spec"));
            String installedCondaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(descFolder, "spec", "environment.spec"));
            String businessAppPackageList = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(businessAppEnvFolder, "spec", env.envLang.getPackageFileName()));
            String installedPackageList =  DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(descFolder, "spec", env.envLang.getPackageFileName()));
            env.isUptodate &= StringUtils.equals(businessAppCondaSpec, installedCondaSpec);
            env.isUptodate &= StringUtils.equals(businessAppPackageList, installedPackageList);
            
            String businessAppResourcesInitScript = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(businessAppEnvFolder, "spec", "resources_init.py"));
            String installedResourcesInitScript = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(descFolder, "spec", "resources_init.py"));
            env.isUptodate &= StringUtils.equals(businessAppResourcesInitScript, installedResourcesInitScript);
        }
    }

    /**
     * Keeps only version folders that contain desc/desc.json, logging the others, and sorts them
     * oldest-first by folder modification time rather than by name. Example: v.10 modified before
     * v.2 is listed first. Collections.sort is stable, so folders with equal times keep the order
     * listFiles gave them.
     */
    private Iterable<String> listValidVersions(EnvLang envLang, String envName) {
        File versionsDir = getEnvVersionsDir(envLang, envName);
        List<String> ret = new ArrayList<>();
        for (File versionDir : versionsDir.listFiles()) {
            String versionId = versionDir.getName();
            
            if (!new File(versionDir, "desc/desc.json").isFile()) {
                logger.warnV("Version folder %s not valid (no desc.json)", versionDir);
                continue;
            }
            
            ret.add(versionId);
        }
        
        Collections.sort(ret, new Comparator<String>() {
            @Override public int compare(String versionIdA, String versionIdB) {
                File fileA = new File(versionsDir, versionIdA);
                File fileB = new File(versionsDir, versionIdB);
                long modifiedA = fileA.lastModified();
                long modifiedB = fileB.lastModified();
                return modifiedA < modifiedB ? -1 : (modifiedA > modifiedB ? 1 : 0);
            }
        });
        return ret;
    }
    
    /**
     * Delegates to the access service; unlike getEnvRootDef the caller receives null when the
     * definition cannot be found.
     */
    public AutomationEnvRootDef getEnvRootDefOrNull(EnvLang envLang, String envName) throws IOException {
        return accessService.getEnvRootDefOrNull(envLang, envName);
    }
    
    /**
     * 
     * @param exportedEnvDir the folder of the code env itself, in the project export
     */
    public EnvVersionRef findMatchingEnvVersion(EnvLang envLang, String envName, File exportedEnvDir, EnvImportSpecificationMode specMode) throws IOException {
        // Returns the first version folder that CodeEnvVersionChecker finds up to date with the
        // exported env, or null when there is no root definition, no versions folder or no match.
        // Folders are visited in listFiles order, not in the time order of listValidVersions, and
        // the one found first wins. The mode assertion is checked only when the JVM runs with
        // assertions enabled.
        AutomationEnvRootDef rootDef = getEnvRootDefOrNull(envLang, envName);
        if (rootDef == null) {
            return null;
        }
        
        assert rootDef.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED;
        
        File versionsDir = getEnvVersionsDir(envLang, envName);
        if (!versionsDir.isDirectory()) {
            return null;
        }
        
        for (File versionDir : versionsDir.listFiles()) {
            String versionId = versionDir.getName();
            
            File versionFolder = getEnvVersionDir(envLang, envName, versionId);
            
            boolean matches = new CodeEnvVersionChecker().checkIfCodeEnvVersionIsUpToDate(envLang, versionFolder, exportedEnvDir, specMode);
            if (matches) {
                EnvVersionRef ret = new EnvVersionRef();
                ret.envName = envName;
                ret.envVersion = versionId;
                logger.info("Version " + versionId + " of " + envName + " matches reqs");
                return ret;
            }
        }
        
        logger.infoV("Found no proper version for env %s %s", envLang, envName);
        
        return null;
    }

    /**
     * Compares the env root with the exported env using the language's checker; the assertions
     * documenting the expected modes are active only when the JVM enables assertions.
     */
    public boolean checkIfNonVersionedCodeEnvMatches(EnvLang envLang, String envName, File exportedEnvDir, EnvImportSpecificationMode specMode) throws IOException {
        AutomationEnvRootDef rootDef = getEnvRootDefOrNull(envLang, envName);
        assert rootDef != null;
        assert rootDef.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_SINGLE ||
               rootDef.deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL;
        
        File envDir = getEnvRootDir(envLang, envName);
        switch (envLang) {
        case PYTHON:
            return new CodeEnvVersionChecker().checkIfPythonEnvVersionIsUpToDate(envDir, exportedEnvDir, specMode);
        case R:
            return new CodeEnvVersionChecker().checkIfREnvVersionIsUpToDate(envDir, exportedEnvDir, specMode);
        default:
            throw new Error("unreachable");
        }
    }
    
    /**
     * Treats the env root as the single version folder and creates the env there; a language other
     * than Python or R creates nothing and still returns the folder.
     */
    private File createNonVersionedEnv(
            AuthCtx authCtx, EnvLang envLang, String envName, AutomationNewEnvSpec spec, SmartLogTailBuilder logTailBuilder, File log, InfoMessages ret) throws Exception {
        File envFolder = getEnvRootDir(envLang, envName);

        switch (envLang) {
        case PYTHON:
            createPythonEnvInFolder(authCtx, envFolder, spec, logTailBuilder, log, ret);
            break;
        case R:
            createREnvInFolder(authCtx, envFolder, spec, logTailBuilder, log, ret);
            break;
        }
        
        return envFolder;
    }
    
    /**
     * 
     * @param exportedEnvDir the folder of the code env itself, in the project export
     */
    public AbstractEnvDesc importToNonVersionedEnv(
            AuthCtx authCtx, EnvLang envLang, String envName, File exportedEnvDir, CodeEnvDeploymentMode deploymentMode, EnvImportSpecificationMode specMode, 
            boolean updateResources,
            SmartLogTailBuilder logTailBuilder) throws Exception {
        
        // Imports an exported env into the root of an existing non-versioned env and returns the
        // desc the import produced. For Python, when updateResources is set and the desc installs
        // core packages, the resources init script runs in a not-ready window and the snapshot is
        // refreshed only after a successful run. R imports have no resources step, and no override
        // settings are passed in either branch.
        File envRootDir = getEnvRootDir(envLang, envName);
        
        AbstractEnvDesc envDesc = null;
        switch (envLang) {
            case PYTHON: {
                envDesc = CodeEnvImportUtils.importPythonEnvInFolder(authCtx, envRootDir, exportedEnvDir,
                        getEnvLogsDir(EnvLang.PYTHON, envName), deploymentMode, specMode, logTailBuilder, null);
                
                File descFolder = DKUFileUtils.getWithin(envRootDir, "desc");
                File resourcesFolder = DKUFileUtils.getWithin(envRootDir, "resources");
                File envFolder = DKUFileUtils.getWithin(envRootDir, "env");
                
                if (updateResources && ((PythonEnvDesc) envDesc).installCorePackages) {
                    CodeEnvImportUtils.markManagedNotReady(envRootDir);
                    File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "updatePythonEnvResources.log");
                    DKUFileUtils.mkdirsParent(log);
                    boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, envName,
                            descFolder, envFolder, resourcesFolder, logTailBuilder, log, null);
                    if (successfulRun) {
                        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, envLang, envRootDir, logTailBuilder, log);
                    }
                    CodeEnvImportUtils.markManagedReady(envRootDir);
                }
                break;
            }
            case R:
                envDesc = CodeEnvImportUtils.importREnvInFolder(authCtx, envRootDir, exportedEnvDir,
                        getEnvLogsDir(EnvLang.R, envName), deploymentMode, specMode, logTailBuilder, null);
                break;
        }
        return envDesc;
    }
    
    /**
     * Imports an exported env as a new version folder numbered after the highest existing one and
     * returns a reference to it. Override settings, when not null, are passed to the import. For
     * Python the resources init script may run afterwards under importPythonEnv.log, following the
     * same rules as the non-versioned import. For an unknown language nothing is imported, yet a
     * reference to the unused version number is still returned.
     */
    public EnvVersionRef importNewCodeEnvVersion(AuthCtx authCtx, EnvLang envLang, String envName, File exportedEnvDir, CodeEnvDeploymentMode deploymentMode, EnvImportSpecificationMode specMode, 
            @Nullable AbstractCodeEnvExtraSettings overrideDescDirSettings,
            boolean updateResources,
            SmartLogTailBuilder logTailBuilder) throws Exception {
        
        long newVersionId = getNextAvailableImportVersion(envLang, envName);
        File versionFolder = getEnvVersionDir(envLang, envName, formatVersionId(newVersionId));
        
        logger.infoV("Importing new version of env %s %s depl=%s ism=%s odds=%s", envLang, envName, deploymentMode, specMode, JSON.log(overrideDescDirSettings));
        
        switch (envLang) {
            case PYTHON: {
                CodeEnvImportUtils.importPythonEnvInFolder(authCtx, versionFolder, exportedEnvDir,
                        getEnvLogsDir(EnvLang.PYTHON, envName), deploymentMode, specMode, logTailBuilder, overrideDescDirSettings);
                // The folder is resolved again from its own name, which gives the same path as
                // versionFolder.
                File versionRootDir = getEnvVersionDir(envLang, envName, versionFolder.getName());
                File versionDescFolder = DKUFileUtils.getWithin(versionRootDir, "desc");
                File versionResourcesFolder = DKUFileUtils.getWithin(versionRootDir, "resources");
                File versionEnvFolder = DKUFileUtils.getWithin(versionRootDir, "env");
                AbstractEnvDesc versionDesc = JSON.parseFile(DKUFileUtils.getWithin(versionDescFolder, "desc.json"), envLang.getDescClazz());
                
                if (updateResources && ((PythonEnvDesc) versionDesc).installCorePackages) {
                    CodeEnvImportUtils.markManagedNotReady(versionRootDir);
                    File log = ApplicationConfigurator.getFile(getEnvLogsDir(EnvLang.PYTHON, envName), "importPythonEnv.log");
                    DKUFileUtils.mkdirsParent(log);
                    boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, envName,
                            versionDescFolder, versionEnvFolder, versionResourcesFolder, logTailBuilder, log, null);
                    if (successfulRun) {
                        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, envLang, versionRootDir, logTailBuilder, log);
                    }
                    CodeEnvImportUtils.markManagedReady(versionRootDir);
                }
                break;
            }
            case R: {
                CodeEnvImportUtils.importREnvInFolder(authCtx, versionFolder, exportedEnvDir,
                        getEnvLogsDir(EnvLang.R, envName), deploymentMode, specMode, logTailBuilder, overrideDescDirSettings);
                break;
            }
        }
        
        EnvVersionRef ret = new EnvVersionRef();
        ret.envName = envName;
        ret.envVersion = versionFolder.getName();
        logger.info("Imported version " + versionFolder.getName() + " of " + envName);
        return ret;
    }
}
