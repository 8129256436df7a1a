package com.daltetra.dip.scheduler.runnables;

/**
 * Descriptor for a Python macro. It adds only the impersonation flag.
 */
public class PythonRunnableDesc extends DSSRunnableDesc {
    /**
     * Passed to the macro's kernel as its impersonation flag
     */
    public boolean impersonate;
}
