package com.daltetra.dip.code;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.AbstractDesignUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesEnvVariables;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.DesignNewREnvSpec;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.GeneralSettingsDAO.AbstractCodeEnvExtraSettings;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterService.KernelSpec;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DesignNodeCodeEnvsService {
    @Autowired
    private FutureService futureService;
    
    @Autowired
    private IJupyterService jupyterService;

    @Autowired
    
    private DesignNodeCodeEnvsAccessService accessService;
    
    private final File logsRootDir = ApplicationConfigurator.getFile("code-envs", "logs");
    
    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");
    

    /**
     * Writes the spec files from the given temp files into the env's "spec" folder in a single
     * transaction, so both files are committed together. A missing source file is skipped and the
     * stored copy is kept. If neither file exists, the commit is still made with nothing written.
     */
    private void updateSpecData(AuthCtx authCtx, String envName, EnvLang envLang, boolean conda, File condaSpecData, File packagesSpecData) throws IOException {
        try (RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {
            // The conda environment spec is copied only for conda envs. For a non-conda env, an
            // existing condaSpecData file is ignored.
            if (conda && condaSpecData.exists()) {
                t.writeBytes(new RelFile(envLang.getFolderName(), envName, "spec", "environment.spec"), IOUtils.toByteArray(condaSpecData.toURI()));
            }
            if (packagesSpecData.exists()) {
                t.writeBytes(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName()), IOUtils.toByteArray(packagesSpecData.toURI()));
            }
            t.commit("Updated packages");
        }
    }

    /**
     * Creates the R env in one of three ways, chosen by deployment mode. Failures in package
     * install, Jupyter support or conda linking are added to ret as warnings instead of being
     * thrown, so the env still exists afterwards.
     */
    private void createREnv(final AuthCtx authCtx, final DesignNewREnvSpec spec, 
            SmartLogTailBuilder tailBuilder, final File log, EnvCreationResult ret) throws Exception {
        logger.info("Creating R env: " + spec.envName);
        File targetEnvDir = ApplicationConfigurator.getFile("code-envs", EnvLang.R.getFolderName(), spec.envName);

        DKUFileUtils.mkdirsParent(targetEnvDir);

        DKUFileUtils.mkdirsParent(log);
        // Non-managed modes only get a desc.json and an empty actual folder. Nothing is installed
        // into them.
        if (spec.deploymentMode == CodeEnvDeploymentMode.DESIGN_NON_MANAGED ||
                spec.deploymentMode == CodeEnvDeploymentMode.PLUGIN_NON_MANAGED ||
                spec.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED) {
            logger.info("Creating a non managed env");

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
            // desc.json is already committed at this point. A failed link leaves the env defined
            // but unlinked, and reports this only as a warning.
            try {
            	CondaEnvUtils.linkToCondaEnv(spec.externalCondaEnvName, actualEnvFolder(EnvLang.R, spec.envName));
            } catch (IOException io) {
            	logger.warn("Cannot link to conda", io);
            	ret.messages.withWarning(CodeEnvCodes.WARN_CODEENV_CONDA_ENV_NOT_FOUND, "Cannot find environment '"+spec.externalCondaEnvName+"'.");
            }
		} else {

            AbstractCodeEnvExtraSettings envSettings = CodeEnvPackageSystems.getCodeEnvSettings(spec);
            RCodeEnvUtils.createEmptyREnv(authCtx, spec, targetEnvDir, tailBuilder, log, envSettings);

            // The JSON round-trip copies the matching fields of the creation spec into a fresh
            // desc.
            final REnvDesc initialDesc = JSON.parse(JSON.json(spec), REnvDesc.class);
            initialDesc.usableByAll = true;
            // Passing null starts a new tag. versionTag equals creationTag until the first change.
            initialDesc.creationTag = VersionTag.increment(null, authCtx.getIdentifier());
            initialDesc.versionTag = initialDesc.creationTag;

            // The snapshot is written before packages are installed. If the install fails, the env
            // still has its initial desc and spec.
            writeInitialEnvSnapshot(authCtx, EnvLang.R, spec.envName, initialDesc, "Initial creation of env " + spec.envName, tailBuilder, log);

            final CodeEnvUpdateSettings initialUpdateSettings = new CodeEnvUpdateSettings();
            // On first creation, every package in the spec is installed at its newest allowed
            // version.
            initialUpdateSettings.upgradeAllPackages = true;

            try {
                updateEnvAccordingToSpec(authCtx, EnvLang.R, spec.envName, initialUpdateSettings, tailBuilder, log);

                updateEnvSnapshotFromActualData(authCtx, EnvLang.R, spec.envName, "Installed initial package set into env " + spec.envName, tailBuilder, log);
            } catch (Exception e) {
                logger.error("Initial code env packages installation failed", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, "Initial code env packages installation failed");
            }

            try {
                // onlyIfNeeded is true, so Jupyter support is installed only when the desc asks
                // for it.
                installJupyterSupportForEnv(authCtx, EnvLang.R, spec.envName, tailBuilder, log, true);
            } catch (Exception e) {
                logger.error("Could not install Jupyter support", e);
                ret.messages.withWarning(CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED, "Cannot install jupyter support");
            }
            // This runs even when the package or Jupyter install above failed.
            this.writeContainerConfigDefaultValue(EnvLang.R, initialDesc, spec.envName, authCtx);
        }
    }

    /**
     * Rebuilds only the base R env. Packages are not reinstalled here, and non-managed envs are
     * left untouched.
     */
    private void recreateREnv(AuthCtx authCtx, String envName, REnvDesc spec, SmartLogTailBuilder tailBuilder, File log) throws Exception {
        if (spec.deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED || 
                spec.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED ||
                spec.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED ||
                spec.deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {

            tailBuilder.appendLine("Clearing code environment ...");
            CodeEnvUtilsBase.addLogHeader(authCtx, log, "clear environment", "");
            logger.info("Clear env " + envName + " to rebuild from scratch");

            File targetEnvDir = ApplicationConfigurator.getFile("code-envs", EnvLang.R.getFolderName(), envName);

            // The whole env directory is deleted first, so nothing from the old install survives
            // the rebuild.
            DKUFileUtils.forceDelete(targetEnvDir);
            DKUFileUtils.mkdirsParent(targetEnvDir);

            RCodeEnvUtils.createEmptyREnv(authCtx, spec, targetEnvDir, tailBuilder, log, CodeEnvPackageSystems.getCodeEnvSettings(spec));
        } else {
            logger.info("Not recreating non managed code env " + envName);
        }
    }

    public FutureResponse<EnvUpdateResult> startInstallJupyterSupport(
            final AuthCtx authCtx, final EnvLang envLang, final String envName) throws Exception {
        // Checked before the future starts, so a missing env fails the call itself instead of
        // producing a failed future.
        accessService.checkEnvExists(envLang, envName);

        // Shared by compute(), which appends to it, and getLog(), which reads the running tail.
        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvUpdateResult>(authCtx) {
            @Override
            protected EnvUpdateResult compute() throws Exception {
                EnvUpdateResult ret = new EnvUpdateResult();
                try {
                    File log = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName, "installJupyterSupport.log");
                    DKUFileUtils.mkdirsParent(log);
                    // onlyIfNeeded is false here: this explicit request installs support even if
                    // the desc does not ask for it.
                    installJupyterSupportForEnv(authCtx, envLang, envName, logTailBuilder, log, false);
                    // forceAdd mirrors that choice, so the resource variables are added even when
                    // the desc flag is off.
                    addResourcesEnvVariablesToJupyterKernel(envLang, envName, logTailBuilder, log, true);
                } catch (Exception e) {
                    logger.error("Jupyter install failed", e);
                    // Errors are reported as a fatal message in the result, and the future itself
                    // completes normally.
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
        // Same early existence check as for install.
        accessService.checkEnvExists(envLang, envName);

        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvUpdateResult>(authCtx) {
            @Override
            protected EnvUpdateResult compute() throws Exception {
                EnvUpdateResult ret = new EnvUpdateResult();
                try {
                    File log = ApplicationConfigurator.getFile(logsRootDir, envLang.getFolderName(), envName, "removeJupyterSupport.log");
                    DKUFileUtils.mkdirsParent(log);
                    // Removal does not look at the desc's installJupyterSupport flag.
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
     * Only Python kernels receive resource variables. Every failure is logged and swallowed, so
     * this never fails its caller.
     */
    private void addResourcesEnvVariablesToJupyterKernel(EnvLang envLang, String envName, SmartLogTailBuilder tailBuilder, File log, boolean forceAdd) {
        try (Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            // The return happens inside the try, so the read transaction is still closed.
            if (envLang != EnvLang.PYTHON) 
                return;
            
            RelFile descFile = new RelFile(envLang.getFolderName(), envName, "desc.json");
            PythonEnvDesc pydesc = t.readObjectUnsafe(descFile, PythonEnvDesc.class);
            
            if (forceAdd || pydesc.installJupyterSupport) {
                // The final true opens the log in append mode, so earlier log content is kept.
                FileUtils.writeStringToFile(log, "Adding resources environment variables to Jupyter kernel.json ...", StandardCharsets.UTF_8, true);
                tailBuilder.appendLine("Adding resources environment variables to Jupyter kernel.json ...");

                File resourcesEnvFile = t.resolve(new RelFile(envLang.getFolderName(), envName, "actual", "resources_env.json"));
                // Without resources_env.json the kernel is left unchanged.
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
     * With onlyIfNeeded, the desc's installJupyterSupport flag decides whether to install. The
     * desc is cast to the type for envLang, so it must match the language.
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

    /**
     * Every spec with a matching envName is visited, so the last one wins. Specs with a blank
     * envName are skipped. A listing failure marks the env's kernel status as unknown instead of
     * throwing.
     */
    private void addKernelSpecNameIfExists(String envName, AbstractDesignUIEnv<?> env) {
        try {
            for (KernelSpec kernelSpec : jupyterService.listKernelSpecs()) {
                if (StringUtils.isNotBlank(kernelSpec.envName) && kernelSpec.envName.equals(envName)) {
                    env.kernelSpecName = kernelSpec.name;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to get kernelSpecs", e);
            env.unknownKernelSpecStatus = true;
            env.kernelSpecsListingError = new SerializedError(e, true);
        }
    }

    public AbstractEnvDesc getEnvDesc(EnvLang envLang, String envName) throws IOException {
       return accessService.getEnvDesc(envLang, envName);
    }

    public AbstractDesignUIEnv<?> getEnvForUI(EnvLang envLang, String envName, boolean withKernelSpec) throws IOException {
        switch(envLang) {
        case PYTHON:
            return getPythonEnvForUI(envName, withKernelSpec);
        case R:
            return getREnvForUI(envName, withKernelSpec);
        }
        // Reached only if envLang is a value that neither case handles.
        throw new Error("unreachable");
    }
}
