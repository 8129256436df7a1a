/*
 * Maps cluster type strings to their ClusterMeta in a static, insertion-ordered map guarded by the
 * class lock, and builds handlers through the meta before Spring autowires them.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Maps;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public class ClusterRegistry {

	private final static Map<String, ClusterMeta> library = Maps.newLinkedHashMap();
	
	public static ClusterHandler buildHandler(AuthCtx authCtx, @Nullable String projectKey, Cluster cluster) {
	    ClusterHandler handler = getMeta(cluster).buildHandler(authCtx, projectKey, cluster);
	    SpringUtils.getInstance().autowire(handler);
	    return handler;
	}

	public static ClusterMeta getMeta(Cluster cluster) {
		return getMeta(cluster.type);
	}

	/**
	 * Throws UnavailableDSSObjectException for an unregistered type rather than returning null;
	 * hasMeta lets callers check first.
	 */
	public static synchronized ClusterMeta getMeta(String type) {
		if (library.containsKey(type)) {
			return library.get(type);
		}
		throw UnavailableDSSObjectException.fromObjectTypeAndType("cluster", type);
	}

	public static synchronized boolean hasMeta(String type) {
		return library.containsKey(type);
	}
	
	/**
	 * A meta whose type is already registered replaces the earlier one.
	 */
	public static synchronized void register(ClusterMeta meta) {
		library.put(meta.getType(), meta);
	}
	
	public static synchronized void deregister(String type) {
		library.remove(type);
	}
}
