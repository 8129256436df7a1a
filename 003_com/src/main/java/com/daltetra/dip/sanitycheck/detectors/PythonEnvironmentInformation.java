package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * Runs python subprocesses and returns their raw stdout. Failures are wrapped in
 * ExecutionException.
 */
@Component
class PythonEnvironmentInformation {
    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.pythonenvironmentinformation");

    /**
     * Return the output of the pip freeze -l command.
     * It is used to display the list of packages
     * installed in the builtin code env by the admin.
     */
    String getListOfManuallyInstalledPackages() throws ExecutionException {
        //create a new process builder using the command "pip freeze -l"
        ProcessBuilder pb = new ProcessBuilder(System.getenv("DKUPYTHONBIN"), "-m", "pip", "freeze", "-l");
        // "-l" limits pip freeze to packages installed in the built-in env itself, leaving out
        // globally installed ones. The interpreter path comes from the DKUPYTHONBIN environment
        // variable.
        try {
            logger.debugV("Run command: %s", String.join(" ", pb.command()));
            //run the command then return a string containing its stdout
            String output = new String(DKUtils.execAndGetOutput(pb));
            logger.debugV("Command stdout: %s", output);
            return output;
        } catch (IOException | InterruptedException e) {
            // Both I/O failures and interruption while waiting for the process become
            // ExecutionException.
            throw new ExecutionException(e);
        }
    }

    /**
     * The built-in interpreter is the one named by DKUPYTHONBIN.
     */
    String getPythonVersion() throws ExecutionException {
        return getPythonVersion(System.getenv("DKUPYTHONBIN"));
    }

    /**
     * Returns the sys.version output of the given python interpreter.
     */
    String getPythonVersion(String pythonBin) throws ExecutionException {
        //create a new process builder printing sys.version
        ProcessBuilder pb = new ProcessBuilder(pythonBin, "-c", "import sys;print(sys.version)");
        // The output keeps print's trailing newline, and isPythonVersionDeprecated expects it to
        // start with "major.minor.patch ".
        try {
            logger.debugV("Run command: %s", String.join(" ", pb.command()));
            //run the command then return a string containing its stdout
            String version = new String(DKUtils.execAndGetOutput(pb));
            logger.debugV("Command stdout: %s", version);
            return version;
        } catch (IOException | InterruptedException e) {
            throw new ExecutionException(e);
        }
    }
}
