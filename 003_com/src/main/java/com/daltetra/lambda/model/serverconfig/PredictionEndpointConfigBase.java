package com.daltetra.lambda.model.serverconfig;

import com.daltetra.lambda.model.api.SinglePredictionQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields shared by server prediction endpoints. Both lists start empty, never null, and both flags
 * start false.
 */
public abstract class PredictionEndpointConfigBase extends LambdaEndpointConfig{
    /**
     *  Queries used for health checks
     */
    public List<SinglePredictionQuery> healthCheckQueries = new ArrayList<>();

    /**
     * Join to augment the query features from external data
     */
    public List<PredictionFeaturesLeftJoinMapping> enrichMapping = new ArrayList<>();
    
    /**
     * Return the augmented input in the service result
     */
    public boolean returnPostEnrichData;
    
    /**
     * Log the final augmented query
     */
    public boolean auditPostEnrichData;
}
