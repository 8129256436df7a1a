/*
 * Exposes plugin custom recipes whose descriptor marks them as supported for cobuild, and checks a
 * recipe's inputs and outputs against the roles that plugin recipe declares. Listing and lookup
 * both apply the same support filter and convert each loaded descriptor into an immutable record,
 * reading an optional markdown file from the plugin folder. Validation runs in two stages:
 * structural checks on role names, arity and references, then existence and type checks inside a
 * read transaction. Preset listing narrows the plugin's merged presets to the parameter sets the
 * recipe's params reference and that the caller may use.
 */
package com.daltetra.dip.server.cobuild.plugins;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.CustomCodeRecipeDesc;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.plugins.presets.LoadedParameterSet;
import com.daltetra.dip.plugins.presets.PluginParameterSetsService;
import com.daltetra.dip.plugins.presets.PluginPreset;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeDesc.IOArity;
import com.daltetra.dip.recipes.RecipeDesc.IORoleDef;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipesService;
import com.daltetra.dip.recipes.customcode.LoadedCustomCodeRecipeDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildPluginRecipeService {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.plugins");
    /**
     * Resolved under the owning plugin's folder as custom-recipes/<recipe id>/Cobuild.md.
     */
    public static final String DOCUMENTATION_FILE_NAME = "Cobuild.md";

    @Autowired private CustomCodeRecipesService customCodeRecipesService;
    @Autowired private IPluginsRegistryService pluginsRegistryService;
    @Autowired private PluginParameterSetsService pluginParameterSetsService;
    @Autowired private ComputableFromRefService computableFromRefService;
    @Autowired private TransactionService transactionService;

    /**
     * Built only by toCobuildPluginRecipe: the role and param lists are copies or empty and never
     * null, label and description are null when the descriptor has no meta, and
     * documentationMarkdown is null when the file is absent or unreadable.
     */
    public record CobuildPluginRecipe(
            String recipeType,
            String pluginId,
            String recipeId,
            @Nullable String label,
            @Nullable String description,
            CustomCodeRecipeDesc.CustomRecipeLanguage kind,
            List<RecipeDesc.IORoleDef> inputRoles,
            List<RecipeDesc.IORoleDef> outputRoles,
            List<ParamDesc> params,
            boolean hasDynamicChoices,
            @Nullable String documentationMarkdown) {
    }

    /**
     * credentialBacked is true when the preset's parameter set declares a PASSWORD or
     * CREDENTIAL_REQUEST param at any nesting depth, in either its params or its pluginParams.
     */
    public record CobuildPluginPreset(
            String parameterSetId,
            @Nullable String parameterSetLabel,
            String name,
            @Nullable String description,
            boolean credentialBacked) {
    }

    /**
     * Every supported recipe is fully converted, including a documentation file read, on each
     * call; the result is ordered by plugin id and then recipe id.
     */
    public List<CobuildPluginRecipe> listSupportedPluginRecipes() {
        return customCodeRecipesService.list().stream()
                .filter(this::isCobuildSupported)
                .map(this::toCobuildPluginRecipe)
                .sorted(Comparator.comparing(CobuildPluginRecipe::pluginId)
                        .thenComparing(CobuildPluginRecipe::recipeId))
                .toList();
    }

    /**
     * A blank type, an unknown type and a recipe without cobuild support all give an empty result.
     */
    public Optional<CobuildPluginRecipe> findSupportedPluginRecipe(String recipeType) {
        if (StringUtils.isBlank(recipeType)) {
            return Optional.empty();
        }

        LoadedCustomCodeRecipeDesc loaded = customCodeRecipesService.getLoadedDescByElementType(recipeType);
        if (loaded == null || !isCobuildSupported(loaded)) {
            return Optional.empty();
        }
        return Optional.of(toCobuildPluginRecipe(loaded));
    }

    /**
     * Builds the full record, documentation read included, only to test for its presence.
     */
    public boolean isSupportedPluginRecipe(String recipeType) {
        return findSupportedPluginRecipe(recipeType).isPresent();
    }

    /**
     * Failures surface as IllegalArgumentException from Preconditions on the first broken rule.
     * Structural checks run before the transaction is opened, so a malformed recipe is rejected
     * without any lookups.
     */
    public void validateRecipeIO(String projectKey, CobuildPluginRecipe pluginRecipe, SerializedRecipe recipe) throws IOException {
        Map<String, IORoleDef> inputRoleDescs = roleDescsByName(pluginRecipe.inputRoles());
        Map<String, IORoleDef> outputRoleDescs = roleDescsByName(pluginRecipe.outputRoles());
        Map<String, List<String>> inputRoles = inputRoleObjectIds(recipe);
        Map<String, List<String>> outputRoles = outputRoleObjectIds(recipe);

        validateRoles("input", inputRoles, inputRoleDescs);
        validateRoles("output", outputRoles, outputRoleDescs);

        // Joins a current transaction or begins a read one; try-with-resources closes it after
        // both existence checks.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            checkObjectsExist(projectKey, "input", inputRoles, inputRoleDescs);
            checkObjectsExist(projectKey, "output", outputRoles, outputRoleDescs);
        }
    }

    /**
     * Only parameter set ids named by PRESET or PRESETS params count; when the recipe has none,
     * the plugin settings are never resolved and the result is empty.
     */
    public List<CobuildPluginPreset> listUsablePresets(AuthCtx authCtx, String projectKey, CobuildPluginRecipe recipe) throws IOException, DKUSecurityException {
        Set<String> parameterSetIds = recipe.params().stream()
                .filter(param -> param != null && (param.type == ParamDesc.Type.PRESET || param.type == ParamDesc.Type.PRESETS))
                .map(param -> param.parameterSetId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (parameterSetIds.isEmpty()) {
            return List.of();
        }

        PluginSettings settings = new PluginSettingsResolver(authCtx, projectKey)
                .withPluginsRegistry(pluginsRegistryService)
                .getAndMergePluginSettings(recipe.pluginId());
        // Computed once so that a plugin admin skips the per-preset USE check in
        // toCobuildPluginPreset.
        boolean pluginAdmin = PluginSettingsResolver.hasPluginPrivilege(
                authCtx, recipe.pluginId(), Privileges.PluginLevelPrivilegeType.ADMIN);

        // Rejected presets come back as empty Optionals, which flatMap drops; the rest are sorted
        // by parameter set id and then preset name.
        return settings.presets.stream()
                .map(preset -> toCobuildPluginPreset(
                        authCtx, projectKey, recipe.pluginId(), preset, parameterSetIds, pluginAdmin))
                .flatMap(Optional::stream)
                .sorted(Comparator.comparing(CobuildPluginPreset::parameterSetId)
                        .thenComparing(CobuildPluginPreset::name))
                .toList();
    }

    /**
     * All three conditions must hold; a missing desc or cobuild section counts as unsupported
     * rather than failing.
     */
    private boolean isCobuildSupported(LoadedCustomCodeRecipeDesc loaded) {
        return loaded.desc != null
                && loaded.desc.cobuild != null
                && loaded.desc.cobuild.supported;
    }

    /**
     * desc is dereferenced without a null check, so callers pass only descriptors that
     * isCobuildSupported accepted.
     */
    private CobuildPluginRecipe toCobuildPluginRecipe(LoadedCustomCodeRecipeDesc loaded) {
        CustomCodeRecipeDesc desc = loaded.desc;
        String documentationPath = documentationPath(loaded);
        return new CobuildPluginRecipe(
                loaded.recipeType,
                loaded.ownerPluginId,
                loaded.id,
                desc.meta == null ? null : desc.meta.label,
                desc.meta == null ? null : desc.meta.description,
                desc.kind,
                desc.inputRoles == null ? List.of() : List.copyOf(desc.inputRoles),
                desc.outputRoles == null ? List.of() : List.copyOf(desc.outputRoles),
                desc.params == null ? List.of() : List.copyOf(desc.params),
                hasDynamicChoices(desc.params),
                readDocumentationMarkdown(loaded, documentationPath));
    }

    /**
     * Only an explicit Boolean.TRUE counts; a null getChoicesFromPython is treated as false.
     */
    private static boolean hasDynamicChoices(@Nullable List<ParamDesc> params) {
        if (params == null) {
            return false;
        }
        return params.stream()
                .anyMatch(param -> Boolean.TRUE.equals(param.getChoicesFromPython));
    }

    /**
     * Null role entries are skipped; two roles with the same name make Collectors.toMap throw
     * IllegalStateException.
     */
    public static Map<String, IORoleDef> roleDescsByName(List<IORoleDef> roles) {
        return roles.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(role -> role.name, role -> role));
    }

    /**
     * LinkedHashMap keeps the serialized recipe's role order. A null role or null item list still
     * records the role with an empty list, so an undeclared role is still reported by
     * validateRoles. Null items are rejected here, while null or blank refs pass through and are
     * rejected later.
     */
    private static Map<String, List<String>> inputRoleObjectIds(SerializedRecipe recipe) {
        Map<String, List<String>> roles = new LinkedHashMap<>();
        recipe.getInputsUnsafe().forEach((role, inputRole) -> {
            if (inputRole == null || inputRole.items == null) {
                roles.put(role, List.of());
                return;
            }
            Preconditions.checkArgument(
                    inputRole.items.stream().noneMatch(Objects::isNull),
                    "Plugin recipe input role '%s' contains a null item", role);
            roles.put(role, inputRole.items.stream()
                    .map(input -> input.ref)
                    .toList());
        });
        return roles;
    }

    /**
     * Same mapping as for inputs, applied to the output roles.
     */
    private static Map<String, List<String>> outputRoleObjectIds(SerializedRecipe recipe) {
        Map<String, List<String>> roles = new LinkedHashMap<>();
        recipe.getOutputsUnsafe().forEach((role, outputRole) -> {
            if (outputRole == null || outputRole.items == null) {
                roles.put(role, List.of());
                return;
            }
            Preconditions.checkArgument(
                    outputRole.items.stream().noneMatch(Objects::isNull),
                    "Plugin recipe output role '%s' contains a null item", role);
            roles.put(role, outputRole.items.stream()
                    .map(output -> output.ref)
                    .toList());
        });
        return roles;
    }

    /**
     * The first pass requires each required role to have at least one non-blank reference, so a
     * required role given [] or [" "] fails. The second pass checks every supplied role: it must
     * be declared, a UNARY role takes at most one reference (["a","b"] fails, [] passes), and no
     * reference may be blank.
     */
    private static void validateRoles(String kind, Map<String, List<String>> roles, Map<String, IORoleDef> roleDescs) {
        roleDescs.values().stream()
                .filter(role -> role.required)
                .forEach(role -> Preconditions.checkArgument(
                        roles.getOrDefault(role.name, List.of()).stream().anyMatch(StringUtils::isNotBlank),
                        "Plugin recipe requires %s role '%s'", kind, role.name));

        // Runs after the required check, so an undeclared role name is reported here even when
        // every required role is present.
        for (Map.Entry<String, List<String>> entry : roles.entrySet()) {
            IORoleDef roleDesc = roleDescs.get(entry.getKey());
            Preconditions.checkArgument(roleDesc != null, "Unknown plugin recipe %s role '%s'", kind, entry.getKey());
            Preconditions.checkArgument(
                    roleDesc.arity != IOArity.UNARY || entry.getValue().size() <= 1,
                    "Plugin recipe %s role '%s' accepts at most one object", kind, entry.getKey());
            entry.getValue().forEach(objectId -> Preconditions.checkArgument(
                    StringUtils.isNotBlank(objectId),
                    "Plugin recipe %s role '%s' contains a blank object reference", kind, entry.getKey()));
        }
    }

    /**
     * Relies on validateRoles having run first, so every role key has a non-null descriptor here.
     * The first reference that is missing or of a type the role does not accept fails, and the
     * message lists the accepted types.
     */
    private void checkObjectsExist(String projectKey, String kind, Map<String, List<String>> roles, Map<String, IORoleDef> roleDescs) throws IOException {
        for (Map.Entry<String, List<String>> roleEntry : roles.entrySet()) {
            IORoleDef roleDesc = roleDescs.get(roleEntry.getKey());
            for (String objectId : roleEntry.getValue()) {
                FlowComputable object = getObjectOrNull(projectKey, objectId);
                Preconditions.checkArgument(
                        object != null && acceptsObjectType(roleDesc, object),
                        "Plugin recipe %s role '%s' references object '%s', but no accepted object exists. Accepted object types: %s",
                        kind,
                        roleEntry.getKey(),
                        objectId,
                        CobuildPluginRecipeUtils.acceptedObjectTypes(roleDesc));
            }
        }
    }

    /**
     * Only NotFoundException becomes null, letting the caller report a missing object like a
     * wrongly typed one; other IOExceptions propagate.
     */
    @Nullable
    private FlowComputable getObjectOrNull(String projectKey, String objectId) throws IOException {
        try {
            return computableFromRefService.getUnsafe(projectKey, objectId);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * The switch has no default branch and so must cover every object type the enum defines.
     */
    private static boolean acceptsObjectType(IORoleDef role, FlowComputable object) {
        return switch (object.getType()) {
            case DATASET -> role.acceptsDataset;
            case MANAGED_FOLDER -> role.acceptsManagedFolder;
            // The cast follows from the SAVED_MODEL type reported by the object.
            case SAVED_MODEL -> acceptsSavedModelType(role, (FlowSavedModel) object);
            case STREAMING_ENDPOINT -> role.acceptsStreamingEndpoint;
            case RETRIEVABLE_KNOWLEDGE -> role.acceptsRetrievableKnowledge;
            case MODEL_EVALUATION_STORE -> role.acceptsEvaluationStore();
        };
    }

    /**
     * acceptsSavedModel admits any saved model; otherwise the model's type decides, with ML models
     * checked against acceptsMLModel and all others against acceptsPromptableModel. A model with
     * no type is rejected unless acceptsSavedModel is set.
     */
    private static boolean acceptsSavedModelType(IORoleDef role, FlowSavedModel model) {
        if (role.acceptsSavedModel) {
            return true;
        }

        if (model.getSavedModel().savedModelType == null) {
            return false;
        }

        return model.getSavedModel().savedModelType.isML()
                ? role.acceptsMLModel
                : role.acceptsPromptableModel;
    }

    /**
     * The preset's type names its parameter set, which must both exist and be one the recipe's
     * params reference. Plugin admins bypass the USE privilege check.
     */
    private Optional<CobuildPluginPreset> toCobuildPluginPreset(AuthCtx authCtx, String projectKey, String pluginId,
                                                                PluginPreset preset, Set<String> parameterSetIds, boolean pluginAdmin) {
        LoadedParameterSet parameterSet = pluginParameterSetsService.getOrNull(preset.type);
        if (parameterSet == null || !parameterSetIds.contains(parameterSet.id)) {
            return Optional.empty();
        }

        try {
            if (!pluginAdmin && !PluginSettingsResolver.hasPluginPresetPrivilege(authCtx, pluginId, projectKey, preset.name, parameterSet.id, Privileges.PluginPresetLevelPrivilegeType.USE)) {
                return Optional.empty();
            }
        } catch (IOException | DKUSecurityException e) {
            logger.warn("Failed to check preset usage permission for plugin " + pluginId + ", parameter set " + parameterSet.id + ", preset " + preset.name, e);
            return Optional.empty();
        }

        String label = parameterSet.desc != null && parameterSet.desc.meta != null
                ? parameterSet.desc.meta.label
                : null;
        // A parameter set without a descriptor is reported as not credential-backed.
        boolean credentialBacked = parameterSet.desc != null && (
                hasCredentialParams(parameterSet.desc.params)
                        || hasCredentialParams(parameterSet.desc.pluginParams)
        );

        return Optional.of(new CobuildPluginPreset(
                parameterSet.id,
                label,
                preset.name,
                preset.description,
                credentialBacked));
    }

    /**
     * Flattens nested subParams before testing, so a PASSWORD field inside a sub-parameter still
     * marks the set as credential-backed.
     */
    private static boolean hasCredentialParams(@Nullable List<ParamDesc> params) {
        if (params == null) {
            return false;
        }
        return params.stream()
                .flatMap(CobuildPluginRecipeService::paramAndSubParams)
                .anyMatch(param -> param.type == ParamDesc.Type.PASSWORD
                        || param.type == ParamDesc.Type.CREDENTIAL_REQUEST);
    }

    /**
     * Depth-first, parent before children: a param A with subParams [B, C], where B has subParams
     * [D], yields A, B, D, C. Null params and null subParams lists contribute nothing.
     */
    private static Stream<ParamDesc> paramAndSubParams(ParamDesc param) {
        if (param == null) {
            return Stream.empty();
        }
        return Stream.concat(
                Stream.of(param),
                param.subParams == null
                        ? Stream.empty()
                        : param.subParams.stream().flatMap(CobuildPluginRecipeService::paramAndSubParams));
    }

    /**
     * For a recipe id "clean" this gives "custom-recipes/clean/Cobuild.md".
     */
    private static String documentationPath(LoadedCustomCodeRecipeDesc loaded) {
        return "custom-recipes/" + loaded.id + "/" + DOCUMENTATION_FILE_NAME;
    }

    /**
     * A missing file, or one that fails to read (which is logged), gives null so that listing and
     * lookup keep working without documentation.
     */
    @Nullable
    private String readDocumentationMarkdown(LoadedCustomCodeRecipeDesc loaded, String documentationPath) {
        File documentationFile = new File(pluginsRegistryService.getActualPluginFolder(loaded.ownerPluginId), documentationPath);
        if (!DKUFileUtils.isFile(documentationFile)) {
            return null;
        }
        try {
            return DKUFileUtils.readFileToStringUTF8(documentationFile);
        } catch (IOException e) {
            logger.warn("Failed to read Cobuild documentation file " + documentationPath + " for plugin recipe " + loaded.recipeType, e);
            return null;
        }
    }
}
