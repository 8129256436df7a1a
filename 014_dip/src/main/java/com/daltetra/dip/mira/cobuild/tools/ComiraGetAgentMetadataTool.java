/*
 * Reads the editable metadata of one agent on an Agent Management platform, exposed as a
 * conversation tool through META. execute checks the conversation scope and deployment mode, then
 * opens a read transaction to load the platform and agent and require read permission. It copies
 * the agent's owner, names, tags and dynamic fields into a detached AgentMetadata and adds the
 * activity sources configured for the agent. AgentMetadata also has applyTo, which writes such a
 * copy back onto a KnownAgent. The package-level requireMiraConversation is also used by
 * ComiraEnableMonitoringTool.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class ComiraGetAgentMetadataTool extends CobuildTool<ComiraGetAgentMetadataTool.Request, ComiraGetAgentMetadataTool.Result> {
    public static final String TOOL_NAME = "am_get_agent_metadata";

    public record Request(@JsonSchemaDoc("Exact Agent Management infrastructure name.") @NotBlank String infrastructureName,
                          @JsonSchemaDoc("Exact agent ID within the infrastructure.") @NotBlank String agentId) {}

    /**
     * A mutable, detached copy of an agent's editable fields. Both conversion methods copy the
     * owner, tags and dynamic fields, so changes on one side never reach the other object through
     * shared references.
     */
    public static final class AgentMetadata {
        public UserOrGroupRef agentOwner;
        public String displayName;
        public String description;
        public List<String> tags = new ArrayList<>();
        public JsonObject dynamicFields = new JsonObject();

        public static AgentMetadata fromAgent(KnownAgent agent) {
            var metadata = new AgentMetadata();
            // Serialising the owner to JSON and parsing it back yields a separate UserOrGroupRef
            // instance, while a null owner stays null.
            metadata.agentOwner = agent.agentOwner == null ? null : JSON.parse(JSON.json(agent.agentOwner), UserOrGroupRef.class);
            metadata.displayName = agent.displayName;
            metadata.description = agent.description;
            // Null tags or dynamic fields on the agent become empty collections, so callers of the
            // metadata never see null for these two.
            metadata.tags = agent.tags == null ? new ArrayList<>() : new ArrayList<>(agent.tags);
            metadata.dynamicFields = agent.dynamicFields == null ? new JsonObject() : agent.dynamicFields.deepCopy();
            return metadata;
        }

        /**
         * Overwrites all five fields on the agent, so a null displayName or description here
         * clears the agent's value. Null tags or dynamic fields are written as empty collections.
         */
        public void applyTo(KnownAgent agent) {
            agent.agentOwner = agentOwner == null ? null : JSON.parse(JSON.json(agentOwner), UserOrGroupRef.class);
            agent.displayName = displayName;
            agent.description = description;
            agent.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
            agent.dynamicFields = dynamicFields == null ? new JsonObject() : dynamicFields.deepCopy();
        }
    }

    /**
     * configuredActivitySources comes from ComiraReadRecentActivityTool so callers can see which
     * recent-activity reads apply to this agent before asking for them.
     */
    public record Result(String infrastructureName, String agentId, AgentMetadata metadata,
                         List<ComiraReadRecentActivityTool.Source> configuredActivitySources) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() { return TOOL_NAME; }

        @Override
        public String description() {
            return "Return the editable metadata of one readable Agent Management agent: owner, display name, description, tags, and raw dynamic-field values, plus configuredActivitySources for recent activity reads. Check those sources before requesting interaction/conversation examples. Call am_get_agent_metadata_fields to interpret dynamic field names and values using their current labels and types.";
        }

        @Override
        public Class<Request> requestClass() { return Request.class; }

        @Override
        public boolean isProjectScopedTool() { return false; }

        @Override
        public boolean isMiraOnly() { return true; }

        @Override
        public CobuildTool<Request, Result> buildHandler() { return new ComiraGetAgentMetadataTool(); }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private MiraPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_MIRA_AGENT_METADATA.STARTED",
                        "**Reading** metadata for Agent Management agent %s/%s".formatted(request.infrastructureName(), request.agentId()),
                        "infrastructure", request.infrastructureName(), "agent", request.agentId()),
                result -> translate(context, "COBUILD.ACTIVITY.GET_MIRA_AGENT_METADATA.COMPLETED",
                        "**Read** metadata for Agent Management agent %s/%s".formatted(result.infrastructureName(), result.agentId()),
                        "infrastructure", result.infrastructureName(), "agent", result.agentId()));
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Scope and deployment checks run before any transaction is opened or any data is read.
        requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // The result is built while the transaction is still open, so both fromAgent and
        // configuredSources read the agent inside it.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(request.infrastructureName());
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(request.infrastructureName(), request.agentId());
            // Only read permission is required here, unlike the admin check that
            // ComiraEnableMonitoringTool applies to each agent.
            permissionsService.checkAgentRead(context.authCtx(), infra, agent);
            return new Result(request.infrastructureName(), request.agentId(), AgentMetadata.fromAgent(agent),
                    ComiraReadRecentActivityTool.configuredSources(agent));
        }
    }

    /**
     * Package-private so ComiraEnableMonitoringTool can reuse it. It rejects any call whose
     * conversation scope key is not an Agent Management project key.
     */
    static void requireMiraConversation(ToolExecutionContext context) {
        if (!CobuildConversationScope.isMiraProjectKey(context.conversationScopeKey())) {
            throw new CobuildToolValidationException("Agent Management tools require a Agent Management conversation.");
        }
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
