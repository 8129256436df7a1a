/*
 * Describes the Python kernel that serves a custom prediction model, and the start handshake
 * messages exchanged with it over the link.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.Validate;

public class CustomPythonPredictionKernel extends AbstractLambdaPythonKernel {

    public CustomPythonPredictionKernel(ResponderKernelLink link, ServiceGenContext ctx, String kernelName, List<String> userCodePaths, File codeEnvFolder) {
    	super(link, ctx, userCodePaths, codeEnvFolder, null);
    }

    /**
     * Python module that this kernel runs.
     */
    protected String getPythonModule() {
        return "daltetra.apinode.predict.customserver";
    }
    
	/**
	 * First message sent to the kernel after it starts. The model type is required and is checked
	 * for null, and the code file is sent as an absolute path.
	 */
	public static class StartRequest {
		public final CustomPythonPredictionEndpointConfig.CustomModelType modelType;
		public final String codeFilePath;
		public final String resourceFolderPath;
		
		public StartRequest(CustomPythonPredictionEndpointConfig.CustomModelType modelType, File codeFilePath, List<String> resourceFolderPaths) {
			Validate.notNull(modelType);
			this.modelType = modelType;
			this.codeFilePath = codeFilePath.getAbsolutePath();
			// Only the first resource folder is sent, and an empty list gives null.
			this.resourceFolderPath = resourceFolderPaths.isEmpty() ? null : resourceFolderPaths.get(0);
		}
	}
	/**
	 * The kernel's answer to StartRequest. When ok is false, reason supplies the text of the
	 * startup error.
	 */
	public static class StartResponse {
		public boolean ok;
		public String reason;
	}
}
