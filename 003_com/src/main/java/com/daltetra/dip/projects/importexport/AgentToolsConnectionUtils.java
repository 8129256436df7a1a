/*
 * Delegates connection and LLM-id listing and remapping for an agent tool to the AgentToolMeta
 * found for its type in AgentToolsRegistry. When no meta is found, listing returns a new empty set
 * and remapping returns false without touching the tool.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AgentToolsConnectionUtils {
    private AgentToolsConnectionUtils() {
    }

    public static Set<String> listConnectionNames(AgentTool agentTool) {
        AgentToolMeta atm = AgentToolsRegistry.findMeta(agentTool.type);
        if (atm == null) {
            return new HashSet<>();
        }
        return atm.listConnectionNames(agentTool);
    }

    public static Set<String> listLLMIds(AgentTool agentTool) {
        AgentToolMeta meta = AgentToolsRegistry.findMeta(agentTool.type);
        return meta == null ? new HashSet<>() : meta.listLLMIds(agentTool);
    }

    /**
     * Returns whatever the type's meta reports from its own remapping; false is also returned when
     * the type has no registered meta.
     */
    public static boolean remapConnections(AgentTool agentTool, Map<String, String> replacements) {
        AgentToolMeta atm = AgentToolsRegistry.findMeta(agentTool.type);
        if (atm == null) {
            return false;
        }
        return atm.remapConnections(agentTool, replacements);
    }
}
