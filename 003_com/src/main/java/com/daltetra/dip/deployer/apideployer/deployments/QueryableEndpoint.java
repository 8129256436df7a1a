/*
 * Holds the data for one endpoint that can be queried: its endpoint type, its deployment, endpoint
 * and infrastructure ids, and whether it has OpenAPI documentation and what that documentation
 * contains.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

public class QueryableEndpoint {
    public LambdaEndpointConfig.EndpointType type;
    public String deploymentId;
    public String endpointId;
    public String infrastructureId;
    public String description = "No OpenAPI documentation";
    public boolean hasOpenAPIDocumentation;
    public String deploymentOpenApiDocContent;
}
