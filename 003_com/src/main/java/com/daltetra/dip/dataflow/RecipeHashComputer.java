/*
 * Computes hash strings for recipes and for pipelines of recipes, reading recipe definitions and
 * payloads through RecipesDAO. A recipe's input is its normalized JSON, whose cleared fields and
 * key order depend on the HashFormat, joined by "-" to its payload or "no-payload". For the
 * extract-failed-rows recipe type the data quality rules of each found input dataset are appended.
 * The result is hashed by the format with MD5_BASE64. A recipe with no stored definition gets the
 * fixed AUTO_MIRROR_HASH, and a pipeline hash concatenates full id and recipe hash pairs sorted by
 * full id.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.pipeline.AbstractPipelineRunnableSubgraph;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Computes the hashes of recipes and pipelines.
 */
public class RecipeHashComputer {
    /**
     * Returned in place of a real hash whenever getOrNull finds no recipe, so every missing recipe
     * yields this same value.
     */
    static final String AUTO_MIRROR_HASH = "auto-mirror-hash";
    private final RecipesDAO recipesDAO;
    private final DatasetsDAO datasetsDAO;

    public RecipeHashComputer(RecipesDAO recipesDAO, DatasetsDAO datasetsDAO) {
        this.recipesDAO = recipesDAO;
        this.datasetsDAO = datasetsDAO;
    }

    /**
     * Uses the SAFE format through the private three-argument overload.
     */
    public String getRecipeHash(FlowRecipe r) throws IOException {
        SerializedRecipe sr = recipesDAO.getOrNull(r.getProjectKey(), r.getName());
        if (sr == null) {
            return AUTO_MIRROR_HASH;
        }
        String payload = recipesDAO.getPayloadOrNull(r.getProjectKey(), r.getName());
        return getRecipeHash(sr, payload, r.getProjectKey());
    }

    public String getRecipeHash(FlowRecipe r, HashFormat format) throws IOException {
        SerializedRecipe sr = recipesDAO.getOrNull(r.getProjectKey(), r.getName());
        if (sr == null) {
            return AUTO_MIRROR_HASH;
        }
        return getRecipeHash(sr, recipesDAO.getPayloadOrNull(r.getProjectKey(), r.getName()), r.getProjectKey(), format);
    }

    public String getPipelineHash(AbstractPipelineRunnableSubgraph subgraph) throws IOException {
        return getPipelineHash(subgraph, HashFormat.SAFE);
    }
    /**
     * Every included activity, root included, must have a RecipeRunnableSubgraph as its subgraph,
     * or the cast throws ClassCastException.
     */
    public String getPipelineHash(AbstractPipelineRunnableSubgraph subgraph, HashFormat format) throws IOException {
        Map<String, String> computedHashes = new HashMap<>();
        for (JobActivity ja: subgraph.getAllIncludedActivitiesWithRoot()) {
            FlowRecipe fr = ((RecipeRunnableSubgraph) ja.getSubgraph()).getRecipe();
            SerializedRecipe recipe = recipesDAO.getOrNull(fr.getProjectKey(), fr.getName());
            String recipeHash;
            if (recipe == null) {
                recipeHash = AUTO_MIRROR_HASH;
            } else {
                String payload = recipesDAO.getPayloadOrNull(fr.getProjectKey(), fr.getName());
                recipeHash = getRecipeHash(recipe, payload, fr.getProjectKey(), format);
            }
            // Entries are keyed by full id, so an activity whose recipe id repeats overwrites the
            // earlier hash.
            computedHashes.put(fr.getFullId(), recipeHash);
        }

        List<String> recipeNames = Lists.newArrayList(computedHashes.keySet());
        // Sorting makes the result independent of activity order; for example "P.b" hashed "x" and
        // "P.a" hashed "y" give "P.a:yP.b:x", with no separator between pairs, and the string is
        // not hashed further.
        Collections.sort(recipeNames);
        StringBuilder finalHash = new StringBuilder();
        for (String rn: recipeNames) {
            finalHash.append(rn).append(":").append(computedHashes.get(rn));
        }
        return finalHash.toString();
    }

    private String getRecipeHash(SerializedRecipe recipe, String payload, String projectKey) throws IOException {
        return getRecipeHash(recipe, payload, projectKey, HashFormat.SAFE);
    }

