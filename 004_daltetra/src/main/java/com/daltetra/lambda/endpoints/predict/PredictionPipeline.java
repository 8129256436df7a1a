/*
 * Pooled prediction pipeline that pairs a preparation step with a prediction step, on top of the
 * enrich support of its base class. The constructor is private, so instances come only from the
 * two factories. PythonFactory builds and initialises a new prediction step for every pipeline,
 * while JavaFactory puts the one JavaPredictionStep it was given into every pipeline it builds.
 * Both factories create and initialise a new PreparationStep per pipeline and set up enrich
 * mappings from config.enrichMapping.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;

public class PredictionPipeline extends PoolablePipelineWithEnrich {

    public final PreparationStep prepare;
    public final PredictionStep predict;

    private PredictionPipeline(PreparationStep prepare, PredictionStep predict) {
        this.prepare = prepare;
        this.predict = predict;
    }

    /**
     * Destroys the prediction step before the base class state. For Java-built pipelines this
     * calls the shared step's destroy, which does nothing.
     */
    @Override
    public void destroy() {
        predict.destroy();
        super.destroy();
    }

    public interface Factory {
        PredictionPipeline build() throws Exception;
    }

    public static class PythonFactory implements Factory {

        private final PredictionEndpointConfig config;
        private final ServiceGenContext context;

        PythonFactory(PredictionEndpointConfig config, ServiceGenContext context) {
            this.config = config;
            this.context = context;
        }

        @Override
        public PredictionPipeline build() throws Exception {
            PreparationStep prepare = new PreparationStep(context.getModelFolder(config.modelId), context.getConfig().userDefinedMeanings);
            prepare.init();

            File modelFolder  = context.getModelFolder(config.modelId);
            PythonPredictionStep predict = new PythonPredictionStep(config, context, modelFolder);
            // Both steps are initialised before the pipeline is assembled, so a failing init means
            // no pipeline is returned.
            predict.init();

            PredictionPipeline pipe = new PredictionPipeline(prepare, predict);
            pipe.initEnrichMappings(config.enrichMapping, context);
            return pipe;
        }
    }

    public static class JavaFactory implements Factory {

        private final PredictionEndpointConfig config;
        private final ServiceGenContext context;
        private final JavaPredictionStep predict;

        JavaFactory(PredictionEndpointConfig config, ServiceGenContext context, JavaPredictionStep predict) {
            this.config = config;
            this.context = context;
            this.predict = predict;
        }

        @Override
        public PredictionPipeline build() throws Exception {
            PreparationStep prepare = new PreparationStep(context.getModelFolder(config.modelId), context.getConfig().userDefinedMeanings);
            prepare.init();

            // The same prediction step instance goes into every pipeline this factory builds; only
            // the preparation step is new each time.
            PredictionPipeline pipe = new PredictionPipeline(prepare, predict);
            pipe.initEnrichMappings(config.enrichMapping, context);
            return pipe;
        }
    }
}
