/*
 * Wraps a PythonRunnableDesc as a loaded runnable with no backing location: the first three
 * superclass values are null, and asking for the setup file name throws an Error.
 */
package com.daltetra.dip.scheduler.runnables;

public class LoadedInlinePythonRunnable extends LoadedRunnable<PythonRunnableDesc> {

    private static final long serialVersionUID = 1L;

    public LoadedInlinePythonRunnable(PythonRunnableDesc desc) {
        super(null, null,  null, desc);
    }

    @Override
    public String getPythonSetupFileName() {
        throw new Error("unreachable");
    }

}
