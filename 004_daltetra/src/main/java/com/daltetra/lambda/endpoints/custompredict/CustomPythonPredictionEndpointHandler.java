/*
 * Creates and runs the pooled pipelines of an endpoint scored by Python code. instantiatePipeline
 * builds a step from the endpoint's code.py, its lib paths and an optional managed folder,
 * initializes the step and then the enrich mappings, and on any failure destroys the partly built
 * pipeline before rethrowing. predictStep hands each message to that step.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Prediction endpoint running the user's Python model code (endpoint folder's code.py) in a
 * kernel per pooled pipeline.
 */
public class CustomPythonPredictionEndpointHandler extends CustomCodePredictionEndpointHandler<CustomPythonPredictionEndpointConfig, CustomPythonPredictionEndpointHandler.Pipeline> {

    /** One kernel-backed prediction step, after the enrich steps */
    public static class Pipeline extends PoolablePipelineWithEnrich {
        final CustomPythonPredictionStep step;

        Pipeline(CustomPythonPredictionStep step) {
            this.step = step;
        }

        @Override
        public void destroy() {
            // The step is destroyed before the enrich steps that the superclass releases.
            step.destroy();
            super.destroy();
        }
    }

    public CustomPythonPredictionEndpointHandler(CustomPythonPredictionEndpointConfig config) {
        super(config);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Pipeline instantiatePipeline() throws Exception {
        List<String> resourceFolderPaths = new ArrayList<>();
        // Without a managed folder reference the step gets an empty resource folder list.
        if (config.managedFolderRef != null) {
            resourceFolderPaths.add(context.getManagedFolderFolder(config.managedFolderRef).getAbsolutePath());
        }
        CustomPythonPredictionStep step = new CustomPythonPredictionStep(config, context, config.modelType,
                context.getFileInEndpointFolder(config.id, "code.py"), resourceFolderPaths, context.getLibPathsInEndpointFolder(config.id));
        Pipeline pipeline = new Pipeline(step);
        try {
            step.init();
            // Runs only after the step's init succeeded; the catch below covers a failure of
            // either.
            pipeline.initEnrichMappings(config.enrichMapping, context);
        } catch (Exception e) {
            // Releases the step and any enrich steps already added, so nothing built here is left
            // behind when the original exception propagates.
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
