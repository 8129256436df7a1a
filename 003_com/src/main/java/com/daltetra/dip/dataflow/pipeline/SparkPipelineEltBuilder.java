/*
 * Turns job activities into Spark pipeline steps and reads per-recipe Spark settings. Each call
 * builds a Spark-type helper for the activity, using the auth context captured at construction.
 * All steps share one resource gatherer. After every step is built, finalizePipeline computes the
 * gatherer's mapping once and hands it to the shaker and scoring steps. The builder is meant to be
 * used in that order: build the steps first, then finalize.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkOverrideConfig;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

class SparkPipelineEltBuilder {

    private final ResourcesGatherer gatherer = new ResourcesGatherer();

    @Autowired
    private JobAuthCtxService authCtxService;

    private RecipePipelineHelperFactory recipePipelineHelperFactory;

    AuthCtx authCtx;

    /**
     * The autowire call must come first. Otherwise authCtxService is still null when getAuthCtx is
     * called on the last line. The auth context is fetched once and reused by every later helper
     * build.
     */
    SparkPipelineEltBuilder() {
        SpringUtils.getInstance().autowire(this);
        SpringUtils.getInstance().autowire(gatherer);
        recipePipelineHelperFactory = new RecipePipelineHelperFactory(RecipePipelineHelper.PipelineType.SPARK);
        authCtx = authCtxService.getAuthCtx();
    }

    public ResourcesGatherer getGatherer() {
        return gatherer;
    }

    void finalizePipeline(SparkPipelineDef def) throws IOException {
        // The mapping is computed here, after the steps were built. That way it covers whatever
        // the helpers recorded in the shared gatherer.
        gatherer.computeMapping();
        for (SparkPipelineDef.SparkPipelineElt elt : def.orderedElts) {
            if (elt.shaker != null) {
                // The shaker and scoring steps all receive the same mapping object. Other step
                // kinds get nothing.
                elt.shaker.resourceMapping = gatherer.getResourceMapping();
            }
            if (elt.scoring != null) {
                elt.scoring.resourceMapping = gatherer.getResourceMapping();
            }
        }
    }

    /**
     * The shared gatherer is passed in, so resources from every step accumulate in one place.
     */
    SparkPipelineDef.SparkPipelineElt buildPipelineElt(JobActivity ja) throws Exception {
        return recipePipelineHelperFactory.build(ja, authCtx).buildPipelineElt(ja, getGatherer());
    }

    /**
     * Each query builds a new helper for the activity, and no helper is cached between calls.
     */
    boolean getGlobalMetastoreFromRecipeActivity(JobActivity ja) throws Exception {
        return recipePipelineHelperFactory.build(ja, authCtx).getGlobalMetastoreFromRecipeActivity();
    }

    SparkOverrideConfig getSparkConfFromRecipeActivity(JobActivity ja) throws Exception {
        return recipePipelineHelperFactory.build(ja, authCtx).getSparkConfFromRecipeActivity();
    }

    AbstractSparkRecipeParams.SparkExecutionEngine getSparkExecutionEngineFromRecipeActivity(JobActivity ja) throws Exception {
        return recipePipelineHelperFactory.build(ja, authCtx).getSparkExecutionEngineFromRecipeActivity();
    }
}
