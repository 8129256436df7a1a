/*
 * Abstract detailed status of a deployment, holding its packages, endpoint summaries with test
 * queries, health messages and overall health. Subclasses supply the public URLs.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;

import java.util.ArrayList;
import java.util.List;

public abstract class DeploymentHeavyStatus {
    
    public static enum DeploymentHealth {
        UNKNOWN, ERROR, WARNING, HEALTHY, UNHEALTHY
    }
    
    /**
     * These lists and the messages start empty rather than null, so callers can add to them
     * directly.
     */
    public List<PublishedPackageInfo> packages = new ArrayList<>();
    public List<EndpointSummary> endpoints = new ArrayList<>();
    public InfoMessage.InfoMessages healthMessages = new InfoMessage.InfoMessages();
    /**
     * Health stays UNKNOWN until a value is assigned.
     */
    public DeploymentHealth health = DeploymentHealth.UNKNOWN;
    public abstract List<String> getPublicURLs();
    
    public static class EndpointSummary {
        public LambdaEndpointConfig.EndpointType type;
        public String id;
        public List<TestQuery> testQueries = new ArrayList<>();
    }

}
