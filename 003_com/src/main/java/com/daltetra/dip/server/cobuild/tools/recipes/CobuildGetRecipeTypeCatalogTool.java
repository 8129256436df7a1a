/*
 * Builds the catalog of recipe types that the get_recipe_type_catalog tool returns, one entry per
 * built-in SupportedRecipe value plus one per plugin recipe known to the plugin recipe service.
 * execute reads from the caller's auth context whether code is allowed and passes that flag to
 * listSupportedRecipeTypes. That method drops PYTHON when the flag is false, maps built-ins
 * through getSelectionInfo's hand-written descriptions and guidance, and maps plugins through
 * getPluginSelectionInfo's generated text, built-ins first. META declares the tool to the
 * framework: its name and description, a NoInput request, the READ_CONF project privilege, a
 * content-reading profile check and a factory that builds a new handler; no telemetry event is
 * emitted.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.plugins.CobuildPluginRecipeService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from the injected plugin service, so each handler built by META only reads enum
 * data and the plugin list at call time.
 */
public class CobuildGetRecipeTypeCatalogTool extends CobuildTool<NoInput, CobuildGetRecipeTypeCatalogTool.Result> {

    /**
     * Public so other code can refer to this tool by the same identifier that META.toolName
     * reports.
     */
    public static final String TOOL_NAME = "get_recipe_type_catalog";

    /**
     * Field-injected by Spring; it stays null until the container injects it, and
     * listSupportedRecipeTypes dereferences it on every execute.
     */
    @Autowired
    private CobuildPluginRecipeService cobuildPluginRecipeService;

    /**
     * One catalog entry: the recipe type string the caller should use, a one-line description,
     * ordered guidance sentences, and alternative names for the type.
     */
    private record RecipeTypeInfo(String recipeType, String description, List<String> guidance, List<String> aliases) {
        /**
         * Built-in entries go through this constructor, so their type string is the enum's label
         * and their aliases come from the enum, while plugin entries use the canonical constructor
         * with an empty alias list.
         */
        RecipeTypeInfo(SupportedRecipe recipeType, String description, List<String> guidance) {
            this(recipeType.label, description, guidance, recipeType.aliases());
        }
    }

    /**
     * count is always the size of recipeTypes because execute derives it from the same list.
     */
    public record Result(List<RecipeTypeInfo> recipeTypes, int count) {}

