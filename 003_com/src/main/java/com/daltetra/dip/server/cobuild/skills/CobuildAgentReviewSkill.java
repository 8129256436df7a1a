/*
 * Defines the agent-review skill for creating, running and reading Agent Reviews and their tests.
 * content fills the static skill text with tool names from an inline placeholder map, built anew
 * on each call, using the shaded copy of the commons-text StringSubstitutor. Using the skill
 * depends on the mayReviewAgent profile capability, and the skill sits in the AIML category. The
 * tool list matches the placeholder values one for one.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dss.shadelib.org.apache.commons.text.StringSubstitutor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;

@Component
public class CobuildAgentReviewSkill extends CobuildSkill {
    public CobuildAgentReviewSkill() {
        // The skill name is a literal here, with no SKILL_NAME constant.
        super("agent-review");
    }

    @Override
    public String description() {
        // The last bullet is an instruction to load the skill first, not a capability.
        return """
            This skill explains how to create and manage Agent Reviews, including:
            - Adding, deleting, listing, updating and enriching review tests.
            - Importing review tests from a dataset.
            - Running Agent Review tests.
            - Reading existing reviews.
            - Always loading this skill before creating, modifying or running an Agent Review.
            """;
    }

    @Override
    public String content() {
        // Substitution happens inline here, with no renderReferenceContent override in this class;
        // for example, ${listAgentReviewsTool} becomes list_agent_reviews.
        return new StringSubstitutor(Map.ofEntries(
            Map.entry("createAgentReviewTool", "create_agent_review"),
            Map.entry("createAgentReviewTestsTool", "create_agent_review_tests"),
            Map.entry("generateAgentReviewTestExpectationsTool", "generate_answer_and_expectations_for_tests_agent_review"),
            Map.entry("getAgentReviewTool", "get_agent_review"),
            Map.entry("getAgentReviewRunTool", "get_agent_review_run"),
            Map.entry("getAgentVersionSettingsTool", "get_agent_version_settings"),
            Map.entry("listAgentReviewRunsTool", "list_agent_review_runs"),
            Map.entry("listAgentReviewTestsTool", "list_agent_review_tests"),
            Map.entry("listAgentReviewsTool", "list_agent_reviews"),
            Map.entry("listAgentsTool", "list_agents"),
            Map.entry("listAgentVersionsTool", "list_agent_versions"),
            Map.entry("runAgentReviewTestsTool", "run_agent_review_tests"),
            Map.entry("deleteTestAgentReviewTool", "delete_test_agent_review"),
            Map.entry("getDatasetSettingsTool", "get_dataset_settings"),
            Map.entry("importDatasetAsAgentReviewTestsTool", "import_dataset_as_agent_review_tests"),
            Map.entry("updateTestAgentReviewTool", "update_test_agent_review")
        )).replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        // "evaluate" also appears among the agent-eval skill's keywords.
        return List.of("agent review", "evaluate", "agent regression");
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        // A single capability check, mayReviewAgent.
        return List.of(
            profile -> profile.mayReviewAgent
        );
    }

    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        return Set.of(CobuildPermissionCategory.AIML);
    }

    @Override
    public List<String> getTools() {
        // Sixteen tool names, the same set as the placeholder values in content.
        return List.of(
            "create_agent_review",
            "run_agent_review_tests",
            "list_agents",
            "list_agent_versions",
            "get_agent_review",
            "get_agent_version_settings",
            "create_agent_review_tests",
            "generate_answer_and_expectations_for_tests_agent_review",
            "list_agent_review_tests",
            "list_agent_review_runs",
            "get_agent_review_run",
            "list_agent_reviews",
            "delete_test_agent_review",
            "get_dataset_settings",
            "import_dataset_as_agent_review_tests",
            "update_test_agent_review"
        );
    }
}
