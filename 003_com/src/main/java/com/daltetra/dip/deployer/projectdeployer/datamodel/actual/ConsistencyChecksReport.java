/*
 * Result of consistency checks for one infrastructure. It records which automation nodes were
 * checked for connections and the error messages from those checks. For each connection it keeps
 * the URL each node reported, plus messages about discrepancies.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConsistencyChecksReport {
    public String infrastructureId;
    public List<String> checkedAutomationNodeIdsForConnection = new ArrayList<>();
    public List<String> connectionChecksErrorMessages = new ArrayList<>();
    /**
     * LinkedHashMap keeps connections in the order they were first put.
     */
    public Map<String, ConnectionDiscrepancies> connectionsChecks = new LinkedHashMap<>();

    public static class ConnectionDiscrepancies {
        public List<ConnectionUrlOnNode> connectionUrls = new ArrayList<>();
        public List<String> messages = new ArrayList<>();
    }

    public static class ConnectionUrlOnNode {
        public String automationNodeId;
        public String url;

        public ConnectionUrlOnNode(String automationNodeId, String url) {
            this.automationNodeId = automationNodeId;
            this.url = url;
        }
    }

    public ConsistencyChecksReport(String infrastructureId) {
        this.infrastructureId = infrastructureId;
    }
}
