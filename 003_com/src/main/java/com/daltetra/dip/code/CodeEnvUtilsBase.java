/*
 * Static helpers for code environments. They read bundled resource files by language, with an
 * optional version folder, and append banner headers to log files. They pick a default Python
 * interpreter and reconcile a plugin's or business app's own descriptor with a requested
 * descriptor before import. They delete the container images built for an env, list env names for
 * the current node type, and build list items from descriptors. They also validate and resolve
 * resource paths for renaming. The two import-preparation methods copy the source folder to a
 * temporary folder, rewrite desc.json there, and call getDefaultInterpreter only when no
 * interpreter was requested.
 */
package com.daltetra.dip.code;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonBusinessAppEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonPluginEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.RBusinessAppEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.CodeEnvModel.RPluginEnvDesc;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ContainerExecImagesBuilder;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkImageBuildConfig;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Code Environment management utilities.
 */
public class CodeEnvUtilsBase {
    /**
     * Protected so the class is not instantiated from unrelated code; every member is static and
     * is reached through the class or a subclass.
     */
    protected CodeEnvUtilsBase() {
    }

    /**
     * Joins the chunks with "/" and resolves them against f, so f(dir, "a", "b.txt") yields
     * dir/a/b.txt.
     */
    protected static File f(File f, String... chunks) {
        return new File(f, StringUtils.join(chunks, "/"));
    }

    protected static String readCodeEnvStaticResourceFile(EnvLang language, String... chunks) throws IOException {
        // The language name is lowercased to form the folder, so PYTHON with chunks "x", "y" reads
        // code-envs/python/x/y.
        String path = "code-envs/" + language.toString().toLowerCase() + "/" + StringUtils.join(chunks, "/");
        File f = ApplicationConfigurator.getResourceFile(path);
        return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
    }

    protected static String readCodeEnvStaticResourceFileWithVersionOverride(EnvLang language, String version, String... chunks) throws IOException {
        // Looks in a version-specific folder first and falls back to the shared file, e.g. version
        // "v1" tries code-envs/r/v1/... before code-envs/r/...; if neither exists, commons-io
        // throws FileNotFoundException.
        String versionPath = "code-envs/" + language.toString().toLowerCase() + "/" + version + "/" + StringUtils.join(chunks, "/");
        if (DKUApp.getResourceFile(versionPath).exists()) {
            return FileUtils.readFileToString(DKUApp.getResourceFile(versionPath), StandardCharsets.UTF_8);
        } else {
            String basePath = "code-envs/" + language.toString().toLowerCase() + "/" + StringUtils.join(chunks, "/");
            return FileUtils.readFileToString(DKUApp.getResourceFile(basePath), StandardCharsets.UTF_8);
        }
    }

    /**
     * Adds a generated header to a log file
     */
    public static void addLogHeader(AuthCtx authCtx, File log, String message, String command) throws FileNotFoundException {
        // Passes a null extra, so the header has no extra block.
        addLogHeader(authCtx, log, message, command, null);
    }

