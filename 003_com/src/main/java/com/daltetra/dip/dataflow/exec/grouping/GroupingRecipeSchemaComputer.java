/*
 * Computes the output schema of a grouping recipe and rewrites its params when the input schema
 * changes; setPayload or setParams must come first. updateRecipe_NT reads the input schema inside
 * a read transaction, maps column names to columns including computed ones, drops keys and
 * aggregates on names no longer present, and adds aggregates from type-keyed templates for columns
 * not yet aggregated. It returns the updated recipe and payload only when it recorded a change.
 * getSchemasForOutputRole_NT resolves engine, lowercasing, identifier length limit and
 * native-array mode, then lets the service build the schema.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingKey;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingValue;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GroupingRecipeService;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class GroupingRecipeSchemaComputer extends RecipeSchemaComputer
        implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

    @Autowired
    private GroupingRecipeService service;

    @Autowired
    private VisualSQLRecipesBaseService visualRecipesService;

    @Autowired
    private TransactionService transactionService;
    
    private GroupingRecipePayloadParams params;

    public GroupingRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        this.params = service.loadParams(payload, recipe);
    }

    public void setParams(GroupingRecipePayloadParams params) {
        this.params = params;
    }

    @Override
    public boolean canUpdateRecipe() {
        return true;
    }
    
    /**
     * A null options object falls back to these defaults: both removals on and no new aggregates.
     */
    public static class GroupingRecipeUpdateOptions {
        public boolean removeMissingAggregates = true;

        public boolean removeMissingKeys = true;

        /**
         * Maps an input column type to templates whose column field is a regular expression that
         * has to match the whole column name.
         */
        public Map<Type, List<GroupingValue>> newAggregates = Maps.newHashMap();
    }

    @Override
    public RecipeSchemaService.RecipeSchemaAutoupdateResult updateRecipe_NT(
            JsonObject optionsObj) throws Exception {
        logger.info("update recipe options=" + JSON.log(optionsObj));
        // Without options, both removal steps run and no aggregates are added.
        GroupingRecipeUpdateOptions options = optionsObj == null ?
                new GroupingRecipeUpdateOptions() : JSON.parse(optionsObj, GroupingRecipeUpdateOptions.class);

        RecipeSchemaService.RecipeSchemaAutoupdateResult ret = new RecipeSchemaService.RecipeSchemaAutoupdateResult();

        Schema inputSchema;
        try (Transaction t = transactionService.beginRead()) {
            AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
            Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);
            inputSchema = inputDataset.getSchema();
        }

        Map<String, SchemaColumn> columns = Maps.newHashMap();
        for (SchemaColumn c : inputSchema.columns) {
            columns.put(c.getName(), c);
        }
        
        // Computed columns go in after input columns, so one with the same name replaces the input
        // entry.
        for (ComputedColumn cc : params.computedColumns) {
            columns.put(cc.name, new SchemaColumn(cc.name, Type.forName(cc.type)));
        }

        if (options.removeMissingKeys) {
            List<GroupingKey> keyToRemove = Lists.newArrayList();
            // Checks the stored keys, not the resolved ones, so selectAllColumns plays no part and
            // removal edits the params list in place.
            for (GroupingKey key : params.getRawGroupingKeys()) {
                if (!columns.containsKey(key.column)) {
                    keyToRemove.add(key);
                }
            }
            logger.info("found " + keyToRemove.size() + " keys to remove");
            params.getRawGroupingKeys().removeAll(keyToRemove);
            for (GroupingKey key : keyToRemove) {
                ret.recipeChanges.add(String.format(
                        "Removed group key %s", key.column));
            }
        }

        if (options.removeMissingAggregates) {
            List<GroupingValue> valuesToRemove = Lists.newArrayList();
            for (GroupingValue val : params.values) {
                if (val.column == null) {
                    // global aggregate
                    continue;
                }
                if (!columns.containsKey(val.column)) {
                    valuesToRemove.add(val);
                }
            }
            logger.info("found " + valuesToRemove.size() + " values to remove");
            // GroupingValue does not override equals, so removeAll drops exactly the collected
            // instances.
            params.values.removeAll(valuesToRemove);
            for (GroupingValue val : valuesToRemove) {
                ret.recipeChanges.add(String.format(
                        "Removed %d aggregates on %s", val.aggrCount(),
                        val.column));
            }
        }

        if (!options.newAggregates.isEmpty()) {
            // Built after the removals, so columns whose aggregates were just dropped are not in
            // this set.
            Set<String> aggregated = Sets.newHashSet();
            for (GroupingValue value : params.values) {
                if (value.column != null) {
                    aggregated.add(value.column);
                }
            }

            List<SchemaColumn> newColumns = Lists.newArrayList();
            // Only input schema columns are candidates; computed columns never receive template
            // aggregates.
            for (SchemaColumn column : inputSchema.getColumns()) {
                if (!aggregated.contains(column.getName())) {
                    newColumns.add(column);
                }
            }

            for (SchemaColumn column : newColumns) {
                if (!options.newAggregates.containsKey(column.getType())) {
                    continue;
                }

                // The type lookup is exact, so a column whose type has no entry gets nothing.
                List<GroupingValue> templates = options.newAggregates.get(column.getType());
                for (GroupingValue template : templates) {
                    // The template "amount_.*" matches "amount_eur" but not "total_amount_eur",
                    // since Pattern.matches needs the whole name to match.
                    if (Pattern.matches(template.column, column.getName())) {
                        // The deep copy keeps one template from being shared by several columns.
                        GroupingValue val = JSON.deepCopy(template);
                        val.column = column.getName();

                        params.values.add(val);

                        ret.recipeChanges.add(String.format(
                                "Added %d aggregates on %s", val.aggrCount(),
                                val.column));
                        // The first matching template wins, so template order in the list decides
                        // which one applies.
                        break;
                    }
                }
            }
        }

        // With no recorded change, both updated fields stay unset and callers keep the old recipe.
        if (!ret.recipeChanges.isEmpty()) {
            ret.updatedRecipe = recipe;
            ret.updatedPayload = JSON.pretty(params);
        }

        return ret;
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // Any role other than "main" fails with IllegalArgumentException.
        Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
        try (Transaction t = transactionService.beginRead()) {
            // The compliance check and the schema lookups run inside the same read transaction.
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);

            return Lists.newArrayList(getSchema());
        }
    }

    private Schema getSchema() throws Exception {
        AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
        Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);

        AnyLoc outputLoc = recipe.getSingleOutput("main").getLoc(recipe.projectKey);
        Dataset outputDataset = datasetAccessService.getMandatory(outputLoc);

        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        var dialect = visualRecipesService.getDialect(authCtx, activity, selectedEngine);
        String selectedEngineType = selectedEngine == null ? null : selectedEngine.type;
        // The identifier length limit is null when no dialect is found; native arrays for multiple
        // modes depend on the engine type and the output dataset.
        return service.getOutputSchemaAfterOverride(inputDataset, params, lowerCase, dialect == null ? null : dialect.getIdentifiersMaxLength(), GroupingRecipeService.shouldUseNativeArrayForMultipleMode(selectedEngineType, outputDataset));
    }

    private static Logger logger = Logger.getLogger("dip.grouping.schema");
}
