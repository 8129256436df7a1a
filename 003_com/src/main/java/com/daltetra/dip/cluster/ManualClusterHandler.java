/*
 * Handles clusters of type "manual" by wrapping a stored Cluster and doing no work on start or
 * stop. META ties the type to its empty params class and to the factory that builds the handler.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.security.AuthCtx;

import org.jspecify.annotations.Nullable;

public class ManualClusterHandler implements ClusterHandler {

	public static final String TYPE = "manual";
	
	@Override
	public Cluster getCluster() {
		return cluster;
	}
	
	public static class ManualClusterParams implements ClusterParams {
	}
	
	public static final ClusterMeta META = new ClusterMeta() {
		
		@Override
		public Class<? extends ClusterParams> paramsClass() {
			return ManualClusterParams.class;
		}
		
		@Override
		public String getType() {
			return TYPE;
		}
		
		@Override
		public ClusterHandler buildHandler(AuthCtx authCtx, @Nullable String projectKey, Cluster cluster) {
			return new ManualClusterHandler(cluster);
		}
		
		@Override
		public Cluster prepareForSaveFromUser(Cluster cluster, Cluster existing) {
			cluster.type = existing.type;
			return cluster;
		}
		
	};
	
	private final Cluster cluster;
	
	public ManualClusterHandler(Cluster cluster) {
		this.cluster = cluster;
	}
	
	@Override
	public void start() {
		
	}
	
	@Override
	public void stop() {
		// No-op
	}
	
}
