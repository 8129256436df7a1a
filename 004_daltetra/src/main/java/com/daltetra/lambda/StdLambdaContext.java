package com.daltetra.lambda;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Spring singleton that holds the process-wide metric and health-check registries.
 */
@Service
public class StdLambdaContext extends LambdaContext {
	
	MetricRegistry metrics = new MetricRegistry();
	@Override
	public MetricRegistry getRegistry() {
		return metrics;
	}
	
	HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
	/**
	 * Removes every check under the "apinode.services." prefix, whatever its service, then
	 * registers the given map under that prefix. Synchronized so that removal and registration
	 * from two calls cannot interleave.
	 */
	@Override
	public synchronized void setHealthChecksForService(String serviceId, Map<String, HealthCheck> healthChecks) {
		// Names are collected first and unregistered afterwards, so the registry is not changed
		// while its names are being iterated.
		List<String> namesToRemove = new ArrayList<>();
		for (String name : healthCheckRegistry.getNames()) {
			// TODO Finer filter
			if (name.startsWith("apinode.services.")) {
				namesToRemove.add(name);
			}
		}
		for (String name : namesToRemove) {
			healthCheckRegistry.unregister(name);
		}
		
		for (Map.Entry<String, HealthCheck> e : healthChecks.entrySet()) {
			healthCheckRegistry.register("apinode.services." + e.getKey(), e.getValue());
		}
	}

	@Override
	public HealthCheckRegistry getHealthChecks() {
		return healthCheckRegistry;
	}

	/**
	 * DKU_LAMBDA_HOME must be set, because new File(null) throws a NullPointerException.
	 */
	@Override
	public File getRootDir() {
		return new File(System.getenv("DKU_LAMBDA_HOME"));
	}

}
