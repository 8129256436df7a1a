package com.daltetra.dip.code;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.ContainerConfBearingDesc;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignNewREnvSpec;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.CodeEnvChangedEvent;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.ApplicationConfigurator.getFile;
import static com.daltetra.dip.utils.DKUFileUtils.forceDelete;
import static com.daltetra.dip.utils.DKUFileUtils.getWithin;
import static com.daltetra.dip.utils.DKUFileUtils.mkdirs;
import static com.daltetra.dip.utils.DKUFileUtils.mkdirsParent;

@Service
public class DesignNodeCodeEnvsService {
    @Autowired private FutureService futureService;
    @Autowired private DesignNodeCodeEnvsAccessService accessService;
    @Autowired private IPubSubService pubSubService;
    /**
     * Per-env creation logs live under this root as lang folder / env name / log file.
     */
    private final File logsRootDir = getFile("code-envs", "logs");

    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");


    private void createPythonEnv(final AuthCtx authCtx, final DesignNewPythonEnvSpec spec, SmartLogTailBuilder tailBuilder, File log, EnvCreationResult ret) throws Exception {
        // Only the parent folder is created here; the env folder itself is not created on this
        // line.
        File targetEnvDir = getFile("code-envs", EnvLang.PYTHON.getFolderName(), spec.envName);
        mkdirsParent(targetEnvDir);
        mkdirsParent(log);

        // Non-managed modes only record a desc.json and an empty env folder. No packages, Jupyter
        // support or container config are set up, and no log is written.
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
            // Creates the env folder so a non-managed env still has a directory on disk.
            mkdirs(actualEnvFolder(EnvLang.PYTHON, spec.envName));
            return;
        }

