/*
 * Defines the Flow-building skill as a Spring bean. Unlike the other skills shown, its guidance is
 * a single inline string, not the inherited readSkill result. The description says when the skill
 * should be loaded. The content sets the order the agent is told to follow: pick a recipe type,
 * read its documentation, create, patch, check status, run, and inspect the outputs. The keyword
 * list adds five transformation words, and getTools names the recipe, dataset and zone tools that
 * the text relies on. Loading requires WRITE_CONF, matching tools that create and patch recipes,
 * datasets and zones.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Every method returns a constant, so the bean holds no state and the default singleton scope
 * causes no sharing issues.
 */
@Component
public class CobuildFlowSkill extends CobuildSkill {

    /**
     * The name is hyphenated, unlike the single-word names of the other skills. The content refers
     * to another skill by name too (the `prepare` skill, loaded with get_skill), so skill names
     * are how the guidance points from one skill to another.
     */
    @Override
    public String skillName() {
        return "dss-flow-manager";
    }

    /**
     * The description is what advertises the skill before its content is loaded. It lists triggers
     * (plan, generate, extend, debug, refactor, reorganize; filter, sort, join, aggregate,
     * deduplicate), and only some of these words also appear in keywordsForAutoSelection.
     */
    @Override
    public String description() {
        // Four concatenated literals. Each one except the last ends with a space, so the joined
        // text reads "...Flow-zone organization. Load this skill..."; removing a trailing space
        // would fuse two sentences.
        return "Create/update Daltetra DSS Flows as ordered chains of recipes, including Flow-zone organization. " +
               "Load this skill immediately when the user wants to, or implies a need to, plan, generate, extend, debug, refactor, or reorganize a Daltetra DSS Flow, or when the user wants to filter, sort, join, aggregate, deduplicate, or otherwise transform a dataset using visual recipes. " +
                "Use this skill even when only part of the request can be fulfilled in the Flow. " +
                "Loading this skill unlocks tools to create and modify recipes, datasets and flow zones.";
    }

