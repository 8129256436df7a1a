package com.daltetra.dip.code;

import static com.daltetra.dip.code.PythonCodeEnvPackagesUtils.getEnvPackages;
import static com.daltetra.dip.code.PythonCodeEnvPackagesUtils.PythonEnvPackages.TensorflowSupport.LATEST_GPU;
import static com.daltetra.dip.containers.images.ContainerExecImagesHelper.builtForContainerConf;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.MLTaskCodeEnvCompatibilityComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvSpecData;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.CodeEnvMLflowCompat;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.CodeEnvTestCompat;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.PythonEnvPackages;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils.PythonEnvPackages.MXNetSupport;
import com.daltetra.dip.codestudio.template.ICodeStudioTemplatesService;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.dataflow.cde.ICDEImageBuilderService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.imagerebuild.CodeEnvImageBuildService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.server.services.JupyterService.KernelSpec;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DesignNodeCodeEnvsService {
    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");
    
    @Autowired
    private FutureService futureService;
    
    @Autowired
    private IJupyterService jupyterService;
    
    @Autowired
    private DesignNodeCodeEnvsAccessService accessService;
    
    @Autowired
    private AvailablePythonInterpretersService availablePythonInterpretersService;
    
    @Autowired
    private IPluginsRegistryService pluginsRegistryService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private IPermissionsService permissionsService;
    
    @Autowired
    private IPubSubService pubSubService;
    
    @Autowired
    private ICDEImageBuilderService cdeImageBuilderService;
    
    @Autowired
    private ICodeStudioTemplatesService codeStudioTemplatesService;
    
    @Autowired
    private CodeEnvImageBuildService imageBuilder;
    
    private final File logsRootDir = ApplicationConfigurator.getFile("code-envs", "logs");
    
    public List<CodeEnvListItem> listCodeEnvs() throws IOException {
        return accessService.listCodeEnvs();
    }
    
    public List<CodeEnvListItem> listCodeEnvsWithKernelSpecNames_NT() throws IOException {
        List<CodeEnvListItem> ret = accessService.listCodeEnvs();
        addKernelSpecNames(ret);
        return ret;
    }
    
    /**
     * This mutates the given items in place. Kernel specs with a blank envName are ignored, and
     * when two specs share an envName the last one listed wins. Envs with no matching spec keep
     * their current kernelSpecName.
     */
    private void addKernelSpecNames(List<CodeEnvListItem> ret) {
        Map<String, KernelSpec> kernelSpecByEnvName = Maps.newHashMap();
        try {
            for (KernelSpec kernelSpec : jupyterService.listKernelSpecs()) {
                if (StringUtils.isNotBlank(kernelSpec.envName)) {
                    kernelSpecByEnvName.put(kernelSpec.envName, kernelSpec);
                }
            }
            for (CodeEnvListItem env : ret) {
                if (kernelSpecByEnvName.containsKey(env.envName)) {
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

    private List<CodeEnvListItem> listCodeEnvsWithBuiltImagesForContainerConfigs(AuthCtx authCtx) throws IOException {
        List<ContainerExecRuntimeConfig> containerConfs = ApplicationConfigurator.getGeneralSettings().containerSettings
                .listExecConfigsForWorkloadType(WorkloadType.USER_CODE);
        // peek is used to set builtForContainerConfs on each listed item, so the returned list
        // holds the same objects with that field filled.
        return listCodeEnvs().stream()
                .peek(env -> env.builtForContainerConfs = builtForContainerConfs(authCtx, env.envName, env.envLang, containerConfs))
                .collect(toList());
    }

    /**
     * This returns the names of the USER_CODE container configs the env's image was built for. The
     * set is empty when there are none.
     */
    public Set<String> builtForContainerConfs(AuthCtx authCtx, String envName, EnvLang envLang, List<ContainerExecRuntimeConfig> containerConfs) {
        return containerConfs.stream()
                .filter(config -> builtForContainerConf(config, envName, envLang, null))
                .map(config -> config.name)
                .collect(toSet());
    }

    
    /**
     * isUptodate starts true and each comparison ANDs into it. An env that is not PLUGIN_MANAGED,
     * or whose plugin has no matching code-env folder, is reported up to date. A missing spec file
     * reads as an empty string.
     */
    public void checkPluginEnvUptodateWithDefinition(String pluginId, CodeEnvListItem env) throws IOException {
        env.isUptodate = true;
        File pluginEnvFolder = new File(new File(pluginsRegistryService.getActualPluginFolder(pluginId), "code-env"), env.envLang.getFolderName());
        if(env.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED && pluginEnvFolder.exists()) {
            EnvSpecData<AbstractEnvDesc> specData;
            // The read transaction covers only loading the stored spec. The plugin files are read
            // outside it.
            try(Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
                specData = getEnvSpecData(env.envLang, env.envName);
            }
            String condaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", "environment.spec"));
            String packageList = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", env.envLang.getPackageFileName()));
            env.isUptodate &= StringUtils.equals(condaSpec, specData.condaEnvSpec);
            env.isUptodate &= StringUtils.equals(packageList, specData.packageList);
            // Only Python envs also compare the env description against the plugin folder.
            if (env.envLang == EnvLang.PYTHON) {
                env.isUptodate &= CodeEnvUtilsBase.isPluginPythonEnvDescUpToDate(pluginEnvFolder, (PythonEnvDesc) specData.desc);
            }
            String resourcesInitScript = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", "resources_init.py"));
            env.isUptodate &= StringUtils.equals(resourcesInitScript, specData.resourcesInitScript);
        }
    }
    
    public void checkBusinessAppEnvUptodateWithDefinition(String businessAppId, CodeEnvListItem env) throws IOException {
        env.isUptodate = true;
        // The outdated container images warning is set unconditionally, before any check. It is
        // set even when the env is not business-app managed or turns out up to date.
        env.withOutdatedContainerImagesWarning();
        File businessAppEnvFolder = DKUFileUtils.getWithin(BusinessAppsDAO.getInstalledBusinessAppFolder(businessAppId), "code-env", env.envLang.getFolderName());
        if(env.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED && businessAppEnvFolder.exists()) {
            EnvSpecData<AbstractEnvDesc> specData;
            try(Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
                specData = getEnvSpecData(env.envLang, env.envName);
            }
            String condaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(businessAppEnvFolder, "spec", "environment.spec"));
            String packageList = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(businessAppEnvFolder, "spec", env.envLang.getPackageFileName()));
            // defaultIfBlank makes a null or blank stored value match a missing or empty spec
            // file, which reads as "".
            env.isUptodate &= StringUtils.equals(condaSpec, StringUtils.defaultIfBlank(specData.condaEnvSpec, ""));
            env.isUptodate &= StringUtils.equals(packageList, StringUtils.defaultIfBlank(specData.packageList, ""));
            String resourcesInitScript = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(businessAppEnvFolder, "spec", "resources_init.py"));
            env.isUptodate &= StringUtils.equals(resourcesInitScript, StringUtils.defaultIfBlank(specData.resourcesInitScript, ""));
        }
    }

    /**
     * This pairs an env's packages with the names of the container configs its image was built
     * for.
     */
    private static class PythonEnvInformation {
        final PythonEnvPackages packages;
        final Set<String> builtForContainerConfs;

        private PythonEnvInformation(PythonEnvPackages packages, Set<String> builtForContainerConfs) {
            this.packages = packages;
            this.builtForContainerConfs = builtForContainerConfs;
        }
    }

    private List<PythonEnvInformation> getPythonEnvs_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<CodeEnvListItem> envList = listCodeEnvsWithBuiltImagesForContainerConfigs(authCtx);
        Set<CodeEnvDeploymentMode> pluginOrAppsModes = Sets.newHashSet(CodeEnvDeploymentMode.PLUGIN_MANAGED, CodeEnvDeploymentMode.PLUGIN_NON_MANAGED,
                CodeEnvDeploymentMode.BUSINESS_APP_MANAGED, CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED);
        List<CodeEnvListItem> authorizedEnvs = new ArrayList<>();
        try(Transaction t = transactionService.retrieveOrBeginRead()) {
            for (CodeEnvListItem env : envList) {
                // Plugin and business-app envs, managed or not, are left out, and so are
                // non-Python envs. The remaining envs need some code-env access for this user.
                if (!pluginOrAppsModes.contains(env.deploymentMode) && env.envLang.equals(EnvLang.PYTHON)) {
                    if (permissionsService.hasAnyCodeEnvAccess(authCtx, env.envLang, env.envName)) {
                        authorizedEnvs.add(env);
                    }
                }
            }
        }
        // Package details are read after the read transaction is closed. The transaction covers
        // only the permission checks.
        List<PythonEnvInformation> ret = new ArrayList<>();
        for (CodeEnvListItem env : authorizedEnvs) {
            ret.add(new PythonEnvInformation(getEnvPackages(getPythonEnvForUI(env.envName, false)), env.builtForContainerConfs));
        }
        return ret;
    }
    
    public PythonEnvPackages getPythonEnvPackages(String envName) throws IOException {
        return getEnvPackages(getPythonEnvForUI(envName, false));
    }

    public Stream<PythonEnvPackages> getCompatiblePythonEnvs_NT(AuthCtx authCtx, String projectKey, PredictionMLTask task, MLTaskCodeEnvCompatibilityComputer envCompatibilityComputer) throws IOException, DKUSecurityException{
        List<PythonEnvInformation> allPythonEnvsExceptBuiltin = getPythonEnvs_NT(authCtx);
        ContainerExecRuntimeConfig containerConfig = null;
        // A failed container lookup is logged and tolerated. The config then stays null and the
        // container filter is skipped, so envs are matched on package compatibility alone.
        try {
            containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, projectKey, task.containerSelection, task.backendType);
        } catch (Exception e) {
            logger.warn("Failed to retrieve the container config", e);
        }
        // This is an effectively final copy, so the lambda below can capture it.
        final ContainerExecRuntimeConfig finalContainerConfig = containerConfig;
        // The returned stream is lazy, so these filters run only when the caller consumes it. An
        // env is kept only if it has no incompatibility reasons and, when a container config was
        // resolved, its image was built for that config.
        return allPythonEnvsExceptBuiltin.stream()
            .filter(env -> {
                CodeEnvVisualMLCompat envCompat = new CodeEnvVisualMLCompat(env.packages);    
                Set<String> incompatibilityReasons = envCompatibilityComputer.getIncompatibilityReasons_NT(envCompat);
                return incompatibilityReasons.isEmpty() &&
                        (finalContainerConfig == null || env.builtForContainerConfs.contains(finalContainerConfig.name));
            }).map(env -> env.packages);
    }
    
    /**
     * Returns the name of the compatible python env with the most sophisticated tensorflow version
     * @return name of the best-suited env
     */
    public String getBestCompatibleEnvNameForKerasDL_NT(Stream<PythonEnvPackages> compatibleEnvs) {
        PythonEnvPackages selectedEnv = null;
        // The stream is consumed here and cannot be reused by the caller.
        for (Iterator<PythonEnvPackages> compatiblePythonEnvsIterator = compatibleEnvs.iterator(); compatiblePythonEnvsIterator.hasNext();) {
            PythonEnvPackages env = compatiblePythonEnvsIterator.next();
            // An env with LATEST_GPU tensorflow support is returned at once, whatever its version,
            // and the rest of the stream is never read. So when several such envs exist, the first
            // one met wins.
            if (LATEST_GPU.equals(env.getTensorflowSupport())) {
                return env.envName;
            }
            // The first env is always taken. After that, a higher tensorflow support level wins,
            // and at an equal level only a strictly higher version wins. Ties keep the earlier
            // env, so the stream order decides between equal candidates.
            if (selectedEnv == null ||
                (env.getTensorflowSupport().gt(selectedEnv.getTensorflowSupport()) ||
                    (env.getTensorflowSupport().equals(selectedEnv.getTensorflowSupport()) &&
                        env.getTensorflowVersion().gt(selectedEnv.getTensorflowVersion()))))    
            {
                selectedEnv = env;
            }
        }
        // This returns null only for an empty stream. Any non-empty stream yields a name, even
        // when no env has tensorflow support.
        if (selectedEnv != null) {
            return selectedEnv.envName;
        }
        return null;
    }
    
    /**
     * Returns the name of the compatible python env with the most sophisticated MXNet version
     * @return name of the best-suited env
     */
    public String getBestCompatibleEnvNameForTimeseries_NT(Stream<PythonEnvPackages> compatibleEnvs) {
        PythonEnvPackages selectedEnv = null;
        for (Iterator<PythonEnvPackages> compatiblePythonEnvsIterator = compatibleEnvs.iterator(); compatiblePythonEnvsIterator.hasNext();) {
            PythonEnvPackages env = compatiblePythonEnvsIterator.next();
            // MXNet versions are compared only when both envs share the same support level and
            // that level is not NONE. Among envs without MXNet, the first one seen stays selected.
            if (selectedEnv == null ||
                (env.getMxnetSupport().gt(selectedEnv.getMxnetSupport()) ||
                    (env.getMxnetSupport() != MXNetSupport.NONE && env.getMxnetSupport().equals(selectedEnv.getMxnetSupport()) &&
                        env.getMxnetVersion().gt(selectedEnv.getMxnetVersion()))))    
            {
                selectedEnv = env;
            }
        }
        // This returns null only for an empty stream. Any non-empty stream yields a name, even
        // when no env supports MXNet.
        if (selectedEnv != null) {
            return selectedEnv.envName;
        }
        return null;
    }

    public List<CodeEnvVisualMLCompat> getEnvListWithVisualMlCompat_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<CodeEnvVisualMLCompat> envsWithVisualMlCompat = new ArrayList<>();
        for (PythonEnvInformation envInfo: getPythonEnvs_NT(authCtx)) {
            envsWithVisualMlCompat.add(new CodeEnvVisualMLCompat(envInfo.packages));
        }
        return envsWithVisualMlCompat;
    }
    
    /**
     * This is the compatibility of one env with an ML task. An empty incompatibilityReasons set
     * means compatible.
     */
    private static class EnvCompatibilityWithMLTask {
        final String envName;
        final String description;
        final Set<String> incompatibilityReasons;
        final Set<String> builtForContainerConfs;

        EnvCompatibilityWithMLTask(String envName, String description, Set<String> incompatibilityReasons, Set<String> builtForContainerConfs) {
            this.envName = envName;
            this.description = description;
            this.incompatibilityReasons = incompatibilityReasons;
            this.builtForContainerConfs = builtForContainerConfs;
        }
    }
    
    /**
     * Fields are filled by getEnvsCompatibilityWithMLTask_NT. envs starts empty and holds one
     * entry per accessible non-plugin Python env.
     */
    public static class EnvsCompatibilityWithMLTask {
        String builtinEnvDescription;
        String resolvedInheritDefaultCodeEnv;
        String resolvedInheritDefaultContainer;
        Set<String> builtinIncompatibilityReasons;
        List<EnvCompatibilityWithMLTask> envs = new ArrayList<>();    
    }

    /**
     * Determine whether an MLTask is compatible with the builtin env and with each accessible python env
     * 
     * @return builtin env compatibility and discovered envs compatibility
     */
    public EnvsCompatibilityWithMLTask getEnvsCompatibilityWithMLTask_NT(AuthCtx authCtx, MLTask task, ProjectCodeEnvsSelection projectEnvsSelection, String projectKey)
            throws IOException, DKUSecurityException {
        EnvsCompatibilityWithMLTask res = new EnvsCompatibilityWithMLTask();

        // The resolved defaults are returned, so callers can show what an "inherit" choice would
        // pick.
        String resolvedInheritDefaultCodeEnv = new CodeEnvSelector().getProjectDefault(EnvLang.PYTHON, projectEnvsSelection);
        String resolvedInheritDefaultContainer = new ContainerExecConfigSelector().getProjectEnvDefault_autoTXN(projectKey, WorkloadType.USER_CODE);
        MLTaskCodeEnvCompatibilityComputer incompatibilityComputer = new MLTaskCodeEnvCompatibilityComputer(task);
        
        res.resolvedInheritDefaultCodeEnv = resolvedInheritDefaultCodeEnv;
        res.resolvedInheritDefaultContainer = resolvedInheritDefaultContainer;

        // The builtin env is not among the listed envs, so its compatibility is computed
        // separately.
        CodeEnvVisualMLCompat envCompat = CodeEnvVisualMLCompat.builtinEnvCompatibility();
        res.builtinIncompatibilityReasons = incompatibilityComputer.getIncompatibilityReasons_NT(envCompat);
        res.builtinEnvDescription = incompatibilityComputer.getMLTaskDescriptionForCompatibility(envCompat);

        for (PythonEnvInformation envInfo: getPythonEnvs_NT(authCtx)) {
            envCompat = new CodeEnvVisualMLCompat(envInfo.packages);
            res.envs.add(new EnvCompatibilityWithMLTask(
                    envInfo.packages.envName,
                    incompatibilityComputer.getMLTaskDescriptionForCompatibility(envCompat),
                    incompatibilityComputer.getIncompatibilityReasons_NT(envCompat),
                    envInfo.builtForContainerConfs));
        }
        return res;
    }
    
    public List<CodeEnvMLflowCompat> getEnvListWithMLflowCompat_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<CodeEnvMLflowCompat> envsWithMLflowCompat = new ArrayList<>();
        for (PythonEnvInformation envInfo: getPythonEnvs_NT(authCtx)) {
            envsWithMLflowCompat.add(new CodeEnvMLflowCompat(envInfo.packages));
        }
        return envsWithMLflowCompat;
    }
    
    public List<CodeEnvTestCompat> getEnvListWithTestCompat_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<CodeEnvTestCompat> envsWithTestCompat = new ArrayList<>();
        for (PythonEnvInformation envInfo: getPythonEnvs_NT(authCtx)) {
            envsWithTestCompat.add(new CodeEnvTestCompat(envInfo.packages));
        }
        return envsWithTestCompat;
    }


    public FutureResponse<EnvCreationResult> startImportEnv(final AuthCtx authCtx, final String owner, final CodeEnvDeploymentMode mode, final String envName,
            final EnvLang envLang, final File envFolder, final File envFolderCleanup, final CodeEnvUpdateSettings updateSettings) throws Exception, Error {
        // This overload imports with no plugin or business app association.
        return startImportEnv(authCtx, owner, mode, envName, envLang, envFolder, envFolderCleanup, updateSettings, null, false, null, false);
    }

    public FutureResponse<EnvCreationResult> startImportEnv(final AuthCtx authCtx, final String owner, final CodeEnvDeploymentMode mode, final String envName,
            final EnvLang envLang, final File envFolder, final File envFolderCleanup, final CodeEnvUpdateSettings updateSettings, final String pluginId, final boolean associateToPlugin,
            final String businessAppId, final boolean associateToBusinessApp) throws Exception, Error {
            
        // The existence check runs before dispatch, so an already existing name is rejected for
        // every language before any import work starts.
        accessService.checkEnvDoesntExists(envLang, envName);

        switch(envLang) {
        case PYTHON:
            return importPythonEnv(authCtx, owner, mode, envName, envLang, envFolder, envFolderCleanup, updateSettings, pluginId, associateToPlugin);
        case R:
            return importREnv(authCtx, owner, mode, envName, envLang, envFolder, envFolderCleanup);
        default:
            // Languages other than PYTHON and R raise an Error rather than an Exception, which is
            // why the method declares Error.
            throw new Error("Unsupported language for code env: " + envLang);
        }
    }

}
