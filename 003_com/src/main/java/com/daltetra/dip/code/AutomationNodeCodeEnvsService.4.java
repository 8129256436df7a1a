package com.daltetra.dip.code;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.code.CodeEnvModel.AbstractAutomationUIEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnvVersion;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.ContainerConfBearingDesc;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterService.KernelSpec;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads and writes automation-node code env definitions on disk. Each env has an env.json at its
 * root. Version files sit either in that root or in one directory per version, depending on the
 * deployment mode.
 */
@Service
public class AutomationNodeCodeEnvsService {
    @Autowired private IJupyterService jupyterService;

    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");

    /**
     * Builds the UI view of one R env version. path always points to versionRootDir/env. When
     * desc/desc.json is missing, only versionId and path are set and the rest keep their defaults.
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

        // spec holds the requested package lists and actual holds the installed ones. Any absent
        // file leaves its field null.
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

        // Mandatory lists are filled only when core packages are installed. The conda list is
        // added only for conda-based envs.
        if (((REnvDesc)ret.desc).installCorePackages) {
            if (((REnvDesc)ret.desc).conda) {
                ret.mandatoryCondaEnvironment = CodeEnvPackageSystems.CONDA_R.getMandatoryPackageList(ret.desc);
            }
            ret.mandatoryPackageList = CodeEnvPackageSystems.R.getMandatoryPackageList(ret.desc);
        }
        return ret;
    }

    /**
     * Permission fields are taken from the UI only when mayUpdatePermissions is set. Otherwise the
     * stored owner and permissions are kept.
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

        // env.json is written before any version is saved. If a version save then throws, the root
        // settings are already updated.
        JSON.prettyToFile(rootDef, new File(envDir,"env.json"));

        // Deployment modes not listed here, such as design modes, reach the default branch and
        // throw an Error.
        switch (rootDef.deploymentMode) {
            case EXTERNAL_CONDA_NAMED:
            case AUTOMATION_NON_MANAGED_PATH:
            case PLUGIN_MANAGED:
            case PLUGIN_NON_MANAGED:
            case BUSINESS_APP_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
            case DSS_INTERNAL:
                // Declared in this case. The later cases reuse it because a switch body shares one
                // scope.
                File versionRootDir = getEnvRootDir(envLang, envName);
                AbstractAutomationUIEnvVersion<?> uiVersion = upe.noVersion;
                saveEnvVersionForUI(envLang, upe, versionRootDir, uiVersion);
                break;
            case AUTOMATION_VERSIONED:
                List<? extends AbstractAutomationUIEnvVersion<?>> versions = upe.versions;
                // Each version is written to its own version directory, keyed by its versionId.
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

        // Failing to link to the named conda env is only logged, and the save still completes.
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
     * Saving one version is allowed only for versioned envs. Single-directory modes are rejected
     * with a coded error, and any other mode throws an Error.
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
     * Loads the existing desc.json and overwrites only the fields listed below, so any other field
     * in the file keeps its stored value. The file must already exist. uiVersion must be the
     * version class that matches envLang, or the cast fails.
     */
    private void saveEnvVersionForUI(EnvLang envLang, AutomationUIEnv<?> upe, final File versionRootDir, final AbstractAutomationUIEnvVersion<?> uiVersion) throws Exception {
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
                // The API node resources flag is only accepted from the UI while code env
                // resources are enabled in the security settings. Otherwise it is forced off.
                if (securitySettings.enableCodeEnvResources) {
                    desc.updateResourcesApiNode = ((PythonEnvDesc)pVersion.desc).updateResourcesApiNode;
                } else {
                    desc.updateResourcesApiNode = false; // Do not allow when security setting is disabled
                }
                // upe is null when a single version is saved on its own, and then the stored
                // external conda env name is cleared.
                desc.externalCondaEnvName = upe == null ? null : upe.externalCondaEnvName;
                desc.predefinedContainerHooks = ((PythonEnvDesc)pVersion.desc).predefinedContainerHooks;
                // This copies the container settings from the version's desc. The next four lines
                // then overwrite the same four conf fields with the values held on the version
                // object itself, so those win.
                setContainerConfigurationForEnv(desc, pVersion.desc);
                desc.containerConfs = pVersion.containerConfs;
                desc.allContainerConfs = pVersion.allContainerConfs;
                desc.allSparkKubernetesConfs = pVersion.allSparkKubernetesConfs;
                desc.sparkKubernetesConfs = pVersion.sparkKubernetesConfs;
                JSON.prettyToFile(desc, descDesc);

                // A null spec leaves the existing file untouched. A non-null spec replaces the
                // file contents, because append is false.
                if (pVersion.specCondaEnvironment != null) {
                    try (FileOutputStream fos = new FileOutputStream(specFile, false)) {
                        fos.write(pVersion.specCondaEnvironment.getBytes(StandardCharsets.UTF_8));
                    }
                }
                if (pVersion.specPackageList != null) {
                    try (FileOutputStream fos = new FileOutputStream(reqFile, false)) {
                        fos.write(pVersion.specPackageList.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Unlike the spec files, the resources init script is rewritten on every save,
                // with no null check.
                try (FileOutputStream fos = new FileOutputStream(resourcesInitScriptFile, false)) {
                    fos.write(pVersion.resourcesInitScript.getBytes(StandardCharsets.UTF_8));
                }

                break;

            // R versions carry no resources init script and no docker image resources, so only
            // spec files are written here.
            case R:
                AutomationUIREnvVersion rVersion = (AutomationUIREnvVersion) uiVersion;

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
     * Assigns the container and Dockerfile fields from source to target. Null source values also
     * overwrite the target.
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
     * Only versioned envs expose individual versions. Design-mode envs get a distinct error code
     * because they cannot exist on an automation node.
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
     * Kernel spec lookup never fails the caller. Any exception is logged and recorded on env as an
     * unknown kernel spec status.
     */
    private void addKernelSpecNameIfExists(String envName, AutomationUIEnv<?> env) throws IOException {
        try {
            List<KernelSpec> kernelSpecs = jupyterService.listKernelSpecs();

            // DSS_INTERNAL and any other mode not named here fall to the external lookup, which
            // writes to noVersion.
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
     * Specs with a blank envName are skipped. If several specs match, the last one in the list
     * wins.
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
     * Same matching as the external lookup, but the name is stored on currentVersion.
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

    private void addNoVersionKernelSpecNameIfExists(String envName, AutomationUIEnv<?> env, List<KernelSpec> kernelSpecs) throws Error {
        for (KernelSpec kernelSpec : kernelSpecs) {
            if (StringUtils.isNotBlank(kernelSpec.envName)) {
                if (kernelSpec.envName.equals(envName)) {
                    env.noVersion.kernelSpecName = kernelSpec.name;
                }
            }
        }
    }

    private void addVersionedKernelSpecNameIfExists(String envName, AutomationUIEnv<?> env, List<KernelSpec> kernelSpecs) throws Error {
        for (AbstractAutomationUIEnvVersion<?> version: env.versions) {
            addKernelSpecNamesIfExists(envName, version, kernelSpecs);
        }
    }

    /**
     * Each link is split into a project key and a bundle id. A kernel spec matches only when env
     * name, project key and bundle id are all equal. Names are stored per link, and a later match
     * replaces an earlier one.
     */
    private void addKernelSpecNamesIfExists(String envName, AbstractAutomationUIEnvVersion<?> env, List<KernelSpec> kernelSpecs) {
        for (String link : env.links) {
            Pair<String, String> projectKeyBundle = AutomationNodeManagedEnvUtils.readProjectKeyBundleFromLink(link);
            String projectKey = projectKeyBundle.first;
            String bundleId = projectKeyBundle.second;
            logger.info("Looking for jupyter kernels to " + projectKey + "." + bundleId);
            for (KernelSpec kernelSpec : kernelSpecs) {
                // Calling equals on the known values means null fields on a kernel spec simply
                // fail to match.
                if (envName.equals(kernelSpec.envName) && projectKey.equals(kernelSpec.projectKey) && bundleId.equals(kernelSpec.bundleId)) {
                    env.kernelSpecNames.put(link, kernelSpec.name);
                }
            }
        }
    }
}
