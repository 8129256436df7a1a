/*
 * Runs a custom Python model in its own kernel process and sends it prediction batches. init
 * starts the process and sends the start request, and tears everything down if the handshake
 * fails. process serializes the message's records, sends them in one call and converts the reply
 * into a prediction response. destroy closes the link and kills the process. These three methods
 * share the link and kernel fields, which are null after a failed init, so init must succeed
 * before process is called.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CustomPythonPredictionStep extends AbstractPythonPredictionStep {
	private final CustomPythonPredictionEndpointConfig ep;
	private final ServiceGenContext ctx;
	private final CustomPythonPredictionEndpointConfig.CustomModelType modelType;
	private final File codePath;
	/**
	 * The resource folders go into the start request, while the user code paths go to the kernel's
	 * constructor.
	 */
	private final List<String> resourceFolderPaths, userCodePaths;
	
	/**
	 * Both are set by init and cleared to null when init fails.
	 */
	private CustomPythonPredictionKernel kernel;
	private ResponderKernelLink link;
	
	public CustomPythonPredictionStep(CustomPythonPredictionEndpointConfig ep, ServiceGenContext ctx, CustomPythonPredictionEndpointConfig.CustomModelType modelType, File codePath, List<String> resourceFolderPaths, List<String> userCodePaths) {
		this.ep = ep;
		this.ctx = ctx;
		this.modelType = modelType;
		this.codePath = codePath;
		this.resourceFolderPaths = resourceFolderPaths;
		this.userCodePaths = userCodePaths;
	}
	
	public void init() throws Exception {
		// Each step gets its own link, keyed with a freshly generated secret.
		link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
		
		// For example, service svc, endpoint ep1 and generation 3 give cust-pred-py-svc-ep1-3.
		String kernelName = "cust-pred-py-" + ctx.getServiceId() +"-"+ ep.id +"-" + ctx.getGenerationId();
		File codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "python-env-live");
		
		kernel = new CustomPythonPredictionKernel(link, ctx, kernelName, userCodePaths, codeEnvFolder);
		kernel.start();
		
		try {
			CustomPythonPredictionKernel.StartRequest req = new CustomPythonPredictionKernel.StartRequest(modelType, codePath, resourceFolderPaths);
			CustomPythonPredictionKernel.StartResponse started = (CustomPythonPredictionKernel.StartResponse) link.execute(req, CustomPythonPredictionKernel.StartResponse.class, "Failed to initiate custom model server");
			
			// A kernel that answers but reports failure is closed and killed here. The fields are
			// then cleared, so a later destroy has nothing left to stop.
			if (!started.ok) {
				try {
					link.close();
					kernel.killWithoutMercy();
				} catch (Exception ex) {
					logger.error("Failed to cleanup custom prediction kernel", ex);
				}
				link = null;
				kernel = null;
				throw new Exception("Failed to start custom prediction kernel: " + started.reason);
			}
		} catch (SocketBlockLinkException e) {
			e.withLogTail(kernel);
			IOException fe = kernel.maybeRethrowAsProcessDied(e);
			
			try {
				link.close();
				kernel.killWithoutMercy();
			} catch (Exception ex) {
				logger.error("Failed to cleanup custom prediction kernel", ex);
			}
			
			link = null;
			kernel = null;
			throw fe;
		}
	}
	
	@Override
	public PredictionResponse process(PipelineMessage message) throws Exception {
        PreparedRecords recs = toRecords(message, null);

        if (logger.isTraceEnabled()) {
        	logger.trace("Sending query to kernel: " + JSON.json(recs));
        }
        InternalPredictionResponse iret = null;
        // When no record was serialized, the kernel is not called and an empty internal response
        // is converted instead.
        if (recs.serialized > 0) {
            try {
            	iret = (InternalPredictionResponse) link.execute(recs, InternalPredictionResponse.class, "Failed to run model");
            } catch (SocketBlockLinkException e) {
            	e.withLogTail(kernel);
                // Uses the same error conversion as init, but leaves the kernel and link in place.
                throw kernel.maybeRethrowAsProcessDied(e);
            }
        } else {
        	iret = new InternalPredictionResponse();
        }

        if (logger.isTraceEnabled()) {
        	logger.trace("Got kernel reply: " + JSON.json(iret));
        }
        PredictionResponse ret = toResponse(message, iret);
        // The kernel's own reported execution time, kept separate from the handler's timing
        // phases.
        ret.timing.functionInternal = iret.execTimeUS;
        return ret;
	}
	
	@Override
	public void destroy() {
		// The close and the hard kill run together, and a failure in either is logged rather than
		// thrown.
		if (link != null) {
			try {
				link.close();
				kernel.killWithoutMercy();
			} catch (Exception ex) {
				logger.error("Failed to cleanup custom prediction kernel", ex);
			}
		}
		
		if (kernel != null) {
			// Runs whenever a kernel object remains, including after the kill above.
			kernel.killNoWaitNoException(false);
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
