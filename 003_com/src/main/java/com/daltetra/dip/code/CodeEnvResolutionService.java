/*
 * Works out, for a named Python or R code environment, where its files live on disk and how to
 * launch its interpreter: command lines, process environment variables and Spark settings. Every
 * lookup first checks the node type. A design node reads the env's desc.json under code-envs/desc
 * and runs it from code-envs. An automation node reads env.json under acode-envs, whose
 * deploymentMode selects either the env's own env and desc folders or, for versioned envs, a
 * version folder found through the project's bundle link. A null or "__BUILTIN_ENV__" name instead
 * takes its interpreter from process variables such as DKUPYTHONBIN and DKURBIN. The Spark setup
 * methods write into a caller-supplied ExecutionEnv rather than returning a value.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesEnvVariables;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton. The static path helpers can be called without an instance, but checkEnvExists
 * and getPythonInterpreterVersion need the two injected access services.
 */
@Service
public class CodeEnvResolutionService implements ICodeEnvResolutionService {
	
	/**
	 * Design-node checks and interpreter lookup are delegated here; only checkEnvExists and
	 * getPythonInterpreterVersion use it.
	 */
	@Autowired
	private DesignNodeCodeEnvsAccessService designNodeCodeEnvsAccessService;
	/**
	 * Automation-node counterpart of the field above, used by the same two methods.
	 */
	@Autowired 
	private AutomationNodeCodeEnvsAccessService automationNodeCodeEnvsAccessService;
	
    /**
     * Key under which getEnvironmentVariablesForPythonCmd exposes the env name to the launched
     * Python process.
     */
    public static final String CODE_ENV_NAME_ENV_VAR_NAME = "DKU_CODE_ENV_NAME";
    /**
     * Key holding the absolute path of the env's resources folder; it is set only for managed
     * envs.
     */
    public static final String CODE_ENV_RESOURCES_PATH_ENV_VAR_NAME = "DKU_CODE_ENV_RESOURCES_PATH";
    
    /**
     * Relative path of the R launcher inside an env root, chosen once when the class loads: R.cmd
     * on Windows, plain R elsewhere. Only getRCommandForEnvRoot uses it.
     */
    private static String rBinary = DKUtils.isOsWindows() ? "bin/R.cmd" : "bin/R";
    private static final DKULogger logger = DKULogger.getLogger("dku.code.envs.resolution");

    /**
     * Same as the four-argument form, with the node type taken from the running node.
     */
    public static File getEnvDescDir(String envName, EnvLang envLang, String versionOrBundleId) {
        return getEnvDescDir(envName, envLang, versionOrBundleId, ApplicationConfigurator.getNodeType());
    }
    
    /**
     * A non-automation node keeps every env's desc folder under code-envs/desc/<lang
     * folder>/<name> and ignores versionOrBundleId. An automation node resolves it through
     * getAutomationEnvDir, so a non-null id there must start with "v." or "bundle-".
     */
    public static File getEnvDescDir(String envName, EnvLang envLang, String versionOrBundleId, DSSNodeType nodeType) {
    	if (nodeType != DSSNodeType.AUTOMATION) {
    		return DKUApp.getFile("code-envs", "desc", envLang.getFolderName(), envName);
    	} else {
    		return getAutomationEnvDir(envName, envLang, versionOrBundleId, "desc");
    	}
    }
    
