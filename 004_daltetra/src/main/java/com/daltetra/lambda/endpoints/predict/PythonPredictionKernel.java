/*
 * Runs the prediction server as a Python kernel process, built on AbstractLambdaPythonKernel. It
 * names the Python module to launch and adds caller-supplied environment variables to the process
 * before the parent starts it. The nested StartRequest and StartResponse classes are the first
 * exchange over the link: the request carries the model folder path, and the response reports
 * success or a reason for failure.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PythonPredictionKernel extends AbstractLambdaPythonKernel {
	public static class StartRequest {
		public StartRequest(String modelFolder) {
			this.modelFolder = modelFolder;
		}
		public String modelFolder;
		
	}
	public static class StartResponse {
		/**
		 * False means the kernel refused to start; reason then holds its explanation.
		 */
		public boolean ok;
		public String reason;
	}

	public PythonPredictionKernel(ResponderKernelLink link, ServiceGenContext ctx, String kernelName, List<String> userCodePaths,
			File codeEnvFolder, Map<String, String> additionalEnvVars) {
		super(link, ctx, userCodePaths, codeEnvFolder, null);
		this.additionalEnvVars = additionalEnvVars;
	}

	@Override
	protected String getPythonModule() {
		return "daltetra.apinode.predict.server";
	}

	@Override
	protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
			throws DKUSecurityException, IOException, InterruptedException {
		// A null map adds nothing. Keys that already exist in the builder's environment are
		// overwritten by putAll, and this happens before the process starts, so the child inherits
		// the result.
		if (additionalEnvVars != null) {
			pb.environment().putAll(additionalEnvVars);
		}
		return super.createAndStartProcess(pb, cgrouppableProcessType);
	}

	private Map<String, String> additionalEnvVars;
}
