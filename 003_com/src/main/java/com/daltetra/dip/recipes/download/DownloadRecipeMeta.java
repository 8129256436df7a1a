/*
 * Registers the download recipe type: DownloadRecipeParams is its params class, and it builds the
 * runner, creator and generator evaluator. The recipe has no JSON payload and no computable output
 * schema, so its settings live in the serialized recipe's params, which the connection methods
 * read and rewrite in place. Its description declares one required folder output and a
 * non-editable parameters-dataset input. Each source is exposed as an fsProvider pluginifiable.
 */
package com.daltetra.dip.recipes.download;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.GeneratorEvaluator;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class DownloadRecipeMeta extends RecipeMeta implements IPluginifiedHolderMeta {
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return DownloadRecipeParams.class;
    }

    @Override
    public String getType() {
        return "download";
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        return OutputSchemaComputability.NONE;
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new DownloadRecipeRunner(activity);
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        // Returning null matches the NONE schema computability declared above.
        return null;
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return RecipeMeta.defaultStatusComputer("DSS", "DSS", "STREAM", "Stream", "DSS");
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Without a language, the description is built for English.
        return getRecipeDesc("en");
    }

    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);

        RecipeDesc desc = new RecipeDesc(getType(), null);

        desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredFolder("main", ""));
        desc.copiable = false;

        String secondaryRoleLabel = ts.translateNoContext(lang, "RECIPE.SHAKER.DESC.VELOOP_DATASET", "Parameters dataset");
        // The veloop input accepts any number of datasets and is created with both editable flags
        // false.
        RecipeDesc.IORoleDef secondaryRole = new RecipeDesc.IORoleDef("veloop", secondaryRoleLabel).withEditable(false, false);
        secondaryRole.arity = RecipeDesc.IOArity.NARY;
        secondaryRole.description = ts.translateNoContext(lang, "RECIPE.SHAKER.DESC.VELOOP_DATASET.HELP", "This input is added for 'dynamic repeat' recipes.\nEdit the recipe parameters dataset to change it.");
        desc.inputRoles.add(secondaryRole);

        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags();
    }

    @Override
    public boolean hasJsonPayload() {
        // With no JSON payload, settings are read from serializedRecipe.params, as the connection
        // methods below do.
        return false;
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        // The creator is built with prefilled params allowed.
        return new DownloadRecipeCreator(authCtx, this, true);
    }

    /**
     * Shared instance; the class holds no fields, so one instance serves every caller.
     */
    public static final DownloadRecipeMeta META = new DownloadRecipeMeta();

    @Override
    public boolean isGenerator() {
        return true;
    }

    @Override
    public GeneratorEvaluator getGeneratorEvaluator(SerializedRecipe serializedRecipe) {
        return new DownloadRecipeGeneratorEvaluator(serializedRecipe);
    }

    @Override
    public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, String payload) {
        // Cast without a check, so params of another class raise ClassCastException.
        DownloadRecipeParams params = (DownloadRecipeParams) serializedRecipe.params;
        Set<String> res = new HashSet<>();
        for (DownloadRecipeSource source : params.sources) {
            String co = source.getConnection();
            // Null or empty connection names are left out, and the set keeps one entry when
            // several sources share a connection.
            if (co != null && !co.isEmpty()) {
                res.add(co);
            }
        }

        return res;
    }

    @Override
    public RecipePayloadParams remapConnections(SerializedRecipe serializedRecipe, @Nullable String payload, Map<String, String> replacements) {
        DownloadRecipeParams params = (DownloadRecipeParams) serializedRecipe.params;
        for (DownloadRecipeSource source : params.sources) {
            String co = source.getConnection();
            // Null or empty connection names are skipped here, as they are never reported
            // as used connections.
            if (co == null || co.isEmpty()) {
                continue;
            }
            // Every reported connection needs a replacement; when one is missing the method
            // throws, after earlier sources in the list have already been rewritten in place.
            String target = replacements.get(co);
            if (target == null) {
                throw ErrorContext.iaef("Did not find connection to remap in recipe %s: %s", serializedRecipe.name, co);
            }
            source.setConnection(target);
        }
        // Returns null because the new connections are written directly into the recipe's params,
        // there being no separate payload.
        return null;
    }

    @Override
    public List<Pluginifiable> getPluginifiables(Object object, String payload) {
        ArrayList<IPluginifiedHolderMeta.Pluginifiable> components = Lists.newArrayList();
        // Objects other than a SerializedRecipe yield an empty list.
        if (object instanceof SerializedRecipe) {
            DownloadRecipeParams params = ((SerializedRecipe) object).getParamsAs(DownloadRecipeParams.class);
            for (DownloadRecipeSource source : params.sources) {
                // One fsProvider entry per source, in list order, with the source's providerType
                // and params.
                components.add(new Pluginifiable("fsProvider", source.providerType, source.params));
            }
        }
        return components;
    }
}
