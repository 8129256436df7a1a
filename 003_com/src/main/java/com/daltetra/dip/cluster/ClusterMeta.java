/*
 * Describes one cluster type for ClusterRegistry: its type key, params class, handler factory and
 * save-time preparation.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.security.AuthCtx;

import org.jspecify.annotations.Nullable;

public interface ClusterMeta {

	String getType();

	ClusterHandler buildHandler(AuthCtx authCtx, @Nullable String projectKey, Cluster cluster);

	Class<? extends ClusterParams> paramsClass();

	Cluster prepareForSaveFromUser(final Cluster cluster, final Cluster existing);


}
