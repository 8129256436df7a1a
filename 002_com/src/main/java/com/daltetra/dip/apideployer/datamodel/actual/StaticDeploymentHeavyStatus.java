/*
 * Heavy status for an API node deployment spread over a fixed list of API nodes. It records, for
 * each node, its URL, any error, whether the service exists and is enabled, its generations and
 * mapping sync, and whether its deployer key is synced.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.common.server.SerializedError;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StaticDeploymentHeavyStatus extends APINodeDeploymentHeavyStatus {

    /**
     * Per-node result. hasAllRequiredGenerations and mappingIsUpToDate are set alongside
     * knownGenerations and mapping.
     */
    public static class APINodeDeploymentState {
        public String url;
        public SerializedError error;

        public boolean serviceExists;
        public boolean serviceEnabled;
        public Set<String> knownGenerations = new HashSet<>();
        public boolean hasAllRequiredGenerations;
        public GenerationsMapping mapping;
        public boolean mappingIsUpToDate;
        public boolean isDeployerKeySynced;
    }

    public StaticDeploymentHeavyStatus(){};

    public StaticDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    @Override
    public List<String> getPublicURLs() {
        // Returns one URL per node in list order, including null URLs. An empty apiNodes gives an
        // empty list.
        List<String> urls = new ArrayList<>(apiNodes.size());
        for (APINodeDeploymentState n : apiNodes) urls.add(n.url);
        return urls;
    }

    public List<APINodeDeploymentState> apiNodes = new ArrayList<>();

}