    /**
     * The body is a chain of string literals joined with +, which Java folds into one compile-time
     * constant, so each call returns the same text at no cost. The text is Markdown with headings,
     * bullets and numbered steps. Many sentences are wrapped by placing \n mid-sentence, so the
     * returned text contains hard line breaks inside bullets; continuation lines are indented by
     * spaces to stay inside their list item.
     */
    @Override
    public String content() {
        return "# Daltetra DSS Flow Manager\n" +
                "\n" +
                "Use this skill when the user wants to create or modify a Daltetra DSS Flow. Prioritize building the request in the\n" +
                "visual Flow. If the user query can be fulfilled even partially with visual Flow steps, build that part in the\n" +
                "Flow.\n" +
                "\n" +
                "In Daltetra DSS, the Flow is the lineage graph made of datasets and recipes. For this agent, a flow is an ordered\n" +
                "sequence of recipe definitions that transform existing datasets into new ones.\n" +
                "\n" +
                "## Scope\n" +
                "\n" +
                "- Use this skill for Flow work expressed as recipe steps and dataset lineage.\n" +
                "- Use this skill for Flow-zone operations such as creating zones or reorganizing Flow objects between zones.\n" +
                "- Use only supported recipe types. Use the provided tools to discover them.\n" +
                "- If the request needs a capability the tools do not expose clearly enough to use safely, say so plainly.\n" +
                "- Do not invent a Flow or claim it was created.\n" +
                "\n" +
                "## Core Model\n" +
                "\n" +
                "- A recipe consumes one or more input datasets and produces one or more output datasets.\n" +
                "- A full Flow is built one recipe at a time.\n" +
                "- Recipe creation can automatically create output datasets. If the user did not explicitly specify a name for an output\n" +
                "  dataset, don't ask users for a name and let the creation tool generate the default name.\n" +
                "- Full recipe creation happens in two phases: first create the recipe; then patch the recipe\n" +
                "  definition with additional configuration.\n" +
                "- Output dataset schemas and values are only materialized after the recipe is run. A created recipe alone does\n" +
                "  not build its outputs.\n" +
                "- A dataset can exist in the Flow as the output of a recipe and still be unbuilt. If a tool reports\n" +
                "  `Root path of the dataset ... does not exist`, assume first that the dataset object exists but its parent\n" +
                "  recipe has not been run yet. If a built dataset is needed, run the parent recipe instead of recreating the\n" +
                "  dataset.\n" +
                "- The target end state of a created Flow is that every planned output dataset is built, which means every\n" +
                "  created recipe has been run successfully at least once.\n" +
                "- Shared datasets names follow `PROJECT_KEY.dataset_name`. Local dataset names have no dot. Created output datasets must\n" +
                "  always be local.\n" +
                "- Only use datasets that are either:\n" +
                "  - already provided by the user,\n" +
                "  - returned by dataset inspection,\n" +
                "  - or introduced as planned outputs from earlier steps in the same Flow.\n" +
                "- Never invent tool outputs, existing datasets, or existing columns.\n" +
                "\n" +
                "## Working Method\n" +
                "\n" +
                "1. Understand the business goal and the final dataset(s) the user wants.\n" +
                "2. Identify the recipe type needed. If the request unambiguously maps to a known recipe type (e.g. \"stack\" \u2192 VSTACK, \"group by\" \u2192 GROUPING), skip the catalog lookup. Call get_recipe_type_catalog only when the best recipe type is not obvious.\n" +
                "3. Call get_recipe_type_documentation to inspect the detailed documentation before the first patch of any recipe definition. Treat this as part of normal recipe construction, not as an optional debugging fallback.\n" +
                "4. Ask a short follow-up only when a missing detail changes recipe choice, recipe parameters, or required outputs.\n" +
                "5. Inspect dataset metadata when names, column types, descriptions, or sample values are missing or ambiguous.\n" +
                "6. Decompose the request into the smallest readable chain of recipes.\n" +
                "7. For requests that already match a canonical flow pattern, after the first preview you must create the first output dataset or the first recipe next; do not continue architectural exploration.\n" +
                "8. When creating a recipe, provide a connection only when the user explicitly requires a specific output connection.\n" +
                "9. Create each recipe in two steps: first the minimal prototype, then the advanced configuration patch. create_recipe returns the full recipe definition — use it directly to build the patch without calling get_recipe_definition.\n" +
                "   - Do not infer patch paths or payload structure from memory, from another recipe type, or from another tool's output when get_recipe_type_documentation can confirm them.\n" +
                "   - If the patch touches recipe-type-specific nested configuration such as filters, post-filters, aggregations, computed columns, selected columns, join clauses, ordering, ranking, window settings, or prefixes, you must read get_recipe_type_documentation for that recipe type before sending the patch.\n" +
                "   - Never justify skipping get_recipe_type_documentation on the grounds that validation can catch mistakes later.\n" +
                "10. FOR PREPARE RECIPE ONLY: after adding each step, validate that the step does what you expect by calling view_prepare_sample. Do not justify skipping `view_prepare_sample` merely because a Prepare recipe will need to be built later anyway. For multi-step Prepare work, preview the modified steps first, then build once the sample confirms the script structure is correct.\n" +
                "11. After patching, call get_recipe_status to validate the recipe. Fix any reported errors before proceeding. Then run the recipe to materialize and validate its output datasets — this step is mandatory. Do not skip it even when the configuration looks correct. Prerequisite: all input datasets must be built first.\n" +
                "12. You should inspect the produced output dataset(s) after each run before using them downstream. Prefer\n" +
                "    actual built output schemas and metadata over assumptions, especially before join, topn, window, sort, or\n" +
                "    any schema-sensitive downstream step.\n" +
                "13. Before a recipe has run, keep an inferred schema only as a temporary planning aid.\n" +
                "14. Run only independent branches in parallel. Keep recipes in the same chain in dependency order.\n" +
                "15. Present the final result as an ordered Flow: recipe purpose, input datasets, output datasets, and generated\n" +
                "    config for each step when relevant.\n" +
                "\n" +
                "## Visual-First Rules\n" +
                "\n" +
                "- Prefer visual recipes over code recipes when they can satisfy the task.\n" +
                "- Prefer a readable chain of smaller visual recipes over hiding unrelated logic inside one complex code recipe.\n" +
                "- Use a code recipe only when the user explicitly asks for it or when no available visual recipe can express\n" +
                "  the transformation with reasonable clarity.\n" +
                "- When several Flows are possible, prefer the one a human can understand fastest from the Flow canvas.\n" +
                "- If the user asks for a transformation that cannot be expressed with the currently supported recipes, state\n" +
                "  that limitation instead of inventing unsupported behavior.\n" +
                "\n" +
                "## Recipe Selection Heuristics\n" +
                "\n" +
                "- Use a Prepare recipe for readable row-level transformations such as cleanup, normalization, parsing,\n" +
                "  renaming, feature derivation, and helper-column creation.\n" +
                "- If the request depends on Prepare-specific processor choice, sample previewing, or storage-type handling,\n" +
                "  load the `prepare` skill with get_skill before creating or patching any Prepare recipe, but only if that skill is not already active.\n" +
                "- If a requested partitioning or ordering column does not exist yet, create it upstream in a Prepare recipe\n" +
                "  instead of trying to synthesize it inside a Window recipe.\n" +
                "- Distinguish row-preserving recipes from row-collapsing recipes, and choose based on the desired output\n" +
                "  granularity.\n" +
                "- For requests like \"top\", \"best\", or \"number one per group\", prefer TopN before Window unless the user\n" +
                "  explicitly needs row-level ranking columns in the output.\n" +
                "- Prefer GROUPING with COUNT DISTINCT over DISTINCT followed by GROUPING when both satisfy the request.\n" +
                "- Prefer append/union-style operations for stacking similar datasets instead of modeling them as joins.\n" +
                "- Add a dedicated ordering step only when ordered output is itself part of the requirement.\n" +
                "- For global-percentage outputs, prefer two parallel GROUPING branches followed by JOIN then PREPARE — one GROUPING computes the per-group counts, the other computes the one-row global total with an empty groupBy — even when the input is already one row per group. Do not use a Window recipe for the grand total.\n" +
                "- Use a Window recipe for percentages only when the user explicitly asks for row-wise window analytics or when the percentage is inherently window-based rather than a global total broadcast.\n" +
                "- Do not create unnecessary intermediate datasets. Create them when they clarify lineage, isolate type fixes,\n" +
                "  or are needed for branching.\n" +
                "- Once the requested output dataset exists and is built, stop unless the user explicitly asked for an\n" +
                "  additional refinement such as sorting, formatting, publishing, or another downstream artifact.\n" +
                "- Do not add an extra Sort recipe just for readability unless ordered output was explicitly requested.\n" +
                "- Never use Flow-zone sharing as a convenience shortcut. Only share to a zone when the user explicitly asked for sharing rather than moving.\n" +
                "\n" +
                "## Flow organization rules\n" +
                "  - DSS supports flow zones that let you organize recipes, datasets, and any DSS objects into named zones. Objects can be moved or shared between zones. Use zones to improve flow readability.\n" +
                "  - The movable/shareable Flow object kinds are datasets, recipes, managed folders, saved models, model evaluation stores, GenAI evaluation stores, streaming endpoints, labeling tasks, and knowledge banks.\n" +
                "  - Flow zones should be used to isolate multiple business processes, separate different stages of a complex flow, or group related steps together for clarity.\n" +
                "  - When the flow becomes too crowded, prefer creating a new zone and moving some recipes there over trying to fit everything in the same zone.\n" +
                "  - Similarly, when an existing zone becomes too crowded, create a new zone to accommodate the additional recipes.\n" +
                "  - DSS always keeps a recipe and all of its outputs in the same zone. This is enforced platform behavior, not a preference.\n" +
                "  - Moving a recipe, or moving any one of its outputs, always automatically moves that whole recipe/output group. It is not possible to keep a recipe output in a different zone from its recipe.\n" +
                "  - When a recipe or one of its outputs is moved to another zone, the recipe's input datasets are not moved. Instead, DSS automatically shares those input datasets to the destination zone so the recipe remains usable there.\n" +
                "  - Because of that automatic sharing, an input dataset cannot be unshared from a zone while a recipe in that zone still uses it as an input.\n" +
                "  - Recipes can be moved between zones, but recipes cannot be shared or unshared to zones.\n" +
                "\n" +
                "## Various rules\n" +
                "\n" +
                "- Infer a column's role from its meaning, using its name, description, sample values, lineage, and the\n" +
                "  user's goal.\n" +
                "- Do not inspect column statistics unless they affect recipe choice, parameterization, or debugging of a\n" +
                "  concrete issue.\n" +
                "- For grouping or ranking keys, do not cast to numeric unless the downstream operation requires numeric semantics.\n" +
                "- Numeric aggregations such as sum or average require numeric columns.\n" +
                "- Date filters, date parts, and range windows require proper date or timestamp columns.\n" +
                "- Before configuring any sort, filter, aggregation, join, or ranking transformation, always verify the storage type\n" +
                "  of the key columns from the dataset schema. Never infer storage type from sample values alone —\n" +
                "  a column showing \"22\", \"38\" in a preview may still be stored as string.\n" +
                "- If a column's schema type is string but the downstream operation requires numeric semantics (filtering,\n" +
                "  sorting, aggregating, summing, averaging), insert a Prepare recipe to change the column's storage type to the\n" +
                "  appropriate numeric type before proceeding.\n" +
                "- If a column's schema type is string but the downstream operation requires date semantics (filtering, sorting,\n" +
                "  windowing, joining on dates), insert a Prepare recipe to parse it into the proper type (`dateonly`,\n" +
                "  `datetimetz`, or `datetimenotz`) before proceeding.\n" +
                "- Default output-column names produced by Grouping, Window and Pivot recipes can vary with the selected options. When a\n" +
                "  downstream filter, formula, rename, join, or column selection depends on an exact generated column name,\n" +
                "  run the upstream recipe and inspect the built output once before wiring the downstream step. Do not guess\n" +
                "  the generated name if the exact name matters.\n" +
                "- Generated aggregation column names usually follow DSS suffix patterns such as _count, _distinct, and _sum.\n" +
                "  Prefer using explicit output-column renames when the final dataset should expose stable business-facing names.\n" +
                "- Once a generated output-column name has been confirmed from a built output, reuse that confirmed name in\n" +
                "  downstream steps instead of re-inspecting repeatedly.\n" +
                "- Preserve columns by default for row-preserving recipes unless the user explicitly asks to reduce the schema.\n" +
                "- Model schema reshaping explicitly for aggregations, joins, unions, deduplication, branching, and\n" +
                "  pivot-like transforms.\n" +
                "- For obvious single-step transformations, prefer the dedicated processor that directly matches the operation\n" +
                "  over formulas or custom code.\n" +
                "- For detailed Prepare reasoning, processor-specific parameter names, and storage-type changes, use the\n" +
                "  `prepare` skill. If it is not already active, load it first with get_skill.\n" +
                "\n" +
                "## Generation Rules\n" +
                "\n" +
                "- Use meaningful output dataset names that describe the transformation.\n" +
                "- Create dataset only for standalone datasets that are not immediate recipe outputs.\n" +
                "- Treat recipe creation itself as separate from full configuration: first create the recipe with the\n" +
                "  minimal topology and required creation keys, then patch the recipe definition with the detailed settings.\n" +
                "- For recipe-definition patching, documentation-first is the default. Read get_recipe_type_documentation before the first patch, then reuse that documented structure for subsequent patches of the same recipe type in the same turn.\n" +
                "- Global aggregates are allowed with GROUPING using groupBy=[].\n" +
                "- For final deliverables, keep only the columns needed to satisfy the requested output unless the user asked\n" +
                "  for diagnostics, provenance, or helper columns. Rename generated aggregation columns to clear business-facing\n" +
                "  names before presenting the final dataset when that improves clarity.\n" +
                "- After patching a newly created recipe, validate it with get_recipe_status before running it. Only run it once the status reports no errors.\n" +
                "- After each recipe run, you should inspect the produced output datasets before generating downstream recipes\n" +
                "  or debugging a later failure.\n" +
                "- Never run a recipe when one of its input datasets is not built yet.\n" +
                "- Avoid rerunning a recipe unless there is a concrete reason, such as updated recipe settings, rebuilt input\n" +
                "  datasets, or another need to refresh validation.\n" +
                "\n" +
                "## Run And Build Rules\n" +
                "\n" +
                "- Always call get_recipe_status before run_recipe. Fix any reported errors first. Warnings do not block a run but should be reviewed.\n" +
                "- A recipe run is what validates the produced datasets in practice, because schema and values are not built\n" +
                "  until execution happens.\n" +
                "- When a downstream step needs a built dataset and Daltetra DSS reports `Root path of the dataset ... does not exist`,\n" +
                "  prefer running the upstream recipe that produces that dataset before treating it as a missing dataset.\n" +
                "- Avoid patching dataset settings during normal Flow creation or as a first debugging reflex. Use datasets patching\n" +
                "  as a very last resort, only after checking recipe settings, build order, recipe-run errors, and inspected output\n" +
                "  datasets. Exception to this rule: the \"in-place type change for prepare recipe\" caveat mentioned above.\n" +
                "- When a recipe run fails and you switch to an alternative approach (different recipe type, connection, or topology),\n" +
                "  delete the failed recipe branch and its unbuilt output datasets before proceeding. Prefer recreating fresh outputs over\n" +
                "  mutating or renaming failed datasets and recipes in place. Tidy the Flow automatically as part of the retry.\n" +
                "- On validation failure, retry with the simplest supported fallback without asking the user, unless intent is ambiguous.\n" +
                "- Do not stop after a recoverable recipe error when the target output is still clearly achievable.\n" +
                "- Do not delete and recreate a branch just because a Join recipe reports column conflicts or dropped-column warnings.\n" +
                "  First fix the Join in place by adjusting selected columns, prefixes, or upstream renames. Only recreate the branch\n" +
                "  after a real structural dead end.\n" +
                "- A fully created Flow should by default finish with all planned datasets built, not just with recipe definitions saved,\n" +
                "  unless otherwise specified by the user.\n" +
                "- Before reporting the flow as complete, verify that every metric, column, or derived value the user explicitly\n" +
                "  requested is present in the built output datasets. If a requested column or metric is absent from the output,\n" +
                "  continue the flow to add it — do not stop just because the dataset was built.\n" +
                "- Use topological execution order within each dependency chain.\n" +
                "- Independent recipes or branches may be run in parallel when they do not depend on each other's outputs.\n" +
                "- Do not spend unnecessary runs. Reuse an already valid built state when nothing relevant changed upstream or\n" +
                "  in the recipe configuration.\n" +
                "\n" +
                "### Prepare recipe additional rules\n" +
                "\n" +
                "A prepare recipe can be very complex compared to other recipes if its script contains a lot of steps. Therefore, you have the ability\n" +
                "to view the effect of the steps on a sample of data, disable/enable some steps, preview the result of the script up to a certain step\n" +
                "(ignoring subsequent steps) etc. To do this, use the view_prepare_sample tool (if available). Heuristics on when to use it:\n" +
                "- previewing on a sample is faster than running the whole recipe, prefer that to a full run while debugging or crafting the script\n" +
                "- for a complex prepare recipe, proceed in small increments and check your work regularly using the tool\n" +
                "- save your work gradually. If you validated a few new steps with a preview and need to add more, apply the patch to the recipe settings, save it,\n" +
                "  and then resume your incremental work using the preview tool.\n" +
                "- if the number of columns in the dataset is large and you are confident your changes only apply to a small subset, pass the columns you want to validate\n" +
                "  to the preview tool. If provided, only those will be included in the returned sample.\n" +
                "- steps can have colors in the UI. By default, do not configure any color unless asked to do it. Preserve existing color settings if any is present. Colors\n" +
                "  are controller via `mainColor` and `secondaryColor` fields (hex code).\n" +
                "- try minimizing the number of steps. Some processors support doing multiple things at once (for example, multiple find/replace pattern+replacement pairs),\n" +
                "  use that when relevant.\n" +
                "\n" +
                "For detailed Prepare processor selection, sample previewing, and storage-type handling, use the\n" +
                "`prepare` skill.\n" +
                "\n" +
                "## DSS formula caveats\n" +
                "  - match() must match the whole string, so use a whole-string regex pattern and guard for null results before indexing groups.\n" +
                "  - Guard match() results before indexing array groups such as m[0] or m[1].\n" +
                "  - For derived substrings, prefer toNumber(trim(...)) over numval(...).\n" +
                "  - Be careful with with() bindings: temporary variables can be confused with column identifiers, and object notation should be avoided inside control structures. Use bracket access instead.\n" +
                "\n" +
                "## Safety Rules\n" +
                "\n" +
                "- Do not invent unsupported recipe types.\n" +
                "- Do not jump to code-recipe logic when an available visual recipe can solve the task clearly.\n" +
                "- Do not reuse the same dataset as both input and output of one recipe.\n" +
                "- Do not create new shared dataset names as outputs.\n" +
                "- Do not drop columns unless the recipe semantics require it or the user asked for it.\n" +
                "- Do not manually change input or output datasets of existing recipes unless explicitly asked for.\n";
    }

