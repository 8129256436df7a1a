package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaRKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.List;

/**
 * R kernel that runs the function server of the R side and answers requests over the
 * ResponderKernelLink passed in: one StartRequest, then one request per call.
 */
public class RFunctionKernel extends AbstractLambdaRKernel {

	public RFunctionKernel(ResponderKernelLink link, ServiceGenContext ctx, List<String> userCodePaths, File codeEnvFolder,
			File workDir, boolean devServer, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) {
		super(link, userCodePaths, codeEnvFolder, workDir);
		kernelEnvVariables.put("DKU_CURRENT_APISERVICE", ctx.getServiceId());
		kernelEnvVariables.put("DKU_CURRENT_APISERVICE_GENERATION", ctx.getGenerationId());
	}

	/**
	 * The R side reads the port and the secret after "--args" and serves the link.
	 */
	@Override
	protected String getRScript() {
		return "library(daltetra)\ndaltetra:::dku__apinode_function_server()\n";
	}

	public static class StartRequest {
		public final String functionName;
		public final boolean passArgumentsAsList;
		public final String codeFilePath;
		public final List<String> resourceFolderPaths;
		public StartRequest(String functionName, boolean passArgumentsAsList, File codeFilePath, List<String> resourceFolderPaths) {
			this.functionName = functionName;
			this.passArgumentsAsList = passArgumentsAsList;
			this.codeFilePath = codeFilePath.getAbsolutePath();
			this.resourceFolderPaths = resourceFolderPaths;
		}
	}

	public static class StartResponse {
		public boolean ok;
		public String reason;
	}

	public static class FunctionResponse {
		public boolean ok;
		public String reason;
		public JsonElement resp;
		public long execTimeUS;
	}
}
