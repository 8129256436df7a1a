/*
 * Provides the Spring-managed LambdaContext with a single in-process MetricRegistry, a single
 * HealthCheckRegistry, and a root directory taken from the DKU_LAMBDA_HOME environment variable.
 * Health checks are grouped per service: namesByService remembers the prefixed names each service
 * registered, so a later call for the same service replaces only those.
 */
package com.daltetra.lambda;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class StdLambdaContext extends LambdaContext {
	
	MetricRegistry metrics = new MetricRegistry();
	@Override
	public MetricRegistry getRegistry() {
		return metrics;
	}
	
	HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
	/**
	 * Holds the full prefixed names, e.g. key "db" is stored as "apinode.services.db". The removal
	 * loop compares against these, because they are the names the registry itself reports.
	 */
	private final Map<String, List<String>> namesByService = new HashMap<>();
	/**
	 * Removes the checks previously registered for the given service, then
	 * registers the given map under the "apinode.services." prefix. Synchronized so that removal and registration
	 * from two calls cannot interleave.
	 */
	@Override
	public synchronized void setHealthChecksForService(String serviceId, Map<String, HealthCheck> healthChecks) {
		List<String> namesToRemove = new ArrayList<>();
		List<String> ownNames = namesByService.get(serviceId);
		for (String name : healthCheckRegistry.getNames()) {
			// TODO Finer filter
			if (ownNames != null && ownNames.contains(name)) {
				namesToRemove.add(name);
			}
		}
		for (String name : namesToRemove) {
			healthCheckRegistry.unregister(name);
		}
		
		List<String> registered = new ArrayList<>();
		for (Map.Entry<String, HealthCheck> e : healthChecks.entrySet()) {
			healthCheckRegistry.register("apinode.services." + e.getKey(), e.getValue());
			registered.add("apinode.services." + e.getKey());
		}
		namesByService.put(serviceId, registered);
	}

	@Override
	public HealthCheckRegistry getHealthChecks() {
		return healthCheckRegistry;
	}

	@Override
	public File getRootDir() {
		// getenv returns null when the variable is unset, and new File(null) then throws
		// NullPointerException.
		return new File(System.getenv("DKU_LAMBDA_HOME"));
	}

}
