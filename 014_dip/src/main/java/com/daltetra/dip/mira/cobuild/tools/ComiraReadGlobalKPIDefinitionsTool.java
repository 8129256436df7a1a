/*
 * Exposes a no-input assistant tool that returns the global Business KPI definitions. It reads
 * them from the agent page settings held by MiraSettingsService and drops null entries. The same
 * guards as the other Agent Management tools run first. META supplies the name, description and
 * input type and builds a new handler per call.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.MiraSettingsService;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class ComiraReadGlobalKPIDefinitionsTool extends CobuildTool<NoInput, ComiraReadGlobalKPIDefinitionsTool.Result> {
    public static final String TOOL_NAME = "am_read_global_kpi_definitions";

    /**
     * Holds the KPI definitions exactly as stored, minus nulls, with no reshaping.
     */
    public record Result(List<BusinessKPI> definitions) {}

    public static final CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }

        @Override public String description() {
            return "Return global Business KPI definitions, including IDs, labels, types and conversation evaluation parameters. These are distinct from inline agent KPIs and dynamic metadata. Read agent KPI bindings with am_get_agent_settings. To read values, discover exact metric IDs with am_list_metric_ids, then use am_read_metric_series.";
        }

        @Override public Class<NoInput> requestClass() { return NoInput.class; }

        @Override public boolean isProjectScopedTool() { return false; }

        @Override public boolean isMiraOnly() { return true; }

        @Override public CobuildTool<NoInput, Result> buildHandler() { return new ComiraReadGlobalKPIDefinitionsTool(); }
    };

    @Autowired private MiraSettingsService settingsService;

    /**
     * The completion message reports the size of the filtered list, so null entries in the stored
     * settings are not counted.
     */
    @Override public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.READ_MIRA_GLOBAL_KPI_DEFINITIONS.STARTED", "**Reading** global Agent Management KPI definitions"),
                result -> translate(context, "COBUILD.ACTIVITY.READ_MIRA_GLOBAL_KPI_DEFINITIONS.COMPLETED", "**Read** global Agent Management KPI definitions (%d definitions)".formatted(result.definitions().size()), "count", result.definitions().size()));
    }

    /**
     * No transaction is opened here; the settings are fetched through a single service call.
     */
    @Override public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // Nulls are filtered out so callers never see empty slots. Stream.toList returns an
        // unmodifiable list, so the result cannot be altered through Result.
        return new Result(settingsService.getAgentPageSettings_AutoTXN().businessKPIs.stream().filter(Objects::nonNull).toList());
    }

    /**
     * Returns no event, matching the other Agent Management tools.
     */
    @Override public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) { return CobuildWt1Event.NO_EVENT; }
}
