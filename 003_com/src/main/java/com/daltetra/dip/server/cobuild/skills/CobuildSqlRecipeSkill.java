/*
 * Defines a Spring component skill for creating or editing SQL Query recipes, exposed as plain
 * values: a fixed name and description, markdown instructions, keyword phrases, a project
 * privilege, a licence check, tool names and a permission category. The instructions are written
 * with `${...}` placeholders that content() replaces with snake_case tool names through Apache
 * Commons Text StringSubstitutor. The text tells the agent to create a recipe shell, validate the
 * SQL, read the payload with line hashes and then patch it. That line-hash patch format is the one
 * CobuildTextPatchingSkill describes.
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
public class CobuildSqlRecipeSkill extends CobuildSkill {

    /**
     * The skill identifier comes from overriding skillName() rather than from a superclass
     * constructor argument as in CobuildTextPatchingSkill; it is a fixed string, identical on
     * every call.
     */
    @Override
    public String skillName() {
        return "dss-sql-recipe-builder";
    }

    /**
     * A fixed one-sentence summary kept short on purpose, while the detailed rules and examples
     * are returned separately by content().
     */
    @Override
    public String description() {
        return "Create or edit SQL Query recipes. Use this skill only when the task must end as a SQL Query recipe with a raw SQL payload.";
    }

    /**
     * Builds the instruction text from scratch on every call, with a fresh placeholder map and a
     * new StringSubstitutor each time, so nothing is cached or shared between calls or threads.
     */
    @Override
    public String content() {
        // Keys are the placeholder names used in the text below and values are the tool names that
        // replace them, e.g. `${createRecipe}` becomes `create_recipe`. Map.ofEntries throws
        // IllegalArgumentException on a duplicate key and NullPointerException on a null, so each
        // placeholder name must appear exactly once here.
        Map<String, String> placeholders = Map.<String, String>ofEntries(
                Map.entry("getRecipeCreationOptions", "get_recipe_creation_options"),
                Map.entry("createDataset", "create_dataset"),
                Map.entry("validateSqlQuery", "validate_sql_query"),
                Map.entry("createRecipe", "create_recipe"),
                Map.entry("getRecipeTextPayload", "get_recipe_text_payload"),
                Map.entry("updateRecipeTextPayload", "update_recipe_text_payload"),
                Map.entry("getRecipeStatus", "get_recipe_status"),
                Map.entry("patchRecipeDefinition", "patch_recipe_definition"));
        // StringSubstitutor uses its default `${` and `}` delimiters, so only `${name}` tokens
        // change, while `-- DKU_END_STATEMENT`, the SQL examples and the literal
        // `get_recipe_definition` pass through untouched. A `${name}` with no matching key stays
        // in the output verbatim, so any placeholder added to the text needs an entry in the map
        // above. The text block's shared leading indentation is stripped by the language rules,
        // leaving the markdown at column zero.
        return new StringSubstitutor(placeholders).replace("""
                # Daltetra DSS SQL Query Recipe Builder

                Use this skill to create or update a **SQL Query** recipe.
                This skill is **SQL Query only**. Do not use it for SQL Script.
                You must have read the Flow skill before using this skill.

                ## Relationship with the classic recipe workflow

                - This skill is additive to the classic Cobuild flow workflow. It does not replace it.
                - Use the classic recipe workflow for non-SQL recipes or when the user does not specifically need a SQL Query recipe.
                - Use this skill only when the user explicitly wants a SQL Query recipe, or when an existing SQL Query recipe must be edited as raw SQL.

                ## Scope

                - Create or update SQL Query recipes only.
                - Prefer the SQL Query recipe whenever DSS can validate the SQL as a single query or as a SQL Query multi-statement payload.
                - If the request needs multiple SQL statements inside a SQL Query recipe, separate statements with a line containing exactly `-- DKU_END_STATEMENT`.
                - Use `-- DKU_END_STATEMENT` only between statements. Do not add it for a single-statement query, and do not replace normal SQL syntax with it.
                - A typical SQL Query multi-statement payload creates or prepares intermediate temporary data first, then ends with the final `SELECT` that produces the recipe output.
                - If the user needs script-level control that cannot fit in a SQL Query recipe payload, say that this skill is not the right fit.

                ## Required Workflow

                1. Read the Flow skill if not read already.
                2. Call `${createRecipe}` with `recipeType` set to `sql_query`.
                3. Gather any missing schema, physical table name, column, join, or dialect context before writing SQL.
                4. When an input is a SQL dataset, inspect its DSS definition/settings to recover the backing connection and physical identifiers such as catalog, schema, and table. Do not guess them.
                5. Write the SQL payload yourself. Use the dataset schemas, the recovered table identifiers, and the SQL dialect implied by the selected input datasets.
                6. If the payload contains multiple statements, insert `-- DKU_END_STATEMENT` between each statement before validating or patching the recipe.
                7. Call `${validateSqlQuery}` with the drafted SQL payload, the input datasets, and the output dataset.
                8. If validation fails, fix the SQL payload and validate again. Repeat until validation succeeds or you hit a real product limitation.
                9. Call `${getRecipeTextPayload}` on the recipe shell to retrieve the current payload state with line hashes.
                10. Call `${updateRecipeTextPayload}` with a text patch that transforms the current payload into the validated SQL string.
                11. Call `${getRecipeStatus}` on the created recipe and fix any remaining errors before considering the task complete.

                ## Rules

                - Never switch to SQL Script unless the user explicitly asks for script-level control or the request cannot fit in a SQL Query recipe payload.
                - Keep the payload as a single SQL `SELECT` when that is sufficient.
                - If intermediate steps are needed, keep the recipe as `sql_query` and use `-- DKU_END_STATEMENT` between statements instead of inventing another separator.
                - In a multi-statement SQL Query recipe, make the last statement the final `SELECT` that defines the output dataset.
                - When a dataset is SQL-backed, do not guess the physical table identifier. Inspect the dataset definition/settings first.
                - Do not invent tables, columns, joins, filters, or functions that are not supported by the provided dataset schemas and SQL dialect.
                - If key context is missing, inspect the available recipe or dataset definitions before guessing.
                - If validation fails, revise the SQL itself and validate again before creating or patching the recipe.
                - If the inputs are on incompatible SQL connections, stop and explain the limitation instead of forcing the recipe.
                - Use `${createRecipe}` only to create the SQL Query recipe shell.
                - Use `${getRecipeTextPayload}` before editing raw SQL so the patch references the current payload and its line hashes.
                - Use `${updateRecipeTextPayload}` to modify raw SQL. Do not use `${patchRecipeDefinition}` to replace `/payload` with the whole SQL string, it will fail.
                - When the payload is multi-statement, preserve any required `-- DKU_END_STATEMENT` separators in the patched SQL.
                - After updating the recipe, call `${getRecipeStatus}` instead of assuming the persisted recipe is valid.

                ## Multi-statement Examples

                Example 1: create a temporary table, then return the final result

                ```sql
                CREATE TEMP TABLE recent_sales AS
                SELECT *
                FROM my_input_table
                WHERE sale_date >= DATE '2025-01-01';
                -- DKU_END_STATEMENT
                SELECT region, COUNT(*) AS row_count
                FROM recent_sales
                GROUP BY region;
                ```

                Example 2: prepare intermediate rows, then aggregate in the last SELECT

                ```sql
                CREATE TEMP TABLE high_profit_rows AS
                SELECT region, profit
                FROM my_input_table
                WHERE profit > 100000;
                -- DKU_END_STATEMENT
                SELECT region, AVG(profit) AS avg_profit
                FROM high_profit_rows
                GROUP BY region;
                ```

                Example 3: if a procedure or other advanced statement could confuse DSS splitting, force the split manually

                ```sql
                CREATE PROCEDURE myproc(IN threshold INT)
                BEGIN
                    INSERT INTO tmp_table
                    SELECT *
                    FROM my_input_table
                    WHERE score > threshold;
                END;
                -- DKU_END_STATEMENT
                CALL myproc(42);
                -- DKU_END_STATEMENT
                SELECT *
                FROM tmp_table;
                ```

                In all multi-statement SQL Query recipes, the last `SELECT` is the one that defines the output dataset.

                ## Editing Existing SQL Query Recipes

                - Use `get_recipe_definition` when you need the structured recipe definition.
                - Use `${getRecipeTextPayload}` and `${updateRecipeTextPayload}` when the user wants to edit the raw SQL text itself.
                - For large payloads, retrieve only the relevant range with `fromLine` and `maxLineCount`, then patch the targeted region.
                - Do not patch the SQL payload as JSON.

                ## Response Style

                - Be explicit about the drafted SQL, the validation result, and the creation plus patch steps.
                - Keep the final answer concise and operational.
                """);
    }

    /**
     * Four fixed lower-case phrases tied to this skill; List.of returns an immutable list, so
     * callers cannot add to it.
     */
    @Override
    public List<String> keywordsForAutoSelection() {
        return List.of("sql recipe", "sql query recipe", "query recipe", "write sql");
    }

    /**
     * Requires the WRITE_CONF project-level privilege, which fits the instructions' steps that
     * create recipes and patch their payloads.
     */
    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    /**
     * Each predicate tests a licensed profile; this one just reads the profile's maySQL field, so
     * the check passes exactly when that field is true.
     */
    @Override
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of(profile -> profile.maySQL);
    }

    /**
     * Three tool names, each of which also appears as a value in content()'s placeholder map; the
     * other five tools that map names, such as create_recipe, are not in this list.
     */
    @Override
    public List<String> getTools() {
        return List.of(
                "validate_sql_query",
                "get_recipe_text_payload",
                "update_recipe_text_payload"
        );
    }

    /**
     * A single-element immutable set placing this skill in the SQL permission category only.
     */
    @Override
    public Set<CobuildPermissionCategory> getCategories() {
        return Set.of(CobuildPermissionCategory.SQL);
    }
}
