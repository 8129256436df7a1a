package com.daltetra.fm.server.agentapi;

import com.daltetra.common.server.SerializedError;
import com.daltetra.fm.server.instances.InstanceAgentActionsQueueService;
import com.google.gson.JsonObject;

/**
 * The API of the instances' agents: only the result of a command, as an agent reports it, is in
 * this build.
 */
public class AgentAPIController {
    public static class CommandResult {
        public InstanceAgentActionsQueueService.CommandState outcome;
        public JsonObject result;
        public SerializedError error;
    }
}
