/*
 * Defines the skill for answering questions with read-only SQL over existing SQL-backed datasets,
 * in a full form and a consumer form. CobuildSkillService offers it only to users allowed the SQL
 * category, with READ_CONF on the project and a profile that may read project content. Its name is
 * on the Coask allowlist, so the consumer texts are used there. Loading it unlocks the query and
 * validation tools, which otherwise stay hidden.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildSqlDatasetInterrogationSkill extends CobuildSkill {

    public static final String SKILL_NAME = "dss-sql-dataset-interrogation";

    public CobuildSqlDatasetInterrogationSkill() {
        super(SKILL_NAME);
    }

    @Override
    public String description() {
        return "Use this skill for any request that requires inspecting, combining, ranking, or summarizing data only from existing SQL-backed DSS datasets, regardless of whether the user wants to persist a recipe. If the user asks for an answer from selected datasets, attempt read-only SQL interrogation before considering any Flow modification. Do not read this skill before knowing if the dataset is SQL based by using get_objects_metadata.";
    }

    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        return Set.of(CobuildPermissionCategory.SQL);
    }

    /**
     * Fills ${...} placeholders in the skill markdown with tool names and with
     * CobuildSqlRecipeSkill.SKILL_NAME, so the markdown follows that constant; placeholders not in
     * the map are left as written.
     */
    @Override
    public String content() {
        return new StringSubstitutor(Map.of(
                "querySqlDatasets", "query_sql_datasets",
                "sqlValidator", "validate_sql_query",
                "sqlRecipeSkill", CobuildSqlRecipeSkill.SKILL_NAME
        )).replace(staticSkillMdContent());
    }

    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of(
                "sql dataset",
                "query dataset",
                "run a query",
                "query these datasets",
                "query this dataset",
                "run sql",
                "select query",
                "answer from sql",
                "count rows",
                "group by",
                "without modifying the flow",
                "just answer"
        );
    }

    /**
     * READ_CONF is enough because this skill only reads data, whereas the recipe skill asks for
     * WRITE_CONF.
     */
    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of(profile -> profile.mayReadProjectContent);
    }

    @Override
    public String consumerDescription() {
        return "This skill lets you answer read-only analytical questions directly from SQL-backed DSS datasets by running a constrained SQL query and returning the result in chat, without creating or modifying Flow objects.";
    }

    /**
     * Only the query tool name is substituted into the consumer markdown.
     */
    @Override
    public String consumerContent() {
        return new StringSubstitutor(Map.of(
                "querySqlDatasets", "query_sql_datasets"))
                .replace(staticConsumerSkillMdContent());
    }

    /**
     * validate_sql_query is also unlocked by CobuildSqlRecipeSkill, so it becomes visible when
     * either skill is active.
     */
    @Override
    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of(
                "query_sql_datasets",
                "validate_sql_query"
        );
    }
}
