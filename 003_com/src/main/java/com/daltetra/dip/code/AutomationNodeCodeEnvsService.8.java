package com.daltetra.dip.code;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.containers.images.ContainerExecDockerFilePreparer;
import com.daltetra.dip.containers.images.ContainerExecImagesBuilder;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.imagerebuild.CodeEnvImageBuildService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service for the automation node's code environments: resource files, descriptor files,
 * Docker image builds, and the Python env lists used for MLflow and test compatibility.
 */
@Service
public class AutomationNodeCodeEnvsService {
    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private IPermissionsService permissionsService;
    
    @Autowired
    private AutomationBundlesService automationBundlesService;


    @Autowired
    private CodeEnvImageBuildService imageBuilder;

    public String deleteResource(final CodeEnvModel.EnvLang envLang, final String envName, final String path, final String versionId) throws IOException, DKUSecurityException {
        
        // resolveSafely keeps the target inside the resources folder of this env or version. A
        // path that does not exist is not an error: the call returns normally, so repeating a
        // delete is harmless.
        File fileToDelete = PythonCodeEnvUtils.resolveSafely(new File(getResourcesPath(envLang, envName, versionId)), path);
        if(fileToDelete.exists()) {
            DKUFileUtils.forceDelete(fileToDelete);    
        }
        
        // Returns the relative path as the caller gave it, not a resolved absolute one.
        return path;
    }
    
    public FSBrowsePath renameResource(final CodeEnvModel.EnvLang envLang, final String envName, String path, String newName, final String versionId) throws IOException, DKUSecurityException {
        // The new name is checked and turned into a sibling path first, so a rename is a move
        // within the same folder.
        String destPath = CodeEnvUtilsBase.validateAndGetRenamedResourcePath(path, newName);
        
        return  moveResource(envLang,  envName,  path,  destPath, versionId);
    }

    public FSBrowsePath moveResource(final CodeEnvModel.EnvLang envLang, final String envName, String sourcePath, String destPath, final String versionId) throws IOException, DKUSecurityException {
        String resourcesPath = getResourcesPath(envLang, envName, versionId);
    
        File resourcesFolder = new File(resourcesPath);
    
        File sourceFile = CodeEnvUtilsBase.resolveSafely(resourcesFolder, sourcePath);
        File destFile = CodeEnvUtilsBase.resolveSafely(resourcesFolder, destPath);
        try {
          // Files.move is called without REPLACE_EXISTING, so an existing destination is never
          // overwritten. FileAlreadyExistsException extends IOException, so its catch must stay
          // before the general one or the clearer message is lost.
          Files.move(sourceFile.toPath(), destFile.toPath());
        } catch (FileAlreadyExistsException e) {
          throw new IOException("File name " + destPath + " already exists", e);
        } catch(IOException e) {
          throw new IOException("Error renaming file " + sourcePath, e);
        }
    
        // The result lists the folder that held the source, relative to the resources root.
        return FSBrowsePath.browse(resourcesPath, Paths.get(sourcePath).getParent().toString(), true);
    }
    
    public CodeEnvModel.CodeEnvResourcesEnvVariables getResourcesEnvVars(final CodeEnvModel.EnvLang envLang, final String envName, final String versionId) throws IOException {
        CodeEnvModel.CodeEnvResourcesEnvVariables resourcesEnvVariables = new CodeEnvModel.CodeEnvResourcesEnvVariables();
        if(envLang == CodeEnvModel.EnvLang.PYTHON) {
            File envDir;
            // A blank versionId reads from the env root. Non-Python languages always get an empty
            // object.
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

    public CodeEnvModel.CodeEnvResourcesModelsMeta getResourcesModelsMeta(final CodeEnvModel.EnvLang envLang, final String envName, final String versionId) throws IOException {
        CodeEnvModel.CodeEnvResourcesModelsMeta resourcesModelsMeta = new CodeEnvModel.CodeEnvResourcesModelsMeta();
        // A blank envName also yields the empty default instead of a lookup.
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
                
                // The sizes event is published only when models_meta.json exists.
                IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent("codeenv-list-resources-models", 
                        JSON.toJsonObject(resourcesModelsMeta.getResourcesModelsMetaSizes()));
                
                pubSubService.publish(new ReflectedEventEvent(event));
            }
        }
        
        return resourcesModelsMeta;
    }
    
    public static File getEnvRootDir(CodeEnvModel.EnvLang envLang, String envName) {
        return AutomationNodeCodeEnvsAccessService.getEnvRootDir(envLang, envName);
    }
    
    private File getEnvVersionsDir(CodeEnvModel.EnvLang envLang, String envName) {
        return ApplicationConfigurator.getFile(new String[] {"acode-envs", envLang.getFolderName(), envName, "versions"});
    }

    @NullMarked
    public CodeEnvModel.AbstractEnvDesc getEnvDesc(String envName, CodeEnvModel.EnvLang envLang, Optional<String> envVersionIdOptional) throws IOException {
        return AutomationNodeManagedEnvUtils.getEnvDesc(envLang, envName, envVersionIdOptional);
    }  
    
