/*
 * Builds and fills isolated code environments through four package-system strategies: pip
 * virtualenvs, plain R library folders, conda Python and conda R. Every strategy answers the same
 * four calls. It returns the bundled mandatory package text, lists installed packages, creates an
 * empty env at a root folder, and installs a package list into it. Each call assembles an external
 * command line, often writes the package text to a temporary file, and runs it through the DKUtils
 * exec helpers, which write to both the log file and the tail builder. A static initializer picks
 * OS-specific script names and the interpreter path, which all strategies share. The pip and conda
 * install and listing commands run the env's own interpreter or target its prefix, so createEmpty
 * must have built the root first.
 */
package com.daltetra.dip.code;

import static com.daltetra.dip.code.CodeEnvUtilsBase.addLogHeader;
import static com.daltetra.dip.code.CodeEnvUtilsBase.f;
import static com.daltetra.dip.code.CodeEnvUtilsBase.readCodeEnvStaticResourceFile;
import static com.daltetra.dip.code.CodeEnvUtilsBase.readCodeEnvStaticResourceFileWithVersionOverride;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.dao.GeneralSettingsDAO.AbstractCodeEnvExtraSettings;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.io.PythonCoverageHelper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Holds one shared instance per package system. None of these instances has fields of its own;
 * they read only the static script names and pythonBinary set further down.
 */
