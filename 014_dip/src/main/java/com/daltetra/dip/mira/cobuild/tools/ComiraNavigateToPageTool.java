/*
 * Implements a tool that turns a requested Agent Management destination into a client-side route
 * name plus a JSON parameter object for the user's browser, without modifying any data. execute
 * checks the conversation scope and product mode and rejects field combinations that do not fit
 * the page type. A switch over PageType then picks the route and fills in its parameters, using
 * requireIdentifier for the IDs a route needs. The lifecycle messages name the page type in lower
 * case.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotNull;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ComiraNavigateToPageTool extends CobuildTool<ComiraNavigateToPageTool.Request, ComiraNavigateToPageTool.Result> {

    public static final String TOOL_NAME = "am_navigate_to_page";

    /**
     * Each constant maps to one route in execute's switch expression. That switch has no default
     * branch, so adding a constant without a matching case fails to compile.
     */
    public enum PageType {
        HOME,
        COST,
        AGENTS,
        AGENT,
        SCOPES,
        SCOPE,
        INFRAS,
        INFRA
    }

    /**
     * Sent to the client as the lower-cased name with underscores replaced by hyphens, so renaming
     * a constant changes the tab value the browser receives.
     */
    public enum AgentTab {
        OVERVIEW,
        AGENT_STRUCTURE,
        ALERTING,
        OPERATIONAL,
        COST,
        USAGE,
        BUSINESS,
        BEHAVIOR,
        ACTIVITY,
        TOOLS_CATALOG,
        TOOLS_METRICS,
        RISK_SUMMARY,
        RISK_ASSESSMENT,
        TESTING_TESTS,
        TESTING_SETUP,
        SETTINGS_AI_ALERTS,
        SETTINGS_AI_FACTS,
        SETTINGS_PERMISSIONS,
        SETTINGS_DATA_COLLECTION,
        SETTINGS_UPTIME_TESTS,
        SETTINGS_AGENT_EVALUATION_MONITORING,
        SETTINGS_TOPIC_MODELING,
        SETTINGS_BUSINESS_KPIS
    }

    /**
     * Sent as the lower-cased name, and only when an AGENT page opens the ACTIVITY tab.
     */
    public enum ActivitySection {
        OPERATIONS,
        LOGS,
        HISTORY
    }

    public record Request(
            @NotNull
            @JsonSchemaDoc("Destination in Agent Management. AGENTS opens the inventory; INFRAS and SCOPES open their lists. AGENT, INFRA and SCOPE open a specific object. COST opens portfolio costs, optionally filtered by scopeId.")
            PageType pageType,

            @Nullable
            @JsonSchemaDoc("Exact infrastructure name, required for AGENT and INFRA. Discover with am_list_infras or am_list_agents.")
            String infrastructureName,

            @Nullable
            @JsonSchemaDoc("Exact agent ID, required for AGENT. Discover with am_list_agents.")
            String agentId,

            @Nullable
            @JsonSchemaDoc("Scope ID, required for SCOPE; optional scope filter for COST. Omit for estate-wide costs.")
            String scopeId,

            @Nullable
            @JsonSchemaDoc("Only for AGENT. Defaults to OVERVIEW. Availability depends on the agent's capabilities and the user's permissions.")
            AgentTab agentTab,

            @Nullable
            @JsonSchemaDoc("Only for AGENT with agentTab ACTIVITY. Defaults to OPERATIONS.")
            ActivitySection activitySection
    ) {}

    /**
     * navigateStateName is the route key chosen in execute, and navigateStateParams holds only the
     * parameters that route uses.
     */
    public record Result(
            String navigateStateName,
            JsonObject navigateStateParams
    ) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Navigate the user's browser to a Agent Management page: home, portfolio costs, agent inventory, a specific agent and tab, "
                + "scopes, or infrastructures. Only call when the user requests navigation. This does not modify data or grant access to the destination.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public boolean isMiraOnly() {
            return true;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new ComiraNavigateToPageTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The label is the enum name lower-cased under the root locale; for example, INFRAS
        // becomes Agent Management infras. The same text is passed as the page argument for
        // translation.
        var page = "Agent Management " + request.pageType().name().toLowerCase(Locale.ROOT);
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.NAVIGATE_TO_PAGE.STARTED", "**Navigating** to %s".formatted(page), "page", page),
                result -> translate(context, "COBUILD.ACTIVITY.NAVIGATE_TO_PAGE.COMPLETED", "**Navigated** to %s".formatted(page), "page", page)
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // This check runs before any request validation, so a call outside a Mira project
        // conversation fails whatever fields it carries.
        if (!CobuildConversationScope.isMiraProjectKey(context.conversationScopeKey())) {
            throw new CobuildToolValidationException("Agent Management tools require a Agent Management conversation.");
        }
        AgentManagementUtils.failIfNotAgentManagement();
        if (request.pageType() == null) {
            throw new CobuildToolValidationException("pageType is required.");
        }
        // Cross-field rules: agentTab is accepted only with AGENT, and activitySection only with
        // AGENT plus an explicit ACTIVITY tab. A null agentTab, which would default to OVERVIEW,
        // still causes activitySection to be rejected.
        if (request.agentTab() != null && request.pageType() != PageType.AGENT) {
            throw new CobuildToolValidationException("agentTab is only supported for AGENT.");
        }
        if (request.activitySection() != null
                && (request.pageType() != PageType.AGENT || request.agentTab() != AgentTab.ACTIVITY)) {
            throw new CobuildToolValidationException("activitySection requires AGENT with agentTab ACTIVITY.");
        }

        var params = new JsonObject();
        var state = switch (request.pageType()) {
            case HOME -> "mira.home";
            case COST -> {
                // For COST the scope is optional. A null or blank scopeId adds no parameter,
                // giving estate-wide costs; otherwise the trimmed value is sent.
                if (StringUtils.isNotBlank(request.scopeId())) {
                    params.addProperty("scopeId", request.scopeId().trim());
                }
                yield "mira.cost";
            }
            case AGENTS -> "mira.inventory";
            case SCOPES -> "mira.scopes";
            case INFRAS -> "mira.infras";
            case SCOPE -> {
                params.addProperty("detailScopeId", requireIdentifier(request.scopeId(), "scopeId"));
                yield "mira.scope";
            }
            case INFRA -> {
                params.addProperty("infraName", requireIdentifier(request.infrastructureName(), "infrastructureName"));
                yield "mira.infra.agents";
            }
            case AGENT -> {
                params.addProperty("infraName", requireIdentifier(request.infrastructureName(), "infrastructureName"));
                params.addProperty("agentId", requireIdentifier(request.agentId(), "agentId"));
                // The tab defaults to OVERVIEW. For example, SETTINGS_AI_ALERTS is sent as
                // settings-ai-alerts and TOOLS_CATALOG as tools-catalog.
                var tab = request.agentTab() == null ? AgentTab.OVERVIEW : request.agentTab();
                params.addProperty("tab", tab.name().toLowerCase(Locale.ROOT).replace('_', '-'));
                // The section key is added only for the ACTIVITY tab and defaults to OPERATIONS,
                // which is sent as operations. Other tabs carry no section key.
                if (tab == AgentTab.ACTIVITY) {
                    var section = request.activitySection() == null ? ActivitySection.OPERATIONS : request.activitySection();
                    params.addProperty("section", section.name().toLowerCase(Locale.ROOT));
                }
                yield "mira.agent";
            }
        };
        return new Result(state, params);
    }

    /**
     * Rejects null, empty or whitespace-only values with a message naming the field, and otherwise
     * returns the value trimmed, so " a1 " becomes a1.
     */
    private static String requireIdentifier(String value, String name) throws CobuildToolValidationException {
        if (StringUtils.isBlank(value)) {
            throw new CobuildToolValidationException(name + " is required for this pageType.");
        }
        return value.trim();
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
