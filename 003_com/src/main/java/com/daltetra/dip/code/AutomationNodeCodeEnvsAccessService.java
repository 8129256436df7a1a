/*
 * Reads the code envs installed on an automation node from the acode-envs tree. Each env lives in
 * <lang folder>/<env name> and counts as an env only if it holds an env.json root definition, a
 * file that doesEnvExist, the getEnvRootDef methods and listCodeEnvs all read or test.
 * listCodeEnvs scans the Python and R folders and can keep only the versioned envs linked to a
 * given project bundle. It uses getPythonInterpreter to read each Python env's interpreter from
 * its desc, which for a versioned env sits in the version directory that the bundle link points
 * to.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AutomationNodeCodeEnvsAccessService extends AbstractNodeCodeEnvsAccessService {
    /**
     * Joins the chunks with "/" into a single relative child path, so f(dir, "env.json") is
     * dir/env.json.
     */
    private File f(File f, String... chunks) {
        return new File(f, StringUtils.join(chunks, "/"));
    }

    /**
     * Resolves acode-envs/<lang folder>/<envName> through ApplicationConfigurator, without
     * checking that the directory exists.
     */
    public static File getEnvRootDir(EnvLang env, String envName) {
        return ApplicationConfigurator.getFile("acode-envs", env.getFolderName(), envName);
    }

    /**
     * Returns null when env.json is not a regular file, whether it is absent or is a directory;
     * otherwise it parses that file.
     */
    public AutomationEnvRootDef getEnvRootDefOrNull(EnvLang env, String envName) throws IOException {
        File envRootDir = getEnvRootDir(env, envName);
        if (f(envRootDir, "env.json").isFile()) {
            return JSON.parseFile(f(envRootDir, "env.json"), AutomationEnvRootDef.class);
        }
        return null;
    }

    /**
     * Has no existence check, so a missing env.json is left for JSON.parseFile to handle.
     */
    public AutomationEnvRootDef getEnvRootDef(EnvLang lang, String envName) throws Exception {
        File envDir = getEnvRootDir(lang, envName);
        File rootDefFile = new File(envDir, "env.json");
        return JSON.parseFile(rootDefFile, AutomationEnvRootDef.class);
    }

    /**
     * With a null project and bundle, R envs are not filtered, and versioned Python envs report a
     * null interpreter because getPythonInterpreter returns null without a project key.
     */
    public List<CodeEnvListItem> listCodeEnvs() throws IOException {
        return listCodeEnvs(null, null);
    }

    public List<CodeEnvListItem> listCodeEnvs(String projectKey, String bundleId) throws IOException {
        List<CodeEnvListItem> ret = new ArrayList<>();

        File descDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.PYTHON.getFolderName());
        if (descDir.isDirectory()) {
            // Each entry of the language folder is tried on its own, so one bad entry cannot stop
            // the scan.
            for (File envDir: descDir.listFiles()) {
                String envName = null;
                try {
                    envName = envDir.getName();
                    File rootDefFile = new File(envDir, "env.json");
                    if (!rootDefFile.isFile()) {
                        // not really an env
                        continue;
                    }

                    CodeEnvListItem item = new CodeEnvListItem();

                    AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, AutomationEnvRootDef.class);
                    StandardPythonInterpreter pythonInterpreter;
                    // Caught apart from the outer handler, so an env without a link for this
                    // bundle is dropped silently instead of being logged as unparseable.
                    try {
                        pythonInterpreter = getPythonInterpreter(envName, projectKey, bundleId, rootDef);
                    } catch (CodeEnvResolutionService.CodeEnvMissingVersionException e) {
                        // The code env is not linked to that requesting project-bundle, leave it
                        continue;
                    }

                    item.pythonInterpreter = pythonInterpreter;
                    item.envName = envName;
                    item.envLang = EnvLang.PYTHON;
                    item.deploymentMode = rootDef.deploymentMode;
                    item.owner = rootDef.owner;
                    item.containerConfs = rootDef.containerConfs;
                    item.allContainerConfs = rootDef.allContainerConfs;
                    item.allSparkKubernetesConfs = rootDef.allSparkKubernetesConfs;
                    item.sparkKubernetesConfs = rootDef.sparkKubernetesConfs;
                    ret.add(item);
                } catch (Exception e) {
                    // envName is still null only if the failure came before the directory name was
                    // read.
                    if (envName != null ) {
                        logger.warnV("Skipping python code env '%s', could not parse desc file: %s", envName, ExceptionUtils.getMessageWithCauses(e));
                    } else {
                        logger.warnV("Skipping unknown python code env, could not parse desc file: %s", ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }

        // The R pass mirrors the Python one but sets no interpreter, and it applies the
        // bundle-link filter directly here.
        descDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.R.getFolderName());
        if (descDir.isDirectory()) {
            for (File envDir: descDir.listFiles()) {
                String envName = null;
                try {
                    envName = envDir.getName();
                    File rootDefFile = new File(envDir, "env.json");
                    if (!rootDefFile.isFile()) {
                        // not really an env
                        continue;
                    }
                    AutomationEnvRootDef rootDef = JSON.parseFile(rootDefFile, AutomationEnvRootDef.class);
                    // The filter applies only when both projectKey and bundleId are non-blank.
                    // Unlike the Python path, a missing bundleId is not replaced by the active
                    // bundle, so an R env is kept when only projectKey is given.
                    if (rootDef.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED && StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(bundleId)) {
                        EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.R, envName, projectKey, bundleId);
                        if (versionRef == null) {
                            // The code env is not linked to that requesting project-bundle, leave it
                            continue;
                        }
                    }

                    CodeEnvListItem item = new CodeEnvListItem();

                    item.envName = envName;
                    item.envLang = EnvLang.R;
                    item.deploymentMode = rootDef.deploymentMode;
                    item.owner = rootDef.owner;
                    item.containerConfs = rootDef.containerConfs;
                    item.allContainerConfs = rootDef.allContainerConfs;
                    item.allSparkKubernetesConfs = rootDef.allSparkKubernetesConfs;
                    item.sparkKubernetesConfs = rootDef.sparkKubernetesConfs;
                    ret.add(item);
                } catch (Exception e) {
                    if (envName != null ) {
                        logger.warnV("Skipping R code env '%s', could not parse desc file: %s", envName, ExceptionUtils.getMessageWithCauses(e));
                    } else {
                        logger.warnV("Skipping unknown R code env, could not parse desc file: %s", ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }

        // Python entries come before R entries, and within each language they follow the order of
        // File.listFiles, which is not guaranteed.
        return ret;
    }

    /**
     * Returns null when the deployment mode is null, or when the env is versioned and projectKey
     * is blank; design modes throw a coded error.
     */
    public StandardPythonInterpreter getPythonInterpreter(final String envName, String projectKey, String bundleId, final AutomationEnvRootDef rootDef) throws IOException {
        File envDir = ApplicationConfigurator.getFile("acode-envs", EnvLang.PYTHON.getFolderName(), envName);
        if (rootDef.deploymentMode == null) {
            // No deployment mode, no interpreter to report
            return null;
        }
        // Modes not listed in this switch fall through to the final return null.
        switch (rootDef.deploymentMode) {
            case DSS_INTERNAL:
            case PLUGIN_MANAGED:
            case BUSINESS_APP_MANAGED:
            case AUTOMATION_SINGLE:
                // Single env, read the desc directly
                PythonEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(envDir, PythonEnvDesc.class);
                return desc.pythonInterpreter;
            case AUTOMATION_VERSIONED:
                // Versioned, we may or may not have the right env version
                if (StringUtils.isNotBlank(projectKey)) {
                    // We have a project key, resolve the env version
                    bundleId = bundleId == null ? CommonBundleUtils.getActiveBundleId(projectKey): bundleId;

                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.PYTHON, envName, projectKey, bundleId);
                    if (versionRef == null) {
                        // We don't have that env version
                        throw new CodeEnvResolutionService.CodeEnvMissingVersionException(projectKey, bundleId);
                    } else {
                        // We have that code env, get the desc
                        File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.PYTHON, envName, versionRef.envVersion);
                        desc = AutomationNodeManagedEnvUtils.getEnvDesc(envVersionDir, PythonEnvDesc.class);
                        return desc.pythonInterpreter;
                    }
                } else {
                    // No project key, we just return null
                    return null;
                }
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                // In listCodeEnvs this error is caught by the outer handler, and the env is
                // skipped with a warning.
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INCORRECT_ENV_TYPE, "Illegal env mode: " + rootDef.deploymentMode);
        }
        return null;
    }

    @Override
    public boolean doesEnvExist(final EnvLang env, final String envName) {
        // Uses the same env.json file test as listCodeEnvs, so a directory without that file never
        // counts as an existing env.
        File envRootDir = getEnvRootDir(env, envName);
        File rootDefFile = new File(envRootDir, "env.json");
        return rootDefFile.isFile();
    }

    /**
     * Receives the warnings that listCodeEnvs logs for the envs it skips.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.code.envs");
}