public class CodeEnvPackageSystems {
    /**
     * Typed as the concrete class rather than the interface so callers can reach
     * getVirtualenvCreationCommand and getPipInstallCommand, which PackageSystemMeta does not
     * declare.
     */
    public final static PipPackageSystemMeta PIP = new PipPackageSystemMeta();
    /**
     * R environments not managed by conda. The desc's conda flag only picks which bundled resource
     * lists are read; the folder layout and the install script come from the code-envs/r
     * resources.
     */
    public final static PackageSystemMeta R = new NoCondaPackageSystemMeta() {
        @Override
        public String getMandatoryPackageList(AbstractEnvDesc abstractDesc) throws IOException {
            // Any desc other than an REnvDesc fails here with a ClassCastException.
            REnvDesc envDesc = (REnvDesc) abstractDesc;
            // Each enabled flag appends a newline plus one file's contents, so both flags false
            // gives an empty string. For example, core and Jupyter without conda gives "\n" +
            // minimal-packages-noconda.txt + "\n" + irkernel-packages-noconda.txt; install later
            // trims and drops the blank lines this creates.
            String ret = "";
            if (envDesc.conda) {
                if (envDesc.installCorePackages) {
                    ret += "\n" + readCodeEnvStaticResourceFile(EnvLang.R, "minimal-packages-conda.txt");
                }
                if (envDesc.installJupyterSupport) {
                    ret += "\n" + readCodeEnvStaticResourceFile(EnvLang.R, "irkernel-packages-conda.txt");
                }
            } else {
                if (envDesc.installCorePackages) {
                    ret += "\n" + readCodeEnvStaticResourceFile(EnvLang.R, "minimal-packages-noconda.txt");
                }
                if (envDesc.installJupyterSupport) {
                    ret += "\n" + readCodeEnvStaticResourceFile(EnvLang.R, "irkernel-packages-noconda.txt");
                }
            }
            return ret;
        }
        @Override
        public String getPackageList(AuthCtx authCtx,
                File envRootFolder, SmartLogTailBuilder logTailBuilder,
                File log) throws IOException, InterruptedException {
            // Runs the OS-specific list script with the env root as its only argument. The bytes
            // the script prints are decoded as UTF-8 and returned as the package list.
            ProcessBuilder pb = new ProcessBuilder(
                    ApplicationConfigurator.getResourceFile("code-envs", "r", listPackagesScript).toString(),
                    envRootFolder.getAbsolutePath());
            addLogHeader(authCtx, log, "list packages", StringUtils.join(pb.command(), " "));
            return new String(DKUtils.execAndLogAndGetOutput(pb, logTailBuilder, log), StandardCharsets.UTF_8);
        }
        @Override
        public void createEmpty(AuthCtx authCtx, AbstractEnvDesc abstractDesc,
                File envRootFolder, SmartLogTailBuilder logTailBuilder,
                File log, AbstractCodeEnvExtraSettings envSettings)
                throws IOException, InterruptedException {
            // Lays out the folders the R wrappers and install script work against: R.lib, bin and
            // lib/R/library under the root.
            DKUFileUtils.mkdirs(envRootFolder);
            DKUFileUtils.mkdirs(f(envRootFolder, "R.lib"));
            DKUFileUtils.mkdirs(f(envRootFolder, "bin"));
            DKUFileUtils.mkdirs(f(envRootFolder, "lib/R/library"));
            // On Windows, bin/R.cmd forwards all its arguments (%*) to a PowerShell script. The
            // script is resolved through %~dp0, the folder holding R.cmd, so it is copied into the
            // same bin folder.
            if (DKUtils.isOsWindows()) {
                File wrapper = f(envRootFolder, "bin", "R.cmd");
                // The first write, with no open options, creates or truncates the file, so only
                // the appended second line follows it.
                Files.writeString(wrapper.toPath(), "@echo off\n");
                Files.writeString(wrapper.toPath(),
                        "powershell.exe -ExecutionPolicy Bypass -File %~dp0.\\R-wrapper-script.ps1 %*",
                        StandardOpenOption.APPEND);
                FileUtils.copyFile(ApplicationConfigurator.getResourceFile("code-envs", "r", "R-wrapper-script.ps1"),
                        f(envRootFolder, "bin", "R-wrapper-script.ps1"));
            } else {
                // Elsewhere, bin/R and bin/Rscript are symlinks to the shared wrapper scripts in
                // the install's resources. Files.createSymbolicLink fails with
                // FileAlreadyExistsException if a link already exists, so this expects a fresh bin
                // folder.
                File linkTgt = ApplicationConfigurator.getResourceFile("code-envs", "r", "R-wrapper-script.sh");
                File linkSrc = f(envRootFolder, "bin", "R");
                Files.createSymbolicLink(linkSrc.toPath(),  linkTgt.toPath());

                File linkTgt1 = ApplicationConfigurator.getResourceFile("code-envs", "r", "Rscript-wrapper-script.sh");
                File linkSrc1 = f(envRootFolder, "bin", "Rscript");
                Files.createSymbolicLink(linkSrc1.toPath(),  linkTgt1.toPath());
            }
        }
        @Override
        public void install(AuthCtx authCtx, File envRootFolder,
                AbstractEnvDesc abstractDesc, boolean addMandatory, String requirements, boolean upgradeIfNeeded,
                boolean condaMode,
                SmartLogTailBuilder logTailBuilder, File log,
                AbstractCodeEnvExtraSettings envSettings) throws IOException, InterruptedException {

            // Trims every line, drops blank ones and ends each kept line with a newline. For
            // example, "  ggplot2 \n\n dplyr" becomes "ggplot2\ndplyr\n".
            String cleanPackages = "";
            for (String line : requirements.split("\n")) {
                line = line.trim();
                if (StringUtils.isWhitespace(line)) {
                    continue;
                }
                cleanPackages += line + "\n";
            }
            logger.info("Installing from R packages list :\n" + cleanPackages);
            // Mandatory lines are cleaned the same way and added after the caller's lines, so the
            // caller's packages come first in the file handed to the script.
            if (addMandatory) {
                for (String line : getMandatoryPackageList(abstractDesc).split("\n")) {
                    line = line.trim();
                    if (StringUtils.isWhitespace(line)) {
                        continue;
                    }
                    cleanPackages += line + "\n";
                }
                logger.info("Completed R packages list :\n" + cleanPackages);
            }
            logTailBuilder.appendLine("Installing from R packages list");
            // The trailing true appends, so earlier sections of the same log are kept.
            FileUtils.writeStringToFile(log, "Installing from R packages list\n" + cleanPackages + "\n", StandardCharsets.UTF_8, true);
            // AutoDelete removes the temporary list when the block exits, including when the
            // install fails. The script reads the file by path, so it has to run inside this
            // block.
            try(AutoDelete tmpFile = DSSTempUtils.getTempFile("r-packages-install", "packages", "txt")) {
                FileUtils.writeStringToFile(tmpFile, cleanPackages, StandardCharsets.UTF_8);

                installRPkgsFromPackagesList(authCtx, envRootFolder, tmpFile, condaMode, logTailBuilder, log, envSettings);
            }
        }

        private void installRPkgsFromPackagesList(AuthCtx authCtx, File envRootFolder, File requirementsFile, boolean condaMode,
                SmartLogTailBuilder logTailBuilder, File log, AbstractCodeEnvExtraSettings envSettings) throws IOException, InterruptedException {
            // The script takes positional arguments in this order: env root, condaMode as "true"
            // or "false", path of the package list, then the CRAN mirror URL from the env
            // settings.
            String[] cmd = new String[] {
                    ApplicationConfigurator.getResourceFile("code-envs", "r", installPackagesIfNeededScript).toString(),
                    envRootFolder.getAbsolutePath(),
                    Boolean.toString(condaMode),
                    requirementsFile.getAbsolutePath(),
                    envSettings.cranMirrorURL
            };
            ProcessBuilder pb = new ProcessBuilder(cmd);

            addLogHeader(authCtx, log, "install packages", StringUtils.join(pb.command(), " "));
            DKUtils.execAndLogThrowsMirror(pb, logTailBuilder, log);
        }
    };
    /**
     * Both conda instances inherit the shared listing, create and install overloads from
     * CondaPackageSystemMeta and only add language-specific package arguments.
     */
    public final static PyCondaPackageSystemMeta CONDA_PYTHON = new PyCondaPackageSystemMeta();
    public final static RCondaPackageSystemMeta CONDA_R = new RCondaPackageSystemMeta();