    /**
     * Lists every desc folder an env may have. An automation env in AUTOMATION_VERSIONED mode
     * yields one per version folder. Every other case yields a single folder from getEnvDescDir
     * with no version. Throws IOException if the automation env.json cannot be parsed.
     */
    public static File[] getEnvDescDirs(String envName, EnvLang envLang) throws IOException {
    	if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
            File envRootDir = ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName);
            // env.json at the env root records the deployment mode, which decides whether the env
            // has version folders.
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), AutomationEnvRootDef.class);
            if (rootDef.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
            	// one desc dir per "v.*" version folder
            	File[] files = ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName, "versions").listFiles(new FileFilter() {
					@Override
					public boolean accept(File f) {
						// Only directories whose name starts with "v." count as versions. For
						// example versions/v.1, versions/v.2 and a plain file versions/notes give
						// two entries. listFiles gives no guaranteed order.
						return f.isDirectory() && f.getName().startsWith("v.");
					}
				});
                // listFiles returns null when the versions folder is missing or cannot be read; an
                // empty array is returned so callers can loop without a null check.
                if (files == null) {
                	return new File[0];
                }
            	// Each version folder is replaced in place by its desc subfolder, so versions/v.2
            	// becomes versions/v.2/desc.
            	for (int i = 0; i < files.length; i++) {
            		files[i] = new File(files[i], "desc");
            	}
            	return files;
            }
    	}
        // Design nodes and non-versioned automation envs have one desc folder. On automation the
        // null id gives acode-envs/<lang folder>/<name>/desc.
        return new File[] { getEnvDescDir(envName, envLang, null) };
    }
    
    /**
     * Resources-folder counterpart of getEnvDescDir, with the same node-type split and the same
     * rule on versionOrBundleId.
     */
    public static File getEnvResourcesDir(String envName, EnvLang envLang, String versionOrBundleId, DSSNodeType nodeType) {
    	if (nodeType != DSSNodeType.AUTOMATION) {
    		return DKUApp.getFile("code-envs", "resources", envLang.getFolderName(), envName);
    	} else {
    		return getAutomationEnvDir(envName, envLang, versionOrBundleId, "resources");
    	}
    }
    
    /**
     * Folder holding the installed interpreter and packages. On design it is code-envs/<lang
     * folder>/<name>. On automation it is the "env" subfolder picked by getAutomationEnvDir.
     */
    public static File getActualEnvDir(String envName, EnvLang envLang, String versionOrBundleId, DSSNodeType nodeType) {
        if (nodeType != DSSNodeType.AUTOMATION) {
            return DKUApp.getFile("code-envs", envLang.getFolderName(), envName);
        } else {
            return getAutomationEnvDir(envName, envLang, versionOrBundleId, "env");
        }
    }

    /**
     * Maps an automation env and an optional version or bundle id to one of its subfolders named
     * by thing ("desc", "resources" or "env"). The id's prefix picks the parent folder.
     */
    private static File getAutomationEnvDir(String envName, EnvLang envLang, String versionOrBundleId, String thing) {
        // No id means the env's single, unversioned layout directly under its root, for example
        // acode-envs/<lang folder>/myenv/env.
        if (versionOrBundleId == null) {
            return DKUApp.getFile("acode-envs", envLang.getFolderName(), envName, thing);
        }
        else if (versionOrBundleId.startsWith("v.")) {
            // A version id such as "v.3" selects acode-envs/<lang
            // folder>/myenv/versions/v.3/<thing>.
            return DKUApp.getFile("acode-envs", envLang.getFolderName(), envName, "versions", versionOrBundleId, thing);
        }
        else if (versionOrBundleId.startsWith("bundle-")) {
            // A bundle id such as "bundle-x" selects the links/bundle-x folder, so a bundle-linked
            // copy is reached by bundle name rather than version.
            return DKUApp.getFile("acode-envs", envLang.getFolderName(), envName, "links", versionOrBundleId, thing);
        }
        // Any other non-null id is rejected, because the prefixes above are the only layouts this
        // method knows.
        throw new IllegalArgumentException("Unknown code env version or bundle id: " + versionOrBundleId);
    }

    /**
     * Instance entry point that uses the running node's type.
     */
    public String getEnvVersionToUseForContainerImageLookup(String envName, EnvLang envLang, String projectKey) throws IOException {
        return getEnvVersionToUseForContainerImageLookup(envName, envLang, projectKey, ApplicationConfigurator.getNodeType());
    }
    
    /**
     * Returns the version suffix to use when looking up a container image for the env, or null
     * when no suffix applies. Only AUTOMATION_VERSIONED envs on an automation node get a suffix.
     */
    public static String getEnvVersionToUseForContainerImageLookup(String envName, EnvLang envLang, String projectKey, DSSNodeType nodeType) throws IOException {
        // A null or builtin name, and every non-automation node, need no suffix and skip reading
        // env.json.
        if (envName == null || "__BUILTIN_ENV__".equals(envName) || nodeType != DSSNodeType.AUTOMATION) {
            return null;
        }
        File envRootDir = ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName);
        AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), AutomationEnvRootDef.class);
        // The mode read from env.json decides the outcome: null, a bundle-derived suffix, or an
        // exception.
        switch (rootDef.deploymentMode) {
            case AUTOMATION_SINGLE:
            case BUSINESS_APP_MANAGED:
            case DSS_INTERNAL:
            case PLUGIN_MANAGED:
                return null;
            case AUTOMATION_VERSIONED:
                // The suffix comes from the bundle currently active for the project and is built
                // by AutomationNodeManagedEnvUtils.getBundleSuffix.
                String bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                return AutomationNodeManagedEnvUtils.getBundleSuffix(projectKey, bundleId);
            // Non-managed envs are rejected with ERR_CODEENV_INCORRECT_ENV_TYPE rather than
            // returning null, so the caller learns no image suffix can be derived.
            case AUTOMATION_NON_MANAGED_PATH:
            case BUSINESS_APP_NON_MANAGED:
            case EXTERNAL_CONDA_NAMED:
            case PLUGIN_NON_MANAGED:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Non-managed code environment " + rootDef.deploymentMode);
            // Design-side modes should not appear in an automation env.json and are rejected with
            // the same error code.
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
        }
        // Reached only if the mode matches none of the cases above.
        return null;    
    }

    /**
     * Throws if the named env is not available on this node. The check goes to the access service
     * for the node type.
     */
    public void checkEnvExists(EnvLang envLang, String envName) throws IOException {
    	// An empty name or the builtin env always exists and is not checked.
    	if (StringUtils.isEmpty(envName) || StringUtils.equals("__BUILTIN_ENV__", envName)) {
    		return;
    	}
		switch (ApplicationConfigurator.getNodeType()) {
	    	case AUTOMATION:
	            automationNodeCodeEnvsAccessService.checkEnvExists(envLang, envName);
	            break;
	        case DESIGN:
	        	designNodeCodeEnvsAccessService.checkEnvExists(envLang, envName);
	        	break;
	        // Node types other than AUTOMATION and DESIGN are treated as impossible and raise an
	        // Error rather than an IOException.
	        default:
	        	throw new Error("unreachable");
		}
	}

    /**
     * Uses the project's active bundle when the env turns out to be versioned.
     */
    @Override
    public List<String> getPythonCmd(String envName, String projectKey, List<String> args) throws IOException {
        return getPythonCmdAndGetBundleIdIfNull(envName, projectKey, null, args);
    }
    
    /**
     * Builds the extra environment variables for launching Python in the named env. Returns a
     * fresh mutable map the caller may add to.
     */
    @Override
    public Map<String, String> getEnvironmentVariablesForPythonCmd(String envName, String projectKey) throws IOException {
        Map<String, String> environmentVariablesForPythonCmd = new HashMap<>();
        // The telemetry user agent is set before the builtin check, so it is present in every
        // returned map, even for the builtin env.
        environmentVariablesForPythonCmd.put("_DKU_AWS_USER_AGENT_TELEMETRY", AWSClientBrokerService.getTelemetryUserAgent());
        
        // The builtin env gets nothing beyond the telemetry entry.
        if (envName == null || "__BUILTIN_ENV__".equals(envName)) {
            return environmentVariablesForPythonCmd;
        }
        
        // Skips the name variable for an empty or whitespace-only name.
        if (StringUtils.isNotBlank(envName)) {
            environmentVariablesForPythonCmd.put(CODE_ENV_NAME_ENV_VAR_NAME, envName);
        }
        
        // The design branch and each managed automation case repeat one sequence: the resources
        // path, then variables from resources_env.json, then the CUDA adjustment. The only
        // difference is the folder each reads from.
        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        // On design the resources and desc folders are looked up directly by env name; no env.json
        // is read.
        if (nodeType == DSSNodeType.DESIGN) {
            File resourcesRootDir = ApplicationConfigurator.getFile("code-envs", "resources", EnvLang.PYTHON.getFolderName(), envName);
            environmentVariablesForPythonCmd.put(CODE_ENV_RESOURCES_PATH_ENV_VAR_NAME, resourcesRootDir.getAbsolutePath());
            // resources_env.json sits under desc/actual; when the file is absent no extra
            // variables are added.
            File resourcesEnvVariablesFile = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.PYTHON.getFolderName(), envName, "actual", "resources_env.json");
            if (resourcesEnvVariablesFile.exists()) {
                CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvVariablesFile, CodeEnvResourcesEnvVariables.class);
                // Entries from resources_env.json, resolved against the resources folder, are put
                // after the name and path keys, so an entry with the same key replaces them.
                environmentVariablesForPythonCmd.putAll(resourcesEnvVariables.resolve(resourcesRootDir));
            }
            
            // The CUDA adjustment needs a known interpreter; a null interpreter skips it. This
            // call also runs checkEnvExists, so a missing env fails here with an IOException.
            StandardPythonInterpreter pythonInterpreter = getPythonInterpreterVersion(envName, projectKey);
            if (pythonInterpreter != null) {
                File specRequirementsFile = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.PYTHON.getFolderName(), envName,
                        "spec", EnvLang.PYTHON.getPackageFileName());
                // The spec requirements file holds the env's requested packages. When it does not
                // exist, the CUDA step is skipped.
                if (specRequirementsFile.exists()) {
                    String specRequirements = DKUFileUtils.readFileToStringUTF8(specRequirementsFile);
                    // The env's install root is passed as an absolute path;
                    // updateEnvWithPipInstalledCUDAIfNeeded may add entries to the same map.
                    File rootDir  = getActualEnvDir(envName, EnvLang.PYTHON, null, nodeType);
                    PythonCodeEnvPackagesUtils.updateEnvWithPipInstalledCUDAIfNeeded(environmentVariablesForPythonCmd, pythonInterpreter, specRequirements, rootDir.getAbsolutePath());
                }
            }
        } else {
            // Every non-design node takes the automation path and must have an env.json at the env
            // root.
            File envRootDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.PYTHON.getFolderName(), envName);
            // getWithin is used to build the env.json path here, while other methods use new File.
            AutomationEnvRootDef rootDef = JSON.parseFile(DKUFileUtils.getWithin(envRootDir, "env.json"), AutomationEnvRootDef.class);
            // Each mode chooses which folder supplies the resources and desc files.
            switch (rootDef.deploymentMode) {
                case BUSINESS_APP_MANAGED:
                case DSS_INTERNAL:
                case AUTOMATION_SINGLE:
                case PLUGIN_MANAGED:
                    // Single-install managed modes keep resources and desc directly under the env
                    // root. This case also declares resourcesRootDir, resourcesEnvVariablesFile
                    // and pythonInterpreter, which the versioned case reuses because a switch
                    // block shares one scope.
                    File resourcesRootDir = ApplicationConfigurator.getFile(envRootDir, "resources");
                    environmentVariablesForPythonCmd.put(CODE_ENV_RESOURCES_PATH_ENV_VAR_NAME, resourcesRootDir.getAbsolutePath());
                    File resourcesEnvVariablesFile = ApplicationConfigurator.getFile(envRootDir, "desc", "actual", "resources_env.json");
                    if (resourcesEnvVariablesFile.exists()) {
                        CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvVariablesFile, CodeEnvResourcesEnvVariables.class);
                        environmentVariablesForPythonCmd.putAll(resourcesEnvVariables.resolve(resourcesRootDir));
                    }
                    
                    // The interpreter is looked up by env name and project, not from the folder
                    // chosen above.
                    StandardPythonInterpreter pythonInterpreter = getPythonInterpreterVersion(envName, projectKey);
                    if (pythonInterpreter != null) {
                        File specRequirementsFile = ApplicationConfigurator.getFile(envRootDir, "desc", "spec", EnvLang.PYTHON.getPackageFileName());
                        if (specRequirementsFile.exists()) {
                            String specRequirements = DKUFileUtils.readFileToStringUTF8(specRequirementsFile);
                            File rootDir  = getActualEnvDir(envName, EnvLang.PYTHON, null, nodeType);
                            PythonCodeEnvPackagesUtils.updateEnvWithPipInstalledCUDAIfNeeded(environmentVariablesForPythonCmd, pythonInterpreter, specRequirements, rootDir.getAbsolutePath());
                        }
                    }
                    break;
                // A versioned env is resolved to one version folder through the project's active
                // bundle; that folder's resources and desc then replace the env root's.
                case AUTOMATION_VERSIONED:
                    // A versioned env reads only the active bundle; this method has no parameter
                    // for choosing another.
                    String bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.PYTHON, envName, projectKey, bundleId);
                    // A missing link means the active bundle has no version of this env. It fails
                    // with ERR_CODEENV_MISSING_ENV_VERSION.
                    if (versionRef == null) {
                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                    }
                    File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.PYTHON, envName, versionRef.envVersion);
                    // Assignment without a type on purpose: the variable was declared in the
                    // earlier case. Moving this case first, or wrapping the earlier case in
                    // braces, stops it compiling.
                    resourcesRootDir = ApplicationConfigurator.getFile(envVersionDir, "resources");
                    environmentVariablesForPythonCmd.put(CODE_ENV_RESOURCES_PATH_ENV_VAR_NAME, resourcesRootDir.getAbsolutePath());
                    resourcesEnvVariablesFile = ApplicationConfigurator.getFile(envVersionDir, "desc", "actual", "resources_env.json");
                    if (resourcesEnvVariablesFile.exists()) {
                        CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvVariablesFile, CodeEnvResourcesEnvVariables.class);
                        environmentVariablesForPythonCmd.putAll(resourcesEnvVariables.resolve(resourcesRootDir));
                    }
                    
                    pythonInterpreter = getPythonInterpreterVersion(envName, projectKey);
                    if (pythonInterpreter != null) {
                        File specRequirementsFile = ApplicationConfigurator.getFile(envVersionDir, "desc", "spec", EnvLang.PYTHON.getPackageFileName());
                        if (specRequirementsFile.exists()) {
                            String specRequirements = DKUFileUtils.readFileToStringUTF8(specRequirementsFile);
                            // versionRef.envVersion is passed as versionOrBundleId, so
                            // getAutomationEnvDir requires it to start with "v." or "bundle-".
                            File rootDir  = getActualEnvDir(envName, EnvLang.PYTHON, versionRef.envVersion, nodeType);
                            PythonCodeEnvPackagesUtils.updateEnvWithPipInstalledCUDAIfNeeded(environmentVariablesForPythonCmd, pythonInterpreter, specRequirements, rootDir.getAbsolutePath());
                        }
                    }
                    break;
                // Non-managed and conda-named envs have no resources folder here, so only the
                // telemetry and name entries are returned.
                case AUTOMATION_NON_MANAGED_PATH:
                case BUSINESS_APP_NON_MANAGED:
                case EXTERNAL_CONDA_NAMED:
                case PLUGIN_NON_MANAGED:
                    break;
                // Design-side modes in an automation env.json are an error.
                case DESIGN_MANAGED:
                case DESIGN_NON_MANAGED:
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
            }

        }
        
        return environmentVariablesForPythonCmd;
    }

    /**
     * Returns the Python binary that Spark executors should use for the env, as recorded in its
     * desc.json, or null when none is set.
     */
    @Override
    public String getYarnPythonBin(String envName, String projectKey) throws IOException {
        
        if (envName == null || "__BUILTIN_ENV__".equals(envName)) {
            // For the builtin env the value comes from the server process's own environment;
            // getenv returns null when the variable is unset.
            return System.getenv("PYSPARK_PYTHON");  // this might be null
        }

        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        // On design the value is read from the env's desc.json without checking the deployment
        // mode.
        if (nodeType == DSSNodeType.DESIGN) {
            File descDir = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.PYTHON.getFolderName(), envName);
            PythonEnvDesc desc = JSON.parseFile(new File(descDir, "desc.json"), PythonEnvDesc.class);
            return desc.yarnPythonBin;
        } else {
            // On automation the mode decides whether desc.json sits at the env root or in a
            // version folder.
            File envRootDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.PYTHON.getFolderName(), envName);
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), AutomationEnvRootDef.class);
            switch (rootDef.deploymentMode) {
                case AUTOMATION_NON_MANAGED_PATH:
                case BUSINESS_APP_NON_MANAGED:
                case PLUGIN_NON_MANAGED:
                case EXTERNAL_CONDA_NAMED:
                case BUSINESS_APP_MANAGED:
                case DSS_INTERNAL:
                case AUTOMATION_SINGLE:
                case PLUGIN_MANAGED:
                    // For these modes desc/desc.json sits at the env root; non-managed modes
                    // included.
                    PythonEnvDesc desc = JSON.parseFile(new File(new File(envRootDir, "desc"), "desc.json"), PythonEnvDesc.class);
                    return desc.yarnPythonBin;
                case DESIGN_MANAGED:
                case DESIGN_NON_MANAGED:
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
                // The versioned case finds the version folder through the active bundle's link,
                // the same way getEnvironmentVariablesForPythonCmd does, and reads its desc.json.
                case AUTOMATION_VERSIONED:
                    String bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.PYTHON, envName, projectKey, bundleId);
                    if (versionRef == null) {
                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                    }
                    File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.PYTHON, envName, versionRef.envVersion);
                    desc = JSON.parseFile(new File(new File(envVersionDir, "desc"), "desc.json"), PythonEnvDesc.class);
                    return desc.yarnPythonBin;
                // A mode matching no case is reported as unknown with
                // ERR_CODEENV_INCORRECT_ENV_TYPE.
                default:
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Unknown env mode: " + rootDef.deploymentMode);
            }
        }
    }
    
    /**
     * Returns the interpreter recorded for the env, or null for a null or builtin name. The lookup
     * is delegated to the access service for the node type.
     */
    public StandardPythonInterpreter getPythonInterpreterVersion(String envName, String projectKey) throws IOException {
        if (envName == null || "__BUILTIN_ENV__".equals(envName)) {
            return null;
        }

            // The existence check comes first, so a missing env fails before its JSON files are
            // parsed.
            checkEnvExists(EnvLang.PYTHON, envName);
    	switch (ApplicationConfigurator.getNodeType()) {
	    	case AUTOMATION:
	            File envDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.PYTHON.getFolderName(), envName);

                AutomationEnvRootDef rootDef = JSON.parseFile(new File(envDir, "env.json"), AutomationEnvRootDef.class);
                // On automation the parsed root definition is passed with a null third argument,
                // alongside the env name and project key.
                return automationNodeCodeEnvsAccessService.getPythonInterpreter(envName, projectKey, null, rootDef);
	        case DESIGN:
	        	File descDir = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.PYTHON.getFolderName(), envName);
	            PythonEnvDesc desc = JSON.parseFile(new File(descDir, "desc.json"), PythonEnvDesc.class);
	            // On design the parsed desc.json is handed to the design access service.
	            return designNodeCodeEnvsAccessService.getPythonInterpreter(desc);
	        default:
	        	throw new Error("unreachable");
    	}
    }
    
    /**
     * Builds the full command line that runs Python in the named env with args appended. bundleId
     * selects the version of an AUTOMATION_VERSIONED env; when it is null the project's active
     * bundle is used. A new list is returned each time.
     */
    public List<String> getPythonCmdAndGetBundleIdIfNull(String envName, String projectKey, String bundleId, List<String> args) throws IOException {
        List<String> cmd = new ArrayList<>();

        if (envName == null || "__BUILTIN_ENV__".equals(envName)) {
            logger.info("Executing Python activity in builtin env");

            // The builtin interpreter must be given by DKUPYTHONBIN; without it an Error is
            // thrown, not an IOException.
            String pythonBin = System.getenv("DKUPYTHONBIN");
            if (pythonBin == null) {
                throw new Error("environment variable DKUPYTHONBIN not defined");
            }
            // The builtin command is [absolute DKUPYTHONBIN, "-u", args...].
            cmd.add(new File(pythonBin).getAbsolutePath());
            addPythonCmdArgs(cmd, args);

            return cmd;
        }
        
        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        logger.info("Executing Python activity in env: " + envName);

        // Checked before any desc or env file is read.
        checkEnvExists(EnvLang.PYTHON, envName);
        
        if (nodeType == DSSNodeType.DESIGN) {
            File descDir = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.PYTHON.getFolderName(), envName);
            PythonEnvDesc desc = JSON.parseFile(new File(descDir, "desc.json"), PythonEnvDesc.class);
            // A design env backed by a named external conda env runs through the conda wrapper
            // using that env's prefix.
            if (desc.deploymentMode == CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
                cmd = getPythonCommandForConda(desc.externalCondaEnvName, args);
            } else {
                File envRootDir = ApplicationConfigurator.getFile("code-envs", EnvLang.PYTHON.getFolderName(), envName);
                cmd = getPythonCommandForEnvRoot(envRootDir, args);
            }
        } else {
            File envRootDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.PYTHON.getFolderName(), envName);
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), AutomationEnvRootDef.class);
            switch (rootDef.deploymentMode) {
                case AUTOMATION_NON_MANAGED_PATH:
                case PLUGIN_NON_MANAGED :
                case BUSINESS_APP_NON_MANAGED:
            		// Non-managed automation envs still run from the "env" subfolder of the env
            		// root, which getPythonCommandForEnvRoot inspects for conda.
            		cmd = getPythonCommandForEnvRoot(new File(envRootDir, "env"), args);
            		break;
            		
            	case EXTERNAL_CONDA_NAMED:
                    // For a conda-named env only desc.json is read; the env root's "env" folder is
                    // not used.
                    PythonEnvDesc desc = JSON.parseFile(new File(envRootDir, "desc/desc.json"), PythonEnvDesc.class);
                    cmd = getPythonCommandForConda(desc.externalCondaEnvName, args);
                    break;
                    
                case DESIGN_MANAGED:
                case DESIGN_NON_MANAGED:
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
                // Managed single-install modes share the env root's "env" folder, the same as the
                // non-managed case above.
                case DSS_INTERNAL:
                case BUSINESS_APP_MANAGED:
                case AUTOMATION_SINGLE: 
                case PLUGIN_MANAGED:
            		cmd = getPythonCommandForEnvRoot(new File(envRootDir, "env"), args);
                    break;
                case AUTOMATION_VERSIONED:
                    // A caller-supplied bundle id wins over the active bundle. This lets a command
                    // run against a bundle that is not active.
                    bundleId = bundleId == null ? CommonBundleUtils.getActiveBundleId(projectKey) : bundleId;
                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.PYTHON, envName, projectKey, bundleId);
                    if (versionRef == null) {
                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                    }
                    File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.PYTHON, envName, versionRef.envVersion);
                    cmd = getPythonCommandForEnvRoot(new File(envVersionDir, "env"), args);
                    break;
                default:
                    break;
            }
        }

        return cmd;
    }

    /**
     * Builds [conda-run.sh path, env prefix, "python", "-u", args...] for a conda env known only
     * by name. The wrapper script comes from the code-envs/conda-support resources.
     */
    private List<String> getPythonCommandForConda(String condaEnvName, List<String> args) throws IOException {
        // The name is turned into an install prefix by CondaEnvUtils, which declares IOException.
        String prefix = CondaEnvUtils.getEnvPrefix(condaEnvName);
        List<String> cmd = new ArrayList<>();
        // The wrapper comes first, so the process started is the script and it receives the prefix
        // and "python" as arguments.
        cmd.add(ApplicationConfigurator.getResourceFile("code-envs", "conda-support", "conda-run.sh").getAbsolutePath());
        cmd.add(prefix);
        cmd.add("python");
        addPythonCmdArgs(cmd, args);

        return  cmd;
    }

    /**
     * Chooses between the conda wrapper and a direct interpreter path based on the folder's
     * contents.
     */
    private List<String> getPythonCommandForEnvRoot(File envRootDir, List<String> args) {
        List<String> cmd = new ArrayList<>();
        // A conda-meta folder inside the root marks a conda environment. It is run through the
        // wrapper with the root as prefix, for example [conda-run.sh, /envs/x, "python", "-u",
        // args...].
        if (new File(envRootDir, "conda-meta").isDirectory()) {
            cmd.add(ApplicationConfigurator.getResourceFile("code-envs", "conda-support", "conda-run.sh").getAbsolutePath());
            cmd.add(envRootDir.getAbsolutePath());
            cmd.add("python");
            addPythonCmdArgs(cmd, args);
        } else {
            // Any other root is started directly at the relative path
            // CodeEnvPackageSystems.pythonBinary, made absolute, for example [/envs/x/<that path>,
            // "-u", args...].
            cmd.add(new File(envRootDir, CodeEnvPackageSystems.pythonBinary).getAbsolutePath());
            addPythonCmdArgs(cmd, args);
        }
        return cmd;
    }
    
    /**
     * Shared tail of every Python command: args must not be null, since addAll would throw.
     */
    private static void addPythonCmdArgs(List<String> cmd, List<String> args) {
        // Python's -u flag turns off output buffering, so stdout and stderr reach the reader as
        // they are written.
        cmd.add("-u");
        cmd.addAll(args);
    }

    /**
     * Uses the project's active bundle when the env turns out to be versioned.
     */
    public List<String> getRCmd(String envName, String projectKey, List<String> args) throws IOException {
        return getRCmdAndGetBundleIdIfNull(envName, projectKey, null, args);
    }
    
    /**
     * R counterpart of getPythonCmdAndGetBundleIdIfNull, with the same node and mode branching and
     * the same bundle fallback. It builds an R command line instead.
     */
    public List<String> getRCmdAndGetBundleIdIfNull(String envName, String projectKey, String bundleId, List<String> args) throws IOException {
        List<String> cmd = new ArrayList<>();

        if (envName == null || "__BUILTIN_ENV__".equals(envName)) {
            logger.info("Executing R activity in builtin env");

            // The builtin R binary must come from DKURBIN; otherwise an Error is thrown.
            String rBin = System.getenv("DKURBIN");
            if (rBin == null) {
                throw new Error("environment variable DKURBIN not defined");
            }
            
            cmd.add(new File(rBin).getAbsolutePath());
            cmd.add("--quiet");
            cmd.add("--no-save");
            // Args beginning with "-e" are R expressions and are passed straight to R. Anything
            // else goes after "--args", where R leaves it for the script to read with commandArgs.
            // For example ["-e", "print(1)"] gives [R, --quiet, --no-save, -e, print(1)], while
            // ["job.R"] gives [R, --quiet, --no-save, --args, job.R].
            if (!args.isEmpty() && "-e".equals(args.get(0))) {
                cmd.addAll(args);
            } else {
                cmd.add("--args");
                cmd.addAll(args);
            }
            return cmd;
        }
        
        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        logger.info("Executing R activity in env: " + envName);

        // Checked against the R env list before any desc file is read.
        checkEnvExists(EnvLang.R, envName);
        
        if (nodeType == DSSNodeType.DESIGN) {
            File descDir = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.R.getFolderName(), envName);
            REnvDesc desc = JSON.parseFile(new File(descDir, "desc.json"), REnvDesc.class);
            // A design env backed by a named conda env runs R from that env's prefix.
            if (desc.deploymentMode == CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
                cmd = getRCommandForConda(desc.externalCondaEnvName, args);
            } else {
                File envRootDir = ApplicationConfigurator.getFile("code-envs", EnvLang.R.getFolderName(), envName);
                cmd = getRCommandForEnvRoot(envRootDir, args);
            }
        } else {
            File envRootDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.R.getFolderName(), envName);
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), AutomationEnvRootDef.class);
            // Same mode mapping as the Python command. This switch has no default, so cmd stays
            // the empty list created above if the mode matches no case.
            switch (rootDef.deploymentMode) {
            	case AUTOMATION_NON_MANAGED_PATH:
            	case BUSINESS_APP_NON_MANAGED:
            	case PLUGIN_NON_MANAGED:
            		cmd = getRCommandForEnvRoot(new File(envRootDir, "env"), args);
            		break;
            		
            	case EXTERNAL_CONDA_NAMED:
                    REnvDesc desc = JSON.parseFile(new File(envRootDir, "desc/desc.json"), REnvDesc.class);
                    cmd = getRCommandForConda(desc.externalCondaEnvName, args);
                    break;
                    
                case DESIGN_MANAGED:
                case DESIGN_NON_MANAGED:
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
                    
                case AUTOMATION_SINGLE:
            	case BUSINESS_APP_MANAGED:
            	case DSS_INTERNAL:
            	case PLUGIN_MANAGED:
            		cmd = getRCommandForEnvRoot(new File(envRootDir, "env"), args);
                    break;
                    
                // Version lookup uses EnvLang.R links, which are separate from Python's.
                case AUTOMATION_VERSIONED:
                    bundleId = bundleId == null ? CommonBundleUtils.getActiveBundleId(projectKey) : bundleId;
                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.R, envName, projectKey, bundleId);
                    if (versionRef == null) {
                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                    }
                    File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.R, envName, versionRef.envVersion);
                    cmd = getRCommandForEnvRoot(new File(envVersionDir, "env"), args);
                    break;
            }
        }

        return cmd;
    }

    /**
     * Unlike the Python variant, conda R is started directly at <prefix>/bin/R without the wrapper
     * script, and always uses bin/R regardless of OS.
     */
    private List<String> getRCommandForConda(String condaEnvName, List<String> args) throws IOException {
        String prefix = CondaEnvUtils.getEnvPrefix(condaEnvName);
        List<String> cmd = new ArrayList<>();
        // new File(new File(prefix), "bin/R") resolves against the prefix and is made absolute.
        cmd.add(new File(new File(prefix), "bin/R").getAbsolutePath());
        cmd.add("--quiet");
        cmd.add("--no-save");
        if (!args.isEmpty() && "-e".equals(args.get(0))) {
            cmd.addAll(args);
        } else {
            cmd.add("--args");
            cmd.addAll(args);
        }

        return cmd;
    }
    
    /**
     * Starts the R launcher found at rBinary under the root, so Windows roots use bin/R.cmd. No
     * conda-meta check is made here.
     */
    private List<String> getRCommandForEnvRoot(File envRootDir, List<String> args) {
        List<String> cmd = new ArrayList<>();
        // --quiet drops the startup banner and --no-save stops R saving the workspace on exit.
        cmd.add(new File(envRootDir, rBinary).getAbsolutePath());
        cmd.add("--quiet");
        cmd.add("--no-save");
        if (!args.isEmpty() && "-e".equals(args.get(0))) {
            cmd.addAll(args);
        } else {
            cmd.add("--args");
            cmd.addAll(args);
        }
        return cmd;
    }

    /**
     * Uses the project's active bundle when the env turns out to be versioned.
     */
    public void setupPySparkCmd(String envName, String projectKey, ExecutionEnv executionEnv) throws IOException {
        setupPySparkCmdAndGetBundleIdIfNull(envName, projectKey, null, executionEnv);
    }

    /**
     * Lists the Python packages, one string per line, to install for the env. Only a null name
     * gets a fixed default list; the "__BUILTIN_ENV__" name is looked up like any other env. Only
     * managed modes are accepted.
     */
    public List<String> getActualPythonPackagesForDatabricks(String envName, String projectKey, boolean forNotebook) throws IOException {
        // forNotebook selects the longer default list, which adds kernel and plotting packages to
        // the pinned pandas.
        if (envName == null) {
            return forNotebook ? Lists.newArrayList("ipykernel", "numpy", "pandas==0.23.4", "matplotlib", "urllib3", "requests", "jinja2")
                : Lists.newArrayList("pandas==0.23.4");
        }
        
        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        logger.info("Executing Python activity in env: " + envName);
        
        if (nodeType == DSSNodeType.DESIGN) {
            File descDir = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.PYTHON.getFolderName(), envName);
            PythonEnvDesc desc = JSON.parseFile(new File(descDir, "desc.json"), PythonEnvDesc.class);
            switch (desc.deploymentMode) {
                case AUTOMATION_NON_MANAGED_PATH:
                case AUTOMATION_SINGLE:
                case AUTOMATION_VERSIONED:
                    // Automation modes should not appear on a design node. With assertions off,
                    // the break leaves the switch and reaches the Error after it.
                    assert false;  // design node
                    break;
                case PLUGIN_NON_MANAGED:
                case BUSINESS_APP_NON_MANAGED:
                case EXTERNAL_CONDA_NAMED:
                case DESIGN_NON_MANAGED:
                    throw new IllegalArgumentException("Code env of kind " + desc.deploymentMode + " not supported for run on Databricks");
                case DESIGN_MANAGED:
                case DSS_INTERNAL:
                case BUSINESS_APP_MANAGED:
                case PLUGIN_MANAGED: {
                    // The list is read from desc/actual/requirements.txt, so it reflects what was
                    // actually installed rather than the spec.
                    File envDescFolder = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.PYTHON.getFolderName(), envName);
                    File requirementsFile = DKUFileUtils.getWithin(envDescFolder, "actual", "requirements.txt");
                    return FileUtils.readLines(requirementsFile, StandardCharsets.UTF_8);
                }
            }
            // Reached only through the automation-mode cases above when assertions are disabled.
            throw new Error("unreachable");
        } else {
            // On automation the env root comes from AutomationNodeManagedEnvUtils.getEnvDir rather
            // than from ApplicationConfigurator.
            File envRootDir = AutomationNodeManagedEnvUtils.getEnvDir(EnvLang.PYTHON, envName);
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), AutomationEnvRootDef.class);
            File versionDescFolder = null;
            switch (rootDef.deploymentMode) {
                case AUTOMATION_NON_MANAGED_PATH:
                case PLUGIN_NON_MANAGED:
                case BUSINESS_APP_NON_MANAGED:
                case EXTERNAL_CONDA_NAMED: {
                    throw new IllegalArgumentException("Code env of kind " + rootDef.deploymentMode + " not supported for run on Databricks");
                }
                case DESIGN_MANAGED:
                case DESIGN_NON_MANAGED:
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
                case DSS_INTERNAL:
                case BUSINESS_APP_MANAGED:
                case AUTOMATION_SINGLE: 
                case PLUGIN_MANAGED:
                    versionDescFolder = DKUFileUtils.getWithin(envRootDir, "desc");
                    break;
                case AUTOMATION_VERSIONED:
                    String bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.PYTHON, envName, projectKey, bundleId);
                    if (versionRef == null) {
                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                    }
                    File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.PYTHON, envName, versionRef.envVersion);
                    versionDescFolder = new File(envVersionDir, "desc");
                    break;
            }
            // Every line of the file is returned as is, including blank or comment lines.
            File requirementsFile = DKUFileUtils.getWithin(versionDescFolder, "actual", "requirements.txt");
            return FileUtils.readLines(requirementsFile, StandardCharsets.UTF_8);
        }
    }
    
    /**
     * Tells whether the env's interpreter is Python 3, using the same mode checks as
     * getActualPythonPackagesForDatabricks. Only a null name takes the builtin setting.
     */
    public boolean isPython3ForDatabricks(String envName, String projectKey) throws IOException  {
        if (envName == null) {
            // The builtin answer comes from the dku.builtin.python.isPython3 parameter and
            // defaults to false when it is absent.
            return ApplicationConfigurator.getParams().getBoolParam("dku.builtin.python.isPython3", false);
        }
        
        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        logger.info("Executing Python activity in env: " + envName);
        
        if (nodeType == DSSNodeType.DESIGN) {
            File descDir = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.PYTHON.getFolderName(), envName);
            PythonEnvDesc desc = JSON.parseFile(new File(descDir, "desc.json"), PythonEnvDesc.class);
            switch (desc.deploymentMode) {
                case AUTOMATION_NON_MANAGED_PATH:
                case AUTOMATION_SINGLE:
                case AUTOMATION_VERSIONED:
                    assert false;  // design node
                    break;
                case PLUGIN_NON_MANAGED:
                case BUSINESS_APP_NON_MANAGED:
                case EXTERNAL_CONDA_NAMED:
                case DESIGN_NON_MANAGED:
                    throw new IllegalArgumentException("Code env of kind " + desc.deploymentMode + " not supported for run on Databricks");
                case DESIGN_MANAGED:
                case DSS_INTERNAL:
                case BUSINESS_APP_MANAGED:
                case PLUGIN_MANAGED: {
                    // A custom interpreter counts as Python 3 only if its path contains "python3".
                    // For example "/opt/py/bin/python3.9" gives true, while "/usr/bin/python" or a
                    // blank value gives false.
                    if (desc.pythonInterpreter == StandardPythonInterpreter.CUSTOM) {
                        return StringUtils.defaultIfBlank(desc.customInterpreter, "").contains("python3");
                    } else {
                        // Any standard interpreter other than PYTHON27 counts as Python 3.
                        return desc.pythonInterpreter != StandardPythonInterpreter.PYTHON27;
                    }
                }
            }
            throw new Error("unreachable");
        } else {
            // The automation branch picks the desc folder as in
            // getActualPythonPackagesForDatabricks, then applies the same interpreter test to its
            // desc.json.
            File envRootDir = AutomationNodeManagedEnvUtils.getEnvDir(EnvLang.PYTHON, envName);
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), AutomationEnvRootDef.class);
            File versionDescFolder = null;
            switch (rootDef.deploymentMode) {
                case AUTOMATION_NON_MANAGED_PATH:
                case PLUGIN_NON_MANAGED:
                case BUSINESS_APP_NON_MANAGED:
                case EXTERNAL_CONDA_NAMED: {
                    throw new IllegalArgumentException("Code env of kind " + rootDef.deploymentMode + " not supported for run on Databricks");
                }
                case DESIGN_MANAGED:
                case DESIGN_NON_MANAGED:
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
                case DSS_INTERNAL:
                case BUSINESS_APP_MANAGED:
                case AUTOMATION_SINGLE: 
                case PLUGIN_MANAGED:
                    versionDescFolder = DKUFileUtils.getWithin(envRootDir, "desc");
                    break;
                case AUTOMATION_VERSIONED:
                    String bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.PYTHON, envName, projectKey, bundleId);
                    if (versionRef == null) {
                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                    }
                    File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.PYTHON, envName, versionRef.envVersion);
                    versionDescFolder = new File(envVersionDir, "desc");
                    break;
            }
            
            // Single-install modes read desc/desc.json at the env root; versioned envs read it
            // from the active bundle's version folder.
            PythonEnvDesc desc = JSON.parseFile(new File(versionDescFolder, "desc.json"), PythonEnvDesc.class);
            if (desc.pythonInterpreter == StandardPythonInterpreter.CUSTOM) {
                return StringUtils.defaultIfBlank(desc.customInterpreter, "").contains("python3");
            } else {
                return desc.pythonInterpreter != StandardPythonInterpreter.PYTHON27;
            }
            
        }
    }
    
    /**
     * Prepares a PySpark launch for the named env by writing into executionEnv. The driver Python
     * goes into env under PYSPARK_DRIVER_PYTHON, or the command is wrapped for conda. When
     * recorded, the executor Python goes under PYSPARK_PYTHON. bundleId follows the same fallback
     * as the command builders.
     */
    public void setupPySparkCmdAndGetBundleIdIfNull(String envName, String projectKey, String bundleId, ExecutionEnv executionEnv) throws IOException {

        if (envName == null || "__BUILTIN_ENV__".equals(envName)) {
            logger.info("Executing pyspark activity in builtin env");

            String pythonBin = System.getenv("DKUPYTHONBIN");
            if (pythonBin == null) {
                throw new Error("environment variable DKUPYTHONBIN not defined");
            }
            // The builtin env sets only the driver Python. PYSPARK_PYTHON is not set, so the
            // executors' Python comes from elsewhere.
            executionEnv.env.put("PYSPARK_DRIVER_PYTHON", new File(pythonBin).getAbsolutePath());
            return;
        }
        
        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        logger.info("Executing Python activity in env: " + envName);

        // Unlike the command builders, this method does not call checkEnvExists first.
        if (nodeType == DSSNodeType.DESIGN) {
            File descDir = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.PYTHON.getFolderName(), envName);
            PythonEnvDesc desc = JSON.parseFile(new File(descDir, "desc.json"), PythonEnvDesc.class);
            if (desc.deploymentMode == CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
                setupPySparkCommandForConda(desc.externalCondaEnvName, executionEnv);
            } else {
                File envRootDir = ApplicationConfigurator.getFile("code-envs", EnvLang.PYTHON.getFolderName(), envName);
                setupPySparkCommandForEnvRoot(envRootDir, executionEnv);
            }
            // The executor binary is taken from the desc.json already read for the driver, and is
            // set only when it is non-blank.
            if (StringUtils.isNotBlank(desc.yarnPythonBin)) {
                executionEnv.env.put("PYSPARK_PYTHON", desc.yarnPythonBin);
            }
        } else {
            // Each automation case sets up the driver from a folder, then reads the executor
            // binary from the desc.json of the same root or version folder.
            File envRootDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.PYTHON.getFolderName(), envName);
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), AutomationEnvRootDef.class);
            switch (rootDef.deploymentMode) {
            	case AUTOMATION_NON_MANAGED_PATH:
            	case BUSINESS_APP_NON_MANAGED:
            	case PLUGIN_NON_MANAGED:
            		setupPySparkCommandForEnvRoot(new File(envRootDir, "env"), executionEnv);
                    // addExecutorPythonBin receives the env root, not its "env" subfolder, because
                    // it reads desc/desc.json.
                    addExecutorPythonBin(envRootDir, executionEnv);
                    break;
                    
                case EXTERNAL_CONDA_NAMED:
                    PythonEnvDesc desc = JSON.parseFile(new File(envRootDir, "desc/desc.json"), PythonEnvDesc.class);
                    setupPySparkCommandForConda(desc.externalCondaEnvName, executionEnv);
                    addExecutorPythonBin(envRootDir, executionEnv);
                    break;
                    
                case DESIGN_MANAGED:
                case DESIGN_NON_MANAGED:
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
                case BUSINESS_APP_MANAGED:
                case DSS_INTERNAL:
                case AUTOMATION_SINGLE: 
                case PLUGIN_MANAGED:
                    setupPySparkCommandForEnvRoot(new File(envRootDir, "env"), executionEnv);
                    addExecutorPythonBin(envRootDir, executionEnv);
                    break;
                case AUTOMATION_VERSIONED:
                    bundleId = bundleId == null ? CommonBundleUtils.getActiveBundleId(projectKey) : bundleId;
                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.PYTHON, envName, projectKey, bundleId);
                    if (versionRef == null) {
                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                    }
                    File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.PYTHON, envName, versionRef.envVersion);
                    setupPySparkCommandForEnvRoot(new File(envVersionDir, "env"), executionEnv);
                    // For versioned envs both the driver and the executor setting come from the
                    // resolved version folder, so they match the same version.
                    addExecutorPythonBin(envVersionDir, executionEnv);
                    break;
                default:
                	throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Unknown env mode: " + rootDef.deploymentMode);
            }
        }
    }

    /**
     * Reads desc/desc.json under envDir and sets PYSPARK_PYTHON only when yarnPythonBin is
     * non-blank, so a value already in the map is kept otherwise.
     */
    private void addExecutorPythonBin(File envDir, ExecutionEnv executionEnv) throws IOException {
        PythonEnvDesc desc = JSON.parseFile(new File(new File(envDir, "desc"), "desc.json"), PythonEnvDesc.class);
        if (StringUtils.isNotBlank(desc.yarnPythonBin)) {
            executionEnv.env.put("PYSPARK_PYTHON", desc.yarnPythonBin);
        }
    }
    
    /**
     * Wraps the caller's command in the conda helper and names the driver Python by bare name
     * instead of by absolute path.
     */
    private void setupPySparkCommandForConda(String condaEnvName, ExecutionEnv executionEnv) throws IOException {
        String prefix = CondaEnvUtils.getEnvPrefix(condaEnvName);
        // A bare "python" is looked up on the search path of the wrapped process, not at a fixed
        // location.
        executionEnv.env.put("PYSPARK_DRIVER_PYTHON", "python");
        // Inserting at 0 then 1 puts the helper first and the prefix second ahead of whatever the
        // command already holds. For example [spark-submit, job.py] becomes [conda-run.sh, prefix,
        // spark-submit, job.py]. Swapping the two inserts would reverse them.
        executionEnv.cmd.add(0, ApplicationConfigurator.getResourceFile("code-envs", "conda-support", "conda-run.sh").getAbsolutePath());
        executionEnv.cmd.add(1, prefix);
    }
    
    /**
     * An env root with conda-meta is wrapped like a named conda env, using the root as prefix.
     * Other roots point the driver at bin/python under the root, whatever
     * CodeEnvPackageSystems.pythonBinary says.
     */
    private void setupPySparkCommandForEnvRoot(File envRootDir, ExecutionEnv executionEnv) {
        if (new File(envRootDir, "conda-meta").isDirectory()) {
            executionEnv.env.put("PYSPARK_DRIVER_PYTHON", "python");
            executionEnv.cmd.add(0, ApplicationConfigurator.getResourceFile("code-envs", "conda-support", "conda-run.sh").getAbsolutePath());
            executionEnv.cmd.add(1, envRootDir.getAbsolutePath());
        } else {
            // Only the env map changes here; executionEnv.cmd is left as the caller built it.
            executionEnv.env.put("PYSPARK_DRIVER_PYTHON", new File(envRootDir, "bin/python").getAbsolutePath());
        }
    }
    
    /**
     * Uses the project's active bundle when the env turns out to be versioned.
     */
    public void setupSparkRCmd(String envName, String projectKey, ExecutionEnv executionEnv) throws IOException {
        setupSparkRCmdAndGetBundleIdIfNull(envName, projectKey, null, executionEnv);
    }

    /**
     * SparkR counterpart of setupPySparkCmdAndGetBundleIdIfNull. It sets the driver R through
     * setupSparkRCommand and the executor R through the spark.r.command conf key.
     */
    public void setupSparkRCmdAndGetBundleIdIfNull(String envName, String projectKey, String bundleId, ExecutionEnv executionEnv) throws IOException {

        if (envName == null || "__BUILTIN_ENV__".equals(envName)) {
            logger.info("Executing sparkr activity in builtin env");

            // The builtin branch only requires DKURBIN to be set, throwing an Error if not, and
            // leaves executionEnv unchanged.
            String rBin = System.getenv("DKURBIN");
            if (rBin == null) {
                throw new Error("environment variable DKURBIN not defined");
            }
            return;
        }
        
        DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        logger.info("Executing SparkR activity in env: " + envName);

        // As with PySpark, no existence check is made before reading desc.json.
        if (nodeType == DSSNodeType.DESIGN) {
            File descDir = ApplicationConfigurator.getFile("code-envs", "desc", EnvLang.R.getFolderName(), envName);
            REnvDesc desc = JSON.parseFile(new File(descDir, "desc.json"), REnvDesc.class);
            if (desc.deploymentMode == CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
                setupSparkRCommandForConda(desc.externalCondaEnvName, executionEnv);
            } else {
                File envRootDir = ApplicationConfigurator.getFile("code-envs", EnvLang.R.getFolderName(), envName);
                setupSparkRCommandForEnvRoot(envRootDir, executionEnv);
            }
            // yarnRBin, when non-blank, becomes Spark's spark.r.command setting, the R used by
            // executors.
            if (StringUtils.isNotBlank(desc.yarnRBin)) {
                executionEnv.sparkConf.put("spark.r.command", desc.yarnRBin);
            }
        } else {
            // Same mode mapping as the PySpark setup, with EnvLang.R folders and links.
            File envRootDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.R.getFolderName(), envName);
            AutomationEnvRootDef rootDef = JSON.parseFile(new File(envRootDir, "env.json"), AutomationEnvRootDef.class);
            switch (rootDef.deploymentMode) {
            	case AUTOMATION_NON_MANAGED_PATH:
            	case BUSINESS_APP_NON_MANAGED:
            	case PLUGIN_NON_MANAGED:
            		setupSparkRCommandForEnvRoot(new File(envRootDir, "env"), executionEnv);
                    addExecutorRBin(envRootDir, executionEnv);
                    break;
                    
                case EXTERNAL_CONDA_NAMED:
                    REnvDesc desc = JSON.parseFile(new File(envRootDir, "desc/desc.json"), REnvDesc.class);
                    setupSparkRCommandForConda(desc.externalCondaEnvName, executionEnv);
                    addExecutorRBin(envRootDir, executionEnv);
                    break;
                    
                case DESIGN_MANAGED:
                case DESIGN_NON_MANAGED:
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
                case BUSINESS_APP_MANAGED:
                case DSS_INTERNAL:
                case AUTOMATION_SINGLE: 
                case PLUGIN_MANAGED:
                    setupSparkRCommandForEnvRoot(new File(envRootDir, "env"), executionEnv);
                    addExecutorRBin(envRootDir, executionEnv);
                    break;
                case AUTOMATION_VERSIONED:
                    bundleId = bundleId == null ? CommonBundleUtils.getActiveBundleId(projectKey) : bundleId;
                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.R, envName, projectKey, bundleId);
                    if (versionRef == null) {
                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
                    }
                    File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.R, envName, versionRef.envVersion);
                    setupSparkRCommandForEnvRoot(new File(envVersionDir, "env"), executionEnv);
                    // The executor R is read from the version folder's desc, so the driver and
                    // executor settings come from the same version.
                    addExecutorRBin(envVersionDir, executionEnv);
                    break;
                default:
                	throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Unknown env mode: " + rootDef.deploymentMode);
            }
        }
    }

    /**
     * Reads desc/desc.json under envDir and sets spark.r.command only when yarnRBin is non-blank.
     */
    private void addExecutorRBin(File envDir, ExecutionEnv executionEnv) throws IOException {
        REnvDesc desc = JSON.parseFile(new File(new File(envDir, "desc"), "desc.json"), REnvDesc.class);
        if (StringUtils.isNotBlank(desc.yarnRBin)) {
            executionEnv.sparkConf.put("spark.r.command", desc.yarnRBin);
        }
    }

    /**
     * The driver gets two settings: the R binary as the SPARKR_DRIVER_R variable and the Rscript
     * binary as the spark.r.driver.command conf.
     */
    private void setupSparkRCommand(ExecutionEnv executionEnv, String rBin, String rscriptBin) {
        executionEnv.env.put("SPARKR_DRIVER_R", rBin);
        // The conf value is Rscript, not R, so the two settings point at different binaries of the
        // same env.
        executionEnv.sparkConf.put("spark.r.driver.command", rscriptBin);
    }

    /**
     * For a named conda env both binaries come from <prefix>/bin; no wrapper script is added to
     * the command.
     */
    private void setupSparkRCommandForConda(String condaEnvName, ExecutionEnv executionEnv) throws IOException {
        String prefix = CondaEnvUtils.getEnvPrefix(condaEnvName);
        String rBin = new File(prefix, "bin/R").getAbsolutePath();
        String rscriptBin = new File(prefix, "bin/Rscript").getAbsolutePath();
        setupSparkRCommand(executionEnv, rBin, rscriptBin);
    }

    /**
     * Uses bin/R and bin/Rscript under the root directly, not rBinary and with no conda-meta
     * check. It declares IOException but performs no I/O itself.
     */
    private void setupSparkRCommandForEnvRoot(File envRootDir, ExecutionEnv executionEnv) throws IOException {
        String rBin = new File(envRootDir, "bin/R").getAbsolutePath();
        String rscriptBin = new File(envRootDir, "bin/Rscript").getAbsolutePath();
        setupSparkRCommand(executionEnv, rBin, rscriptBin);
    }

    /**
     * Mutable holder that the PySpark and SparkR setup methods fill in place. The caller creates
     * it, may put its own command in it first, and reads it afterwards.
     */
    public static class ExecutionEnv {
        /**
         * Command line, possibly prefixed by the conda helper and its prefix at positions 0 and 1.
         */
        public List<String> cmd = Lists.newArrayList();
        /**
         * Process environment variables such as PYSPARK_DRIVER_PYTHON, PYSPARK_PYTHON and
         * SPARKR_DRIVER_R.
         */
        public Map<String, String> env = Maps.newHashMap();
        /**
         * Spark configuration entries such as spark.r.command and spark.r.driver.command.
         */
        public Map<String, String> sparkConf = Maps.newHashMap();
    }
    
    /**
     * Carries the same error code and message format as the inline missing-link throws above, for
     * the given project and bundle.
     */
    public static class CodeEnvMissingVersionException extends CodedIOException {
        public CodeEnvMissingVersionException(String projectKey, String bundleId) {
            super(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Failed to resolve env link for " + projectKey + " " + bundleId);
        }
    }

}
