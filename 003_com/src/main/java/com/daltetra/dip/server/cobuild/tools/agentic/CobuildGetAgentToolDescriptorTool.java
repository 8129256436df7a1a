/*
 * Returns the computed descriptor of an agent tool. execute resolves the requested id against the
 * current project, then checks read access and loads the tool inside a short read transaction.
 * After that transaction closes, it creates an expiring API ticket for the caller and passes the
 * ticket's secret to the tool type's meta, which computes the descriptor. The lifecycle shows only
 * a start message, and the usage event carries a hash of the requested id.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetAgentToolDescriptorTool extends CobuildTool<CobuildGetAgentToolDescriptorTool.Request, CobuildGetAgentToolDescriptorTool.Result> {

    public static final String TOOL_NAME = "get_agent_tool_descriptor";

    /**
     * The id is resolved by AnyLoc.resolveSmart against the current project key, so the tool found
     * can live in another project.
     */
    public record Request(
            @JsonSchemaDoc("Agent tool id in DSS.")
            @NotBlank String agentToolId) {}

    public record Result(
            AgentToolMeta.ToolDescriptor descriptor) {}

    /**
     * This is a read-only tool. It needs READ_CONF on the project and a profile that may read
     * project content, and it declares no category.
     */
    public static CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return the computed descriptor of an agent tool, including its effective name, description, input schema, and subtools when applicable.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetAgentToolDescriptorTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private AgentToolsCRUDService agentToolsCRUDService;
    @Autowired
    private APITicketService apiTicketService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // A transient lifecycle has only a start message; nothing is built from the result.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_AGENT_TOOL_DESCRIPTOR.STARTED",
                        "**Reading** agent tool %s descriptor".formatted(request.agentToolId()),
                        "agentTool", request.agentToolId()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject wt1Params = new JsonObject();
        // Hashes the id as sent in the request, not the resolved location, and sends it under
        // objecth.
        wt1Params.addProperty("objecth", CobuildToolUtils.dkuHashCode(request.agentToolId()));
        return new CobuildWt1Event("cobuild-agent-tool-read", wt1Params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        AnyLoc agentToolId = AnyLoc.resolveSmart(context.projectKey(), request.agentToolId());
        AgentTool agentTool;
        // The read transaction covers only the access check and the load. The descriptor is
        // computed after it closes.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.failIfNoAgentToolReadUseAccess(context.authCtx(), agentToolId, context.projectKey());
            agentTool = agentToolsCRUDService.getMandatoryUnsafe(agentToolId.getProjectKey(), agentToolId.getId());
        }

        // The ticket is created for the caller's auth context. Try-with-resources closes it once
        // the descriptor is computed or an exception escapes.
        try (APITicketService.ExpirableTicket ticketContext = apiTicketService.createExpiringTicket(
                context.authCtx(), "AgentToolDescriptor temporary ticket", null)) {
            JsonObject requestContext = new JsonObject();
            // The ticket's secret reaches the descriptor computation under the dkuCallerTicket key
            // of the request context.
            requestContext.addProperty("dkuCallerTicket", ticketContext.getSecret());
            // The descriptor is computed by the meta registered for the tool's type. It receives
            // the caller's auth, the current project key, the loaded tool and the request context.
            return new Result(AgentToolsRegistry.getMeta(agentTool.type).getResultingDescriptor(
                    context.authCtx(), context.projectKey(), agentTool, requestContext));
        }
    }
}
