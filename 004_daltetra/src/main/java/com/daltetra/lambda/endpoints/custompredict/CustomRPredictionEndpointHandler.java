/*
 * Creates and runs the pooled pipelines of an endpoint scored by R code. instantiatePipeline
 * builds a step from the endpoint's code.R, its lib paths and the paths of every referenced
 * managed folder, initializes the step and then the enrich mappings, and destroys the partly built
 * pipeline before rethrowing if either fails. predictStep hands each message to that step.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Prediction endpoint calling the user's R function (endpoint folder's code.R) in a kernel per
 * pooled pipeline.
 */
public class CustomRPredictionEndpointHandler extends CustomCodePredictionEndpointHandler<CustomRPredictionEndpointConfig, CustomRPredictionEndpointHandler.Pipeline> {

    /** One kernel-backed prediction step, after the enrich steps */
    public static class Pipeline extends PoolablePipelineWithEnrich {
        final CustomRPredictionStep step;

        Pipeline(CustomRPredictionStep step) {
            this.step = step;
        }

        @Override
        public void destroy() {
            // The step goes before the enrich steps that the superclass releases.
            step.destroy();
            super.destroy();
        }
    }

    public CustomRPredictionEndpointHandler(CustomRPredictionEndpointConfig config) {
        super(config);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Pipeline instantiatePipeline() throws Exception {
        List<String> resourceFoldersPaths = new ArrayList<>();
        // Each managed folder reference adds one absolute path, in the order of the configuration.
        for (String mf : config.managedFolderRefs) {
            resourceFoldersPaths.add(context.getManagedFolderFolder(mf).getAbsolutePath());
        }
        CustomRPredictionStep step = new CustomRPredictionStep(config, context,
                context.getFileInEndpointFolder(config.id, "code.R"), resourceFoldersPaths, context.getLibPathsInEndpointFolder(config.id));
        Pipeline pipeline = new Pipeline(step);
        try {
            step.init();
            pipeline.initEnrichMappings(config.enrichMapping, context);
        } catch (Exception e) {
            // Releases the step and any enrich steps already added before the original exception
            // propagates.
            pipeline.destroy();
            throw e;
        }
        return pipeline;
    }

    @Override
    protected PredictionResponse predictStep(Pipeline pipeline, PipelineMessage pm) throws Exception {
        return pipeline.step.process(pm);
    }
}
