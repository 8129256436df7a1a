/*
 * Defines the skill for answering questions by running read-only SQL against existing SQL-backed
 * datasets. It needs only READ_CONF on the project and the mayReadProjectContent profile
 * capability. The user must also hold the SQL Cobuild permission category, which the skill service
 * checks first. Its rendered SKILL.md names the query and validation tools and a separate SQL
 * recipe skill, and loading it makes the two query tools visible.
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

/**
 * Skill for lightweight SQL interrogation of existing DSS datasets.
 *
 * <p>Use this when the user asks for analysis, answers, counts, aggregations, joins, filters,
 * rankings, or summaries from existing SQL-backed datasets, regardless of whether they ask to
 * persist a recipe.</p>
 */
@Component
public class CobuildSqlDatasetInterrogationSkill extends CobuildSkill {

    /**
     * The base class uses this as the bundled folder that holds SKILL.md, and the skill service
     * uses it as the registry key.
     */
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
        // The skill service requires the user's allowed categories to contain SQL before any
        // privilege check runs.
        return Set.of(CobuildPermissionCategory.SQL);
    }

    @Override
    public String content() {
        // sqlRecipeSkill resolves to another skill's name rather than to a tool name; unknown
        // placeholders in SKILL.md stay as written.
        return new StringSubstitutor(Map.of(
                "querySqlDatasets", "query_sql_datasets",
                "sqlValidator", "validate_sql_query",
                "sqlRecipeSkill", "dss-sql-recipe-builder"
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
                "just answer");
    }

    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        // Only read access to the project's configuration is required, unlike the editing skills,
        // which need WRITE_CONF.
        return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of(profile -> profile.mayReadProjectContent);
    }

    @Override
    public List<String> getTools() {
        // Both tools stay hidden from the model unless this skill, or another active skill that
        // lists them, is loaded.
        return List.of("query_sql_datasets", "validate_sql_query");
    }
}
