/*
 * Returns the Agent Management dynamic metadata field definitions for agents, exposed as a
 * no-input conversation tool through META. execute first requires an Agent Management conversation
 * and deployment, then returns the definitions from MiraDynamicFieldsService wrapped in Result.
 * The lifecycle messages report the number of definitions returned.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.MiraDynamicFieldsService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class ComiraGetAgentMetadataFieldsTool extends CobuildTool<NoInput, ComiraGetAgentMetadataFieldsTool.Result> {
    public static final String TOOL_NAME = "am_get_agent_metadata_fields";

    /**
     * Wraps the definition list so the tool's output is one JSON object rather than a bare array.
     */
    public record Result(List<ParamDesc> agentFields) {}

    public static final CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() { return TOOL_NAME; }

        @Override
        public String description() {
            return "Return the current Agent Management dynamic metadata field definitions for agents. Use these definitions to map "
                    + "stored field names and choice values to their user-facing labels before reading or patching metadata.";
        }

        @Override
        public Class<NoInput> requestClass() { return NoInput.class; }

        @Override
        public boolean isProjectScopedTool() { return false; }

        @Override
        public boolean isMiraOnly() { return true; }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() { return new ComiraGetAgentMetadataFieldsTool(); }
    };

    @Autowired
    private MiraDynamicFieldsService dynamicFieldsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_MIRA_AGENT_METADATA_FIELDS.STARTED",
                        "**Reading** Agent Management agent metadata fields"),
                result -> translate(context, "COBUILD.ACTIVITY.GET_MIRA_AGENT_METADATA_FIELDS.COMPLETED",
                        "**Read** Agent Management agent metadata fields (%d fields)".formatted(result.agentFields().size()),
                        "agentFields", result.agentFields().size()));
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        // This calls this class's own private copy of the scope check, which has the same logic as
        // the one in ComiraGetAgentMetadataTool.
        ComiraGetAgentMetadataFieldsTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // No infrastructure or agent is looked up and no transaction is opened, so the result
        // depends only on the definitions service.
        return new Result(dynamicFieldsService.getAgentDynamicFieldDefinitions());
    }

    /**
     * A private duplicate of ComiraGetAgentMetadataTool.requireMiraConversation, so the two copies
     * must be changed together to keep the same rule.
     */
    private static void requireMiraConversation(ToolExecutionContext context) {
        if (!CobuildConversationScope.isMiraProjectKey(context.conversationScopeKey())) {
            throw new CobuildToolValidationException("Agent Management tools require a Agent Management conversation.");
        }
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
