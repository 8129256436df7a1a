/*
 * Holds the costlier part of an API service deployment's status: the published packages and a
 * summary per endpoint. Both lists start empty, and subclasses supply the public URLs through
 * getPublicURLs.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about a deployment which may be expensive to access.
 */
public abstract class APIServiceDeploymentHeavyStatus extends AbstractDeploymentHeavyStatus {
    
    public List<PublishedPackageInfo> packages = new ArrayList<>();
    public List<EndpointSummary> endpoints  = new ArrayList<>();
    
    /**
     * Per-endpoint digest of type, id, test queries (an empty list by default) and prediction
     * type, all left for callers to fill.
     */
    public static class EndpointSummary {
        public LambdaEndpointConfig.EndpointType type;
        public String id;
        public List<TestQuery> testQueries = new ArrayList<>();
        
        public PredictionMLTask.PredictionType predictionType;

    }

    public abstract List<String> getPublicURLs();
    
}
