/*
 * A platform-declared Foundry agent configuration of the container-app kind, tagged by TYPE.
 */
package com.daltetra.dip.mira.infras.azure;

public class PlatformDeclaredAzureFoundryContainerAppAgentConfiguration extends PlatformDeclaredAzureFoundryAgentConfiguration {
   public static final String TYPE = "AZURE_FOUNDRY_CONTAINER_APP";
}
