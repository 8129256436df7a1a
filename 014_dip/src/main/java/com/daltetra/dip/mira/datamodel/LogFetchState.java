/*
 * Abstract root for the saved position of a log fetch, with no members of its own. The PolyJSON
 * annotation pairs each value of the logFetchStateType property with a concrete state class nested
 * in a fetcher or handler class. Code that declares a LogFetchState field can therefore hold any
 * of the seven listed kinds behind one type.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.databricks.DatabricksExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.daltetra.DaltetraLogFetcher;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.n8n.N8NExecutionsLogFetcher;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceTelemetryLogFetcher;
import com.daltetra.dip.mira.infras.vertex.VertexExecutionsLogFetcher;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

/**
 * Stored JSON carries one of these type strings in logFetchStateType to select the class, so
 * changing a string changes which class older stored values map to.
 */
@PolyJSON(
        typeProperty = "logFetchStateType",
        value = {
                @Mapping(type = "stable-time-window", value = BaseInteractionLogHandler.LastFetchedState.class),
                @Mapping(type = "databricks", value = DatabricksExecutionsLogFetcher.DatabricksLastFetchedState.class),
                @Mapping(type = "daltetra", value = DaltetraLogFetcher.DSSLastFetchedState.class),
                @Mapping(type = "microsoft-copilot-studio", value = MicrosoftCopilotStudioExecutionsLogFetcher.CopilotLastFetchedState.class),
                @Mapping(type = "n8n", value = N8NExecutionsLogFetcher.N8NLastFetchedState.class),
                @Mapping(type = "agentforce", value = AgentforceTelemetryLogFetcher.AgentforceLastFetchedState.class),
                @Mapping(type = "vertex", value = VertexExecutionsLogFetcher.VertexLastFetchedState.class)
        }
)
public abstract class LogFetchState {

}
