/*
 * Holds a pooled Python kernel together with its id. It reports whether the kernel is alive,
 * closes it without letting a failure escape, and streams its output into rotating log files whose
 * limits come from parameters named under logsPropertiesPrefix.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.llm.langchain.PythonLLMServer;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class LLMRelatedPoolablePythonServer {
	protected final String logsPropertiesPrefix;

	/**
	 * Nothing in this class assigns the kernel; while it is null, isAlive returns false and close
	 * does nothing.
	 */
	protected SimplePythonKernel kernel;
	protected final String kernelId;

	public LLMRelatedPoolablePythonServer(String logsPropertiesPrefix, String kernelId){
		this.logsPropertiesPrefix = logsPropertiesPrefix;
		this.kernelId = kernelId;
	}

	public void close() {
		if(kernel != null){
			try {
				kernel.close();
			} catch (Throwable t) {
				logger.error("Failed to kill kernel", t);
			}
		}
	}

	protected void setLogsWithRotation(File logBaseDir, boolean devKernel, boolean devMode) throws IOException {
		final int maxDevKeptFiles = DKUApp.getParams().getIntParam(logsPropertiesPrefix + ".maxDevKeptFiles", 10);
    	File logDir = PythonLLMServer.initKernelLogDir(logBaseDir, kernelId, devMode, devKernel, maxDevKeptFiles);
    	int maxRotatedFiles = DKUApp.getParams().getIntParam(logsPropertiesPrefix + ".maxRotatedFiles", 2);
    	final long maxSizeKB = DKUApp.getParams().getLongParam(logsPropertiesPrefix + ".maxFileSizeKB", 1024L);
    	// With the default of 1024 KB this gives 1048576 bytes per file before rotation.
    	long maxFileSizeBytes = maxSizeKB * 1024;
    	// Tail lines are kept only for dev kernels or in dev mode; otherwise 0 is passed.
    	int maxDevLines = (devMode || devKernel) ? DKUApp.getParams().getIntParam(logsPropertiesPrefix + ".maxDevTailLines", 1000) : 0;
    	PythonLLMServer.streamKernelLogsToRotatingFile(kernel, logDir, "llm.log", maxRotatedFiles, maxFileSizeBytes, maxDevLines);
	}

	public boolean isAlive(){
		return kernel != null && kernel.isAlive();
	}

	public String getKernelId() {
		return this.kernelId;
	}

	private static final Logger logger = Logger.getLogger("dku.llm.poolableserver");
}
