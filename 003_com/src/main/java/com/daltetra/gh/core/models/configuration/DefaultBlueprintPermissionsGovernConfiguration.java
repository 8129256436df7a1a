package com.daltetra.gh.core.models.configuration;

import com.daltetra.gh.core.models.roles.permissions.BlueprintPermissions;

/**
 * The blueprint permissions that apply to blueprints without permissions of their own. Stored
 * under the id "default-blueprint-permissions".
 */
public class DefaultBlueprintPermissionsGovernConfiguration extends GovernConfiguration {

	public static final String TYPE = "default-blueprint-permissions";

	public BlueprintPermissions defaultBlueprintPermissions;

	public static DefaultBlueprintPermissionsGovernConfiguration build(BlueprintPermissions blueprintPermissions) {
		DefaultBlueprintPermissionsGovernConfiguration configuration = new DefaultBlueprintPermissionsGovernConfiguration();
		configuration.defaultBlueprintPermissions = blueprintPermissions;
		return configuration;
	}
}
