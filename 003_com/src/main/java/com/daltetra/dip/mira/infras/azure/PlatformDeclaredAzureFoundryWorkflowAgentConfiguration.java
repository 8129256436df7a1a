/*
 * Workflow-kind Foundry agent configuration that adds only a nullable workflow fingerprint to the
 * inherited fields.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.j2ts.annotations.UINullable;

import javax.annotation.Nullable;

public class PlatformDeclaredAzureFoundryWorkflowAgentConfiguration extends PlatformDeclaredAzureFoundryAgentConfiguration {

    public static final String TYPE = "AZURE_FOUNDRY_WORKFLOW";

    @Nullable @UINullable public String platformWorkflowFingerprint;
}
