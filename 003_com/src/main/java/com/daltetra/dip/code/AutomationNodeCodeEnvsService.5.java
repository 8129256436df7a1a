package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.containers.images.ContainerExecImagesBuilder;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.imagerebuild.CodeEnvImageBuildService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Operations on Python/R code environments
 */
@Service
public class AutomationNodeCodeEnvsService {
    @Autowired
    private FutureService futureService;
    @Autowired
    private AutomationNodeCodeEnvsAccessService accessService;
    @Autowired
    private AvailablePythonInterpretersService availablePythonInterpretersService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private CDEImageBuilderService cdeImageBuilderService;
    @Autowired
    private CodeStudioTemplatesService codeStudioTemplatesService;
    @Autowired
    private CodeEnvImageBuildService imageBuilder;

    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");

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

        // Design-node modes are never expected on this node. An Error is not caught by catch
        // (Exception) handlers.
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
            // Unversioned modes read details directly from the env root dir, with a null version
            // id.
            upe.noVersion = getPythonVersionDetails(null, envDir);
            break;

        case AUTOMATION_VERSIONED:
            // Only valid versions are listed. Each one also carries the bundle links that point at
            // it.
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

        // Only unversioned modes fill noVersion, so externalCondaEnvName stays null for versioned
        // and single envs.
        if (upe.noVersion != null && upe.noVersion.desc != null) {
            upe.externalCondaEnvName = upe.noVersion.desc.externalCondaEnvName;
        }

        if(withKernelSpec){
            addKernelSpecNameIfExists(envName, upe);
        }

