/*
 * Heavy status of an API deployment on a static set of API nodes, holding one state record per
 * node. Public URLs are taken from those records, and no HTTP headers are supplied.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import com.daltetra.common.server.SerializedError;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StaticDeploymentHeavyStatus extends APINodeDeploymentHeavyStatus {

    public List<APINodeDeploymentState> apiNodes = new ArrayList<>();

    public StaticDeploymentHeavyStatus() {
    }

    public StaticDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    @Override
    public List<String> getPublicURLs() {
        // Returns one URL per node in apiNodes order, keeping null url values. An empty node list
        // gives an empty list.
        List<String> urls = new ArrayList<>(apiNodes.size());
        for (APINodeDeploymentState n : apiNodes) {
            urls.add(n.url);
        }
        return urls;
    }

    @Override
    public Map<String, String> getHttpHeaders() {
        // Static nodes supply no extra headers, so this returns an immutable empty map.
        return Map.of();
    }

    /**
     * Per-node state: the node's URL, any error, whether the service exists and is enabled, and
     * the generations the node knows. It also holds the node's generations mapping and flags for
     * whether that mapping is up to date and the deployer key is synced.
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
}
