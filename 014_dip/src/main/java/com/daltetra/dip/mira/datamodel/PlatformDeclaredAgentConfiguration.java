/*
 * Abstract base for the metadata an agent platform declares about one agent, shared by every
 * concrete configuration type. The @PolyJSON mapping picks the concrete subclass from the
 * "platformDeclaredConfigurationType" property, so each of the eleven mapped subclasses is
 * identified by its listed type string. The descriptive subclass takes its string from its own
 * TYPE constant. Nullable fields hold optional platform values, while the list and map fields
 * start empty rather than null.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryContainerAppAgentConfiguration;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryDescriptiveAgentConfiguration;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryHostedAgentConfiguration;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryPromptAgentConfiguration;
import com.daltetra.dip.mira.infras.azure.PlatformDeclaredAzureFoundryWorkflowAgentConfiguration;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockAgentConfiguration;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockAgentCoreConfiguration;
import com.daltetra.dip.mira.infras.daltetra.PlatformDeclaredDaltetraAgentConfiguration;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.PlatformDeclaredMicrosoftCopilotStudioAgentConfiguration;
import com.daltetra.dip.mira.infras.snowflake.PlatformDeclaredSnowflakeAgentConfiguration;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * A new subclass can only be read back from polymorphic JSON once it has a mapping entry here, and
 * each type string selects exactly one class.
 */
@UIModel
@PolyJSON(typeProperty = "platformDeclaredConfigurationType", value = {
		@Mapping(type = "AZURE_FOUNDRY_DESCRIPTIVE", value = PlatformDeclaredAzureFoundryDescriptiveAgentConfiguration.class),
		@Mapping(type = "MICROSOFT_COPILOT_STUDIO", value = PlatformDeclaredMicrosoftCopilotStudioAgentConfiguration.class),
		@Mapping(type = PlatformDeclaredDescriptiveAgentConfiguration.TYPE, value = PlatformDeclaredDescriptiveAgentConfiguration.class),
		@Mapping(type = "DALTETRA", value = PlatformDeclaredDaltetraAgentConfiguration.class),
		@Mapping(type = "AZURE_FOUNDRY_PROMPT", value = PlatformDeclaredAzureFoundryPromptAgentConfiguration.class),
		@Mapping(type = "AZURE_FOUNDRY_WORKFLOW", value = PlatformDeclaredAzureFoundryWorkflowAgentConfiguration.class),
		@Mapping(type = "AZURE_FOUNDRY_HOSTED", value = PlatformDeclaredAzureFoundryHostedAgentConfiguration.class),
		@Mapping(type = "AZURE_FOUNDRY_CONTAINER_APP", value = PlatformDeclaredAzureFoundryContainerAppAgentConfiguration.class),
		@Mapping(type = "BEDROCK_AGENT", value = PlatformDeclaredBedrockAgentConfiguration.class),
		@Mapping(type = "BEDROCK_AGENT_CORE", value = PlatformDeclaredBedrockAgentCoreConfiguration.class),
        @Mapping(type = "SNOWFLAKE", value = PlatformDeclaredSnowflakeAgentConfiguration.class) })
public abstract class PlatformDeclaredAgentConfiguration {

	// Defaults to RESOLVED, so an instance that is never marked otherwise reports a successful
	// resolution and carries no resolutionError.
	public PlatformDeclaredMetadataResolution.Status resolutionStatus = PlatformDeclaredMetadataResolution.Status.RESOLVED;
	@UINullable
	@Nullable
	public PlatformDeclaredMetadataResolution.Error resolutionError; // in case of status error

	// Unlike the other platform fields this reference is not annotated as nullable; the
	// descriptive create factory sets it from its first argument.
	public String platformConfigurationRef;
	@UINullable
	@Nullable
	public String platformVersionId;
	@UINullable
	@Nullable
	public String platformName;
	@UINullable
	@Nullable
	public String platformDescription;
	@UINullable
	@Nullable
	public String platformOwner;
	@UINullable
	@Nullable
	public String platformCreatedBy;
	@UINullable
	@Nullable
	public String platformAgentType;
	@UINullable
	@Nullable
	public String platformCreatedOn;
	@UINullable
	@Nullable
	public String platformModifiedOn;
	@UINullable
	@Nullable
	public String platformModifiedBy;
	// All collection fields, including models, tools and toolUsages below, are created empty so
	// callers can add to them without null checks.
	public List<String> platformTags = new ArrayList<>();
	// TreeMaps keep their keys sorted, so tag values and metadata iterate and serialise in a
	// stable key order.
	public Map<String, String> platformTagValues = new TreeMap<>();
	public Map<String, String> platformMetadata = new TreeMap<>();

	public List<PlatformDeclaredAgentModel> models = new ArrayList<>();

	public List<PlatformDeclaredAgentTool> tools = new ArrayList<>();
	public List<PlatformDeclaredAgentToolUsage> toolUsages = new ArrayList<>();
	@UINullable
	@Nullable
	public PlatformDeclaredDeploymentMetadata deployment;

}