    private static File getEnvVersionDir(CodeEnvModel.EnvLang envLang, String envName, @NonNull String version ) {
        // The @NonNull annotation is not checked at run time, so null, empty and whitespace-only
        // versions are rejected here.
        if(StringUtils.isBlank(version)) {
            throw new IllegalArgumentException("Version not specified");
        }
        return ApplicationConfigurator.getFile(new String[] {"acode-envs", envLang.getFolderName(), envName, "versions", version});
    }

    public File getEnvLogsDir(CodeEnvModel.EnvLang envLang, String envName) {
        return ApplicationConfigurator.getFile(new String[] {"acode-envs", "logs", envLang.getFolderName(), envName});
    }
    
    
    private long getNextAvailableImportVersion(CodeEnvModel.EnvLang envLang, String envName) {
        File versionsFolder = new File(getEnvRootDir(envLang, envName), "versions");
        // highestFileNumber gives -1 when no numbered "v." entry exists, so the first import gets
        // 1. With v.1 and v.3 present, the next number is 4 and gaps are not reused.
        long highest = DKUFileUtils.highestFileNumber(versionsFolder, "v.");
        if (highest == -1) {
            return 1L;
        } else {
            return highest + 1;
        }
    }


    /**
     * Keeps the "v." prefix that getNextAvailableImportVersion scans for: 4 becomes "v.4".
     */
    static String formatVersionId(long versionNumber) {
        return "v." + versionNumber;
    }
    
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
        
