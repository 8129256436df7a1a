/*
 * Declares the operations a kernel offers on top of IDSSKernelBase: setting a Python module and
 * forced environment variables, starting, reading a pid, aborting, awaiting results or a
 * SerializedError, cleanup and shutdown runnables.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.kernels.IDSSKernelBase;

import java.io.IOException;
import java.util.Map;

public interface IAnalysisMLKernel extends IDSSKernelBase {

    void setPythonModule(String pythonModule);

    void start() throws Exception;

    Integer getPid();

    void abort() throws IOException, InterruptedException;

    boolean isAborted();

    boolean isFinished();

    void waitForResults() throws Exception;

    SerializedError waitForError() throws Exception;

    void cleanup() throws Exception;

    void registerOnShutDownRunnable(Runnable runnable);

    void forceEnvVars(Map<String, String> envVars);
}
