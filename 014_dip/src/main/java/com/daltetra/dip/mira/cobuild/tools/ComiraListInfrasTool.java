/*
 * Serves a tool that pages through the Agent Management infrastructures the current user can read,
 * returning only each one's name, display name and type. execute checks the conversation, the
 * Agent Management mode and the paging bounds. Inside a read transaction it lists the
 * infrastructures, lets the permissions service turn them into summaries for the caller, sorts
 * those by name and cuts out the requested page. The result holds the page, the number of readable
 * summaries, the offset and whether more remain.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraInfraSummary;
import com.daltetra.dip.mira.MiraInfraType;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraListInfrasTool extends CobuildTool<ComiraListInfrasTool.Request, ComiraListInfrasTool.Result> {

    public static final String TOOL_NAME = "am_list_infras";

    /**
     * Either value may be omitted, and the compact constructor fills in 0 and 100. Out-of-range
     * values are rejected in execute.
     */
    public record Request(
            @JsonSchemaDoc("Zero-based offset, defaults to 0.") @Min(0) @Nullable Integer offset,
            @JsonSchemaDoc("Maximum results, defaults to 100, at most 500.") @Min(1) @Max(500) @Nullable Integer limit
    ) {
        public Request {
            offset = offset == null ? 0 : offset;
            limit = limit == null ? 100 : limit;
        }
        /**
         * After construction these accessors never return null, so execute can unbox them
         * directly.
         */
        @Min(0) public @Nullable Integer offset() { return offset; }
        @Min(1) @Max(500) public @Nullable Integer limit() { return limit; }
    }

    /**
     * Only three summary fields are copied, so nothing else in the summary reaches the tool
     * response.
     */
    public record Infra(String name, String displayName, MiraInfraType type) {
        static Infra fromSummary(MiraInfraSummary summary) {
            return new Infra(summary.name, summary.displayName, summary.type);
        }
    }

    /**
     * totalAccessible is the number of summaries left after the permission step, and it does not
     * depend on offset or limit.
     */
    public record Result(List<Infra> infrastructures, int totalAccessible, int offset, boolean hasMore) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        public String toolName() { return TOOL_NAME; }
        public String description() { return "List Agent Management infrastructures readable by the current user. Returns a page of identifiers, display names and types, plus the total accessible count. Never returns connection settings."; }
        public Class<Request> requestClass() { return Request.class; }
        public boolean isProjectScopedTool() { return false; }
        public boolean isMiraOnly() { return true; }
        public CobuildTool<Request, Result> buildHandler() { return new ComiraListInfrasTool(); }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, Request request) {
        return createDescriptionLifecycle(
                translate(ctx, "COBUILD.ACTIVITY.LIST_MIRA_INFRASTRUCTURES.STARTED", "**Listing** Agent Management platforms"),
                result -> translate(ctx, "COBUILD.ACTIVITY.LIST_MIRA_INFRASTRUCTURES.COMPLETED",
                        "**Listed** Agent Management platforms (returned: %d, accessible: %d)"
                        .formatted(result.infrastructures().size(), result.totalAccessible()),
                        "returned", result.infrastructures().size(), "accessible", result.totalAccessible()
                )
        );
    }

    @Override
    public Result execute(ToolExecutionContext ctx, Request request) throws Exception {
        // Calls made outside a Mira project conversation are rejected before any other check runs.
        if (!CobuildConversationScope.isMiraProjectKey(ctx.conversationScopeKey())) {
            throw new CobuildToolValidationException("Agent Management tools require a Agent Management conversation.");
        }
        AgentManagementUtils.failIfNotAgentManagement();
        // The bean-validation bounds are repeated at runtime, so a directly built request with
        // offset -1 or limit 501 is still rejected.
        if (request.offset() < 0 || request.limit() < 1 || request.limit() > 500) {
            throw new CobuildToolValidationException("The offset must be at least 0 and the limit between 1 and 500.");
        }
        try (Transaction ignored = transactionService.beginRead()) {
            // The infrastructure list reaches the response only through toInfraSummaries, which
            // receives the caller's auth context. The size of this list becomes totalAccessible.
            final List<MiraInfraSummary> summaries = permissionsService.toInfraSummaries(ctx.authCtx(), infrasDAO.listUnsafe());
            // Sorting by name gives the same order on every call, so successive offsets page
            // through one fixed sequence.
            final var page = summaries.stream()
                    .sorted(Comparator.comparing((MiraInfraSummary summary) -> summary.name))
                    .skip(request.offset()).limit(request.limit()).map(Infra::fromSummary).toList();
            // With 250 readable infrastructures and limit 100, offset 0 returns 100 entries and
            // 100 < 250 gives hasMore true. Offset 200 returns 50 entries, and 250 < 250 gives
            // false. The long cast keeps offset plus page size from overflowing.
            return new Result(page, summaries.size(), request.offset(),
                    (long) request.offset() + page.size() < summaries.size());
        }
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, Result result) {
        // Listing infrastructures records no tracking event.
        return CobuildWt1Event.NO_EVENT;
    }
}
