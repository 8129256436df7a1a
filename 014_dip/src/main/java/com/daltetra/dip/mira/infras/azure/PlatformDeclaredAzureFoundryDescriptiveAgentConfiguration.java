/*
 * Concrete Azure Foundry configuration identified by the type string held in TYPE.
 */
package com.daltetra.dip.mira.infras.azure;

public class PlatformDeclaredAzureFoundryDescriptiveAgentConfiguration extends PlatformDeclaredAzureFoundryAgentConfiguration {
    public static final String TYPE = "AZURE_FOUNDRY_DESCRIPTIVE";
}