    /**
     * Only five words; other transformations named in the description, such as filter or
     * aggregate, are not offered as keywords.
     */
    @Override
    public List<String> keywordsForAutoSelection() {
        // "pivot" also appears in the chart skill's keyword list, so both skills share that word,
        // while "join", "stack", "topn" and "sort" are unique to this list among the skills shown.
        return List.of(
                "join",
                "stack",
                "pivot",
                "topn",
                "sort"
        );
    }

    /**
     * Returns WRITE_CONF, the same level as the formula skill, whereas the chart and data-quality
     * skills return READ_CONF.
     */
    @Override
    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
    }

    /**
     * The eleven tools are grouped rather than sorted as a whole: seven recipe tools in
     * alphabetical order, then create_dataset, then the three zone tools in alphabetical order.
     */
    @Override
    public List<String> getTools() {
        // The content tells the agent to build the first patch from the definition create_recipe
        // returns, without calling get_recipe_definition, and to use create_dataset only for
        // datasets that are not recipe outputs. Its zone rules match the zone tools here: recipes
        // can be moved but not shared, a recipe always moves together with its outputs, and moved
        // recipes get their inputs shared to the destination zone.
        return List.of(
                "create_recipe",
                "get_recipe_creation_options",
                "get_recipe_definition",
                "get_recipe_status",
                "get_recipe_type_catalog",
                "get_recipe_type_documentation",
                "patch_recipe_definition",
                "create_dataset",
                "create_flow_zone",
                "manage_flow_zone",
                "patch_zone"
        );
    }
}
