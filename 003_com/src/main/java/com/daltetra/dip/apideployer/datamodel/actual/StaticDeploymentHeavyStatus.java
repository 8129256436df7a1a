/*
 * Holds the per-node state of a static API deployment and derives the deployment's public URLs
 * from the nodes' urls.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.common.server.SerializedError;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StaticDeploymentHeavyStatus extends APIServiceDeploymentHeavyStatus {

	/**
	 * One node's state: its url, any error, and flags for service existence, enablement,
	 * generation coverage and mapping freshness.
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
	}
	
	@Override
    public List<String> getPublicURLs() {
        // Copies each node's url in list order; a null url yields a null entry, and no nodes yield
        // an empty list.
        List<String> urls = new ArrayList<String>(apiNodes.size());
        for(APINodeDeploymentState n: apiNodes) {
            urls.add(n.url);
        }
        return urls;
    }

	public List<APINodeDeploymentState> apiNodes = new ArrayList<>();
}
