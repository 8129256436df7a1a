/*
 * Builds a catalog of recipe types, each with a one-line description, selection guidance and
 * aliases, for a caller choosing a recipe type before asking for documentation or creating a
 * recipe. The static META object describes the tool: its name, description, input class, required
 * privileges and profile capability, and a factory for handler instances. execute reads the auth
 * context and asks listSupportedRecipeTypes for built-in entries, each mapped through the
 * getSelectionInfo switch. It then appends plugin entries from cobuildPluginRecipeService, each
 * mapped through getPluginSelectionInfo. The handler keeps no state between calls apart from the
 * service field.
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
 * The handler takes NoInput, so every call with the same auth context and the same plugin set
 * returns the same catalog.
 */
public class CobuildGetRecipeTypeCatalogTool extends CobuildTool<NoInput, CobuildGetRecipeTypeCatalogTool.Result> {

    /**
     * The same constant is returned by META.toolName(), so the name is defined in one place.
     */
    public static final String TOOL_NAME = "get_recipe_type_catalog";

    /**
     * count always equals recipeTypes.size(), because execute builds both from the same list; it
     * is a convenience for the caller, not a separate total.
     */
    public record Result(List<RecipeTypeInfo> recipeTypes, int count) {
    }

    /**
     * Holds the tool's metadata and acts as its factory. Nothing here touches a handler instance
     * until buildHandler is called.
     */
    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<NoInput, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The caller reads this text to decide when to invoke the tool, so changes to it
            // change how the tool gets picked.
            return "List all supported recipe types with a short description and selection guidance. Use this to pick the right recipe type before requesting detailed documentation or creating a recipe.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        // A caller needs READ_CONF at project level, even though isProjectScopedTool below returns
        // false.
        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Each predicate must accept the caller's licensed profile; here the only check is
        // mayReadProjectContent.
        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(licensedProfile -> licensedProfile.mayReadProjectContent);
        }

        // The catalog does not depend on any project; execute reads only the auth context and the
        // plugin service.
        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        // Each call returns a new instance. execute reads cobuildPluginRecipeService, so that
        // field must be populated on the returned instance before execute runs.
        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildGetRecipeTypeCatalogTool();
        }
    };

    /**
     * The only source of plugin recipe entries; listSupportedRecipeTypes calls it on every
     * execution, so the plugin list is read fresh each time rather than cached here.
     */
    @Autowired
    private CobuildPluginRecipeService cobuildPluginRecipeService;

    /**
     * Returns the NO_EVENT marker whatever the request or result, so a catalog lookup produces no
     * event.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    /**
     * The request carries nothing; the only thing that varies the output is the caller's
     * isSafeCodeAllowed flag, plus whatever the plugin service currently lists.
     */
    @Override
    public Result execute(ToolExecutionContext toolExecutionContext, NoInput request) {
        // isSafeCodeAllowed decides whether the code recipe type PYTHON appears. When false, it is
        // filtered out before any mapping happens.
        var recipeTypes = listSupportedRecipeTypes(toolExecutionContext.authCtx().isSafeCodeAllowed());
        // The list is built once and its size is reused for count, so the two cannot disagree.
        return new Result(recipeTypes, recipeTypes.size());
    }

    /**
     * Order is fixed: built-in types first, in SupportedRecipe.values() declaration order, then
     * plugin recipes in the order the service returns them. For example, with code not allowed and
     * two plugin recipes, the result has the 19 built-in entries other than PYTHON followed by the
     * 2 plugin entries, and count is 21.
     */
    private List<RecipeTypeInfo> listSupportedRecipeTypes(boolean includeCodeRecipeTypes) {
        // Only PYTHON is gated by the flag; every other enum constant, SQL_QUERY included, passes
        // the filter regardless of includeCodeRecipeTypes.
        var builtInRecipes = Arrays.stream(SupportedRecipe.values())
                .filter(recipeType -> includeCodeRecipeTypes || (recipeType != SupportedRecipe.PYTHON))
                .map(this::getSelectionInfo);
        // Plugin recipes pass through without any filter, so every plugin recipe the service
        // returns appears in the catalog.
        var pluginRecipes = cobuildPluginRecipeService.listSupportedPluginRecipes()
                .stream()
                .map(this::getPluginSelectionInfo);
        // Stream.concat keeps both streams' order, and toList yields an unmodifiable list, so
        // callers cannot add to or remove from the returned catalog.
        return Stream.concat(builtInRecipes, pluginRecipes).toList();
    }

    /**
     * Maps one built-in type to its fixed description and guidance. The record's convenience
     * constructor fills in the label and aliases from the enum constant itself.
     */
    private RecipeTypeInfo getSelectionInfo(SupportedRecipe recipeType) {
        // This is a switch expression over the enum with no default branch, so the compiler
        // requires a case for every SupportedRecipe constant. Adding a constant without adding a
        // case here stops the build rather than silently leaving the type out of the catalog.
        var result = switch (recipeType) {
            case PREPARE -> new RecipeTypeInfo(
                    SupportedRecipe.PREPARE,
                    "Apply preparation steps to clean, enrich, reshape, standardize, or derive columns from one input dataset.",
                    List.of(
                            "Use when the requested logic is a readable sequence of row-level transformations rather than custom code.",
                            "Use it for cleanup, normalization, feature derivation, parsing, renaming, and helper-column creation.",
                            "Group compatible cleanup operations into one coherent preparation chain rather than scattering them across later recipes.",
                            "Prefer purpose-built preparation steps over custom formulas or code when a processor already covers the operation.",
                            "If the `prepare` skill is not already active, load it with get_skill before creating or patching any Prepare recipe, or before trying to parse dates or change column storage types or meanings."
                    )
            );
            case SAMPLING -> new RecipeTypeInfo(
                    SupportedRecipe.SAMPLING,
                    "Filter rows and/or draw samples from a single input dataset before downstream processing.",
                    List.of(
                            "Use when the main objective is to keep only one filtered subset or draw one representative sample.",
                            "Prefer this over split when only one output subset is needed.",
                            "Define row-selection rules precisely, especially when business filters and random sampling are combined.",
                            "Make sure filtered columns already have the right technical type when numeric or temporal comparisons are required."
                    )
            );
            case DISTINCT -> new RecipeTypeInfo(
                    SupportedRecipe.DISTINCT,
                    "Deduplicate rows by selected key columns or by whole-row values, with optional duplicate counts.",
                    List.of(
                            "Use when the output should contain only unique combinations of selected columns, or unique whole rows when all columns define the distinctness.",
                            "Prefer this over grouping when the task is pure deduplication rather than aggregation.",
                            "Keep only the columns whose uniqueness matters, because non-key metrics are not aggregated here.",
                            "Optional duplicate counts are useful when you need to audit repeated business keys before downstream use."
                    )
            );
            case SORT -> new RecipeTypeInfo(
                    SupportedRecipe.SORT,
                    "Order rows by one or more columns when final output order itself matters.",
                    List.of(
                            "Use when final row order itself matters, such as for exports, review queues, or handoff datasets.",
                            "Prefer this over topn when the full dataset must remain available and only row order matters.",
                            "Verify that the target storage and downstream consumer preserve write order before relying on the physical dataset order.",
                            "Choose a complete ordering specification when deterministic output matters."
                    )
            );
            case TOPN -> new RecipeTypeInfo(
                    SupportedRecipe.TOPN,
                    "Keep the top or bottom rows globally or within optional groups according to ranking order.",
                    List.of(
                            "Use when only the highest-ranked, lowest-ranked, latest, or earliest rows should remain in the output.",
                            "Prefer this over sort when only a ranked subset should remain.",
                            "For requests like 'top', 'best', or 'number one per group', prefer this over window unless the user explicitly needs row-level ranking columns in the output.",
                            "Constrain ordering carefully to avoid ambiguous ties across engines.",
                            "Use grouping keys only when ranking must restart independently for each business partition."
                    )
            );
            case WINDOW -> new RecipeTypeInfo(
                    SupportedRecipe.WINDOW,
                    "Compute rolling, ranked, lagged, or cumulative metrics while preserving row granularity.",
                    List.of(
                            "Use when the output must keep one row per original record while adding rolling, ranked, lagged, or cumulative metrics.",
                            "Prefer this over grouping when row granularity must be preserved.",
                            "If a partitioning or ordering column does not exist yet, create it upstream first instead of trying to synthesize it inside the window step.",
                            "Partitioning and ordering columns define the business meaning of the derived metrics, so choose them explicitly."
                    )
            );
            // The guidance text mentions a permission, but listSupportedRecipeTypes does not
            // filter on it; this entry is included for every caller that reaches it.
            case SQL_QUERY -> new RecipeTypeInfo(
                    SupportedRecipe.SQL_QUERY,
                    "Generate or edit a SQL Query recipe backed by a raw SQL SELECT statement.",
                    List.of(
                            "Use when the task is to create a SQL Query recipe from natural language or to update the SQL text of an existing SQL Query recipe.",
                            "Prefer this over SQL Script when the goal is a recipe that DSS can validate and manage as a SQL query.",
                            "This recipe type requires the 'Write unisolated code' permission and is hidden for users without that right.",
                            "Use it only when the generated SQL should stay in a query-style recipe, not when you need full script-level control over DDL or multiple statements."
                    )
            );
            // Reached only when listSupportedRecipeTypes was called with includeCodeRecipeTypes
            // true, since PYTHON is filtered out before mapping otherwise.
            case PYTHON -> new RecipeTypeInfo(
                    SupportedRecipe.PYTHON,
                    "Create or edit Python code recipes that transform datasets with DSS Python APIs.",
                    List.of(
                            "Use when the requested transformation cannot be modeled safely with visual recipe settings.",
                            "Prefer visual recipes when they can satisfy the request with clearer lineage and lower execution risk.",
                            "Keep script logic focused on declared inputs and outputs, and validate before running."
                    )
            );
            case SYNC -> new RecipeTypeInfo(
                    SupportedRecipe.SYNC,
                    "Copy or synchronize one dataset to another target dataset or storage backend.",
                    List.of(
                            "Use for migration, replication, or flow transitions between storage backends and compute systems.",
                            "Treat it as a transport step rather than a place to hide transformation logic.",
                            "Use it before downstream steps that need the target backend or execution engine rather than the source one.",
                            "Set schema behavior explicitly when source and target systems do not enforce identical structures."
                    )
            );
            case EXTRACT_FAILED_ROWS -> new RecipeTypeInfo(
                    SupportedRecipe.EXTRACT_FAILED_ROWS,
                    "Extract rows that failed data quality rules into a dedicated output dataset.",
                    List.of(
                            "Use when failing rows should be isolated for remediation, investigation, or follow-up processing.",
                            "Use it after data-quality rules are already defined on the source dataset.",
                            "Prefer this over a generic filter when failure semantics must stay tied to explicit data-quality rules."
                    )
            );
            case GROUPING -> new RecipeTypeInfo(
                    SupportedRecipe.GROUPING,
                    "Aggregate rows with SQL-like GROUP BY semantics.",
                    List.of(
                            "Use when many rows must collapse to one row per business key such as customer, date, or category.",
                            "Prefer this over window when the business result should collapse to one row per group.",
                            "Choose explicit grouping keys and aggregation outputs so the resulting schema is predictable."
                    )
            );
            case PIVOT -> new RecipeTypeInfo(
                    SupportedRecipe.PIVOT,
                    "Reshape long-format rows into wide analytical tables by turning category values into output columns.",
                    List.of(
                            "Use when category values must become columns in the output dataset.",
                            "Prefer this over grouping when categories should become columns rather than stay as rows.",
                            "Choose stable identifier columns and control modality growth carefully to avoid an excessively wide schema."
                    )
            );
            case JOIN -> new RecipeTypeInfo(
                    SupportedRecipe.JOIN,
                    "Align columns from multiple datasets side by side using matching conditions and join types.",
                    List.of(
                            "Use when fields from different datasets must align side by side for the same business entity or event.",
                            "Prefer this over vstack when columns from different datasets must align side by side rather than append as rows.",
                            "Confirm matching keys, comparison conditions, and expected cardinality before configuring the recipe.",
                            "Plan how overlapping column names should stay readable after the join."
                    )
            );
            case FUZZYJOIN -> new RecipeTypeInfo(
                    SupportedRecipe.FUZZYJOIN,
                    "Join two datasets using approximate matching rules instead of strict equality.",
                    List.of(
                            "Use when records must be matched by approximate similarity rather than exact equality.",
                            "Use it for near matches on names, addresses, labels, or other noisy text fields.",
                            "Choose normalization and distance settings carefully because they drive both match quality and runtime cost."
                    )
            );
            case GEOJOIN -> new RecipeTypeInfo(
                    SupportedRecipe.GEOJOIN,
                    "Join datasets using spatial predicates such as within, intersects, or distance-based matches.",
                    List.of(
                            "Use when records must be matched through spatial relationships rather than exact keys.",
                            "Use it for geofencing, containment, intersection, and distance-based matching.",
                            "Choose the spatial predicate and distance unit explicitly because they define the business meaning of the match."
                    )
            );
            case VSTACK -> new RecipeTypeInfo(
                    SupportedRecipe.VSTACK,
                    "Stack multiple datasets vertically into one output dataset with UNION ALL-like semantics.",
                    List.of(
                            "Use when multiple datasets contribute rows to one shared output table.",
                            "Prefer this over join when the goal is to append schema-compatible datasets rather than align columns side by side.",
                            "UNION mode (the default) aligns columns by name and fills missing columns with nulls — schema inspection before stacking is not needed unless the user reports unexpected results.",
                            "Remember that duplicates are preserved; use a distinct recipe afterward only when deduplication is explicitly required.",
                            "Add source tracking only when downstream users need it."
                    )
            );
            case SPLIT -> new RecipeTypeInfo(
                    SupportedRecipe.SPLIT,
                    "Dispatch rows from one input dataset into several output datasets according to routing rules.",
                    List.of(
                            "Use when one input dataset must branch into several named outputs.",
                            "Prefer this over sampling when one input must branch into multiple outputs.",
                            "Make the fallback branch explicit so unmatched rows are handled intentionally.",
                            "Align branch rules and output names so the resulting lineage stays easy to understand."
                    )
            );
            // The guidance names dedicated creation tools rather than create_recipe. The tool
            // names are inserted with formatted, so the resulting strings are fixed text, for
            // example "Create this recipe with create_evaluation_recipe, not with the generic
            // create_recipe tool."
            case ML_EVALUATION -> new RecipeTypeInfo(
                    SupportedRecipe.ML_EVALUATION,
                    "Evaluate a prediction saved model on an input dataset and write one or more outputs among an output dataset, a metrics dataset, and a TABULAR evaluation store.",
                    List.of(
                            "Create this recipe with %s, not with the generic %s tool.".formatted("create_evaluation_recipe", "create_recipe"),
                            "Use it when the model already exists in the Flow and the goal is model evaluation rather than plain scoring.",
                            "For plain scoring, use %s instead.".formatted("create_scoring_recipe"),
                            "After creation, use %s for advanced configuration changes.".formatted("patch_recipe_definition")
                    )
            );
            case STANDALONE_EVALUATION -> new RecipeTypeInfo(
                    SupportedRecipe.STANDALONE_EVALUATION,
                    "Evaluate an already-scored dataset, optionally against a reference dataset, and write a TABULAR evaluation store.",
                    List.of(
                            "Create this recipe with %s, not with the generic %s tool.".formatted("create_standalone_evaluation_recipe", "create_recipe"),
                            "Use it for evaluation of a dataset containing model predictions, or computation of data drift from an existing dataset.",
                            "After creation, use %s for advanced configuration changes.".formatted("patch_recipe_definition")
                    )
            );
            case AGENT_EVALUATION -> new RecipeTypeInfo(
                    SupportedRecipe.AGENT_EVALUATION,
                    "Evaluate agent interactions stored in a dataset and write one or more outputs among an output dataset, a metrics dataset, and an evaluation store.",
                    List.of(
                            "Create this recipe with %s, not with the generic %s tool.".formatted("create_agent_evaluation_recipe", "create_recipe"),
                            "After creation, use %s for advanced configuration changes.".formatted("patch_recipe_definition")
                    )
            );
        };
        // The switch yields exactly one value for each constant, so result is never left
        // unassigned.
        return result;
    }

    /**
     * Builds a catalog entry from plugin metadata alone. Unlike built-ins, the entry always has an
     * empty alias list and uses the plugin's recipeType string directly as its identifier.
     */
    private RecipeTypeInfo getPluginSelectionInfo(CobuildPluginRecipeService.CobuildPluginRecipe recipe) {
        // defaultIfBlank falls back to the recipe id when the label is null, empty or only
        // whitespace. For example, a label of " " with id "myRecipe" gives the label "myRecipe".
        var label = StringUtils.defaultIfBlank(recipe.label(), recipe.recipeId());
        var description = "Plugin recipe `%s` from plugin `%s`.".formatted(label, recipe.pluginId());
        // A non-blank plugin description is appended after a single space. For example, label "L",
        // plugin "p" and description "Does X." give "Plugin recipe `L` from plugin `p`. Does X.";
        // with a blank description only the first sentence remains.
        if (StringUtils.isNotBlank(recipe.description())) {
            description += " " + recipe.description();
        }
        // The guidance always has exactly two entries. The second points the caller at
        // get_recipe_type_documentation with this recipe type, since plugin semantics are not
        // described in this catalog.
        return new RecipeTypeInfo(
                recipe.recipeType(),
                description,
                List.of(
                        pluginSelectionGuidance(recipe, label),
                        "Call %s with `%s` before creating or editing this plugin recipe because it documents the plugin-specific semantics.".formatted("get_recipe_type_documentation", recipe.recipeType())
                ),
                List.of()
        );
    }

    /**
     * Picks between two fixed phrasings. A non-blank description is quoted verbatim; otherwise the
     * already resolved label from getPluginSelectionInfo is used, so the text never names a blank
     * label.
     */
    private String pluginSelectionGuidance(CobuildPluginRecipeService.CobuildPluginRecipe recipe, String label) {
        if (StringUtils.isNotBlank(recipe.description())) {
            return "Use when the task matches this plugin recipe description: " + recipe.description();
        }
        return "Use when the user asks for the behavior described by the `%s` plugin recipe.".formatted(label);
    }

    /**
     * A single shape shared by built-in and plugin entries; recipeType is a plain string so plugin
     * identifiers fit alongside enum labels.
     */
    private record RecipeTypeInfo(String recipeType, String description, List<String> guidance, List<String> aliases) {
        /**
         * Used only for built-in types: it takes the string identifier from the constant's label
         * field and the aliases from aliases(), so callers supply only the description and
         * guidance.
         */
        RecipeTypeInfo(SupportedRecipe recipeType, String description, List<String> guidance) {
            this(recipeType.label, description, guidance, recipeType.aliases());
        }
    }
}
