/*
 * Serves a Python function endpoint by running each call in a pooled kernel process. init builds a
 * PipelinePool that creates pipelines through instantiatePipeline, registers per-endpoint metrics,
 * then fills the pool, so run depends on init having completed. Each run acquires a pipeline,
 * sends the input and optional API key over its link, turns the kernel's reply into a
 * FunctionResponse with timings, and hands the pipeline back. Any failure after acquisition
 * destroys that pipeline instead of releasing it, so a kernel in an unknown state is not reused.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PyFunctionEndpointHandler extends FunctionEndpointHandlerBase<PyFunctionEndpointConfig, PyFunctionPipeline> {

	public PyFunctionEndpointHandler(PyFunctionEndpointConfig config) {
		super(config);
		// Injects the @Autowired fields into this instance at construction, which is why init can
		// assert lmContext is already set.
		SpringUtils.getInstance().autowire(this);
	}


	@Autowired
	protected LambdaContext lmContext;

	protected PipelinePool<PyFunctionPipeline> pool;

	protected Meter requestsMeter;

	protected Meter successRequestMeter;

	protected Timer totalTimer;

	/**
	 * Final, so subclasses cannot reorder pool creation, metric registration and pool filling.
	 */
	@Override
	public final void init(ServiceGenContext context) throws Exception {
		super.init(context);
		assert lmContext != null;
		// The handler passes itself so the pool can build pipelines through instantiatePipeline.
		this.pool = new PipelinePool<>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
		this.requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests");
		this.successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests");
		this.totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "totalProcessing");
		// Filled last, after the meters and timer exist.
		pool.init();
	}

	@Override
	public PyFunctionPipeline instantiatePipeline() throws Exception {
		// Each pipeline starts its own kernel, so this throws if the kernel fails to start.
		return new PyFunctionPipeline(config, context);
	}

	//--------------------------------------------------------

	@Override
	public synchronized void destroy() {
		logger.info("Destroy endpoint");

		// Pipeline teardown is left to the pool; synchronized serializes concurrent destroy calls
		// on this handler.
		pool.destroy();
	}

	//--------------------------------------------------------

	@Override
	public FunctionResponse run(JsonObject input, QueryAPIKey apiKey) throws Exception {
		FunctionResponse resp = new FunctionResponse();
		resp.apiContext = new ResponseElements.Context();
		resp.apiContext.endpointId = config.id;
		resp.apiContext.serviceId = context.getServiceId();
		resp.apiContext.serviceGeneration = context.getGenerationId();

		requestsMeter.mark();

		// Acquisition is timed on its own so queueing shows up as wait, not execution.
		long beforeAcquire = System.nanoTime();
		PyFunctionPipeline pipeline = pool.acquire();
		long afterAcquire = System.nanoTime();
		try {
			PyFunctionKernel.FunctionRequest kernelReq = new PyFunctionKernel.FunctionRequest();
			kernelReq.params = input;
			
			if (apiKey != null) {
				// With no key, usedAPIKey stays null in the request.
				kernelReq.usedAPIKey = apiKey.key;
			}
			// The last argument is the message used if the exchange over the link fails.
			PyFunctionKernel.FunctionResponse kernelRet = pipeline.getLink().execute(kernelReq, PyFunctionKernel.FunctionResponse.class, "Failed to run function");
			long afterExecute = System.nanoTime();

			if (logger.isTraceEnabled()) {
				logger.trace("Kernel returned " + JSON.json(kernelRet));
			}

			// A failure reported by the kernel becomes an exception, which the Throwable handler
			// below answers by destroying this pipeline.
			if (!kernelRet.ok) {
				throw new Exception(kernelRet.reason);
			}

			// Both a missing result and a JSON null set responseIsEmpty and leave response unset.
			if (kernelRet.resp == null || kernelRet.resp.isJsonNull()) {
				resp.responseIsEmpty = true; 
			} else {
				resp.response = kernelRet.resp;
			}
			// Nanosecond differences divided by 1000 give microseconds, matching execTimeUS:
			// 2,500,000 ns of waiting reports 2500. Execution starts at acquisition, so it
			// includes the round trip as well as the function's own time.
			resp.timing.wait = (afterAcquire - beforeAcquire) / 1000;
			resp.timing.execution = (afterExecute - afterAcquire) / 1000;
			resp.timing.functionInternal = kernelRet.execTimeUS;

			// Release happens only on the success path; every exception path goes to
			// destroyOnError instead.
			pool.release(pipeline);

			return resp;
		} catch (SocketBlockLinkKernelException e) {
			// The kernel's log tail is attached before destroyOnError disposes of the pipeline.
			e.withLogTail(pipeline.getKernel());
			this.pool.destroyOnError(pipeline);
			throw e;
		} catch (Throwable t) {
			this.pool.destroyOnError(pipeline);
			throw t;
		}
	}

	private static Logger logger = Logger.getLogger("dku.lambda.endpoints.pyfunction");
}
