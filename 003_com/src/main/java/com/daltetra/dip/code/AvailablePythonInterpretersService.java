package com.daltetra.dip.code;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

// This service is responsible for finding all available standard python interpreters.
// It checks the availability of each python interpreter by running its command and parsing the reported version.
//
// The interpreter the base env (DKUPYTHONBIN) is built from is also reported as available, in addition to the
// ones found on the path.
//
// The result is computed once and then cached; it is not refreshed on demand.
@Service
public class AvailablePythonInterpretersService {
    
    /**
     * A null value means the list has not been computed yet. The field is read and written only
     * inside the synchronized getter.
     */
    private List<StandardPythonInterpreter> availablePythonInterpreters = null;
    public AvailablePythonInterpretersService() {
        // Fill the cache in the background
        new Thread(this::getAvailablePythonInterpreters).start();
    }
    
    // Runs the given python command and maps its major.minor version to a standard interpreter
    static StandardPythonInterpreter findPythonVersionAndParse(String pythonCmd) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(pythonCmd, "-c",
                "import platform;major, minor, _ = platform.python_version_tuple();print(major+'.'+minor)");
        byte[] ret = DKUtils.execAndGetOutput(pb);
        // The output is split on dots and newlines, so "3.9" gives ["3", "9"]. Any extra output
        // line or part makes the length differ from 2 and raises an exception, and a non-numeric
        // part makes parseInt throw.
        String[] version = new String(ret, StandardCharsets.UTF_8).trim().split("\\.|\\n");
        if (version.length != 2) {
            throw new RuntimeException("Cannot parse python version : " + new String(ret));
        }
        int major = Integer.parseInt(version[0]);
        int minor = Integer.parseInt(version[1]);
        return StandardPythonInterpreter.getInterpreter(major, minor);
    }

    private static boolean isAvailableInPath(StandardPythonInterpreter interpreter) {
        try {
            // Any exception, including a missing executable or unparseable output, counts as
            // unavailable.
            findPythonVersionAndParse(interpreter.getPythonCommandString());
            return true;
        } catch (Exception e) {
            // if the interpreter cannot be found/is broken, do not expose it to the user
            return false;
        }
    }
    
    
    public synchronized List<StandardPythonInterpreter> getAvailablePythonInterpreters() {
        if (availablePythonInterpreters != null) {
            return availablePythonInterpreters;
        }

        List<StandardPythonInterpreter> foundInterpreters = new ArrayList<>();

        // Base env's version is dynamic/runtime, thus is kind-of deduced and passed 'manually'
        StandardPythonInterpreter baseEnvInterpreter = null;
        String baseEnvPythonBin = System.getenv("DKUPYTHONBIN");
        if (baseEnvPythonBin == null) {
            logger.warn("Could not find base env: DKUPYTHONBIN not defined");
        } else {
            try {
                baseEnvInterpreter = findPythonVersionAndParse(baseEnvPythonBin);
            } catch (Exception e) {
                logger.warn("Could not determine base env python interpreter", e);
            }
        }
        
        for (StandardPythonInterpreter interpreter : StandardPythonInterpreter.values()) {
            // CUSTOM is never listed. The base env's interpreter is listed even when its command
            // is not on the path. If the base env could not be probed, baseEnvInterpreter is null
            // and matches nothing.
            if (interpreter != StandardPythonInterpreter.CUSTOM && (isAvailableInPath(interpreter) || interpreter == baseEnvInterpreter)) {
                foundInterpreters.add(interpreter);
            }
        }
        // An empty result is cached as well, so interpreters installed later are not picked up.
        availablePythonInterpreters = foundInterpreters;
        logger.info("Available interpreters found: " + availablePythonInterpreters);
        return availablePythonInterpreters;
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.code.envs");
}