        // Each image gets its own temporary build folder, and AutoDelete removes it after every
        // attempt. A failed build only adds a warning, so the returned list can be shorter than
        // the builder list, or empty.
        for (ContainerExecImagesBuilder imageBuilder : imageBuilders) {
            try (AutoDelete buildDir = DSSTempUtils.getTempFolder("docker-image", "codeenv-" + envName)) {
                switch(lang) {
                case PYTHON:
                    // Python envs are assumed to carry a PythonEnvDesc. Resources must be copied
                    // before prepareForPythonEnv writes into the same build folder.
                    copyPythonResources((CodeEnvModel.PythonEnvDesc) desc, lang, envName, envVersion, imageBuilder, buildDir);
                    imageBuilder.prepareForPythonEnv(buildDir);
                    break;
                case R:
                    imageBuilder.prepareForREnv(buildDir);
                    break;
                default:
                        // Languages other than Python and R fail here, and the catch below turns
                        // that into a warning.
                        throw new UnsupportedOperationException("Unsupported lang " + lang);
                }
                           
                // Every image writes its Dockerfile dump to the same file beside the build log.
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
    
    public void copyPythonResources(CodeEnvModel.PythonEnvDesc desc, CodeEnvModel.EnvLang lang, String envName, String envVersion, ContainerExecDockerFilePreparer imageBuilder, File buildDir) throws IOException {
        CodeEnvModel.PythonEnvDesc.DockerImageResourcesOptions dockerImageResourcesOption = desc.dockerImageResources;
        // The resources folder is copied only for COPY and COPY_THEN_INIT. resources_env.json
        // below is copied whatever this option is.
        if(dockerImageResourcesOption == CodeEnvModel.PythonEnvDesc.DockerImageResourcesOptions.COPY || dockerImageResourcesOption == CodeEnvModel.PythonEnvDesc.DockerImageResourcesOptions.COPY_THEN_INIT) {
            // Copy the resources directory if there is one and the env is set up to copy the resources
            File resourcesDirectory = new File(getResourcesPath(lang, envName, envVersion));
            if(resourcesDirectory.exists()) {
                logger.info("Copying resources directory to build directory");
                DKUFileUtils.copyDirectory(resourcesDirectory, DKUFileUtils.getWithin(buildDir, imageBuilder.getResourcesDir()));
            }
        }

        File envDir;
        // A blank version means an unversioned env, whose files sit under the env root instead of
        // versions/<id>.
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
    
    public CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> getEnvSpecData (
            File versionDescFolder,
            CodeEnvModel.AbstractEnvDesc desc,
            CodeEnvModel.EnvLang lang) throws IOException {
        CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData = new CodeEnvModel.EnvSpecData<>();
        specData.desc = desc;
        // f joins chunks with "/": (desc, "spec", "environment.spec") gives
        // desc/spec/environment.spec. A spec file that is missing leaves its field unset.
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

    private File f(File parent, String... chunks) {
        return new File(parent, StringUtils.join(chunks, "/"));
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");

    public List<PythonCodeEnvPackagesUtils.CodeEnvMLflowCompat> getEnvListWithMLflowCompat_NT(AuthCtx authCtx, String projectKey) throws Exception {
        List<PythonCodeEnvPackagesUtils.CodeEnvMLflowCompat> envsWithMLflowCompat = new ArrayList<>();

        for (PythonCodeEnvPackagesUtils.PythonEnvPackages env : getPythonEnvs_NT(authCtx, projectKey)) {
            envsWithMLflowCompat.add(new PythonCodeEnvPackagesUtils.CodeEnvMLflowCompat(env));
        }

        return envsWithMLflowCompat;
    }

    public List<PythonCodeEnvPackagesUtils.CodeEnvTestCompat> getEnvListWithTestCompat_NT(AuthCtx authCtx, String projectKey) throws Exception {
        List<PythonCodeEnvPackagesUtils.CodeEnvTestCompat> envsWithTestCompat = new ArrayList<>();

        for (PythonCodeEnvPackagesUtils.PythonEnvPackages env : getPythonEnvs_NT(authCtx, projectKey)) {
            envsWithTestCompat.add(new PythonCodeEnvPackagesUtils.CodeEnvTestCompat(env));
        }

        return envsWithTestCompat;
    }
    
    private List<PythonCodeEnvPackagesUtils.PythonEnvPackages> getPythonEnvs_NT(AuthCtx authCtx, String projectKey) throws Exception {
        List<CodeEnvModel.CodeEnvListItem> envList = listCodeEnvs();
        
        // Plugin and business app environments are left out; only accessible Python envs are kept
        Set<CodeEnvModel.CodeEnvDeploymentMode> pluginOrAppModes = Sets.newHashSet(CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_MANAGED, CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_NON_MANAGED, CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_MANAGED, CodeEnvModel.CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED);
        List<String> authorizedEnvNameList = new ArrayList<>();
        // Only the permission checks run inside the read transaction. Package loading below
        // happens after it is closed.
        try (Transaction t = this.transactionService.beginRead()) {
            for(CodeEnvModel.CodeEnvListItem env : envList) {
                if (!pluginOrAppModes.contains(env.deploymentMode) && 
                        env.envLang.equals(CodeEnvModel.EnvLang.PYTHON) && 
                        this.permissionsService.hasAnyCodeEnvAccess(authCtx, env.envLang, env.envName)) {
                    authorizedEnvNameList.add(env.envName);
                }
            }
        }
        
        List<PythonCodeEnvPackagesUtils.PythonEnvPackages> ret = new ArrayList<>(); 
        for (String envName : authorizedEnvNameList) {
            PythonCodeEnvPackagesUtils.PythonEnvPackages pythonEnvPackages = getPythonEnvPackages(projectKey, envName);
            // Envs whose version cannot be resolved for this project are left out, not reported as
            // errors.
            if (null != pythonEnvPackages) {
                ret.add(pythonEnvPackages);
            }
        }
        
        return ret;
    }

    public PythonCodeEnvPackagesUtils.PythonEnvPackages getPythonEnvPackages(String projectKey, String envName) throws Exception {
        CodeEnvModel.AutomationUIPythonEnv env = getPythonEnvForUI(envName, false);
        CodeEnvModel.AutomationUIPythonEnvVersion version = getPythonEnvVersion(projectKey, env);
        if (version != null) {
            return PythonCodeEnvPackagesUtils.getEnvPackages(env, version);
        }

        return null;
    }
        
    public CodeEnvModel.AutomationUIPythonEnvVersion getPythonEnvVersion(String projectKey, CodeEnvModel.AutomationUIPythonEnv env) throws Exception {
        CodeEnvModel.AutomationUIPythonEnvVersion version;
        // Only AUTOMATION_VERSIONED depends on the project. The other modes take the single
        // version the env exposes.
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
            // Reached only if a new deployment mode is added without updating this switch.
            throw new Error("unreachable");
        }

        return version;
    }
    
    private CodeEnvModel.AutomationUIPythonEnvVersion findCurrentCodeEnvVersion(String projectKey, CodeEnvModel.AutomationUIPythonEnv env) throws IOException {
        // Versions are resolved against the project's active bundle only, not any older bundle.
        CommonBundleUtils.BundleDetails bundle = this.automationBundlesService.getBundleDetails(projectKey, CommonBundleUtils.getActiveBundleId(projectKey));
        CodeEnvModel.EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(CodeEnvModel.EnvLang.PYTHON, env.envName, projectKey, bundle.bundleId);
        // A null result means the project's active bundle has no link to this env, so the caller
        // drops it.
        if(versionRef == null) {
            logger.info("Skipping versioned code environment " + env.envName + " since project " + projectKey + " does not reference it.");
            return null;
        }
        
        // The version is matched by its id string; StringUtils.equals treats two nulls as equal
        // and never throws on null.
        CodeEnvModel.AutomationUIPythonEnvVersion version = env.versions.stream()
            .filter(v -> StringUtils.equals(versionRef.envVersion, v.versionId))
            .findFirst()
            .orElse(null);
        
        if (version == null) {
            logger.info("Skipping versioned code environment " + env.envName + " since project " + projectKey + " references its version " + versionRef.envVersion + ", which does not exist.");
        }
        
        return version;
    }
    
}
