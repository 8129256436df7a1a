/*
 * Abstract, member-less base for the saved position of a log fetcher. The annotation pairs each
 * discriminator string with the concrete state class nested in a fetcher, and it names
 * logFetchStateType as the JSON property that carries that string. The general
 * "stable-time-window" state sits alongside platform-specific ones, so a new fetcher state class
 * needs an entry here before it can be stored this way.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.databricks.DatabricksExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.daltetra.DaltetraLogFetcher;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.n8n.N8NExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceTelemetryLogFetcher;
import com.daltetra.dip.mira.infras.vertex.VertexExecutionsLogFetcher;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON(value = {
	@Mapping(type = "stable-time-window", value = BaseLogFetcher.LastFetchedState.class),
	@Mapping(type = "databricks", value = DatabricksExecutionsLogFetcher.DatabricksLastFetchedState.class),
	@Mapping(type = "daltetra", value = DaltetraLogFetcher.DSSLastFetchedState.class),
	@Mapping(type = "microsoft-copilot-studio", value = MicrosoftCopilotStudioExecutionsLogFetcher.CopilotLastFetchedState.class),
	@Mapping(type = "n8n", value = N8NExecutionsLogFetcher.N8NLastFetchedState.class),
	@Mapping(type = "agentforce", value = AgentforceTelemetryLogFetcher.AgentforceLastFetchedState.class),
	@Mapping(type = "vertex", value = VertexExecutionsLogFetcher.VertexLastFetchedState.class)
},
typeProperty = "logFetchStateType")
public abstract class LogFetchState {}
