/*
 * Starts background listings of resources on external deployment infrastructures: SageMaker, Azure
 * ML, Vertex AI, Databricks and Snowpark. Every method casts the caller's AuthCtx to DSSAuthCtx,
 * so any other AuthCtx subtype fails with ClassCastException before work begins. Most methods pass
 * straight through to a per-infrastructure helper and return the FutureResponse it produces. The
 * SageMaker, Azure ML and Databricks endpoint and experiment listings also pass connect and socket
 * timeouts from DeployerUtils; the Vertex AI and Databricks model calls pass none. Only the
 * Snowpark listing resolves its connection and submits the job to FutureService itself.
 */
package com.daltetra.dip.externalinfras;

import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksExperiment;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModel;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksRegisteredModelVersion;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.externalinfras.snowpark.SnowparkFutureThreads;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.GCPProject;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class ExternalInfrasService {
    public FutureResponse<List<ExternalInfraEndpoint>> listSageMakerEndpointSummaries(AuthCtx authCtx, String project,
            String region, String connection)
            throws Exception {
        // The helper takes the connection before the region, the reverse of this method's own
        // parameter order.
        return SageMakerUtils.startListEndpoints_NT((DSSAuthCtx) authCtx, project, connection, region,
                DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
    }

    public FutureResponse<List<ExternalInfraEndpoint>> listAzureMLEndpoints(AuthCtx authCtx,
            String authConnectionName, String project, String workspace, String resourceGroup, String subscription)
            throws Exception {
        return AzureMLUtils.startListEndpoints_NT((DSSAuthCtx) authCtx, authConnectionName, project, workspace, resourceGroup, subscription,
                DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
    }

    public FutureResponse<List<ExternalInfraEndpoint>> listVertexAIEndpoints(AuthCtx authCtx, String project,
            String region, String connectionName)
            throws Exception {
        return VertexAIUtils.startListEndpoints_NT((DSSAuthCtx) authCtx, project, region, connectionName);
    }

    public FutureResponse<List<GCPProject>> listVertexAIProjects(AuthCtx authCtx, String connection) throws Exception {
        return VertexAIUtils.startListProjects_NT((DSSAuthCtx) authCtx, connection);
    }

    public FutureResponse<GCPProject> getVertexAIProject(AuthCtx authCtx, String projectId, String connection)
            throws Exception {
        return VertexAIUtils.startGetProject_NT((DSSAuthCtx) authCtx, projectId, connection);
    }

    public FutureResponse<List<DatabricksRegisteredModelVersion>> listDatabricksRegisteredModelVersions(AuthCtx authCtx, String connectionName, String modelName,
            boolean useUnityCatalog)
            throws Exception {
        return DatabricksUtils.startListRegisteredModelVersions_NT((DSSAuthCtx) authCtx, connectionName, modelName, useUnityCatalog, List.of());
    }

    public FutureResponse<List<DatabricksRegisteredModel>> listDatabricksRegisteredModels(AuthCtx authCtx, String connectionName, boolean useUnityCatalog)
            throws Exception {
        // The connection is resolved here, before the listing starts, and the resolved object
        // rather than its name is handed to the helper.
        DatabricksModelDeploymentConnection connection = DatabricksUtils.retrieveMandatoryDatabricksConnectionAndCheckDetailsReadable(authCtx, connectionName);
        return DatabricksUtils.startListRegisteredModels_NT((DSSAuthCtx) authCtx, connection, useUnityCatalog, List.of());
    }

    public FutureResponse<List<ExternalInfraEndpoint>> listDatabricksEndpoints(AuthCtx authCtx,
            String connectionName) throws Exception {
        return DatabricksUtils.startListEndpoints_NT((DSSAuthCtx) authCtx, connectionName, DeployerUtils.getInfraConnectTimeout(),
                DeployerUtils.getInfraSocketTimeout());
    }

    public FutureResponse<List<DatabricksExperiment>> listDatabricksExperiments(AuthCtx authCtx,
            String connectionName) throws Exception {
        return DatabricksUtils.startListExperiments_NT((DSSAuthCtx) authCtx, connectionName, DeployerUtils.getInfraConnectTimeout(),
                DeployerUtils.getInfraSocketTimeout());
    }

    public FutureResponse<List<ExternalInfraEndpoint>> listSnowparkEndpoints(AuthCtx authCtx, @NonNull String connectionName,
            @NonNull String database, @NonNull String schema)
            throws Exception {
        // The lookup returns null for a blank name and throws when the caller may not freely use
        // the connection. The cast here assumes a Snowflake connection, so a connection of another
        // type fails on this line with ClassCastException.
        SnowflakeConnection connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, connectionName);
        if (connection == null) {
            // A blank name reaches this point as null from the lookup and is reported as not
            // found, quoting the name as given.
            throw ErrorContext.icef("Connection '%s' not found.", connectionName);
        }

        // FutureService is fetched from the Spring context on each call rather than held in a
        // field.
        final FutureService futureService = SpringUtils.getBean(FutureService.class);
        final SnowparkFutureThreads.EndpointsListing endpointsListingFutureThread = new SnowparkFutureThreads.EndpointsListing(
                (DSSAuthCtx) authCtx, connection, database, schema);

        // The anonymous TypeToken subclass keeps the full generic type
        // FutureResponse<List<ExternalInfraEndpoint>> available at runtime, which erasure would
        // otherwise drop. It is passed to runFuture alongside the listing thread.
        return futureService.runFuture(endpointsListingFutureThread, 0L,
                new TypeToken<FutureResponse<List<ExternalInfraEndpoint>>>() {
                });
    }
}
