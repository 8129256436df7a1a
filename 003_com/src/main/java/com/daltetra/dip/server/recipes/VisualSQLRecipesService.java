/*
 * Converts a visual SQL recipe into another recipe kind and saves it through RecipeSaveService,
 * mutating the passed SerializedRecipe in place first. convert maps a target string through two
 * static tables, one giving the engine checked against the recipe status and one giving the new
 * recipe type, then rebuilds params for that type, drops rejects outputs and saves the generated
 * query as payload. convertSamplingRecipeToSplitRecipe turns a filter payload into the single
 * filter split of a split recipe, adds an output, and saves the split params as JSON.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeEngineParams;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VisualSQLRecipesService {
    @Autowired private VisualSQLRecipesBaseService baseService;
    @Autowired private RecipeSaveService recipeSaveService;

    /**
     * Engine name passed to canUseEngine for each target; "sql" and "sql_script" share the "SQL"
     * engine.
     */
    private static Map<String, String> conversionTargetsToEngines = new HashMap<>();

    static {
        conversionTargetsToEngines.put("hive", "HIVE");
        conversionTargetsToEngines.put("impala", "IMPALA");
        conversionTargetsToEngines.put("spark", "SPARK");
        conversionTargetsToEngines.put("sql", "SQL");
        conversionTargetsToEngines.put("sql_script", "SQL");
    }

    /**
     * New recipe type for each target, keyed by the same five strings as the engine table.
     */
    private static Map<String, String> conversionTargetsToRecipeTypes = new HashMap<>();

    static {
        conversionTargetsToRecipeTypes.put("hive", "hive");
        conversionTargetsToRecipeTypes.put("impala", "impala");
        conversionTargetsToRecipeTypes.put("spark", "spark_sql_query");
        conversionTargetsToRecipeTypes.put("sql", "sql_query");
        conversionTargetsToRecipeTypes.put("sql_script", "sql_script");
    }

    public void convert(AuthCtx authCtx, SerializedRecipe sr, RecipeStatus status, String sql, String target, VisualSQLRecipeEngineParams engineParams) throws Exception {
        // Blank target or query fails here with IllegalArgumentException, before any engine check
        // or change to sr.
        Preconditions.checkArgument(StringUtils.isNotBlank(target), "Cannot convert recipe: empty target format.");
        Preconditions.checkArgument(StringUtils.isNotBlank(sql), "Could not generate query");

        if (!baseService.canUseEngine(conversionTargetsToEngines.get(target), status)) {
            throw ErrorContext.iae("Cannot convert to recipe type '" + target + "'");
        }

        // Only the five table keys give a type; any other target gives null here.
        sr.type = conversionTargetsToRecipeTypes.get(target);

        if (sr.type.equals("spark_sql_query")) {
            SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams newRecipeParams = new SparkSQLQueryRecipeMeta.SparkSQLQueryRecipeParams();
            // For Spark only sparkConfig and readParams are copied onto a fresh params object;
            // every other field keeps its default.
            if (engineParams != null && engineParams.sparkSQL != null) {
                if (engineParams.sparkSQL.sparkConfig != null) {
                    newRecipeParams.sparkConfig = engineParams.sparkSQL.sparkConfig;
                }
                if (engineParams.sparkSQL.readParams != null) {
                    newRecipeParams.readParams = engineParams.sparkSQL.readParams;
                }
            }
            sr.params = newRecipeParams;
        } else if (sr.type.equals("hive")) {
            if (engineParams != null && engineParams.hive != null) {
                // The hive engine params object itself becomes the recipe params rather than a
                // copy of its fields.
                sr.params = engineParams.hive;
            } else {
                sr.params = new HiveRecipeMeta.HiveRecipeParams();
            }
        } else {
            // Remaining types (impala, sql_query, sql_script) get a default instance of the params
            // class registered for that type, created reflectively.
            sr.params = (RecipeParams) RecipeRegistry.getMeta(sr.type).paramsClass().newInstance();
        }

        // No more rejects / errors output in the final queries
        sr.clearOutputsForRole("rejects");

        // The generated SQL is stored as the new recipe payload under the recipe's own project
        // key.
        recipeSaveService.save(authCtx, sr.projectKey, sr, sql);
    }

    /**
     * Turns a sampling/filter recipe into a split recipe, the filter becoming the split condition
     * and the given dataset being added as an extra output.
     * @param authCtx
     * @param sr
     * @param payload the filter recipe payload
     * @param secondOutputDataset
     * @throws DKUSecurityException
     * @throws CodedException
     * @throws IOException
     */
    public void convertSamplingRecipeToSplitRecipe(AuthCtx authCtx, SerializedRecipe sr, String payload, String secondOutputDataset) throws IOException, DKUSecurityException, CodedException {
        FilterDesc filterRecipeParams = JSON.parse(payload, FilterDesc.class);
        SplitRecipePayloadParams splitRecipePayloadParams = new SplitRecipePayloadParams();
        splitRecipePayloadParams.mode = SplitRecipePayloadParams.Mode.FILTERS;

        SplitRecipePayloadParams.FilterSplitDesc filterSplitDesc = SplitRecipePayloadParams.FilterSplitDesc.defaultSplit();

        // In SQL mode the expression is wrapped in a boolean computed column, e.g. recipe "r1"
        // yields column "SQL_Expression_r1", and the split filter gets one condition testing that
        // column with operator "true".
        if ("SQL".equals(filterRecipeParams.uiData.mode)) {
            ComputedColumn computedSQLColumn = new ComputedColumn();
            computedSQLColumn.name = "SQL_Expression_" + sr.name;
            computedSQLColumn.expr = FilterDescUtils.getFilterRepr(filterRecipeParams);
            computedSQLColumn.type = "boolean";
            computedSQLColumn.mode = ComputedColumn.Mode.SQL;
            splitRecipePayloadParams.computedColumns.add(computedSQLColumn);
            FilterDesc.FilterUiCondition filterSQLCondition = new FilterDesc.FilterUiCondition();
            filterSQLCondition.input = computedSQLColumn.name;
            filterSQLCondition.operator = "true";
            filterSplitDesc.filter.uiData.conditions.add(filterSQLCondition);
        } else {
            // In other modes the parsed filter replaces the default split's filter wholesale.
            filterSplitDesc.filter = filterRecipeParams;
        }

        // Clearing first leaves the split built above as the only filter split.
        splitRecipePayloadParams.filterSplits.clear();
        splitRecipePayloadParams.filterSplits.add(filterSplitDesc);

        sr.type = "split";
        // The extra dataset joins the existing outputs under the "main" role.
        sr.addOutput("main", secondOutputDataset, false);

        // The payload saved is the pretty-printed JSON of the split params, not the original
        // filter payload.
        recipeSaveService.save(authCtx, sr.projectKey, sr, JSON.pretty(splitRecipePayloadParams));
    }
}
