/*
 * Serves an R function endpoint by running each call in a pooled kernel process, with the same
 * flow as the Python handler. init creates a PipelinePool fed by instantiatePipeline, registers
 * per-endpoint metrics and then fills the pool, so run depends on init. Each run acquires an
 * RFunctionPipeline, sends the input and optional API key as a PyFunctionKernel.FunctionRequest,
 * and parses the reply as RFunctionKernel.FunctionResponse. On success it releases the pipeline
 * and returns the result with timings; on any failure after acquisition it destroys the pipeline
 * and rethrows.
 */
package com.daltetra.lambda.endpoints.rfunction;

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
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionKernel;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.google.gson.JsonObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RFunctionEndpointHandler extends FunctionEndpointHandlerBase<RFunctionEndpointConfig, RFunctionPipeline> {

	public RFunctionEndpointHandler(RFunctionEndpointConfig config) {
		super(config);
		// Fills the @Autowired fields right away so the assertion in init finds lmContext set.
		SpringUtils.getInstance().autowire(this);
	}


	@Autowired
	protected LambdaContext lmContext;

	protected PipelinePool<RFunctionPipeline> pool;

	protected Meter requestsMeter;

	protected Meter successRequestMeter;

	protected Timer totalTimer;

	/**
	 * Final, fixing the order: base init, pool creation, metrics, then pool filling.
	 */
	@Override
	public final void init(ServiceGenContext context) throws Exception {
		super.init(context);
		assert lmContext != null;
		// The pool creates pipelines by calling back into instantiatePipeline on this handler.
		this.pool = new PipelinePool<>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
		this.requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests");
		this.successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests");
		this.totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "totalProcessing");
		pool.init();
	}

	@Override
	public RFunctionPipeline instantiatePipeline() throws Exception {
		// Each new pipeline starts its own R kernel and throws if it cannot.
		return new RFunctionPipeline(config, context);
	}

	//--------------------------------------------------------

	@Override
	public synchronized void destroy() {
		logger.info("Destroy endpoint");

		// The pool disposes of its pipelines; synchronized keeps concurrent destroy calls apart.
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

		// Timing acquire separately reports queueing delay as wait.
		long beforeAcquire = System.nanoTime();
		RFunctionPipeline pipeline = pool.acquire();
		long afterAcquire = System.nanoTime();
		try {
			// The request uses the Python kernel's message shape, holding the input params and the
			// API key string.
			PyFunctionKernel.FunctionRequest kernelReq = new PyFunctionKernel.FunctionRequest();
			kernelReq.params = input;
			
			if (apiKey != null) {
				kernelReq.usedAPIKey = apiKey.key;
			}
			// The reply class is fully qualified; it is read for ok, reason, resp and execTimeUS.
			com.daltetra.lambda.endpoints.rfunction.RFunctionKernel.FunctionResponse kernelRet = pipeline.getLink().execute(kernelReq, com.daltetra.lambda.endpoints.rfunction.RFunctionKernel.FunctionResponse.class, "Failed to run function");
			long afterExecute = System.nanoTime();

			if (logger.isTraceEnabled()) {
				logger.trace("Kernel returned " + JSON.json(kernelRet));
			}

			// A kernel-side failure becomes an exception, which destroys this pipeline in the
			// Throwable handler.
			if (!kernelRet.ok) {
				throw new Exception(kernelRet.reason);
			}

			// A null or JSON null result marks the response empty instead of setting response.
			if (kernelRet.resp == null || kernelRet.resp.isJsonNull()) {
				resp.responseIsEmpty = true; 
			} else {
				resp.response = kernelRet.resp;
			}
			// Dividing nanoseconds by 1000 gives microseconds: 1,200,000 ns spent executing
			// reports 1200, comparable with the kernel's own execTimeUS.
			resp.timing.wait = (afterAcquire - beforeAcquire) / 1000;
			resp.timing.execution = (afterExecute - afterAcquire) / 1000;
			resp.timing.functionInternal = kernelRet.execTimeUS;

			// Returned to the pool only when everything above succeeded.
			pool.release(pipeline);

			return resp;
		} catch (SocketBlockLinkKernelException e) {
			// The kernel's log tail is attached to the socket error before the pipeline is
			// destroyed.
			e.withLogTail(pipeline.getKernel());
			this.pool.destroyOnError(pipeline);
			throw e;
		} catch (Throwable t) {
			// Any other failure also destroys the pipeline, so a kernel in an unknown state is not
			// reused; precise rethrow lets throw t fit throws Exception.
			this.pool.destroyOnError(pipeline);
			throw t;
		}
	}

	private static Logger logger = Logger.getLogger("dku.lambda.endpoints.rfunction");
}
