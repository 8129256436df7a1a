/*
 * Serves a custom Python prediction model by running it in a separate kernel process and relaying
 * prediction batches to it over a ResponderKernelLink. init() must be called before process(): it
 * creates the link, a private temporary work folder and the kernel, then sends a start request
 * naming the model type, code path and resource folders. process() turns a whole PipelineMessage
 * into records, sends them in a single round trip and builds the response with the base-class
 * helpers. destroy() closes the link and kills the kernel, and releases the work folder if init
 * left one.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomPythonPredictionStep extends AbstractPythonPredictionStep {

	/**
	 * Spring autowiring runs first so that lambdaContext and passwordEncryptionService are set
	 * before init() reads them; the constructor itself starts nothing.
	 */
	public CustomPythonPredictionStep(CustomPythonPredictionEndpointConfig ep, ServiceGenContext ctx, CustomPythonPredictionEndpointConfig.CustomModelType modelType, 
			File codePath, List<String> resourceFolderPaths, List<String> userCodePaths) {
		SpringUtils.getInstance().autowire(this);
		this.ep = ep;
		this.ctx = ctx;
		this.modelType = modelType;
		this.codePath = codePath;
		this.resourceFolderPaths = resourceFolderPaths;
		this.userCodePaths = userCodePaths;
	}

	@SuppressWarnings("resource")
	public void init() throws Exception {
		// The link is keyed with a freshly generated 16-character secret; the same link object is
		// passed to the kernel and then used for every request.
		this.link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
		File codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "python-env-live");
		
		// The random 8-character suffix gives each step instance its own work folder, so endpoints
		// or generations that run at the same time do not share files.
		this.kernelWorkDir = lambdaContext.getTempFolder("lambda-cust-pred-py-"+SecretKeyGenerator.generate(8));
		logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s", kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), ep.id, ctx.getGenerationId());
		
		// The dev-lambda-server flag is passed through, and the cgroup process type is set only on
		// a dev server; otherwise it is null.
		this.kernel = new CustomPythonPredictionKernel(link, ctx, ep.id, userCodePaths, codeEnvFolder, kernelWorkDir, ApplicationConfigurator.isDevLambdaServer(), ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
		kernel.start();
		
		try {
			CustomPythonPredictionKernel.StartRequest req = new CustomPythonPredictionKernel.StartRequest(this.modelType, this.codePath, this.resourceFolderPaths);
			// This blocks until the kernel answers the start request. A reply with ok false means
			// the kernel runs but could not load the model, and a broken link surfaces as
			// SocketBlockLinkException below.
			CustomPythonPredictionKernel.StartResponse started = link.execute(req, CustomPythonPredictionKernel.StartResponse.class, "Failed to initiate custom model server");
			if (! started.ok) {
				try {
					link.close();
					kernel.killWithoutMercy();
					kernelWorkDir.close();
				} catch (Exception ex) {
					logger.error("Failed to cleanup custom prediction kernel", ex);
				}

				// Nulling the fields after cleanup lets a later destroy() skip resources that were
				// already released.
				link = null;
				kernel = null;
				kernelWorkDir = null;
	
				throw new Exception("Failed to start custom prediction kernel: " + started.reason);
			}
		} catch (SocketBlockLinkException e) {
			// The kernel's log tail is attached to the exception, which is then converted into the
			// IOException thrown after cleanup, so the caller sees why the process stopped.
			e.withLogTail(kernel);
			IOException fe = kernel.maybeRethrowAsProcessDied(e);
			try {
				link.close();
				kernel.killWithoutMercy();
				kernelWorkDir.close();
			} catch (Exception ex) {
				logger.error("Failed to cleanup custom prediction kernel", ex);
			}
			link = null;
			kernel = null;
			kernelWorkDir = null;
			throw fe;
		}
	}

	@Override
	public PredictionResponse process(PipelineMessage message) throws Exception {
		// All items of the message are packed into one PreparedRecords object, so the kernel is
		// called at most once per batch.
		final PreparedRecords recs = toRecords(message, null, passwordEncryptionService);
		if (logger.isTraceEnabled())
			logger.trace("Sending query to kernel: " + JSON.json(recs));
		InternalPredictionResponse iret = null;
		// When no record was serialized, no kernel call is made and an empty reply is passed to
		// toResponse; execTimeUS then keeps its default value.
		if (recs.serialized > 0) {
			try {
				iret = link.execute(recs, InternalPredictionResponse.class, "Failed to run model");
			} catch (SocketBlockLinkException e) {
				e.withLogTail(kernel);
				throw kernel.maybeRethrowAsProcessDied(e);
			}
		} else {
			iret = new InternalPredictionResponse();
		}
		if (logger.isTraceEnabled())
			logger.trace("Got kernel reply: " + JSON.json(iret));
		final PredictionResponse ret = toResponse(message, iret);
		// The kernel's own execution time is copied into the response timing, separate from the
		// time spent on the link.
		ret.timing.functionInternal = iret.execTimeUS;
		return ret;
	}

	@Override
	public void destroy() {
		// The link is closed before the kernel is killed; any failure there is logged and not
		// rethrown, so the work folder below is still released.
		if(link != null) {
			try {
				link.close();
				kernel.killWithoutMercy();
			} catch (Exception ex) {
				logger.error("Failed to cleanup custom prediction kernel", ex);
			}
		}
		if(kernel != null) {
			kernel.killNoWaitNoException(false);
		}
		if (kernelWorkDir != null) {
			kernelWorkDir.close();
		}
	}

	
	/**
	 * Endpoint settings and the inputs for the start request; all are fixed at construction.
	 */
	private final CustomPythonPredictionEndpointConfig ep;
	private final ServiceGenContext ctx;
	private final CustomPythonPredictionEndpointConfig.CustomModelType modelType;
	private final File codePath;
	private final List<String> resourceFolderPaths;
	private final List<String> userCodePaths;
	
	/**
	 * These three are null before init() and after a failed init(); destroy() checks each one for
	 * null.
	 */
	private CustomPythonPredictionKernel kernel;
	private ResponderKernelLink link;
	private AutoDelete kernelWorkDir;

    @Autowired
	private LambdaContext lambdaContext;
    
    @Autowired
	PasswordEncryptionService passwordEncryptionService;

	private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
