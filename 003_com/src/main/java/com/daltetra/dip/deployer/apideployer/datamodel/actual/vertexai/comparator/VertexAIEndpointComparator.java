/*
 * Compares a locally stored Vertex AI endpoint with an Endpoint fetched from Vertex AI, and sorts
 * the differences into recoverable and unrecoverable ones. Recoverable checks cover labels only
 * and are delegated entirely to the nested config comparator. That comparator reuses the tag logic
 * of AbstractFullyManagedResourceWithTagsComparator by supplying the stored tags and a version
 * separator. The unrecoverable report merges the nested network check with the endpoint-level
 * checks for the deployed-model count and the endpoint name.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.comparator;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedResourceWithTagsComparator;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpoint;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpointConfig;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Endpoint;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public class VertexAIEndpointComparator implements DeploymentResourceComparator<Endpoint> {

    private final VertexAIEndpoint endpoint;
    private final VertexAIEndpointConfigComparator configComparator;


    public VertexAIEndpointComparator(VertexAIEndpoint endpoint) {
        this.endpoint = endpoint;
        this.configComparator = new VertexAIEndpointConfigComparator(endpoint.config);
    }

    @Override
    public Set<String> reportRecoverableOutOfSyncFields(@NonNull Endpoint deployedEndpoint) {
        return this.configComparator.reportRecoverableOutOfSyncFields(deployedEndpoint);
    }

    @Override
    public Set<String> reportUnrecoverableOutOfSyncFields(@NonNull Endpoint deployedEndpoint) {
        Set<String> outOfSyncFields = new HashSet<>();
        outOfSyncFields.addAll(this.configComparator.reportUnrecoverableOutOfSyncFields(deployedEndpoint));

        // Only more than one deployed model is flagged. A count of 0 or 1 passes, so an endpoint
        // with nothing deployed on it yet is not reported here. A count of 2, for example, adds
        // this message.
        if (deployedEndpoint.getDeployedModelsCount() > 1) {
            outOfSyncFields.add("There are more Deployed Models than expected associated to the Endpoint.");
        }

        // The expected name comes from endpoint.getFullName(), and the remote name goes first in
        // the message, following the same convention as the other checks.
        if (!VertexAIUtils.areEndpointFullNamesEqual(this.endpoint.getFullName(),deployedEndpoint.getName(),true)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Endpoint name", deployedEndpoint.getName(), this.endpoint.getFullName()));
        }


        return outOfSyncFields;
    }

    private static class VertexAIEndpointConfigComparator extends AbstractFullyManagedResourceWithTagsComparator {

        private final VertexAIEndpointConfig config;

        private VertexAIEndpointConfigComparator(VertexAIEndpointConfig config) {
            this.config = config;
        }

        @Override
        protected Map<String, String> getStoredTags() {
            return this.config.tags;
        }

        @Override
        protected String getSeparatorOfDssVersionsInTags() {
            return "-";
        }

        Set<String> reportRecoverableOutOfSyncFields(@NonNull Endpoint deployedEndpoint) {
            Set<String> outOfSyncFields = new HashSet<>();

            // Both checks read the remote labels map. The endpoint never calls
            // reportOutOfSyncDSSTags, so unlike a model, differing DSS tag values on an endpoint
            // are not reported by either report.
            outOfSyncFields.addAll(reportOutOfSyncNonDSSTags(deployedEndpoint.getLabelsMap()));
            outOfSyncFields.addAll(reportMissingDSSTags(deployedEndpoint.getLabelsMap()));

            return outOfSyncFields;
        }

        Set<String> reportUnrecoverableOutOfSyncFields(@NonNull Endpoint deployedEndpoint) {
            Set<String> outOfSyncFields = new HashSet<>();

            String deployedNetworkFullName = deployedEndpoint.getNetwork();
            String storedNetworkFullName = this.config.networkFullName;
            // A blank network on both sides counts as a match, so an endpoint without a network
            // only differs if the stored config names one.
            if (!StringUtils.equalsOrBothBlank(deployedNetworkFullName, storedNetworkFullName)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage("Network full name", deployedNetworkFullName, storedNetworkFullName));
            }

            return outOfSyncFields;
        }
    }
}