    /**
     * Adds a generated header to a log file
     */
    public static void addLogHeader(AuthCtx authCtx, File log, String message, String command, String extra) throws FileNotFoundException {
        // The stream opens in append mode, so each call adds a new banner after the existing log
        // content; try-with-resources closes the writer even if a println fails.
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(log, true))) {
            writer.println();
            writer.println("*********************************************************");
            writer.println("*********************************************************");
            writer.println("*");
            writer.println("* " + message);
            writer.println("*");
            // A null authCtx is shown as "nobody"; the timestamp uses the JVM default time zone
            // with millisecond precision, and a new SimpleDateFormat is made on each call.
            writer.println("* " + (authCtx == null ? "nobody" : authCtx.toString()) + " at " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()));
            writer.println("*");
            writer.println("* command : " + command);
            writer.println("*");
            // A null, empty or whitespace-only extra is skipped entirely; otherwise it is printed
            // verbatim without the "* " prefix, so multi-line text keeps its own layout.
            if (StringUtils.isNotBlank(extra)) {
                writer.println("* extra :");
                writer.println(extra);
                writer.println("*");
            }
            writer.println("*********************************************************");
            writer.println("*********************************************************");
        }
    }

    /**
     * Decision table: with accepted interpreters, the preferred one that is also available wins,
     * else the first accepted (even if not installed); without accepted interpreters, the first
     * available wins; with nothing available, PYTHON39 is used. For example, accepted [A],
     * available [C] gives A. availableInterpreters itself must not be null.
     */
    public static StandardPythonInterpreter getDefaultInterpreter(List<StandardPythonInterpreter> availableInterpreters, @Nullable List<StandardPythonInterpreter> acceptedPythonInterpreters) {
        StandardPythonInterpreter chosenInterpreter;
        if (acceptedPythonInterpreters != null && !acceptedPythonInterpreters.isEmpty()) {
            if (availableInterpreters.isEmpty()) {
                // Accepted interpreters exist but the machine reports none, so the intersection
                // would be empty; a fixed default is used rather than an uninstalled accepted one.
                chosenInterpreter = StandardPythonInterpreter.PYTHON39;
                logger.error("Accepted interpreters were specified but no interpreter was found on the machine. Using a default.");
            } else {
                // Which element wins when several are in both lists is decided by
                // getPreferredInIntersectionOrNull, not by the order of either list here.
                StandardPythonInterpreter goodInterpreter = StandardPythonInterpreter.getPreferredInIntersectionOrNull(acceptedPythonInterpreters, availableInterpreters);
                if (goodInterpreter != null) {
                    chosenInterpreter = goodInterpreter;
                    logger.info("Interpreter accepted and available on the machine.");
                } else {
                    chosenInterpreter = acceptedPythonInterpreters.get(0);
                    logger.info("No available interpreter is accepted. Using the first accepted interpreter as default.");

                }
            }
        } else {
            // No interpreter specified
            if (!availableInterpreters.isEmpty()) {
                chosenInterpreter = availableInterpreters.get(0);
                logger.info("No accepted interpreter was specified: choosing an available interpreter.");
            } else {
                chosenInterpreter = StandardPythonInterpreter.PYTHON39;
                logger.error("No accepted interpreter was specified and no interpreter was found on the machine. Using a default.");
            }
        }
        logger.info("Default interpreter: " + chosenInterpreter);
        return chosenInterpreter;
    }

    /**
     * True if the installed code env is up-to-date with the env desc provided by the plugin.
     * Only certain parts of the pythonEnvDesc are compared to the pythonPluginEnvDesc.
     */
    public static boolean isPluginPythonEnvDescUpToDate(File pluginEnvFolder, PythonEnvDesc managedEnvDesc) throws IOException {
        PythonPluginEnvDesc pluginEnvDesc = getPluginPythonEnvDesc(pluginEnvFolder);
        // installCorePackages must match; corePackagesSet is compared only when the plugin
        // installs core packages. So if both sides have installCorePackages false, the env is up
        // to date whatever the sets hold.
        return managedEnvDesc.installCorePackages == pluginEnvDesc.installCorePackages
            && (!pluginEnvDesc.installCorePackages || managedEnvDesc.corePackagesSet == pluginEnvDesc.corePackagesSet);
    }

    /**
     * Update the env desc (used to install this env) from the plugin definition.
     * (e.g., resolve the corePackageSet.)
     */
    public static void updatePluginPythonEnvDesc(File pluginEnvFolder, PythonEnvDesc managedEnvDesc) throws IOException {
        // Mutates the caller's descriptor in place and overwrites only these two fields; every
        // other field keeps its current value.
        PythonPluginEnvDesc pluginEnvDesc = getPluginPythonEnvDesc(pluginEnvFolder);
        managedEnvDesc.installCorePackages = pluginEnvDesc.installCorePackages;
        managedEnvDesc.corePackagesSet = pluginEnvDesc.corePackagesSet;
    }

    private static PythonPluginEnvDesc getPluginPythonEnvDesc(File pluginEnvFolder) throws IOException {
        // The plugin's descriptor is always read from desc.json at the root of the given folder.
        return JSON.parseFile(new File(pluginEnvFolder, "desc.json"), PythonPluginEnvDesc.class);
    }

    public static File preparePluginImport(File envFolder, EnvLang envLang, AbstractEnvDesc envDesc, List<StandardPythonInterpreter> availableInterpreters) throws IOException {
        // The folder is copied before desc.json is rewritten, so the plugin's own folder is left
        // unchanged and only the temporary copy carries the effective descriptor.
        File unzipDir = CodeEnvImportUtils.getTempImportFolder("import-plugin-" + envFolder.getName());

        DKUFileUtils.copyDirectory(envFolder, unzipDir);

        logger.info("Requested env desc " + JSON.log(envDesc));
        File descFile = new File(unzipDir, "desc.json");
        AbstractEnvDesc updatedEnvDesc;
        switch (envLang) {
            case PYTHON:
                PythonPluginEnvDesc pluginEnvDesc = JSON.parseFile(descFile, PythonPluginEnvDesc.class);
                logger.info("Plugin env desc " + JSON.log(pluginEnvDesc));
                // The cast assumes envDesc matches envLang; a mismatched pair fails here with
                // ClassCastException. Later changes are made on desc, and envDesc is only read
                // again for its interpreter.
                PythonEnvDesc desc = (PythonEnvDesc) JSON.deepCopy((PythonEnvDesc) envDesc);
                // OR-ing means the plugin can force conda on but never turn it off: requested
                // false with forceConda true gives true, and requested true stays true.
                desc.conda = desc.conda || pluginEnvDesc.forceConda;
                desc.installJupyterSupport = pluginEnvDesc.installJupyterSupport;
                // The original request is checked, so an explicitly requested interpreter is kept
                // and the default is chosen only when none was asked for.
                if (((PythonEnvDesc)envDesc).pythonInterpreter == null) {
                    desc.pythonInterpreter = getDefaultInterpreter(availableInterpreters, pluginEnvDesc.acceptedPythonInterpreters);
                }
                // Core package settings always come from the plugin and override whatever the
                // request held.
                desc.installCorePackages = pluginEnvDesc.installCorePackages;
                desc.corePackagesSet = pluginEnvDesc.corePackagesSet;
                updatedEnvDesc = desc;
                break;
            case R:
                RPluginEnvDesc rPluginEnvDesc = JSON.parseFile(descFile, RPluginEnvDesc.class);
                logger.info("Plugin env desc " + JSON.log(rPluginEnvDesc));
                REnvDesc rDesc = (REnvDesc) JSON.deepCopy((REnvDesc) envDesc);
                rDesc.conda = rDesc.conda || rPluginEnvDesc.forceConda;
                rDesc.installCorePackages = rPluginEnvDesc.installCorePackages;
                rDesc.installJupyterSupport = rPluginEnvDesc.installJupyterSupport;
                updatedEnvDesc = rDesc;
                break;
            default:
                // Any language other than PYTHON or R stops here with an Error before desc.json is
                // touched.
                throw new Error("unreachable");
        }

        // Overwrites desc.json in the temporary copy with the merged descriptor; the caller
        // receives that folder.
        JSON.prettyToFile(updatedEnvDesc, descFile);
        logger.info("Effective env desc " + JSON.log(updatedEnvDesc));

        return unzipDir;
    }

    /**
     * Same flow as preparePluginImport, differing only in the descriptor classes read from
     * desc.json and the temporary folder prefix.
     */
    public static File prepareBusinessAppImport(File envFolder, EnvLang envLang, AbstractEnvDesc envDesc, List<StandardPythonInterpreter> availableInterpreters) throws IOException {
        File unzipDir = CodeEnvImportUtils.getTempImportFolder("import-business-app-" + envFolder.getName());

        DKUFileUtils.copyDirectory(envFolder, unzipDir);

        logger.info("Requested env desc " + JSON.log(envDesc));
        File descFile = new File(unzipDir, "desc.json");
        AbstractEnvDesc updatedEnvDesc;
        switch (envLang) {
            case PYTHON:
                PythonBusinessAppEnvDesc businessAppEnvDesc = JSON.parseFile(descFile, PythonBusinessAppEnvDesc.class);
                logger.info("Business Application env desc " + JSON.log(businessAppEnvDesc));
                PythonEnvDesc desc = (PythonEnvDesc) JSON.deepCopy((PythonEnvDesc) envDesc);
                desc.conda = desc.conda || businessAppEnvDesc.forceConda;
                desc.installJupyterSupport = businessAppEnvDesc.installJupyterSupport;
                if (((PythonEnvDesc)envDesc).pythonInterpreter == null) {
                    desc.pythonInterpreter = getDefaultInterpreter(availableInterpreters, businessAppEnvDesc.acceptedPythonInterpreters);
                }
                desc.installCorePackages = businessAppEnvDesc.installCorePackages;
                desc.corePackagesSet = businessAppEnvDesc.corePackagesSet;
                updatedEnvDesc = desc;
                break;
            case R:
                RBusinessAppEnvDesc rBusinessAppEnvDesc = JSON.parseFile(descFile, RBusinessAppEnvDesc.class);
                logger.info("Business Application env desc " + JSON.log(rBusinessAppEnvDesc));
                REnvDesc rDesc = (REnvDesc) JSON.deepCopy((REnvDesc) envDesc);
                rDesc.conda = rDesc.conda || rBusinessAppEnvDesc.forceConda;
                rDesc.installCorePackages = rBusinessAppEnvDesc.installCorePackages;
                rDesc.installJupyterSupport = rBusinessAppEnvDesc.installJupyterSupport;
                updatedEnvDesc = rDesc;
                break;
            default:
                throw new Error("unreachable");
        }

        JSON.prettyToFile(updatedEnvDesc, descFile);
        logger.info("Effective env desc " + JSON.log(updatedEnvDesc));

        return unzipDir;
    }

    public static void removeCodeEnvImages(AuthCtx authCtx, AbstractEnvDesc envDesc, EnvLang envLang, String envName) throws InterruptedException, IOException {
        // Resolves the global cluster's container settings with the caller's auth context; image
        // build configs are collected first and deleted afterwards.
        ContainerSettings containerSettings = (new ClusterSelector()).selectGlobal(authCtx).getContainerSettings();
        List<Pair<String, ImageBuildConfig>> configurations = new ArrayList<>();

        // With allContainerConfs, every image build config is taken whether or not an execution
        // config uses it. Otherwise each named execution config is mapped to its build config, and
        // unknown names or missing build configs are skipped silently.
        if (envDesc.allContainerConfs) {
            for (ContainerExecImageBuildConfig config : containerSettings.buildConfigs) {
                configurations.add(new Pair(config.name, config));
            }
        } else {
            for (String confName : envDesc.containerConfs) {
                ContainerExecRuntimeConfig execConfig = containerSettings.getExecRuntimeConfigByNameOrNull(confName);
                if (execConfig == null) continue;
                ContainerExecImageBuildConfig buildConfig = containerSettings.getImageBuildConfigByNameOrNull(execConfig.imageBuildConfig);
                if (buildConfig == null) continue;
                configurations.add(new Pair(buildConfig.name, buildConfig));
            }
        }

        SparkSettings sparkSettings = (new ClusterSelector()).selectGlobal(authCtx).getSparkSettings();
        // Only Spark configs on managed Kubernetes contribute images, in both branches; a named
        // config that is missing or not managed is skipped.
        if (envDesc.allSparkKubernetesConfs) {
            for (SparkExecRuntimeConfig conf : sparkSettings.executionConfigs) {
                if (conf.kubernetesSettings.managedKubernetes) {
                    SparkImageBuildConfig buildConfig = sparkSettings.getImageBuildConfigByNameOrNull(conf.imageBuildConfig);
                    if (buildConfig == null) continue;
                    configurations.add(new Pair(conf.name, buildConfig));
                }
            }
        } else {
            for (String confName : envDesc.sparkKubernetesConfs) {
                SparkExecRuntimeConfig conf = sparkSettings.getExecConfigByNameOrNull(confName);
                if (conf == null || !conf.kubernetesSettings.managedKubernetes) continue;
                SparkImageBuildConfig buildConfig = sparkSettings.getImageBuildConfigByNameOrNull(conf.imageBuildConfig);
                if (buildConfig == null) continue;
                configurations.add(new Pair(conf.name, buildConfig));
            }
        }

        // Several execution configs that share one build config each add an entry, so that
        // config's tags are processed once per entry.
        for (Pair<String, ImageBuildConfig> containerConfigAndName : configurations) {
            ImageBuildConfig buildConfig = containerConfigAndName.second;
            // Tags are derived from the build config's base image and type plus the env's language
            // and name, so only images for this env are targeted.
            List<String> tagsToDelete = ContainerExecImagesHelper.getCodeEnvImageTags(buildConfig, buildConfig.baseImage, buildConfig.baseImageType, envLang, envName, null);
            for (String tag : tagsToDelete) {
                ContainerExecImagesBuilder.deleteOldImages(buildConfig, tag, buildConfig.getPushConfigRepositoryURLs(), null, null, null);
            }
        }

        // Runs after all deletions and covers every image registered for this env name and
        // language, whichever configs were matched above.
        ContainerExecImagesHelper.unregisterImagesForEnv(envLang, envName);
    }

    public static Set<String> getEnvNamesSet() throws IOException {
        Set<String> names = Sets.newHashSet();
        List<CodeEnvListItem> items = null;
        // Node type selects the listing service; any node type other than DESIGN or AUTOMATION
        // raises an Error.
        switch (ApplicationConfigurator.getNodeType()) {
        case DESIGN:
            items = SpringUtils.getBean(DesignNodeCodeEnvsService.class).listCodeEnvs();
            break;
        case AUTOMATION:
            items = SpringUtils.getBean(AutomationNodeCodeEnvsService.class).listCodeEnvs();
            break;
        default:
            throw new Error("unreachable");
        }
        // Collected into a set, so a Python env and an R env with the same name give one entry.
        for (CodeEnvListItem item : items) {
            names.add(item.envName);
        }
        return names;
    }

    /**
     * Copies the descriptor's shared fields; the container and Spark lists are assigned by
     * reference, so the item and the descriptor share the same list objects.
     */
    public static CodeEnvListItem getListItemFromDesc(AbstractEnvDesc desc, EnvLang envLang, String envName) {
        CodeEnvListItem item = new CodeEnvListItem();
        item.envName = envName;
        item.envLang = envLang;
        item.deploymentMode = desc.deploymentMode;
        item.owner = desc.owner;
        item.containerConfs = desc.containerConfs;
        item.allContainerConfs = desc.allContainerConfs;
        item.allSparkKubernetesConfs = desc.allSparkKubernetesConfs;
        item.sparkKubernetesConfs = desc.sparkKubernetesConfs;
        item.conda = desc.conda;
        return item;
    }

    /**
     * Adds the Python-only fields; the interpreter goes through getPythonInterpreter, so
     * non-managed deployments report null.
     */
    public static CodeEnvListItem getListItemFromDesc(PythonEnvDesc desc, String envName) {
        CodeEnvListItem item = getListItemFromDesc(desc, EnvLang.PYTHON, envName);
        item.pythonInterpreter = getPythonInterpreter(desc);
        item.upstreamPreset = desc.upstreamPreset;
        return item;
    }

    public static StandardPythonInterpreter getPythonInterpreter(PythonEnvDesc desc) {
        // A missing deployment mode returns the stored interpreter unchanged.
        if (desc.deploymentMode == null) {
            // Old python env, no issue
            return desc.pythonInterpreter;
        }
        // The five listed modes always report null even when the descriptor holds an interpreter,
        // e.g. DESIGN_NON_MANAGED gives null; every other mode returns the stored value.
        switch (desc.deploymentMode) {
            case AUTOMATION_NON_MANAGED_PATH:
            case BUSINESS_APP_NON_MANAGED:
            case DESIGN_NON_MANAGED:
            case PLUGIN_NON_MANAGED:
            case EXTERNAL_CONDA_NAMED:
                return null;
            default:
                return desc.pythonInterpreter;
        }
    }

    /**
     * Returns a resource path with a new (renamed) last path component if it can be renamed
     * (i.e. new name is not blank, has no illegal characters, does not exceed 255 bytes and is not '.' or '..').
     *
     * e.g. oldPath=scripts/myscript.py, newName=superscript.py,  newPath is scripts/superscript.py
     * e.g. oldPath=mylib/myVeryOldjars.jar, newName=myVeryNewJars.jar, newPath is mylib/myVeryNewJars.jar
     */
    @VisibleForTesting
    public static String validateAndGetRenamedResourcePath(String path, String newName) {
        // Validation runs first, so a bad name throws MalformedRequestException before any path is
        // built.
        validateResourceName(newName);
        // resolveSibling replaces only the last component, and normalize drops "." and ".."
        // segments: "a/./b.py" with "c.py" gives "a/c.py". A one-component path such as "b.py" has
        // no parent, so the result is just the new name. The separator is the platform's.
        return Paths.get(path).resolveSibling(newName).normalize().toString();
    }

    /**
     * Returns a file corresponding to the supplied resource path, which must be inside resourcesFolder
     */
    @VisibleForTesting
    public static File resolveSafely(File resourcesFolder, String path) throws IOException, DKUSecurityException {
        // The path is appended to the folder and then checked with DKUFileUtils.isWithin; when
        // that reports the file outside resourcesFolder, DKUSecurityException is thrown with the
        // path in its message.
        File file = new File(resourcesFolder, path);
        if (!DKUFileUtils.isWithin(resourcesFolder, file)) {
            throw new DKUSecurityException("Resource " + path + " not within resources folder");
        }
        return file;
    }

    private static void validateResourceName(String newName) {
        // Checks run in a fixed order: blank, illegal characters, byte length, then the dot names;
        // the first failure throws.
        if (StringUtils.isBlank(newName)) {
            throw new DKUControllerBase.MalformedRequestException("New name cannot be blank");
        }
        // Regex to match invalid filename characters: < > : " / \ | ? * and control characters (all characters lower than 32)
        Pattern ILLEGAL_CHARACTERS = Pattern.compile("[<>:\"/\\\\|?*\\x00-\\x1F]");

        // find() rejects a forbidden character anywhere in the name, not only a whole-name match;
        // the pattern is compiled on each call.
        if (ILLEGAL_CHARACTERS.matcher(newName).find()) {
            throw new DKUControllerBase.MalformedRequestException("New name contains illegal characters (< > : \" / \\ | ? * or control characters).");
        }

        // a filename can be longer but we're going to reject everything larger than an inode name
        if (newName.getBytes(StandardCharsets.UTF_8).length > 255) {
            // Length is counted in UTF-8 bytes, not characters: 100 characters of three bytes each
            // are 300 bytes and are rejected.
            throw new DKUControllerBase.MalformedRequestException("New name cannot exceed 255 bytes");
        }

        // prohibit . and .. files
        if (".".equals(newName) || "..".equals(newName)) {
            // These names contain no forbidden character and are short, so only this check stops
            // them; after normalize in the renaming method they would point at the directory
            // itself or its parent.
            throw new DKUControllerBase.MalformedRequestException("New name cannot be '.' or '..'");
        }
    }

    /**
     * One logger is shared by every static method here, including the interpreter choice and the
     * import steps.
     */
    private final static DKULogger logger = DKULogger.getLogger("dip.codeenv.utils");
}
