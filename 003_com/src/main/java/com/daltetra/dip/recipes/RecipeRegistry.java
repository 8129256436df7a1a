/*
 * Static, process-wide map from recipe type name to its RecipeMeta. Registering a meta also
 * registers its params class with RecipeDeserializer under the same type name. Lookups from a job
 * activity go through the type of the recipe model held by the activity's RecipeRunnableSubgraph.
 * Every method that reads or writes the map is synchronized on the class, and the other overloads
 * delegate to those.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RecipeRegistry {
    /**
     * A LinkedHashMap keeps registration order, and getAllMeta's copy preserves that order.
     */
    private static final Map<String, RecipeMeta> library = new LinkedHashMap<String, RecipeMeta>();

    public static RecipeRunner buildRunner(JobActivity activity) throws Exception {
        RecipeMeta rm = getMeta(activity);
        return rm.buildRunner(activity);
    }

    public static <T extends RecipeParams> T getParamsAs(JobActivity activity, Class<T> ofClazz) {
        // Unlike getMeta(JobActivity), this does not check the subgraph type first. A non-recipe
        // activity fails with ClassCastException, and so do params that are not an ofClazz.
        SerializedRecipe recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getModel();
        return ofClazz.cast(recipe.params);
    }

    public static RecipeMeta getMeta(JobActivity activity) {
        if (!(activity.getSubgraph() instanceof RecipeRunnableSubgraph))
            throw ErrorContext.iae("This activity is not a recipe-activity");
        return getMeta(((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getModel().type);
    }

    public static RecipeMeta getMeta(SerializedRecipe recipe) {
        return getMeta(recipe.type);
    }

    /**
     * A blank type fails the precondition with IllegalArgumentException. An unknown type is
     * classified by prefix: "Custom…" means plugin not installed, "App_…" means app recipe not
     * installed, and anything else throws an Error. For example, an unregistered "CustomFoo"
     * yields ERR_PLUGIN_NOT_INSTALLED.
     */
    public static synchronized RecipeMeta getMeta(String type) {
        Preconditions.checkArgument(StringUtils.isNotBlank(type), "Recipe type is not specified");
        if (library.containsKey(type)) {
            return library.get(type);
        } else if (type.startsWith("Custom")) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_INSTALLED, "Unknown recipe type: " + type);
        } else if (type.startsWith("App_")) {
            throw new CodedRuntimeException(AppsService.AppCodes.ERR_APP_BACKING_APPLICATION_RECIPE_NOT_INSTALLED, "Unknown recipe type: " + type);
        } else {
            throw new Error("Unknown recipe type " + type);
        }
    }

    public static synchronized Iterable<RecipeMeta> getAllMeta() {
        // Copies the values under the lock, so callers can iterate the result while other threads
        // register or deregister.
        return new ArrayList<RecipeMeta>(library.values());
    }

    public static boolean hasMeta(SerializedRecipe recipe) {
        return hasMeta(recipe.type);
    }

    public static synchronized boolean hasMeta(String type) {
        return library.containsKey(type);
    }

    public static void deregister(RecipeMeta meta) {
        deregister(meta.getType());
    }

    public static synchronized void deregister(String type) {
        library.remove(type);
    }

    public static synchronized void register(RecipeMeta meta) {
        // The deserializer mapping is set before the map entry. Registering the same type again
        // replaces the earlier meta.
        RecipeDeserializer.registerType(meta.getType(), meta.paramsClass());
        library.put(meta.getType(), meta);
    }

    public static void loadClass() {
        // Forces RecipeDeserializer's class initialization to run now.
        DKUtils.forceInit(RecipeDeserializer.class);
    }
}
