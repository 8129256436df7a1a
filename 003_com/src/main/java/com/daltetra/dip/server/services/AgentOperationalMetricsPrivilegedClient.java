/*
 * Forwards agent operational metrics events to the local backend through its privileged intercom
 * API, with each event serialized to JSON as the single "event" form field. Any failure is logged
 * as a warning and swallowed, so publish never throws; close releases the underlying client.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsEvent;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

public class AgentOperationalMetricsPrivilegedClient implements AutoCloseable {
    private final LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();

    public void publish(AgentOperationalMetricsEvent event) {
        try {
            apiClient.postFormToStringV("/dip/api/pintercom/agent-operational-metrics/publish",
                    "event", JSON.json(event));
        } catch (Exception e) {
            logger.warn("Failed to publish agent operational metrics event", e);
        }
    }

    @Override
    public void close() throws Exception {
        apiClient.close();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.agentOperationalMetrics.client");
}
