/*
 * Implements a paged tool that lists open alert occurrences for a global, scope, platform or agent
 * population. execute checks the conversation and product mode and echoes the requested target. It
 * builds an estate-alerts search fixed to the OPEN state and sorted by opening time, passes the
 * caller's cursor through, and maps each returned row into a flat Occurrence. The Result repeats
 * the target, carries the page's counts and next cursor, and derives hasMore from that cursor.
 * Lifecycle messages frame the call in the activity feed, and no analytics event is sent.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.alerting.AlertOccurrenceState;
import com.daltetra.dip.mira.alerting.AlertSeverity;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.dip.mira.alerting.MiraEstateAlertsService;
import com.daltetra.dip.mira.alerting.ResolvedAlertLoc;
import com.daltetra.dip.mira.cobuild.ComiraAlertConfigurationsService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraListOpenAlertOccurrencesTool extends CobuildTool<ComiraListOpenAlertOccurrencesTool.Request, ComiraListOpenAlertOccurrencesTool.Result> {

    public static final String TOOL_NAME = "am_list_open_alert_occurrences";

    public record Request(
            @JsonSchemaDoc("Agent population: GLOBAL, SCOPE, PLATFORM or AGENT. Includes occurrences from all configuration origins affecting that population.")
            @NotNull ComiraAlertConfigurationsService.Level level,
            @JsonSchemaDoc("Required only for SCOPE: exact scope ID.")
            @Nullable String scopeId,
            @JsonSchemaDoc("Required for PLATFORM and AGENT: exact platform name.")
            @Nullable String platformName,
            @JsonSchemaDoc("Required only for AGENT: exact agent ID.")
            @Nullable String agentId,
            @JsonSchemaDoc("Opaque nextCursor from the previous page; omit for the first page. Keep target identifiers unchanged when paging.")
            MiraEstateAlertsService.@Nullable Cursor cursor
    ) {}

    /**
     * One response row: the id, location, severity, observation status, unknown reason and
     * timestamps are copied from the occurrence, while agentName, metricLabel and canWrite come
     * from the enclosing search row. The two nullable timestamps pass through exactly as the
     * service returns them.
     */
    public record Occurrence(
            String alertId,
            ResolvedAlertLoc loc,
            String agentName,
            String metricLabel,
            boolean canWrite,
            AlertSeverity severity,
            LatestAlertEvaluation.ObservationStatus observedStatus,
            LatestAlertEvaluation.@Nullable UnknownReason unknownReason,
            long openedAt,
            @Nullable Long recoveredAt,
            @Nullable Long acknowledgedAt
    ) {}

    /**
     * The three counts are taken from the page object rather than computed from alerts, so they
     * describe the whole listing as the service reports it, not just the rows in this page.
     */
    public record Result(
            ComiraAlertConfigurationsService.Level level,
            @Nullable String scopeId,
            @Nullable String platformName,
            @Nullable String agentId,
            List<Occurrence> alerts,
            long openCount,
            long acknowledgedCount,
            long needsAttentionCount,
            MiraEstateAlertsService.@Nullable Cursor nextCursor,
            boolean hasMore
    ) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List readable open Agent Management alert occurrences for a global, scope, platform or agent population, including "
                + "acknowledged open alerts and AI alerts. Returns up to 100 rows, counts and a nextCursor; page "
                + "through all results before claiming completeness. Origins in loc identify where the rule is defined. "
                + "An open occurrence may have recovered but still await acknowledgement or closure. Unknown observations "
                + "are not healthy. Timestamps are epoch milliseconds.";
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
            return new ComiraListOpenAlertOccurrencesTool();
        }
    };

    @Autowired private MiraEstateAlertsService estateAlertsService;

    /**
     * Start and completion messages are translated by key with English fallbacks. The completion
     * message does not use the result.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.LIST_MIRA_OPEN_ALERT_OCCURRENCES.STARTED", "**Reading** open Agent Management alerts"),
                result -> translate(context, "COBUILD.ACTIVITY.LIST_MIRA_OPEN_ALERT_OCCURRENCES.COMPLETED", "**Read** open Agent Management alerts")
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // Target only groups the request's identifiers. Level is not passed to the list call and
        // serves only to echo the population back in the result.
        var target = new ComiraAlertConfigurationsService.Target(
                request.level(), request.scopeId(), request.platformName(), request.agentId());
        var search = new MiraEstateAlertsService.Request();
        // State and sort are fixed so that every page of one listing runs the same query; only the
        // cursor changes between calls.
        search.state = AlertOccurrenceState.OPEN;
        search.sortBy = MiraEstateAlertsService.Sort.OPENED;
        search.cursor = request.cursor();
        // The argument order here is platform, agent, scope, unlike the Target constructor's
        // scope, platform, agent. Swapping them would filter on the wrong field without any error.
        var page = estateAlertsService.list(
                context.authCtx(),
                search,
                target.platformName(), target.agentId(), target.scopeId());
        // Each row is flattened into an Occurrence, and toList keeps the order in which the
        // service returned the rows.
        var alerts = page.rows.stream()
                .map(row -> new Occurrence(
                        row.occurrence.id, row.occurrence.loc, row.agentName, row.metricLabel, row.canWrite,
                        row.occurrence.severity, row.occurrence.observedStatus, row.occurrence.unknownReason,
                        row.occurrence.openedAt, row.occurrence.recoveredAt, row.occurrence.acknowledgedAt))
                .toList();
        // hasMore is true exactly when the service returned a nextCursor. For example, a final
        // page whose nextCursor is null yields hasMore false.
        return new Result(target.level(), target.scopeId(), target.platformName(), target.agentId(), alerts,
                page.openCount, page.acknowledgedCount, page.needsAttentionCount,
                page.nextCursor, page.nextCursor != null);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
