/*
 * Runs one prediction request for endpoints whose model is user code. It borrows a pipeline from
 * the pool and applies that pipeline's SQL left-join enrich steps to the message. It then passes
 * the message to the subclass's predictStep, returns the pipeline and fills in the response's
 * timing breakdown. Subclasses supply how a pipeline is built and how it predicts.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.lambda.endpoints.predict.SQLLeftJoinEnrichStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;

import org.apache.log4j.Logger;

public abstract class CustomCodePredictionEndpointHandler<PEC extends PredictionEndpointConfigBase, PP extends PoolablePipelineWithEnrich> extends PredictionEndpointHandlerBase<PEC, PP> {
	public CustomCodePredictionEndpointHandler(PEC config) {
		super(config);
	}
	
	@Override
	public abstract PP instantiatePipeline() throws Exception;
	
	protected abstract PredictionResponse predictStep(PP pipeline, PipelineMessage pm) throws Exception;

	
	@Override
    protected PredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception {
        requestsMeter.mark();
        
        long preprocessedN = System.nanoTime();

        logger.info("Predict on CPEH"+loggerSuffix);

        // Time spent in acquire is reported below as the wait phase.
        PP pipeline = pool.acquire();
        try {
            long acquiredN = System.nanoTime();
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(enrichTimer)) {
                // Each enrich step of this pipeline processes the message, in list order, before
                // predictStep receives it.
                for (SQLLeftJoinEnrichStep step : pipeline.sqlEnrich) {
                    step.process(pm);
                }
            }

            long enrichedN = System.nanoTime();

            PredictionResponse ret;
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(predictTimer)) {
            	ret = predictStep(pipeline, pm);
            }

            long predictedN = System.nanoTime();
            // The pipeline goes back to the pool before the timings are filled in, so the
            // post-processing phase covers only this release.
            pool.release(pipeline);
            long finishedN = System.nanoTime();

            // Nanosecond differences divided by 1000 give microseconds. For example, 2,500,000 ns
            // of enrichment gives enrich = 2500.
            ret.timing.preProcessing  = (preprocessedN - startTimeN) / 1000;
            ret.timing.wait           = (acquiredN - preprocessedN) / 1000;
            ret.timing.enrich         = (enrichedN - acquiredN) / 1000;
            ret.timing.prediction     = (predictedN - enrichedN) / 1000;
            ret.timing.postProcessing = (finishedN - predictedN) / 1000;

            return ret;
        } catch (Throwable t) {
            // Any failure, including one during enrichment, destroys the pipeline instead of
            // returning it to the pool, so a later request never gets a pipeline in an unknown
            // state. The original throwable is then rethrown.
            pool.destroyOnError(pipeline);
            throw t;
        }
    }
	
    private static Logger logger = Logger.getLogger("dku.lambda.custPredEPH");
}
