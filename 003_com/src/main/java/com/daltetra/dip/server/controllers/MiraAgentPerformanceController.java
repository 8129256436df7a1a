/*
 * Serves the per-agent, portfolio and dashboard metric endpoints under
 * /api/mira/agents/performance and writes each result as JSON. Every endpoint first checks the
 * feature flag, then does its lookups and permission checks inside a short read transaction, and
 * calls the performance or query services only after that transaction has closed. Single-agent
 * endpoints share getReadableAgentContext and resolveViewTimezone. Multi-agent endpoints walk
 * every infra and keep only agents the permission service exposes for the current user. The
 * tool-call endpoint validates its own time range and turns query rows into its response types,
 * adding each row to a running summary.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.mira.MiraAgentMonitoringStatusSnapshotService;
import com.daltetra.dip.mira.MiraAgentSummary;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraCostMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraToolCallMetricsQueryService;
import com.daltetra.dip.mira.metrics.OperationalMetricsTimeBucket;
import com.daltetra.dip.mira.storage.MiraPortfolioCostStorageReader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.MiraAgentPerformanceService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/mira/agents/performance")
public class MiraAgentPerformanceController extends DIPInternalControllerBase {

    /**
     * Used only when a caller sends zero or a negative pageSize. An omitted pageSize is already 10
     * from the request parameter default.
     */
    private static final int DEFAULT_PORTFOLIO_COST_PAGE_SIZE = 10;
    /**
     * Upper bound applied by normalizePageSize, so a request for 500 rows is served as 100.
     */
    private static final int MAX_PORTFOLIO_COST_PAGE_SIZE = 100;

    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraAgentsService miraAgentsService;
    @Autowired private MiraPermissionsService miraPermissionsService;
    @Autowired private MiraSettingsService miraSettingsService;
    @Autowired private MiraAgentPerformanceService miraAgentPerformanceService;
    @Autowired private MiraToolCallMetricsQueryService miraToolCallMetricsQueryService;
    @Autowired private MiraAgentMonitoringStatusSnapshotService miraAgentMonitoringStatusSnapshotService;

    @AuditedCall({"msgType", "mira-agent-performance-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/get")
    public void getPerformance(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String infraName,
        @RequestParam String agentId,
        @RequestParam(required = false) String timezone
    ) throws Exception {
        // Runs before any authentication or lookup, as in every endpoint of this controller.
        MiraFeatureFlag.failIfDisabled();
        // Resolves user, infra and agent and runs the agent read check before any metrics work is
        // started.
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        // A blank or absent timezone falls back to the metrics computation timezone from the
        // agent-page settings.
        ZoneId viewTimezone = resolveViewTimezone(timezone, context.settings);

        MiraAgentPerformanceService.AgentPerformanceResponse performance = miraAgentPerformanceService.getPerformance(
            context.authCtx,
            context.infra,
            context.agent,
            context.settings,
            viewTimezone
        );
        // Needs the monitoring statuses from the response just built, so it must come after
        // getPerformance. It receives the raw request infraName and agentId rather than the
        // resolved infra and agent objects.
        miraAgentMonitoringStatusSnapshotService.scheduleMonitoringStatusRefreshIfStale(
            infraName,
            agentId,
            performance.monitoringStatuses
        );
        writeJSON(resp, performance);
    }

    @AuditedCall({"msgType", "mira-agent-performance-operational-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/operational/get")
    public void getOperationalMetrics(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String infraName,
        @RequestParam String agentId,
        @RequestParam(required = false) String timezone
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        // No auth context is passed here, unlike getPerformance and getBusinessKPIs. The read
        // check has already run in getReadableAgentContext.
        MiraAgentPerformanceService.OperationalMetricsRefreshResponse response =
            miraAgentPerformanceService.getOperationalMetricsWithMonitoring(
                context.infra,
                context.agent,
                context.settings,
                resolveViewTimezone(timezone, context.settings)
            );
        writeJSON(resp, response);
    }

    @AuditedCall({"msgType", "mira-agent-performance-usage-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/usage/get")
    public void getUsageStats(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String infraName,
        @RequestParam String agentId,
        @RequestParam(required = false) String timezone
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        MiraAgentPerformanceService.UsageStatsRefreshResponse response =
            miraAgentPerformanceService.getUsageStatsWithMonitoring(
                context.infra,
                context.agent,
                context.settings,
                resolveViewTimezone(timezone, context.settings)
            );
        writeJSON(resp, response);
    }

    @AuditedCall({"msgType", "mira-agent-performance-cost-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/cost/get")
    public void getCostMetrics(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String infraName,
        @RequestParam String agentId,
        @RequestParam String timeBucket,
        @RequestParam String startInclusive,
        @RequestParam String endExclusive,
        @RequestParam(required = false) String timezone
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);

        // The bucket and range strings are forwarded unparsed. This endpoint does no range
        // validation of its own, unlike getToolCallMetrics.
        writeJSON(resp, miraAgentPerformanceService.loadCostMetrics(
            context.infra,
            context.agent,
            context.settings,
            resolveViewTimezone(timezone, context.settings),
            timeBucket,
            startInclusive,
            endExclusive
        ));
    }

    @AuditedCall({"msgType", "mira-agent-performance-unpriced-cost-models-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/cost/unpriced-models/get")
    public void getUnpricedCostModels(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String infraName,
        @RequestParam String agentId,
        @RequestParam String startInclusive,
        @RequestParam String endExclusive,
        @RequestParam(required = false) String timezone
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);

        // Only the range bounds are forwarded; there is no time bucket for the unpriced-model
        // list.
        writeJSON(resp, miraAgentPerformanceService.loadUnpricedCostModelIds(
            context.infra,
            context.agent,
            context.settings,
            resolveViewTimezone(timezone, context.settings),
            startInclusive,
            endExclusive
        ));
    }

    @AuditedCall({"msgType", "mira-agent-performance-business-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping("/business/get")
    public void getBusinessKPIs(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String infraName,
        @RequestParam String agentId,
        @RequestParam(required = false) String timezone
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        // Passes authCtx to the service, as getPerformance does and the operational and usage
        // endpoints do not.
        MiraAgentPerformanceService.BusinessKPIsRefreshResponse response =
            miraAgentPerformanceService.getBusinessKPIsWithMonitoring(
                context.authCtx,
                context.infra,
                context.agent,
                context.settings,
                resolveViewTimezone(timezone, context.settings)
            );
        writeJSON(resp, response);
    }

    @AuditedCall({"msgType", "mira-agent-performance-tool-calls-get",
        "infraName", "${infraName}",
        "agentId", "${agentId}"
    })
    @RequestMapping(value = "/tool-calls/get", method = RequestMethod.POST)
    public void getToolCallMetrics(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String infraName,
        @RequestParam String agentId,
        @RequestParam OperationalMetricsTimeBucket timeBucket,
        @RequestParam(required = false) String timezone,
        @RequestParam String startInclusive,
        @RequestParam String endExclusive,
        @RequestParam(required = false) String toolRefs
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        ZoneId viewTimezone = resolveViewTimezone(timezone, context.settings);
        // Both bounds must be ISO-8601 instants ending in Z. Surrounding spaces are trimmed first,
        // and anything else fails with an IllegalArgumentException naming the parameter.
        Instant rangeStartInclusive = parseToolCallMetricInstant(startInclusive, "startInclusive");
        Instant rangeEndExclusive = parseToolCallMetricInstant(endExclusive, "endExclusive");
        // Equal bounds are rejected as well as reversed ones. A start and end at the same instant
        // would describe an empty half-open range.
        if (!rangeStartInclusive.isBefore(rangeEndExclusive)) {
            throw new IllegalArgumentException("MIRA tool-call metric startInclusive must be before endExclusive");
        }
        // A blank parameter, or the JSON literal null, yields an empty list. An array containing a
        // null entry is rejected.
        List<JsonObject> selectedToolRefs = parseToolRefs(toolRefs);
        // The week start day and the view timezone both come from the same settings snapshot read
        // in the transaction.
        MiraToolCallMetricsQueryService.ToolCallMetricsQueryResult queryResult = miraToolCallMetricsQueryService.getAgentMetrics(
            infraName,
            agentId,
            timeBucket,
            viewTimezone,
            context.settings.metricsWeekStartDay,
            rangeStartInclusive,
            rangeEndExclusive,
            selectedToolRefs
        );
        // The response echoes the parsed values rather than the raw strings. For example, a
        // timezone sent as " UTC " comes back as the zone id UTC, and instants come back in
        // Instant.toString form.
        writeJSON(resp, toToolCallMetricsResponse(
            timeBucket,
            viewTimezone,
            rangeStartInclusive,
            rangeEndExclusive,
            queryResult
        ));
    }

    /**
     * Holds a read transaction only while it resolves the user, infra and agent, runs
     * checkAgentRead on all three, and loads settings. The transaction closes when the method
     * returns, so the service calls the endpoints make afterwards run outside it. Every caller in
     * this controller passes includeSettings as true. With false, settings is left null, which
     * resolveViewTimezone cannot accept.
     */
    private AgentPerformanceRequestContext getReadableAgentContext(HttpServletRequest req, String infraName, String agentId, boolean includeSettings) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AgentPerformanceRequestContext context = new AgentPerformanceRequestContext();
            context.authCtx = authService.getMandatoryUser(req);
            context.infra = infrasDAO.getMandatoryUnsafe(infraName);
            context.agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(context.authCtx, context.infra, context.agent);
            context.settings = includeSettings ? miraSettingsService.getAgentPageSettings() : null;
            return context;
        }
    }

    /**
     * Mutable holder filled field by field inside getReadableAgentContext. Its private fields are
     * still readable by the enclosing controller, because Java grants access to nested-class
     * members within the top-level class.
     */
    private static class AgentPerformanceRequestContext {
        private AuthCtx authCtx;
        private com.daltetra.dip.mira.infras.AbstractMiraInfra infra;
        private com.daltetra.dip.mira.datamodel.KnownAgent agent;
        private com.daltetra.dip.mira.datamodel.MiraSettings settings;
    }

    /**
     * Uses the explicit timezone when it is non-blank, otherwise
     * settings.metricsComputationTimezone. It trims the chosen value and parses it with ZoneId.of.
     * For example, " Europe/Paris " becomes Europe/Paris, and an empty string uses the settings
     * value. DateTimeException covers both malformed ids and unknown regions. It is rethrown as
     * IllegalArgumentException carrying the raw request value.
     */
    private ZoneId resolveViewTimezone(String timezone, MiraSettings settings) {
        String timezoneId = StringUtils.defaultIfBlank(timezone, settings.metricsComputationTimezone).trim();
        try {
            return ZoneId.of(timezoneId);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid MIRA metric view timezone: " + timezone, e);
        }
    }

    /**
     * Parses with Instant.parse after trimming, so only the ISO-8601 instant form is accepted. A
     * null value becomes the empty string and fails parsing like any other bad input.
     */
    static Instant parseToolCallMetricInstant(String value, String parameterName) {
        try {
            return Instant.parse(StringUtils.trimToEmpty(value));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid MIRA tool-call metric " + parameterName + ": " + value, e);
        }
    }

    static List<JsonObject> parseToolRefs(String toolRefs) {
        if (StringUtils.isBlank(toolRefs)) {
            return List.of();
        }
        // The text must be a JSON array of objects. The literal null parses to null and is handled
        // the same way as a blank parameter.
        List<JsonObject> parsedToolRefs = JSON.parse(toolRefs, new TypeToken<List<JsonObject>>() {});
        if (parsedToolRefs == null) {
            return List.of();
        }
        // Any null element fails the whole request, rather than being silently dropped as the
        // portfolio and chart endpoints do with their agent lists.
        if (parsedToolRefs.stream().anyMatch(toolRef -> toolRef == null)) {
            throw new IllegalArgumentException("MIRA tool-call metric toolRefs must not contain null entries");
        }
        // List.copyOf returns an unmodifiable list and would itself reject null elements. The
        // check above replaces that with a clearer message.
        return List.copyOf(parsedToolRefs);
    }

    /**
     * Maps query rows one-to-one into ToolCallMetricPoint values in row order. Each point is
     * appended to rows and also folded into the summary, so the summary totals always cover
     * exactly the returned rows.
     */
    static ToolCallMetricsResponse toToolCallMetricsResponse(
        OperationalMetricsTimeBucket timeBucket,
        ZoneId viewTimezone,
        Instant startInclusive,
        Instant endExclusive,
        MiraToolCallMetricsQueryService.ToolCallMetricsQueryResult queryResult
    ) {
        ToolCallMetricsResponse response = new ToolCallMetricsResponse();
        response.timeBucket = timeBucket;
        response.viewTimezone = viewTimezone.getId();
        response.startInclusive = startInclusive.toString();
        response.endExclusive = endExclusive.toString();
        // The available tool refs are copied whether or not there are any rows.
        response.availableToolRefs.addAll(queryResult.availableToolRefs());
        for (MiraToolCallMetricsQueryService.ToolCallMetricRow queryRow : queryResult.rows()) {
            ToolCallMetricPoint point = new ToolCallMetricPoint();
            point.bucketStart = queryRow.bucketStart();
            point.bucketEndExclusive = queryRow.bucketEndExclusive();
            point.toolCallsCount = queryRow.toolCallsCount();
            point.totalDurationMs = queryRow.totalDurationMs();
            point.totalCost = queryRow.totalCost();
            point.averageToolCallsPerInteraction = queryRow.averageToolCallsPerInteraction();
            point.averageTotalDurationMsPerInteraction = queryRow.averageTotalDurationMsPerInteraction();
            point.averageCostPerInteraction = queryRow.averageCostPerInteraction();
            point.averageToolCallsPerConversation = queryRow.averageToolCallsPerConversation();
            point.averageTotalDurationMsPerConversation = queryRow.averageTotalDurationMsPerConversation();
            point.averageCostPerConversation = queryRow.averageCostPerConversation();
            point.averageToolCallsPerUser = queryRow.averageToolCallsPerUser();
            point.averageTotalDurationMsPerUser = queryRow.averageTotalDurationMsPerUser();
            point.averageCostPerUser = queryRow.averageCostPerUser();
            response.rows.add(point);
            // For example, rows with tool-call counts of 3, null and 5 give a summary
            // toolCallsCount of 8. If every row has null, the summary field stays null.
            response.summary.add(point);
        }
        return response;
    }

    @AuditedCall({"msgType", "mira-home-dashboard-get"})
    @RequestMapping("/home-dashboard/get")
    public void getHomeDashboard(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        List<MiraAgentSummary> readableAgents = new ArrayList<>();
        MiraSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            settings = miraSettingsService.getAgentPageSettings();
            // Null infras are skipped. buildSummaries gets the user context together with every
            // agent listed for that infra.
            for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
                if (infra == null) continue;
                readableAgents.addAll(miraAgentsService.buildSummaries(
                    authCtx,
                    infra,
                    agentsDAO.listForInfraUnsafe(infra.name)
                ));
            }
        }
        // Settings and summaries are captured inside the transaction. The dashboard itself is
        // computed after the transaction closes.
        writeJSON(resp, miraAgentPerformanceService.getHomeDashboard(readableAgents, settings));
    }

    @AuditedCall({"msgType", "mira-portfolio-cost-get",
        "range", "${range}",
        "timeBucket", "${timeBucket}"
    })
    @RequestMapping(value = "/portfolio-cost/overview/get", method = {RequestMethod.GET, RequestMethod.POST})
    public void getPortfolioCost(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam(defaultValue = "30DAYS") String range,
        @RequestParam(defaultValue = "1DAY") String timeBucket,
        @RequestParam(required = false) String timezone,
        @RequestParam String endExclusive,
        @RequestParam(required = false) String agentRefs
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Collects the agents the user may see across all infras, narrowed by agentRefs when that
        // parameter is present.
        PortfolioCostRequestContext context = getPortfolioCostRequestContext(req, agentRefs);
        MiraAgentPerformanceService.PortfolioCostResponse response = miraAgentPerformanceService.getPortfolioCost(
            context.readableAgentRefs,
            context.settings,
            range,
            resolveViewTimezone(timezone, context.settings),
            timeBucket,
            endExclusive
        );
        // Overrides the service's empty reason only when a supplied filter removed every agent the
        // user could otherwise see.
        if (context.filtersMatchNoAgent) {
            response.emptyReason = "No agent matches the current filters.";
        }
        writeJSON(resp, response);
    }

    @AuditedCall({"msgType", "mira-portfolio-agent-cost-page-get",
        "range", "${range}",
        "page", "${page}"
    })
    @RequestMapping(value = "/portfolio-cost/agents/get", method = RequestMethod.POST)
    public void getPortfolioAgentCostPage(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam(defaultValue = "30DAYS") String range,
        @RequestParam(required = false) String timezone,
        @RequestParam String endExclusive,
        @RequestParam(required = false) String agentRefs,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "10") int pageSize,
        @RequestParam(defaultValue = "COST") MiraPortfolioCostStorageReader.PortfolioAgentSort sort,
        @RequestParam(defaultValue = "true") boolean descending
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        PortfolioCostRequestContext context = getPortfolioCostRequestContext(req, agentRefs);
        // Page and size are clamped before the service call. For example, page -2 becomes 0, and
        // pageSize 0 becomes 10.
        writeJSON(resp, miraAgentPerformanceService.getPortfolioAgentCostPage(
            context.readableAgentRefs,
            context.settings,
            range,
            resolveViewTimezone(timezone, context.settings),
            endExclusive,
            normalizePage(page),
            normalizePageSize(pageSize),
            sort,
            descending
        ));
    }

    @AuditedCall({"msgType", "mira-portfolio-model-cost-page-get",
        "range", "${range}",
        "page", "${page}"
    })
    @RequestMapping(value = "/portfolio-cost/models/get", method = RequestMethod.POST)
    public void getPortfolioModelCostPage(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam(defaultValue = "30DAYS") String range,
        @RequestParam(required = false) String timezone,
        @RequestParam String endExclusive,
        @RequestParam(required = false) String agentRefs,
        @RequestParam(defaultValue = "0") int page,
        @RequestParam(defaultValue = "10") int pageSize,
        @RequestParam(defaultValue = "COST") MiraPortfolioCostStorageReader.PortfolioModelSort sort,
        @RequestParam(defaultValue = "true") boolean descending
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        PortfolioCostRequestContext context = getPortfolioCostRequestContext(req, agentRefs);
        writeJSON(resp, miraAgentPerformanceService.getPortfolioModelCostPage(
            context.readableAgentRefs,
            context.settings,
            range,
            resolveViewTimezone(timezone, context.settings),
            endExclusive,
            normalizePage(page),
            normalizePageSize(pageSize),
            sort,
            descending
        ));
    }

    /**
     * Builds the agent list shared by the three portfolio-cost endpoints. Infras and agents are
     * read under a read transaction, the optional agentRefs filter is applied after it closes, and
     * the result carries a flag for a filter that matched nothing.
     */
    private PortfolioCostRequestContext getPortfolioCostRequestContext(HttpServletRequest req, String agentRefs) throws Exception {
        List<MiraCostMetricsQueryService.PortfolioCostAgentRef> readableAgentRefs = new ArrayList<>();
        MiraSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            settings = miraSettingsService.getAgentPageSettings();
            for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
                if (infra == null || infra.name == null) {
                    continue;
                }
                // Only agent summaries with a non-blank infrastructure name, a non-blank id and a
                // non-null type are kept. A blank display name falls back to the agent id, and the
                // type is passed as its enum name.
                miraPermissionsService.toAgentSummaries(authCtx, infra, agentsDAO.listForInfraUnsafe(infra.name)).stream()
                    .filter(agent -> agent != null
                        && StringUtils.isNotBlank(agent.infrastructureName)
                        && StringUtils.isNotBlank(agent.id)
                        && agent.type != null)
                    .map(agent -> new MiraCostMetricsQueryService.PortfolioCostAgentRef(
                        agent.infrastructureName,
                        agent.id,
                        StringUtils.defaultIfBlank(agent.displayName, agent.id),
                        agent.type.name(),
                        infra
                    ))
                    .forEach(readableAgentRefs::add);
            }
        }
        // Measured before filtering, so filtersMatchNoAgent can tell an empty selection apart from
        // a user who reads no agents at all.
        boolean hasReadableAgents = !readableAgentRefs.isEmpty();
        // A missing agentRefs parameter means no filter. A value that parses to null or to an
        // empty array is an empty selection, which removes every agent.
        if (agentRefs != null) {
            List<PortfolioCostAgentRefRequest> selectedAgentRefs = JSON.parse(
                agentRefs,
                new TypeToken<List<PortfolioCostAgentRefRequest>>() {}
            );
            // Joining with a NUL character keeps pairs such as ("a", "bc") and ("ab", "c") as
            // different keys, as long as names contain no NUL. Entries with a blank infraName or
            // agentId are ignored, and duplicates collapse in the set.
            Set<String> selectedAgentKeys = (selectedAgentRefs == null ? List.<PortfolioCostAgentRefRequest>of() : selectedAgentRefs).stream()
                .filter(agentRef -> agentRef != null
                    && StringUtils.isNotBlank(agentRef.infraName)
                    && StringUtils.isNotBlank(agentRef.agentId))
                .map(agentRef -> agentRef.infraName + "\0" + agentRef.agentId)
                .collect(Collectors.toSet());
            // Matching is exact on the stored infra name and agent id; selected values are not
            // trimmed.
            readableAgentRefs.removeIf(agent -> !selectedAgentKeys.contains(agent.infraName() + "\0" + agent.agentId()));
        }
        // For example, a user who reads four agents and sends agentRefs as [] gets an empty list
        // and the flag set to true. The same request from a user who reads no agents leaves the
        // flag false.
        return new PortfolioCostRequestContext(readableAgentRefs, settings, agentRefs != null && hasReadableAgents && readableAgentRefs.isEmpty());
    }

    /**
     * Negative pages are clamped to 0; there is no upper bound here.
     */
    private static int normalizePage(int page) {
        return Math.max(0, page);
    }

    /**
     * A non-positive size becomes 10, and larger sizes are capped at 100. For example, -5 becomes
     * 10, 37 stays 37, and 250 becomes 100.
     */
    private static int normalizePageSize(int pageSize) {
        return Math.max(1, Math.min(MAX_PORTFOLIO_COST_PAGE_SIZE, pageSize <= 0 ? DEFAULT_PORTFOLIO_COST_PAGE_SIZE : pageSize));
    }

    @AuditedCall({"msgType", "mira-agent-operational-chart-batch-get",
        "agentRefs", "${agentRefs}"
    })
    @RequestMapping(value = "/operational-chart/batch-get", method = RequestMethod.POST)
    public void getOperationalCharts(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String agentRefs
    ) throws Exception {
        // Requested agents are split into placeholder entries for agents that are missing or
        // unreadable, and a list of readable agents that are sent to the service in one batch.
        MiraFeatureFlag.failIfDisabled();
        List<KnownAgent> agents = new ArrayList<>();
        // Insertion-ordered, so placeholders appear first in request order, followed by the
        // entries merged from the service.
        Map<String, MiraAgentPerformanceService.OperationalQueryCountsResponse> responsesByAgentKey = new LinkedHashMap<>();
        // Caches each infra by its request name, so an infra shared by many requested agents is
        // fetched once per request.
        Map<String, AbstractMiraInfra> infraByName = new java.util.LinkedHashMap<>();
        MiraSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            settings = miraSettingsService.getAgentPageSettings();
            List<AgentOperationalChartRequest> parsedAgentRefs = JSON.parse(
                agentRefs,
                new TypeToken<List<AgentOperationalChartRequest>>() {}
            );
            // A JSON null body is treated as an empty list. Null entries and entries with a blank
            // infraName or agentId are skipped without any response entry.
            for (AgentOperationalChartRequest agentRef : parsedAgentRefs == null ? List.<AgentOperationalChartRequest>of() : parsedAgentRefs) {
                if (agentRef == null || StringUtils.isBlank(agentRef.infraName) || StringUtils.isBlank(agentRef.agentId)) {
                    continue;
                }
                KnownAgent agent = agentsDAO.getOrNullUnsafe(agentRef.infraName, agentRef.agentId);
                if (agent == null) {
                    // The response key trims both parts and joins them with "::". The agent lookup
                    // above uses the untrimmed values.
                    String agentKey = agentRef.infraName.trim() + "::" + agentRef.agentId.trim();
                    MiraAgentPerformanceService.OperationalQueryCountsResponse response = new MiraAgentPerformanceService.OperationalQueryCountsResponse();
                    response.emptyReason = "This agent is no longer available.";
                    responsesByAgentKey.put(agentKey, response);
                    continue;
                }
                // The mapping lambda cannot throw checked exceptions, so a lookup failure is
                // wrapped in RuntimeException and ends the whole request.
                AbstractMiraInfra infra = infraByName.computeIfAbsent(agentRef.infraName, ignoredInfra -> {
                    try {
                        return infrasDAO.getMandatoryUnsafe(agentRef.infraName);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                // A failed read check only marks this agent. The other requested agents are still
                // processed.
                if (!miraPermissionsService.getAgentPermissions(authCtx, infra, agent).read) {
                    String agentKey = agentRef.infraName.trim() + "::" + agentRef.agentId.trim();
                    MiraAgentPerformanceService.OperationalQueryCountsResponse response = new MiraAgentPerformanceService.OperationalQueryCountsResponse();
                    response.emptyReason = "You do not have access to this agent.";
                    responsesByAgentKey.put(agentKey, response);
                    continue;
                }
                agents.add(agent);
            }
        }
        // If a service result uses the same key as a placeholder, the service value replaces it,
        // and the entry keeps its original position.
        responsesByAgentKey.putAll(miraAgentPerformanceService.getOperationalCharts(agents, settings));
        writeJSON(resp, responsesByAgentKey);
    }

    @AuditedCall({"msgType", "mira-agent-operational-query-totals-get"})
    @RequestMapping("/operational-query-totals/get")
    public void getOperationalQueryTotals(
        HttpServletRequest req,
        HttpServletResponse resp
    ) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        List<KnownAgent> readableAgents = new ArrayList<>();
        AuthCtx authCtx;
        MiraSettings settings;
        // Only the user and settings are read inside the transaction. The agent walk that follows
        // runs after it has closed.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            settings = miraSettingsService.getAgentPageSettings();
        }
        // Keeps every agent that forEachReadableAgent hands to the callback. The infra and
        // permissions arguments are ignored here.
        miraAgentsService.forEachReadableAgent(authCtx, (infra, agent, permissions) -> readableAgents.add(agent));
        writeJSON(resp, miraAgentPerformanceService.getOperationalQueryTotals(readableAgents, settings));
    }

    /**
     * JSON shape of one entry in the chart agentRefs array. Gson fills the public fields by name.
     */
    private static class AgentOperationalChartRequest {
        public String infraName;
        public String agentId;
    }

    /**
     * Same shape as the chart request entry, used for the optional portfolio agent filter.
     */
    private static class PortfolioCostAgentRefRequest {
        public String infraName;
        public String agentId;
    }

    /**
     * Result of getPortfolioCostRequestContext. The flag is true only when a filter was supplied,
     * the user had readable agents, and none survived the filter.
     */
    private record PortfolioCostRequestContext(
        List<MiraCostMetricsQueryService.PortfolioCostAgentRef> readableAgentRefs,
        MiraSettings settings,
        boolean filtersMatchNoAgent
    ) {}

    /**
     * The list and summary fields start non-null, so a result with no rows still serializes an
     * empty rows list and a summary whose totals are null.
     */
    @UIModel
    public static class ToolCallMetricsResponse {
        public OperationalMetricsTimeBucket timeBucket;
        public String viewTimezone;
        public String startInclusive;
        public String endExclusive;
        /**
         * Filled from the query result, independent of the rows returned.
         */
        public List<JsonObject> availableToolRefs = new ArrayList<>();
        public ToolCallMetricsSummary summary = new ToolCallMetricsSummary();
        public List<ToolCallMetricPoint> rows = new ArrayList<>();
    }

    /**
     * Running totals over the returned rows. The fields stay null until at least one point carries
     * a non-null value, which lets the output tell "no data" apart from a real zero.
     */
    public static class ToolCallMetricsSummary {
        public Long toolCallsCount;
        public Long totalDurationMs;
        public Double totalCost;

        /**
         * Each field is summed independently, and a null value in the point leaves that total
         * unchanged.
         */
        private void add(ToolCallMetricPoint point) {
            if (point.toolCallsCount != null) {
                // A null total is treated as 0 when the first non-null value arrives. For example,
                // with null and then 4, the total becomes 4, and a later 6 makes it 10.
                toolCallsCount = (toolCallsCount == null ? 0L : toolCallsCount) + point.toolCallsCount;
            }
            if (point.totalDurationMs != null) {
                totalDurationMs = (totalDurationMs == null ? 0L : totalDurationMs) + point.totalDurationMs;
            }
            if (point.totalCost != null) {
                totalCost = (totalCost == null ? 0.0 : totalCost) + point.totalCost;
            }
        }
    }

    /**
     * One time bucket copied field for field from a query row. The boxed types let missing values
     * pass through as null instead of zero.
     */
    public static class ToolCallMetricPoint {
        public String bucketStart;
        public String bucketEndExclusive;
        public Long toolCallsCount;
        public Long totalDurationMs;
        public Double totalCost;
        public Double averageToolCallsPerInteraction;
        public Double averageTotalDurationMsPerInteraction;
        public Double averageCostPerInteraction;
        public Double averageToolCallsPerConversation;
        public Double averageTotalDurationMsPerConversation;
        public Double averageCostPerConversation;
        public Double averageToolCallsPerUser;
        public Double averageTotalDurationMsPerUser;
        public Double averageCostPerUser;
    }

}
