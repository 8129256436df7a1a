/*
 * Defines a read-only semantic-model query skill with two renderings: the full SKILL.md, and a
 * consumer CONSUMER_SKILL.md that also names the insight-catalog search tool. The consumer tool
 * list is fixed and filtered against the tools actually offered, rather than derived from the
 * unlocked tools. Availability depends only on a global admin setting, not on the caller. It
 * requires READ_CONF, a profile with mayReadProjectContent, and belongs to the SQL category.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildSemanticModelInterrogationSkill extends CobuildSkill {

    public static final String SKILL_NAME = "semantic-models";

    protected CobuildSemanticModelInterrogationSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Use this skill for read-only questions that should be answered from a DSS semantic model. " +
               "Prefer this over raw dataset SQL when the user asks in business terms, references semantic-model entities or metrics, " +
               "or wants Cobuild to translate natural language into SQL and run it.";
    }

    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        return Set.of(CobuildPermissionCategory.SQL);
    }

    @Override
    public String content() {
        // Only three placeholders are filled here; a searchSemanticModels placeholder in SKILL.md
        // would remain literal, because that mapping exists only in the consumer rendering.
        return new StringSubstitutor(Map.of(
                "runSemanticModelQuery", "run_semantic_model_query",
                "createChatChart", "create_chat_chart",
                "getChartGenerationContext", "get_chart_generation_context"
        )).replace(staticSkillMdContent());
    }

    @Override
    public String consumerContent() {
        // This reads CONSUMER_SKILL.md through the base class, so if the file is absent the call
        // throws UncheckedIOException. Callers are expected to check hasConsumerSkill first, as
        // isAvailableInConsumerMode does.
        return new StringSubstitutor(Map.of(
                "searchSemanticModels", "search_cobuild_insight_catalog",
                "runSemanticModelQuery", "run_semantic_model_query",
                "createChatChart", "create_chat_chart",
                "getChartGenerationContext", "get_chart_generation_context"
        )).replace(staticConsumerSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("semantic model", "business metric", "query semantic model", "ask the semantic model", "natural language sql", "semantic layer");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of(p -> p.mayReadProjectContent);
    }

    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of("run_semantic_model_query", "get_chart_generation_context", "create_chat_chart");
    }

    @Override
    public List<String> consumerTools(List<CobuildTool.CobuildToolMeta<?, ?>> availableTools) {
        // Consumer mode adds search_cobuild_insight_catalog, which getToolNamesUnlockedByThisSkill
        // omits, and keeps the order listed here. For example, if only create_chat_chart and
        // run_semantic_model_query are offered, the result is [run_semantic_model_query,
        // create_chat_chart]. If none match, the list is empty and consumer mode is unavailable.
        return List.of(
                        "search_cobuild_insight_catalog",
                        "run_semantic_model_query",
                        "get_chart_generation_context",
                        "create_chat_chart"
                ).stream()
                .filter(toolName -> availableTools.stream().anyMatch(tool -> tool.toolName().equals(toolName)))
                .toList();
    }

    @Override
    public boolean isAvailable(DSSAuthCtx authCtx) {
        // authCtx is ignored; every user gets the same answer from the admin setting.
        return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
    }
}
