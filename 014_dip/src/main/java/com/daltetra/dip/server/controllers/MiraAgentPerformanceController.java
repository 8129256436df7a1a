package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraScopedAgentResolver;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraCostMetricsQueryService;
import com.daltetra.dip.mira.metrics.MiraToolCallMetricsQueryService;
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
import java.time.Duration;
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
    private static final int DEFAULT_PORTFOLIO_COST_PAGE_SIZE = 10;

    private static final int MAX_PORTFOLIO_COST_PAGE_SIZE = 100;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private MiraAgentsService miraAgentsService;

    @Autowired
    private MiraPermissionsService miraPermissionsService;

    @Autowired
    private MiraSettingsService miraSettingsService;

    @Autowired
    private MiraAgentPerformanceService miraAgentPerformanceService;

    @Autowired
    private MiraToolCallMetricsQueryService miraToolCallMetricsQueryService;

    @Autowired
    private MiraScopedAgentResolver scopedAgentResolver;

    @AuditedCall({
            "msgType", "agent-management-agent-metrics-read",
            "infraName", "${infraName}",
            "agentId", "${agentId}"
    })
    @RequestMapping("/get")
    public void getPerformance(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String infraName,
                               @RequestParam String agentId,
                               @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        ZoneId viewTimezone = resolveViewTimezone(timezone, context.settings);
        MiraAgentPerformanceService.AgentPerformanceResponse performance = miraAgentPerformanceService.getPerformance(context.authCtx, context.infra, context.agent, context.settings, viewTimezone);
        writeJSON(resp, performance);
    }

    @AuditedCall({"msgType", "mira-agent-performance-overview-get", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/overview/get")
    public void getOverview(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String infraName,
                            @RequestParam String agentId,
                            @RequestParam String timeRange,
                            @RequestParam String endExclusive,
                            @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        writeJSON(resp, miraAgentPerformanceService.getOverview(context.authCtx, context.infra,
                context.agent, context.settings, resolveViewTimezone(timezone, context.settings),
                timeRange, endExclusive));
    }

    @AuditedCall({"msgType", "agent-management-agent-metrics-read", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/metric-series/get", method = RequestMethod.POST)
    public void getMetricSeries(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String infraName,
                                @RequestParam String agentId,
                                @RequestParam String metricIds,
                                @RequestParam String timeBucket,
                                @RequestParam String startInclusive,
                                @RequestParam String endExclusive,
                                @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        ZoneId viewTimezone = resolveViewTimezone(timezone, context.settings);
        TimeBucket bucket = TimeBucket.fromDatasetValue(timeBucket);
        if (bucket == null) {
            throw new IllegalArgumentException("Invalid MIRA monitoring time bucket");
        }
        Instant start = bucket.truncateToBucketStart(
                Instant.parse(startInclusive),
                viewTimezone, context.settings.metricsWeekStartDay);
        Instant end = Instant.parse(endExclusive);
        if (!start.isBefore(end) || Duration.between(start, end).toDays() > 366) {
            throw new IllegalArgumentException("MIRA monitoring metric range must be positive and at most one year");
        }
        List<String> ids = JSON.parse(metricIds, new TypeToken<List<String>>() {});
        Set<String> available = AlertMetricCatalog.listBuiltInMetricsForAgent(context.infra, context.agent).stream()
                .filter(metric -> metric.supportedGranularities().contains(bucket))
                .map(AlertMetricCatalog.MetricMetadata::id)
                .collect(Collectors.toSet());
        if (ids == null || ids.size() > 50 || !available.containsAll(ids)) {
            throw new IllegalArgumentException("Unknown or unsupported MIRA monitoring metric");
        }
        int bucketCount = 0;
        for (Instant cursor = start; cursor.isBefore(end); cursor = bucket.getBucketEndExclusive(cursor, viewTimezone)) {
            if (++bucketCount > 1000) {
                throw new IllegalArgumentException("MIRA monitoring range contains too many buckets");
            }
        }
        writeJSON(resp, miraAgentPerformanceService.getMonitoringMetricHistories(
                context.authCtx, context.infra, context.agent, context.settings, ids, bucket, viewTimezone, start, end));
    }

    @AuditedCall({"msgType", "agent-management-agent-metrics-read", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/operational/get")
    public void getOperationalMetrics(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String infraName,
                                      @RequestParam String agentId,
                                      @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        ZoneId viewTimezone = resolveViewTimezone(timezone, context.settings);
        MiraAgentPerformanceService.OperationalMetricsRefreshResponse response = miraAgentPerformanceService.getOperationalMetricsRefresh(context.agent, context.settings, viewTimezone);
        writeJSON(resp, response);
    }

    @AuditedCall({"msgType", "agent-management-agent-metrics-read", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/operational/summaries/get")
    public void getOperationalSummaries(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String infraName,
                                        @RequestParam String agentId,
                                        @RequestParam String previousStartInclusive,
                                        @RequestParam String startInclusive,
                                        @RequestParam String endExclusive,
                                        @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        writeJSON(resp, miraAgentPerformanceService.loadMonitoringOperationalSummaries(
                context.agent, resolveViewTimezone(timezone, context.settings),
                previousStartInclusive, startInclusive, endExclusive));
    }

    @AuditedCall({"msgType", "agent-management-agent-metrics-read", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/usage/get")
    public void getUsageStats(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String infraName,
                              @RequestParam String agentId,
                              @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        MiraAgentPerformanceService.UsageStatsRefreshResponse response = miraAgentPerformanceService.getUsageStatsRefresh(context.infra, context.agent,
                context.settings, resolveViewTimezone(timezone, context.settings));
        writeJSON(resp, response);
    }

    @AuditedCall({"msgType", "agent-management-agent-metrics-read", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/cost/get")
    public void getCostMetrics(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String infraName,
                               @RequestParam String agentId,
                               @RequestParam String timeBucket,
                               @RequestParam String startInclusive,
                               @RequestParam String endExclusive,
                               @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        writeJSON(resp, miraAgentPerformanceService.loadCostMetrics(context.infra,
                context.agent, context.settings, resolveViewTimezone(timezone, context.settings),
                timeBucket, startInclusive, endExclusive));
    }

    @AuditedCall({"msgType", "agent-management-agent-metrics-read", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/cost/unpriced-models/get")
    public void getUnpricedCostModels(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String infraName,
                                      @RequestParam String agentId,
                                      @RequestParam String startInclusive,
                                      @RequestParam String endExclusive,
                                      @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        writeJSON(resp, miraAgentPerformanceService.loadUnpricedCostModelIds(context.infra,
                context.agent, context.settings, resolveViewTimezone(timezone, context.settings),
                startInclusive, endExclusive));
    }

    @AuditedCall({"msgType", "agent-management-agent-metrics-read", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping("/business/get")
    public void getBusinessKPIs(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String infraName,
                                @RequestParam String agentId,
                                @RequestParam(required = false) String timezone) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        ZoneId viewTimezone = resolveViewTimezone(timezone, context.settings);
        MiraAgentPerformanceService.BusinessKPIsRefreshResponse response = miraAgentPerformanceService.getBusinessKPIsRefresh(context.authCtx, context.agent, context.settings, viewTimezone);
        writeJSON(resp, response);
    }

    @AuditedCall({"msgType", "agent-management-agent-metrics-read", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/tool-calls/get", method = RequestMethod.POST)
    public void getToolCallMetrics(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String infraName,
                                   @RequestParam String agentId,
                                   @RequestParam TimeBucket timeBucket,
                                   @RequestParam(required = false) String timezone,
                                   @RequestParam String startInclusive,
                                   @RequestParam String endExclusive,
                                   @RequestParam(required = false) String toolRefs) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AgentPerformanceRequestContext context = getReadableAgentContext(req, infraName, agentId, true);
        ZoneId viewTimezone = resolveViewTimezone(timezone, context.settings);
        Instant rangeStartInclusive = parseToolCallMetricInstant(startInclusive, "startInclusive");
        Instant rangeEndExclusive = parseToolCallMetricInstant(endExclusive, "endExclusive");
        if (!rangeStartInclusive.isBefore(rangeEndExclusive)) {
            throw new IllegalArgumentException("MIRA tool-call metric startInclusive must be before endExclusive");
        }
        List<JsonObject> selectedToolRefs = parseToolRefs(toolRefs);
        MiraToolCallMetricsQueryService.ToolCallMetricsQueryResult queryResult = miraToolCallMetricsQueryService.getAgentMetrics(
                infraName,
                agentId,
                timeBucket,
                viewTimezone,
                context.settings.metricsWeekStartDay,
                rangeStartInclusive,
                rangeEndExclusive,
                selectedToolRefs);
        writeJSON(resp, toToolCallMetricsResponse(
                timeBucket,
                viewTimezone,
                rangeStartInclusive,
                rangeEndExclusive,
                queryResult));
    }

    private AgentPerformanceRequestContext getReadableAgentContext(HttpServletRequest req, String infraName,
                                                                   String agentId, boolean includeSettings) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AgentPerformanceRequestContext context = new AgentPerformanceRequestContext();
            context.authCtx = authService.getMandatoryUser(req);
            context.infra = infrasDAO.getMandatoryUnsafe(infraName);
            context.agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            miraPermissionsService.checkAgentRead(context.authCtx, context.infra, context.agent);
            context.settings = includeSettings ? miraSettingsService.getAgentPageSettings_AutoTXN() : null;
            return context;
        }
    }

    private static class AgentPerformanceRequestContext {
        private AuthCtx authCtx;
        private AbstractMiraInfra infra;
        private KnownAgent agent;
        private MiraSettings settings;
    }

    private ZoneId resolveViewTimezone(String timezone, MiraSettings settings) {
        String timezoneId = StringUtils.defaultIfBlank(timezone, settings.timezone).trim();
        try {
            return ZoneId.of(timezoneId);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid MIRA metric view timezone: " + timezone, e);
        }
    }

    static Instant parseToolCallMetricInstant(String value, String parameterName) {
        try {
            return Instant.parse(StringUtils.trimToEmpty(value));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(
                    "Invalid MIRA tool-call metric " + parameterName + ": " + value, e);
        }
    }

    static List<JsonObject> parseToolRefs(String toolRefs) {
        if (StringUtils.isBlank(toolRefs)) {
            return List.of();
        }
        List<JsonObject> parsedToolRefs = JSON.parse(toolRefs, new TypeToken<List<JsonObject>>() {
        });
        if (parsedToolRefs == null) {
            return List.of();
        }
        if (parsedToolRefs.stream().anyMatch(toolRef -> toolRef == null)) {
            throw new IllegalArgumentException("MIRA tool-call metric toolRefs must not contain null entries");
        }
        return List.copyOf(parsedToolRefs);
    }

    static ToolCallMetricsResponse toToolCallMetricsResponse(
            TimeBucket timeBucket,
            ZoneId viewTimezone,
            Instant startInclusive,
            Instant endExclusive,
            MiraToolCallMetricsQueryService.ToolCallMetricsQueryResult queryResult) {
        ToolCallMetricsResponse response = new ToolCallMetricsResponse();
        response.timeBucket = timeBucket;
        response.viewTimezone = viewTimezone.getId();
        response.startInclusive = startInclusive.toString();
        response.endExclusive = endExclusive.toString();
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
            response.summary.add(point);
        }
        return response;
    }

    @AuditedCall({"msgType", "agent-management-home-dashboard-get"})
    @RequestMapping("/home-dashboard/get")
    public void getHomeDashboard(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @RequestParam(required = false) String scopeId,
                                 @RequestParam(defaultValue = "false") boolean includeCurrentDay) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        MiraSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            settings = miraSettingsService.getAgentPageSettings_AutoTXN();
        }
        List<MiraAgentPerformanceService.HomeDashboardAgent> readableAgents = scopedAgentResolver.resolveReadable(authCtx, scopeId).stream()
                .map(resolved -> new MiraAgentPerformanceService.HomeDashboardAgent(
                        resolved.infrastructure().name, resolved.agent().id, resolved.agent().displayName,
                        miraPermissionsService.getInfraType(resolved.infrastructure())))
                .toList();
        writeJSON(resp, miraAgentPerformanceService.getHomeDashboard(readableAgents, settings, includeCurrentDay));
    }

    @AuditedCall({"msgType", "agent-management-portfolio-cost-get", "range", "${range}", "timeBucket", "${timeBucket}"})
    @RequestMapping(value = "/portfolio-cost/overview/get", method = {RequestMethod.GET, RequestMethod.POST})
    public void getPortfolioCost(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam(defaultValue = "30DAYS") String range,
                                 @RequestParam(defaultValue = "1DAY") String timeBucket,
                                 @RequestParam(required = false) String timezone,
                                 @RequestParam String endExclusive,
                                 @RequestParam(required = false) String agentRefs,
                                 @RequestParam(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        PortfolioCostRequestContext context = getPortfolioCostRequestContext(req, agentRefs, scopeId);
        MiraAgentPerformanceService.PortfolioCostResponse response = miraAgentPerformanceService.getPortfolioCost(
                context.readableAgentRefs,
                context.settings,
                range,
                resolveViewTimezone(timezone, context.settings),
                timeBucket,
                endExclusive);
        if (context.filtersMatchNoAgent) {
            response.emptyReason = "No agent matches the current filters.";
        }
        writeJSON(resp, response);
    }

    @AuditedCall({"msgType", "agent-management-portfolio-agent-cost-get", "range", "${range}", "page", "${page}"})
    @RequestMapping(value = "/portfolio-cost/agents/get", method = RequestMethod.POST)
    public void getPortfolioAgentCostPage(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam(defaultValue = "30DAYS") String range,
                                          @RequestParam(required = false) String timezone,
                                          @RequestParam String endExclusive,
                                          @RequestParam(required = false) String agentRefs,
                                          @RequestParam(required = false) String scopeId,
                                          @RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "10") int pageSize,
                                          @RequestParam(defaultValue = "COST") MiraPortfolioCostStorageReader.PortfolioAgentSort sort,
                                          @RequestParam(defaultValue = "true") boolean descending) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        PortfolioCostRequestContext context = getPortfolioCostRequestContext(req, agentRefs, scopeId);
        writeJSON(resp, miraAgentPerformanceService.getPortfolioAgentCostPage(
                context.readableAgentRefs, context.settings, range,
                resolveViewTimezone(timezone, context.settings), endExclusive,
                normalizePage(page), normalizePageSize(pageSize), sort, descending));
    }

    @AuditedCall({"msgType", "agent-management-portfolio-model-cost-get", "range", "${range}", "page", "${page}"})
    @RequestMapping(value = "/portfolio-cost/models/get", method = RequestMethod.POST)
    public void getPortfolioModelCostPage(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam(defaultValue = "30DAYS") String range,
                                          @RequestParam(required = false) String timezone,
                                          @RequestParam String endExclusive,
                                          @RequestParam(required = false) String agentRefs,
                                          @RequestParam(required = false) String scopeId,
                                          @RequestParam(defaultValue = "0") int page,
                                          @RequestParam(defaultValue = "10") int pageSize,
                                          @RequestParam(defaultValue = "COST") MiraPortfolioCostStorageReader.PortfolioModelSort sort,
                                          @RequestParam(defaultValue = "true") boolean descending) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        PortfolioCostRequestContext context = getPortfolioCostRequestContext(req, agentRefs, scopeId);
        writeJSON(resp, miraAgentPerformanceService.getPortfolioModelCostPage(
                context.readableAgentRefs, context.settings, range,
                resolveViewTimezone(timezone, context.settings), endExclusive,
                normalizePage(page), normalizePageSize(pageSize), sort, descending));
    }

    private PortfolioCostRequestContext getPortfolioCostRequestContext(HttpServletRequest req,
                                                                       String agentRefs,
                                                                       String scopeId) throws Exception {
        List<MiraCostMetricsQueryService.PortfolioCostAgentRef> readableAgentRefs = new ArrayList<>();
        AuthCtx authCtx;
        MiraSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            settings = miraSettingsService.getAgentPageSettings_AutoTXN();
        }
        List<MiraScopedAgentResolver.ResolvedAgent> candidates = scopedAgentResolver.resolveReadable(authCtx, scopeId);
        for (MiraScopedAgentResolver.ResolvedAgent candidate : candidates) {
            KnownAgent agent = candidate.agent();
            AbstractMiraInfra infra = candidate.infrastructure();
            if (StringUtils.isBlank(agent.id)) {
                continue;
            }
            readableAgentRefs.add(new MiraCostMetricsQueryService.PortfolioCostAgentRef(
                    infra.name,
                    agent.id,
                    StringUtils.defaultIfBlank(agent.displayName, agent.id),
                    miraPermissionsService.getInfraType(infra).name(),
                    infra));
        }
        boolean hasReadableAgents = !readableAgentRefs.isEmpty();
        boolean hasAgentSelection = StringUtils.isNotBlank(agentRefs);
        if (hasAgentSelection) {
            List<PortfolioCostAgentRefRequest> selectedAgentRefs = JSON.parse(
                    agentRefs,
                    new TypeToken<List<PortfolioCostAgentRefRequest>>() {
                    });
            // Keys join infra name and agent id with a NUL separator
            Set<String> selectedAgentKeys = (selectedAgentRefs == null ? List.<PortfolioCostAgentRefRequest>of() : selectedAgentRefs).stream()
                    .filter(agentRef -> agentRef != null
                            && StringUtils.isNotBlank(agentRef.infraName)
                            && StringUtils.isNotBlank(agentRef.agentId))
                    .map(agentRef -> agentRef.infraName + "\u0000" + agentRef.agentId)
                    .collect(Collectors.toSet());
            readableAgentRefs.removeIf(readableAgentRef -> !selectedAgentKeys.contains(
                    readableAgentRef.infraName() + "\u0000" + readableAgentRef.agentId()));
        }
        return new PortfolioCostRequestContext(
                readableAgentRefs,
                settings,
                hasAgentSelection && hasReadableAgents && readableAgentRefs.isEmpty());
    }

    private static int normalizePage(int page) {
        return Math.max(0, page);
    }

    private static int normalizePageSize(int pageSize) {
        return Math.max(1, Math.min(MAX_PORTFOLIO_COST_PAGE_SIZE,
                pageSize <= 0 ? DEFAULT_PORTFOLIO_COST_PAGE_SIZE : pageSize));
    }

    @AuditedCall({"msgType", "agent-management-agents-operational-charts-get", "agentRefs", "${agentRefs}"})
    @RequestMapping(value = "/operational-chart/batch-get", method = RequestMethod.POST)
    public void getOperationalCharts(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String agentRefs) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        List<KnownAgent> agents = new ArrayList<>();
        Map<String, MiraAgentPerformanceService.OperationalQueryCountsResponse> responsesByAgentKey = new LinkedHashMap<>();
        Map<String, AbstractMiraInfra> infraByName = new LinkedHashMap<>();
        MiraSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            settings = miraSettingsService.getAgentPageSettings_AutoTXN();
            List<AgentOperationalChartRequest> parsedAgentRefs = JSON.parse(
                    agentRefs,
                    new TypeToken<List<AgentOperationalChartRequest>>() {
                    });
            for (AgentOperationalChartRequest agentRef : parsedAgentRefs == null
                    ? List.<AgentOperationalChartRequest>of()
                    : parsedAgentRefs) {
                if (agentRef == null || StringUtils.isBlank(agentRef.infraName) || StringUtils.isBlank(agentRef.agentId)) {
                    continue;
                }
                KnownAgent agent = agentsDAO.getOrNullUnsafe(agentRef.infraName, agentRef.agentId);
                if (agent == null) {
                    String agentKey = agentRef.infraName.trim() + "::" + agentRef.agentId.trim();
                    MiraAgentPerformanceService.OperationalQueryCountsResponse response = new MiraAgentPerformanceService.OperationalQueryCountsResponse();
                    response.emptyReason = "This agent is no longer available.";
                    responsesByAgentKey.put(agentKey, response);
                    continue;
                }
                AbstractMiraInfra infra = infraByName.computeIfAbsent(agentRef.infraName, ignoredInfraName -> {
                    try {
                        return infrasDAO.getMandatoryUnsafe(agentRef.infraName);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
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
        responsesByAgentKey.putAll(miraAgentPerformanceService.getOperationalCharts(agents, settings));
        writeJSON(resp, responsesByAgentKey);
    }

    @AuditedCall({"msgType", "agent-management-metrics-read"})
    @RequestMapping("/operational-query-totals/get")
    public void getOperationalQueryTotals(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        List<KnownAgent> readableAgents = new ArrayList<>();
        AuthCtx authCtx;
        MiraSettings settings;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            settings = miraSettingsService.getAgentPageSettings_AutoTXN();
        }
        if (StringUtils.isBlank(scopeId)) {
            miraAgentsService.forEachReadableAgent(authCtx, (infra, agent, permissions) -> readableAgents.add(agent));
        } else {
            scopedAgentResolver.resolveReadable(authCtx, scopeId).forEach(resolved -> readableAgents.add(resolved.agent()));
        }
        writeJSON(resp, miraAgentPerformanceService.getOperationalQueryTotals(readableAgents, settings));
    }

    private static class AgentOperationalChartRequest {
        public String infraName;
        public String agentId;
    }

    private static class PortfolioCostAgentRefRequest {
        public String infraName;
        public String agentId;
    }

    private record PortfolioCostRequestContext(
            List<MiraCostMetricsQueryService.PortfolioCostAgentRef> readableAgentRefs,
            MiraSettings settings,
            boolean filtersMatchNoAgent) {
    }

    @UIModel
    public static class ToolCallMetricsResponse {
        public TimeBucket timeBucket;
        public String viewTimezone;
        public String startInclusive;
        public String endExclusive;
        public List<JsonObject> availableToolRefs = new ArrayList<>();
        public ToolCallMetricsSummary summary = new ToolCallMetricsSummary();
        public List<ToolCallMetricPoint> rows = new ArrayList<>();
    }

    public static class ToolCallMetricsSummary {
        public Long toolCallsCount;
        public Long totalDurationMs;
        public Double totalCost;

        private void add(ToolCallMetricPoint point) {
            if (point.toolCallsCount != null) {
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
