/*
 * Creates Jython interpreters, optionally as a subclass that sets UTF-8 source compiler flags;
 * both entry points lock on the class.
 */
package com.daltetra.dip.util;

import org.python.core.CompilerFlags;
import org.python.util.PythonInterpreter;

public class PythonInterpreterFactory {

	public static synchronized PythonInterpreter newInstance(boolean iHaveApprovalFromClementToUseThisMethod) {
		// The flag is checked only when assertions are enabled, so with them off even a false
		// argument still returns an interpreter.
		assert (iHaveApprovalFromClementToUseThisMethod);
		return new PythonInterpreter();
	}

	public static synchronized PythonInterpreter newInstance(boolean iHaveApprovalFromClementToUseThisMethod,
			boolean sourceIsUTF8) {
		assert (iHaveApprovalFromClementToUseThisMethod);
		if (sourceIsUTF8) {
			return new PythonInterpreterUtf8Aware();
		} else {
			return newInstance(true);
		}
	}

	private static class PythonInterpreterUtf8Aware extends PythonInterpreter {
		public PythonInterpreterUtf8Aware() {
			// compiler flag telling that the source is UTF-8
			this.cflags = new CompilerFlags(256);
		}
	}
}