    /**
     * Static descriptor the framework reads to register, describe and authorize the tool before
     * any handler exists.
     */
    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<NoInput, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // Text describing the tool; it steers callers to consult this catalog before asking
            // for per-type documentation or creating a recipe.
            return "List all supported recipe types with a short description and selection guidance. Use this to pick the right recipe type before requesting detailed documentation or creating a recipe.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Only read access to the project configuration is required, since the tool reads no
            // project data.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The caller's license profile must allow reading project content; each predicate in
            // this list is checked against that profile.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            // Returns a new handler per call instead of a shared instance, so no handler state is
            // reused across executions.
            return new CobuildGetRecipeTypeCatalogTool();
        }
    };

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // Listing the catalog produces no telemetry event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext toolExecutionContext, NoInput request) {
        // isSafeCodeAllowed decides whether code-based recipe types are offered; in
        // listSupportedRecipeTypes only PYTHON depends on it.
        List<RecipeTypeInfo> recipeTypes = listSupportedRecipeTypes(toolExecutionContext.authCtx().isSafeCodeAllowed());
        // count repeats the list size so the caller does not have to count entries.
        return new Result(recipeTypes, recipeTypes.size());
    }

    /**
     * Example: with includeCodeRecipeTypes false, every SupportedRecipe value except PYTHON is
     * mapped in enum declaration order, then one entry per plugin recipe is appended in the order
     * the service returns them; with true, PYTHON keeps its enum position. Stream.toList yields an
     * unmodifiable list.
     */
    private List<RecipeTypeInfo> listSupportedRecipeTypes(boolean includeCodeRecipeTypes) {
        // Python recipes are only offered when the user is allowed to write code
        var builtInRecipes = Arrays.stream(SupportedRecipe.values())
                .filter(recipeType -> includeCodeRecipeTypes || recipeType != SupportedRecipe.PYTHON)
                .map(this::getSelectionInfo);
        // Plugin recipes are listed whatever the code flag is; the filter above only ever removes
        // PYTHON.
        var pluginRecipes = cobuildPluginRecipeService.listSupportedPluginRecipes().stream()
                .map(this::getPluginSelectionInfo);
        // concat keeps built-in entries ahead of plugin entries, and neither stream is
        // deduplicated against the other.
        return Stream.concat(builtInRecipes, pluginRecipes).toList();
    }

    /**
     * Maps an enum value to its fixed description and guidance. Every case returns, so control
     * only falls past the switch for a value that has no case.
     */
    private RecipeTypeInfo getSelectionInfo(SupportedRecipe recipeType) {
        switch (recipeType) {
            // The guidance here names the get_skill tool and the `prepare` skill, so those names
            // must match what the skill tools accept.
            case PREPARE:
                return new RecipeTypeInfo(
                        SupportedRecipe.PREPARE,
                        "Apply preparation steps to clean, enrich, reshape, standardize, or derive columns from one input dataset.",
                        List.of("Use when the requested logic is a readable sequence of row-level transformations rather than custom code.",
                                "Use it for cleanup, normalization, feature derivation, parsing, renaming, and helper-column creation.",
                                "Group compatible cleanup operations into one coherent preparation chain rather than scattering them across later recipes.",
                                "Prefer purpose-built preparation steps over custom formulas or code when a processor already covers the operation.",
                                "If the `prepare` skill is not already active, load it with get_skill before creating or patching any Prepare recipe, or before trying to parse dates or change column storage types or meanings."));
            // Guidance contrasts this type with split, the multi-output case.
            case SAMPLING:
                return new RecipeTypeInfo(
                        SupportedRecipe.SAMPLING,
                        "Filter rows and/or draw samples from a single input dataset before downstream processing.",
                        List.of("Use when the main objective is to keep only one filtered subset or draw one representative sample.",
                                "Prefer this over split when only one output subset is needed.",
                                "Define row-selection rules precisely, especially when business filters and random sampling are combined.",
                                "Make sure filtered columns already have the right technical type when numeric or temporal comparisons are required."));
            case DISTINCT:
                return new RecipeTypeInfo(
                        SupportedRecipe.DISTINCT,
                        "Deduplicate rows by selected key columns or by whole-row values, with optional duplicate counts.",
                        List.of("Use when the output should contain only unique combinations of selected columns, or unique whole rows when all columns define the distinctness.",
                                "Prefer this over grouping when the task is pure deduplication rather than aggregation.",
                                "Keep only the columns whose uniqueness matters, because non-key metrics are not aggregated here.",
                                "Optional duplicate counts are useful when you need to audit repeated business keys before downstream use."));
            // Guidance contrasts this type with topn: sort keeps every row, while topn keeps only
            // a ranked subset.
            case SORT:
                return new RecipeTypeInfo(
                        SupportedRecipe.SORT,
                        "Order rows by one or more columns when final output order itself matters.",
                        List.of("Use when final row order itself matters, such as for exports, review queues, or handoff datasets.",
                                "Prefer this over topn when the full dataset must remain available and only row order matters.",
                                "Verify that the target storage and downstream consumer preserve write order before relying on the physical dataset order.",
                                "Choose a complete ordering specification when deterministic output matters."));
            // Guidance steers "top per group" requests here rather than to window, unless ranking
            // columns are wanted in the output.
            case TOPN:
                return new RecipeTypeInfo(
                        SupportedRecipe.TOPN,
                        "Keep the top or bottom rows globally or within optional groups according to ranking order.",
                        List.of("Use when only the highest-ranked, lowest-ranked, latest, or earliest rows should remain in the output.",
                                "Prefer this over sort when only a ranked subset should remain.",
                                "For requests like 'top', 'best', or 'number one per group', prefer this over window unless the user explicitly needs row-level ranking columns in the output.",
                                "Constrain ordering carefully to avoid ambiguous ties across engines.",
                                "Use grouping keys only when ranking must restart independently for each business partition."));
            // Guidance contrasts this type with grouping: window keeps one row per input record,
            // grouping collapses rows.
            case WINDOW:
                return new RecipeTypeInfo(
                        SupportedRecipe.WINDOW,
                        "Compute rolling, ranked, lagged, or cumulative metrics while preserving row granularity.",
                        List.of("Use when the output must keep one row per original record while adding rolling, ranked, lagged, or cumulative metrics.",
                                "Prefer this over grouping when row granularity must be preserved.",
                                "If a partitioning or ordering column does not exist yet, create it upstream first instead of trying to synthesize it inside the window step.",
                                "Partitioning and ordering columns define the business meaning of the derived metrics, so choose them explicitly."));
            // Guidance separates this query-style recipe from script-level SQL work such as DDL or
            // several statements.
            case SQL_QUERY:
                return new RecipeTypeInfo(
                        SupportedRecipe.SQL_QUERY,
                        "Generate or edit a SQL Query recipe backed by a raw SQL SELECT statement.",
                        List.of("Use when the task is to create a SQL Query recipe from natural language or to update the SQL text of an existing SQL Query recipe.",
                                "Prefer this over SQL Script when the goal is a recipe that DSS can validate and manage as a SQL query.",
                                "This recipe type requires the 'Write unisolated code' permission and is hidden for users without that right.",
                                "Use it only when the generated SQL should stay in a query-style recipe, not when you need full script-level control over DDL or multiple statements."));
            // Only reached when listSupportedRecipeTypes is called with the code flag true,
            // because the filter removes PYTHON otherwise.
            case PYTHON:
                return new RecipeTypeInfo(
                        SupportedRecipe.PYTHON,
                        "Create or edit Python code recipes that transform datasets with DSS Python APIs.",
                        List.of("Use when the requested transformation cannot be modeled safely with visual recipe settings.",
                                "Prefer visual recipes when they can satisfy the request with clearer lineage and lower execution risk.",
                                "Keep script logic focused on declared inputs and outputs, and validate before running."));
            case SYNC:
                return new RecipeTypeInfo(
                        SupportedRecipe.SYNC,
                        "Copy or synchronize one dataset to another target dataset or storage backend.",
                        List.of("Use for migration, replication, or flow transitions between storage backends and compute systems.",
                                "Treat it as a transport step rather than a place to hide transformation logic.",
                                "Use it before downstream steps that need the target backend or execution engine rather than the source one.",
                                "Set schema behavior explicitly when source and target systems do not enforce identical structures."));
            case EXTRACT_FAILED_ROWS:
                return new RecipeTypeInfo(
                        SupportedRecipe.EXTRACT_FAILED_ROWS,
                        "Extract rows that failed data quality rules into a dedicated output dataset.",
                        List.of("Use when failing rows should be isolated for remediation, investigation, or follow-up processing.",
                                "Use it after data-quality rules are already defined on the source dataset.",
                                "Prefer this over a generic filter when failure semantics must stay tied to explicit data-quality rules."));
            case GROUPING:
                return new RecipeTypeInfo(
                        SupportedRecipe.GROUPING,
                        "Aggregate rows with SQL-like GROUP BY semantics.",
                        List.of("Use when many rows must collapse to one row per business key such as customer, date, or category.",
                                "Prefer this over window when the business result should collapse to one row per group.",
                                "Choose explicit grouping keys and aggregation outputs so the resulting schema is predictable."));
            case PIVOT:
                return new RecipeTypeInfo(
                        SupportedRecipe.PIVOT,
                        "Reshape long-format rows into wide analytical tables by turning category values into output columns.",
                        List.of("Use when category values must become columns in the output dataset.",
                                "Prefer this over grouping when categories should become columns rather than stay as rows.",
                                "Choose stable identifier columns and control modality growth carefully to avoid an excessively wide schema."));
            case JOIN:
                return new RecipeTypeInfo(
                        SupportedRecipe.JOIN,
                        "Align columns from multiple datasets side by side using matching conditions and join types.",
                        List.of("Use when fields from different datasets must align side by side for the same business entity or event.",
                                "Prefer this over vstack when columns from different datasets must align side by side rather than append as rows.",
                                "Confirm matching keys, comparison conditions, and expected cardinality before configuring the recipe.",
                                "Plan how overlapping column names should stay readable after the join."));
            case FUZZYJOIN:
                return new RecipeTypeInfo(
                        SupportedRecipe.FUZZYJOIN,
                        "Join two datasets using approximate matching rules instead of strict equality.",
                        List.of("Use when records must be matched by approximate similarity rather than exact equality.",
                                "Use it for near matches on names, addresses, labels, or other noisy text fields.",
                                "Choose normalization and distance settings carefully because they drive both match quality and runtime cost."));
            case GEOJOIN:
                return new RecipeTypeInfo(
                        SupportedRecipe.GEOJOIN,
                        "Join datasets using spatial predicates such as within, intersects, or distance-based matches.",
                        List.of("Use when records must be matched through spatial relationships rather than exact keys.",
                                "Use it for geofencing, containment, intersection, and distance-based matching.",
                                "Choose the spatial predicate and distance unit explicitly because they define the business meaning of the match."));
            // Guidance describes UNION mode as matching columns by name and filling missing ones
            // with nulls, so callers are told not to inspect schemas first.
            case VSTACK:
                return new RecipeTypeInfo(
                        SupportedRecipe.VSTACK,
                        "Stack multiple datasets vertically into one output dataset with UNION ALL-like semantics.",
                        List.of("Use when multiple datasets contribute rows to one shared output table.",
                                "Prefer this over join when the goal is to append schema-compatible datasets rather than align columns side by side.",
                                "UNION mode (the default) aligns columns by name and fills missing columns with nulls — schema inspection before stacking is not needed unless the user reports unexpected results.",
                                "Remember that duplicates are preserved; use a distinct recipe afterward only when deduplication is explicitly required.",
                                "Add source tracking only when downstream users need it."));
            // Guidance asks for an explicit fallback branch so rows that match no rule still reach
            // a defined output.
            case SPLIT:
                return new RecipeTypeInfo(
                        SupportedRecipe.SPLIT,
                        "Dispatch rows from one input dataset into several output datasets according to routing rules.",
                        List.of("Use when one input dataset must branch into several named outputs.",
                                "Prefer this over sampling when one input must branch into multiple outputs.",
                                "Make the fallback branch explicit so unmatched rows are handled intentionally.",
                                "Align branch rules and output names so the resulting lineage stays easy to understand."));
            // Guidance sends creation to a dedicated tool instead of the generic create_recipe.
            // The %s placeholders are filled with literal tool names, so renaming those tools
            // means updating these strings.
            case ML_EVALUATION:
                return new RecipeTypeInfo(
                        SupportedRecipe.ML_EVALUATION,
                        "Evaluate a prediction saved model on an input dataset and write one or more outputs among an output dataset, a metrics dataset, and a TABULAR evaluation store.",
                        List.of("Create this recipe with %s, not with the generic %s tool.".formatted(
                                "create_evaluation_recipe",
                                "create_recipe"),
                                "Use it when the model already exists in the Flow and the goal is model evaluation rather than plain scoring.",
                                "For plain scoring, use %s instead.".formatted("create_scoring_recipe"),
                                "After creation, use %s for advanced configuration changes.".formatted("patch_recipe_definition")));
            // Same pattern as ML_EVALUATION: a dedicated creation tool, then
            // patch_recipe_definition for later changes.
            case STANDALONE_EVALUATION:
                return new RecipeTypeInfo(
                        SupportedRecipe.STANDALONE_EVALUATION,
                        "Evaluate an already-scored dataset, optionally against a reference dataset, and write a TABULAR evaluation store.",
                        List.of("Create this recipe with %s, not with the generic %s tool.".formatted(
                                "create_standalone_evaluation_recipe",
                                "create_recipe"),
                                "Use it for evaluation of a dataset containing model predictions, or computation of data drift from an existing dataset.",
                                "After creation, use %s for advanced configuration changes.".formatted("patch_recipe_definition")));
            // Only two guidance lines: the dedicated creation tool and the follow-up patch tool.
            case AGENT_EVALUATION:
                return new RecipeTypeInfo(
                        SupportedRecipe.AGENT_EVALUATION,
                        "Evaluate agent interactions stored in a dataset and write one or more outputs among an output dataset, a metrics dataset, and an evaluation store.",
                        List.of("Create this recipe with %s, not with the generic %s tool.".formatted(
                                "create_agent_evaluation_recipe",
                                "create_recipe"),
                                "After creation, use %s for advanced configuration changes.".formatted("patch_recipe_definition")));
        }
        // Reached only for a SupportedRecipe constant that has no case above; the error propagates
        // out of execute and fails the whole catalog call.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Plugin entries get generated text, so their quality depends on the plugin's label and
     * description. Example: blank label, recipeId "r", pluginId "p", blank description gives
     * "Plugin recipe `r` from plugin `p`." and the fallback guidance sentence.
     */
    private RecipeTypeInfo getPluginSelectionInfo(CobuildPluginRecipeService.CobuildPluginRecipe recipe) {
        // defaultIfBlank treats null, empty and whitespace-only labels alike and falls back to the
        // recipe id.
        String label = StringUtils.defaultIfBlank(recipe.label(), recipe.recipeId());
        String description = "Plugin recipe `%s` from plugin `%s`.".formatted(label, recipe.pluginId());
        // The plugin's own description is appended after a single space only when it has
        // non-whitespace content; otherwise the generated sentence stands alone.
        if (StringUtils.isNotBlank(recipe.description())) {
            description += " " + recipe.description();
        }
        // The plugin's recipeType string is the value callers pass to later tools. Guidance always
        // ends by pointing to get_recipe_type_documentation, and aliases are empty because plugins
        // supply none here.
        return new RecipeTypeInfo(
                recipe.recipeType(),
                description,
                List.of(pluginSelectionGuidance(recipe, label),
                        "Call %s with `%s` before creating or editing this plugin recipe because it documents the plugin-specific semantics."
                                .formatted("get_recipe_type_documentation", recipe.recipeType())),
                List.of());
    }

    /**
     * Picks the first guidance sentence: it quotes the plugin description when one is present, and
     * otherwise uses the resolved label.
     */
    private String pluginSelectionGuidance(CobuildPluginRecipeService.CobuildPluginRecipe recipe, String label) {
        if (StringUtils.isNotBlank(recipe.description())) {
            return "Use when the task matches this plugin recipe description: " + recipe.description();
        }
        // Fallback when the description is blank; label has already fallen back to the recipe id
        // if the plugin label was blank.
        return "Use when the user asks for the behavior described by the `%s` plugin recipe.".formatted(label);
    }
}