        // The desc is committed before the link attempt. If the named conda env cannot be linked,
        // the env still exists and the result carries only a warning.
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
                CondaEnvUtils.linkToCondaEnv(spec.externalCondaEnvName, actualEnvFolder(EnvLang.PYTHON, spec.envName));
            } catch ( IOException e) {
                logger.warn("Cannot link to conda", e);
                ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_CONDA_ENV_NOT_FOUND, "Cannot find environment '" + spec.externalCondaEnvName +  "'.");
            }
            return;
        }

        PythonCodeEnvUtils.createEmptyPyEnv(authCtx, spec, targetEnvDir, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(spec));

        // The JSON round trip copies the spec's matching fields into a fresh PythonEnvDesc, so
        // later edits to it do not touch the spec.
        PythonEnvDesc initialDesc = JSON.parse(JSON.json(spec), PythonEnvDesc.class);
        initialDesc.usableByAll = true;
        // The creation tag is built from no previous tag, and the version tag starts as that same
        // tag.
        initialDesc.creationTag = VersionTag.increment(null, authCtx.getIdentifier());
        initialDesc.versionTag = initialDesc.creationTag;
        writeInitialEnvSnapshot(authCtx, EnvLang.PYTHON, spec.envName, initialDesc, "Initial creation of env " + spec.envName, tailBuilder, log);

        CodeEnvUpdateSettings initialUpdateSettings = new CodeEnvUpdateSettings();
        initialUpdateSettings.upgradeAllPackages = true;
        // Package installation failure is only a warning, so the env still counts as created. If
        // the update throws, the snapshot refresh is skipped and the desc keeps the initial spec.
        try {
            updateEnvAccordingToSpec(authCtx, EnvLang.PYTHON, spec.envName, initialUpdateSettings, tailBuilder, log);
            updateEnvSnapshotFromActualData(authCtx, EnvLang.PYTHON, spec.envName, "Installed initial package set into env " + spec.envName, tailBuilder, log);
        } catch (Exception e) {
            logger.error("Initial code env packages installation failed", e);
            ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, "Initial code env packages installation failed");
        }
        // Jupyter failure is handled apart from the package step, so either may fail without
        // stopping the other.
        try {
            installJupyterSupportForEnv(authCtx, EnvLang.PYTHON, spec.envName, tailBuilder, log, true);
        } catch (Exception e) {
            logger.error("Jupyter support installation failed", e);
            ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, "Cannot install jupyter support");
        }

        // This runs after the package and Jupyter steps, so it happens even when both of them
        // failed.
        writeContainerConfigDefaultValue(EnvLang.PYTHON, initialDesc, spec.envName, authCtx);
    }

    /**
     * Rewrites desc.json with allContainerConfs set, but only when this parameter is true. It
     * defaults to false, in which case nothing is written.
     */
    private void writeContainerConfigDefaultValue(EnvLang envLang, ContainerConfBearingDesc envDesc, String envName, AuthCtx authCtx) throws IOException {
        if (DKUApp.getParams().getBoolParam("dku.codeenvs.enableAllContainerConfForUpdate", false)) {
            logger.info("Enable building the env for all containerized execution configs on future updates");
            envDesc.allContainerConfs = true;
            try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
                t.writeObject(new RelFile(envLang.getFolderName(), envName, "desc.json"), envDesc);
                t.commit("Enable building the env for all containerized execution configs on future updates");
            }
        }
    }

    /**
     * Only managed modes and DSS_INTERNAL are rebuilt; others just log a skip line. The env folder
     * and its resources folder are both deleted, then an empty env is recreated without
     * reinstalling packages.
     */
    private void recreatePythonEnv(AuthCtx authCtx, String envName, PythonEnvDesc spec, SmartLogTailBuilder tailBuilder, File log) throws Exception {
        if (!(spec.deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED || spec.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED || spec.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED || spec.deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL)) {
            tailBuilder.appendLine("Skipping force rebuild for non-managed code environment");
            logger.info("Skipping force rebuild for non-managed code environment" + envName);
            return;
        }

        tailBuilder.appendLine("Clearing code environment ...");
        CodeEnvUtilsBase.addLogHeader(authCtx, log, "clear environment", "");

        logger.info("Clear env " + envName + " to rebuild from scratch");
        File targetEnvDir = getFile("code-envs", EnvLang.PYTHON.getFolderName(), envName);

        if (targetEnvDir.exists()) {
            forceDelete(targetEnvDir);
        }
        // Only the parent is recreated; the env folder itself is left absent after the delete.
        mkdirsParent(targetEnvDir);

        logger.info("Clear env " + envName + " resources to rebuild from scratch");
        File targetEnvResourcesDir = getEnvResourcesDir(EnvLang.PYTHON, envName);
        if (targetEnvResourcesDir.exists()) {
            forceDelete(targetEnvResourcesDir);
        }

        tailBuilder.appendLine("Creating new pyenv environment according to spec ...");
        PythonCodeEnvUtils.createEmptyPyEnv(authCtx, spec, targetEnvDir, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(spec));
    }

    /**
     * Stores a draft in a temp folder named after a random UUID; that UUID is the draft id later
     * passed to getCodeEnvDraft and startCreateEnvFromDraft. This sets the owner on the caller's
     * desc object. A null spec string means its file is not written, and existing files are
     * overwritten, not appended.
     */
    public CodeEnvDraft prepareCodeEnv(AuthCtx authCtx, String name, AbstractEnvDesc desc, EnvLang envLang, String specCondaEnvironment, String specPackagesList) throws IOException {
        UUID id = UUID.randomUUID();
        File tmpCodeEnvDirectory = DSSTempUtils.getTempFolderWithSpecificName("codeenv", id.toString());
        desc.owner = authCtx.getIdentifier();
        CodeEnvDraftConfig config = new CodeEnvDraftConfig(id, name, envLang);
        JSON.prettyToFile(config, getWithin(tmpCodeEnvDirectory, "draft_config.json"));
        JSON.prettyToFile(desc, getWithin(tmpCodeEnvDirectory, "desc.json"));
        File condaEnvFile = getWithin(tmpCodeEnvDirectory, "environment.spec");
        File reqFile = getWithin(tmpCodeEnvDirectory, envLang.getPackageFileName());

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

        return new CodeEnvDraft(config, desc);
    }

    /**
     * A draft needs both draft_config.json and desc.json. Any failure, including a missing draft,
     * is rethrown as IllegalArgumentException.
     */
    public CodeEnvDraft getCodeEnvDraft(String  codeEnvDraftId) {
        try {
            File tmpCodeEnvDirectory = DSSTempUtils.getTempFolderWithSpecificName("codeenv", codeEnvDraftId);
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

    /**
     * Both created types take their owner from the caller's identity, overriding any owner in the
     * submitted spec. The envLang string must equal the enum's toString form; anything else throws
     * NotImplementedException. The environment.spec and requirements files may be absent, since
     * the draft only writes them when given non-null text.
     */
    public FutureResponse<CodeEnvModel.EnvCreationResult> startCreateEnvFromDraft(DSSAuthCtx authCtx, String codeEnvDraftId, String envLang, String envSpec) throws Exception {

        File draftFolder = DSSTempUtils.getTempFolderWithSpecificName("codeenv", codeEnvDraftId);
        if (!draftFolder.exists()) {
            throw new RuntimeException("The code env configuration does not exist anymore for draft: "+codeEnvDraftId);
        }

        File desc = getWithin(draftFolder, "desc.json");
        if (!desc.exists()) {
            throw new RuntimeException("Cannot retrieve the initial code env configuration for draft : "+codeEnvDraftId);
        }

        File condaEnv = getWithin(draftFolder, "environment.spec");
        if (EnvLang.PYTHON.toString().equals(envLang)) {
            File pythonRequirements = getWithin(draftFolder,  EnvLang.PYTHON.getPackageFileName());
            CodeEnvModel.DesignNewPythonEnvSpec newEnvSpec = JSON.parse(envSpec, CodeEnvModel.DesignNewPythonEnvSpec.class);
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
     * Written to draft_config.json by prepareCodeEnv and parsed back by getCodeEnvDraft, so field
     * names form the on-disk format.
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

    public static class CodeEnvDraft {
        private final CodeEnvDraftConfig config;
        private final AbstractEnvDesc env;

        public CodeEnvDraft(CodeEnvDraftConfig config, AbstractEnvDesc env) {
            this.config = config;
            this.env = env;
        }
    }


    /**
     * The name check runs in the calling thread, so an existing env fails the request before any
     * background work starts.
     */
    public FutureResponse<EnvCreationResult> startCreateREnv(final AuthCtx authCtx, final DesignNewREnvSpec spec) throws Exception{
        accessService.checkEnvDoesntExists(EnvLang.R, spec.envName);
        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {

            @Override
            protected EnvCreationResult compute() throws Exception {
                EnvCreationResult ret = new EnvCreationResult(spec.envName);
                // Every failure below becomes a fatal message in the returned result, so compute
                // returns normally. The change event is only published when all steps succeed.
                try {
                    File log = getFile(logsRootDir, EnvLang.R.getFolderName(), spec.envName, "createREnv.log");
                    createREnv(authCtx, spec, logTailBuilder, log, ret);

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

                    // Spec data is applied only once createREnv has finished, because it targets
                    // the env that step created.
                    updateSpecData(authCtx, spec.envName, EnvLang.R, spec.conda, condaData, specData);
                    buildEnvDockerImageAndWait(authCtx, spec, EnvLang.R, spec.envName, logTailBuilder, log, ret.messages, false);

                    pubSubService.publish(new CodeEnvChangedEvent(spec.envName, CodeEnvChangedEvent.ActionType.CREATED, authCtx.getIdentifier()));

                    // The draft folder is deleted only after every earlier step succeeds, so a
                    // failed creation leaves the draft on disk and its id stays valid.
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
}
