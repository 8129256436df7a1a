/*
 * Exposes a chat-assistant tool that returns the metric IDs available across the readable agents
 * chosen by an optional inventory filter. The META descriptor supplies the tool name, description,
 * request type and scope flags, and builds a new handler. The handler's execute method checks the
 * conversation and product mode, passes the filter to the metrics service and returns its list
 * unchanged. No analytics event is emitted.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.server.api.mira.PublicMiraAgentSearchService;
import com.daltetra.dip.server.api.mira.PublicMiraMetricsService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraListMetricIdsTool extends CobuildTool<ComiraListMetricIdsTool.Request, List<PublicMiraMetricsService.AvailableMetricId>> {

    public static final String TOOL_NAME = "am_list_metric_ids";

    public record Request(
            @JsonSchemaDoc("Optional inventory filters selecting readable agents. Use the same filter when reading metrics.")
            PublicMiraAgentSearchService.@Nullable AgentFilter agentFilter
    ) {}

    /**
     * Tool descriptor: it reports the tool as not project-scoped and restricted to Mira, and each
     * buildHandler call returns a new handler instance.
     */
    public static final CobuildToolMeta<Request, List<PublicMiraMetricsService.AvailableMetricId>> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Discover the union of metric IDs available on the selected readable Agent Management agents, "
                + "using the public metrics API's capability and KPI catalog. Each entry indicates supportsBuckets and "
                + "supportsTimeSeries. Use IDs unchanged with am_read_metric_series when supportsBuckets is true. "
                + "Availability on one selected agent does not imply availability or recorded data on every agent.";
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
        public CobuildTool<Request, List<PublicMiraMetricsService.AvailableMetricId>> buildHandler() {
            return new ComiraListMetricIdsTool();
        }
    };

    /**
     * execute dereferences this field directly, so it must be injected on the handler before
     * execute runs.
     */
    @Autowired private PublicMiraMetricsService metricsService;

    @Override
    public List<PublicMiraMetricsService.AvailableMetricId> execute(ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // A null agentFilter is replaced by a new empty AgentFilter, so the service always
        // receives a non-null filter. What an empty filter selects is decided by the service.
        return metricsService.getAvailableMetricIds(
                context.authCtx(),
                request.agentFilter() == null ? new PublicMiraAgentSearchService.AgentFilter() : request.agentFilter());
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, List<PublicMiraMetricsService.AvailableMetricId> result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