    String getRecipeHash(SerializedRecipe recipe, String payload, String projectKey, HashFormat format) throws IOException {
        Preconditions.checkNotNull(recipe);
        // For example recipe JSON "{...}" with no payload gives "{...}-no-payload" before any data
        // quality rules are appended.
        String data = getRecipeJsonForHash(recipe, format) + "-" + (payload == null ? "no-payload" : payload);

        if (ExtractFailedRowsRecipeMeta.META.getType().equals(recipe.type)) {
            // include the DQ rules of the input datasets in the recipe hash
            StringBuilder dqRulesData = new StringBuilder();
            for (SerializedRecipe.RecipeInput input : recipe.getFlatInputs()) {
                AnyLoc loc = input.getLoc(projectKey);
                // Inputs whose dataset is not found are skipped; each found one appends "-" plus
                // its rules, as stable JSON in SAFE and as plain JSON in every other format.
                SerializedDataset sd = datasetsDAO.getOrNull(loc);
                if (sd != null) {
                    List<DataQualityRule> rules = sd.getDataQualityRuleSet().getRules();
                    String serializedRules = format == HashFormat.SAFE ? JSON.stableJsonForHash(rules) : JSON.json(rules);
                    dqRulesData.append("-").append(serializedRules);
                }
            }
            data += dqRulesData;
        }
        // The format decides how the assembled string is hashed with MD5_BASE64.
        return format.hash(data, HashFunction.MD5_BASE64);
    }

    public static String getRecipeJsonForHash(SerializedRecipe recipe, HashFormat format) {
        return switch(format) {
        // SAFE and SEMANTIC share the stable JSON form and differ only in which fields
        // normalization clears.
        case SAFE, SEMANTIC -> JSON.stableJsonForHash(normalizeRecipeForHashComputing(recipe, format));
        case DSS14_7 -> JSON.jsonForHash(normalizeRecipeForHashComputing(recipe, format), format.name());
        case DSS14_6 -> getRecipeJsonForHash_DSS14_6(recipe);
        };
    }

    private static String getRecipeJsonForHash_DSS14_6(SerializedRecipe recipe) {
        SerializedRecipe sr = normalizeRecipeForHashComputing(recipe, HashFormat.DSS14_6);
        // The recipe is serialized and parsed back into a JsonObject so its keys can be reordered.
        JsonObject current = (JsonObject)JSON.parse(JSON.jsonForHash(sr, HashFormat.DSS14_6.name()), JsonObject.class);

        // Rebuild the object with the keys in the legacy DSS14_6 order
        JsonObject legacy = new JsonObject();
        assert current != null;
        // Keys not in this list keep the order jsonForHash produced and come first, and the listed
        // ones follow in list order; for example type, versionTag, params becomes type, params,
        // versionTag.
        List<String> orderedFields = List.of("versionTag", "creationTag", "description", "shortDesc", "tags", "customFields", "checklists");
        // Add fields not part of this list first
        for (Map.Entry<String, JsonElement> entry : current.entrySet()) {
            if (!orderedFields.contains(entry.getKey())) {
                legacy.add(entry.getKey(), entry.getValue());
            }
        }
        // Then add the listed fields in their order
        for (String field : orderedFields) {
            if (current.has(field)) {
                legacy.add(field, current.get(field));
            }
        }

        // Leave dynamicRepeatErrorHandling out of the legacy hash when it is FAIL_WHEN_ERROR
        if (recipe.getType().equals("sql_query")) {
            var params = recipe.getParamsAs(SQLQueryRecipeMeta.SQLQueryRecipeParams.class);
            if (params.dynamicRepeatErrorHandling == SQLQueryRecipeMeta.DynamicRepeatErrorHandling.FAIL_WHEN_ERROR) {
                JsonObject jsonParams = legacy.getAsJsonObject("params");
                // Only the rebuilt JSON loses the key; the recipe passed in is not changed here.
                jsonParams.remove("dynamicRepeatErrorHandling");
            }
        }
        return JSON.json(legacy);
    }

    /**
     * Reset fields that shouldn't impact recipe hash computing
     */
    private static SerializedRecipe normalizeRecipeForHashComputing(SerializedRecipe recipe, HashFormat format) {
        // Fields are cleared on the result of JSON.deepCopy, and requireNonNull throws if that
        // result is null.
        SerializedRecipe sr = Objects.requireNonNull(JSON.deepCopy(recipe));
        // Description, tags and doc are cleared in every format, so editing them never changes a
        // hash.
        sr.description = null;
        sr.tags = null;
        sr.doc = null;
        // Only SAFE also clears project key, name and bookkeeping fields, so two recipes with
        // identical definitions in different projects or under different names produce the same
        // SAFE JSON.
        if (format == HashFormat.SAFE) {
            sr.creationTag = null;
            sr.versionTag = null;
            sr.cobuildTags = null;
            sr.shortDesc = null;
            sr.checklists = null;
            sr.manualLineageConfig = null;
            sr.projectKey = null;
            sr.name = null;
        }
        return sr;
    }
}
