/*
 * Answers a tool request for one recipe type with structured documentation: a purpose sentence,
 * ordered workflow advice, sections of patchable JSON paths with display types, required flags and
 * allowed values, and named type definitions. execute first asks the plugin recipe service for a
 * plugin recipe registered under the requested type. If one is found, the response is built at run
 * time from that plugin's roles, parameter descriptors, usable presets and optional markdown.
 * Otherwise the type is mapped to a SupportedRecipe constant and dispatched to a per-type builder
 * made of fixed text, most of which go through modeledRecipeDocumentation to gain common metadata
 * and input/output sections. Sampling field sets and their per-method notes are generated from the
 * CobuildStreamableSamplingDefinition.Method enum and reused under several base paths.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationRecipePayloadParams;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.AgentEvaluationRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.CobuildStreamableSamplingDefinition;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.plugins.CobuildPluginRecipeService;
import com.daltetra.dip.server.cobuild.plugins.CobuildPluginRecipeUtils;
import com.daltetra.dip.server.cobuild.tools.CobuildNavigateToPageTool;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state apart from the injected plugin recipe service: every response is
 * rebuilt on each call from literals, enum constants and service results, so nothing carries over
 * between requests. The generic parameters bind the handler to Request input and
 * DocumentationResponse output, which META also declares through requestClass.
 */
public class CobuildGetRecipeTypeDocumentationTool extends CobuildTool<CobuildGetRecipeTypeDocumentationTool.Request, CobuildGetRecipeTypeDocumentationTool.DocumentationResponse> {
    /**
     * Public so the name can be referenced without building META; META.toolName() returns this
     * constant unchanged.
     */
    public static final String TOOL_NAME = "get_recipe_type_documentation";
    /**
     * Read once during class initialisation from the navigation tool's descriptor, so every
     * workflow and dynamic-choice sentence that tells the caller to open recipe settings names
     * that tool exactly as its own META reports it.
     */
    private static final String NAVIGATE_TO_PAGE_TOOL_NAME = CobuildNavigateToPageTool.META.toolName();
    /**
     * Used first in every execute call to look up plugin recipes, and again in
     * getPluginDocumentation to list presets; both uses dereference it directly, so it must be set
     * before execute runs.
     */
    @Autowired
    private CobuildPluginRecipeService cobuildPluginRecipeService;

    public record Request(
        @JsonSchemaDoc("Recipe type whose patchable settings should be documented.")
        @NotBlank String recipeType){}

    /**
     * The serialised result. workflow holds ordered advice sentences, sections group field paths
     * under a root pointer, and types documents reusable object shapes that field type strings
     * refer to by name, such as FilterDefinition. Plugin responses carry an empty types list;
     * built-in responses carry sharedTypeDefinitions().
     */
    public record DocumentationResponse(
        String recipeType,
        String purpose,
        List<String> workflow,
        List<SectionDocumentation> sections,
        List<TypeDocumentation> types) {
        /**
         * Convenience constructor for built-in recipes: it stores the enum constant's label field
         * rather than its name(), so the reported recipeType is whatever label SupportedRecipe
         * assigns to that constant.
         */
        public DocumentationResponse(SupportedRecipe recipeType, String purpose, List<String> workflow, List<SectionDocumentation> sections, List<TypeDocumentation> types) {
            this(recipeType.label, purpose, workflow, sections, types);
        }
    }

    /**
     * rootPath names the JSON pointer the section is about, but each FieldDocumentation still
     * carries its full absolute path, so field paths are not relative to rootPath. Two built-in
     * sections share rootPath /config and are told apart only by title. The component
     * documentation section puts the whole plugin markdown into a single note.
     */
    public record SectionDocumentation(
        String title,
        String rootPath,
        String description,
        List<FieldDocumentation> fields,
        List<String> notes){}

    /**
     * Documents a named object shape. Field paths inside it are bare property names such as mode
     * or filter, relative to the type, unlike the absolute paths used in sections.
     */
    public record TypeDocumentation(
        String typeName,
        String description,
        List<FieldDocumentation> fields,
        List<String> notes) {}

    /**
     * type is a display string such as array<object> or string|null, not a Java type.
     * allowedValues stays null when a field has no enumeration, which is different from an empty
     * list; pluginParamAllowedValues can return null or a list, so both shapes reach this record.
     */
    public record FieldDocumentation(
        String path,
        String type,
        Boolean required,
        String description,
        List<String> allowedValues){
        /**
         * Shorthand for fields without enumerated values: it delegates with allowedValues set to
         * null, not to an empty list, so such fields carry no allowed-values list at all.
         */
        public FieldDocumentation(
            String path,
            String type,
            Boolean required,
            String description){
            this(path, type, required, description, null);
        }
    }

