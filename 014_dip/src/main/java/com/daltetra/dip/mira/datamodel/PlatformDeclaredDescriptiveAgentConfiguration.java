/*
 * Concrete configuration for a plainly described agent, registered under the "DESCRIPTIVE" JSON
 * type.
 */
package com.daltetra.dip.mira.datamodel;

public class PlatformDeclaredDescriptiveAgentConfiguration extends PlatformDeclaredAgentConfiguration {
	public static final String TYPE = "DESCRIPTIVE";

	/**
	 * Sets only the reference, name and description; every other field keeps its base default, so
	 * status is RESOLVED and all collections are empty.
	 */
	public static PlatformDeclaredDescriptiveAgentConfiguration create(String platformConfigurationRef, String name, String description) {
		PlatformDeclaredDescriptiveAgentConfiguration config = new PlatformDeclaredDescriptiveAgentConfiguration();
		config.platformConfigurationRef = platformConfigurationRef;
		config.platformName = name;
		config.platformDescription = description;
		return config;
	}
	
}
