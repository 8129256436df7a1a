/*
 * Maps each capability id to one shared instance, built once at class load into an immutable map.
 * get looks up by id and rejects unknown ids.
 */
package com.daltetra.dip.aigenerations.capabilities;

import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AiCapabilityFactory {

	private static final Map<String, AICapability> capabilities;

	static {
		// Keys come from each subclass's own static capabilityId ("RECIPE", "SCENARIO"). If two
		// keys were the same, build() would throw while the class initializes.
		capabilities = ImmutableMap.<String, AICapability>builder()
			.put(RecipeCapability.capabilityId, new RecipeCapability())
			.put(ScenarioCapability.capabilityId, new ScenarioCapability())
			.build();		
	}

	public static AICapability get(String capabilityId) {
	AICapability capability = capabilities.get(capabilityId);
		if(capability == null) {
			throw new IllegalArgumentException("Unknown capability: " + capabilityId);
	}

		return capability;
	}
}
