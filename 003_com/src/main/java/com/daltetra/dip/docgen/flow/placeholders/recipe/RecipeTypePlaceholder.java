/*
 * Produces the display name of a recipe's type. A fixed map from known type strings to labels is
 * checked first. Otherwise the label of the recipe description registered in RecipeRegistry is
 * used, and if there is no label, the raw type is lowercased with runs of underscores and spaces
 * collapsed into one space. A type that is neither in the map nor registered raises
 * PlaceholderExpectedException.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeRegistry;

import java.util.HashMap;

public class RecipeTypePlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedRecipe> {
    @Override
    public Class<SerializedRecipe> getInputType() {
        return SerializedRecipe.class;
    }

    @Override
    public PlaceholderOutput.Text resolve (FlowDocumentContext flowDocumentContext, SerializedRecipe recipe) throws PlaceholderExpectedException{
        var type = recipe.type;
        // The static map takes precedence over the registry, so a type present in both always
        // renders the map's label. For example, "shaker" gives "Prepare".
        if (recipeTypeUINames.containsKey(type)) {
            return new PlaceholderOutput.Text(recipeTypeUINames.get(type));
        } else if (RecipeRegistry.hasMeta(recipe)) {
            RecipeDesc desc = RecipeRegistry.getMeta(recipe).getRecipeDesc();
            // A missing recipe description and a description without a label both lead to the
            // fallback below.
            String uiType = desc == null ? null : desc.meta.label;
            if (uiType == null) {
                // For example, "MY__CUSTOM_type" becomes "my custom type".
                uiType = type.toLowerCase().replaceAll("[_ ]+", " ");
            }
            return new PlaceholderOutput.Text(uiType);
        } else {
            // This is reached only when the type is in neither the map nor the registry. The
            // message uses the recipe's display name rather than recipe.name.
            throw new PlaceholderExpectedException("Unable to retrieve type for the recipe " + recipe.getDisplayName() + ". It might be associated with a plugin or an application that is not installed on this instance.");
        }
    }

    /**
     * Filled once during class initialization. Keys are recipe type strings as stored in
     * SerializedRecipe.type, and values are the labels shown in generated documents.
     */
    public static HashMap<String, String> recipeTypeUINames = initRecipeTypeMap();

    /**
     * HashMap lookups are case-sensitive, so only exact type strings match and every other
     * spelling goes to the registry path.
     */
    private static HashMap<String, String> initRecipeTypeMap() {
        HashMap<String, String> recipeTypeUINames = new HashMap<>();
        recipeTypeUINames.put("shaker", "Prepare");
        recipeTypeUINames.put("sync", "Sync");
        recipeTypeUINames.put("sampling", "Filter / Sample");
        recipeTypeUINames.put("grouping", "Group");
        recipeTypeUINames.put("upsert", "Upsert");
        recipeTypeUINames.put("distinct", "Distinct");
        recipeTypeUINames.put("window", "Window");
        recipeTypeUINames.put("join", "Join");
        recipeTypeUINames.put("fuzzyjoin", "Fuzzy join");
        recipeTypeUINames.put("geojoin", "Geo join");
        recipeTypeUINames.put("generate_features", "Generate features");
        recipeTypeUINames.put("split", "Split");
        recipeTypeUINames.put("topn", "Top N");
        recipeTypeUINames.put("sort", "Sort");
        recipeTypeUINames.put("pivot", "Pivot");
        recipeTypeUINames.put("vstack", "Stack");
        recipeTypeUINames.put("merge_folder", "Merge folders");
        recipeTypeUINames.put("update", "Push to Editable");
        recipeTypeUINames.put("extract_failed_rows", "Extract failed rows");
        recipeTypeUINames.put("export", "Export");
        recipeTypeUINames.put("download", "Download");
        recipeTypeUINames.put("python", "Python");
        recipeTypeUINames.put("r", "R");
        recipeTypeUINames.put("julia", "Julia");
        recipeTypeUINames.put("sql_query", "SQL");
        recipeTypeUINames.put("shell", "Shell");
        recipeTypeUINames.put("hive", "Hive");
        recipeTypeUINames.put("impala", "Impala");
        recipeTypeUINames.put("pig", "Pig");

        recipeTypeUINames.put("spark_sql_query", "Spark SQL");
        recipeTypeUINames.put("spark_scala", "Spark Scala");
        recipeTypeUINames.put("pyspark", "PySpark");
        recipeTypeUINames.put("sparkr", "Spark R");

        recipeTypeUINames.put("cpython", "Streaming Python");
        recipeTypeUINames.put("ksql", "Ksql");

        recipeTypeUINames.put("csync", "Streaming Sync");
        recipeTypeUINames.put("streaming_spark_scala", "Streaming Spark");

        recipeTypeUINames.put("clustering_cluster", "Cluster");
        recipeTypeUINames.put("evaluation", "Evaluate");

        recipeTypeUINames.put("prediction_training", "Prediction Training");
        recipeTypeUINames.put("clustering_training", "Clustering Training");
        recipeTypeUINames.put("prediction_scoring", "Prediction Scoring");
        recipeTypeUINames.put("clustering_scoring", "Clustering Scoring");
        recipeTypeUINames.put("standalone_evaluation", "Evaluate (standalone)");

        return recipeTypeUINames;
    }
}
