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

/**
 * Code env operations on an automation node. It covers listing with kernel spec names, staleness
 * checks against plugin and business app definitions, and matching or importing exported envs as
 * new versions or into single non-versioned folders.
 */
@Service
public class AutomationNodeCodeEnvsService {
    
    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");
    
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
    @Autowired private CodeEnvImageBuildService imageBuilder;
    
    public List<CodeEnvListItem> listCodeEnvs() throws IOException {
        return accessService.listCodeEnvs();
    }
    
    public List<CodeEnvListItem> listCodeEnvsWithKernelSpecNames_NT() throws IOException {
        List<CodeEnvListItem> ret = accessService.listCodeEnvs();
        addKernelSpecNames(ret);
        return ret;
    }
    
    public List<CodeEnvListItem> listCodeEnvs(String projectKey, String bundleId) throws IOException {
        return accessService.listCodeEnvs(projectKey, bundleId);
    }
    
    public List<CodeEnvListItem> listCodeEnvsWithKernelSpecNames_NT(String projectKey, String bundleId) throws IOException {
        List<CodeEnvListItem> ret = accessService.listCodeEnvs(projectKey, bundleId);
        addKernelSpecNames(ret);
        return ret;
    }
    
    /**
     * Kernel specs that carry a bundle id belong to one bundle of a versioned env and are keyed as
     * "projectKey.bundleId" (for example "PROJ.b1"). All others are keyed by env name alone, and a
     * later spec with the same env name replaces an earlier one.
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
            
            // Versioned envs get the list of bundle keys in kernelSpecNames, while other modes get
            // a single kernelSpecName. Entries with no matching spec are left untouched.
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
    
    public void checkPluginEnvUptodateWithDefinition(String pluginId, CodeEnvListItem env) throws IOException {
        // Starts true and is only ANDed down. Envs that are not plugin-managed, or whose plugin
        // has no code-env folder for this language, are reported up to date.
        env.isUptodate = true;
        File pluginEnvFolder = new File(new File(pluginsRegistryService.getActualPluginFolder(pluginId), "code-env"), env.envLang.getFolderName());
        if (env.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED && pluginEnvFolder.exists()) {
            
            File installedEnvFolder = getEnvRootDir(env.envLang, env.envName);
            File descFolder = DKUFileUtils.getWithin(installedEnvFolder, "desc");
            
            // Missing files read as empty strings, so a file absent on both sides counts as equal.
            // A file present on only one side makes the env outdated.
            String pluginCondaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", "environment.spec"));
            String installedCondaSpec = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(descFolder, "spec", "environment.spec"));
            String pluginPackageList = DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(pluginEnvFolder, "spec", env.envLang.getPackageFileName()));
            String installedPackageList =  DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(descFolder, "spec", env.envLang.getPackageFileName()));
            env.isUptodate &= StringUtils.equals(pluginCondaSpec, installedCondaSpec);
            env.isUptodate &= StringUtils.equals(pluginPackageList, installedPackageList);
            
            // Only Python envs also compare the plugin definition with the installed desc.json.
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
     * The outdated-container-images warning is set on every call, even when the env ends up up to
     * date or is not business-app-managed.
     */
    public void checkBusinessAppEnvUptodateWithDefinition(String businessAppId, CodeEnvListItem env) throws IOException {
        env.isUptodate = true;
        env.withOutdatedContainerImagesWarning();
        File businessAppEnvFolder = DKUFileUtils.getWithin(BusinessAppsDAO.getInstalledBusinessAppFolder(businessAppId),
                        "code-env", env.envLang.getFolderName());
        if (env.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED && businessAppEnvFolder.exists()) {
            
            
            File installedEnvFolder = getEnvRootDir(env.envLang, env.envName);
            File descFolder = DKUFileUtils.getWithin(installedEnvFolder, "desc");
            
            // This compares the conda spec, package list and resources init script the same way as
            // for plugins, with no desc.json comparison.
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
     * Only folders holding desc/desc.json count as versions. Others are logged and skipped.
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
        
        // Sorts oldest first by folder modification time. Collections.sort is stable, so equal
        // times keep listing order.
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
    
    public AutomationEnvRootDef getEnvRootDefOrNull(EnvLang envLang, String envName) throws IOException {
        return accessService.getEnvRootDefOrNull(envLang, envName);
    }
    
    /**
     * 
     * @param exportedEnvDir the folder of the code env itself, in the project export
     */
    public EnvVersionRef findMatchingEnvVersion(EnvLang envLang, String envName, File exportedEnvDir, EnvImportSpecificationMode specMode) throws IOException {
        AutomationEnvRootDef rootDef = getEnvRootDefOrNull(envLang, envName);
        if (rootDef == null) {
            return null;
        }
        
        // This is checked only when the JVM runs with assertions enabled. Otherwise a
        // non-versioned root is not rejected here.
        assert rootDef.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED;
        
        File versionsDir = getEnvVersionsDir(envLang, envName);
        if (!versionsDir.isDirectory()) {
            return null;
        }
        
        // File.listFiles gives no guaranteed order, so when several versions match, which one is
        // returned is not fixed. Folders without desc.json are not filtered out here.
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
     * The env must already exist in single or internal mode. With assertions disabled, a missing
     * root def is not caught here.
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
            // Only Python and R envs exist, so any other language is a programming error.
            throw new Error("unreachable");
        }
    }
    
    private File createNonVersionedEnv(
            AuthCtx authCtx, EnvLang envLang, String envName, AutomationNewEnvSpec spec, SmartLogTailBuilder logTailBuilder, File log, InfoMessages ret) throws Exception {
        File envFolder = getEnvRootDir(envLang, envName);

        // This dispatches on language. For a language other than Python and R, nothing is created
        // and the folder is still returned.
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
        
        File envRootDir = getEnvRootDir(envLang, envName);
        
        AbstractEnvDesc envDesc = null;
        // envDesc stays null for a language other than Python and R.
        switch (envLang) {
            case PYTHON: {
                envDesc = CodeEnvImportUtils.importPythonEnvInFolder(authCtx, envRootDir, exportedEnvDir,
                        getEnvLogsDir(EnvLang.PYTHON, envName), deploymentMode, specMode, logTailBuilder, null);
                
                File descFolder = DKUFileUtils.getWithin(envRootDir, "desc");
                File resourcesFolder = DKUFileUtils.getWithin(envRootDir, "resources");
                File envFolder = DKUFileUtils.getWithin(envRootDir, "env");
                
                // The resources init script runs only when asked for and the env installs core
                // packages. The cast relies on Python imports always producing a PythonEnvDesc.
                if (updateResources && ((PythonEnvDesc) envDesc).installCorePackages) {
                    // The env is marked not ready while the script runs, so it is not used
                    // half-updated.
                    CodeEnvImportUtils.markManagedNotReady(envRootDir);
                    File log = ApplicationConfigurator.getFile(getEnvLogsDir(envLang, envName), "updatePythonEnvResources.log");
                    DKUFileUtils.mkdirsParent(log);
                    boolean successfulRun = PythonCodeEnvUtils.maybeRunResourcesInitScript(authCtx, envName,
                            descFolder, envFolder, resourcesFolder, logTailBuilder, log, null);
                    // The folder snapshot is refreshed only after a successful script run. A
                    // failed run leaves the previous snapshot.
                    if (successfulRun) {
                        CodeEnvImportUtils.updateEnvFolderSnapshotFromActualData(authCtx, envLang, envRootDir, logTailBuilder, log);
                    }
                    // The env is marked ready again whether or not the script succeeded.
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
    
    public EnvVersionRef importNewCodeEnvVersion(AuthCtx authCtx, EnvLang envLang, String envName, File exportedEnvDir, CodeEnvDeploymentMode deploymentMode, EnvImportSpecificationMode specMode, 
            @Nullable AbstractCodeEnvExtraSettings overrideDescDirSettings,
            boolean updateResources,
            SmartLogTailBuilder logTailBuilder) throws Exception {
        
        // Each import gets a new version folder and never reuses an existing one. The number is
        // turned into the folder name by formatVersionId.
        long newVersionId = getNextAvailableImportVersion(envLang, envName);
        File versionFolder = getEnvVersionDir(envLang, envName, formatVersionId(newVersionId));
        
        // overrideDescDirSettings may be null, in which case the import keeps the exported desc
        // settings. The non-versioned import always passes null.
        logger.infoV("Importing new version of env %s %s depl=%s ism=%s odds=%s", envLang, envName, deploymentMode, specMode, JSON.log(overrideDescDirSettings));
        
        switch (envLang) {
            case PYTHON: {
                CodeEnvImportUtils.importPythonEnvInFolder(authCtx, versionFolder, exportedEnvDir,
                        getEnvLogsDir(EnvLang.PYTHON, envName), deploymentMode, specMode, logTailBuilder, overrideDescDirSettings);
                // Resolves to the same folder as versionFolder. The desc is then reread from disk
                // because the import call's result is not kept.
                File versionRootDir = getEnvVersionDir(envLang, envName, versionFolder.getName());
                File versionDescFolder = DKUFileUtils.getWithin(versionRootDir, "desc");
                File versionResourcesFolder = DKUFileUtils.getWithin(versionRootDir, "resources");
                File versionEnvFolder = DKUFileUtils.getWithin(versionRootDir, "env");
                AbstractEnvDesc versionDesc = JSON.parseFile(DKUFileUtils.getWithin(versionDescFolder, "desc.json"), envLang.getDescClazz());
                
                // This follows the same resources step as the non-versioned import: not ready
                // during the script, snapshot refreshed only on success, ready afterwards. Its log
                // is importPythonEnv.log rather than updatePythonEnvResources.log.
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
        // The version id returned to callers is the folder name, which is the same string
        // findMatchingEnvVersion returns.
        ret.envVersion = versionFolder.getName();
        logger.info("Imported version " + versionFolder.getName() + " of " + envName);
        return ret;
    }
}