    /**
     * Static descriptor that answers questions about the tool without a handler instance: name,
     * description, request class, access requirements, project scoping and a handler factory. The
     * anonymous class keeps no state; each method returns a constant or a fresh object.
     */
    public static CobuildToolMeta<Request, DocumentationResponse> META = new CobuildToolMeta<Request, DocumentationResponse>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // One-line summary of the tool; the detailed text is assembled per request by execute
            // and the builders below, not here.
            return "Return detailed documentation for one recipe type, including a long description and the parameters paths for patches.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        // The caller needs the project-level READ_CONF privilege; the list form would allow
        // several requirements, but only this one is declared.
        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Each predicate is tested against the user's licensed profile; the single condition here
        // passes only when the profile's mayReadProjectContent flag is true.
        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        // Returns a new handler every time it is called; since handlers keep no per-request state,
        // separate instances produce the same documentation for the same request.
        @Override
        public CobuildTool<Request, DocumentationResponse> buildHandler() {
            return new CobuildGetRecipeTypeDocumentationTool();
        }};

    /**
     * No analytics event is recorded for this tool: the same NO_EVENT constant is returned
     * whatever the request, context or result.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request tool, DocumentationResponse result) {
        return CobuildWt1Event.NO_EVENT;
    }

    /**
     * Resolution order matters: a plugin recipe registered under the requested type wins before
     * the built-in mapping is tried, and the code authorization check applies only on the built-in
     * path. For example, a request for the built-in Python type from a user whose auth context
     * disallows code fails with a validation exception, while every other built-in type and every
     * plugin type is documented without that check.
     */
    @Override
    public DocumentationResponse execute(ToolExecutionContext toolExecutionContext, Request request) throws Exception {
        // Lookup uses the raw request string; whether the Optional is present decides which of the
        // two branches runs.
        var pluginRecipe = cobuildPluginRecipeService.findSupportedPluginRecipe(request.recipeType());
        if (pluginRecipe.isPresent()) {
            return getPluginDocumentation(toolExecutionContext, pluginRecipe.get());
        }
        // Reached only when no plugin recipe matched; how an unrecognised string is treated is
        // decided inside SupportedRecipe.fromType, not in this method.
        SupportedRecipe type = SupportedRecipe.fromType(request.recipeType());
        // Only PYTHON is gated. The exception message tells the caller to use other recipe types,
        // and no documentation at all is returned for the Python recipe in that case.
        if (type == SupportedRecipe.PYTHON && !toolExecutionContext.authCtx().isSafeCodeAllowed()) {
            throw new CobuildToolValidationException(
                    "You are not authorized to create or edit code recipes. Use other recipes to achieve the request");
        }
        // Built-in documentation for the resolved constant; beyond the Python check above, no
        // further authorization is applied here.
        return getDocumentation(type);
    }

    /**
     * A switch expression over the enum with no default branch, so the compiler requires a case
     * for every SupportedRecipe constant; adding a constant without a builder here stops the build
     * instead of failing silently. Each branch calls a parameterless builder that assembles a new
     * response from fixed text.
     */
    private DocumentationResponse getDocumentation(SupportedRecipe recipeType) {
        return switch (recipeType) {
            case SYNC -> documentSyncRecipe();
            case DISTINCT -> documentDistinctRecipe();
            case PIVOT -> documentPivotRecipe();
            case SORT -> documentSortRecipe();
            case GROUPING -> documentGroupingRecipe();
            case WINDOW -> documentWindowRecipe();
            case TOPN -> documentTopNRecipe();
            case PREPARE -> documentPrepareRecipe();
            // SQL_QUERY is the one case whose builder constructs the response directly instead of
            // going through modeledRecipeDocumentation, which is why its paths start at /recipe
            // and /payload rather than /metadata and /config.
            case SQL_QUERY -> documentSQLQueryRecipe();
            case JOIN -> documentJoinRecipe();
            case FUZZYJOIN -> documentFuzzyJoinRecipe();
            case GEOJOIN -> documentGeoJoinRecipe();
            case VSTACK -> documentVStackRecipe();
            case PYTHON -> documentPythonRecipe();
            case SAMPLING -> documentSamplingRecipe();
            case SPLIT -> documentSplitRecipe();
            case EXTRACT_FAILED_ROWS -> documentExtractFailedRowsRecipe();
            // The three evaluation cases use the seven-argument modeledRecipeDocumentation
            // overload with their own role fields in place of the default main input and output.
            case ML_EVALUATION -> documentMLEvaluationRecipe();
            case STANDALONE_EVALUATION -> documentStandaloneEvaluationRecipe();
            case AGENT_EVALUATION -> documentAgentEvaluationRecipe();
        };
    }

    /**
     * Builds a plugin response from the descriptor alone; nothing plugin-specific is hard-coded.
     * Usable presets are listed once for the current user and project, then each preset-typed
     * parameter keeps only the presets of its own parameter set. Sections come in a fixed order,
     * Inputs, Outputs, Plugin parameters, then Component documentation when markdown exists,
     * giving three or four sections. The types list is empty, so plugin responses carry none of
     * the shared filter type definitions.
     */
    private DocumentationResponse getPluginDocumentation(
            ToolExecutionContext context,
            CobuildPluginRecipeService.CobuildPluginRecipe recipe) throws Exception {
        // The service call depends on the caller's auth context and project key; any exception it
        // throws leaves execute unchanged, as the throws clause allows, and no partial
        // documentation is returned.
        List<CobuildPluginRecipeService.CobuildPluginPreset> usablePresets =
                cobuildPluginRecipeService.listUsablePresets(context.authCtx(), context.projectKey(), recipe);
        // A blank label falls back to the recipe id: a label of "" with recipe id "geo-tools"
        // gives "geo-tools", which is then quoted in the purpose sentence.
        String label = StringUtils.defaultIfBlank(recipe.label(), recipe.recipeId());
        // Example: label Clean Addresses from plugin addr-kit yields "Plugin recipe `Clean
        // Addresses` from plugin `addr-kit`." The plugin id is inserted as is, without a blank
        // fallback of its own.
        String purpose = "Plugin recipe `%s` from plugin `%s`.".formatted(label, recipe.pluginId());
        if (StringUtils.isNotBlank(recipe.description())) {
            // A single space separates the generated sentence from the plugin's own description,
            // which is appended verbatim; a blank or null description leaves the purpose as the
            // generated sentence only.
            purpose += " " + recipe.description();
        }
        // Stream.concat joins the three fixed sections with the Optional's stream, which
        // contributes zero or one element, and toList() yields an unmodifiable list in exactly
        // that order.
        return new DocumentationResponse(
                recipe.recipeType(),
                purpose,
                pluginWorkflow(recipe),
                Stream.concat(
                        Stream.of(
                                pluginRolesSection("Inputs", "/config/inputs", recipe.inputRoles()),
                                pluginRolesSection("Outputs", "/config/outputs", recipe.outputRoles()),
                                pluginParamsSection(recipe, usablePresets)),
                        pluginDocumentationSection(recipe).stream()).toList(),
                List.of());
    }

    /**
     * Thirteen fixed sentences always come first, in order, followed by one more only when the
     * recipe reports dynamic choices, so the list has 13 or 14 entries. Tool names are spliced in
     * with formatted(): the recipe-definition tool name is a literal, the navigation tool name
     * comes from NAVIGATE_TO_PAGE_TOOL_NAME. The sentences state the rules the parameter helpers
     * below rely on, such as evaluating visibility conditions against /config/params and patching
     * presets only by name.
     */
    private List<String> pluginWorkflow(CobuildPluginRecipeService.CobuildPluginRecipe recipe) {
        return Stream.concat(
                Stream.of(
                        "Use the exact recipe type `%s` when calling recipe tools.".formatted(recipe.recipeType()),
                        "Respect the plugin role names documented below; plugin recipes usually do not use the built-in `main` role.",
                        "Reference existing output objects in plugin output roles before creating the recipe.",
                        "Configure plugin parameters from the descriptor fields and the component guidance.",
                        "A `visibilityCondition` is an expression that determines whether a plugin parameter is currently shown in the DSS recipe settings and applies to the current configuration.",
                        "Evaluate every plugin parameter `visibilityCondition` against the current `/config/params` values, where `model` refers to that params object. A parameter without a condition is visible.",
                        "Treat a parameter as required only when its documentation has `required: true` and its visibility condition currently evaluates to true.",
                        "After patching a value referenced by another parameter's visibility condition, call `%s` and reevaluate all conditions before deciding what to configure next.".formatted("get_recipe_definition"),
                        "Use `%s` to open the DSS recipe settings whenever a visible plugin parameter cannot be completed directly: an unset password or credential, a preset with no usable choice, or a dynamic parameter whose exact value is unknown. Ask the user to complete it there, and never ask them to paste secrets in chat.".formatted(NAVIGATE_TO_PAGE_TOOL_NAME),
                        "A preset is a named, reusable collection of configuration values for a plugin.",
                        "For a visible `PRESET` or `PRESETS` param, select only from the usable preset names listed for that parameter. `parameterSetId` and `parameterSetLabel` identify the compatible preset family and are descriptor metadata, not values to patch.",
                        "If no usable preset is listed, do not invent one or substitute preset values with dataset columns or ordinary recipe parameters. Leave the parameter unset, open the DSS recipe settings, and ask the user to create or configure a compatible preset.",
                        "Treat selected presets as opaque plugin configuration. Do not guess or copy their internal fields into other recipe parameters unless the component guidance explicitly requires it."),
                recipe.hasDynamicChoices()
                        ? Stream.of("This recipe contains dynamic parameters whose allowed choices are computed at runtime by the plugin's `paramsPythonSetup` script, based on the current recipe context. Cobuild cannot resolve these choices. Set a visible dynamic parameter only when its exact value is known from the user or component guidance. Otherwise leave it unset, use `%s` to open the recipe settings, and ask the user to select it there.".formatted(NAVIGATE_TO_PAGE_TOOL_NAME))
                        : Stream.<String>empty())
                .toList();
    }

    /**
     * Emits two fields per role, in role order: the items array, whose required flag and accepted
     * object types come from the role, and the items[]/ref string, which is always marked required
     * because any item that is present must name its object. For a role named scored under
     * /config/outputs the paths are /config/outputs/scored/items and
     * /config/outputs/scored/items[]/ref. An empty role list yields a section with no fields but
     * the same note.
     */
    private SectionDocumentation pluginRolesSection(
            String title,
            String rootPath,
            List<RecipeDesc.IORoleDef> roles) {
        return new SectionDocumentation(
                title,
                rootPath,
                "Plugin-defined recipe roles.",
                roles.stream()
                        .flatMap(role -> Stream.of(
                                field(rootPath + "/" + role.name + "/items", "array<object>", role.required,
                                        pluginRoleDescription(role),
                                        CobuildPluginRecipeUtils.acceptedObjectTypes(role)),
                                field(rootPath + "/" + role.name + "/items[]/ref", "string", true,
                                        "Referenced object identifier.")))
                        .toList(),
                List.of("Use the exact role names from this section when building or patching plugin recipe inputs and outputs."));
    }

    /**
     * Separators are dropped first; pluginParamPatchValueType could only describe them as unknown.
     * Parameters with blank names are dropped next, since they would have no segment after
     * /config/params/. Surviving fields keep the descriptor's parameter order, and each one
     * receives only the presets of its own parameter set before its field is built.
     */
    private SectionDocumentation pluginParamsSection(
            CobuildPluginRecipeService.CobuildPluginRecipe recipe,
            List<CobuildPluginRecipeService.CobuildPluginPreset> usablePresets) {
        List<FieldDocumentation> fields = recipe.params().stream()
                .filter(param -> param.type != ParamDesc.Type.SEPARATOR)
                .filter(param -> StringUtils.isNotBlank(param.name))
                .map(param -> pluginParamField(param, usablePresetsForParam(param, usablePresets)))
                .toList();
        // The section sits under /config/params, the object the workflow sentences tell the caller
        // to evaluate visibility conditions against, with model standing for it. The note fixes
        // the patch shape for preset parameters, which pluginParamDescription repeats per
        // parameter.
        return new SectionDocumentation(
                "Plugin parameters",
                "/config/params",
                "Plugin-defined custom configuration fields.",
                fields,
                List.of("`PRESET` params must be patched as `{\"mode\":\"PRESET\",\"name\":\"<preset name>\"}`. `PRESETS` params must be patched as an array of those objects."));
    }

    /**
     * Returns empty for null, empty or whitespace-only markdown, because isBlank covers all three,
     * so the section is added only when there is text. When present, the markdown becomes the
     * section's single note, the section lists no fields, and its rootPath is the document root.
     */
    private Optional<SectionDocumentation> pluginDocumentationSection(CobuildPluginRecipeService.CobuildPluginRecipe recipe) {
        if (StringUtils.isBlank(recipe.documentationMarkdown())) {
            return Optional.empty();
        }
        return Optional.of(new SectionDocumentation(
                "Component documentation",
                "/",
                "Plugin-authored documentation.",
                List.of(),
                List.of(recipe.documentationMarkdown())));
    }

    /**
     * Maps one descriptor to a field at /config/params/<name>. mandatory is boxed, so
     * Boolean.TRUE.equals treats both null and false as not required and never throws. The preset
     * list passed in must already be narrowed to this parameter's parameter set, as
     * pluginParamsSection does through usablePresetsForParam, or the description and allowed
     * values would list unrelated presets.
     */
    private FieldDocumentation pluginParamField(
            ParamDesc param,
            List<CobuildPluginRecipeService.CobuildPluginPreset> usablePresets) {
        return field(
                "/config/params/" + param.name,
                pluginParamPatchValueType(param.type),
                Boolean.TRUE.equals(param.mandatory),
                pluginParamDescription(param, usablePresets),
                pluginParamAllowedValues(param, usablePresets));
    }

    /**
     * A parameter with a blank parameterSetId takes no presets at all, so ordinary parameters get
     * an empty list and their descriptions skip the preset block. Otherwise a preset is kept when
     * its parameterSetId equals the parameter's exactly and case-sensitively; StringUtils.equals
     * tolerates a null id on the preset side and simply does not match it. Example: presets with
     * ids s3-creds, s3-creds and db-conn filtered for s3-creds leave the first two, in their
     * original order.
     */
    private List<CobuildPluginRecipeService.CobuildPluginPreset> usablePresetsForParam(
            ParamDesc param,
            List<CobuildPluginRecipeService.CobuildPluginPreset> usablePresets) {
        if (StringUtils.isBlank(param.parameterSetId)) {
            return List.of();
        }
        return usablePresets.stream()
                .filter(preset -> StringUtils.equals(preset.parameterSetId(), param.parameterSetId))
                .toList();
    }

    /**
     * Example: blank label, name reference, description Lookup table and arity UNARY give
     * "reference role. Lookup table. Arity: 0-1."; with no description the middle sentence
     * disappears and the text reads "reference role. Arity: 0-1.".
     */
    private String pluginRoleDescription(RecipeDesc.IORoleDef role) {
        String label = StringUtils.defaultIfBlank(role.label, role.name);
        String description = label + " role";
        if (StringUtils.isNotBlank(role.description)) {
            description += ". " + role.description;
        }
        // Only the UNARY constant is singled out; every other arity, including a null one, is
        // shown as 0-N. The range is text for the caller and is not checked here.
        description += ". Arity: " + (role.arity == RecipeDesc.IOArity.UNARY ? "0-1" : "0-N") + ".";
        return description;
    }

    /**
     * Translates a descriptor type into the JSON shape a patch value must have, using the same
     * type vocabulary as the built-in sections. A null type returns unknown before the switch,
     * because switching on a null enum reference throws NullPointerException. The switch has no
     * default, so a new ParamDesc.Type constant must be placed in one of these groups before the
     * code compiles.
     */
    private static String pluginParamPatchValueType(@Nullable ParamDesc.Type type) {
        if (type == null) {
            return "unknown";
        }
        return switch (type) {
            // These types are documented as a single string value; references to datasets,
            // connections, models, code environments and similar objects, as well as all date
            // variants, are therefore patched as strings, not as nested objects.
            case STRING, SELECT, TEXTAREA, PASSWORD, COLUMN, COLUMN_VALUE, PROJECT, DATASET, DATASET_COLUMN,
                CONNECTION, LLM, KNOWLEDGE_BANK, MANAGED_FOLDER, FOLDER, SAVED_MODEL, ML_SAVED_MODEL, MODEL,
                SCENARIO, API_SERVICE, API_SERVICE_VERSION, BUNDLE, VISUAL_ANALYSIS, ML_TASK, CODE_ENV,
                CLUSTER, PLUGIN, DATE, DATE_ONLY, DATETIME_WITH_TZ, DATETIME_WITHOUT_TZ, MODEL_EVALUATION_STORE,
                EMAIL_TEMPLATE_TEXTAREA -> "string";
            // Multi-valued variants of string types map to arrays of strings, so a MULTISELECT or
            // COLUMNS parameter is patched as a JSON array such as ["a","b"].
            case STRINGS, MULTISELECT, COLUMNS, COLUMN_VALUES, DATASETS, DATASET_COLUMNS, CONNECTIONS ->
                "array<string>";
            case INT -> "integer";
            case DOUBLE -> "number";
            case DOUBLES -> "array<number>";
            case BOOLEAN -> "boolean";
            // PRESET maps to object because a single preset is patched as
            // {"mode":"PRESET","name":...}, and USER_OR_GROUP and MAP are likewise single JSON
            // objects.
            case MAP, PRESET, USER_OR_GROUP -> "object";
            // PRESETS maps to an array of the same preset objects, matching the patch-shape note
            // in pluginParamsSection; key-value lists and generic arrays are also arrays of
            // objects.
            case KEY_VALUE_LIST, ARRAY, OBJECT_LIST, PRESETS -> "array<object>";
            // Credential requests are documented as accepting either a string or an object, so
            // both shapes appear in the type string.
            case CREDENTIAL_REQUEST -> "string|object";
            // SEPARATOR is listed so the switch stays exhaustive; pluginParamsSection filters
            // separators out before fields are built, so that path never reaches this branch.
            case SEPARATOR -> "unknown";
        };
    }

    /**
     * Builds one chain of sentences, always starting with the type name and the first non-blank of
     * description, label and name, then appending clauses in a fixed order: default, visibility
     * condition, dynamic choices, column role, preset block, secret warning. Example: type SELECT,
     * description "Processing mode.", default fast and condition model.x == 1 give "Plugin
     * parameter type: SELECT. Processing mode. Default: `fast`. Visible when: `model.x == 1`."
     */
    private String pluginParamDescription(
            ParamDesc param,
            List<CobuildPluginRecipeService.CobuildPluginPreset> usablePresets) {
        // A null type prints as unknown, the same word pluginParamPatchValueType uses; calling
        // name() on null would throw.
        String pluginParamType = param.type == null ? "unknown" : param.type.name();
        // Falls back from description to label to name; when called from pluginParamsSection the
        // name is never blank, so this part of the sentence always has text.
        String description = "Plugin parameter type: " + pluginParamType + ". " +
            StringUtils.defaultIfBlank(param.description, StringUtils.defaultIfBlank(param.label, param.name));
        // Any non-null default is shown through string concatenation, so its toString() text
        // appears; an empty-string default still produces a Default clause with empty backticks.
        if (param.defaultValue != null) {
            description += " Default: `" + param.defaultValue + "`.";
        }
        // The condition is quoted verbatim; the workflow sentences tell the caller to evaluate it
        // against /config/params and to treat the parameter as required only while it is true.
        if (StringUtils.isNotBlank(param.visibilityCondition)) {
            description += " Visible when: `" + param.visibilityCondition + "`.";
        }
        // getChoicesFromPython is boxed, so only an explicit true adds the dynamic-choices
        // warning; null and false add nothing. The warning complements the extra workflow sentence
        // added when the recipe reports dynamic choices.
        if (Boolean.TRUE.equals(param.getChoicesFromPython)) {
            description += " Choices are dynamic (`getChoicesFromPython`) and are not resolved by Cobuild. Set an exact value only if it is known; otherwise leave this field unset for DSS UI handoff.";
        }
        // The column role is quoted verbatim and only when non-blank, so parameters without one
        // get no clause.
        if (StringUtils.isNotBlank(param.columnRole)) {
            description += " Column role: `" + param.columnRole + "`.";
        }
        // The preset block depends on parameterSetId, not on the parameter type, so any parameter
        // with a preset family receives it. With no usable presets it tells the caller to leave
        // the value unset; otherwise each preset is rendered by formatPreset and joined with
        // commas, for example "Usable presets: `prod` (Main), `dev`.".
        if (StringUtils.isNotBlank(param.parameterSetId)) {
            description += " Preset type: `" + param.parameterSetId + "`.";
            description += " Use `{\"mode\":\"PRESET\",\"name\":\"<preset name>\"}` for one preset choice.";
            // Only PRESETS, the multi-valued type, gets the array sentence; PRESET keeps the
            // single-object form stated just above.
            if (param.type == ParamDesc.Type.PRESETS) {
                description += " Use an array of those objects for multiple preset choices.";
            }
            // An empty list here means no preset of this parameter's family was returned for the
            // user and project queried in getPluginDocumentation.
            if (usablePresets.isEmpty()) {
                description += " No usable preset is currently visible to the user; leave this unset for DSS UI handoff unless component guidance allows inline configuration.";
            } else {
                // formatPreset is applied once per preset in list order; joining with ", " and
                // ending with a period makes the whole list a single sentence.
                description += " Usable presets: " + usablePresets.stream().map(this::formatPreset)
                    .collect(Collectors.joining(", ")) + ".";
            }
        }
        // Appended for PASSWORD and CREDENTIAL_REQUEST whatever else came before, so a credential
        // parameter that also has a preset family carries both the preset block and this warning.
        if (param.type == ParamDesc.Type.PASSWORD || param.type == ParamDesc.Type.CREDENTIAL_REQUEST) {
            description += " Do not ask the user to paste this secret in chat; leave it unset for DSS UI handoff unless a preset or credential mechanism covers it.";
        }
        return description;
    }

    /**
     * Preset names take priority: a PRESET or PRESETS parameter with at least one usable preset
     * lists those names in the order the service returned them, ignoring selectChoices. Otherwise
     * the values of selectChoices are listed, or null when the descriptor has none. A preset
     * parameter with no usable preset therefore falls through to selectChoices.
     */
    private List<String> pluginParamAllowedValues(
            ParamDesc param,
            List<CobuildPluginRecipeService.CobuildPluginPreset> usablePresets) {
        // Both conditions are needed: names are offered only for a preset type and only when there
        // is at least one preset left after filtering by parameter set.
        if ((param.type == ParamDesc.Type.PRESET || param.type == ParamDesc.Type.PRESETS) && !usablePresets.isEmpty()) {
            return usablePresets.stream().map(CobuildPluginRecipeService.CobuildPluginPreset::name).toList();
        }
        // A null selectChoices yields null rather than an empty list, so allowedValues stays
        // absent instead of claiming that no value is allowed.
        if (param.selectChoices == null) {
            return null;
        }
        // Only each choice's value is exposed, not its label, so callers patch the stored value
        // rather than display text.
        return param.selectChoices.stream().map(choice -> choice.value).toList();
    }

    /**
     * Example: name prod, description Main warehouse and a credential-backed preset give "`prod`
     * (Main warehouse) [credential-backed]"; a blank description drops the parenthesis, and the
     * tag appears only when credentialBacked() returns true.
     */
    private String formatPreset(CobuildPluginRecipeService.CobuildPluginPreset preset) {
        String formatted = "`" + preset.name() + "`";
        if (StringUtils.isNotBlank(preset.description())) {
            formatted += " (" + preset.description() + ")";
        }
        if (preset.credentialBacked()) {
            formatted += " [credential-backed]";
        }
        return formatted;
    }

    /**
     * Lists no recipe-specific fields, only the default inputs and outputs, since the first note
     * says the script is a raw text payload patched with text tools rather than JSON paths.
     * execute reaches this builder only when the auth context's isSafeCodeAllowed() returns true.
     */
    private DocumentationResponse documentPythonRecipe() {
        return modeledRecipeDocumentation(
                SupportedRecipe.PYTHON,
                "Run user-defined Python code to read zero or more inputs and write one or more outputs.",
                List.of(),
                List.of(
                        "Python recipe script is a raw text payload. Patch the script with text payload tools, not JSON field patching.",
                        "Before inventing DSS-specific Python API calls or project helper imports, search the Python doc portal and read the relevant package documentation.",
                        "Use the Python doc portal tools to confirm exact `daltetra`, `dataikuapi`, or project library symbols when the required API is not obvious.",
                        "Validate code before saving final changes and always check recipe status before running.",
                        "Keep script logic scoped to declared recipe inputs and outputs."));
    }

    /**
     * Step fields use absolute paths under /config/steps[]; GROUP steps reuse the same step schema
     * one level down and may not nest further groups. The params object is left open because, as
     * the last note says, its shape depends on the processor type, so these paths map the step
     * structure rather than every processor's parameters.
     */
    private DocumentationResponse documentPrepareRecipe() {
        return modeledRecipeDocumentation(
                SupportedRecipe.PREPARE,
                "Chains one or more preparation steps such as filtering, parsing, renaming, formulas, flattening, enrichment, and text cleanup. "
                + "Use this when the requested logic should stay as readable row-level transformations rather than low-level code.",
                List.of(
                        field("/config/steps", "array<object>", false, "Ordered list of preparation steps."),
                        field("/config/steps[]/metaType", "string", false, "The type of the step: either a processor or a group. Defaults to `PROCESSOR`.", List.of(
                            "PROCESSOR", "GROUP"
                        )),
                        field("/config/steps[]/steps", "array<object>", false, "Ordered list of preparation steps; required for GROUP steps; contains child PROCESSOR steps; nested GROUP steps are not allowed. Same schema of the `steps[]` field of PROCESSOR, described below."),
                        field("/config/steps[]/type", "string", false, "Processor identifier; required for PROCESSOR steps; omit for GROUP steps. For example ColumnRenamer, DateParser, CreateColumnWithFormula, or FilterOnCustomFormula."),
                        field("/config/steps[]/params", "object", false, "Processor-specific parameter object for the selected step type; required for PROCESSOR steps; omit for GROUP steps."),
                        field("/config/steps[]/disabled", "boolean", false, "If true, the step remains in the recipe but is skipped at run time."),
                        field("/config/steps[]/name", "string", false, "Optional display label for the step."),
                        field("/config/steps[]/comment", "string", false, "Optional comment attached to the step."),
                        field("/config/steps[]/mainColor", "string", false, "Hex RGB color string for the accent color to tint the step or group."),
                        field("/config/steps[]/secondaryColor", "string", false, "Hex RGB color string for the secondary accent color to tint the step or group (often for a lighter companion shade).")),
                List.of(
                        "Patch validation for Prepare is strict and blocking: invalid steps, unknown processor types, missing params, invalid param values, and unknown params are rejected at patch time.",
                        "If the `prepare` skill is not already active, load it with `get_skill` before creating or patching any Prepare recipe, or before trying to parse dates or change column storage types or meanings.",
                        "For a simple new Prepare recipe with one or a few steps, it is often simpler and safer to replace /config/steps with the full target array than to append individual items into an empty array.",
                        "The exact structure of /config/steps[]/params depends on the processor type and is not normalized here."));
    }

    /**
     * Combines an inline filter description with the reusable sampling fields rooted at
     * /config/sampling. The filter is documented path by path here as well as through the shared
     * FilterDefinition type, with a worked range example in the notes. After the four fixed notes
     * comes one requirement note per sampling method, in enum declaration order.
     */
    private DocumentationResponse documentSamplingRecipe() {
        // Filter mode values must be the backend enum tokens listed here; the second note warns
        // against operator-style tokens such as && at this path.
        List<FieldDocumentation> filterFields = List.of(
                field("/config/filter", "object|null", false, "Optional row filter applied before sampling."),
                field("/config/filter/mode", "string", true, "Filter style.", List.of("FORMULA", "SQL", "CONDITIONS_AND", "CONDITIONS_OR")),
                field("/config/filter/expression", "string", false, "Expression used when /config/filter/mode is FORMULA or SQL."),
                field("/config/filter/conditions", "array<object>", false, "Structured conditions used when /config/filter/mode is CONDITIONS_AND or CONDITIONS_OR."),
                field("/config/filter/conditions[]/input", "string", false, "Primary input column used by this condition."),
                field("/config/filter/conditions[]/operator", "string", false, "DSS filter operator token such as == [string], == [number], >= [number], <= [number], contains, is empty, or in [string]."),
                field("/config/filter/conditions[]/string", "string", false, "String value used by string-based operators."),
                field("/config/filter/conditions[]/num", "number", false, "Numeric value used by numeric operators."),
                field("/config/filter/conditions[]/num2", "number", false, "Secondary numeric value used by range-like numeric operators."),
                field("/config/filter/conditions[]/date", "string", false, "Date value used by date-based operators."),
                field("/config/filter/conditions[]/date2", "string", false, "Secondary date value used by range-like date operators."),
                field("/config/filter/conditions[]/col", "string", false, "Secondary column name for column-vs-column operators."),
                field("/config/filter/conditions[]/items", "array<object>", false, "List values used by in/not-in operators."),
                field("/config/filter/conditions[]/subCondition", "object", false, "Nested filter used to group conditions recursively."));
        // The same helper is reused by the evaluation builders under /config/selection and
        // /config/referenceDatasetSelection, so changing it changes those recipes too.
        List<FieldDocumentation> samplingFields = streamableSamplingFields("/config/sampling");
        // Filter fields first, then sampling fields; the combined list keeps both orders in the
        // Recipe settings section.
        List<FieldDocumentation> recipeSpecificFields = Stream.concat(filterFields.stream(), samplingFields.stream()).toList();
        List<String> samplingNotes = List.of(
                "Use exactly one filter shape: FORMULA and SQL require /config/filter/expression, while CONDITIONS_AND and CONDITIONS_OR require /config/filter/conditions.",
                "/config/filter/mode uses the backend enum values FORMULA, SQL, CONDITIONS_AND, and CONDITIONS_OR. Do not send UI tokens such as && or || at this path.",
                "Each structured condition uses a DSS operator token and the matching value field: /string for text operators, /num or /num2 for numeric operators, /date or /date2 for date operators, /items for in/not-in operators, and /col for column-vs-column operators.",
                "Example range filter: {\"mode\":\"CONDITIONS_AND\",\"conditions\":[{\"input\":\"year\",\"operator\":\">= [number]\",\"num\":1990},{\"input\":\"year\",\"operator\":\"<= [number]\",\"num\":2020}]}");
        // One note per Method constant, built with the same base path as the fields, so payload
        // paths in the notes match the documented field paths.
        List<String> samplingMethodRequirementNotes = Stream.of(CobuildStreamableSamplingDefinition.Method.values())
            .map(method -> streamableSamplingMethodRequirementNote(method, "/config/sampling"))
            .toList();
        // Fixed filter notes come before the generated method notes, so the worked filter example
        // stays next to the filter rules.
        List<String> recipeSpecificNotes = Stream.concat(samplingNotes.stream(), samplingMethodRequirementNotes.stream()).toList();
        return modeledRecipeDocumentation(
                SupportedRecipe.SAMPLING,
                "Handles both row filtering and sampling in one recipe. Use it for subset extraction, controlled random sampling, ordered sampling, or class rebalancing before downstream preparation, joins, or modeling.",
                recipeSpecificFields,
                recipeSpecificNotes);
    }

    /**
     * Static and parameterised by base path so one field set serves several recipes. The method's
     * allowed values are the Method names in declaration order, so a new constant shows up here
     * automatically, while streamableSamplingMethodRequirementNote must gain a case. Only method
     * is marked required; payload sub-fields stay optional because each method needs a different
     * subset. Example: base /config/selection gives /config/selection/method and
     * /config/selection/payload/targetRecords.
     */
    private static List<FieldDocumentation> streamableSamplingFields(String basePath) {
        return List.of(
            field(basePath + "/method", "string", true, "Sampling strategy.", Stream.of(CobuildStreamableSamplingDefinition.Method.values())
                    .map(CobuildStreamableSamplingDefinition.Method::name).toList()),
            field(basePath + "/payload", "object|null", false, "Method-specific settings. FULL does not require a payload."),
            field(basePath + "/payload/targetRecords", "integer", false,
                "Target number of rows for methods based on a fixed count."),
            field(basePath + "/payload/targetRatio", "number", false,
                "Target ratio in [0, 1] for ratio-based methods."),
            field(basePath + "/payload/column", "string", false,
                "Column used by column-based, rebalancing, or ordered sampling."),
            field(basePath + "/payload/seed", "integer", false,
                "Optional random seed for reproducible sampling."),
            field(basePath + "/payload/ascending", "boolean", false,
                "Sort direction for COLUMN_ORDERED."));
    }

    /**
     * Builds the requirement note for one method, with paths under <basePath>/payload. For base
     * /config/sampling, HEAD_SEQUENTIAL reads "`HEAD_SEQUENTIAL`: requires
     * `/config/sampling/payload/targetRecords`; keeps the first rows in input order." The switch
     * has no default, so every Method constant must have a case for the code to compile.
     */
    private static String streamableSamplingMethodRequirementNote(
        CobuildStreamableSamplingDefinition.Method method,
        String basePath) {
        // Computed once and reused by every branch, so all paths in one note share the same base.
        String payloadPath = "%s/payload".formatted(basePath);
        return switch (method) {
            // FULL uses no payload at all, consistent with the payload field description that FULL
            // needs none.
            case FULL -> "`FULL`: processes all rows; no payload is used.";
            case HEAD_SEQUENTIAL -> "`HEAD_SEQUENTIAL`: requires `%s/targetRecords`; keeps the first rows in input order.".formatted(payloadPath);
            // payloadPath is repeated once per %s placeholder; formatted() throws
            // MissingFormatArgumentException when too few arguments are given and ignores extra
            // ones, so the counts must be kept in step when a note is edited.
            case RANDOM_FIXED_NB -> "`RANDOM_FIXED_NB`: requires `%s/targetRecords`; `%s/seed` is optional. Selects an approximate target number of rows uniformly at random.".formatted(payloadPath, payloadPath);
            case RANDOM_FIXED_RATIO -> "`RANDOM_FIXED_RATIO`: `%s/targetRatio` and `%s/seed` are optional. Selects an approximate ratio of rows uniformly at random and does not use a column.".formatted(payloadPath, payloadPath);
            case COLUMN_BASED -> "`COLUMN_BASED`: requires `%s/column`; `%s/targetRecords` and `%s/seed` are optional. Selects a subset of values from the chosen column until it reaches an approximate target number of rows.".formatted(payloadPath, payloadPath, payloadPath);
            case CLASS_REBALANCE_TARGET_NB_APPROX -> "`CLASS_REBALANCE_TARGET_NB_APPROX`: requires `%s/targetRecords` and `%s/column`; `%s/seed` is optional. Approximately rebalances the chosen column's values to a target number of rows.".formatted(payloadPath, payloadPath, payloadPath);
            case CLASS_REBALANCE_TARGET_RATIO_APPROX -> "`CLASS_REBALANCE_TARGET_RATIO_APPROX`: requires `%s/column`; `%s/targetRatio` and `%s/seed` are optional. Approximately rebalances the chosen column's values to a target ratio of rows.".formatted(payloadPath, payloadPath, payloadPath);
            case COLUMN_ORDERED -> "`COLUMN_ORDERED`: requires `%s/column` and `%s/targetRecords`; `%s/ascending` and `%s/seed` are optional. Keeps the first target rows after ordering by the chosen column.".formatted(payloadPath, payloadPath, payloadPath, payloadPath);
        };
    }

    /**
     * Uses the default inputs, outputs and workflow with no extra notes. preFilter and postFilter
     * are typed FilterDefinition|null, a name resolved through the shared type definitions
     * attached to the response.
     */
    private DocumentationResponse documentDistinctRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.DISTINCT,
                "Deduplicates rows based on selected key columns or whole-row values and can optionally expose duplicate counts plus pre- and post-filters. "
                + "Use this when the business goal is unique records rather than aggregated metrics.",
                List.of(
                        field("/config/keys", "array<string>", false, "Columns used to define the distinct key."),
                        field("/config/selectAllColumns", "boolean", false,
                                "If true, keep all input columns in the output. If false, keep only the key columns."),
                        field("/config/globalCount", "boolean", false,
                                "If true, add a __count__ column with the number of merged input rows."),
                        field("/config/preFilter", "FilterDefinition|null", false, "Optional filter applied before deduplication."),
                        field("/config/postFilter", "FilterDefinition|null", false, "Optional filter applied after deduplication."),
                        field("/config/outputColumnNameOverrides", "Map<string, string>", false,
                                "Optional mapping from output column names to custom names. Mainly used to rename the generated __count__ column when globalCount is true.")),
                List.of());
    }

    /**
     * The notes stress that array order in /config/orders sets sort priority and that some storage
     * does not keep physical row order, pairing plain ordering with the generated _row_number
     * column. The two JSON examples are text blocks; incidental indentation is stripped by the
     * compiler, so they keep only their internal layout.
     */
    private DocumentationResponse documentSortRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.SORT,
                "Orders rows by one or more columns, optionally after a pre-filter or computed-column step. "
                + "Use this when ordered output itself is part of the requirement, especially for exports, human review queues, or handoff datasets. "
                + "Beware that this recipe has no effect on SQL datasets unless rowNumber/rank/denseRank columns are generated",
                List.of(
                        field("/config/orders", "array<object>", false, "Ordered sort clauses that define row precedence."),
                        field("/config/orders[]/column", "string", true, "Column used in this sort clause."),
                        field("/config/orders[]/direction", "string", false, "Sort direction for this clause.",
                                List.of("ASC", "DESC")),
                        field("/config/computedColumns", "array<object>", false,
                                "Computed columns available before filtering and sorting."),
                        field("/config/computedColumns[]/mode", "string", true,
                                "Expression language used for the computed column.", List.of("FORMULA", "SQL")),
                        field("/config/computedColumns[]/name", "string", true, "Computed column name."),
                        field("/config/computedColumns[]/expression", "string", true, "Expression used to compute the column."),
                        field("/config/computedColumns[]/type", "string", true,
                                "DSS data type used to store this computed column values."),
                        field("/config/preFilter", "FilterDefinition|null", false,
                                "Optional filter applied before sorting."),
                        field("/config/generateRowNumberColumn", "boolean", false,
                                "If true, add a _row_number column that can be reused downstream as an explicit ordering key."),
                        field("/config/generateRankColumn", "boolean", false,
                                "If true, add a _rank column."),
                        field("/config/generateDenseRankColumn", "boolean", false,
                                "If true, add a _dense_rank column."),
                        field("/config/outputColumnNameOverrides", "Map<string, string>", false,
                                "Optional mapping from output column names to custom names. This is mainly intended for generated columns such as _row_number, _rank, or _dense_rank, but it can also rename other output columns.")),
                List.of(
                        "Keep /config/orders[] aligned with the available columns and intended precedence because array order defines the sort priority.",
                        "Some output storage backends such as SQL databases do not preserve physical row order when the dataset is read later. If downstream logic depends on a persisted ordering key, enable /config/generateRowNumberColumn and use the generated _row_number column explicitly.",
                        """
                                Example definition for a Sort recipe that sorts products by price in ascending order:
                                {
                                  "inputs": {"main": {"items": [{"ref": "products"}]}},
                                  "outputs": {
                                    "main": {"items": [{"ref": "sorted_products"}]}
                                  },
                                  "config": {
                                    "orders": [{"column": "price", "direction": "ASC"}]
                                  }
                                }
                                Note that such a Sort recipe would be a no-op if the output dataset is stored in a SQL database.""",
                        """
                                Example definition for a Sort recipe that sorts products by price in descending order, adding for each row its row number after the sort in a column named `_row_number`:
                                {
                                  "inputs": {"main": {"items": [{"ref": "products"}]}},
                                  "outputs": {
                                    "main": {"items": [{"ref": "sorted_products"}]}
                                  },
                                  "config": {
                                    "orders": [{"column": "price", "direction": "DESC"}],
                                    "generateRowNumberColumn": true
                                  }
                                }"""));
    }

    /**
     * Empty keys mean one global group, and the rank examples in the descriptions, 1, 2, 2, 4
     * against 1, 2, 2, 3, show how ties differ between rank and dense rank. The rejects output
     * role is documented among the settings as /config/outputs/rejects/items, and the last note
     * gives a full recipe using both main and rejects outputs.
     */
    private DocumentationResponse documentTopNRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.TOPN,
                "Selects first N and/or last M rows globally or within groups using ordered columns, while preserving row detail and optionally adding ranking outputs. "
                + "Use this for rank-based subset selection rather than full-dataset ordering.",
                List.of(
                        field("/config/preFilter", "FilterDefinition|null", false, "Optional filter applied before ranking."),
                        field("/config/computedColumns", "array<object>", false, "Computed columns evaluated before ordering and ranking."),
                        field("/config/computedColumns[]/mode", "string", true, "Expression language used for the computed column.", List.of("FORMULA", "SQL")),
                        field("/config/computedColumns[]/name", "string", true, "Computed column name."),
                        field("/config/computedColumns[]/expression", "string", true, "Expression used to compute the column."),
                        field("/config/computedColumns[]/type", "string", true, "DSS output type of the computed column."),
                        field("/config/keys", "array<string>", false, "Grouping columns. Each group is ranked independently. Empty means the whole dataset is one group."),
                        field("/config/orders", "array<object>", false, "Ordered sort clauses used for ranking."),
                        field("/config/orders[]/column", "string", true, "Column used in the ranking order."),
                        field("/config/orders[]/direction", "string", false, "Sort direction for this clause.", List.of("ASC", "DESC")),
                        field("/config/firstRows", "integer", false, "Number of top rows to keep per group."),
                        field("/config/lastRows", "integer", false, "Number of bottom rows to keep per group."),
                        field("/config/retrievedColumnsSelectionMode", "string", false, "How non-ranking columns are kept in the output.", List.of("ALL", "EXPLICIT")),
                        field("/config/retrievedColumns", "array<string>", false, "Columns kept in the output when retrievedColumnsSelectionMode is EXPLICIT."),
                        field("/config/generateRowNumberColumn", "boolean", false, "If true, add a row_number column (1-based) within its group (or the whole dataset without group key) according to the sort order."),
                        field("/config/generateRankColumn", "boolean", false, "If true, add a _rank column (ties receive the same rank and the next rank is skipped, e.g., 1, 2, 2, 4)"),
                        field("/config/generateDenseRankColumn", "boolean", false, "If true, add a _dense_rank column (ties receive the same rank and no ranks are skipped, e.g., 1, 2, 2, 3)"),
                        field("/config/generateCountColumn", "boolean", false, "If true, add a _duplicate_count (legacy name) column. It's the number of rows in the whole dataset, or within a group if there are group keys."),
                        field("/config/outputColumnNameOverrides", "Map<string, string>", false, "Optional mapping from old column name to new column name to rename columns in the output schema."),
                        field("/config/outputs/rejects/items", "array<object>|null", false,
                            "Rejects output role. Set to [{\"ref\": \"<dataset_name>\"}] to route all rows "
                          + "NOT selected by the TopN criteria to an existing dataset. Omit or set to null/empty to disable.")),
                List.of(
                        "TopN is for keeping ranked subsets. Use empty /config/keys for global TopN and non-empty /config/keys when ranking should restart per group.",
                        "When /config/retrievedColumnsSelectionMode is EXPLICIT, provide /config/retrievedColumns with the columns to keep.",
                        "Using a very large firstRows or lastRows value to mimic a full-dataset sort is only safe when the upstream row upper bound is already known and preserving every row is intentional.",
                        """
                        Example definition for a TopN recipe that keeps the top 5 rows by revenue per region and routes all other rows to an existing dataset called `sales_rejects`:
                        {
                          "inputs": {"main": {"items": [{"ref": "sales_by_region"}]}},
                          "outputs": {
                            "main": {"items": [{"ref": "top_sales"}]},
                            "rejects": {"items": [{"ref": "sales_rejects"}]}
                          },
                          "config": {
                            "keys": ["region"],
                            "orders": [{"column": "revenue", "direction": "DESC"}],
                            "firstRows": 5,
                            "retrievedColumnsSelectionMode": "ALL"
                          }
                        }"""));
    }

    /**
     * The longest built-in field list, covering frames, per-column computations, ranking flags and
     * computed columns. The notes carry the sign rules of RANGE bounds with worked numbers: seven
     * days back to the current row is windowLowerBound=7 with windowUpperBound=0, and a 7-row
     * trailing ROWS frame is precedingRows=6 plus the current row with followingRows=0. They also
     * advise reading generated output names before renaming them.
     */
    private DocumentationResponse documentWindowRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.WINDOW,
                "Computes SQL OVER-style analytics such as rolling aggregations, ranking, lag, lead, and custom window expressions while keeping one output row per input row. "
                + "Use this when you need sequence-aware metrics without collapsing the dataset.",
                List.of(
                        field("/config/selectAllInputColumns", "boolean", false,
                                "If true, keep all input columns in the output (ALL mode). If false, only VALUE-typed entries are included (EXPLICIT mode)."),
                        field("/config/windows", "array<object>", false,
                                "Window definitions. Each entry defines a partition scope and sort order."),
                        field("/config/windows[]/name", "string", false, "Optional display name for the window."),
                        field("/config/windows[]/prefix", "string", false,
                                "Prefix prepended to output columns generated by this window."),
                        field("/config/windows[]/partitioningColumns", "array<string>", false,
                                "Columns used to partition rows. Empty list means the whole dataset is one partition."),
                        field("/config/windows[]/orders", "array<object>", false,
                                "Sort order applied within each partition. Required for FIRST, LAST, LEAD, LAG, and ranking functions."),
                        field("/config/windows[]/orders[]/column", "string", true, "Column used in the window order."),
                        field("/config/windows[]/orders[]/direction", "string", false, "Sort direction for this clause.", List.of("ASC", "DESC")),
                        field("/config/windows[]/enableLimits", "boolean", false,
                                "If true, use a bounded frame instead of the full partition."),
                        field("/config/windows[]/windowLimitMode", "string", false,
                                "Frame mode used when limits are enabled.", List.of("ROWS", "RANGE")),
                        field("/config/windows[]/limitPreceding", "boolean", false,
                                "If true, the frame has a lower bound."),
                        field("/config/windows[]/limitFollowing", "boolean", false,
                                "If true, the frame has an upper bound."),
                        field("/config/windows[]/precedingRows", "integer", false,
                                "Lower row bound used when windowLimitMode is ROWS."),
                        field("/config/windows[]/followingRows", "integer", false,
                                "Upper row bound used when windowLimitMode is ROWS."),
                        field("/config/windows[]/windowLowerBound", "number", false,
                            "Lower value bound used when windowLimitMode is RANGE. Positive means PRECEDING, negative means FOLLOWING, and 0 means CURRENT ROW when limitPreceding is true."),
                        field("/config/windows[]/windowUpperBound", "number", false,
                            "Upper value bound used when windowLimitMode is RANGE. Positive means FOLLOWING, negative means PRECEDING, and 0 means CURRENT ROW when limitFollowing is true."),
                        field("/config/windows[]/windowDateRangeUnit", "string", false,
                                "Unit for temporal RANGE frames.", List.of("YEAR", "MONTH", "WEEK", "DAY", "HOUR", "MINUTE", "SECOND")),
                        field("/config/columnAggregations", "array<object>", false,
                                "Per-column window computations. One entry per aggregation function — multiple functions on the same column require multiple entries."),
                        field("/config/columnAggregations[]/type", "string", true, "Aggregation or window function to compute.", List.of("VALUE", "MIN", "MAX", "COUNT", "COUNT_DISTINCT", "SUM", "AVG", "STD_DEV", "CONCAT", "FIRST", "LAST", "LEAD", "LEAD_DIFF", "LAG", "LAG_DIFF", "CUSTOM")),
                        field("/config/columnAggregations[]/column", "string", false,
                                "Input column to compute over. Required for all non-CUSTOM types."),
                        field("/config/columnAggregations[]/mode", "string|null", false,
                            "Optional behavior modifier. For COUNT: ALL (default) or DISTINCT. For CONCAT: ALL (default) or DISTINCT. For FIRST/LAST: ALL (default) or NOT_NULL.", List.of("ALL", "DISTINCT", "NOT_NULL")),
                        field("/config/columnAggregations[]/concatSeparator", "string", false,
                                "Separator used by CONCAT. Defaults to ','."),
                        field("/config/columnAggregations[]/offsets", "string", false,
                                "Comma-separated positive integers specifying how many rows to look ahead (LEAD, LEAD_DIFF) or behind (LAG, LAG_DIFF). Defaults to '1'. Multiple values produce multiple output columns, e.g. '1,2,3'."),
                        field("/config/columnAggregations[]/alias", "string", false,
                                "Output column name for CUSTOM aggregations."),
                        field("/config/columnAggregations[]/storageType", "string", false,
                                "DSS data type of the CUSTOM aggregation output."),
                        field("/config/columnAggregations[]/sqlExpression", "string", false,
                                "SQL expression evaluated within the window for CUSTOM aggregations."),
                        field("/config/rankingFunctions/rank", "boolean", false,
                                "If true, add a rank output column (ties receive the same rank, next rank is skipped)."),
                        field("/config/rankingFunctions/denseRank", "boolean", false,
                                "If true, add a denserank output column (ties receive the same rank, no ranks are skipped)."),
                        field("/config/rankingFunctions/rowNumber", "boolean", false,
                                "If true, add a rownumber output column (sequential, no ties)."),
                        field("/config/rankingFunctions/cumeDist", "boolean", false,
                                "If true, add a cumedist output column (cumulative distribution in [0, 1])."),
                        field("/config/rankingFunctions/ntile", "boolean", false,
                                "If true, add ntile bucket columns named ntile<bucketCount> (for example ntile4 or ntile10)."),
                        field("/config/rankingFunctions/ntileValues", "string", false,
                                "Comma-separated bucket counts for ntile (e.g. '4,10'). Defaults to '10'."),
                        field("/config/computedColumns", "array<object>", false,
                                "Computed columns derived from input columns before window computation. These virtual columns can be used as partition keys or in aggregations."),
                        field("/config/computedColumns[]/name", "string", true, "Computed column name."),
                        field("/config/computedColumns[]/expression", "string", true, "Expression used to compute the column."),
                        field("/config/computedColumns[]/mode", "string", true, "Expression language.", List.of("FORMULA", "SQL")),
                        field("/config/computedColumns[]/type", "string", true, "Output DSS type of the computed column."),
                        field("/config/outputColumnNameOverrides", "object<string,string>", false,
                            "Optional mapping from generated output column names to custom names. Use this to rename propagated input columns, aggregation outputs, or ranking outputs. For ranking outputs, the keys must use the exact generated names: rank, denserank, rownumber, cumedist, and ntile<bucketCount> (for example ntile4 or ntile10), optionally prefixed by the window prefix."),
                        field("/config/preFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied before computing windows."),
                        field("/config/postFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied after computing windows.")),
                List.of(
                        "FIRST and LAST use the window's own sort order (orders[]) — there is no per-aggregation orderColumn for window recipes.",
                        "LEAD/LEAD_DIFF and LAG/LAG_DIFF require an ordering in at least one window.",
                        "A 7-row trailing window is represented with enableLimits=true, windowLimitMode=ROWS, limitPreceding=true, precedingRows=6, limitFollowing=true, and followingRows=0.",
                        "RANGE frames require an ordering and use the first order column as the reference axis.",
                        "For RANGE frames, the sign of each bound matters. windowLowerBound is the lower/start bound: positive means PRECEDING, negative means FOLLOWING, and 0 means CURRENT ROW. windowUpperBound is the upper/end bound: positive means FOLLOWING, negative means PRECEDING, and 0 means CURRENT ROW.",
                        "Example: '7 days before the current row up to the current row' means limitPreceding=true, windowLowerBound=7, limitFollowing=true, and windowUpperBound=0.",
                        "Example: a negative windowUpperBound means the upper/end bound stays before the current row. So 'from 7 days before to 1 day before the current row' means limitPreceding=true, windowLowerBound=7, limitFollowing=true, and windowUpperBound=-1.",
                        "Example: a positive windowLowerBound means the lower/start bound is before the current row. So 'from 2 days before to 3 days after the current row' means limitPreceding=true, windowLowerBound=2, limitFollowing=true, and windowUpperBound=3.",
                        "Ranking functions (rank, denseRank, rowNumber, cumeDist, ntile) apply to all windows simultaneously.",
                        "When renaming aggregation outputs in a Window recipe, prefer a two-step workflow: first create and save the recipe without /config/outputColumnNameOverrides, then inspect the generated output schema via get_recipe_status, and only then patch /config/outputColumnNameOverrides using the exact generated column names.",
                        "When renaming ranking outputs through /config/outputColumnNameOverrides, use the exact generated names as keys: rank, denserank, rownumber, cumedist, and ntile<bucketCount>. Do not use UI-style aliases such as row_number, dense_rank, or cume_dist.",
                        "Default generated names follow DSS suffix rules and include the window prefix when present. Typical examples: SUM on revenue -> revenue_sum, COUNT on Career -> Career_count, COUNT_DISTINCT on Career -> Career_distinct."));
    }

    /**
     * Documents only schemaMode and engineType; the notes explain each schema mode's matching rule
     * and recommend leaving engineType null so the engine is picked from the connections.
     */
    private DocumentationResponse documentSyncRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.SYNC,
                "Copies one dataset to another managed dataset or backend. "
                + "This is primarily a transport recipe used to replicate data, refresh snapshots, or move data to a storage system that supports the downstream execution engine you need.",
                List.of(
                        field("/config/schemaMode", "string", false,
                                "Schema synchronization strategy.", List.of("FREE_SCHEMA_NAME_BASED", "STRICT_SYNC")),
                        field("/config/engineType", "string|null", false,
                                "Execution engine. Null means DSS selects the best available engine automatically "
                                + "based on the input/output connections. Common values: DSS, SPARK, SQL, HIVE, IMPALA. "
                                + "Cloud bulk-transfer engines are also available when the relevant connections are configured "
                                + "(e.g. GCS_TO_BIGQUERY, S3_TO_REDSHIFT, S3_TO_SNOWFLAKE, BIGQUERY_TO_GCS, SNOWFLAKE_TO_S3, AZURE_TO_SQLSERVER).")),
                List.of(
                        "FREE_SCHEMA_NAME_BASED (default): columns are matched by name; extra or missing columns are silently ignored.",
                        "STRICT_SYNC: input and output schemas must match exactly; any mismatch raises an error at runtime.",
                        "Prefer leaving engineType null unless the user explicitly asks for a specific engine or a cloud bulk-transfer path."));
    }

    /**
     * Documents selection of data-quality rules. The notes say rule ids depend on the rules
     * configured on the input dataset, so no allowed values can be listed for ruleId here.
     */
    private DocumentationResponse documentExtractFailedRowsRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.EXTRACT_FAILED_ROWS,
                "Extracts rows that failed existing data-quality rules into a dedicated output dataset for remediation, auditing, or operational follow-up. "
                + "Use it when failure semantics must stay tied to explicit DQ rules rather than a generic filter.",
                List.of(
                        field("/config/columnRules", "array<object>", false,
                                "Rule selection entries that determine which failing rows are extracted."),
                        field("/config/columnRules[]/ruleId", "string", true,
                                "Identifier of the data quality rule."),
                        field("/config/columnRules[]/ruleColumn", "string|null", false,
                                "Column targeted by the rule when the rule is column-specific. Null for dataset-level rules."),
                        field("/config/columnRules[]/isSelected", "boolean", false,
                                "If true, rows failing this rule are included in the output dataset."),
                        field("/config/explicitColumnSelection", "boolean", false,
                                "If true, only the explicitly selected rule entries are used. If false, rows failing any rule are extracted."),
                        field("/config/outputColumnNameOverrides", "Map<string, string>|null", false,
                                "Optional mapping from generated extract-failed-rows output column names to custom names in the output schema.")),
                List.of(
                        "The available ruleId values depend on the data-quality rules configured on the input dataset.",
                        "Set /config/explicitColumnSelection to true only when the user explicitly wants a subset of rules or another custom per-rule selection.",
                        "Use /config/outputColumnNameOverrides when the user wants specific names for generated outcome columns instead of the default ones."));
    }

    /**
     * Documents group keys, aggregations and computed columns, with default output names traced in
     * the last note, for example SUM on revenue becomes revenue_sum. groupBy=[] is described as
     * the global case, producing one output row for the whole dataset, and postFilter as the
     * HAVING equivalent applied after grouping.
     */
    private DocumentationResponse documentGroupingRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.GROUPING,
                "Aggregates rows with SQL GROUP BY-like semantics using group keys, computed columns, and aggregation blocks. "
                + "Use it when the result should collapse many input rows into one row per business key.",
                List.of(
                        field("/config/groupBy", "array<string>", false,
                                "Columns used as grouping keys. Each unique combination of values produces one output row."),
                        field("/config/includeGroupCount", "boolean", false,
                                "If true, add one extra output column named 'count' with the number of input rows in each group. This is the plain group size before any downstream filtering."),
                        field("/config/aggregations", "array<object>", false,
                                "Per-column aggregations. One entry per aggregation function — multiple functions on the same column require multiple entries. Columns not listed are excluded from the output."),
                        field("/config/aggregations[]/type", "string", true, "Aggregation function to apply.", List.of("MIN", "MAX", "COUNT", "COUNT_DISTINCT", "SUM", "AVG", "STD_DEV", "MEDIAN", "MODE", "CONCAT", "FIRST", "LAST", "CUSTOM")),
                        field("/config/aggregations[]/column", "string", false,
                                "Input column to aggregate. Required for all non-CUSTOM types."),
                        field("/config/aggregations[]/mode", "string|null", false,
                            "Optional behavior modifier. For CONCAT: ALL (default) or DISTINCT. For FIRST/LAST: ALL (default) or NOT_NULL.", List.of("ALL", "DISTINCT", "NOT_NULL")),
                        field("/config/aggregations[]/modeMultiple", "boolean", false,
                                "MODE option. If true, return all values tied for the highest frequency as a JSON array string. Defaults to false."),
                        field("/config/aggregations[]/modeIncludeNulls", "boolean", false,
                                "MODE option. If true, count null values as a candidate mode. Defaults to false."),
                        field("/config/aggregations[]/orderColumn", "string", false, "Sort column used by FIRST and LAST aggregations."),
                        field("/config/aggregations[]/concatSeparator", "string", false,
                                "Separator used by CONCAT. Defaults to ','."),
                        field("/config/aggregations[]/alias", "string", false,
                                "Optional output column name override. For standard aggregations, it renames the generated output column. For CUSTOM aggregations, it is required and names the custom output column."),
                        field("/config/aggregations[]/storageType", "string", false,
                                "DSS data type of the CUSTOM aggregation output."),
                        field("/config/aggregations[]/sqlExpression", "string", false,
                                "SQL aggregation expression for CUSTOM aggregations."),
                        field("/config/computedColumns", "array<object>", false,
                                "Computed columns derived from input columns before grouping/aggregation takes place. These virtual columns can then be used as groupBy keys or in aggregations."),
                        field("/config/computedColumns[]/name", "string", true, "Computed column name."),
                        field("/config/computedColumns[]/expression", "string", true, "Expression used to compute the column."),
                        field("/config/computedColumns[]/mode", "string", true, "Expression language.", List.of("FORMULA", "SQL")),
                        field("/config/computedColumns[]/type", "string", true, "Output DSS type of the computed column."),
                        field("/config/preFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied before grouping."),
                        field("/config/postFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied after grouping (equivalent to SQL HAVING).")),
                List.of(
                        "FIRST and LAST require orderColumn. All FIRST and LAST entries on the same column must share the same mode (either ALL or NOT_NULL, not a mix).",
                        "MODE returns one value by default. Set modeMultiple to true to return all tied modes as a JSON array string, and modeIncludeNulls to true to count null values.",
                        "Use includeGroupCount when you need the raw number of rows per group. Use an explicit COUNT aggregation when downstream logic depends on a documented generated name like Career_count or when you want both row count and other aggregations together.",
                        "postFilter expressions must reference columns that actually exist in the grouped output. If you rely on includeGroupCount, inspect the built output once to confirm the generated count-column name before filtering on it.",
                        "Global aggregates are supported directly: set groupBy=[] to collapse the entire dataset into one output row. Combine with aggregations (e.g. COUNT_DISTINCT, SUM) to compute dataset-wide totals.",
                        "Do not add a constant grouping key column unless you specifically need that key later for a non-CROSS join.",
                        "COUNT_DISTINCT pattern: to count distinct values of <col> per category, use groupBy=[\"<category_col>\"] with a COUNT_DISTINCT aggregation on <col>. For a dataset-wide distinct count, use groupBy=[] with the same aggregation.",
                        "Default generated names follow DSS suffix rules. Typical examples: includeGroupCount -> count (or a transmogrified variant if count already exists), COUNT on Career -> Career_count, COUNT_DISTINCT on Career -> Career_distinct, SUM on revenue -> revenue_sum."));
    }

    /**
     * Marks /config/pivots with its keyColumns and valueLimit as required; the valueLimit value
     * picks which of topnLimit, minOccurrenceLimit or explicitValues applies. The aggregation type
     * lists leave out CUSTOM, which the last note also states.
     */
    private DocumentationResponse documentPivotRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.PIVOT,
                "Reshapes long-format data into a wide table by turning modality values into output columns, with identifier selection, aggregation definitions, and modality limiting. "
                + "Use it when categories should become columns rather than stay as rows.",
                List.of(
                        field("/config/identifierColumnsSelection", "string", false,
                                "How identifier columns are chosen.", List.of("EXPLICIT", "ALL_BUT_USED")),
                        field("/config/explicitIdentifiers", "array<string>", false,
                                "Identifier columns kept in the output when identifierColumnsSelection is EXPLICIT."),
                        field("/config/pivots", "array<object>", true,
                                "Pivot definitions describing which dimensions are expanded into output columns."),
                        field("/config/pivots[]/keyColumns", "array<string>", true,
                                "Columns used as pivot dimensions or modalities."),
                        field("/config/pivots[]/valueLimit", "string", true,
                                "How pivot modalities are limited.", List.of("NO_LIMIT", "TOP_N", "AT_LEAST_N_OCCURRENCE", "EXPLICIT")),
                        field("/config/pivots[]/topnLimit", "integer", false,
                                "Maximum number of modalities kept when valueLimit is TOP_N."),
                        field("/config/pivots[]/minOccurrenceLimit", "integer", false,
                                "Minimum occurrence count when valueLimit is AT_LEAST_N_OCCURRENCE."),
                        field("/config/pivots[]/explicitValues", "array<array<string>>", false,
                                "Explicit modality values when valueLimit is EXPLICIT. Each entry is a list of one value per key column."),
                        field("/config/pivots[]/generateCountOfRecordsColumn", "boolean", false,
                                "If true, add a count output column for each pivot modality."),
                        field("/config/pivots[]/valueColumns", "array<object>", false,
                            "Aggregations computed for each pivot modality. One entry per aggregation function — multiple functions on the same column require multiple entries."),
                        field("/config/pivots[]/valueColumns[]/type", "string", true, "Aggregation function to apply.", List.of("MIN", "MAX", "COUNT", "SUM", "AVG", "STD_DEV", "MEDIAN", "CONCAT", "FIRST", "LAST")),
                        field("/config/pivots[]/valueColumns[]/column", "string", true, "Input column to aggregate."),
                        field("/config/pivots[]/valueColumns[]/mode", "string|null", false,
                            "Optional behavior modifier. For CONCAT: ALL (default) or DISTINCT. For FIRST/LAST: ALL (default) or NOT_NULL.", List.of("ALL", "DISTINCT", "NOT_NULL")),
                        field("/config/pivots[]/valueColumns[]/orderColumn", "string", false,
                                "Sort column used by FIRST and LAST aggregations."),
                        field("/config/pivots[]/valueColumns[]/concatSeparator", "string", false,
                                "Separator used by CONCAT. Defaults to ','."),
                        field("/config/otherColumns", "array<object>", false,
                            "Aggregations on columns not involved in any pivot. Produces non-pivoted aggregate columns in the output. One entry per aggregation function."),
                        field("/config/otherColumns[]/type", "string", true, "Aggregation function to apply.", List.of("MIN", "MAX", "COUNT", "SUM", "AVG", "STD_DEV", "MEDIAN", "CONCAT", "FIRST", "LAST")),
                        field("/config/otherColumns[]/column", "string", true, "Input column to aggregate."),
                        field("/config/otherColumns[]/mode", "string|null", false,
                            "Optional behavior modifier. For CONCAT: ALL (default) or DISTINCT. For FIRST/LAST: ALL (default) or NOT_NULL.", List.of("ALL", "DISTINCT", "NOT_NULL")),
                        field("/config/otherColumns[]/orderColumn", "string", false,
                                "Sort column used by FIRST and LAST aggregations."),
                        field("/config/otherColumns[]/concatSeparator", "string", false,
                                "Separator used by CONCAT. Defaults to ','."),
                        field("/config/computedColumns", "array<object>", false,
                                "Computed columns derived from input columns before pivot processing. These virtual columns can be used as identifier, key, or value columns."),
                        field("/config/computedColumns[]/name", "string", true, "Computed column name."),
                        field("/config/computedColumns[]/expression", "string", true, "Expression used to compute the column."),
                        field("/config/computedColumns[]/mode", "string", true, "Expression language.", List.of("FORMULA", "SQL")),
                        field("/config/computedColumns[]/type", "string", true, "Output DSS type of the computed column."),
                        field("/config/preFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied before pivot computation."),
                        field("/config/sortModalities", "boolean", false,
                                "If true, sort pivot modality column names alphabetically in the output.")),
                List.of(
                        "ALL_BUT_USED (identifierColumnsSelection): all input columns not used as pivot keys or value columns automatically become identifiers — no need to list them.",
                        "EXPLICIT (identifierColumnsSelection): only the columns listed in explicitIdentifiers are kept as pass-through columns.",
                        "FIRST and LAST require orderColumn.",
                        "CUSTOM aggregations are not supported in valueColumns or otherColumns."));
    }

    /**
     * Inputs are referenced by alias, so the notes describe adding, removing and renaming an input
     * as coordinated changes to /config/inputs/main/items, /config/joinInputs and /config/joins
     * made in one patch. conditionsMode selects exactly one condition shape, NONE belongs to
     * CROSS, and matching-type-specific fields apply only to compatible types. Unmatched outputs
     * need exactly one join step and must be kept in sync with the output roles.
     */
    private DocumentationResponse documentJoinRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.JOIN,
                "Combines datasets side by side using explicit matching conditions and join types so attributes from different sources line up on the same business entity or event. "
                + "Use it for enrichment, correlation, and lookup-style combination across datasets.",
                List.of(
                        field("/config/joinInputs", "array<object>", false,
                                "Join inputs with per-input settings. Entries can be added, removed, or reordered — each dataset referenced here must also appear in /config/inputs/main/items."),
                        field("/config/joinInputs[]/alias", "string", true,
                                "Unique identifier for this input. Used to reference the input from /config/joins[].left, /config/joins[].right, and from join condition columns. Aliases must be unique within joinInputs. Synthesized from the dataset name on first read; change it when the same dataset appears twice (self-join) or when names collide."),
                        field("/config/joinInputs[]/dataset", "string", true,
                                "Dataset reference (may be project-qualified, e.g. 'otherproject.mydataset'). Must match a ref already present in /config/inputs/main/items. The same dataset may appear in multiple joinInputs entries (self-join)."),
                        field("/config/joinInputs[]/prefix", "string", false,
                                "Optional prefix used to disambiguate this input's columns in the output. Output column name = <prefix>_<columnName> — prefix 'total' on column 'revenue' produces 'total_revenue'. Applies to every non-aliased output column from this input."),
                        field("/config/joinInputs[]/preFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied to this input before it participates in any join."),
                        field("/config/joinInputs[]/computedColumns", "array<object>", false,
                                "Computed columns available on this input before join conditions and output column selection. Can be used as join condition columns."),
                        field("/config/joinInputs[]/computedColumns[]/name", "string", true, "Computed column name."),
                        field("/config/joinInputs[]/computedColumns[]/expression", "string", true, "Expression used to compute the column."),
                        field("/config/joinInputs[]/computedColumns[]/mode", "string", true, "Expression language.", List.of("FORMULA", "SQL")),
                        field("/config/joinInputs[]/computedColumns[]/type", "string", true, "Output DSS type of the computed column."),
                        field("/config/joinInputs[]/outputColumnsSelectionMode", "string", false,
                                "How columns from this input are selected for the output. ALL includes every column from this input (fails at runtime on name conflicts). "
                              + "AUTO_NON_CONFLICTING includes all non-conflicting columns and silently drops collisions. MANUAL lets you control exactly which columns appear via "
                              + "/config/joinInputs[]/selectedColumns. Defaults to AUTO_NON_CONFLICTING.",
                                List.of("ALL", "AUTO_NON_CONFLICTING", "MANUAL")),
                        field("/config/joinInputs[]/selectedColumns", "array<object>|null", false,
                                "Columns to include from this input when outputColumnsSelectionMode is MANUAL. "
                              + "Null means the existing selection for this input is preserved unchanged; an empty array excludes all columns from this input; "
                              + "a non-empty array replaces the selection exactly. Ignored when outputColumnsSelectionMode is ALL or AUTO_NON_CONFLICTING."),
                        field("/config/joinInputs[]/selectedColumns[]/name", "string", true,
                                "Source column name as it appears on this input (before any input prefix is applied)."),
                        field("/config/joinInputs[]/selectedColumns[]/alias", "string", false,
                                "Optional output name override. When null the column keeps its source name (with the input prefix applied if one is set). Set to rename the column in the output dataset."),
                        field("/config/joins", "array<object>", false,
                                "Join steps that connect the inputs. A recipe with N inputs typically has N-1 steps. Steps are evaluated in order; each step links two inputs referenced by alias."),
                        field("/config/joins[]/left", "string", true,
                                "Alias of the left input. Must match a /config/joinInputs[].alias."),
                        field("/config/joins[]/right", "string", true,
                                "Alias of the right input. Must match a /config/joinInputs[].alias and differ from /config/joins[]/left."),
                        field("/config/joins[]/type", "string", false, "Join type. Defaults to LEFT.",
                                List.of("INNER", "LEFT", "RIGHT", "FULL", "CROSS", "LEFT_ANTI", "RIGHT_ANTI")),
                        field("/config/joins[]/conditionsMode", "string|null", false,
                            "How the structured conditions are combined, or whether a raw SQL condition is used. `NATURAL` means all columns present in both datasets at execution time must match. "
                          + "Must be set to `NONE` when - and only when - type is `CROSS`. Defaults to `AND` for all types of join except `CROSS`.",
                                List.of("AND", "OR", "CUSTOM_SQL", "NATURAL", "NONE")),
                        field("/config/joins[]/conditions", "array<object>", false,
                                "Matching conditions. Required (and non-empty) when conditionsMode is `AND` or `OR`. Must be empty when conditionsMode is `NONE` (type=`CROSS`), `NATURAL` or `CUSTOM_SQL`."),
                        field("/config/joins[]/conditions[]/leftColumn", "string", true,
                                "Column on the left input of this join step."),
                        field("/config/joins[]/conditions[]/rightColumn", "string", true,
                                "Column on the right input of this join step."),
                        field("/config/joins[]/conditions[]/matchingType", "string", false,
                                "Comparison operator between the two columns. Defaults to EQ.",
                                List.of("EQ", "NE", "LT", "LTE", "GT", "GTE", "CONTAINS", "STARTS_WITH", "WITHIN_RANGE", "WITHIN_WINDOW_OF", "K_NEAREST", "K_NEAREST_INFERIOR")),
                        field("/config/joins[]/conditions[]/caseInsensitive", "boolean|null", false,
                                "If true, string comparisons ignore case. Only honored for string matching types (EQ, NE, CONTAINS, STARTS_WITH)."),
                        field("/config/joins[]/conditions[]/normalizeText", "boolean|null", false,
                                "If true, text is normalized (e.g. unicode folding) before comparison. Only honored for string matching types."),
                        field("/config/joins[]/conditions[]/maxDistance", "integer|null", false,
                                "Maximum allowed distance between matched values. Used by K_NEAREST / K_NEAREST_INFERIOR."),
                        field("/config/joins[]/conditions[]/maxMatches", "integer|null", false,
                                "Maximum number of matches to keep per left row. Required (and positive) for K_NEAREST and K_NEAREST_INFERIOR."),
                        field("/config/joins[]/conditions[]/dateDiffUnit", "string|null", false,
                                "Unit used to compute distance between dates for nearest/window matching. Common value: 'DAY'."),
                        field("/config/joins[]/conditions[]/windowFrom", "integer|null", false,
                                "Lower bound of the window relative to the left column. Required for WITHIN_WINDOW_OF."),
                        field("/config/joins[]/conditions[]/windowTo", "integer|null", false,
                                "Upper bound of the window relative to the left column. Required for WITHIN_WINDOW_OF."),
                        field("/config/joins[]/customSqlCondition", "string|null", false,
                                "Raw SQL condition. Required when conditionsMode is `CUSTOM_SQL`; must be null otherwise. Use the placeholders $left and $right to refer to the two joined inputs (e.g. '$left.name = $right.name AND $left.year >= $right.year')."),
                        field("/config/joins[]/rightLimit", "object|null", false,
                                "Optional limit on how many right-side rows may be kept per left row. Null means no limit."),
                        field("/config/joins[]/rightLimit/maxMatches", "integer", true,
                                "Positive integer: maximum number of right-side rows kept per left row."),
                        field("/config/joins[]/rightLimit/type", "string", true,
                                "Selection strategy when the limit is exceeded.",
                                List.of("KEEP_ALL", "KEEP_LARGEST", "KEEP_SMALLEST")),
                        field("/config/joins[]/rightLimit/decisionColumn", "string|null", false,
                                "Column on the right input used to pick which rows to keep. Required when type is KEEP_LARGEST or KEEP_SMALLEST."),
                        field("/config/joins[]/rightLimit/strict", "boolean", false,
                                "If true, enforce the limit even when there are ties at the boundary. Defaults to false."),
                        field("/config/postFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied to the output rows after all joins."),
                        field("/config/autoCastInConditions", "boolean", false,
                                "If true, the engine auto-casts type-mismatched columns inside join conditions. Defaults to false."),
                        field("/config/unmatchedOutputs", "object|null", false,
                                "Optional extra outputs that store rows left unmatched by the join. "
                              + "Maps to the recipe output roles `unmatchedLeft` and `unmatchedRight`. "
                              + "Only supported when the recipe has exactly one join step."),
                        field("/config/unmatchedOutputs/leftDataset", "string|null", false,
                                "Dataset that receives unmatched rows from the left input. "
                              + "Only compatible with INNER and RIGHT joins."),
                        field("/config/unmatchedOutputs/rightDataset", "string|null", false,
                                "Dataset that receives unmatched rows from the right input. "
                              + "Only compatible with INNER and LEFT joins.")),
                List.of(
                        "Join inputs are identified by /config/joinInputs[].alias — not by dataset name. The join graph and condition columns reference inputs by alias, which is the only way to express self-joins (same dataset appearing twice) unambiguously.",
                        "To add a new dataset to the join: patch /config/inputs/main/items first (add the dataset ref), then patch /config/joinInputs to add a matching entry, and finally add the new /config/joins step(s) that reference it by alias. All three changes must land together in the same patch, otherwise validation fails.",
                        "To remove a dataset: drop its /config/joinInputs entry, drop any /config/joins step that referenced its alias, and drop its ref from /config/inputs/main/items (unless another joinInputs entry still uses the same dataset, e.g. a self-join).",
                        "Renaming an alias is allowed: update /config/joinInputs[].alias and also update every /config/joins[].left, /config/joins[].right, and condition reference that used the old alias in the same patch. Unknown alias references fail validation.",
                        "conditionsMode picks exactly one of two shapes for non-CROSS joins: AND / OR require /config/joins[].conditions (non-empty) and leave /config/joins[].customSqlCondition empty; CUSTOM_SQL requires /config/joins[].customSqlCondition (using $left and $right placeholders) and leaves /config/joins[].conditions empty.",
                        "CROSS joins must have no conditions and no customSqlCondition — the cartesian product needs neither. Set conditionsMode to NONE for CROSS joins.",
                        "Canonical one-row total broadcast join: {\"left\":\"type_counts\",\"right\":\"totals\",\"type\":\"CROSS\",\"conditionsMode\":\"NONE\"}.",
                        "Matching-type-specific fields are only honored for compatible types: caseInsensitive / normalizeText for string types (EQ, NE, CONTAINS, STARTS_WITH); maxMatches / maxDistance / dateDiffUnit for K_NEAREST and K_NEAREST_INFERIOR; windowFrom / windowTo for WITHIN_WINDOW_OF.",
                        "When a validation warning says no column was selected from one side because all columns conflicted, set a /config/joinInputs[].prefix on the conflicting input, or switch /config/joinInputs[].outputColumnsSelectionMode to AUTO_NON_CONFLICTING on the conflicting input to drop colliding columns automatically.",
                        "To pick exactly which columns appear in the output: set /config/joinInputs[].outputColumnsSelectionMode to MANUAL on each input and populate /config/joinInputs[]/selectedColumns for that input. Each entry needs at least a 'name' (source column); set 'alias' to rename it in the output. Inputs whose selectedColumns is null keep their existing selection unchanged — only set selectedColumns on inputs you want to modify.",
                        "Switching one input's /config/joinInputs[].outputColumnsSelectionMode from MANUAL to ALL or AUTO_NON_CONFLICTING discards the stored per-column list for that input only. Switching from ALL or AUTO_NON_CONFLICTING to MANUAL starts from an empty selection for that input — populate selectedColumns for it in the same patch.",
                        "To keep only the best row per left row when multiple match (e.g. most recent order per customer), use /config/joins[].rightLimit with type KEEP_LARGEST or KEEP_SMALLEST and decisionColumn set to a column on the right input.",
                        "Use /config/unmatchedOutputs when the request explicitly asks to keep unmatched rows in separate datasets. This does not change the main join output; it adds extra output roles.",
                        "Unmatched outputs only work for recipes with exactly one join step. `leftDataset` is valid only for INNER or RIGHT joins; `rightDataset` is valid only for INNER or LEFT joins.",
                        "Before creating datasets for unmatched outputs, call get_recipe_creation_options to get the recommended connection. Do not guess or reuse a connection from another dataset — the recommended connection may differ.",
                        "To add or change unmatched outputs: patch both /config/unmatchedOutputs and the corresponding /config/outputs role(s). Both must be kept in sync."));
    }

    /**
     * Shares the joinInputs and column-selection fields with Join but limits the recipe to one
     * join step and swaps matching types for distance types and text-normalisation switches. The
     * notes map a request for Damerau-Levenshtein to LEVENSHTEIN and steer strict equality to
     * EXACT with no threshold.
     */
    private DocumentationResponse documentFuzzyJoinRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.FUZZYJOIN,
                "Combines datasets using approximate matching rules instead of exact equality. Use it when names, addresses, or labels are noisy enough that strict equality would miss the intended matches.",
                List.of(
                        field("/config/joinInputs", "array<object>", false,
                                "Fuzzy join inputs. Each input has a unique alias used to reference it from join conditions."),
                        field("/config/joinInputs[]/alias", "string", true,
                                "Unique identifier for this input. Used to reference the input from /config/joins[].left and /config/joins[].right."),
                        field("/config/joinInputs[]/dataset", "string", true,
                                "Dataset reference. Must match a ref already present in /config/inputs/main/items."),
                        field("/config/joinInputs[]/prefix", "string", false,
                                "Optional prefix used to disambiguate this input's columns in the output. Output column name = <prefix>_<columnName> — prefix 'left' on column 'exact_key' produces 'left_exact_key'. Applies to every non-aliased output column from this input."),
                        field("/config/joinInputs[]/preFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied to this input before matching."),
                        field("/config/joinInputs[]/computedColumns", "array<object>", false,
                                "Computed columns available on this input before matching."),
                        field("/config/joinInputs[]/computedColumns[]/name", "string", true, "Computed column name."),
                        field("/config/joinInputs[]/computedColumns[]/expression", "string", true, "Expression used to compute the column."),
                        field("/config/joinInputs[]/computedColumns[]/mode", "string", true, "Expression language.", List.of("FORMULA", "SQL")),
                        field("/config/joinInputs[]/computedColumns[]/type", "string", true, "Output DSS type of the computed column."),
                        field("/config/joinInputs[]/outputColumnsSelectionMode", "string", false,
                                "How columns from this input are selected for the output. ALL includes every column from this input (fails at runtime on name conflicts). "
                              + "AUTO_NON_CONFLICTING includes all non-conflicting columns and silently drops collisions. MANUAL lets you control exactly which columns appear via "
                              + "/config/joinInputs[]/selectedColumns. Defaults to AUTO_NON_CONFLICTING.",
                                List.of("ALL", "AUTO_NON_CONFLICTING", "MANUAL")),
                        field("/config/joinInputs[]/selectedColumns", "array<object>|null", false,
                                "Columns to include from this input when outputColumnsSelectionMode is MANUAL. "
                              + "Null means the existing selection for this input is preserved unchanged; an empty array excludes all columns from this input; "
                              + "a non-empty array replaces the selection exactly. Ignored when outputColumnsSelectionMode is ALL or AUTO_NON_CONFLICTING."),
                        field("/config/joinInputs[]/selectedColumns[]/name", "string", true,
                                "Source column name as it appears on this input (before any input prefix is applied)."),
                        field("/config/joinInputs[]/selectedColumns[]/alias", "string", false,
                                "Optional output name override. When null the column keeps its source name (with the input prefix applied if one is set). Set to rename the column in the output dataset."),
                        field("/config/joins", "array<object>", false,
                                "Fuzzy join steps. DSS currently supports exactly one fuzzy join step per recipe."),
                        field("/config/joins[]/left", "string", true,
                                "Alias of the left input. Must match a /config/joinInputs[].alias."),
                        field("/config/joins[]/right", "string", true,
                                "Alias of the right input. Must match a /config/joinInputs[].alias and differ from left."),
                        field("/config/joins[]/type", "string", false, "Join type.",
                                List.of("INNER", "LEFT", "RIGHT", "FULL", "CROSS", "LEFT_ANTI", "RIGHT_ANTI")),
                        field("/config/joins[]/conditionsMode", "string", false,
                                "How fuzzy matching conditions are combined.", List.of("AND", "OR", "NATURAL")),
                        field("/config/joins[]/conditions", "array<object>", false,
                                "Structured fuzzy matching conditions."),
                        field("/config/joins[]/conditions[]/leftColumn", "string", true,
                                "Column on the left input."),
                        field("/config/joins[]/conditions[]/rightColumn", "string", true,
                                "Column on the right input."),
                        field("/config/joins[]/conditions[]/normalizeText", "boolean", false,
                                "If true, normalize text before matching."),
                        field("/config/joins[]/conditions[]/caseInsensitive", "boolean", false,
                                "If true, match strings case-insensitively."),
                        field("/config/joins[]/conditions[]/foldUnicode", "boolean", false,
                                "If true, fold unicode characters before matching."),
                        field("/config/joins[]/conditions[]/removeSalutations", "boolean", false,
                                "If true, remove salutations before matching."),
                        field("/config/joins[]/conditions[]/removeStopWords", "boolean", false,
                                "If true, remove stop words before matching."),
                        field("/config/joins[]/conditions[]/stemWords", "boolean", false,
                                "If true, stem tokens before matching."),
                        field("/config/joins[]/conditions[]/sortTokens", "boolean", false,
                                "If true, sort tokens alphabetically before matching."),
                        field("/config/joins[]/conditions[]/language", "string", false,
                                "Language used by text normalization features. Prefer short codes such as 'en', 'fr', 'de', 'es', 'pt', 'nl', or 'ja'."),
                        field("/config/joins[]/conditions[]/distanceType", "string", true,
                                "Distance family used for fuzzy matching. Use LEVENSHTEIN for Damerau-Levenshtein; DAMERAU_LEVENSHTEIN is accepted as an alias and normalized to LEVENSHTEIN.",
                                List.of("EXACT_HASH", "EXACT", "EUCLIDEAN", "GEO", "HAMMING", "LEVENSHTEIN", "COSINE", "JACCARD")),
                        field("/config/joins[]/conditions[]/threshold", "number|null", false,
                                "Distance threshold for the selected distance type. Leave it null for strict equality (distanceType EXACT or EXACT_HASH)."),
                        field("/config/joins[]/conditions[]/relativeToSide", "string|null", false,
                                "When using relative thresholds, indicates whether the threshold is relative to the left or right input.", List.of("LEFT", "RIGHT")),
                        field("/config/withMetaColumn", "boolean", false,
                                "If true, add an output metadata column with fuzzy-match details."),
                        field("/config/debugMode", "boolean", false,
                                "If true, force full distance computation even when an early stop would be possible.")),
                List.of(
                        "Keep /config/joinInputs and /config/inputs/main/items in sync. Each joinInputs[].dataset must exist in the recipe main inputs.",
                        "Fuzzy Join currently supports exactly one join step. Use multiple fuzzy recipes if you need to chain more than one approximate match.",
                        "LEVENSHTEIN is the DSS value for Damerau-Levenshtein distance. If a user asks for DAMERAU_LEVENSHTEIN, set distanceType to LEVENSHTEIN.",
                        "For strict equality matching, use distanceType EXACT and leave threshold unset. Do not emulate exact matching with LEVENSHTEIN threshold 0.",
                        "To pick exactly which columns appear in the output: set /config/joinInputs[].outputColumnsSelectionMode to MANUAL on each input and populate /config/joinInputs[]/selectedColumns for that input. Each entry needs at least a 'name' (source column); set 'alias' to rename it in the output.",
                        "Switching one input's /config/joinInputs[].outputColumnsSelectionMode from MANUAL to ALL or AUTO_NON_CONFLICTING discards the stored per-column list for that input only. Switching from ALL or AUTO_NON_CONFLICTING to MANUAL starts from an empty selection for that input, so populate selectedColumns for it in the same patch.",
                        "If every condition uses strict equality, a regular Join recipe is typically more efficient."));
    }

    /**
     * Same input and column-selection layout as Join, with spatial predicates as matching types.
     * threshold and unit apply to DWITHIN and BEYOND, which the last note says need a strictly
     * positive threshold. Here computedColumns is listed without its sub-fields.
     */
    private DocumentationResponse documentGeoJoinRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.GEOJOIN,
                "Combines datasets through spatial predicates such as within, intersects, contains, or distance-based matching. "
                + "Use it when records must be related by geospatial proximity or containment rather than business keys.",
                List.of(
                        field("/config/joinInputs", "array<object>", false,
                                "Inputs that participate in the spatial join. Each input needs a unique alias and a dataset reference that is also present in /config/inputs/main/items."),
                        field("/config/joinInputs[]/alias", "string", true,
                                "Unique identifier used to reference this input from /config/joins."),
                        field("/config/joinInputs[]/dataset", "string", true,
                                "Dataset reference. Must also exist in /config/inputs/main/items."),
                        field("/config/joinInputs[]/prefix", "string", false,
                                "Optional prefix used to disambiguate this input's columns in the output. Output column name = <prefix>_<columnName> — prefix 'left' on column 'geom' produces 'left_geom'. Applies to every non-aliased output column from this input."),
                        field("/config/joinInputs[]/preFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter and/or deduplication applied to this input before spatial matching."),
                        field("/config/joinInputs[]/computedColumns", "array<object>", false,
                                "Computed columns available on this input before spatial matching and output-column selection."),
                        field("/config/joinInputs[]/outputColumnsSelectionMode", "string", false,
                                "How columns from this input are selected for the output. ALL includes every column from this input (fails at runtime on name conflicts). "
                              + "AUTO_NON_CONFLICTING includes all non-conflicting columns and silently drops collisions. MANUAL lets you control exactly which columns appear via "
                              + "/config/joinInputs[]/selectedColumns. Defaults to AUTO_NON_CONFLICTING.",
                                List.of("ALL", "AUTO_NON_CONFLICTING", "MANUAL")),
                        field("/config/joinInputs[]/selectedColumns", "array<object>|null", false,
                                "Columns to include from this input when outputColumnsSelectionMode is MANUAL. "
                              + "Null means the existing selection for this input is preserved unchanged; an empty array excludes all columns from this input; "
                              + "a non-empty array replaces the selection exactly. Ignored when outputColumnsSelectionMode is ALL or AUTO_NON_CONFLICTING."),
                        field("/config/joinInputs[]/selectedColumns[]/name", "string", true,
                                "Source column name as it appears on this input (before any input prefix is applied)."),
                        field("/config/joinInputs[]/selectedColumns[]/alias", "string", false,
                                "Optional output name override. When null the column keeps its source name (with the input prefix applied if one is set). Set to rename the column in the output dataset."),
                        field("/config/joins", "array<object>", false, "Spatial join steps."),
                        field("/config/joins[]/left", "string", true,
                                "Alias of the left input. Must match a /config/joinInputs[].alias."),
                        field("/config/joins[]/right", "string", true,
                                "Alias of the right input. Must match a /config/joinInputs[].alias and differ from left."),
                        field("/config/joins[]/type", "string", false, "Join type.", List.of("INNER", "LEFT", "RIGHT", "FULL", "CROSS", "LEFT_ANTI", "RIGHT_ANTI")),
                        field("/config/joins[]/conditionsMode", "string", false,
                                "How spatial matching conditions are combined.", List.of("AND", "OR", "NATURAL")),
                        field("/config/joins[]/conditions", "array<object>", false,
                                "Structured spatial matching conditions."),
                        field("/config/joins[]/conditions[]/leftColumn", "string", true,
                                "Column on the left input."),
                        field("/config/joins[]/conditions[]/rightColumn", "string", true,
                                "Column on the right input."),
                        field("/config/joins[]/conditions[]/matchingType", "string", true,
                                "Spatial predicate. Use EQ for strictly equal geometries; DWITHIN for features within a given distance threshold; WITHIN when the left geometry is contained within the right geometry; "
                              + "BEYOND for features farther apart than a given distance threshold; TOUCHES when geometries share a boundary but do not overlap in area; "
                              + "CONTAINS when the left geometry contains the right geometry; DISJOINT when geometries do not intersect at all; "
                              + "INTERSECTS when geometries overlap or touch in any way.",
                                List.of("EQ", "DWITHIN", "WITHIN", "BEYOND", "TOUCHES", "CONTAINS", "DISJOINT", "INTERSECTS")),
                        field("/config/joins[]/conditions[]/threshold", "number|null", false,
                                "Distance threshold used by DWITHIN and BEYOND. Leave unset for non-distance predicates."),
                        field("/config/joins[]/conditions[]/unit", "string|null", false,
                                "Distance unit used with thresholded predicates.",
                                List.of("METER", "KILOMETER", "MILE", "YARD", "FOOT", "NAUTICAL_MILE")),
                        field("/config/postFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter and/or deduplication applied after the spatial join.")),
                List.of(
                        "Keep /config/joinInputs and /config/inputs/main/items in sync. Each joinInputs[].dataset must exist in the recipe main inputs.",
                        "To pick exactly which columns appear in the output: set /config/joinInputs[].outputColumnsSelectionMode to MANUAL on each input and populate /config/joinInputs[]/selectedColumns for that input. Each entry needs at least a 'name' (source column); set 'alias' to rename it in the output.",
                        "Switching one input's /config/joinInputs[].outputColumnsSelectionMode from MANUAL to ALL or AUTO_NON_CONFLICTING discards the stored per-column list for that input only. Switching from ALL or AUTO_NON_CONFLICTING to MANUAL starts from an empty selection for that input, so populate selectedColumns for it in the same patch.",
                        "DWITHIN and BEYOND require a strictly positive threshold. Other matching types should leave threshold unset."));
    }

    /**
     * In REMAP mode each input's columnsMatch is aligned by position with /config/selectedColumns,
     * so both lists must have the same length, and a null entry marks an output column that this
     * input leaves empty.
     */
    private DocumentationResponse documentVStackRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.VSTACK,
                "Appends rows from multiple datasets into one output with SQL UNION ALL-like semantics while preserving row-level records. "
                + "Use it to consolidate schema-compatible datasets into a single table, not to align columns side by side.",
                List.of(
                        field("/config/stackInputs", "array<object>", false, "Ordered stack participants."),
                        field("/config/stackInputs[]/dataset", "string", true,
                                "Input dataset reference. Must also exist in /config/inputs/main/items."),
                        field("/config/stackInputs[]/preFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied to this input before stacking."),
                        field("/config/stackInputs[]/originLabel", "string", false,
                                "Optional label written into the origin column for rows coming from this input."),
                        field("/config/stackInputs[]/columnsMatch", "array<string|null>", false,
                                "In REMAP mode, source column names aligned with /config/selectedColumns. Use null for output columns that should stay empty for this input."),
                        field("/config/mode", "string", false, "How schemas are merged into the output.",
                                List.of("UNION", "INTERSECT", "FROM_DATASET", "FROM_INDEX", "REMAP", "CUSTOM")),
                        field("/config/copySchemaFromDatasetName", "string", false,
                                "Reference dataset when mode is FROM_DATASET or FROM_INDEX."),
                        field("/config/selectedColumns", "array<string>", false,
                                "Explicit output column names when mode is CUSTOM or REMAP."),
                        field("/config/addOriginColumn", "boolean", false,
                                "If true, add a column containing the source dataset name."),
                        field("/config/originColumnName", "string", false,
                                "Name of the source dataset column."),
                        field("/config/postFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied after stacking.")),
                List.of(
                        "When editing /config/stackInputs, keep /config/inputs/main/items in sync. Each stackInputs[].dataset must exist in the recipe main inputs.",
                        "In REMAP mode, each /config/stackInputs[]/columnsMatch entry must have the same length as /config/selectedColumns."));
    }

    /**
     * Modes use separate field groups: filterSplits for FILTERS, randomSplits for RANDOM,
     * randomColumns with randomColumnsSplits for RANDOM_COLUMNS, column with valueSplits for
     * VALUES, and centileOrders with centileSplits for CENTILE. Shares are percentages. Only
     * /config/mode is marked required, since the mode decides which group applies.
     */
    private DocumentationResponse documentSplitRecipe() {
        return modeledRecipeDocumentation(SupportedRecipe.SPLIT,
                "Dispatches rows from one input dataset into multiple outputs according to filters, explicit values, random allocation, or centile-based routing. "
                + "Use it when one upstream dataset must branch into several named downstream datasets.",
                List.of(
                        field("/config/mode", "string", true, "How rows are routed to outputs.",
                                List.of("FILTERS", "RANDOM", "RANDOM_COLUMNS", "CENTILE", "RANGE", "VALUES")),
                        field("/config/defaultOutputDataset", "string", false,
                                "Fallback output dataset when a row does not match a specific split rule."),
                        field("/config/filterSplits", "array<object>", false,
                                "Per-output filters used in FILTERS mode."),
                        field("/config/filterSplits[]/outputDataset", "string", true,
                                "Output dataset for this filter split."),
                        field("/config/filterSplits[]/filter", "FilterDefinition", true,
                                "Filter routing rows to the output dataset."),
                        field("/config/seed", "integer", false,
                                "Random seed for RANDOM and CENTILE modes."),
                        field("/config/randomSplits", "array<object>", false,
                                "Percentage shares used in RANDOM mode."),
                        field("/config/randomSplits[]/outputDataset", "string", true,
                                "Output dataset for this share."),
                        field("/config/randomSplits[]/share", "number", true,
                                "Percentage of rows sent to the output dataset."),
                        field("/config/randomColumns", "array<string>", false,
                                "Columns hashed in RANDOM_COLUMNS mode."),
                        field("/config/randomColumnsSplits", "array<object>", false,
                                "Percentage shares used in RANDOM_COLUMNS mode."),
                        field("/config/randomColumnsSplits[]/outputDataset", "string", true,
                                "Output dataset for this share."),
                        field("/config/randomColumnsSplits[]/share", "number", true,
                                "Percentage of rows sent to the output dataset."),
                        field("/config/column", "string", false,
                                "Column used in VALUES mode."),
                        field("/config/valueSplits", "array<object>", false,
                                "Value-to-output routing rules for VALUES mode."),
                        field("/config/valueSplits[]/outputDataset", "string", true,
                                "Output dataset for this value rule."),
                        field("/config/valueSplits[]/value", "string", true,
                                "Column value routed to the output dataset."),
                        field("/config/valueSplits[]/caseSensitive", "boolean", false,
                                "If true, match the value case-sensitively."),
                        field("/config/centileOrders", "array<object>", false,
                                "Sort order used in CENTILE mode."),
                        field("/config/centileOrders[]/column", "string", true,
                                "Column used for centile ordering."),
                        field("/config/centileOrders[]/direction", "string", false,
                                "Sort direction for this clause.", List.of("ASC", "DESC")),
                        field("/config/centileSplits", "array<object>", false,
                                "Percentage buckets used in CENTILE mode."),
                        field("/config/centileSplits[]/outputDataset", "string", true,
                                "Output dataset for this centile bucket."),
                        field("/config/centileSplits[]/share", "number", true,
                                "Percentage of rows sent to the output dataset."),
                        field("/config/preFilter", "FilterWithDistinctDefinition|null", false,
                                "Optional filter applied before splitting.")),
                List.of(
                        "Route exact values of one column to named outputs with VALUES mode."));
    }

    /**
     * Builds the response directly: paths start at /recipe and /payload instead of /metadata and
     * /config, the workflow is three fixed sentences rather than commonWorkflow, and the query is
     * one raw string documented at /payload that is replaced whole. The shared filter types are
     * attached as in other built-in responses.
     */
    private DocumentationResponse documentSQLQueryRecipe() {
        return new DocumentationResponse(
                SupportedRecipe.SQL_QUERY,
                "Creates a SQL Query recipe whose payload is a raw SQL statement. Use this when you want DSS to manage a query-style recipe instead of a full SQL script.",
                List.of(
                        "Use this recipe type when the output should remain a SQL Query recipe and the SQL can be validated as a single query.",
                        "Prefer it over SQL Script for the Cobuild SQL creation flow when the final SQL should remain a single query managed by DSS.",
                        "The payload is raw SQL text, not JSON."),
                List.of(
                        new SectionDocumentation(
                                "Recipe object",
                                "/recipe",
                                "Editable recipe metadata and recipe params.",
                                List.of(
                                        field("/recipe/name", "string", true, "Recipe identifier."),
                                        field("/recipe/description", "string|null", false, "Long description."),
                                        field("/recipe/shortDesc", "string|null", false, "Tooltip displayed on the Flow."),
                                        field("/recipe/inputs", "object", false, "Input roles."),
                                        field("/recipe/inputs/main/items", "array<object>", false, "Main input datasets."),
                                        field("/recipe/inputs/main/items[]/ref", "string", true, "Referenced input dataset."),
                                        field("/recipe/outputs", "object", false, "Output roles."),
                                        field("/recipe/outputs/main/items", "array<object>", false, "Main output dataset."),
                                        field("/recipe/outputs/main/items[]/ref", "string", true, "Referenced output dataset."),
                                        field("/recipe/params", "object", false, "SQL Query recipe parameters."),
                                        field("/recipe/params/allowMultipleConnections", "boolean", false, "Whether the query may span several SQL connections."),
                                        field("/recipe/params/mainConnectionDataset", "string|null", false, "Dataset whose connection drives query execution when multiple connections are allowed."),
                                        field("/recipe/params/displayExecutionPlan", "boolean", false, "Whether DSS should display the execution plan."),
                                        field("/recipe/params/sqlNotebookId", "string|null", false, "Optional linked SQL notebook identifier.")
                                ),
                                List.of(
                                        "The SQL Query recipe payload is a raw SQL string and is documented separately below.",
                                        "Do not try to patch payload internals as JSON."
                                )
                        ),
                        new SectionDocumentation(
                        "Raw SQL payload",
                        "/payload",
                        "The SQL statement executed by the recipe.",
                        List.of(field("/payload", "string", true, "Raw SQL query text.")),
                        List.of(
                                "Replace the whole SQL string when updating the query.",
                                "SQL Query recipes use a raw payload, not a JSON object."))),
                sharedTypeDefinitions());
    }

    /**
     * Uses the seven-argument overload to replace the default roles with evaluation roles: main
     * dataset, model, optional managed folder data, and the main, metrics and evaluationStore
     * outputs. Allowed prediction types and the per-type metric notes are both read from
     * EvaluationRecipePayloadParams.getMetricsByPredictionType(), so they follow that map's keys
     * and iteration order.
     */
    private DocumentationResponse documentMLEvaluationRecipe() {
        // predictionType is documented as read-only, yet its allowed values are still listed,
        // taken from the metrics map's keys through Enum.name().
        List<FieldDocumentation> mlEvaluationFields = List.of(
                field("/config/predictionType", "string", false,
                        "Read-only prediction task type derived from the referenced saved model. It determines which metrics are valid in `/config/selectedMetrics`.",
                        EvaluationRecipePayloadParams.getMetricsByPredictionType().keySet().stream().map(Enum::name).toList()),
                field("/config/modelVersionId", "string", false, "Saved model version to evaluate. Set to an empty string to use the saved model's active version."),
                field("/config/selectedMetrics", "array<string>", false,
                        "Selected evaluation metric identifiers to compute. Allowed values depend on `/config/predictionType`."),
                field("/config/dontComputePerformance", "boolean", false,
                        "If true, skip performance metric computation. Incompatible with a metrics dataset output under `/config/outputs/metrics`."),
                field("/config/skipScoring", "boolean", false,
                        "If true, skip generating predictions and evaluate prediction columns already present in the input dataset "
                                + "(and probability columns where needed). Requirements depend on the model type and selected metrics."),
                field("/config/computeAssertions", "boolean", false, "Whether assertions should be computed as part of the evaluation."),
                field("/config/overrideModelSpecifiedThreshold", "boolean", false, "Whether to override the model's default binary classification threshold."),
                field("/config/forcedClassifierThreshold", "number", false,
                        "Binary classification threshold to use when `/config/overrideModelSpecifiedThreshold` is true."),
                field("/config/computePerTimeseriesMetrics", "boolean", false,
                        "Whether to compute metrics separately for each time series."),
                field("/config/treatPerfMetricsFailureAsError", "boolean", false,
                        "Whether performance metric computation failures should fail the evaluation."),
                field("/config/outputProbaPercentiles", "boolean", false,
                        "Whether to add probability percentile outputs when the evaluated model exposes probabilities."),
                field("/config/outputProbabilities", "boolean", false,
                        "Whether to include probability outputs when the evaluated model exposes probabilities.")
        );
        // Also used by the standalone evaluation builder, so changes to these fields appear in
        // both recipes.
        List<FieldDocumentation> commonEvaluationFields = getCommonEvaluationFields();
        // Sampling for this recipe lives under /config/selection, so the same helper produces
        // /config/selection/method and its payload fields.
        List<FieldDocumentation> selectionFields = streamableSamplingFields("/config/selection");
        // Recipe settings are ordered as ML-specific fields, common evaluation fields, then
        // selection sampling fields; flatMap keeps each list's internal order.
        List<FieldDocumentation> recipeSpecificFields = Stream.of(
            mlEvaluationFields,
            commonEvaluationFields,
            selectionFields).flatMap(List::stream).toList();
        List<String> mlEvaluationNotes = List.of(
            "This config section exposes the evaluation settings that can be patched through Cobuild.",
            "The prediction type is derived from the referenced saved model and is read-only from Cobuild.",
            "Patch role wiring under `/config/outputs/...` and patch selected metrics under `/config/selectedMetrics`.",
            "Image drift is intentionally not implemented in Cobuild: its embedding settings and managed-folder inputs are preserved but not exposed.");
        // One note per map entry: a key named K whose metrics are m1 and m2 gives "Supported
        // `/config/selectedMetrics` values depend on `/config/predictionType`: `K` -> m1, m2.".
        List<String> metricsByPredictionTypeNotes = EvaluationRecipePayloadParams.getMetricsByPredictionType()
            .entrySet()
            .stream()
            .map(entry -> "Supported `/config/selectedMetrics` values depend on `/config/predictionType`: `%s` -> %s.".formatted(
                entry.getKey().name(),
                String.join(", ", entry.getValue())))
            .toList();
        // Fixed evaluation notes come before the per-type metric notes.
        List<String> evaluationAndMetricsNotes = Stream.concat(mlEvaluationNotes.stream(), metricsByPredictionTypeNotes.stream()).toList();
        List<String> samplingMethodRequirementNotes = Stream.of(CobuildStreamableSamplingDefinition.Method.values())
            .map(method -> streamableSamplingMethodRequirementNote(method, "/config/selection"))
            .toList();
        // Final order: evaluation notes, metric notes, then one requirement note per sampling
        // method under /config/selection.
        List<String> recipeSpecificNotes = Stream.concat(evaluationAndMetricsNotes.stream(), samplingMethodRequirementNotes.stream()).toList();
        // The purpose is a text block whose closing delimiter sits on its own line, so it keeps
        // its line break and ends with a trailing newline.
        return modeledRecipeDocumentation(
                SupportedRecipe.ML_EVALUATION,
                """
                        Evaluates a prediction saved model on an input dataset and can write to an output dataset, a metrics dataset, and an evaluation store.
                        Use this when the model already exists in the Flow and the objective is model evaluation rather than scoring only.
                        """,
                commonWorkflow(),
                List.of(
                        field("/config/inputs", "object", true, "Input roles."),
                        field("/config/inputs/main/items", "array<object>", true, "Evaluation dataset input role."),
                        field("/config/inputs/main/items[]/ref", "string", true, "Referenced evaluation dataset."),
                        field("/config/inputs/main/items[]/deps", "array<object>", false, "Partition dependency rules."),
                        field("/config/inputs/model/items", "array<object>", true, "Saved model input role."),
                        field("/config/inputs/model/items[]/ref", "string", true, "Referenced saved model."),
                        field("/config/inputs/data/items", "array<object>", false, "Optional managed folder input used by some model families."),
                        field("/config/inputs/data/items[]/ref", "string", true, "Referenced managed folder when `/config/inputs/data` is available."),
                        field("/config/outputs", "object", true, "Output roles."),
                        field("/config/outputs/main/items", "array<object>", false, "Optional scored dataset main output role."),
                        field("/config/outputs/main/items[]/ref", "string", true, "Referenced scored main output dataset."),
                        field("/config/outputs/main/items[]/appendMode", "boolean", false, "Whether the scored dataset output is appended instead of overwritten."),
                        field("/config/outputs/metrics/items", "array<object>", false, "Metrics dataset output role."),
                        field("/config/outputs/metrics/items[]/ref", "string", true, "Referenced metrics dataset."),
                        field("/config/outputs/metrics/items[]/appendMode", "boolean", false, "Whether the metrics dataset output is appended instead of overwritten."),
                        field("/config/outputs/evaluationStore/items", "array<object>", false, "Model evaluation store output role."),
                        field("/config/outputs/evaluationStore/items[]/ref", "string", true, "Referenced existing TABULAR model evaluation store.")
                ),
                List.of(
                "The exact output role names are `main`, `metrics`, and `evaluationStore`.",
                "To change input objects, always patch the full  `/config/inputs/...` path.",
                "To change output objects, always patch the full  `/config/outputs/...` path.",
                "If the user does not specify the appendMode of the output metrics dataset, default should be true",
                "In the Flow UI, evaluation recipe outputs are expected to be in the same zone as the recipe. "
                        + "When patching outputs, DSS may realign their zone to the recipe zone.",
                "`evaluationStore` is not a dataset role. Its `ref` must point to an existing model evaluation store."),
                recipeSpecificFields,
                recipeSpecificNotes);
    }

    /**
     * Static and shared by the ML and standalone evaluation builders. In dataDriftColumnHandling
     * the <column> segment is a placeholder for an input column name, so those paths are patterns
     * rather than literal keys. The customEvaluationMetrics description is a text block and keeps
     * its line breaks.
     */
    private static List<FieldDocumentation> getCommonEvaluationFields() {
        return List.of(
                field("/config/evaluationId", "string", false, "Identifier to use for the generated evaluation. Set this field to null to use the DSS default."),
                field("/config/evaluationName", "string", false, "Name to use for the generated evaluation. Set this field to null to use the DSS default."),
                field("/config/labels", "array<object>", false, "User-defined key-value labels to add to the generated evaluation."),
                field("/config/labels[]/key", "string", true, "Label key."),
                field("/config/labels[]/value", "string", true, "Label value."),
                field("/config/customEvaluationMetrics", "array<object>", false, """
                            Custom Python evaluation metrics. Patch this list to create, edit, or delete custom metrics. Each entry has name,
                            description, greaterIsBetter, needsProbability, and metricCode. Adding, removing, or renaming a metric changes the
                            metrics output dataset schema; Cobuild saves the recipe configuration but does not update that schema.
                    """),
                field("/config/customEvaluationMetrics[]/name", "string", true, "Display name of this custom evaluation metric."),
                field("/config/customEvaluationMetrics[]/metricCode", "string", true, "Python code that defines the score function for this custom evaluation metric."),
                field("/config/customEvaluationMetrics[]/description", "string", false, "Explanatory text shown in the UI for this custom evaluation metric."),
                field("/config/customEvaluationMetrics[]/greaterIsBetter", "boolean", true, "Whether a greater value is better for this custom evaluation metric."),
                field("/config/customEvaluationMetrics[]/needsProbability", "boolean", true, "Whether this custom evaluation metric receives class probabilities rather than predicted classes."),
                field("/config/hasTextDrift", "boolean", false, "Enable text drift computation."),
                field("/config/textDriftParams/embeddingModelId", "string", false,
                        "Embedding LLM ID to use for text drift computation. Only used if /config/hasTextDrift is true."),
                field("/config/treatDataDriftColumnHandling", "boolean", false, "Apply the per-column data drift settings."),
                field("/config/dataDriftColumnHandling", "object", false, "Per-column data drift settings, keyed by input column name."),
                field("/config/dataDriftColumnHandling/<column>/handling", "string", false,
                        "How to handle the column for data drift.", List.of("NUMERICAL", "CATEGORICAL", "TEXT", "IMAGE", "AUTO")),
                field("/config/dataDriftColumnHandling/<column>/enabled", "boolean", false, "Whether data drift is computed for this column."),
                field("/config/driftConfidenceLevel", "number", false, "Confidence level used for drift computation."));
    }

    /**
     * Evaluates predictions already present in a dataset, so instead of a model input it documents
     * hasModel and the target, prediction and probability columns, with many fields conditional on
     * hasModel, predictionType and isProbaAware. It documents two sampling blocks, each with its
     * own set of method notes. The envSelection text fills its four %s slots with enum names,
     * EXPLICIT_ENV twice, keeping it in step with CodeEnvSelection.EnvMode.
     */
    private DocumentationResponse documentStandaloneEvaluationRecipe() {
        // Field descriptions state the conditions under which each setting is read, for example
        // /config/classes only for probability-unaware classification with a model.
        List<FieldDocumentation> standaloneEvaluationFields = List.of(
                field("/config/hasModel", "boolean", true, "Whether model performance is evaluated in addition to drift."),
                field("/config/predictionType", "string", false, "Prediction type. Only used if /config/hasModel is true.", List.of(
                        "BINARY_CLASSIFICATION", "MULTICLASS", "REGRESSION")),
                field("/config/targetVariable", "string", false, "Ground-truth input column. Only used if /config/hasModel is true."),
                field("/config/predictionVariable", "string", false, "Prediction input column. Only used if /config/hasModel is true."),
                field("/config/weightsVariable", "string", false, "Optional weight input column. Only used if /config/hasModel is true."),
                field("/config/dontComputePerformance", "boolean", true,
                        "Skip performance metrics when ground truth is unavailable. Data statistics are still computed. Only used if /config/hasModel is true."),
                field("/config/isProbaAware", "boolean", false, "Whether classification predictions come from probability columns. Only used if /config/hasModel is true and /config/predictionType is `BINARY_CLASSIFICATION` or `MULTICLASS`.."),
                field("/config/classes", "array<string>", false,
                        "Classes for probability-unaware classification. Only used if /config/hasModel is true and /config/predictionType is `BINARY_CLASSIFICATION` or `MULTICLASS` and /config/isProbaAware is false."),
                field("/config/probas", "array<object>", false,
                        "Class-to-probability-column mappings. Only used if /config/hasModel is true and /config/predictionType is `BINARY_CLASSIFICATION` or `MULTICLASS` and /config/isProbaAware is true."),
                field("/config/probas[]/key", "string", true, "Class value."),
                field("/config/probas[]/value", "string", true, "Probability input column."),
                field("/config/autoOptimizeThreshold", "boolean", false,
                        "Automatically choose the classification threshold. Only used for probability-aware binary classification. "
                                + "If false, threshold is said to be set manually, and /config/activeClassifierThreshold must be set."),
                field("/config/activeClassifierThreshold", "number", false,
                        "Manually selected classification threshold. "
                                + "Only used and manfdatory for probability-aware binary classification when /config/autoOptimizeThreshold is false."),
                field("/config/metricParams/thresholdOptimizationMetric", "string", false,
                        "Metric used to optimize the threshold. Only used for probability-aware binary classification when /config/autoOptimizeThreshold is true.",
                        List.of("F1", "ACCURACY", "COST_MATRIX")),
                field("/config/metricParams/costMatrixWeights", "object", false, "Gains used to compute the cost matrix. Only used for binary classification."),
                field("/config/metricParams/costMatrixWeights/tpGain", "number", false, "Gain for a true positive. Only used for binary classification."),
                field("/config/metricParams/costMatrixWeights/tnGain", "number", false, "Gain for a true negative. Only used for binary classification."),
                field("/config/metricParams/costMatrixWeights/fpGain", "number", false, "Gain for a false positive. Only used for binary classification."),
                field("/config/metricParams/costMatrixWeights/fnGain", "number", false, "Gain for a false negative. Only used for binary classification."),
                field("/config/metricParams/classAveragingMethod", "string", false,
                        "How to average one-vs-all metrics. Only used for multiclass classification when performance metrics are computed.",
                        List.of("MACRO", "WEIGHTED")),
                field("/config/emptyPredictionClass", "string", false,
                        "Class to use for empty predictions. Only used for probability-unaware multiclass classification."),
                field("/config/envSelection", "object", true,
                        """
                                Python code-environment selection. Replace the complete object when changing selection.
                                Use {"envMode":"%s"} for the DSS built-in environment, {"envMode":"%s"} to inherit
                                the project default, or {"envMode":"%s","envName":"<environment name>"} to select
                                a specific environment. envName is required only with %s.
                                """.formatted(
                                        CodeEnvSelection.EnvMode.USE_BUILTIN_MODE.name(),
                                        CodeEnvSelection.EnvMode.INHERIT.name(),
                                        CodeEnvSelection.EnvMode.EXPLICIT_ENV.name(),
                                        CodeEnvSelection.EnvMode.EXPLICIT_ENV.name())),
                field("/config/features", "array<object>", false,
                        "Since this recipe does not reference a trained model, feature types and roles are inferred from the data. Use this field to override them."),
                field("/config/features[]/name", "string", true, "Existing input column."),
                field("/config/features[]/role", "string", true, "Feature role.", List.of(
                        "INPUT", "REJECT", "TARGET", "WEIGHT")),
                field("/config/features[]/type", "string", true, "Feature type.", List.of(
                        "NUMERIC", "CATEGORY", "TEXT"))
        );
        // Common evaluation fields follow the standalone-specific ones in the final settings list.
        List<FieldDocumentation> commonEvaluationFields = getCommonEvaluationFields();
        List<FieldDocumentation> selectionFields = streamableSamplingFields("/config/selection");
        // Same helper with a different base, so the reference dataset's sampling mirrors
        // /config/selection under /config/referenceDatasetSelection.
        List<FieldDocumentation> referenceDatasetSelectionFields = streamableSamplingFields("/config/referenceDatasetSelection");
        // Final order: standalone fields, common evaluation fields, selection sampling, then
        // reference-dataset sampling.
        List<FieldDocumentation> recipeSpecificFields = Stream.of(
            standaloneEvaluationFields,
            commonEvaluationFields,
            selectionFields,
            referenceDatasetSelectionFields).flatMap(List::stream).toList();
        List<String> standaloneEvaluationNotes = List.of(
            "This config section exposes the evaluation settings that can be patched through Cobuild.",
            "Image drift is intentionally not implemented in Cobuild: its embedding settings and managed-folder inputs are preserved but not exposed.");
        List<String> samplingMethodRequirementNotes = Stream.of(CobuildStreamableSamplingDefinition.Method.values())
            .map(method -> streamableSamplingMethodRequirementNote(method, "/config/selection"))
            .toList();
        // A second full set of method notes, one per Method constant, with paths under the
        // reference-dataset base.
        List<String> referenceSamplingMethodRequirementNotes = Stream.of(CobuildStreamableSamplingDefinition.Method.values())
            .map(method -> streamableSamplingMethodRequirementNote(method, "/config/referenceDatasetSelection"))
            .toList();
        // Notes follow the same order as the fields: general notes, then selection method notes,
        // then reference method notes.
        List<String> recipeSpecificNotes = Stream.of(
            standaloneEvaluationNotes,
            samplingMethodRequirementNotes,
            referenceSamplingMethodRequirementNotes).flatMap(List::stream).toList();
        // Uses the seven-argument overload with commonWorkflow and its own role fields: exactly
        // one main dataset, an optional reference dataset, and an evaluation store as the main
        // output.
        return modeledRecipeDocumentation(
                SupportedRecipe.STANDALONE_EVALUATION,
                "Evaluates predictions already present in a dataset and optionally computes prediction drift and data drift against a reference dataset.",
                commonWorkflow(),
                List.of(
                        field("/config/inputs/main/items", "array<object>", true, "Exactly one evaluation dataset."),
                        field("/config/inputs/main/items[]/ref", "string", true, "Referenced evaluation dataset."),
                        field("/config/inputs/reference/items", "array<object>", false, "Optional single reference dataset."),
                        field("/config/inputs/reference/items[]/ref", "string", true, "Referenced reference dataset."),
                        field("/config/outputs/main/items", "array<object>", true, "Exactly one TABULAR evaluation store."),
                        field("/config/outputs/main/items[]/ref", "string", true, "Referenced TABULAR evaluation store.")
                ),
                List.of(
                        "The exact role names are `main` and optional `reference` for inputs, and `main` for the evaluation store output.",
                        "To change input objects, always patch the full  `/config/inputs/...` path.",
                        "In the Flow UI, evaluation recipe output is expected to be in the same zone as the recipe. " +
                        "When patching output, DSS may realign their zone to the recipe zone.",
                        "The `main` role of the output is not a dataset role. Its `ref` must point to an existing model evaluation store."),
                recipeSpecificFields,
                recipeSpecificNotes);
    }

    /**
     * Documents its own evaluationId, evaluationName and labels rather than calling
     * getCommonEvaluationFields, and adds column mappings, LLM ids, metrics, traits and custom
     * metrics whose patchability depends on inputFormat and hasConversations. Allowed values for
     * selectedMetrics come from AgentEvaluationRecipeDefinition.SELECTABLE_METRICS. Several
     * descriptions warn that changing metrics or traits can change output dataset schemas that are
     * not updated automatically.
     */
    private DocumentationResponse documentAgentEvaluationRecipe() {
        // inputFormat governs the others: several column mappings can change only with CUSTOM, and
        // hasConversations is not supported with PROMPT_RECIPE.
        List<FieldDocumentation> agentEvaluationFields = List.of(
                field("/config/inputFormat", "string", true, """
                        Format that this Agent Evaluation recipe uses to interpret its input dataset. This is a recipe setting:
                        changing it does not modify the input dataset itself.
                        """, List.of(
                        "PROMPT_RECIPE", "AGENT_INTERACTION_LOGS", "CUSTOM")),
                field("/config/hasConversations", "boolean", false, """
                        Whether to compute conversation-level metrics, also called chat or chat-level metrics. Set true to enable them and false to disable them.
                        This setting is not supported with PROMPT_RECIPE inputFormat. When inputFormat is CUSTOM, setting it to true
                        requires both conversation ID and conversation sort-key mappings. AGENT_INTERACTION_LOGS supports both true
                        and false. Changing it can change the output and metrics output datasets' schemas; Cobuild saves the recipe
                        configuration but does not update those dataset schemas.
                        """),
                field("/config/evaluationId", "string", false, "Identifier to use for the generated evaluation. Set this field to null to use the DSS default."),
                field("/config/evaluationName", "string", false, "Name to use for the generated evaluation. Set this field to null to use the DSS default."),
                field("/config/labels", "array<object>", false, "User-defined key-value labels to add to the generated evaluation."),
                field("/config/labels[]/key", "string", true, "Label key."),
                field("/config/labels[]/value", "string", true, "Label value."),
                field("/config/inputColumnName", "string", false, """
                        Input-dataset column containing the queries sent to the agent.
                        This is required when inputFormat is CUSTOM and can be changed only for that format. Agent Goal
                        Accuracy (with or without reference), Answer Correctness, and Answer Similarity require it.
                        """),
                field("/config/outputColumnName", "string", false, """
                        Optional input-dataset column containing the agent's answers. Set this field to null to
                        clear it. It can be changed only when inputFormat is CUSTOM. Agent Goal Accuracy (with or
                        without reference), Answer Correctness, Answer Similarity, and BERT Score require it.
                        """),
                field("/config/actualToolCallsColumnName", "string", false, """
                        Optional input-dataset column containing the tools actually called by the agent, as a
                        list of tool names. Set this field to null to clear it. It can be changed only when
                        inputFormat is CUSTOM. Tool Call Exact Match, Tool Call Partial Match, and Tool Call
                        Precision / Recall / F1 require it, together with the configured reference tool-call column.
                        Agent Goal Accuracy (with or without reference) also require it.
                        """),
                field("/config/conversationIdColumnName", "string", false, """
                        Input-dataset column identifying the conversation to which each turn belongs. This is
                        required when inputFormat is CUSTOM and conversation metrics are enabled. It can be
                        changed only when inputFormat is CUSTOM and hasConversations is true.
                        """),
                field("/config/conversationSortingKeyColumnName", "string", false, """
                        Input-dataset column used to order turns within each conversation (typically the message date).
                        This is required when inputFormat is CUSTOM and conversation metrics are enabled.
                        It can be changed only when inputFormat is CUSTOM and hasConversations is true.
                        """),
                field("/config/evaluatedAgentId", "string", false, """
                        Full Smart ID of the DSS Agent being evaluated. It must identify an Agent
                        currently available to the user in this project. This can be changed only when inputFormat
                        is CUSTOM. Set this field to null to clear it. Do not use an agent display name; provide
                        the full agent ID.
                        """),
                field("/config/evaluatedAgentVersion", "string", false, """
                        Exact version ID of the configured evaluated agent. It must exist on that agent. This can
                        be changed only when inputFormat is CUSTOM. Set this field to null to clear it. Do not use
                        a version display name; provide the exact version ID.
                        """),
                field("/config/groundTruthColumnName", "string", false, """
                        Optional input-dataset column containing the expected answer. Set this field to null to
                        clear it. Agent Goal Accuracy with Reference, Answer Correctness, Answer Similarity, and
                        BERT Score require it. It can be changed with every input format.
                        """),
                field("/config/referenceToolCallsColumnName", "string", false, """
                        Optional input-dataset column containing the expected tool calls. Set this field to null to
                        clear it. Tool Call Exact Match, Tool Call Partial Match, and Tool Call Precision / Recall /
                        F1 require it, together with the configured actual tool-call column.
                        It can be changed with every input format.
                        """),
                field("/config/embeddingLLMId", "string", false, """
                        ID of the Embedding LLM used by metrics that require embeddings. The ID must identify
                        an LLM currently available to the user in this project for embedding use. Set this field to
                        null to clear it. Do not use a model name without its connection-qualified LLM ID. Answer
                        Correctness and Answer Similarity require it.
                        """),
                field("/config/completionLLMId", "string", false, """
                        Exact ID of the Completion LLM used by LLM-as-a-judge metrics. The ID must identify an LLM
                        currently available to the user in this project for completion use. Set this field to null to
                        clear it. Do not use a model name without its connection-qualified LLM ID. Every enabled
                        built-in trait, Agent Goal Accuracy (with or without reference), and Answer Correctness
                        require it.
                        """),
                field("/config/selectedMetrics", "array<string>", false, """
                        Built-in turn-level metrics to compute.
                        Tool Call Exact Match, Tool Call Partial Match, and Tool Call Precision / Recall / F1 require both actual and reference tool-call columns.
                        Agent Goal Accuracy with Reference requires input, output, ground-truth, and actual tool-call columns, plus a Completion LLM.
                        Agent Goal Accuracy without Reference requires input, output, and actual tool-call columns, plus a Completion LLM.
                        The two Agent Goal Accuracy metrics cannot be selected together.
                        Answer Correctness requires input, output, and ground-truth columns, an Embedding LLM,
                        and a Completion LLM. Answer Similarity requires input, output, and ground-truth columns and an Embedding LLM.
                        BERT Score requires output and ground-truth columns. Changing selected metrics can change the main
                        and metrics output datasets' schemas; Cobuild saves the recipe configuration but does not update
                        those dataset schemas.
                        """, AgentEvaluationRecipeDefinition.SELECTABLE_METRICS),
                field("/config/customMetrics", "array<object>", false,
                        "Custom turn-level metrics. Patch this list to create, edit, enable, disable, or delete custom turn-level metrics. Each entry has name, description, enabled, greaterIsBetter, minValue, maxValue, and metricCode."),
                field("/config/customMetrics[]/name", "string", true, "Display name of this custom metric."),
                field("/config/customMetrics[]/description", "string", false, "Explanatory text shown in the UI for this custom metric."),
                field("/config/customMetrics[]/enabled", "boolean", true, "Whether this custom metric is enabled for the recipe."),
                field("/config/customMetrics[]/greaterIsBetter", "boolean", true, "Whether a greater value is better for this custom metric."),
                field("/config/customMetrics[]/minValue", "number", false, "The theoretical minimum value of this custom metric, used for display."),
                field("/config/customMetrics[]/maxValue", "number", false, "The theoretical maximum value of this custom metric, used for display."),
                field("/config/customMetrics[]/metricCode", "string", true, "Python code that computes this custom metric."),
                field("/config/customConversationMetrics", "array<object>", false,
                        "Custom conversation-level metrics. Patch this list to create, edit, enable, disable, or delete custom conversation-level metrics. Conversation metrics must be enabled to patch this field. Each entry has name, description, enabled, greaterIsBetter, minValue, maxValue, and metricCode."),
                field("/config/customConversationMetrics[]/name", "string", true, "Display name of this custom conversation metric. `/config/hasConversations` must be set to `true` to patch this field."),
                field("/config/customConversationMetrics[]/description", "string", false, "Explanatory text shown in the UI for this custom conversation metric. `/config/hasConversations` must be set to `true` to patch this field."),
                field("/config/customConversationMetrics[]/enabled", "boolean", true, "Whether this custom conversation metric is enabled for the recipe. `/config/hasConversations` must be set to `true` to patch this field."),
                field("/config/customConversationMetrics[]/greaterIsBetter", "boolean", true, "Whether a greater value is better for this custom conversation metric. `/config/hasConversations` must be set to `true` to patch this field."),
                field("/config/customConversationMetrics[]/minValue", "number", false, "The theoretical minimum value of this custom conversation metric, used for display. `/config/hasConversations` must be set to `true` to patch this field."),
                field("/config/customConversationMetrics[]/maxValue", "number", false, "The theoretical maximum value of this custom conversation metric, used for display. `/config/hasConversations` must be set to `true` to patch this field."),
                field("/config/customConversationMetrics[]/metricCode", "string", true, "Python code that computes this custom conversation metric. `/config/hasConversations` must be set to `true` to patch this field."),
                field("/config/builtinTraits", "array<object>", false, """
                        Configurations for every built-in turn-level trait. Each configuration specifies whether the trait
                        is enabled and can provide its own Completion LLM. Every enabled trait requires either the recipe
                        Completion LLM or its own Completion LLM to be set. Changing enabled traits can change the main and metrics output schemas;
                        Cobuild saves the recipe configuration but does not update those dataset schemas.
                        """),
                field("/config/builtinTraits[]/enabled", "boolean", true, "Whether this trait is enabled for the recipe."),
                field("/config/builtinTraits[]/completionLLMId", "string", false,
                        "Optional complete ID of the Completion LLM to use for this trait. Set this field to null to use the recipe Completion LLM instead."),
                field("/config/customTraits", "array<object>", false,
                        "Custom turn-level traits. Patch this list to create, edit, enable, disable, or delete custom turn-level traits. Each entry has name, description, enabled, prompt, and an optional completionLLMId override."),
                field("/config/customTraits[]/name", "string", true, "Display name of this custom trait."),
                field("/config/customTraits[]/description", "string", false, "Explanatory text shown in the UI for this custom trait."),
                field("/config/customTraits[]/enabled", "boolean", true, "Whether this custom trait is enabled for the recipe."),
                field("/config/customTraits[]/prompt", "string", true, "Evaluation assertions for this custom trait."),
                field("/config/customTraits[]/completionLLMId", "string", false,
                        "Optional complete, connection-qualified ID of the Completion LLM to use for this custom trait. Set this field to null to inherit the recipe-level `/config/completionLLMId`."),
                field("/config/builtinConversationTraits", "array<object>", false, """
                        Configurations for every built-in conversation-level trait. Each configuration specifies whether the
                        trait is enabled and can provide its own Completion LLM. Every enabled trait requires either the
                        recipe Completion LLM or its own Completion LLM to be set.
                        Conversational traits can be changed only while conversation metrics are enabled. Disabling conversation
                        analysis (via the hasConversations flag) does not remove existing conversation-level traits from the recipe, but they are
                        inactive until conversations are re-enabled. Changing enabled traits can change the main and metrics output schemas;
                        Cobuild saves the recipe configuration but does not update those dataset schemas.
                        """),
                field("/config/builtinConversationTraits[]/enabled", "boolean", true, "Whether this trait is enabled for the recipe."),
                field("/config/builtinConversationTraits[]/completionLLMId", "string", false,
                        "Optional complete ID of the Completion LLM to use for this trait. Set this field to null to use the recipe Completion LLM instead."),
                field("/config/customConversationTraits", "array<object>", false,
                        "Custom conversation-level traits. Patch this list to create, edit, enable, disable, or delete custom conversation-level traits. Each entry has name, description, enabled, prompt, and an optional completionLLMId override. Conversation metrics must be enabled to change this list."),
                field("/config/customConversationTraits[]/name", "string", true, "Display name of this custom conversation-level trait. Conversation metrics must be enabled to patch this field."),
                field("/config/customConversationTraits[]/description", "string", false, "Explanatory text shown in the UI for this custom conversation-level trait. Conversation metrics must be enabled to patch this field."),
                field("/config/customConversationTraits[]/enabled", "boolean", true, "Whether this custom conversation-level trait is enabled for the recipe. Conversation metrics must be enabled to patch this field."),
                field("/config/customConversationTraits[]/prompt", "string", true, "Evaluation assertions for this custom conversation-level trait. Conversation metrics must be enabled to patch this field."),
                field("/config/customConversationTraits[]/completionLLMId", "string", false,
                        "Optional complete, connection-qualified ID of the Completion LLM to use for this custom conversation-level trait. Set this field to null to inherit the recipe-level `/config/completionLLMId`. Conversation metrics must be enabled to patch this field."),
                field("/config/envSelection", "object", true, """
                        Python code-environment selection. Replace the complete object when changing selection.
                        Use {"envMode":"%s"} for the DSS built-in environment, {"envMode":"%s"} to inherit
                        the project default, or {"envMode":"%s","envName":"<environment name>"} to select
                        a specific environment. envName is required only with %s.
                        """.formatted(
                        CodeEnvSelection.EnvMode.USE_BUILTIN_MODE.name(),
                        CodeEnvSelection.EnvMode.INHERIT.name(),
                        CodeEnvSelection.EnvMode.EXPLICIT_ENV.name(),
                        CodeEnvSelection.EnvMode.EXPLICIT_ENV.name()))
        );
        // Only /config/selection sampling is documented for this recipe; there is no
        // reference-dataset block.
        List<FieldDocumentation> selectionFields = streamableSamplingFields("/config/selection");
        // Agent fields come first, then the selection sampling fields.
        List<FieldDocumentation> recipeSpecificFields = Stream.concat(
                agentEvaluationFields.stream(),
                selectionFields.stream()).toList();
        // The first note names a dedicated creation tool and the generic one through formatted()
        // with literal strings, so the caller is told which of the two to use.
        List<String> agentEvaluationNotes = List.of(
                "Create this recipe with %s, not with the generic %s tool.".formatted(
                        "create_agent_evaluation_recipe", "create_recipe"),
                "Before patching, read this recipe type documentation to obtain the supported path and allowed values.",
                "Patch a requested supported metric directly. The input, output, and actual tool-call mappings are patchable only with CUSTOM inputFormat; ground-truth and reference tool-call mappings, as well as Completion and Embedding LLM IDs, are patchable with every format. Changing selected metrics can change the main and metrics output schemas; Cobuild saves the recipe configuration but does not update those dataset schemas."
        );
        List<String> samplingMethodRequirementNotes = Stream.of(CobuildStreamableSamplingDefinition.Method.values())
            .map(method -> streamableSamplingMethodRequirementNote(method, "/config/selection"))
            .toList();
        // Fixed agent notes come before the generated method notes.
        List<String> recipeSpecificNotes = Stream.concat(agentEvaluationNotes.stream(), samplingMethodRequirementNotes.stream()).toList();
        // Replaces the default role fields; unlike ML evaluation there is no model or data input
        // role, and all three outputs are optional.
        List<FieldDocumentation> inputOutputFields =
                List.of(
                field("/config/inputs", "object", true, "Input roles."),
                field("/config/inputs/main/items", "array<object>", true, "Evaluation dataset input role."),
                field("/config/inputs/main/items[]/ref", "string", true, "Referenced evaluation dataset."),
                field("/config/inputs/main/items[]/deps", "array<object>", false, "Partition dependency rules."),
                field("/config/outputs", "object", true, "Output roles."),
                field("/config/outputs/main/items", "array<object>", false, "Optional scored dataset main output role."),
                field("/config/outputs/main/items[]/ref", "string", true, "Referenced scored main output dataset."),
                field("/config/outputs/main/items[]/appendMode", "boolean", false, "Whether the scored dataset output is appended instead of overwritten."),
                field("/config/outputs/metrics/items", "array<object>", false, "Optional Metrics dataset output role."),
                field("/config/outputs/metrics/items[]/ref", "string", true, "Referenced metrics dataset."),
                field("/config/outputs/metrics/items[]/appendMode", "boolean", false, "Whether the metrics dataset output is appended instead of overwritten."),
                field("/config/outputs/evaluationStore/items", "array<object>", false, "Optional Model evaluation store output role."),
                field("/config/outputs/evaluationStore/items[]/ref", "string", true, "Referenced existing AGENT model evaluation store."));
        // Seven-argument overload with commonWorkflow, the custom role fields and output notes
        // that ask for patches on the smallest role path.
        return modeledRecipeDocumentation(
                SupportedRecipe.AGENT_EVALUATION,
                "Evaluates agent interactions recorded in an input dataset and can write to an output dataset, a metrics dataset, and an evaluation store",
                commonWorkflow(),
                inputOutputFields,
                List.of(
                "The exact output role names are `main`, `metrics`, and `evaluationStore`.",
                "To change output objects, do not replace the whole config object, but patch the smallest possible role path under at least one of `/config/outputs/main/...`, `/config/outputs/metrics/...`, or `/config/outputs/evaluationStore/...`.",
                "If the user does not specify the appendMode of the output metrics dataset, default should be true",
                "In the Flow UI, evaluation recipe outputs are expected to be in the same zone as the recipe. " +
                        "When patching outputs, DSS may realign their zone to the recipe zone.",
                "`evaluationStore` is not a dataset role. Its `ref` must point to an existing agent evaluation store."),
                recipeSpecificFields,
                recipeSpecificNotes);
    }

    /**
     * Shorthand used by most built-in builders: it fills in commonWorkflow plus the default main
     * input and output fields and notes, so each recipe supplies only its purpose and settings.
     */
    private DocumentationResponse modeledRecipeDocumentation(
            SupportedRecipe recipeType,
            String purpose,
            List<FieldDocumentation> recipeSpecificFields,
            List<String> recipeSpecificNotes) {
        return modeledRecipeDocumentation(
                recipeType,
                purpose,
                commonWorkflow(),
                defaultInputOutputFields(),
                defaultInputOutputNotes(),
                recipeSpecificFields,
                recipeSpecificNotes);
    }

    /**
     * Always produces three sections in this order: Metadata under /metadata, Inputs and outputs,
     * and Recipe settings. The last two both use rootPath /config and are told apart by title.
     * Every response built here also carries the shared filter type definitions.
     */
    private DocumentationResponse modeledRecipeDocumentation(
            SupportedRecipe recipeType,
            String purpose,
            List<String> workflow,
            List<FieldDocumentation> inputOutputFields,
            List<String> inputOutputNotes,
            List<FieldDocumentation> recipeSpecificFields,
            List<String> recipeSpecificNotes) {
        // The Metadata section is identical for every recipe built here; only name is marked
        // required.
        return new DocumentationResponse(
                recipeType,
                purpose,
                workflow,
                List.of(
                        new SectionDocumentation(
                                "Metadata",
                                "/metadata",
                                "Editable recipe metadata.",
                                List.of(
                                        field("/metadata/name", "string", true, "Recipe identifier."),
                                        field("/metadata/description", "string|null", false, "Long description."),
                                        field("/metadata/shortDesc", "string|null", false, "Tooltip displayed on the Flow."),
                                        field("/metadata/tags", "array<string>|null", false, "Tags attached to the recipe.")
                                ),
                                List.of()
                        ),
                        new SectionDocumentation(
                                "Inputs and outputs",
                                "/config",
                                "Editable recipe inputs and outputs.",
                                inputOutputFields,
                                inputOutputNotes
                        ),
                        new SectionDocumentation(
                                "Recipe settings",
                                "/config",
                                "Editable recipe-specific settings.",
                                recipeSpecificFields,
                                recipeSpecificNotes
                        )
                ),
                sharedTypeDefinitions());
    }

    /**
     * Documents only the main role; recipes with other roles pass their own list to the
     * seven-argument overload or describe extra roles among their settings, as TopN does for
     * rejects.
     */
    private List<FieldDocumentation> defaultInputOutputFields() {
        // The items arrays are optional while each ref inside them is required: an item, when
        // present, must name its object.
        return List.of(
                field("/config/inputs", "object", true, "Input roles."),
                field("/config/inputs/main/items", "array<object>", false, "Common main input role after prototype creation."),
                field("/config/inputs/main/items[]/ref", "string", true, "Referenced input dataset."),
                field("/config/inputs/main/items[]/deps", "array<object>", false, "Partition dependency rules."),
                field("/config/outputs", "object", true, "Output roles."),
                field("/config/outputs/main/items", "array<object>", false, "Common main output role after prototype creation."),
                field("/config/outputs/main/items[]/ref", "string", true, "Referenced output dataset."),
                field("/config/outputs/main/items[]/appendMode", "boolean", false, "Whether the output is appended instead of overwritten."));
    }

    /**
     * Paired with the default role fields; the notes tell the caller to inspect the created recipe
     * before patching role paths.
     */
    private List<String> defaultInputOutputNotes() {
        return List.of(
                "Prototype creation already populates role names and dataset references. Inspect the concrete recipe JSON before patching these paths.",
                "Changing role structure after creation can invalidate recipe-specific settings. Recreating the prototype is often safer when inputs or outputs themselves must change.");
    }

    private DocumentationResponse rawRecipeDocumentation(
            SupportedRecipe recipeType,
            String purpose,
            SectionDocumentation coreSettingsSection) {
        return new DocumentationResponse(
                recipeType,
                purpose,
                Stream.concat(commonWorkflow().stream(), Stream.of("Avoid replacing whole objects such as `/recipe`, `/payload`, or `/recipe/params` unless you first inspect the current definition and intentionally preserve unchanged fields.")).toList(),
                List.of(
                        new SectionDocumentation(
                                "Recipe object",
                                "/recipe",
                                "Editable recipe general parameters.",
                                List.of(
                                        field("/recipe/name", "string", true, "Recipe identifier."),
                                        field("/recipe/doc", "string|null", false, "Recipe description."),
                                        field("/recipe/inputs", "object", false, "Input roles."),
                                        field("/recipe/inputs/main/items", "array<object>", false, "Common main input role after prototype creation."),
                                        field("/recipe/inputs/main/items[]/ref", "string", true, "Referenced input dataset."),
                                        field("/recipe/inputs/main/items[]/deps", "array<object>", false, "Partition dependency rules."),
                                        field("/recipe/outputs", "object", false, "Output roles."),
                                        field("/recipe/outputs/main/items", "array<object>", false, "Common main output role after prototype creation."),
                                        field("/recipe/outputs/main/items[]/ref", "string", true, "Referenced output dataset."),
                                        field("/recipe/outputs/main/items[]/appendMode", "boolean", false, "Whether the output is appended instead of overwritten.")
                                ),
                                List.of()
                        ),
                        coreSettingsSection
                ),
                sharedTypeDefinitions());
    }

    private SectionDocumentation payloadSection(List<FieldDocumentation> payloadFields, List<String> payloadNotes) {
        return new SectionDocumentation(
                "Recipe core settings",
                "/payload",
                "Editable core settings.",
                payloadFields,
                payloadNotes);
    }

    private SectionDocumentation paramsSection(List<FieldDocumentation> paramsFields, List<String> paramsNotes) {
        return new SectionDocumentation(
                "Recipe core settings",
                "/recipe/params",
                "Editable core settings.",
                paramsFields,
                paramsNotes);
    }

    /**
     * Static factory that keeps the many field entries short; it leaves allowedValues null.
     */
    private static FieldDocumentation field(String path, String type, Boolean required, String description) {
        return new FieldDocumentation(path, type, required, description);
    }

    /**
     * Passes allowedValues through unchanged; callers here pass lists from List.of or toList(),
     * which are unmodifiable.
     */
    private static FieldDocumentation field(String path, String type, Boolean required, String description, List<String> allowedValues) {
        return new FieldDocumentation(path, type, required, description, allowedValues);
    }

    /**
     * Three types that field type strings refer to by name: FilterWithDistinctDefinition wraps an
     * optional FilterDefinition with a deduplication switch, FilterDefinition picks an expression
     * or a list of FilterConditionDefinition entries by mode, and a condition can nest a
     * FilterDefinition through subCondition, so the shapes are recursive. A new list is built on
     * each call.
     */
    private static List<TypeDocumentation> sharedTypeDefinitions() {
        return List.of(
                new TypeDocumentation(
                        "FilterWithDistinctDefinition",
                        "Filter with an optional deduplication step. Used as the type of preFilter and postFilter fields in most recipes.",
                        List.of(
                                field("removeDuplicates", "boolean", false, "If true, deduplicate rows after applying the filter."),
                                field("filter", "FilterDefinition|null", false, "Row filter condition. Null means no filter (only deduplication applies when removeDuplicates is true).")),
                        List.of()),
                new TypeDocumentation(
                        "FilterDefinition",
                        "A row filter. Exactly one of expression or conditions must be set depending on the mode.",
                        List.of(
                                field("mode", "string", true, "Filter style.", List.of("FORMULA", "SQL", "CONDITIONS_AND", "CONDITIONS_OR")),
                                field("expression", "string", false, "Expression string. Required when mode is FORMULA or SQL."),
                                field("conditions", "array<FilterConditionDefinition>", false, "Structured conditions. Required when mode is CONDITIONS_AND or CONDITIONS_OR.")),
                        List.of(
                                "FORMULA and SQL require 'expression'; CONDITIONS_AND and CONDITIONS_OR require 'conditions'.",
                                "SQL mode requires that both the input and output datasets are SQL-based.")),
                new TypeDocumentation(
                        "FilterConditionDefinition",
                        "A single structured condition used in CONDITIONS_AND or CONDITIONS_OR filters.",
                        List.of(
                                field("input", "string", true, "Primary input column to filter on."),
                                field("operator", "string", true, "DSS filter operator token. Examples: '== [string]', '!= [string]', '>= [number]', '<= [number]', 'contains', 'is empty', 'in [string]', 'not in [string]', 'between [number]'."),
                                field("string", "string", false, "String value for string-based operators."),
                                field("num", "number", false, "Numeric value for numeric operators."),
                                field("num2", "number", false, "Secondary numeric value for range operators (e.g. 'between [number]')."),
                                field("date", "string", false, "Date value for date-based operators."),
                                field("date2", "string", false, "Secondary date value for date range operators."),
                                field("col", "string", false, "Secondary column name for column-vs-column operators."),
                                field("items", "array<object>", false, "List values for in/not-in operators. Each entry has a 'string' field."),
                                field("subCondition", "FilterDefinition", false, "Nested filter for grouping conditions recursively.")),
                        List.of("Use exactly one value field per condition: 'string' for text operators, 'num'/'num2' for numeric, 'date'/'date2' for dates, 'col' for column-vs-column, 'items' for in/not-in."))
        );
    }

    /**
     * Four ordered steps used by every built-in recipe except SQL Query: create the prototype,
     * inspect it, then apply JSON Patch operations on the smallest documented path. Evaluation
     * builders pass it explicitly to the seven-argument overload; the plugin workflow does not use
     * it.
     */
    private static List<String> commonWorkflow() {
        return List.of(
                "Create the prototype recipe first so that role names, inputs, outputs, and defaults exist.",
                "Inspect the concrete recipe JSON after creation because defaults and role structures come from the actual instance.",
                "Prefer JSON Patch operations on the smallest specific path possible.",
                "Apply RFC 6902 operations against the exact paths documented here."
        );
    }

}
