/*
 * Collects the results of connection consistency checks for one infrastructure. The checks cover
 * the listed automation nodes; errors are recorded either globally or per connection with the URL
 * seen on each node.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConsistencyChecksReport {
    public ConsistencyChecksReport(String infrastructureId) {
        this.infrastructureId = infrastructureId;
    }

    public String infrastructureId;

    public List<String> checkedAutomationNodeIdsForConnection = new ArrayList<>();

    public List<String> connectionChecksErrorMessages = new ArrayList<>();

    /**
     * LinkedHashMap keeps connections in the order they were first added, so reports list them
     * consistently.
     */
    public Map<String, ConnectionDiscrepancies> connectionsChecks = new LinkedHashMap<>();

    /**
     * Pairs an automation node ID with the URL a connection resolves to on that node.
     */
    public static class ConnectionUrlOnNode {
        public ConnectionUrlOnNode(String automationNodeId, String url) {
            this.automationNodeId = automationNodeId;
            this.url = url;
        }

        public String automationNodeId;
        public String url;
    }

    public static class ConnectionDiscrepancies {
        public List<ConnectionUrlOnNode> connectionUrls = new ArrayList<>();
        public List<String> messages = new ArrayList<>();
    }
}
