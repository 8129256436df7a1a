/*
 * Prediction endpoint that chooses at init between an in-process Java scorer and a Python-backed
 * one, then serves each request through a pooled pipeline. _init sets the pipeline factory, and
 * instantiatePipeline relies on it, so pipelines can only be built after _init. predict runs
 * enrich, preparation and prediction in that order on the same message. It records each phase in
 * nanoseconds and reports the durations on the response in microseconds.
 */
package com.daltetra.lambda.endpoints.predict;

import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.scoring.builders.Build;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PredictionEndpointHandler extends PredictionEndpointHandlerBase<PredictionEndpointConfig, PredictionPipeline> {

    private Timer prepareTimer;
    private PredictionPipeline.Factory pipelineFactory;

    public PredictionEndpointHandler(PredictionEndpointConfig config) {
        super(config);
        // Fills this handler's Spring-injected fields as soon as it is constructed.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void _init(ServiceGenContext context) throws Exception {
        prepareTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "prepare");

        File modelFolder  = context.getModelFolder(config.modelId);
        // Java scoring needs both the config flag and a passing compatibility check. A single
        // JavaPredictionStep is built here and passed to the factory, and any exception from its
        // constructor propagates out of _init.
        if ((config.useJava) && checkJavaCompatibility(modelFolder)) {
            logger.info("Found java compatible model, loading it up.");
            JavaPredictionStep predict = new JavaPredictionStep(modelFolder);
            pipelineFactory = new PredictionPipeline.JavaFactory(config, context, predict);
        } else {
            if (config.useJava) {
                logger.error("Failed to read a java pipeline, falling back to a python pipeline.");
            } else {
                logger.info("Creating a python kernel factory.");
            }
            pipelineFactory = new PredictionPipeline.PythonFactory(config, context);
        }
    }

    /**
     * Requires both model files to exist and the metadata to report isValid. An IOException while
     * reading the metadata is logged and treated as incompatible.
     */
    private boolean checkJavaCompatibility(File modelFolder) {
        if (!new File(modelFolder, "dss_pipeline_meta.json").exists()
                || !new File(modelFolder, "dss_pipeline_model.gz").exists()) {
            return false;
        }

        try {
            Build.DssPipelineMeta meta = Build.pipelineMeta(modelFolder.toURI().toURL());
            if (!meta.isValid) return false;
        } catch (IOException e) {
            logger.warn("Failed to read java pipeline", e);
            return false;
        }
        return true;
    }

    @Override
    public PredictionPipeline instantiatePipeline() throws Exception {
        return pipelineFactory.build();
    }

    @Override
    protected PredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception {
        // one more request
        requestsMeter.mark();

        // end of preprocessing
        long preprocessedN = System.nanoTime();

        // wait to get a pipeline
        PredictionPipeline pipeline = pool.acquire();

        try {
            long acquiredN = System.nanoTime();
            // enrich inline
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(enrichTimer)) {
                for (SQLLeftJoinEnrichStep step : pipeline.sqlEnrich) {
                    step.process(pm);
                }
            }
            long enrichedN = System.nanoTime();

            // prepare
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(prepareTimer)) {
                pipeline.prepare.process(pm);
            }
            long preparedN = System.nanoTime();

            final PredictionResponse ret;
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(predictTimer)) {
                ret = pipeline.predict.process(pm);
            }
            long predictedN = System.nanoTime();

            // Released only on the success path. The failure path below disposes of the pipeline
            // instead.
            pool.release(pipeline);

            // post-processing covers releasing the pipeline
            long finishedN = System.nanoTime();

            // Dividing nanosecond differences by 1000 gives microseconds. For example, a 2,500,000
            // ns wait for a pipeline is reported as 2500.
            ret.timing.preProcessing  = (preprocessedN - startTimeN)   / 1000L;
            ret.timing.wait    = (acquiredN      - preprocessedN) / 1000L;
            ret.timing.enrich  = (enrichedN      - acquiredN) / 1000L;
            ret.timing.preparation     = (preparedN      - enrichedN) / 1000L;
            ret.timing.prediction = (predictedN     - preparedN) / 1000L;
            ret.timing.postProcessing= (finishedN      - predictedN) / 1000L;

            return ret;

        } catch (Throwable t) {
            // On any Throwable from enrich, prepare or predict, the pipeline goes to
            // destroyOnError instead of release, and the error is rethrown to the caller.
            pool.destroyOnError(pipeline);
            throw t;
        }
    }

    private static Logger logger = Logger.getLogger("dku.lambda.prediction.handler");
}
