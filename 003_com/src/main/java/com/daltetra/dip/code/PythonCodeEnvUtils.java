/*
 * Creates, inspects and populates Python code environments, and manages the resources folder
 * attached to one. Package work goes to the conda or pip package systems, depending on whether the
 * environment uses conda. Setup can start from a description folder that holds "desc.json" and
 * optional spec files under "spec/". In that folder, settings derived from the description can be
 * replaced by caller-supplied overrides. Resources initialization scripts run with the
 * environment's own Python binary only when both the global parameter and the node settings allow
 * it. Zip archives can be unpacked into the resources folder.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class PythonCodeEnvUtils extends CodeEnvUtilsBase {
    private PythonCodeEnvUtils() {
        
    }
    
    /**
     * A "conda-meta" directory under the root is the only signal for a conda environment. The pip
     * package list is collected in every case, so a conda environment reports both lists. A
     * non-conda environment leaves conda false and condaEnvSpec unset.
     */
    public static CodeEnvModel.PythonEnvActualData computePyEnvActualData(AuthCtx authCtx, File envRootFolder, DKUtils.SmartLogTailBuilder logTailBuilder, File log)
                    throws IOException, InterruptedException {
        CodeEnvModel.PythonEnvActualData ret = new CodeEnvModel.PythonEnvActualData();
        if (new File(envRootFolder, "conda-meta").isDirectory()) {
            ret.conda = true;
            ret.condaEnvSpec = CodeEnvPackageSystems.CONDA_PYTHON.getPackageList(authCtx, envRootFolder, logTailBuilder, log);
        }
        ret.nocondaEnvSpec = CodeEnvPackageSystems.PIP.getPackageList(authCtx, envRootFolder, logTailBuilder, log);

        return ret;
    }

    /**
     * The desc's conda flag alone selects the package system, and envSettings is passed through
     * unchanged.
     */
    public static void createEmptyPyEnv(AuthCtx authCtx, CodeEnvModel.PythonEnvDesc envDesc, File targetEnvDir, DKUtils.SmartLogTailBuilder logTailBuilder, File log, GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings) throws IOException, InterruptedException {
        if(envDesc.conda)
            CodeEnvPackageSystems.CONDA_PYTHON.createEmpty(authCtx, envDesc, targetEnvDir, logTailBuilder, log, envSettings);
        else
            CodeEnvPackageSystems.PIP.createEmpty(authCtx, envDesc, targetEnvDir, logTailBuilder, log, envSettings);
    }

    /**
     * Settings come from the parsed description unless overrideDescDirSettings is non-null, in
     * which case the override replaces them whole rather than being merged.
     */
    public static void createEmptyPyEnvFromDescDir(AuthCtx authCtx, File descDir, File targetEnvDir, DKUtils.SmartLogTailBuilder logTailBuilder, File log, GeneralSettingsDAO.@Nullable AbstractCodeEnvExtraSettings overrideDescDirSettings) throws Exception {
        CodeEnvModel.PythonEnvDesc desc = (CodeEnvModel.PythonEnvDesc) JSON.parseFile(new File(descDir, "desc.json"), CodeEnvModel.PythonEnvDesc.class);
        GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings = CodeEnvPackageSystems.getCodeEnvSettings(desc);
        if (null != overrideDescDirSettings) {
            envSettings = overrideDescDirSettings;
        }
        createEmptyPyEnv(authCtx, desc, targetEnvDir, logTailBuilder, log, envSettings);
    }

    /**
     * Applies the conda spec first, only for conda environments, and then the pip requirements in
     * every case. Both steps target the same environment directory. A missing spec file is logged
     * and replaced by an empty string, so the install call still happens. The parsed description
     * is returned so callers can reuse it.
     */
    public static CodeEnvModel.PythonEnvDesc installPyEnvPackagesFromDescDir(AuthCtx authCtx, File descDir, File targetEnvDir, DKUtils.SmartLogTailBuilder logTailBuilder, File log, GeneralSettingsDAO.@Nullable AbstractCodeEnvExtraSettings overrideDescDirSettings) throws Exception {
        CodeEnvModel.PythonEnvDesc desc = (CodeEnvModel.PythonEnvDesc) JSON.parseFile(new File(descDir, "desc.json"), CodeEnvModel.PythonEnvDesc.class);
        GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings = CodeEnvPackageSystems.getCodeEnvSettings(desc);
        if (null != overrideDescDirSettings) {
            envSettings = overrideDescDirSettings;
        }

        if (desc.conda) {
            File specFile = new File(descDir, "spec/environment.spec");
            String specData = "";
            if(specFile.exists()) {
                specData = FileUtils.readFileToString(specFile, StandardCharsets.UTF_8);
            } else {
                logger.info("conda spec file does not exist");
            }
            // This runs before the pip step below, so for a conda environment pip installs on top
            // of what conda produced.
            CodeEnvPackageSystems.CONDA_PYTHON.install(authCtx, targetEnvDir, desc, true, specData, true, desc.conda, logTailBuilder, log, envSettings);
        }
        // requirements files
        File reqFile = new File(descDir, "spec/requirements.txt");
        String requirements = "";
        if(reqFile.exists()) {
            requirements = FileUtils.readFileToString(reqFile, StandardCharsets.UTF_8);
        } else {
            logger.info("requirements.txt file does not exist");
        }
        // The desc's conda flag is passed along, so the pip step also knows whether it runs inside
        // a conda environment.
        CodeEnvPackageSystems.PIP.install(authCtx, targetEnvDir, desc, true, requirements, true, desc.conda, logTailBuilder, log, envSettings);
        return desc;
    }

    /**
     * The resources folder is created if needed and becomes the process working directory. Three
     * environment variables give the script the resources path and two file paths under "actual"
     * in the desc folder; only the paths are computed here, and those files need not exist yet.
     * Output is mirrored into the log tail and log file.
     */
    private static void executeResourcesInitScriptCommand(AuthCtx authCtx, String scriptPath, String envName, File descFolder, File envFolder, File resourcesFolder, DKUtils.SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException {
        if (!resourcesFolder.exists()) {
            logger.info("Creating code environment resources directory: " + resourcesFolder.getAbsolutePath());
            DKUFileUtils.mkdirs(resourcesFolder);
        }

        String resourcesEnvVariablesPath = DKUFileUtils.getWithin(descFolder, new String[]{"actual", "resources_env.json"}).getAbsolutePath();
        String resourcesModelsMetaPath = DKUFileUtils.getWithin(descFolder, new String[]{"actual", "models_meta.json"}).getAbsolutePath();
        Map<String, String> environmentVariables = new HashMap<>();
        environmentVariables.put("DKU_CODE_ENV_RESOURCES_PATH", resourcesFolder.getAbsolutePath());
        environmentVariables.put("DKU_CODE_ENV_RESOURCES_ENV_VARS_PATH", resourcesEnvVariablesPath);
        environmentVariables.put("DKU_CODE_ENV_RESOURCES_MODELS_META_PATH", resourcesModelsMetaPath);

        ApplicationConfigurator.DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        // The impersonation flag is set only on design and automation nodes, and only when the
        // impersonation resolver service reports itself enabled.
        if ((nodeType == ApplicationConfigurator.DSSNodeType.DESIGN || nodeType == ApplicationConfigurator.DSSNodeType.AUTOMATION) && SpringUtils.getBean(IImpersonationResolverService.class).isEnabled()) {
            environmentVariables.put("DKU_IMPERSONATION_ENABLED", "1");
        }

        // Run the script with the code env's Python
        List<String> cmd = new ArrayList<>();
        // The interpreter is the environment's Python binary resolved inside envFolder, not a
        // system Python, so the script sees the environment's installed packages.
        cmd.add(DKUFileUtils.getWithin(envFolder, new String[]{CodeEnvPackageSystems.pythonBinary}).getAbsolutePath());
        cmd.add(scriptPath);

        ProcessBuilder builder = new ProcessBuilder();
        builder.directory(resourcesFolder);
        // The entries are added to the environment the process inherits, and they replace any
        // inherited variables with the same names.
        builder.environment().putAll(environmentVariables);
        builder.command(cmd);

        // The header records the full command line, joined with spaces.
        CodeEnvUtilsBase.addLogHeader(authCtx, log, "execute script in code environment " + envName + " : " + scriptPath, StringUtils.join(builder.command(), " "));
        DKUtils.execAndLogThrowsMirror(builder, logTailBuilder, log);
    }

    /**
     * The parameter defaults to false, so running is allowed unless it is explicitly disabled. On
     * design and automation nodes, the general settings flag security.enableCodeEnvResources must
     * also be true; other node types depend on the parameter alone. For example, with the
     * parameter unset and enableCodeEnvResources false on a design node, the result is false.
     */
    public static boolean isAllowedToRunResourcesInitScript() throws IOException {
        boolean runGloballyAllowed = !DKUApp.getParams().getBoolParam("dku.codeEnvs.disableCodeEnvResourcesInitScript", false);
        ApplicationConfigurator.DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        if (nodeType == ApplicationConfigurator.DSSNodeType.DESIGN || nodeType == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            runGloballyAllowed =  runGloballyAllowed && SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().security.enableCodeEnvResources;
        }
        return runGloballyAllowed;
    }

    // init/re-init
    public static boolean maybeRunResourcesInitScript(AuthCtx authCtx, String script, String envName, File descFolder, File envFolder,  File resourcesFolder, DKUtils.SmartLogTailBuilder logTailBuilder, File log, InfoMessage.@Nullable InfoMessages messages) throws IOException, InterruptedException {
        // Permission is checked before the script content. When running is forbidden, the method
        // returns false. The warning and user message are emitted only if a non-empty script would
        // have been skipped. script must be non-null, because isEmpty is called on it.
        if(!isAllowedToRunResourcesInitScript()) {
            if(!script.isEmpty()) {
                logger.warn("Resources initialization script exists, but running it has been forbidden by your administrator.");
                if (null != messages) {
                    messages.withWarning(CodeEnvCodes.WARN_CODEENV_RESOURCES_INIT_SCRIPT_FORBIDDEN, "Running the code environment resources initialization script has been forbidden by your administrator.");
                }
            } else {
                logger.debug("Running the code environment resources initialization script has been forbidden by your administrator.");
            }
            return false;
        }

        if (!script.isEmpty()) {
            // The script text is written to a temporary ".py" file named after the environment.
            // try-with-resources closes the wrapper when the block exits, including when execution
            // throws.
            try (AutoDelete tmpScriptFile = new AutoDelete(DSSTempUtils.getTempFileNoCreate("code-env-resources", envName + "-resources_init", "py"))) {
                DKUFileUtils.writeFileUTF8(tmpScriptFile, script);
                executeResourcesInitScriptCommand(authCtx, tmpScriptFile.getAbsolutePath(), envName, descFolder, envFolder, resourcesFolder, logTailBuilder, log);
            }

            // Returns true only when the script ran without throwing.
            return true;
        } else {
            logger.info("Resources initialization script is empty.");
            return false;
        }
    }

    // init/re-init from the script in the desc folder
    public static boolean maybeRunResourcesInitScript(AuthCtx authCtx, String envName, File descFolder, File envFolder, File resourcesFolder, DKUtils.SmartLogTailBuilder logTailBuilder, File log, InfoMessage.@Nullable InfoMessages messages) throws IOException, InterruptedException {
        // Same policy as the string-based overload, but it reads "spec/resources_init.py" from the
        // desc folder and executes it in place without copying it.
        File scriptFile = DKUFileUtils.getWithin(descFolder, new String[]{"spec", "resources_init.py"});
        // A zero-byte, unreadable or non-regular file counts as no script, both for the warning
        // and for execution.
        boolean scriptIsNotEmpty = scriptFile.isFile() && scriptFile.canRead() && scriptFile.length() > 0;

        if(!isAllowedToRunResourcesInitScript()) {
            if(scriptIsNotEmpty) {
                logger.warn("Resources initialization script exists, but running it has been forbidden by your administrator.");
                if (null != messages) {
                    messages.withWarning(CodeEnvCodes.WARN_CODEENV_RESOURCES_INIT_SCRIPT_FORBIDDEN, "Running the code environment resources initialization script has been forbidden by your administrator.");
                }
            } else {
                logger.debug("Running the code environment resources initialization script has been forbidden by your administrator.");
            }
            return false;
        }

        if (scriptIsNotEmpty) {
            executeResourcesInitScriptCommand(authCtx, scriptFile.getAbsolutePath(), envName, descFolder, envFolder, resourcesFolder, logTailBuilder, log);
            return true;
        } else {
            logger.info("Code env resources initialization script does not exist: " + scriptFile.getAbsolutePath());
            return false;
        }
    }

    /**
     * Returned by addResourcesZip. success is set only on the normal path, since failures are
     * reported by exceptions.
     */
    public static class AddResourcesZipResult {
        public boolean success;
        public String resourcePath;
    }

    /**
     * Only an exact lowercase "zip" extension is accepted, so "MODELS.ZIP" is rejected. The
     * archive unpacks into a directory named after the file without its extension, under
     * relativePath. For example, "models.zip" with relativePath "hf" goes to
     * resourcesFolder/hf/models. An existing target is deleted entirely and recreated when
     * overwrite is true; otherwise the call fails before anything is written.
     */
    public static AddResourcesZipResult addResourcesZip(File resourcesFolder, String relativePath, InputStream resourcesInputStream, String resourcesFileName, boolean overwrite) throws IOException {
        if(!"zip".equals(FilenameUtils.getExtension(resourcesFileName))) throw new IOException("File " + resourcesFileName + " is not a zip archive.");
        String resourcesFilenameWithoutExt = FilenameUtils.removeExtension(resourcesFileName);
        File targetDirectory = DKUFileUtils.getWithinOrSame(resourcesFolder, new String[]{relativePath, resourcesFilenameWithoutExt});
        // The canonical path is used in messages and returned in the result, so callers get a
        // normalized absolute location.
        String targetDirectoryPath = targetDirectory.getCanonicalPath();
        if(!targetDirectory.exists()) {
            DKUFileUtils.mkdirs(targetDirectory);
        } else {
            if(overwrite) {
                DKUFileUtils.forceDelete(targetDirectory);
                DKUFileUtils.mkdirs(targetDirectory);
            } else {
                throw new IOException("'" + targetDirectoryPath + "' already exists, and would be overwritten.");
            }
        }
        logger.info("Start unzipping '" + resourcesFileName + "' contents to '" + targetDirectoryPath + "'.");
        DKUFileUtils.unzipInputStream(targetDirectory, resourcesInputStream);
        logger.info("Done unzipping '" + resourcesFileName + "' contents to '" + targetDirectoryPath + "'.");

        AddResourcesZipResult result = new AddResourcesZipResult();
        result.success = true;
        result.resourcePath = targetDirectoryPath;
        return result;
    }

    /**
     * Shared by every method in this class.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");
}
