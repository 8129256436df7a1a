/*
 * Describes the "export" recipe type to the framework. It supplies the params class, creator,
 * runner and status computer, and gives no schema computer. It also builds a descriptor whose only
 * regular output is a managed folder, plus an extra "veloop" input role. Before saving, it keeps
 * the veloop input in step with the variables expansion loop config and encrypts format parameter
 * fields. It also reports the exporter plugin components the recipe uses.
 */
package com.daltetra.dip.recipes.export;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.ParamsWithEncryptedFields;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ExportRecipeMeta extends RecipeMeta implements IPluginifiedHolderMeta {

    /**
     * Shared instance through which callers reach this recipe type's metadata.
     */
    public static final ExportRecipeMeta META = new ExportRecipeMeta();

    @Override public Class<? extends RecipeParams> paramsClass() { return ExportRecipeParams.class; }

    @Override public String getType() { return "export"; }

    /**
     * The output is a managed folder with no schema to derive, which matches buildSchemaComputer
     * returning null.
     */
    @Override public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.NONE;
    }

    @Override public boolean hasJsonPayload() { return false; }

    @Override public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new ExportRecipeCreator(authCtx, this);
    }

    @Override public RecipeRunner buildRunner(JobActivity activity) {
        return new ExportRecipeRunner(activity);
    }

    @Override public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return null;
    }

    @Override public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String recipePayload) {
        return new ExportRecipeStatusComputer(recipe, recipePayload);
    }

    /**
     * The veloop input is always cleared first and then re-added only when the loop is enabled and
     * has a non-blank dataset ref. Disabling the loop or blanking the ref therefore removes a
     * stale input.
     */
    @Override public void updateImplicitIOBeforeSave(
            String projectKey, SerializedRecipe sr, @Nullable String payload) {
        sr.clearInputsForRole("veloop");
        if (sr.params instanceof ParamsWithVariablesExpansionLoopConfig) {
            VariablesExpansionLoopConfig veLoopConfig = ((ParamsWithVariablesExpansionLoopConfig)sr.params).getVariablesExpansionLoopConfig();
            if (veLoopConfig.isEnabled() && StringUtils.isNotBlank(veLoopConfig.datasetRef)) {
                sr.addInput("veloop", veLoopConfig.datasetRef);
            }
        }
    }

    /**
     * Defaults to English labels.
     */
    @Override public RecipeDesc getRecipeDesc() {
        return getRecipeDesc("en");
    }

    /**
     * Starts from a single-input, single-output descriptor. It turns the output into folder-only
     * and marks the recipe non-copiable. It then appends the veloop role, which can hold several
     * datasets and is flagged non-editable. Labels come from the translation service, with English
     * fallbacks when no translation exists.
     */
    @Override public RecipeDesc getRecipeDesc(String lang) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        RecipeDesc desc = RecipeDesc.newSisoDesc(getType(), null);
        RecipeDesc.IORoleDef out = desc.outputRoles.get(0);
        out.acceptsDataset = false;
        out.acceptsManagedFolder = true;
        desc.copiable = false;
        String roleLabel = ts.translateNoContext(lang, "RECIPE.SHAKER.DESC.VELOOP_DATASET", "Parameters dataset");
        RecipeDesc.IORoleDef secondaryRole = new RecipeDesc.IORoleDef("veloop", roleLabel).withEditable(false, false);
        secondaryRole.arity = RecipeDesc.IOArity.NARY;
        secondaryRole.description = ts.translateNoContext(lang, "RECIPE.SHAKER.DESC.VELOOP_DATASET.HELP", "This input is added for 'dynamic repeat' recipes.\nEdit the recipe parameters dataset to change it.");
        desc.inputRoles.add(secondaryRole);
        return desc;
    }

    @Override public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualRecipe();
    }

    /**
     * Only SerializedRecipe objects are inspected, and the payload is ignored. Any other object,
     * or null export params, yields an empty list.
     */
    @Override public List<Pluginifiable> getPluginifiables(Object object, String payload) {
        ArrayList<Pluginifiable> components = Lists.newArrayList();
        if (object instanceof SerializedRecipe) {
            ExportRecipeParams params = ((SerializedRecipe) object).getParamsAs(ExportRecipeParams.class);
            if (params.exportParams != null) {
                PluginUsagesInspector.addExporterComponentToList(components, params.exportParams);
            }
        }
        return components;
    }

    /**
     * Returns early if the export params, format, format params or format type are missing.
     * Otherwise it parses the params into the class that FormatFactory gives for that format type.
     * When that class carries encrypted fields, they are encrypted and written back as JSON. Other
     * formats leave the stored params unchanged.
     */
    @Override public void prepareForSave(AuthCtx authCtx, SerializedRecipe sr, PasswordEncryptionService cryptoService) {
        if (sr.params instanceof ExportRecipeParams) {
            ExportParams exportParams = ((ExportRecipeParams)sr.params).exportParams;
            if (exportParams == null || exportParams.format == null || exportParams.format.params == null || exportParams.format.type == null) return;
            FormatParams fp = JSON.parse(exportParams.format.params.toString(), FormatFactory.getMeta(exportParams.format.type).paramsClass());
            if (fp instanceof ParamsWithEncryptedFields) {
                ((ParamsWithEncryptedFields) fp).encryptFields(authCtx, cryptoService);
                exportParams.format.params = JSON.toJsonObject(fp);
            }
        }
    }
}
