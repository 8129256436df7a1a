/*
 * Fetches the Vertex AI endpoint and model that actually exist in the project, to be set against
 * the local summary. buildFromRemoteConfig_NT builds a VertexAIUtils instance for the stored
 * region and project with the given credentials and connection. It looks up both stored ids and
 * turns empty results into null. An IOException is passed on to the caller, and the deployed model
 * is not fetched here.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai;

import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Model;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public class VertexAIDeploymentRemoteSummary {

    public final @Nullable Endpoint endpoint;
    public final @Nullable Model model;

    public static VertexAIDeploymentRemoteSummary buildFromRemoteConfig_NT(
        VertexAIDeploymentInfo deploymentInfo,
        GoogleCredentials credentials,
        VertexAIModelDeploymentConnection connection
    ) throws IOException {
        VertexAIUtils utils = VertexAIUtils.from(
            deploymentInfo.gcpRegion,
            deploymentInfo.gcpProjectId,
            credentials,
            connection
        );
        // An empty Optional becomes null, so a resource missing remotely shows up as a null field
        // rather than an error.
        @Nullable Endpoint endpoint = utils.getEndpoint_NT(deploymentInfo.vertexAIEndpointId).orElse(null);
        @Nullable Model model = utils.getModel_NT(deploymentInfo.vertexAIModelId).orElse(null);

        return new VertexAIDeploymentRemoteSummary(endpoint, model);
    }

    public VertexAIDeploymentRemoteSummary(
        @Nullable Endpoint endpoint,
        @Nullable Model model
    ) {
        this.endpoint = endpoint;
        this.model = model;
    }
}
