/*
 * Hosted-kind Foundry agent configuration, identified by its TYPE string and adding no fields of
 * its own.
 */
package com.daltetra.dip.mira.infras.azure;

public class PlatformDeclaredAzureFoundryHostedAgentConfiguration extends PlatformDeclaredAzureFoundryAgentConfiguration {

    public static final String TYPE = "AZURE_FOUNDRY_HOSTED";
}
