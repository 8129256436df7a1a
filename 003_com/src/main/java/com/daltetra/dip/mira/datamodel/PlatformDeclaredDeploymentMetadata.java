package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryContainerAppDeploymentMetadata;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryHostedDeploymentMetadata;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryPromptDeploymentMetadata;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockAgentCoreDeploymentMetadata;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockAgentDeploymentMetadata;
import com.daltetra.dip.mira.infras.snowflake.PlatformDeclaredSnowflakeDeploymentMetadata;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * There is no DALTETRA or AZURE_FOUNDRY_WORKFLOW mapping, so those configurations cannot carry
 * deployment metadata of their own type. The type strings mirror those of the configuration but
 * live in a separate property, platformDeclaredDeploymentType, so the two mappings must be kept in
 * step by hand. The base class has no fields.
 */
@PolyJSON(
        value = {
                @Mapping(type = "AZURE_FOUNDRY_PROMPT", value = PlatformDeclaredAzureFoundryPromptDeploymentMetadata.class),
                @Mapping(type = "AZURE_FOUNDRY_HOSTED", value = PlatformDeclaredAzureFoundryHostedDeploymentMetadata.class),
                @Mapping(type = "AZURE_FOUNDRY_CONTAINER_APP", value = PlatformDeclaredAzureFoundryContainerAppDeploymentMetadata.class),
                @Mapping(type = "BEDROCK_AGENT", value = PlatformDeclaredBedrockAgentDeploymentMetadata.class),
                @Mapping(type = "BEDROCK_AGENT_CORE", value = PlatformDeclaredBedrockAgentCoreDeploymentMetadata.class),
                @Mapping(type = "SNOWFLAKE", value = PlatformDeclaredSnowflakeDeploymentMetadata.class),
        },
        typeProperty = "platformDeclaredDeploymentType")
@UIModel
public abstract class PlatformDeclaredDeploymentMetadata {

}
