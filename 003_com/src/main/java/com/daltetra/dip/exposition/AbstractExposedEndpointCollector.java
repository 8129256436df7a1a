package com.daltetra.dip.exposition;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Base class for implementation of backend affectation strategies.
 * This class maintains the internal book keeping of registered endpoints.
 * Subclasses are notified and provide the adaptation of the configuration to the environment (nginx, etc). 
 */
public abstract class AbstractExposedEndpointCollector implements ExposedEndpointConsumer {
	private Map<String, ExposedEndpoint> endpoints = Maps.newHashMap(); // a map of endpoint id to endpoints
	
	/**
	 * Same id replaces the earlier entry. The returned list is a copy taken under the lock, so
	 * subclasses get a stable snapshot.
	 */
	private synchronized List<ExposedEndpoint> addEndpoint(ExposedEndpoint endpoint) {
		endpoints.put(endpoint.id, endpoint);
		return Lists.newArrayList(endpoints.values());
	}
	
	private synchronized List<ExposedEndpoint> removeEndpoint(ExposedEndpoint endpoint) {
		endpoints.remove(endpoint.id);
		return Lists.newArrayList(endpoints.values());
	}
	
	public synchronized void registerPort(ExposedEndpoint endpoint) throws Exception {
		logger.info("Register a backend " + JSON.log(endpoint));
		List<ExposedEndpoint> list = addEndpoint(endpoint);
		endpointsChanged(list);
	}
	
	/**
	 * Removal goes by id only. An unknown id leaves the map as it was, but subclasses are still
	 * notified.
	 */
	public synchronized void deregisterPort(ExposedEndpoint endpoint) throws Exception {
		logger.info("Deregister a backend " + JSON.log(endpoint));
		List<ExposedEndpoint> list = removeEndpoint(endpoint);
		endpointsChanged(list);
		
	}
	
	protected synchronized void clear() throws Exception {
		endpoints.clear();
		endpointsChanged(new ArrayList<>());
	}
	
	/**
	 * Always receives the full current set, never a delta; empty after clear().
	 */
	protected abstract void endpointsChanged(List<ExposedEndpoint> endpoints) throws Exception;
	
	private static DKULogger logger = DKULogger.getLogger("dip.expose.endpoint.collector");

}