        return upe;
    }

    public CodeEnvModel.AutomationEnvRootDef getEnvRootDef(CodeEnvModel.EnvLang envLang, String envName) throws Exception {
        return accessService.getEnvRootDef(envLang, envName);
    }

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

        // Design-node modes are never expected on this node. An Error is not caught by catch
        // (Exception) handlers.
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
            // Unversioned modes read details directly from the env root dir, with a null version
            // id.
            upe.noVersion = getRVersionDetails(null, envDir);
            break;

        case AUTOMATION_VERSIONED:
            // Only valid versions are listed. Each one also carries the bundle links that point at
            // it.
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

        // Only unversioned modes fill noVersion, so externalCondaEnvName stays null for versioned
        // and single envs.
        if (upe.noVersion != null && upe.noVersion.desc != null) {
            upe.externalCondaEnvName = upe.noVersion.desc.externalCondaEnvName;
        }

        if(withKernelSpec){
            addKernelSpecNameIfExists(envName, upe);
        }

        return upe;
    }

    public CodeEnvModel.PythonEnvActualData computePyEnvActualData(AuthCtx authCtx, String envName, DKUtils.SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        return PythonCodeEnvUtils.computePyEnvActualData(authCtx, new File(getEnvRootDir(CodeEnvModel.EnvLang.PYTHON, envName), "env"), logTailBuilder, log);
    }

    public CodeEnvModel.REnvActualData computeREnvActualData(AuthCtx authCtx, String envName, DKUtils.SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        return RCodeEnvUtils.computeREnvActualData(authCtx, new File(getEnvRootDir(CodeEnvModel.EnvLang.R, envName), "env"), logTailBuilder, log);
    }

    /** Start asynchronous update of an environment according to its spec */
    public FutureResponse<CodeEnvModel.EnvUpdateResult> startUpdateEnvAccordingToSpec(final AuthCtx authCtx, final CodeEnvModel.EnvLang language, final String envName, final CodeEnvModel.CodeEnvUpdateSettings updateSettings) throws Exception {
        // Convenience overload: no plugin image rebuild and no linked code studio template
        // rebuild.
        return startUpdateEnvAccordingToSpec(authCtx, language, envName, updateSettings, null, false);
    }

    public FutureResponse<CodeEnvModel.EnvUpdateResult> startUpdateEnvAccordingToSpec(final AuthCtx authCtx, final CodeEnvModel.EnvLang language, final String envName, final CodeEnvModel.CodeEnvUpdateSettings updateSettings,
                                                                                      final String pluginId, boolean rebuildCodeStudioTemplate) throws Exception {
        // Existence is checked synchronously, so a missing env fails the call before any future is
        // started.
        accessService.checkEnvExists(language, envName);

        // The same tail builder is written by the worker thread and read through getLog, which is
        // how progress becomes visible while the future runs.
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

    private CodeEnvModel.EnvUpdateResult updateEnvAccordingToSpecFull(AuthCtx authCtx, CodeEnvModel.EnvLang language, String envName, CodeEnvModel.CodeEnvUpdateSettings updateSettings,
                                                                      @Nullable String pluginId, boolean rebuildCodeStudioTemplate,
                                                                      DKUtils.SmartLogTailBuilder tailBuilder, File log) throws Exception {
        CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();
        try {
            DKUFileUtils.mkdirsParent(log);

            CodeEnvModel.AutomationEnvRootDef rootDef = getEnvRootDef(language, envName);
            // Only Python DSS_INTERNAL envs that use the reference spec are realigned here. Such
            // an env is moved to a supported interpreter if needed, and its spec is refreshed from
            // internal resources before the regular update runs.
            if (language == CodeEnvModel.EnvLang.PYTHON && rootDef.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.DSS_INTERNAL) {
                CodeEnvModel.PythonEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(getEnvRootDir(language, envName), CodeEnvModel.PythonEnvDesc.class);
                if (desc.useReferenceSpec()) {
                    var dssInternalCodeEnv = DSSInternalCodeEnvsService.DSSInternalCodeEnv.fromName(envName);

                    if (!dssInternalCodeEnv.isCompatibleWithInterpreter(desc.pythonInterpreter)) {
                        var availablePythonInterpreters = availablePythonInterpretersService.getAvailablePythonInterpreters();
                        var newInterpreter = DSSInternalCodeEnvsService.getPreferredInstalledInterpreterOrNull(dssInternalCodeEnv.codeEnvType, dssInternalCodeEnv.version, availablePythonInterpreters);
                        // With no supported interpreter installed, the message goes to the log
                        // tail first and then throws. The outer catch turns the exception into a
                        // fatal message, so the update stops before any rebuild.
                        if (newInterpreter.isEmpty()) {
                            List<StandardPythonInterpreter> supportedInterpreters = DSSInternalCodeEnvsService.getSupportedInterpreters(dssInternalCodeEnv.codeEnvType);
                            // The supported interpreters are listed comma-separated in the
                            // message.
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
                            // The caller's settings object is mutated. A changed interpreter
                            // requires a full rebuild, since the existing env folder was built
                            // with the old one.
                            updateSettings.forceRebuildEnv = true;
                        }
                    }
                    updateSpecFromInternalResources(authCtx, dssInternalCodeEnv, tailBuilder, log);
                    // These flags are forced on for internal envs whatever the caller asked for,
                    // so the refreshed spec and resources are always applied.
                    updateSettings.upgradeAllPackages = true;
                    updateSettings.updateResources = true;
                }
            }

            // Recreation does not replace the regular update. The spec update below still runs on
            // the freshly recreated env.
            if (updateSettings.forceRebuildEnv) {
                recreateEnvAccordingToSpec(authCtx, language, envName, updateSettings, tailBuilder, log);
            }

            Pair<File, String> envDetails = updateEnvAccordingToSpec(authCtx, language, envName, updateSettings, tailBuilder);
            File envRootDir = envDetails.first;
            File descFolder = DKUFileUtils.getWithin(envRootDir, "desc");
            File resourcesFolder = DKUFileUtils.getWithin(envRootDir, "resources");
            File envFolder = DKUFileUtils.getWithin(envRootDir, "env");
            CodeEnvModel.AbstractEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, language.getDescClazz());

            if (language == CodeEnvModel.EnvLang.PYTHON) {
                // The env is flagged not ready while resources are initialised. If the init script
                // or snapshot update throws, markManagedReady is never reached and the flag stays
                // set.
                CodeEnvImportUtils.markManagedNotReady(envRootDir);

                if (((CodeEnvModel.PythonEnvDesc) desc).installCorePackages && updateSettings.updateResources) {
                    boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, envName, descFolder, envFolder, resourcesFolder, tailBuilder, log, ret.messages);
                    if (successfulRun) {
                        // The folder snapshot is refreshed only when the init script actually ran
                        // successfully, so a skipped or failed run leaves the previous snapshot.
                        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, language, envRootDir, tailBuilder, log);
                    }
                }
                CodeEnvImportUtils.markManagedReady(envRootDir);
            }

            // The second element of the update result is the env version. It is passed on so that
            // images are built for that specific version.
            buildEnvDockerImageAndWait(authCtx, descFolder, desc, language, tailBuilder, log, envName, envDetails.second, ret.messages);

            // Plugin-linked image rebuilds happen only when a plugin id is given.
            if (StringUtils.isNotBlank(pluginId)) {
                cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, tailBuilder, ret.messages);
            }

            try {
                // A non-blank versionToUpdate selects the versioned Jupyter setup for that
                // version. Otherwise the env is treated as unversioned.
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

            ret.messages.withSuccess(CodeEnvCodes.INFO_CODEENV_UPDATE_SUCCESS, "Code env '" + language + "/" + envName + "' built with success");
        } catch (Exception e) {
            logger.error("Env update failed", e);
            ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        // This runs even when the update failed, and it sits outside the try. An exception here
        // propagates out of the future instead of becoming a message.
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
        List<ContainerExecImagesBuilder> imageBuilders = ContainerExecImagesBuilder.getBuilders(authCtx, desc, CodeEnvPackageSystems.getCodeEnvSettings(desc), getEnvSpecData(descFolder, desc, language), envName, envVersion, messages);
        // No applicable image builder means no rebuild future is started at all.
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
                    imageBuildResult.imagesBuilt = buildEnvDockerImages(authCtx, descFolder, desc, language, tailBuilder, log, envName, envVersion, messages);
                } catch (Exception e) {
                    logger.error("Env image build failed during update", e);
                    messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }

                return imageBuildResult;
            }
        );
        // Blocks until the rebuild future finishes. Its messages are merged only if a final result
        // came back.
        futureResponse = futureService.waitForFinalResponse(futureResponse);
        if (futureResponse != null && futureResponse.result != null) {
            messages.mergeFrom(futureResponse.result.messages);
        }
    }

    public CodeEnvModel.AutomationUIEnv<?> getAutomationUIEnv(AuthCtx authCtx, CodeEnvModel.EnvLang el, String envName) throws Exception {
        CodeEnvModel.AutomationUIEnv<?> automationEnv = getEnvForUI(el, envName, true);
        // Both privilege checks run inside one read transaction.
        try (Transaction t = transactionService.beginRead()){
            automationEnv.canManageUsersCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, Privileges.CodeEnvLevelPrivilegeType.MANAGE_USERS);
            automationEnv.canUpdateCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, Privileges.CodeEnvLevelPrivilegeType.UPDATE);
        }
        return automationEnv;
    }

    private void updateDesc(CodeEnvModel.EnvLang language, String envName, CodeEnvModel.PythonEnvDesc envDesc) throws IOException {
        AutomationNodeManagedEnvUtils.writeEnvDesc(getEnvRootDir(language, envName), envDesc);
    }

    /**
     * Rewrites the env's desc in place, using the current Python package list from desc/spec. The
     * target dir depends on the deployment mode.
     */
    public void prepareDescForDSS15PySparkUpgrade(AuthCtx authCtx, String envName, @Nullable String envVersion, StandardPythonInterpreter newPythonInterpreter) throws Exception {
        File envVersionDir = getDSS15PySparkUpgradeEnvDir(envName, envVersion);
        CodeEnvModel.PythonEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(envVersionDir, CodeEnvModel.PythonEnvDesc.class);
        File packageFile = DKUFileUtils.getWithin(envVersionDir, "desc", "spec", CodeEnvModel.EnvLang.PYTHON.getPackageFileName());
        preparePythonDescForDSS15PySparkUpgrade(desc, newPythonInterpreter, DKUFileUtils.readFileToStringUTF8(packageFile));
        AutomationNodeManagedEnvUtils.writeEnvDesc(envVersionDir, desc);
    }

    private File getDSS15PySparkUpgradeEnvDir(String envName, @Nullable String envVersion) throws Exception {
        var rootDef = getEnvRootDef(CodeEnvModel.EnvLang.PYTHON, envName);
        return switch (rootDef.deploymentMode) {
            case AUTOMATION_VERSIONED -> {
                // The version must look like "v.3", i.e. "v." followed by digits. Values such as
                // "3" or "v3" are rejected.
                if (envVersion != null && envVersion.matches("v\\.\\d+")) {
                    yield getEnvVersionDir(CodeEnvModel.EnvLang.PYTHON, envName, envVersion);
                }
                throw new IllegalArgumentException("A valid version is required for AUTOMATION_VERSIONED code environment '" + envName + "'");
            }
            case AUTOMATION_SINGLE -> {
                // Any non-null version is rejected, including an empty string.
                if (envVersion != null) {
                    throw new IllegalArgumentException("AUTOMATION_SINGLE code environment '" + envName + "' cannot have a version");
                }
                yield getEnvRootDir(CodeEnvModel.EnvLang.PYTHON, envName);
            }
            // All other deployment modes are refused, since only these two keep a desc that can be
            // rewritten this way.
            default ->
                    throw new IllegalArgumentException("Code environment '" + envName + "' is not AUTOMATION_SINGLE or AUTOMATION_VERSIONED");
        };
    }

}
