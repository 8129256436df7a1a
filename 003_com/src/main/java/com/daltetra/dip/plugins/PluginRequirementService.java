/*
 * Reads a plugin folder's requirements.json and code-env descriptor, turns them into a front-end
 * view of the Python, R or script dependencies a plugin needs along with copy-ready install
 * commands, and runs those installs as background futures. The parsing methods add malformed JSON
 * to a caller-supplied failure list and return null instead of throwing. resolveRequirements
 * combines the parsed spec, the detected code-env language and the plugin's recorded actions.
 * installRequirements starts a RequirementInstallationThread that runs pip, R or the custom script
 * as a child process in the plugin folder and streams its output to the log and a tail. The thread
 * sets the matching installed flag from the outcome and records an action only when the exit
 * status is zero.
 */
package com.daltetra.dip.plugins;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonPluginEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.RPluginEnvDesc;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureAborter.AutoCloseableAbortHook;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.InstalledPluginState;
import com.daltetra.dip.plugins.model.InstalledPluginState.PluginActionRecord;
import com.daltetra.dip.plugins.model.InstalledPluginState.PluginActionType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.ExecBuilder;
import com.daltetra.dip.utils.DKUtils.ExecKiller;
import com.daltetra.dip.utils.DKUtils.LoggingLineSubscription;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class PluginRequirementService {

    /**
     * For R, version specs are dropped; CUSTOM_SCRIPT has no display command, because
     * buildPackagesInstallCommand throws Error for it.
     */
    public enum DependencySystem {
        PYTHON, R, CUSTOM_SCRIPT
    }

    // -------------------------
    // Model for requirements.json
    // -------------------------

    public static class Dependency {
        public String name;
        /**
         * For Python the version is appended directly to the name, so name "pandas" with version
         * ">=1.0" yields "pandas>=1.0"; R ignores it.
         */
        public String version;

        public Dependency() {
        }

        public Dependency(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    /**
     * Filled by Gson from requirements.json; the lists start empty, but resolveRequirements still
     * checks them for null.
     */
    public static class RequirementsFile {
        public List<Dependency> python = Lists.newArrayList();
        public List<Dependency> R = Lists.newArrayList();
        public List<Dependency> custom = Lists.newArrayList();

        /**
         * Path relative to the plugin folder; scriptCommand, when not blank, replaces the
         * interpreter chosen from the script's extension.
         */
        public String installScript;
        public String scriptCommand;
        public String disclaimer;
        public String manualProcedure;
    }

    public static class FrontendRequirements {
        /**
         * When set, resolveRequirements returns early, so the package lists, installed flags and
         * hasDependencies keep their defaults.
         */
        public CodeEnvModel.EnvLang codeEnvLanguage; // non-null implies code env is mandatory, and no install is possible
        public boolean hasDependencies;

        public List<Dependency> rPackages = Lists.newArrayList();
        public String rInstallCommand;
        public boolean rInstalled;
        public List<Dependency> pythonPackages = Lists.newArrayList();
        public String pythonInstallCommand;
        public boolean pythonInstalled;
        public List<Dependency> customPackages = Lists.newArrayList();
        public String installScriptCommand;
        public String disclaimer;
        public boolean customInstalled;
        public String manualProcedure;
    }

    // -------------------------
    // Parse requirements.json
    // -------------------------

    public RequirementsFile getRequirementsSpec(File folder, List<InstalledPluginDesc.ComponentLoadingFailure> loadingFailures) throws IOException {
        File requirementsFile = new File(folder, "requirements.json");
        // A missing file means the plugin declares no requirements; it is not reported as a
        // loading failure.
        if (!requirementsFile.exists() || !requirementsFile.isFile()) {
            return null;
        }
        try {
            RequirementsFile spec = JSON.parseFile(requirementsFile, RequirementsFile.class);
            return spec;
        } catch (JsonParseException e) {
            // Only JSON syntax errors are recorded, under file "requirements.json" and folder "/";
            // IOException from reading still propagates to the caller.
            loadingFailures.add(new InstalledPluginDesc.ComponentLoadingFailure("requirements.json", "/", e.getMessage()));
            return null;
        }
    }

    // -------------------------
    // Parse code-env
    // -------------------------

    public CodeEnvModel.AbstractPluginEnvDesc getCodeEnvDesc(File folder, List<InstalledPluginDesc.ComponentLoadingFailure> loadingFailures) throws IOException {
        File codeEnvDir = new File(folder, "code-env");
        if (!codeEnvDir.exists() || !codeEnvDir.isDirectory()) {
            return null;
        }

        // The Python folder is tested first, so when both language folders exist the R one is
        // never looked at.
        File pythonEnvDir = new File(codeEnvDir, EnvLang.PYTHON.getFolderName());
        File rEnvDir = new File(codeEnvDir, EnvLang.R.getFolderName());
        if (pythonEnvDir.exists() && pythonEnvDir.isDirectory()) {
            File descFile = new File(pythonEnvDir, "desc.json");
            // A Python folder without desc.json yields null with no failure recorded, and there is
            // no fallback to the R folder.
            if (!descFile.exists() || !descFile.isFile()) {
                return null;
            }
            try {
                PythonPluginEnvDesc pythonPluginEnvDesc = JSON.parseFile(descFile, PythonPluginEnvDesc.class);
                return pythonPluginEnvDesc;
            } catch (JsonParseException e) {
                loadingFailures.add(new InstalledPluginDesc.ComponentLoadingFailure("desc.json", "/code-env/python/", e.getMessage()));
                return null;
            }
        } else if(rEnvDir.exists() && rEnvDir.isDirectory()) {
            File descFile = new File(rEnvDir, "desc.json");
            if (!descFile.exists() || !descFile.isFile()) {
                return null;
            }
            try {
                RPluginEnvDesc rPluginEnvDesc = JSON.parseFile(descFile, RPluginEnvDesc.class);
                return rPluginEnvDesc;
            } catch (JsonParseException e) {
                loadingFailures.add(new InstalledPluginDesc.ComponentLoadingFailure("desc.json", "/code-env/r/", e.getMessage()));
                return null;
            }
        }
        return null;
    }

    /**
     * Follows the same lookup order as getCodeEnvDesc but does not parse desc.json, so it can
     * return PYTHON or R even when that file is malformed.
     */
    public CodeEnvModel.EnvLang getCodeEnvLang(File folder) {
        File codeEnvDir = new File(folder, "code-env");
        if (!codeEnvDir.exists() || !codeEnvDir.isDirectory()) {
            return null;
        }

        File pythonEnvDir = new File(codeEnvDir, EnvLang.PYTHON.getFolderName());
        File rEnvDir = new File(codeEnvDir, EnvLang.R.getFolderName());
        if (pythonEnvDir.exists() && pythonEnvDir.isDirectory()) {
            File descFile = new File(pythonEnvDir, "desc.json");
            if (!descFile.exists() || !descFile.isFile()) {
                return null;
            }
            return EnvLang.PYTHON;
        } else if(rEnvDir.exists() && rEnvDir.isDirectory()) {
            File descFile = new File(rEnvDir, "desc.json");
            if (!descFile.exists() || !descFile.isFile()) {
                return null;
            }
            return EnvLang.R;
        }
        return null;
    }

    // -------------------------
    // Build requirements installation commands for front-end consumption
    // -------------------------

    private List<String> buildPackagesSpecs(List<Dependency> dependencies, DependencySystem system, boolean forCommandLine) {
        // Produces one spec per dependency; forCommandLine wraps versioned Python specs in single
        // quotes so a shell will not read ">" as a redirect, e.g. "'pandas>=1.0'", while
        // unversioned names stay bare.
        List<String> packages = Lists.newArrayList();
        for (Dependency dependency : dependencies) {
            String packageName = dependency.name;
            String versionSpec = dependency.version;

            if (system == DependencySystem.R) {
                packages.add(packageName);
            } else {
                // A null or whitespace-only version falls back to the bare package name.
                if (versionSpec == null || versionSpec.trim().length() == 0) {
                    packages.add(packageName);
                } else {
                    if (forCommandLine) {
                        packages.add("'" + packageName + versionSpec + "'");
                    } else {
                        packages.add(packageName + versionSpec);
                    }
                }
            }
        }
        return packages;
    }

    /**
     * Builds display text only. Python gives "$DIP_HOME/bin/pip install 'a>=1' b"; R gives the
     * line "R" followed by "> install.packages(c("a","b"))". Any other system throws Error.
     */
    private String buildPackagesInstallCommand(List<Dependency> dependencies, DependencySystem system) {
        List<String> packages = buildPackagesSpecs(dependencies, system, true);

        if (system == DependencySystem.PYTHON) {
            List<String> cmdList = Lists.newArrayList();
            cmdList.addAll(getPipCmd());
            cmdList.add("install");
            cmdList.addAll(packages);
            return Joiner.on(" ").join(cmdList);
        } else if (system == DependencySystem.R) {
            return "R\n> install.packages(c(\"" + Joiner.on("\",\"").join(packages) + "\"))";
        } else {
            throw new Error();
        }
    }

    /**
     * A non-blank command wins. Otherwise a script ending in ".py" runs with $DIP_HOME/bin/python
     * and anything else with "sh". The script must be non-null when the command is blank, because
     * endsWith is called on it.
     */
    private String getScriptCommand(String command, String script) {
        if (StringUtils.isNotBlank(command)) {
            return command;
        } else {
            if (script.endsWith(".py")) {
                return System.getenv("DIP_HOME") + "/bin/python";
            } else {
                return "sh";
            }
        }
    }

    /**
     * The custom-script fields are filled before the code-env check, so they are reported even for
     * plugins whose dependencies are otherwise handled by a code env.
     */
    public FrontendRequirements resolveRequirements(String pluginId, RequirementsFile requirementsSpec, EnvLang codeEnvLang, InstalledPluginState pluginState, InstalledPluginDesc.PluginOrigin origin) throws Exception {
        FrontendRequirements requirements = new FrontendRequirements();
        if (requirementsSpec != null && StringUtils.isNotBlank(requirementsSpec.installScript)) {
            if (requirementsSpec.custom != null) {
                requirements.customPackages = requirementsSpec.custom;
            } else {
                requirements.customPackages = Lists.newArrayList();
            }
            // Relative to the plugin folder; the canonical path resolves any ".." in
            // installScript.
            File pluginDir = RegularPluginsRegistryService.getPluginFolder(origin, pluginId);
            File script = new File(pluginDir, requirementsSpec.installScript);
            // Example: installScript "install.sh" with no scriptCommand gives "sh /<plugin
            // folder>/install.sh".
            requirements.installScriptCommand = getScriptCommand(requirementsSpec.scriptCommand, requirementsSpec.installScript) + " " + script.getCanonicalPath();
            requirements.disclaimer = requirementsSpec.disclaimer;
        }

        if (codeEnvLang != null) {
            requirements.codeEnvLanguage = codeEnvLang;
            return requirements;
        } else {
            // Without a spec the result is empty and hasDependencies stays false.
            if (requirementsSpec == null) {
                return requirements;
            }

            // Python deps ?
            if (requirementsSpec.python != null && requirementsSpec.python.size() > 0) {
                requirements.pythonPackages = requirementsSpec.python;
                requirements.pythonInstallCommand = buildPackagesInstallCommand(requirementsSpec.python, DependencySystem.PYTHON);
            }

            // R deps ?
            if (requirementsSpec.R != null && requirementsSpec.R.size() > 0) {
                requirements.rPackages = requirementsSpec.R;
                requirements.rInstallCommand = buildPackagesInstallCommand(requirementsSpec.R, DependencySystem.R);
            }

            requirements.manualProcedure = requirementsSpec.manualProcedure;

            // Any recorded action of a given type marks that system as installed; pluginState and
            // its actions list must be non-null here.
            for (PluginActionRecord action : pluginState.actions) {
                if (action.action == PluginActionType.INSTALLED_DEPS_PYTHON) {
                    requirements.pythonInstalled = true;
                }
                if (action.action == PluginActionType.INSTALLED_DEPS_R) {
                    requirements.rInstalled = true;
                }
                if (action.action == PluginActionType.INSTALLED_DEPS_CUSTOM) {
                    requirements.customInstalled = true;
                }
            }

            // customPackages does not count. A manualProcedure that is present but empty still
            // makes this true.
            requirements.hasDependencies = requirements.pythonPackages.size() > 0 || requirements.rPackages.size() > 0 || requirements.installScriptCommand != null || requirements.manualProcedure != null;

            return requirements;
        }
    }

    /**
     * success reflects the child process exit status, and exception is set when execute catches an
     * error.
     */
    public static class RequirementInstallationResult {
        public boolean success;
        public SerializedError exception;
    }

    /**
     * Returns a mutable list so the caller can append "-e" and the script. An unset DKURBIN aborts
     * with an Error instead of a checked exception.
     */
    private List<String> getRCmd() {
        String rBin = System.getenv("DKURBIN");
        if (rBin == null) {
            throw new Error("environment variable DKURBIN not defined");
        }
        List<String> cmdList = new ArrayList<>();
        cmdList.add(new File(rBin).getAbsolutePath());
        cmdList.add("--no-save");
        return cmdList;
    }

    private List<String> getPipCmd() {
        return Lists.newArrayList(System.getenv("DIP_HOME") + "/bin/pip");
    }

    /**
     * The target carries the system name, plugin id, plugin label and kind "PLUGIN" with part
     * "dependencies". For example, displayName reads "Install PYTHON dependencies of My Plugin".
     */
    public static FuturePayload buildFuturePayload(DependencySystem type, InstalledPluginDesc installedDesc) {
        FuturePayload fp = new FuturePayload();
        fp.action = "plugin_requirements";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(type.name(), installedDesc.desc.id, installedDesc.desc.meta.label, "PLUGIN").withPart("dependencies"));
        fp.displayName = "Install " + type + " dependencies of " + installedDesc.desc.meta.label;
        return fp;
    }

    /**
     * Holds the result and log tail for one installation run; execute runs the child process and
     * fills the result, which getResult and getLog expose.
     */
    private class RequirementInstallationThread extends FutureThread<RequirementInstallationResult> {

        /**
         * Shared by execute and runInstallCommand: the latter sets success, the former reads it
         * and may set exception.
         */
        private final RequirementInstallationResult result = new RequirementInstallationResult();
        private final DependencySystem type;
        private final InstalledPluginDesc installedDesc;
        private final FuturePayload futurePayload;
        /**
         * Receives both stdout and stderr of the child process; getLog returns the current tail.
         */
        private final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        public RequirementInstallationThread(DSSAuthCtx user, InstalledPluginDesc installedDesc, DependencySystem type) {
            super(user);

            this.installedDesc = installedDesc;
            this.type = type;
            this.futurePayload = buildFuturePayload(type, installedDesc);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public RequirementInstallationResult getResult() {
            return result;
        }

        public SmartLogTail getLog() {
            return logTailBuilder.get();
        }

        public void execute() throws Exception {
            try {
                File pluginDir = RegularPluginsRegistryService.getPluginFolder(installedDesc.origin,installedDesc.desc.id);
                PluginActionRecord action = new PluginActionRecord();
                // The owner's identifier is stored so the recorded action names who ran the
                // install.
                action.user = getOwner().getIdentifier();

                if (type == DependencySystem.PYTHON) {
                    // forCommandLine is false because the arguments go straight to the process
                    // without a shell, where quotes would reach pip literally.
                    List<String> packages = buildPackagesSpecs(installedDesc.requirementsSpec.python, DependencySystem.PYTHON, false);

                    List<String> cmdList = Lists.newArrayList();
                    cmdList.addAll(getPipCmd());
                    cmdList.add("install");
                    cmdList.addAll(packages);

                    runInstallCommand(null, pluginDir, cmdList.toArray(new String[] {}));

                    action.action = PluginActionType.INSTALLED_DEPS_PYTHON;
                    // Set from the outcome whether or not it succeeded, so a failed run clears a
                    // previously true flag.
                    installedDesc.frontendRequirements.pythonInstalled = result.success;
                } else if (type == DependencySystem.R) {
                    List<String> packages = buildPackagesSpecs(installedDesc.requirementsSpec.R, DependencySystem.R, false);

                    String rScript = "install.packages(c(\"" + Joiner.on("\",\"").join(packages) + "\"), repos=\"http://cran.us.r-project.org\")";

                    List<String> rCmd = getRCmd();
                    rCmd.add("-e");
                    rCmd.add(rScript);
                    runInstallCommand(null, pluginDir, rCmd.toArray(new String[] {}));

                    action.action = PluginActionType.INSTALLED_DEPS_R;
                    installedDesc.frontendRequirements.rInstalled = result.success;
                } else if (type == DependencySystem.CUSTOM_SCRIPT) {
                    File script = new File(pluginDir,  installedDesc.requirementsSpec.installScript);
                    String command = getScriptCommand(installedDesc.requirementsSpec.scriptCommand, installedDesc.requirementsSpec.installScript);

                    // The interpreter and the canonical script path are passed as two separate
                    // arguments, with no shell parsing.
                    runInstallCommand(null, pluginDir, command, script.getCanonicalPath());

                    action.action = PluginActionType.INSTALLED_DEPS_CUSTOM;
                    installedDesc.frontendRequirements.customInstalled = result.success;
                }

                // Only a successful run gets a timestamp and is persisted as a plugin action,
                // which later lets resolveRequirements mark the system as installed.
                if (result.success) {
                    action.ts = DateTime.now().getMillis();
                    PluginsLoadService.addPluginAction(installedDesc, action);
                }
            } catch (Exception ex) {
                // Errors are captured in the result rather than rethrown; success keeps whatever
                // value it had when the error occurred.
                logger.error("Failed to run the installation script", ex);
                result.exception = new SerializedError(ex, true);
            }
        }

        private void runInstallCommand(String input, File pluginDir, String... command) throws IOException, InterruptedException, Exception {
            // Each stream has two consumers: one logs lines at INFO and the other feeds the tail
            // returned by getLog.
            ExecBuilder execBuilder = new ExecBuilder()
                    .withArgs(command)
                    .withCwd(pluginDir)
                    .withOutputConsumer(new LoggingLineSubscription(Level.INFO))
                    .withErrorConsumer(new LoggingLineSubscription(Level.INFO))
                    .withOutputConsumer(new DKUtils.TailerLineSubscription(logTailBuilder))
                    .withErrorConsumer(new DKUtils.TailerLineSubscription(logTailBuilder));

            // The killer is created before exec so that the abort hook can stop the running
            // process.
            ExecKiller killer = execBuilder.makeNiceThenEvilKiller();
            
            // The hook is active only while exec runs; try-with-resources removes it when exec
            // returns or throws.
            try (AutoCloseableAbortHook abort = FutureAborter.pushAutoCloseableHook(new Runnable() {
                public void run() {
                    killer.kill();
                }
            })) {
                int execResult = execBuilder.exec();
                // Only exit code 0 counts as success; any other code leaves success false without
                // an exception.
                result.success = execResult == 0;
            }
        }
    }

    /**
     * All three known systems build the same thread; the else branch is reached only when type
     * matches none of them, for example null. authCtx must be a DSSAuthCtx or the cast fails.
     */
    public FutureResponse<RequirementInstallationResult> installRequirements(InstalledPluginDesc installedDesc, DependencySystem type, AuthCtx authCtx) throws Exception {
        RequirementInstallationThread ft;
        if (type == DependencySystem.PYTHON) {
            ft = new RequirementInstallationThread((DSSAuthCtx) authCtx, installedDesc, type);
        } else if (type == DependencySystem.R) {
            ft = new RequirementInstallationThread((DSSAuthCtx) authCtx, installedDesc, type);
        } else if (type == DependencySystem.CUSTOM_SCRIPT) {
            ft = new RequirementInstallationThread((DSSAuthCtx) authCtx, installedDesc, type);
        } else {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_INVALID_DEFINITION, "The dependencies of type " + type + " cannot be installed automatically");
        }

        FutureService futureService = SpringUtils.getBean(FutureService.class);
        // The TypeToken carries the generic response type that runFuture needs to build the
        // FutureResponse.
        return futureService.runFuture(ft, 100 , new TypeToken<FutureResponse<RequirementInstallationResult>>(){});
    }

    /**
     * Used by execute to report installation failures with their stack trace.
     */
    private static Logger logger = Logger.getLogger("dku.plugins.requirements");
}