    /**
     * Interpreter path relative to an env root. Callers join it to the root either with File or
     * with a literal "/".
     */
    static String pythonBinary;
    /**
     * Resolved by the pip strategy through ApplicationConfigurator.getInstallFile("scripts", ...),
     * not from the code-envs resources.
     */
    public static String createVirtualEnvScript;
    /**
     * Both R script names are resolved from the code-envs/r resources by the R strategy.
     */
    private static String installPackagesIfNeededScript;
    private static String listPackagesScript;

    static {
        // The OS is checked once, at class load. The strategy instances above are built before
        // this block runs, but they read these fields only inside method calls, so the values are
        // already set by then.
        if (DKUtils.isOsWindows()) {
            installPackagesIfNeededScript = "install-packages-if-needed.cmd";
            pythonBinary = "Scripts/python.exe";
            listPackagesScript = "list-packages.cmd";
            createVirtualEnvScript = "_create-virtualenv.cmd";
        } else {
            installPackagesIfNeededScript = "install-packages-if-needed.sh";
            pythonBinary = "bin/python";
            listPackagesScript = "list-packages.sh";
            createVirtualEnvScript = "_create-virtualenv.sh";
        }
    }

    /**
     * Each strategy interprets the package text in its own format: pip requirements, one R package
     * per line, or a conda spec. The text returned by getMandatoryPackageList is meant to be
     * appended to the caller's text.
     */
    public static interface PackageSystemMeta {
        String getMandatoryPackageList(AbstractEnvDesc envDesc) throws IOException;
        String getPackageList(AuthCtx authCtx, File rootFolder, SmartLogTailBuilder logTailBuilder, File log) throws IOException, InterruptedException;
        void createEmpty(AuthCtx authCtx, AbstractEnvDesc abstractDesc, File rootFolder, SmartLogTailBuilder logTailBuilder, File log, AbstractCodeEnvExtraSettings envSettings) throws IOException, InterruptedException;
        void install(AuthCtx authCtx, File rootFolder, AbstractEnvDesc abstractDesc, boolean addMandatory, String requirements, boolean upgradeIfNeeded, boolean condaMode,
                SmartLogTailBuilder logTailBuilder, File log, AbstractCodeEnvExtraSettings envSettings) throws IOException, InterruptedException ;
    }

    /**
     * Has no members; it only groups the pip and plain R strategies apart from the conda ones.
     */
    public static abstract class NoCondaPackageSystemMeta implements PackageSystemMeta {
    }

    /**
     * Declared after the strategy instances but used only inside their methods, so it is
     * initialized before any of them log.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.code-envs.package-systems");

    /**
     * Resolves the stored set to a concrete one. DEFAULT is resolved from the interpreter alone,
     * AUTO from the interpreter and the conda flag, and any other set is returned unchanged.
     * Callers splice the result's string form into resource file names.
     */
    private static CorePythonPackagesSet getCPPSFromEnvDesc(PythonEnvDesc envDesc) {
        if (envDesc.corePackagesSet == null) {
            // Envs with no recorded set are treated as legacy ones; DEFAULT and AUTO are resolved below.
            return CorePythonPackagesSet.LEGACY_PANDAS023;
        } else if (envDesc.corePackagesSet == CorePythonPackagesSet.DEFAULT) {
            // Resolution runs, and logs, on every call, because nothing is cached.
            CorePythonPackagesSet cpps = CodeEnvModel.getDefaultCorePackagesSet(envDesc.pythonInterpreter);
            logger.info("CorePythonPackagesSet DEFAULT resolved to " + cpps);
            return cpps;
        } else if (envDesc.corePackagesSet == CorePythonPackagesSet.AUTO) {
            CorePythonPackagesSet cpps = CodeEnvModel.getAutoCorePackagesSet(envDesc.pythonInterpreter, envDesc.conda);
            logger.info("CorePythonPackagesSet AUTO resolved to " + cpps);
            return cpps;
        } else {
            return envDesc.corePackagesSet;
        }
	}

