package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.endpoints.predict.SQLLeftJoinEnrichStep;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * A pooled pipeline that first enriches the queried rows through one SQL left-join step per
 * enrich mapping, in the order of the mappings.
 */
public abstract class PoolablePipelineWithEnrich implements PoolablePipeline {
    public final List<SQLLeftJoinEnrichStep> sqlEnrich = new ArrayList<>();

    public void initEnrichMappings(List<PredictionFeaturesLeftJoinMapping> mappings, ServiceGenContext context) throws Exception {
        for (PredictionFeaturesLeftJoinMapping mapping : mappings) {
            SQLLeftJoinEnrichStep step = new SQLLeftJoinEnrichStep(mapping, context.getDatasetResource(mapping.lookupResource));
            // Added before init, so that destroy() also releases a step whose init failed half-way
            sqlEnrich.add(step);
            step.init(context);
        }
    }

    @Override
    public void destroy() {
        for (SQLLeftJoinEnrichStep step : sqlEnrich) {
            step.destroy();
        }
    }
}
