/*
 * Works out which tools and skills a conversation may use, based on its scope key and the user's
 * project. The static predicates classify one tool's metadata each: isMiraTool and isConsumerTool
 * check a name allowlist plus privilege or permission conditions, and isToolAllowedInScope picks
 * which check applies to a given scope key. getScopedCatalog lists the tools visible to the caller
 * inside one read transaction. For Coask keys it keeps only consumer tools, then hands that
 * filtered list to the skill service so skills are listed against the same tools.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.skills.CobuildSkillService;
import com.daltetra.dip.server.cobuild.tools.CobuildAddSourcesAttachmentTool;
import com.daltetra.dip.server.cobuild.tools.CobuildAskQuestionToUserTool;
import com.daltetra.dip.server.cobuild.tools.CobuildGetRecipeTextPayloadTool;
import com.daltetra.dip.server.cobuild.tools.CobuildGetSkillReferenceFileTool;
import com.daltetra.dip.server.cobuild.tools.CobuildGetSkillTool;
import com.daltetra.dip.server.cobuild.tools.CobuildTestFormulaExpressionTool;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildCreateChatChartTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildDisplayInsightTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildGetChartGenerationContextTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildReadChartDataTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildReadChartDefTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildGetObjectsMetadataTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildGetDashboardTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildListDashboardsTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildListInsightsTool;
import com.daltetra.dip.server.cobuild.tools.datacollections.CobuildListDataCollectionContentTool;
import com.daltetra.dip.server.cobuild.tools.dataquality.CobuildGetDatasetDataQualityRulesTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildGetDatasetSettings;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildQuerySqlDatasetsTool;
import com.daltetra.dip.server.cobuild.tools.flow.CobuildGetFlowOverviewTool;
import com.daltetra.dip.server.cobuild.tools.flow.CobuildGetZoneMetadataTool;
import com.daltetra.dip.server.cobuild.tools.flow.CobuildListObjectsInZoneTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeDefinitionTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeStatusTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildListRecipesTool;
import com.daltetra.dip.server.cobuild.tools.search.CoaskSearchCatalogTool;
import com.daltetra.dip.server.cobuild.tools.semanticmodels.RunSemanticModelQueryTool;
import com.daltetra.dip.server.cobuild.tools.wiki.CobuildGetWikiArticleTool;
import com.daltetra.dip.server.cobuild.tools.wiki.CobuildListWikiArticlesTool;
import com.daltetra.dip.server.cobuild.tools.wiki.CobuildSearchWikiArticlesTool;
import com.daltetra.dip.server.cobuild.tools.workspaces.CobuildListWorkspaceContentTool;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildCatalogService {
    /**
     * Privileges a Coask tool is allowed to require; isConsumerTool rejects a tool needing
     * anything outside this pair, and a tool requiring none passes because containsAll on an empty
     * set is true.
     */
    private static final Set<Privileges.ProjectLevelPrivilegeType> COASK_ALLOWED_PRIVILEGES =
        Set.of(Privileges.ProjectLevelPrivilegeType.READ_CONF, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);

    /**
     * Membership is by exact toolName string, taken from each tool's META; a name here is
     * necessary but not sufficient, since isConsumerTool also checks permission mode and
     * privileges.
     */
    private static final Set<String> COASK_TOOL_ALLOWLIST = Set.of(
        CobuildAddSourcesAttachmentTool.META.toolName(),
        CobuildAskQuestionToUserTool.META.toolName(),
        CobuildCreateChatChartTool.META.toolName(),
        CobuildDisplayInsightTool.META.toolName(),
        CobuildGetChartGenerationContextTool.META.toolName(),
        CobuildGetDashboardTool.META.toolName(),
        CobuildReadChartDefTool.META.toolName(),
        CobuildGetDatasetDataQualityRulesTool.META.toolName(),
        CobuildGetDatasetSettings.META.toolName(),
        CobuildGetFlowOverviewTool.META.toolName(),
        CobuildGetObjectsMetadataTool.META.toolName(),
        CobuildGetRecipeDefinitionTool.META.toolName(),
        CobuildGetRecipeStatusTool.META.toolName(),
        CobuildGetRecipeTextPayloadTool.META.toolName(),
        CobuildGetSkillReferenceFileTool.META.toolName(),
        CobuildGetSkillTool.META.toolName(),
        CobuildGetWikiArticleTool.META.toolName(),
        CobuildGetZoneMetadataTool.META.toolName(),
        CobuildListDataCollectionContentTool.META.toolName(),
        CobuildListDashboardsTool.META.toolName(),
        CobuildListInsightsTool.META.toolName(),
        CobuildListObjectsInZoneTool.META.toolName(),
        CobuildListRecipesTool.META.toolName(),
        CobuildListWikiArticlesTool.META.toolName(),
        CobuildListWorkspaceContentTool.META.toolName(),
        CobuildQuerySqlDatasetsTool.META.toolName(),
        CobuildReadChartDataTool.META.toolName(),
        CoaskSearchCatalogTool.META.toolName(),
        CobuildSearchWikiArticlesTool.META.toolName(),
        CobuildTestFormulaExpressionTool.META.toolName(),
        RunSemanticModelQueryTool.META.toolName()
    );

    /**
     * Literal names and META-derived names are matched the same way, by exact string against
     * toolName().
     */
    private static final Set<String> MIRA_TOOL_ALLOWLIST = Set.of(
        "am_run_scan",
        "am_enable_monitoring",
        "am_read_risk_taxonomy",
        "am_read_risk_assessment",
        "am_write_risk_assessment",
        "am_navigate_to_page",
        "am_list_infras",
        "am_list_agents",
        "am_list_metric_ids",
        "am_read_metric_series",
        "am_read_global_kpi_definitions",
        "am_read_recent_activity",
        "am_read_portfolio_costs",
        "am_get_agent_metadata_fields",
        "am_get_agent_metadata",
        "am_patch_agent_metadata",
        "am_get_agent_settings",
        "am_patch_agent_settings",
        "am_get_alert_configurations",
        "am_patch_alert_configuration",
        "am_create_alert_configuration",
        "am_run_alert_evaluation",
        "am_list_open_alert_occurrences",
        "am_set_alert_occurrence_flags",
        "get_skill_reference_file",
        CobuildAskQuestionToUserTool.META.toolName(),
        CobuildGetSkillTool.META.toolName()
    );

    @Autowired
    private CobuildToolExecutionService toolExecutionService;
    @Autowired
    private CobuildSkillService skillService;
    @Autowired
    private TransactionService transactionService;

    /**
     * Result of getScopedCatalog: the skills listed against the final tool list, and that tool
     * list itself.
     */
    public record ScopedCatalog(List<CobuildSkill> skills, List<CobuildTool.CobuildToolMeta<?, ?>> tools) {}

    /**
     * A listed tool qualifies if it is not project scoped, or if it is project scoped but requires
     * no project privileges. For example, a listed project-scoped tool requiring READ_CONF fails,
     * while the same tool without project scope passes whatever it requires.
     */
    public static boolean isMiraTool(CobuildTool.CobuildToolMeta<?, ?> tool) {
        return MIRA_TOOL_ALLOWLIST.contains(tool.toolName())
            && (!tool.isProjectScopedTool() || tool.requiredProjectPrivileges().isEmpty());
    }

    /**
     * The order of the checks matters. A Mira key is tested first, so in Mira scope only
     * isMiraTool decides and the isMiraOnly and isConsumerOnly flags are not consulted. Otherwise
     * Mira-only tools are refused, Coask keys need isConsumerTool, and any other key accepts every
     * tool that is not consumer-only.
     */
    public static boolean isToolAllowedInScope(CobuildTool.CobuildToolMeta<?, ?> tool, String scopeKey) {
        if (CobuildConversationScope.isMiraProjectKey(scopeKey)) {
            return isMiraTool(tool);
        }
        if (tool.isMiraOnly()) {
            return false;
        }
        return CobuildConversationScope.isCoaskProjectKey(scopeKey)
            ? isConsumerTool(tool)
            : !tool.isConsumerOnly();
    }

    public ScopedCatalog getScopedCatalog(DSSAuthCtx authCtx, String projectKey) {
        List<CobuildSkill> skills;
        List<CobuildTool.CobuildToolMeta<?, ?>> tools;
        // Both the tool listing and the skill listing run inside a single read transaction, which
        // try-with-resources closes even if either call throws.
        try (Transaction ignored = transactionService.beginRead()) {
            tools = toolExecutionService.listToolsMeta(authCtx, projectKey);
            // Filtering happens before listSkills so that the skill service receives the narrowed
            // list rather than every tool visible to the user.
            if (CobuildConversationScope.isCoaskProjectKey(projectKey)) {
                tools = tools.stream()
                    .filter(CobuildCatalogService::isConsumerTool)
                    .toList();
            }
            skills = skillService.listSkills(authCtx, projectKey, tools);
        }
        return new ScopedCatalog(skills, tools);
    }

    /**
     * All three conditions must hold: the name is on the Coask allowlist, the default permission
     * mode is not ASK, and every required privilege is READ_CONF or READ_DASHBOARDS. A tool
     * requiring only READ_DASHBOARDS passes, and one requiring any other privilege fails.
     */
    public static boolean isConsumerTool(CobuildTool.CobuildToolMeta<?, ?> tool) {
        return COASK_TOOL_ALLOWLIST.contains(tool.toolName())
            && tool.getToolPermissionDefinition(null).toolMode() != CobuildToolPermissionDefaultMode.ASK
            && COASK_ALLOWED_PRIVILEGES.containsAll(tool.requiredProjectPrivileges());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.catalog");
}