	/**
	 * Creates the env with a creation script or plain virtualenv, and runs package commands
	 * through the env's own interpreter as "-m pip", or "-m uv pip" when uv is enabled.
	 */
	public static class PipPackageSystemMeta extends NoCondaPackageSystemMeta {
        /**
         * Removing PYTHONPATH from the child's environment stops the env's interpreter from seeing
         * packages on a path inherited from this process. The parameter defaults to true.
         */
        private void clearPythonPath(ProcessBuilder pb) {
            if (!ApplicationConfigurator.getParams().getBoolParam("dku.codeenvs.pip.zapPythonPath", true)) {
                return; // zapping PYTHONPATH can be disabled through this param
            }
            if (pb.environment().containsKey("PYTHONPATH")) {
                pb.environment().remove("PYTHONPATH");
            }
        }

        @Override
        public String getMandatoryPackageList(AbstractEnvDesc abstractDesc) throws IOException {
            // A desc of another language fails here with a ClassCastException. When conda is set,
            // this method reads only the Jupyter requirements file; without conda, it reads the
            // core file chosen by the resolved set.
            PythonEnvDesc envDesc = (PythonEnvDesc) abstractDesc;
            String ret = "";
            if (envDesc.conda) {
                if (envDesc.installCorePackages) {
                }
                if (envDesc.installJupyterSupport) {
                    ret += "\n" + readCodeEnvStaticResourceFileWithVersionOverride(EnvLang.PYTHON, envDesc.pythonInterpreter.toString(), "ipykernel-requirements-conda.txt");
                }
            } else {
                if (envDesc.installCorePackages) {
                    CorePythonPackagesSet cpps = getCPPSFromEnvDesc(envDesc);
                    // If the resolved set prints as LEGACY_PANDAS023, this reads
                    // "minimal-requirements-LEGACY_PANDAS023-noconda.txt". The interpreter's
                    // string form is passed as the version-override key.
                    ret += "\n" + readCodeEnvStaticResourceFileWithVersionOverride(EnvLang.PYTHON, envDesc.pythonInterpreter.toString(), "minimal-requirements-" + cpps + "-noconda.txt");
                }
                if (envDesc.installJupyterSupport) {
                    ret += "\n" + readCodeEnvStaticResourceFileWithVersionOverride(EnvLang.PYTHON, envDesc.pythonInterpreter.toString(), "ipykernel-requirements-noconda.txt");
                }
            }

            return ret + "";
        }
        @Override
        public String getPackageList(AuthCtx authCtx,
                File rootFolder, SmartLogTailBuilder logTailBuilder,
                File log) throws IOException, InterruptedException {
            // Uses the env's own interpreter. pip's -l flag lists only packages local to the
            // virtualenv, not global ones.
            ProcessBuilder pb = new ProcessBuilder(new File(rootFolder, pythonBinary).getAbsolutePath(),
                    "-m", "pip", "freeze", "-l");
            // Without this, the listing could also report packages visible through an inherited
            // PYTHONPATH.
            clearPythonPath(pb);
            addLogHeader(authCtx, log, "list packages", StringUtils.join(pb.command(), " "));
            return new String(DKUtils.execAndLogAndGetOutput(pb, logTailBuilder, log), StandardCharsets.UTF_8);
        }

