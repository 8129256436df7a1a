/*
 * Answers the list_agent_tools request by returning the id, name, type and description of each
 * agent tool that the caller can read in the current project. META advertises the tool. It
 * requires READ_CONF and a profile that may read project content, and it builds a new handler on
 * each request. execute opens a read transaction, checks the caller's project permission, fetches
 * the accessible AGENT_TOOL objects and flattens each one into an AgentToolItem. A run shows a
 * transient start message and emits no Wt1 event.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cobuild tool that lists agent tools available in the current project.
 */
public class CobuildListAgentToolsTool extends CobuildTool<NoInput, CobuildListAgentToolsTool.Result> {

    public static final String TOOL_NAME = "list_agent_tools";

    public record AgentToolItem(
            String id,
            String name,
            String type,
            String description
    ) {}

    public record Result(List<AgentToolItem> tools) {}

    /**
     * Static descriptor of the tool: its name, request type, privilege and licence checks, and a
     * factory for the handler.
     */
    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Lists agent tools available in the current project.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // A user whose licensed profile lacks mayReadProjectContent fails this predicate,
            // whatever project privileges they hold.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            // Returns a new instance each time, so the @Autowired fields below must be injected
            // before execute is called.
            return new CobuildListAgentToolsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private AccessibleObjectsService accessibleObjectsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        // The activity only has a start message, built from the translation key, a default English
        // text and the project key passed as the "project" parameter.
        return createTransientLifecycle(translate(context,
                "COBUILD.ACTIVITY.LIST_AGENT_TOOLS.STARTED",
                "**Listing** available agent tools in project " + context.projectKey(),
                "project", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // This read-only listing emits no Wt1 event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        // The read transaction covers both the permission check and the lookup, and it is closed
        // even if either one throws.
        try (Transaction ignored = transactionService.beginRead()) {
            // This checks READ_DASHBOARDS, in addition to the READ_CONF declared in META. A caller
            // without it gets whatever checkPerm raises and no list.
            projectsService.checkPerm(context.authCtx(), context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            // Only AGENT_TOOL objects with READ access for this caller are requested, and the cast
            // to AgentTool below relies on that. A project with no such tools yields an empty
            // list.
            var tools = accessibleObjectsService.listAccessibleObjectsUnsafe(
                            context.authCtx(),
                            context.projectKey(),
                            ITaggingService.TaggableType.AGENT_TOOL,
                            SerializedProject.ReaderAuthorization.Mode.READ)
                    .stream()
                    .map(ao -> (AgentTool) ao.object)
                    .map(tool -> new AgentToolItem(tool.id, tool.name, tool.type, tool.description))
                    .toList();
            return new Result(tools);
        }
    }
}
