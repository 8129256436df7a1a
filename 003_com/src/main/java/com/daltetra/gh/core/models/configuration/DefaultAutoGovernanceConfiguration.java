/*
 * Pairs the instance-level auto-governance configuration with a script string, and build fills
 * both fields in one call.
 */
package com.daltetra.gh.core.models.configuration;

import com.daltetra.gh.core.models.governance.ArtifactAutoGovernanceConfiguration.InstanceAutoGovernanceConfiguration;

/**
 * The instance-level auto-governance configuration, with the auto-governance script it may run.
 * Stored under the id "default-autogovern".
 */
public class DefaultAutoGovernanceConfiguration extends GovernConfiguration {

	public static final String TYPE = "default-autogovern";

	public InstanceAutoGovernanceConfiguration instanceAutoGovernanceConfiguration;
	public String script;

	/**
	 * Both arguments are stored as given, with no checks, so null values pass through unchanged.
	 */
	public static DefaultAutoGovernanceConfiguration build(InstanceAutoGovernanceConfiguration instanceAutoGovernanceConfiguration, String script) {
		DefaultAutoGovernanceConfiguration configuration = new DefaultAutoGovernanceConfiguration();
		configuration.instanceAutoGovernanceConfiguration = instanceAutoGovernanceConfiguration;
		configuration.script = script;
		return configuration;
	}
}