        @Override
        public void createEmpty(AuthCtx authCtx, AbstractEnvDesc abstractDesc,
                File rootFolder, SmartLogTailBuilder logTailBuilder,
                File log, AbstractCodeEnvExtraSettings envSettings)
                throws IOException, InterruptedException {
            // create the virtualenv

            PythonEnvDesc envDesc = (PythonEnvDesc) abstractDesc;
            // The creation script receives DKUPYTHONBIN as its Python. Plain virtualenv from PATH
            // is used only when DSS_DEV is set and DSS_DEV_CODEENV_USE_ZIPAPP is not.
            List<String> venvCommand = getVirtualenvCreationCommand(rootFolder.getAbsolutePath(), envDesc, envSettings.virtualenvCreateExtraOptions,
                    System.getenv("DKUPYTHONBIN"),
                    ApplicationConfigurator.getInstallFile("scripts", createVirtualEnvScript).getAbsolutePath(),
                    System.getenv("DSS_DEV") == null || System.getenv("DSS_DEV_CODEENV_USE_ZIPAPP") != null);
            ProcessBuilder pb = new ProcessBuilder(venvCommand);
            addLogHeader(authCtx, log, "create empty env", StringUtils.join(pb.command(), " "));
            // On failure, the log tail is searched for virtualenv's interpreter-discovery error.
            // If found, the failure becomes a coded IOException naming the custom path or "Python
            // <version>"; otherwise the original exception is rethrown. Java's precise rethrow
            // lets throw e fit the declared exceptions.
            try {
                DKUtils.execAndLogThrowsMirror(pb, logTailBuilder, log);
            } catch (Exception e) {
                // Only lines kept by the tail builder are searched, so the message must still be
                // in the retained tail.
                boolean pythonNotFound = logTailBuilder.get().getLines().stream().anyMatch(
                        l -> l.contains("failed to find interpreter for Builtin discover"));
                if (pythonNotFound) {
                    String interpreter;
                    if (envDesc.pythonInterpreter == StandardPythonInterpreter.CUSTOM) {
                        interpreter = envDesc.customInterpreter;
                    } else {
                        interpreter = "Python " + StandardPythonInterpreter.getPythonVersion(envDesc.pythonInterpreter);
                    }
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_CREATION_FAILED,
                            "Requested python '" + interpreter + "' not found in PATH, it probably needs to be installed at the OS level.");
                }
                throw e;
            }
			// Runs only after the env was created, using that env's pip to add coverage.
			if (PythonCoverageHelper.isEnabled() && PythonCoverageHelper.isSupported(envDesc.pythonInterpreter)) {
				String pythonInterpreterPath = rootFolder.getAbsolutePath() + "/" + pythonBinary;
				List<String> uvInstallCommand = List.of(pythonInterpreterPath, "-m", "pip", "install", "coverage");
				ProcessBuilder pbCov = new ProcessBuilder(uvInstallCommand);
				addLogHeader(authCtx, log, "install coverage in code env", StringUtils.join(pbCov.command(), " "));
				DKUtils.execAndLogThrowsMirror(pbCov, logTailBuilder, log);
			}
        }

        @Override
        public void install(AuthCtx authCtx, File rootFolder,
                AbstractEnvDesc abstractDesc, boolean addMandatory, String requirements, boolean upgradeIfNeeded,
                boolean condaMode,
                SmartLogTailBuilder logTailBuilder, File log,
                AbstractCodeEnvExtraSettings envSettings) throws IOException, InterruptedException {

            // In uv mode, pip show returns a non-zero exit code when uv is absent, and uv is then
            // installed with pip. This must come before the install command, which runs "-m uv
            // pip".
            if (CodeEnvPackageSystems.shouldUseUVInsteadOfPip()) {
                String pythonInterpreterPath = rootFolder.getAbsolutePath() + "/" + pythonBinary;
                int exit_code = DKUtils.execAndLog(new String[] {pythonInterpreterPath, "-m", "pip", "show", "uv"}, null);
                if (exit_code != 0) {
                    // uv is not installed in codeenv, installing it
                    List<String> uvInstallCommand = List.of(pythonInterpreterPath, "-m", "pip", "install", "uv");
                    ProcessBuilder pb = new ProcessBuilder(uvInstallCommand);
                    addLogHeader(authCtx, log, "install uv in code env", StringUtils.join(pb.command(), " "));
                    DKUtils.execAndLogThrowsMirror(pb, logTailBuilder, log);
                }
            }

            // Caller text is kept as is. Each mandatory block begins with "\n", so "numpy" plus
            // "\nscipy" gives "numpy\nscipy" even without a trailing newline.
            logger.info("Installing from py requirements :\n" + requirements);
            if (addMandatory) {
                requirements += getMandatoryPackageList(abstractDesc);
                logger.info("Completed requirements :\n" + requirements);
            }
            logTailBuilder.appendLine("Installing from Pip requirements");
            FileUtils.writeStringToFile(log, "Installing from Pip requirements:\n" + requirements + "\n", StandardCharsets.UTF_8, true);
            // pip reads the temporary file via -r. AutoDelete removes it when the block exits,
            // whether or not the install succeeds.
            try(AutoDelete tmpFile = DSSTempUtils.getTempFile("pip-requirements-install", "req", "txt")) {
                FileUtils.writeStringToFile(tmpFile, requirements, StandardCharsets.UTF_8);

                // The package cache is left on here (disablePipCache false), and upgradeIfNeeded
                // adds --upgrade.
                ProcessBuilder pb = new ProcessBuilder(getPipInstallCommand(rootFolder.getAbsolutePath(), envSettings.pipInstallExtraOptions, upgradeIfNeeded, false, tmpFile.getAbsolutePath()));
                clearPythonPath(pb); //should zap the inherited DSS internal python path

                // Unlike the R and conda paths, both the logged command line and the run go
                // through the sanitizing helpers.
                addLogHeader(authCtx, log, "install packages", DKUtils.sanitizeLogLine(StringUtils.join(pb.command(), " ")));
                DKUtils.execAndLogThrowsMirrorSanitized(pb, logTailBuilder, log, "Failed to install pip packages");
            }
        }

