package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryContainerAppAgentConfiguration;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryHostedAgentConfiguration;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryPromptAgentConfiguration;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryWorkflowAgentConfiguration;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockAgentConfiguration;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockAgentCoreConfiguration;
import com.daltetra.dip.mira.infras.daltetra.PlatformDeclaredDaltetraAgentConfiguration;
import com.daltetra.dip.mira.infras.snowflake.PlatformDeclaredSnowflakeAgentConfiguration;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The subclass is picked by the string in platformDeclaredConfigurationType. Each new subclass
 * needs a mapping here. Changing an existing type string means data holding the old string no
 * longer maps to any class. The status starts as RESOLVED and the lists start empty, so a block
 * reads as resolved until propagateSubAgentResolution or other code demotes it. DALTETRA and
 * AZURE_FOUNDRY_WORKFLOW have no deployment metadata mapping.
 */
@PolyJSON(
        value = {
                @Mapping(type = "DALTETRA", value = PlatformDeclaredDaltetraAgentConfiguration.class),
                @Mapping(type = "AZURE_FOUNDRY_PROMPT", value = PlatformDeclaredAzureFoundryPromptAgentConfiguration.class),
                @Mapping(type = "AZURE_FOUNDRY_WORKFLOW", value = PlatformDeclaredAzureFoundryWorkflowAgentConfiguration.class),
                @Mapping(type = "AZURE_FOUNDRY_HOSTED", value = PlatformDeclaredAzureFoundryHostedAgentConfiguration.class),
                @Mapping(type = "AZURE_FOUNDRY_CONTAINER_APP", value = PlatformDeclaredAzureFoundryContainerAppAgentConfiguration.class),
                @Mapping(type = "BEDROCK_AGENT", value = PlatformDeclaredBedrockAgentConfiguration.class),
                @Mapping(type = "BEDROCK_AGENT_CORE", value = PlatformDeclaredBedrockAgentCoreConfiguration.class),
                @Mapping(type = "SNOWFLAKE", value = PlatformDeclaredSnowflakeAgentConfiguration.class),
        },
        typeProperty = "platformDeclaredConfigurationType")
@UIModel
public abstract class PlatformDeclaredAgentConfiguration {

    /** Coarse resolution status of the configuration block as a whole. */
    public PlatformDeclaredMetadataResolution.Status resolutionStatus = PlatformDeclaredMetadataResolution.Status.RESOLVED;

    /** Reason why {@link #resolutionStatus} is not {@code RESOLVED}, when known. */
    @Nullable
    @UINullable
    public PlatformDeclaredMetadataResolution.Error resolutionError;

    /** Platform locator of the agent as reported by its platform. */
    public String platformConfigurationRef;

    /** Identifier of the platform version from which the configuration was read. */
    @Nullable
    @UINullable
    public String platformVersionId;

    /** Models declared by the platform. */
    public List<PlatformDeclaredAgentModel> models = new ArrayList<>();

    /** Tools declared by the platform. */
    public List<PlatformDeclaredAgentTool> tools = new ArrayList<>();

    /** Usages of {@link #tools} declared on this agent. May be empty for agents without any tool. */
    public List<PlatformDeclaredAgentToolUsage> toolUsages = new ArrayList<>();

    /** Deployment metadata, when the platform exposes it. */
    @Nullable
    @UINullable
    public PlatformDeclaredDeploymentMetadata deployment;

}
