/*
 * Declares the Python kernel that hosts one user function and the message shapes sent to it over a
 * kernel link. A pipeline first sends StartRequest and reads StartResponse, then each call sends a
 * FunctionRequest and reads a FunctionResponse.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

public class PyFunctionKernel extends AbstractLambdaPythonKernel {

	public PyFunctionKernel(ResponderKernelLink link, ServiceGenContext ctx, String kernelName, List<String> userCodePaths, File codeEnvFolder) {
		super(link, ctx, userCodePaths, codeEnvFolder, null);
	}

	/**
	 * Python module the base kernel class runs.
	 */
	protected String getPythonModule() {
		return "daltetra.apinode.predict.functionserver";
	}

	public static class StartRequest {
		public final String codeFilePath;
		public final List<String> resourceFolderPaths;
		public final String functionName;
		public StartRequest(String functionName, File codeFilePath, List<String> resourceFolderPaths) {
			this.functionName = functionName;
			// Converted to an absolute path so it does not depend on the kernel process's working
			// directory.
			this.codeFilePath = codeFilePath.getAbsolutePath();
			this.resourceFolderPaths = resourceFolderPaths;
		}
	}

	public static class StartResponse {
		public boolean ok;
		public String reason;
	}

	//--------------------------------------------------------
	
	public static class FunctionRequest {
		public JsonObject params;
		public String usedAPIKey;
	}

	public static class FunctionResponse {
		/**
		 * When ok is false, reason carries the message the handler rethrows.
		 */
		public boolean ok;
		public String reason;
		/**
		 * May be null or JSON null, which the handler reports as an empty response.
		 */
		public JsonElement resp;
		/**
		 * Time measured inside the kernel, in microseconds.
		 */
		public long execTimeUS;
	}

}