        /**
         * Builds the command in this order: the script and pythonBin, or plain "virtualenv"; then
         * "-p" and the interpreter; then the non-blank extra options; then the root. For example,
         * with no script, version 3.9 and no extras, it gives [virtualenv, -p, python3.9,
         * /envs/x]. It reads no environment variables itself.
         */
        public List<String> getVirtualenvCreationCommand(String envRootPath, PythonEnvDesc envDesc,  List<String> virtualenvCreateExtraOptions, String pythonBin, String virtualenvCreateScript, boolean useVirtualEnvScript) {
            List<String> venvCommand = new ArrayList<>();
            if (useVirtualEnvScript) {
                venvCommand.add(virtualenvCreateScript);
                venvCommand.add(pythonBin);
            } else {
                venvCommand.add("virtualenv");
            }

            venvCommand.add("-p");
            // A custom interpreter is passed verbatim as the -p value; otherwise "python" plus the
            // version is looked up on PATH.
            if (envDesc.pythonInterpreter == StandardPythonInterpreter.CUSTOM) {
                venvCommand.add(envDesc.customInterpreter);
            } else {
                venvCommand.add("python" + StandardPythonInterpreter.getPythonVersion(envDesc.pythonInterpreter));
            }

            venvCommand.addAll(CodeEnvPackageSystems.filterOutBlankOptions(virtualenvCreateExtraOptions));
            venvCommand.add(envRootPath);
            return venvCommand;
        }

