package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvSpecData;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset;
import com.daltetra.dip.dataflow.cde.ICDEImageBuilderService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.CodeEnvChangedEvent;
import com.daltetra.dip.server.notifications.backend.CodeEnvChangedEvent.ActionType;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DesignNodeCodeEnvsService {
    @Autowired private FutureService futureService;
    @Autowired private DesignNodeCodeEnvsAccessService accessService;
    @Autowired private IPubSubService pubSubService;
    @Autowired private ICDEImageBuilderService cdeImageBuilderService;
    
    private final File logsRootDir = ApplicationConfigurator.getFile("code-envs", "logs");
    
    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");
    
    
    
    /*
     * 
     * Given a preset, return the name of the code env to update
     * or null if no code env needs to be created / updated
     */
    String getCodeEnvNameToUpdateFromPreset(CodeEnvPackagePreset preset, StandardPythonInterpreter defaultInterpreter, String prefix, boolean defaultAllowUpdate) throws Exception {
        // The candidates are existing envs built from this preset id for the given interpreter and
        // prefix. An empty list skips all version checks and falls through to the creation name.
        List<CodeEnvListItem> codeEnvList = getExistingCodeEnvsFromPreset(defaultInterpreter, preset.id, prefix);
        
        boolean allowUpdate = defaultAllowUpdate;
        
        logger.info("Getting name of code env to create or update...");
        if (!codeEnvList.isEmpty()) {
            // Sort code env from same preset by decreasing major version, then decreasing minor version to find latest
            codeEnvList.sort(new Comparator<CodeEnvModel.CodeEnvListItem>() {
                @Override
                public int compare(CodeEnvListItem a, CodeEnvListItem b) {
                    return a.upstreamPreset.major == b.upstreamPreset.major ? (b.upstreamPreset.minor - a.upstreamPreset.minor) : (b.upstreamPreset.major - a.upstreamPreset.major);
                }
            });
            CodeEnvListItem latestCodeEnv = codeEnvList.get(0);
            int latestMajorVersion = latestCodeEnv.upstreamPreset.major;
            int latestMinorVersion = latestCodeEnv.upstreamPreset.minor;
            
            // The list is already sorted, so this picks the highest-versioned env whose name ends
            // with "_v" plus its own major, the form a major-named env has.
            Optional<CodeEnvListItem> latestMajorCodeEnv = codeEnvList.stream().filter(codeEnv -> codeEnv.envName.endsWith("_v"+codeEnv.upstreamPreset.major)).findFirst();
            
            // When the latest major is below the preset's, no branch returns, and the preset's
            // name is built from the current allowUpdate.
            if (latestMajorVersion == preset.major) {
                // If the minor is behind but no major-named env exists, this does not return. The
                // code falls through with allowUpdate unchanged.
                if (latestMinorVersion < preset.minor && latestMajorCodeEnv.isPresent()) {
                    // Latest existing code env is same major version: check change to same major envName
                    // Check if major envName hasn't been tampered with
                    if (allowUpdate && !codeEnvPackagesHaveChanged(latestMajorCodeEnv.get())) {
                        logger.info("Found non-user-modified major code env "+latestMajorCodeEnv.get().envName+": using major name for update");
                        return latestMajorCodeEnv.get().envName;
                    } else { // force create new minor envName
                        logger.info(allowUpdate ? "Major code env tampered with" : "allowUpdate is false: using minor name for creation");
                        // Forcing this to false makes the final return build the minor-suffixed
                        // name.
                        allowUpdate = false;
                    }
                } else if (latestMinorVersion == preset.minor) {
                    logger.info("Major and minor versions haven't changed: doing nothing");
                    return null;
                } else if (latestMinorVersion > preset.minor) {
                    logger.info("Installed major and minor version greater than preset major and minor version: doing nothing");
                    return null;
                }
            } else if (latestMajorVersion > preset.major) {
                logger.info("Installed major version greater than preset major version: doing nothing");
                return null;
            }
        } else {
            logger.info("No code envs for specified preset + python env exist yet: using "+(allowUpdate ? "major" : "minor")+" name for creation");
        }
        
        // With major 2 and minor 3, this gives prefix + "2" when updating and prefix + "2-3" when
        // creating a separate minor env.
        return prefix + preset.major + (allowUpdate ? "" : "-"+preset.minor);
    }
    
    /**
     * Compares the env's current spec lines with its upstream preset's packages. Order is ignored,
     * but every line counts, including blank ones and duplicates. An empty spec still splits into
     * one empty entry.
     */
    boolean codeEnvPackagesHaveChanged(CodeEnvListItem codeEnv) throws IOException {
        
        DesignUIPythonEnv pythonEnv = getPythonEnvForUI(codeEnv.envName, false);
        List<String> specPackageList = new ArrayList<>(Arrays.asList(pythonEnv.specPackageList.split("\n")));
        
        return specPackageList.size() != codeEnv.upstreamPreset.packages.size() || !specPackageList.containsAll(codeEnv.upstreamPreset.packages);
    }
    


    /**
     * Only PYTHON and R are handled. Errors in the background work are reported as fatal messages
     * in the result instead of failing the future.
     */
    public FutureResponse<EnvCreationResult> startUpdatePluginEnv(final AuthCtx authCtx, EnvLang envLang, final String envName, final File envFolder, final CodeEnvUpdateSettings updateSettings, final String pluginId) throws Exception, Error {
        accessService.checkEnvExists(envLang, envName);
        AbstractEnvDesc envDesc = getEnvDesc(envLang, envName);
        // The deployment mode is read once, before the future starts. Only plugin- or
        // business-app-managed envs are rebuilt from the spec.
        final CodeEnvDeploymentMode mode = envDesc.deploymentMode;
        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        if (envLang == EnvLang.PYTHON) {
            return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
                @Override
                protected EnvCreationResult compute() throws Exception {
                    EnvCreationResult ret = new EnvCreationResult(envName);
                    try {
                        updateSpecFromPlugin(authCtx, EnvLang.PYTHON, envName, envFolder);
                        
                        File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.PYTHON.getFolderName(), envName, "updatePythonEnv.log");
                        DKUFileUtils.mkdirsParent(log);
                        
                        // For other modes this stays empty and is not passed on, because the
                        // resources block below needs the same modes.
                        EnvSpecData<AbstractEnvDesc> specData = new EnvSpecData<>();
                        if (mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED) {
                            specData = updateEnvAccordingToSpec(authCtx, EnvLang.PYTHON, envName, updateSettings, logTailBuilder, log);
                        }
                        
                        // The description is read again here, after the spec was refreshed from
                        // the plugin, so the flags checked below reflect the updated spec. The
                        // cast holds because this branch runs only for PYTHON.
                        AbstractEnvDesc desc = getEnvDesc(envLang, envName);
                        if ((mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED) && ((PythonEnvDesc) desc).installCorePackages && updateSettings.updateResources) {
                            File descFolder = ApplicationConfigurator.getFile("code-envs","desc",envLang.getFolderName(),envName);
                            // This local shadows the envFolder parameter only inside this block.
                            // The message below still names the parameter folder.
                            File envFolder = ApplicationConfigurator.getFile("code-envs",envLang.getFolderName(),envName);
                            File resourcesFolder = new File(getResourcesPath(envLang, envName));
                            boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, specData.resourcesInitScript, envName, descFolder, envFolder, resourcesFolder, logTailBuilder, log, ret.messages);
                            // The snapshot is refreshed only when the init script reports success.
                            if (successfulRun) {
                                updateEnvSnapshotFromActualData(authCtx, envLang, envName, "After resources init script", logTailBuilder, log);
                            }
                            addResourcesEnvVariablesToJupyterKernel(envLang, envName, logTailBuilder, log, false);
                        }
                        
                        // The image rebuild check runs only when a plugin id is given and
                        // non-blank.
                        if (StringUtils.isNotBlank(pluginId)) {
                            cdeImageBuilderService.buildIfNeededOnPluginCodeEnvChange(authCtx, pluginId, logTailBuilder, ret.messages);
                        }
                        
                        ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Updated " + envFolder.getName() + " as code env " + envName);
                    } catch (Exception e) {
                        logger.error("Env creation failed", e);
                        ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    }
                    return ret;
                }

                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("update_env", "Update env: " + envName);
                }
                
                @Override
                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }
            }, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {});
        } else if (envLang == EnvLang.R) {
            return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
                @Override
                protected EnvCreationResult compute() throws Exception {
                    EnvCreationResult ret = new EnvCreationResult(envName);
                    try {
                        importSpecToDirectory(authCtx, EnvLang.R, envName, envFolder);
                        
                        File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.R.getFolderName(), envName, "updateREnv.log");
                        DKUFileUtils.mkdirsParent(log);
                        
                        if (mode == CodeEnvDeploymentMode.PLUGIN_MANAGED || mode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED) {
                            // R updates use default update settings, not the caller's, and R has
                            // no resources init step.
                            updateEnvAccordingToSpec(authCtx, EnvLang.R, envName, new CodeEnvUpdateSettings(), logTailBuilder, log);
                        }
                        ret.messages.withInfo(CodeEnvCodes.INFO_CODEENV_IMPORT_OK, "Imported " + envFolder.getName() + " as code env " + envName);
                    } catch (Exception e) {
                        logger.error("Env creation failed", e);
                        ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    }
                    return ret;
                }
                
                @Override
                public FuturePayload getPayload() {
                    return FuturePayload.newSimple("update_env", "Update env: " + envName);
                }
                
                @Override
                public SmartLogTail getLog() {
                    return logTailBuilder.get();
                }
            }, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {});
        } else {
            // Reached only for an EnvLang other than PYTHON or R.
            throw new Error("Unreachable");
        }
    }
    
    public FutureResponse<EnvCreationResult> startCreatePythonEnv(final AuthCtx authCtx, final DesignNewPythonEnvSpec spec) throws Exception {
        // Existence is checked synchronously, so a clash fails the call before any background work
        // starts.
        accessService.checkEnvDoesntExists(EnvLang.PYTHON, spec.envName);

        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
            
            @Override
            protected EnvCreationResult compute() throws Exception {
                EnvCreationResult ret = new EnvCreationResult(spec.envName);
                
                try {
                    File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.PYTHON.getFolderName(), spec.envName, "createPythonEnv.log");
                    
                    createPythonEnv(authCtx, spec, logTailBuilder, log, ret);
                    
                    // The image is built after the env exists. The CREATED event is published only
                    // if both steps finish without throwing.
                    buildEnvDockerImageAndWait(authCtx, spec, EnvLang.PYTHON, spec.envName, logTailBuilder, log, ret.messages, false);
                    pubSubService.publish(new CodeEnvChangedEvent(spec.envName, ActionType.CREATED, authCtx.getIdentifier()));
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("create_python_env", "Create Python env: "+spec.envName);
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {});
    }
    
    /**
     * Like startCreatePythonEnv, but it also copies the draft's conda env and package files into
     * the new env's spec.
     */
    private FutureResponse<EnvCreationResult> startCreatePythonEnvFromDraft(final AuthCtx authCtx, final File draftFolder, final DesignNewPythonEnvSpec spec, final File condaEnv, final File packages) throws Exception {
        accessService.checkEnvDoesntExists(EnvLang.PYTHON, spec.envName);

        final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        return futureService.runFuture(new SimpleFutureThread<EnvCreationResult>(authCtx) {
            
            @Override
            protected EnvCreationResult compute() throws Exception {
                EnvCreationResult ret = new EnvCreationResult(spec.envName);
                
                try {
                    File log = ApplicationConfigurator.getFile(logsRootDir, EnvLang.PYTHON.getFolderName(), spec.envName, "createPythonEnv.log");
                    
                    createPythonEnv(authCtx, spec, logTailBuilder, log, ret);
                    // This must run after createPythonEnv, once the env it writes into exists.
                    updateSpecData(authCtx, spec.envName, EnvLang.PYTHON, spec.conda, condaEnv, packages);
                    
                    buildEnvDockerImageAndWait(authCtx, spec, EnvLang.PYTHON, spec.envName, logTailBuilder, log, ret.messages, false);
                    pubSubService.publish(new CodeEnvChangedEvent(spec.envName, ActionType.CREATED, authCtx.getIdentifier()));
                    // The draft folder is removed only after every step succeeds. On failure it is
                    // kept, so the draft can be used again.
                    DKUFileUtils.forceDelete(draftFolder);
                } catch (Exception e) {
                    logger.error("Env creation failed", e);
                    ret.messages.withFatal(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED, ExceptionUtils.getMessageWithCauses(e));
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("create_python_env", "Create Python env: "+spec.envName);
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<EnvCreationResult>>() {});
    }
    
}
