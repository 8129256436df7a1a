/*
 * Changes the acknowledged and closed flags of one alert occurrence and returns the flags as
 * stored afterwards. execute rejects a request that sets neither flag, then loads the occurrence
 * and checks write permission in a read transaction. It refuses to reopen a closed occurrence or
 * to change a closed occurrence's acknowledgement. Any acknowledgement change runs first and is
 * followed by a reload, so the closure step works on the updated state. The result is read from a
 * final reload rather than from the request.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.AlertOccurrenceWithObservationStatus;
import com.daltetra.dip.mira.alerting.AlertType;
import com.daltetra.dip.mira.alerting.MiraAlertsService;
import com.daltetra.dip.mira.alerting.ResolvedAlertLoc;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.controllers.MiraAlertsControllerSupport;
import com.daltetra.dip.server.services.TransactionService;

import jakarta.validation.constraints.NotBlank;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraSetAlertOccurrenceFlagsTool extends CobuildTool<ComiraSetAlertOccurrenceFlagsTool.Request, ComiraSetAlertOccurrenceFlagsTool.Result> {
    public static final String TOOL_NAME = "am_set_alert_occurrence_flags";

    /**
     * The flags are boxed Booleans so that null means "keep the current value". At least one of
     * them must be non-null.
     */
    public record Request(
        @NotBlank
        @JsonSchemaDoc("Exact alert occurrence ID from am_list_open_alert_occurrences; this is not a configuration ID.")
        String alertId,
        @Nullable
        @JsonSchemaDoc("Optional acknowledgement flag. Omit to preserve it. A closed occurrence's acknowledgement cannot be changed.")
        Boolean acknowledged,
        @Nullable
        @JsonSchemaDoc("Optional closure flag. True closes the occurrence. False is accepted only if it is already open; closed occurrences cannot be reopened. Omit to preserve it, subject to automatic closure after acknowledgement.")
        Boolean closed
    ) {
        @NotBlank
        public String alertId() {
            return alertId;
        }
    }

    /**
     * The flags and timestamps come from the stored occurrence. Timestamps are epoch milliseconds
     * and are null when the matching flag is false.
     */
    public record Result(
        String alertId,
        ResolvedAlertLoc loc,
        boolean acknowledged,
        boolean closed,
        @Nullable
        Long acknowledgedAt,
        @Nullable
        Long closedAt
    ) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Set an Agent Management alert occurrence's acknowledged and/or closed flags using the same lifecycle actions and agent write "
                +
                "permissions as the UI. Specify at least one flag; omit the other to preserve it. Closed occurrences stay closed: "
                +
                "closed=true cannot later be changed to false. Acknowledgement may automatically close a recovered occurrence, so inspect the "
                +
                "actual returned flags. Manual closure does not change the configuration or prove the underlying condition recovered.";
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
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("manage_mira_alerts");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new ComiraSetAlertOccurrenceFlagsTool();
        }
    };

    @Autowired
    private MiraAlertsService alertsService;
    @Autowired
    private MiraAlertsControllerSupport controllerSupport;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(
                context,
                "COBUILD.ACTIVITY.SET_MIRA_ALERT_OCCURRENCE_FLAGS.STARTED",
                "**Updating** Agent Management alert {{alert}}",
                "alert",
                request.alertId()
            ),
            result -> translate(
                context,
                "COBUILD.ACTIVITY.SET_MIRA_ALERT_OCCURRENCE_FLAGS.COMPLETED",
                "**Updated** Agent Management alert {{alert}}",
                "alert",
                result.alertId()
            )
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // A request with neither flag set would change nothing, so it is rejected before any
        // lookup.
        if (request.acknowledged() == null && request.closed() == null) {
            throw new CobuildToolValidationException("Specify acknowledged and/or closed");
        }
        AlertOccurrenceWithObservationStatus alert;
        try (var ignored = transactionService.beginRead()) {
            alert = alertsService.getAlertWithObservationStatus(request.alertId());
            controllerSupport.checkAlertWritePermission(context.authCtx(), alert);
        }
        // Closed state is derived only from whether closedAt is set.
        boolean alreadyClosed = alert.occurrence().closedAt() != null;
        // Boolean.FALSE.equals ignores a null closed value. closed=true on an occurrence that is
        // already closed passes this check and later does nothing, because the closure step
        // requires closedAt to be null.
        if (alreadyClosed && Boolean.FALSE.equals(request.closed())) {
            throw new CobuildToolValidationException("Closed alert occurrences cannot be reopened; closed=true cannot be changed to closed=false");
        }
        // This is true only when a value was given and it differs from the current state, which is
        // read from acknowledgedAt. For example, acknowledged=true on an already acknowledged
        // occurrence gives false, so no service call is made and the request is accepted even if
        // the occurrence is closed.
        boolean acknowledgementChanges = request.acknowledged() != null
            && request.acknowledged() != (alert.occurrence().acknowledgedAt() != null);
        if (alreadyClosed && acknowledgementChanges) {
            throw new CobuildToolValidationException("A closed alert occurrence's acknowledgement cannot be changed");
        }
        // The same actor, built from the caller's authentication context, is passed to every
        // lifecycle call below.
        var actor = AlertLifecycleActor.authenticatedRequester(context.authCtx());
        if (acknowledgementChanges) {
            if (request.acknowledged()) {
                alertsService.acknowledge(alert, actor);
            } else {
                alertsService.unacknowledge(alert, actor);
            }
            // Reloads after the acknowledgement so the closure check below reads the current
            // closedAt, including any closure the acknowledgement caused.
            alert = alertsService.getAlertWithObservationStatus(request.alertId());
        }
        // Closure runs only when it was explicitly requested and the freshly loaded occurrence is
        // still open.
        if (Boolean.TRUE.equals(request.closed()) && alert.occurrence().closedAt() == null) {
            if (alert.occurrence().loc().type == AlertType.AI) {
                alertsService.close(alert, actor);
            } else {
                alertsService.close(alert, actor);
            }
        }
        // A final reload makes the result show the stored state after every step, not just the
        // values that were requested.
        var actual = alertsService.getAlertWithObservationStatus(request.alertId()).occurrence();
        return new Result(
            actual.id(),
            actual.loc(),
            actual.acknowledgedAt() != null,
            actual.closedAt() != null,
            actual.acknowledgedAt() == null ? null : actual.acknowledgedAt().toEpochMilli(),
            actual.closedAt() == null ? null : actual.closedAt().toEpochMilli()
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
