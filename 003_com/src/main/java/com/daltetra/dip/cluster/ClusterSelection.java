/*
 * Records whether a cluster is inherited or named explicitly, along with an explicit and a default
 * cluster id.
 */
package com.daltetra.dip.cluster;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ClusterSelection {

	public static enum ClusterMode {
		INHERIT, EXPLICIT_CLUSTER;
	}
	
	public ClusterMode clusterMode = ClusterMode.INHERIT;
	public String clusterId;
	public String defaultClusterId;
	
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof ClusterSelection)) {
			return false;
		}
		ClusterSelection env = (ClusterSelection) other;
		// StringUtils.equals treats two null ids as equal, and hashCode uses the same three
		// fields, so equal selections hash alike.
		return StringUtils.equals(clusterId, env.clusterId)
					&& StringUtils.equals(defaultClusterId, env.defaultClusterId)
					&& clusterMode == env.clusterMode;
	}


	@Override
	public int hashCode() {
		return Objects.hash(clusterId, defaultClusterId, clusterMode);
	}
}
