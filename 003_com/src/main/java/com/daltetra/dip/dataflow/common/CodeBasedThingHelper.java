/*
 * Holds shared pieces for running code in a subprocess: a result holder, a hook that supplies a
 * thread feeding process input, and a helper that turns an exit code into a ProcessDiedException.
 */
package com.daltetra.dip.dataflow.common;

import com.daltetra.dip.exceptions.ProcessDiedException;

import java.io.File;
import java.io.OutputStream;

public class CodeBasedThingHelper {
	
	public static class ExecutionResult {
		/**
		 * Stays -1 until the exit code from waitFor is stored in it.
		 */
		public int returnValue = -1;
		public File logOutputFile;
	}
	
	public static interface OptionalInputFactory {
		Thread prepareInputFeeder(OutputStream os);
	}
	
	public static void throwSubprocessError(String languageInfo, int rv) throws ProcessDiedException {
        // Exit code 137 gets the "killed" message; every other code gets a generic failure message
        // that includes the code.
        if (rv == 137) {
            throw new ProcessDiedException("The " + languageInfo + " process died (killed - maybe out of memory ?). "
                    + "More info might be available in the logs.", null, null, rv);
        } else {
            throw new ProcessDiedException("The " + languageInfo + " process failed (exit code: " + rv + "). "
                    + "More info might be available in the logs.", null, null, rv);
        }
	}
}