        /**
         * For example, with uv off, upgrade on, cache on and extras ["", "--pre"], it gives
         * [root/bin/python, -m, pip, install, --upgrade, --pre, -r, file]. With uv on, "uv" goes
         * before "pip" and the index-strategy flag goes before the extras.
         */
        public List<String> getPipInstallCommand(String envRootPath, List<String> pipInstallExtraOptions, boolean upgradeIfNeeded, boolean disablePipCache, String file) {
            List<String> pipCommand = new ArrayList<>();
            // Joined with a literal "/", not the platform separator.
            pipCommand.add(envRootPath + "/" + pythonBinary);
            pipCommand.add("-m");
            if (CodeEnvPackageSystems.shouldUseUVInsteadOfPip()) {
                pipCommand.add("uv");
            }
            pipCommand.add("pip");
            pipCommand.add("install");
            if (upgradeIfNeeded) {
                pipCommand.add("--upgrade");
            }

            if (disablePipCache) {
                pipCommand.add("--no-cache-dir");
            }
            if (CodeEnvPackageSystems.shouldUseUVInsteadOfPip()) {
                pipCommand.add("--index-strategy=unsafe-best-match");
            }
            pipCommand.addAll(CodeEnvPackageSystems.filterOutBlankOptions(pipInstallExtraOptions));
            pipCommand.add("-r");
            pipCommand.add(file);
            return pipCommand;
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case. Any RuntimeException while
     * reading is logged and treated as false. The property is read on every call, not cached.
     */
    public static boolean shouldUseUVInsteadOfPip() {
        try {
            return Boolean.parseBoolean(DKUApp.getProperty("dku.codeenv.uv.enabled", "false"));
        } catch (RuntimeException e) {
            logger.warn("failed to read uv dip property, not using uv by default", e);
            return false;
        }
    }

    /**
     * Provides the listing, a generic create that takes package arguments, and a generic install
     * that takes a channel. The Python and R subclasses implement the interface's createEmpty and
     * install by delegating to these overloads.
     */
    public static abstract class CondaPackageSystemMeta implements PackageSystemMeta {

        @Override
        public String getPackageList(AuthCtx authCtx,
                File rootFolder, SmartLogTailBuilder logTailBuilder,
                File log) throws IOException, InterruptedException {
            // conda list --export prints a spec that conda install --file can read back.
            ProcessBuilder pb = new ProcessBuilder("conda", "list", "--prefix", rootFolder.getAbsolutePath(), "--export");
            addLogHeader(authCtx, log, "list packages", StringUtils.join(pb.command(), " "));
            return new String(DKUtils.execAndLogAndGetOutput(pb, logTailBuilder, log), StandardCharsets.UTF_8);
        }

        /**
         * --yes answers conda's confirmation prompt, which would otherwise wait on the child
         * process's input.
         */
        public void createEmpty(AuthCtx authCtx, List<String> extraParams,
                File rootFolder, SmartLogTailBuilder logTailBuilder,
                File log, AbstractCodeEnvExtraSettings envSettings)
                throws IOException, InterruptedException {
            List<String> condaCommand = new ArrayList<>();
            condaCommand.add("conda");
            condaCommand.add("create");
            condaCommand.add("--prefix");
            condaCommand.add(rootFolder.getAbsolutePath());
            condaCommand.add("--yes");
            // Caller parameters (packages, channel) come first, then the configured create
            // options, with blank entries filtered out.
            condaCommand.addAll(extraParams);
            condaCommand.addAll(CodeEnvPackageSystems.filterOutBlankOptions(envSettings.condaCreateExtraOptions));
            ProcessBuilder pb = new ProcessBuilder(condaCommand);
            addLogHeader(authCtx, log, "create empty env", StringUtils.join(pb.command(), " "));
            DKUtils.execAndLogThrowsMirror(pb, logTailBuilder, log);
        }

        /**
         * Writes the spec to a temporary .spec file that is deleted when the block exits. The spec
         * text is also passed to the log header.
         */
        public void install(AuthCtx authCtx, String channel,
                File rootFolder,
                String condaSpec, SmartLogTailBuilder logTailBuilder,
                File log, AbstractCodeEnvExtraSettings envSettings)
                throws IOException, InterruptedException {
            logger.info("Installing from conda spec:\n" + condaSpec);
            logTailBuilder.appendLine("Installing from Conda spec file");
            try(AutoDelete tmpFile = DSSTempUtils.getTempFile("conda-spec-install", "packages", "spec")) {
                FileUtils.writeStringToFile(tmpFile, condaSpec, StandardCharsets.UTF_8);

                ProcessBuilder pb = new ProcessBuilder(getCondaInstallCommand(rootFolder.getAbsolutePath(), channel, envSettings.condaInstallExtraOptions, tmpFile.getAbsolutePath()));
                addLogHeader(authCtx, log, "install packages", StringUtils.join(pb.command(), " "), condaSpec);
                DKUtils.execAndLogThrowsMirror(pb, logTailBuilder, log, "Failed to install Conda packages");
            }
        }

        /**
         * For example, channel "r" with no extras gives [conda, install, --prefix, root, --yes,
         * --channel, r, --file, f]. A null channel leaves out both channel tokens.
         */
        public List<String> getCondaInstallCommand(String envRootPath, String channel, List<String> condaInstallExtraOptions, String file) {
            List<String> condaCommand = new ArrayList<>();
            condaCommand.add("conda");
            condaCommand.add("install");
            condaCommand.add("--prefix");
            condaCommand.add(envRootPath);
            condaCommand.add("--yes");
            if (channel != null) {
                condaCommand.add("--channel");
                condaCommand.add(channel);
            }
            condaCommand.addAll(CodeEnvPackageSystems.filterOutBlankOptions(condaInstallExtraOptions));
            condaCommand.add("--file");
            condaCommand.add(file);
            return condaCommand;
        }
    }

    /**
     * Uses .spec files from the Python resources. A custom interpreter is rejected because conda
     * installs Python by version.
     */
    public static class PyCondaPackageSystemMeta extends CondaPackageSystemMeta {
        @Override
        public String getMandatoryPackageList(AbstractEnvDesc abstractDesc) throws IOException {
            PythonEnvDesc envDesc = (PythonEnvDesc) abstractDesc;
            String ret = "";
            if (envDesc.installCorePackages) {
                CorePythonPackagesSet cpps = getCPPSFromEnvDesc(envDesc);
                // If the resolved set prints as LEGACY_PANDAS023, this reads
                // "minimal-packages-LEGACY_PANDAS023.spec", with the interpreter as the
                // version-override key.
                ret += "\n" + readCodeEnvStaticResourceFileWithVersionOverride(EnvLang.PYTHON, envDesc.pythonInterpreter.toString(), "minimal-packages-" + cpps + ".spec");
            }
            if (envDesc.installJupyterSupport) {
                ret += "\n" + readCodeEnvStaticResourceFileWithVersionOverride(EnvLang.PYTHON, envDesc.pythonInterpreter.toString(), "ipykernel-packages.spec");
            }
            return ret;
        }

        @Override
        public void createEmpty(AuthCtx authCtx, AbstractEnvDesc abstractDesc,
                File rootFolder, SmartLogTailBuilder logTailBuilder,
                File log, AbstractCodeEnvExtraSettings envSettings)
                throws IOException, InterruptedException {
            PythonEnvDesc envDesc = (PythonEnvDesc) abstractDesc;

            // Throws IllegalArgumentException before any process is started.
            Preconditions.checkArgument(envDesc.pythonInterpreter != StandardPythonInterpreter.CUSTOM, "Can't use custom interpreter with conda");

            // These become package arguments, giving conda create --prefix root --yes
            // python=<version> pip, followed by the configured options.
            List<String> condaCommand = new ArrayList<>(1);
            condaCommand.add("python=" + StandardPythonInterpreter.getPythonVersion(envDesc.pythonInterpreter));
            // make sure pip is installed
            condaCommand.add("pip");

            createEmpty(authCtx, condaCommand, rootFolder, logTailBuilder, log, envSettings);
        }

        @Override
        public void install(AuthCtx authCtx, File rootFolder,
                AbstractEnvDesc abstractDesc,
                boolean addMandatory, String condaSpec, boolean upgradeIfNeeded,
                boolean condaMode,
                SmartLogTailBuilder logTailBuilder, File log,
                AbstractCodeEnvExtraSettings envSettings) throws IOException, InterruptedException {

            logger.info("Installing from conda spec:\n" + condaSpec);
            // A null channel is passed, so no --channel option is added and conda uses its own
            // configured channels.
            if (addMandatory) {
                condaSpec += getMandatoryPackageList(abstractDesc);
                logger.info("Completed conda spec:\n" + condaSpec);
            }
            logTailBuilder.appendLine("Installing from Conda spec file");
            install(authCtx, null, rootFolder, condaSpec, logTailBuilder, log, envSettings);
        }
    }

    /**
     * Pins the "r" channel for both create and install.
     */
    public static class RCondaPackageSystemMeta extends CondaPackageSystemMeta {
        @Override
        public String getMandatoryPackageList(AbstractEnvDesc abstractDesc) throws IOException {
            REnvDesc envDesc = (REnvDesc) abstractDesc;
            String ret = "";
            if (envDesc.installCorePackages) {
                // Both lists come from the R resources, with no version override.
                ret += "\n" + readCodeEnvStaticResourceFile(EnvLang.R, "minimal-packages.spec");
            }
            if (envDesc.installJupyterSupport) {
                ret += "\n" + readCodeEnvStaticResourceFile(EnvLang.R, "irkernel-packages.spec");
            }
            return ret;
        }


        @Override
        public void createEmpty(AuthCtx authCtx, AbstractEnvDesc abstractDesc,
                File rootFolder, SmartLogTailBuilder logTailBuilder,
                File log, AbstractCodeEnvExtraSettings envSettings)
                throws IOException, InterruptedException {

            // Gives conda create --prefix root --yes --channel r r-base, followed by the
            // configured options.
            List<String> condaCommand = new ArrayList<>();
            condaCommand.add("--channel");
            condaCommand.add("r");
            condaCommand.add("r-base");
            createEmpty(authCtx, condaCommand, rootFolder, logTailBuilder, log, envSettings);

            // Written only after create, since lib/R/etc comes from r-base in the prefix. The
            // ${...} references are stored literally for R to expand at startup. The env's library
            // comes first, then DKURLIB, then any existing R_LIBS. An existing file is
            // overwritten.
            String rEnvironSite = "R_LIBS=${R_HOME}/library:${DKURLIB}:${R_LIBS}";
            FileUtils.writeStringToFile(f(rootFolder, "lib/R/etc/Renviron.site"), rEnvironSite, StandardCharsets.UTF_8);
        }

        @Override
        public void install(AuthCtx authCtx, File rootFolder,
                AbstractEnvDesc abstractDesc,
                boolean addMandatory, String condaSpec, boolean upgradeIfNeeded,
                boolean condaMode,
                SmartLogTailBuilder logTailBuilder, File log,
                AbstractCodeEnvExtraSettings envSettings) throws IOException, InterruptedException {

            logger.info("Installing from conda spec:\n" + condaSpec);
            if (addMandatory) {
                condaSpec += getMandatoryPackageList(abstractDesc);
                logger.info("Completed conda spec:\n" + condaSpec);
            }
            logTailBuilder.appendLine("Installing from Conda spec file");
            // The "r" channel matches the one used at creation.
            install(authCtx, "r", rootFolder, condaSpec, logTailBuilder, log, envSettings);
        }
    }

    /**
     * Looks up the provider bean from the Spring context on each call. Its settings supply the
     * extra options and the CRAN mirror used by the commands above.
     */
    public static AbstractCodeEnvExtraSettings getCodeEnvSettings(AbstractEnvDesc envDesc) {
        return SpringUtils.getBean(CodeEnvSettingsProvider.class).getCodeEnvSettings(envDesc);
    }

    /**
     * StringUtils.isBlank is true for null, empty and whitespace-only strings, so all three are
     * dropped and order is kept. For example, ["--foo", " ", null] gives ["--foo"].
     */
    private static List<String> filterOutBlankOptions(List<String> options) {
        return options.stream()
                .filter(option -> !StringUtils.isBlank(option))
                .collect(Collectors.toList());
    }
}
