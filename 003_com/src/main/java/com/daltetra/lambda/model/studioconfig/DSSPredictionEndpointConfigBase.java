/*
 * Shared fields for design-side prediction endpoints: test queries, enrichment joins, health check
 * queries and flags for returning and auditing enriched data.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.lambda.model.api.SinglePredictionQuery;

import java.util.ArrayList;
import java.util.List;

public abstract class DSSPredictionEndpointConfigBase extends DSSLambdaEndpointConfig {
    /**
     * Final, so the lists can be filled but never replaced.
     */
    public final List<ApiEndpointQuery> testQueries = new ArrayList<>();

    public final List<DSSPredictionFeaturesLeftJoinMapping> enrichMapping = new ArrayList<>();

    public List<SinglePredictionQuery> healthCheckQueries =  new ArrayList<>();

    public boolean returnPostEnrichData;
    public boolean auditPostEnrichData;
}
