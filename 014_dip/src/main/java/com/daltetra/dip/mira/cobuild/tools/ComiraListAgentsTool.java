/*
 * Serves a tool that pages through the Agent Management agents the current user can read,
 * optionally narrowed by an infrastructure name and an inventory filter. execute checks the
 * conversation, the Agent Management mode and the paging bounds. It then copies the filter, folds
 * the infrastructure name into its platformName list, and calls the search service once with the
 * caller's auth context. The matches are sliced by offset and limit, each agent on the page gets
 * its runtime monitoring status, and the result carries the page, the total match count, the
 * offset, a hasMore flag and the search facets.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.AgentMonitoringStatus;
import com.daltetra.dip.mira.MiraAgentRuntimeStatusService;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfraType;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.server.api.mira.PublicMiraAgentSearchService;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraListAgentsTool extends CobuildTool<ComiraListAgentsTool.Request, ComiraListAgentsTool.Result> {

    public static final String TOOL_NAME = "am_list_agents";

    public record Request(
            @JsonSchemaDoc("Optional exact infrastructure name to filter by. Omit to list all readable agents.") @Nullable String infrastructureName,
            @JsonSchemaDoc("Optional inventory filters: textFilter, agentId, scopeId, platformType, platformName, discoveryStatus, riskSignOff, tags, state, favorites, ownership, and dynamicFields. Lists match any selected value; different filters intersect. dynamicFields maps field names to exact stored string values, including numbers and booleans. Use returned dynamicFields.<name> facets to discover values.") PublicMiraAgentSearchService.@Nullable AgentFilter filter,
            @JsonSchemaDoc("Zero-based offset, defaults to 0.") @Min(0) @Nullable Integer offset,
            @JsonSchemaDoc("Maximum results, defaults to 100, at most 500.") @Min(1) @Max(500) @Nullable Integer limit
    ) {
        /**
         * This constructor is for callers with no filter. It delegates to the canonical
         * constructor, so the same trimming and defaults apply.
         */
        public Request(String infrastructureName, Integer offset, Integer limit) {
            this(infrastructureName, null, offset, limit);
        }
        /**
         * A blank or whitespace-only infrastructureName becomes null, which means no
         * infrastructure filter, and a null offset or limit becomes 0 or 100. For example,
         * Request("  ", null, null, null) gives a null name, offset 0 and limit 100. A supplied
         * value outside the bounds is kept here and rejected later in execute.
         */
        public Request {
            infrastructureName = StringUtils.trimToNull(infrastructureName);
            offset = offset == null ? 0 : offset;
            limit = limit == null ? 100 : limit;
        }
        /**
         * After construction these accessors never return null, so the unboxing comparisons in
         * execute cannot throw.
         */
        @Min(0) public @Nullable Integer offset() { return offset; }
        @Min(1) @Max(500) public @Nullable Integer limit() { return limit; }
    }

    /**
     * monitoringStatus comes from the runtime status service, not from the search result that
     * supplies the other fields.
     */
    public record Agent(String id, String displayName, String infrastructureName, String infrastructureDisplayName,
                        MiraInfraType type, KnownAgent.State state, AgentMonitoringStatus monitoringStatus,
                        String description, List<String> tags, JsonObject dynamicFields) {
        /**
         * type must name a MiraInfraType constant, otherwise valueOf throws. A null state stays
         * null, but a non-null state must name a KnownAgent.State constant. Null tags become an
         * empty list, and present tags are copied into an unmodifiable list.
         */
        static Agent fromStatus(MiraAgentsService.AgentStatus status, AgentMonitoringStatus monitoringStatus) {
            return new Agent(status.id, status.displayName, status.infraId, status.infraDisplayName,
                    MiraInfraType.valueOf(status.type), status.state == null ? null : KnownAgent.State.valueOf(status.state),
                    monitoringStatus, status.description, status.tags == null ? List.of() : List.copyOf(status.tags), status.dynamicFields);
        }
    }

    /**
     * totalAccessible counts every agent the search matched, not just the page. facets are passed
     * through from the search result.
     */
    public record Result(List<Agent> agents, int totalAccessible, int offset, boolean hasMore,
                         Map<String, Map<String, Long>> facets) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        public String toolName() { return TOOL_NAME; }
        public String description() { return "List Agent Management agents readable by the current user, with inventory and exact-value dynamic metadata filters. Returns disjunctive facet counts (each facet ignores its own selection), a page and the total accessible count matching the filter. Monitoring status is not an uptime percentage."; }
        public Class<Request> requestClass() { return Request.class; }
        public boolean isProjectScopedTool() { return false; }
        public boolean isMiraOnly() { return true; }
        public CobuildTool<Request, Result> buildHandler() { return new ComiraListAgentsTool(); }
    };

    @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired private PublicMiraAgentSearchService searchService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, Request request) {
        return createDescriptionLifecycle(
                translate(ctx, "COBUILD.ACTIVITY.LIST_MIRA_AGENTS.STARTED", "**Listing** Agent Management agents"),
                result -> translate(ctx, "COBUILD.ACTIVITY.LIST_MIRA_AGENTS.COMPLETED",
                        "**Listed** Agent Management agents (returned: %d, accessible: %d)"
                        .formatted(result.agents().size(), result.totalAccessible()),
                        "returned", result.agents().size(), "accessible", result.totalAccessible()
                )
        );
    }

    @Override
    public Result execute(ToolExecutionContext ctx, Request request) throws Exception {
        // Calls made outside a Mira project conversation are rejected before any other work is
        // done.
        if (!CobuildConversationScope.isMiraProjectKey(ctx.conversationScopeKey())) {
            throw new CobuildToolValidationException("Agent Management tools require a Agent Management conversation.");
        }
        AgentManagementUtils.failIfNotAgentManagement();
        // The bean-validation bounds are checked again at runtime, so a request built directly in
        // code with limit 0 or 501, or a negative offset, still fails here.
        if (request.offset() < 0 || request.limit() < 1 || request.limit() > 500) {
            throw new CobuildToolValidationException("offset must be nonnegative and limit must be between 1 and 500.");
        }
        // The filter's platformName may be overwritten below, so the code works on a copy made
        // with JSON.deepCopy. An empty AgentFilter stands in when no filter is given.
        final var filter = request.filter() == null ? new PublicMiraAgentSearchService.AgentFilter()
                : JSON.deepCopy(request.filter());
        // An infrastructure name must agree with any platformName selection. With platformName [a,
        // b] and infrastructureName b, the filter narrows to [b]. With [a] and b, the call is
        // rejected. A null or empty list is simply replaced by the single name.
        if (request.infrastructureName() != null) {
            if (filter.platformName != null && !filter.platformName.isEmpty()
                    && !filter.platformName.contains(request.infrastructureName())) {
                throw new CobuildToolValidationException("infrastructureName must match the selected platformName filter.");
            }
            filter.platformName = java.util.List.of(request.infrastructureName());
        }
        // The search call receives no offset or limit, so paging is applied afterwards to the list
        // it returns.
        final var matches = searchService.search(ctx.authCtx(), filter);
        final var page = matches.agents().stream()
                .skip(request.offset()).limit(request.limit())
                .map(status -> {
                    // Runtime status is looked up only for agents on the page. An agent with no
                    // stored status is reported as NO_STATUS.
                    var runtimeStatus = runtimeStatusService.getOrNull(status.infraId, status.id);
                    return Agent.fromStatus(status, runtimeStatus == null ? AgentMonitoringStatus.NO_STATUS : runtimeStatus.monitoringStatus.details.globalStatus);
                }).toList();
        // The sum is computed in long so that offset plus page size cannot overflow an int. For
        // example, offset 100 with a page of 50 out of 180 matches gives 150 < 180, so hasMore is
        // true. An offset past the end gives an empty page and hasMore false.
        return new Result(page, matches.agents().size(), request.offset(),
                (long) request.offset() + page.size() < matches.agents().size(), matches.facets());
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, Result result) {
        // Listing agents records no tracking event.
        return CobuildWt1Event.NO_EVENT;
    }
}
