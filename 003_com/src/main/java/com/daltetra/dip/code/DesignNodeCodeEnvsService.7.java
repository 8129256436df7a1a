package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.containers.images.ContainerExecImagesBuilder;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.cde.ICDEImageBuilderService;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.imagerebuild.CodeEnvImageBuildService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DesignNodeCodeEnvsService {

    @Autowired
    private FutureService futureService;
    @Autowired
    private DesignNodeCodeEnvsAccessService accessService;

    @Autowired
    private AvailablePythonInterpretersService availablePythonInterpretersService;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ICDEImageBuilderService cdeImageBuilderService;
    @Autowired
    private CodeEnvImageBuildService imageBuilder;

    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");

    public CodeEnvModel.AbstractDesignUIEnv<?> getDesignUIEnv(AuthCtx authCtx, CodeEnvModel.EnvLang el, String envName) throws IOException, DKUSecurityException {
        CodeEnvModel.AbstractDesignUIEnv<?> designEnv = getEnvForUI(el, envName, true);

        // Both privilege flags are computed inside one read transaction.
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
        CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();
        try {
            File log = new File(getEnvLogsDir(language, envName), "updateEnvAccordingToSpec.log");
            DKUFileUtils.mkdirsParent(log);

            CodeEnvModel.AbstractEnvDesc desc = getEnvDesc(language, envName);

            // The cast to PythonEnvDesc is reached only after the PYTHON check succeeds, because
            // && short-circuits. The same guard protects the cast at line 143.
            if (language == CodeEnvModel.EnvLang.PYTHON
                    && desc.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.DSS_INTERNAL
                    && ((CodeEnvModel.PythonEnvDesc) desc).useReferenceSpec()) {
                DSSInternalCodeEnvsService.DSSInternalCodeEnv dssInternalCodeEnv = DSSInternalCodeEnvsService.DSSInternalCodeEnv.fromName(envName);
                CodeEnvModel.PythonEnvDesc envDesc = (CodeEnvModel.PythonEnvDesc) desc;

                // update DSS-internal envs to a new python interpreter if needed
                if (!dssInternalCodeEnv.isCompatibleWithInterpreter(envDesc.pythonInterpreter)) {
                    List<StandardPythonInterpreter> availablePythonInterpreters = availablePythonInterpretersService.getAvailablePythonInterpreters();

                    Optional<StandardPythonInterpreter> newInterpreter = DSSInternalCodeEnvsService.getPreferredInstalledInterpreterOrNull(
                        dssInternalCodeEnv.codeEnvType, dssInternalCodeEnv.version, availablePythonInterpreters
                    );

                    // If no supported interpreter is installed, the supported list goes to the
                    // tail log and the exception is thrown. The outer catch turns it into a fatal
                    // message, so this method reports the failure instead of throwing it.
                    if (newInterpreter.isEmpty()) {
                        List<StandardPythonInterpreter> supportedInterpreters = DSSInternalCodeEnvsService.getSupportedInterpreters(dssInternalCodeEnv.codeEnvType, dssInternalCodeEnv.version);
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
                    // The interpreter is rewritten in desc.json, and forceRebuildEnv is then set
                    // on the caller's settings object. This must happen before the check at line
                    // 128, so the env is recreated for the new interpreter rather than patched in
                    // place.
                    updateDescWithNewInterpreter(authCtx, envName, newInterpreter.get());
                    tailBuilder.appendLine("Interpreter updated successfully. Forcing rebuild.");
                    logger.info("Interpreter updated successfully. Forcing rebuild.");
                    updateSettings.forceRebuildEnv = true;
                }
                // The spec is refreshed from internal resources, and then all packages are
                // upgraded and resources are re-initialised. Setting updateResources here is what
                // enables the resources init step at line 143, but only if installCorePackages is
                // set.
                updateSpecFromInternalResources(authCtx, dssInternalCodeEnv, tailBuilder, log);
                updateSettings.upgradeAllPackages = true; // update all packages
                updateSettings.updateResources = true; // run resources_init.py
            }

            if (updateSettings.forceRebuildEnv) {
                recreateEnvAccordingToSpec(authCtx, language, envName, tailBuilder, log);
            }

            // This overload returns the spec data whose resourcesInitScript is run at line 149.
            CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData = updateEnvAccordingToSpec(authCtx, language, envName, updateSettings, tailBuilder, log);

            // A Jupyter install failure only adds a warning, and the update continues.
            if (!skipJupyterInstall) {
                try {
                    installJupyterSupportForEnv(authCtx, language, envName, tailBuilder, log, true);
                } catch (Exception e) {
                    logger.error("Jupyter support installation failed", e);
                    ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, "Cannot install jupyter support");
                }
            }

            if (language == CodeEnvModel.EnvLang.PYTHON &&
                    ((CodeEnvModel.PythonEnvDesc) desc).installCorePackages &&
                    updateSettings.updateResources) {
                File descFolder = ApplicationConfigurator.getFile("code-envs", "desc", language.getFolderName(), envName);
                File envFolder = ApplicationConfigurator.getFile("code-envs", language.getFolderName(), envName);
                File resourcesFolder = new File(getResourcesPath(language, envName));
                boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, specData.resourcesInitScript, envName, descFolder, envFolder, resourcesFolder, tailBuilder, log, ret.messages);
                // The env snapshot is refreshed only when the init script actually ran without
                // error.
                if (successfulRun) {
                    updateEnvSnapshotFromActualData(authCtx, language, envName, "After resources init script", tailBuilder, log);
                }
            }

            if (!skipJupyterInstall) {
                addResourcesEnvVariablesToJupyterKernel(language, envName, tailBuilder, log, false);
            }

            if (!skipContainerImagesBuild) {
                buildEnvDockerImageAndWait(authCtx, desc, language, envName, tailBuilder, log, ret.messages, true);
                // The plugin's CDE image is rebuilt only when image builds are not skipped and a
                // non-blank plugin id was given.
                if (StringUtils.isNotBlank(pluginId)) {
                    cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, tailBuilder, ret.messages);
                }
            }

            ret.messages.withSuccess(CodeEnvCodes.INFO_CODEENV_UPDATE_SUCCESS, "Code env '" + language + "/" + envName + "' built with success");
        } catch (Exception e) {
            logger.error("Env update failed", e);
            ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }

        // Messages are summarized on both the success and the failure path.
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
        // The builders are computed only to learn whether any image would be built. An empty list
        // means there is nothing to start or wait for.
        List<ContainerExecImagesBuilder> imageBuilders = ContainerExecImagesBuilder.getBuilders(
                authCtx, desc, CodeEnvPackageSystems.getCodeEnvSettings(desc), getEnvSpecData(language, envName), envName, null, messages);

        if (imageBuilders.isEmpty()) {
            // Don't run if no builder will actually be used
            return;
        }

        // The callback ignores the arguments the build service passes in and uses the ones
        // captured from this call. A build exception is recorded as fatal on the caller's messages
        // instead of propagating.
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

        // This blocks until the build finishes. The final response or its result can be null, so
        // nothing is merged in that case.
        futureResponse = futureService.waitForFinalResponse(futureResponse);
        if (futureResponse != null && futureResponse.result != null) {
            messages.mergeFrom(futureResponse.result.messages);
        }
    }

    private void updateDescWithNewInterpreter(AuthCtx authCtx, String envName, StandardPythonInterpreter newPythonInterpreter) throws IOException {
        RelFile descFile = new RelFile(CodeEnvModel.EnvLang.PYTHON.getFolderName(), envName, "desc.json");

        // The spec text is read inside the same transaction, before desc.json is rewritten.
        try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
            CodeEnvModel.PythonEnvDesc desc = t.readObjectUnsafe(descFile, CodeEnvModel.PythonEnvDesc.class);
            // A history entry is added only when the interpreter really changes. It records the
            // old interpreter, the current package spec text and a timestamp. The desc is written
            // either way, and everything commits in one transaction.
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

            // The mode is checked before any write, so other deployment modes throw and the
            // transaction closes without a commit.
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
                // The null check must come before ordinal() to avoid a NullPointerException. The
                // comparison depends on enum declaration order: PANDAS22 and any set declared
                // after it are left unchanged. AUTO and DEFAULT are excluded by the outer check,
                // wherever they are declared.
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
        CodeEnvModel.CodeEnvUpdateSettings updateSettings = new CodeEnvModel.CodeEnvUpdateSettings();
        updateSettings.forceRebuildEnv = true;
        // A null pluginId skips the plugin image step. The two false flags mean container images
        // and Jupyter support are both built.
        CodeEnvModel.EnvUpdateResult result = updateEnvAccordingToSpec(
            authCtx, CodeEnvModel.EnvLang.PYTHON, envName, updateSettings, null, tailBuilder, false, false
        );
        // Only fatal messages are rethrown, so warnings such as a Jupyter install failure do not
        // stop the upgrade.
        if (result.messages.anyFatal()) {
            throw result.messages.firstFatal().asCodedException();
        }
    }

    public FutureResponse<CodeEnvModel.EnvUpdateResult> startRecreateEnvAccordingToSpec(final AuthCtx authCtx, final CodeEnvModel.EnvLang language, final String envName) throws Exception {
        // Existence is checked synchronously, so a missing env fails the caller at once instead of
        // failing inside the future.
        accessService.checkEnvExists(language, envName);
        // The same builder feeds both the recreate step and getLog, so progress can be read while
        // the future runs.
        final DKUtils.SmartLogTailBuilder tailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<CodeEnvModel.EnvUpdateResult>(authCtx) {
            @Override
            protected CodeEnvModel.EnvUpdateResult compute() {
                CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();
                try {
                    // Recreation writes to the same log file name as the update path.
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
                return FuturePayload.newSimple("recreate_python_env", "Recreating " + language + " environment: " + envName);
            }

            @Override
            public SmartLogTail getLog() {
                return tailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>() {});
    }

    /**
     * Starts building the image through the image build service, using internalStartRebuildImage
     * as the build action.
     */
    public FutureResponse<CodeEnvModel.EnvImageRebuildResult> automaticStartBuildImage(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, String envVersion, boolean waitForCompletion) throws Exception {
        return imageBuilder.automaticStartBuildImage(authCtx, envLang, envName, envVersion, waitForCompletion, this::internalStartRebuildImage);
    }

    public FutureResponse<CodeEnvModel.EnvImageRebuildResult> startRebuildImage(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, DKUtils.SmartLogTailBuilder tailBuilder) throws Exception {
        return imageBuilder.startRebuildImage(authCtx, envLang, envName, tailBuilder, this::internalStartRebuildImage);
    }

    private CodeEnvModel.EnvImageRebuildResult internalStartRebuildImage(final AuthCtx authCtx, final CodeEnvModel.EnvLang language, final String envName, final String envVersion, DKUtils.SmartLogTailBuilder tailBuilder) throws Exception {
        // This check is outside the try, so a missing env throws to the caller instead of becoming
        // a fatal message in the result.
        accessService.checkEnvExists(language, envName);
        CodeEnvModel.EnvImageRebuildResult ret = new CodeEnvModel.EnvImageRebuildResult();
        try {
            ret.logFileName = "rebuildImage.log";
            File log = new File(getEnvLogsDir(language, envName), ret.logFileName);
            DKUFileUtils.mkdirsParent(log);
            // The previous rebuild log is removed so each rebuild starts with a fresh log.
            if (log.exists()) {
                log.delete();
            }

            CodeEnvModel.AbstractEnvDesc desc = getEnvDesc(language, envName);
            // Non-managed, external and automation modes throw coded exceptions, and the catch
            // below turns them into fatal messages. Only managed, internal and design modes build
            // images, and here they pass failIsError as false.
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

                // Some builds may not write a log file, so the link is dropped rather than
                // pointing at nothing.
                if (!log.exists()) {
                    // don't make link to non-existing log file
                    ret.logFileName = null;
                }

                break;

            // Any deployment mode not listed above ends up here as an internal error.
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
     * The caller chooses D. Generics are erased, so a D that does not match envLang's desc class
     * only fails where the result is used.
     */
    public <D extends CodeEnvModel.AbstractEnvDesc> CodeEnvModel.EnvSpecData<D> getEnvSpecData(CodeEnvModel.EnvLang envLang, String envName) throws IOException {
        CodeEnvModel.EnvSpecData<D> ret = new CodeEnvModel.EnvSpecData<>();
        // The spec files are read only for managed and internal modes. For all other modes,
        // condaEnvSpec, packageList and resourcesInitScript stay unset.
        try (Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            ret.desc = t.readObjectUnsafe(new RelFile(envLang.getFolderName(), envName, "desc.json"), envLang.getDescClazz());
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

}
