/*
 * Decides from environment variables and the interpreter whether Python kernels run under
 * coverage.py, and builds the matching command-line prefix and COVERAGE_FILE setting.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.utils.DKUFileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class PythonCoverageHelper {
    public static final String ENABLED_ENV_VAR = "DKU_QA_PYTHON_KERNELS_COVERAGE_ENABLED";
    public static final String OUTPUT_DIR_ENV_VAR = "DKU_QA_PYTHON_KERNELS_COVERAGE_OUTPUT_DIR";

    private PythonCoverageHelper() {}

    public static boolean isEnabled() {
        // parseBoolean is true only for "true" in any letter case; an unset variable gives false.
        return Boolean.parseBoolean(System.getenv(ENABLED_ENV_VAR));
    }

    public static boolean isSupported(String pythonEnvironment, StandardPythonInterpreter interpreterUsed) {
        // No environment, or the built-in one, counts as supported without looking at the
        // interpreter.
        if ((pythonEnvironment == null) || "__BUILTIN_ENV__".equals(pythonEnvironment)) {
            return true;
        } else {
            return isSupported(interpreterUsed);
        }
    }

    public static boolean isSupported(StandardPythonInterpreter interpreterUsed) {
        if (interpreterUsed == null) {
            return false;
        } else if (interpreterUsed == StandardPythonInterpreter.CUSTOM) {
            return false;
        } else {
            // Requires a known, non-CUSTOM interpreter that is newer than PYTHON38.
            return !interpreterUsed.isVersionLowerOrEqual(StandardPythonInterpreter.PYTHON38);
        }
    }

    public static void appendCoverageRunArgs(List<String> args) {
        // Adds "-m coverage run" with branch measurement, per-process data files (parallel mode)
        // and saving of data on SIGUSR2; the script and its arguments must follow.
        args.add("-m");
        args.add("coverage");
        args.add("run");
        args.add("--branch");
        args.add("--parallel-mode");
        args.add("--save-signal");
        args.add("USR2");
    }

    public static List<String> withCoverageRunPrefix(List<String> args) {
        // Returns a new list; the input list is not changed.
        List<String> wrapped = new ArrayList<>();
        appendCoverageRunArgs(wrapped);
        wrapped.addAll(args);
        return wrapped;
    }

    public static void addCoverageFileEnvVar(Map<String, String> env) {
        String coverageOutputDir = System.getenv(OUTPUT_DIR_ENV_VAR);
        // COVERAGE_FILE is pointed at .coverage inside the output directory only when that
        // directory is set and not blank; otherwise env is left unchanged.
        if (StringUtils.isNotBlank(coverageOutputDir)) {
            env.put("COVERAGE_FILE", DKUFileUtils.build(coverageOutputDir, ".coverage").getPath());
        }
    }
}
