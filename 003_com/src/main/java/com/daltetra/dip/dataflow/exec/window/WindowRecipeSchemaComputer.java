/*
 * Computes the output schema of a window recipe and updates its params after the input schema
 * changes. getSchemasForOutputRole_NT accepts only the role "main" and builds the schema from the
 * input dataset, the selected engine, its lower-casing rule and its SQL dialect. updateRecipe_NT
 * drops partitioning keys, ordering keys and aggregations whose columns are no longer among the
 * input or computed columns, then adds templated aggregations for input columns not yet
 * aggregated, recording a message for each change. Params must be set through setPayload or
 * setParams before either call; updateRecipe_NT edits them in place and returns them serialized
 * only when something changed.
 */
package com.daltetra.dip.dataflow.exec.window;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.recipes.WindowRecipeService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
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

public class WindowRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {
    
    @Autowired
    private WindowRecipeService service;

    @Autowired
    private VisualSQLRecipesBaseService visualRecipesService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Shared by both entry points and changed in place by updateRecipe_NT.
     */
    private WindowRecipePayloadParams params;

    public WindowRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public void setPayload(String payload) {
        this.params = service.loadParams(payload, recipe);
    }

    public void setParams(WindowRecipePayloadParams params) {
        this.params = params;

    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        // The role check, compliance check and schema computation all run inside one read
        // transaction, which closes on any exception.
        try(Transaction t = transactionService.beginRead()) {
            Preconditions.checkArgument(role.equals("main"), "Recipe only has output role 'main', got: " + role);
            recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
            return Lists.newArrayList(getSchema());
        }
    }

    private Schema getSchema() throws Exception {
        AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
        Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);

        // The engine is chosen first, because both the lower-casing rule and the dialect depend on
        // it.
        VisualSQLRecipesBaseService.SQLBasedEngineStatus selectedEngine = visualRecipesService.getEngine(authCtx, activity, params, params.engineType);
        boolean lowerCase = visualRecipesService.mustLowerCaseColumnsNames(params, selectedEngine);
        SQLDialect dialect = visualRecipesService.getDialect(authCtx, activity, selectedEngine);

        return service.getOutputSchemaAfterOverride(inputDataset, params, lowerCase, dialect);
    }

    @Override
    public boolean canUpdateRecipe() {
        return true;
    }

    /**
     * Both removal steps are on by default. newAggregates maps a column type to templates whose
     * column field is a regular expression matched against whole column names.
     */
    public static class WindowRecipeUpdateOptions {
        boolean removeMissingAggregates = true,
                removeMissingInWindow = true;

        public Map<Type, List<WindowRecipePayloadParams.WindowValue>> newAggregates = Maps.newHashMap();
    }

    @Override
    public RecipeSchemaService.RecipeSchemaAutoupdateResult updateRecipe_NT(JsonObject optionsObj) throws Exception {
        logger.info("update recipe options=" + JSON.log(optionsObj));
        // Missing options fall back to the defaults above.
        WindowRecipeUpdateOptions options = optionsObj == null ? new WindowRecipeUpdateOptions() : JSON.parse(optionsObj, WindowRecipeUpdateOptions.class);

        RecipeSchemaService.RecipeSchemaAutoupdateResult ret = new RecipeSchemaService.RecipeSchemaAutoupdateResult();

        Schema inputSchema;
        // The transaction covers only reading the input schema; all later edits happen outside it.
        try (Transaction t = transactionService.beginRead()) {
            AnyLoc inputLoc = recipe.getSingleInput("main").getLoc(recipe.projectKey);
            Dataset inputDataset = datasetAccessService.getMandatory(inputLoc);
            inputSchema = inputDataset.getSchema();
        }

        // Known columns are input columns plus computed columns; a computed column with an input
        // column's name replaces that entry, with its type resolved through Type.forName.
        Map<String, SchemaColumn> columns = Maps.newHashMap();
        for (SchemaColumn c: inputSchema.columns) {
            columns.put(c.getName(), c);
        }
        for (ComputedColumn cc: params.computedColumns) {
            columns.put(cc.name, new SchemaColumn(cc.name, Type.forName(cc.type)));
        }

        if (options.removeMissingInWindow) {
            // The window index is used only in log messages.
            int windowNo = 0;
            for (WindowRecipePayloadParams.WindowDesc window: params.windows) {
                if (window.enablePartitioning) {
                    List<String> keysToRemove = Lists.newArrayList();
                    // partitioningColumns must be non-null whenever enablePartitioning is true.
                    for (String column: window.partitioningColumns) {
                        if (!columns.containsKey(column)) {
                            keysToRemove.add(column);
                        }
                    }
                    logger.info("found " + keysToRemove.size() + " partitioning keys to remove in window " + windowNo);
                    if (!keysToRemove.isEmpty()) {
                        window.partitioningColumns.removeAll(keysToRemove);
                        ret.recipeChanges.add(String.format("Removed %s from partitioning keys", JSON.json(keysToRemove)));
                    }
                }

                // Windows with ordering disabled keep their orders untouched, even when those
                // orders name missing columns.
                if (window.enableOrdering) {
                    List<WindowRecipePayloadParams.Order> keysToRemove = Lists.newArrayList();
                    for (WindowRecipePayloadParams.Order order: window.orders) {
                        if (!columns.containsKey(order.column)) {
                            keysToRemove.add(order);
                        }
                    }
                    logger.info("found " + keysToRemove.size() + " ordering keys to remove in window " + windowNo);
                    if (!keysToRemove.isEmpty()) {
                        // Order does not override equals, so removeAll matches by identity; this
                        // works because keysToRemove holds the very objects taken from
                        // window.orders.
                        window.orders.removeAll(keysToRemove);
                        List<String> keyColumnsToRemove = Lists.newArrayList();
                        for (WindowRecipePayloadParams.Order o: keysToRemove) {
                            keyColumnsToRemove.add(o.column);
                        }
                        ret.recipeChanges.add(String.format("Removed %s from ordering keys", JSON.json(keyColumnsToRemove)));
                    }
                }

                windowNo++;
            }
        }

        if (options.removeMissingAggregates) {
            List<WindowRecipePayloadParams.WindowValue> valuesToRemove = Lists.newArrayList();
            for (WindowRecipePayloadParams.WindowValue val: params.values) {
                // Custom aggregations have a null column and are never removed.
                if (val.column != null && !columns.containsKey(val.column)) {
                    valuesToRemove.add(val);
                }
            }
            logger.info("found " + valuesToRemove.size() + " values to remove");
            params.values.removeAll(valuesToRemove);
            for (WindowRecipePayloadParams.WindowValue val: valuesToRemove) {
                // One message per removed value, e.g. "Removed 3 aggregates on price" for a value
                // with three enabled flags.
                ret.recipeChanges.add(String.format("Removed %d aggregates on %s", val.aggrCount(), val.column));
            }
        }

        if (!options.newAggregates.isEmpty()) {
            // Built after the removal step, so it reflects only the surviving values.
            Set<String> aggregated = Sets.newHashSet();
            for (WindowRecipePayloadParams.WindowValue value: params.values) {
                if (value.column != null) {
                    aggregated.add(value.column);
                }
            }

            List<SchemaColumn> newColumns = Lists.newArrayList();
            // Only input schema columns are candidates; computed columns never get templated
            // aggregations.
            for (SchemaColumn column: inputSchema.getColumns()) {
                if (!aggregated.contains(column.getName())) {
                    newColumns.add(column);
                }
            }

            for (SchemaColumn column: newColumns) {
                // Templates are looked up by exact column type, and columns of other types are
                // skipped.
                if (!options.newAggregates.containsKey(column.getType())) continue;
                List<WindowRecipePayloadParams.WindowValue> templates = options.newAggregates.get(column.getType());
                for (WindowRecipePayloadParams.WindowValue template: templates) {
                    // Pattern.matches needs the whole name to match, so ".*_id" matches "user_id"
                    // but not "user_id2"; only the first matching template is applied because of
                    // the break.
                    if (Pattern.matches(template.column, column.getName())) {
                        // The copy from JSON.deepCopy is given the real column name in place of
                        // the pattern before it is added.
                        WindowRecipePayloadParams.WindowValue val = JSON.deepCopy(template);
                        val.column = column.getName();
                        params.values.add(val);
                        ret.recipeChanges.add(String.format("Added %d aggregates on %s", val.aggrCount(), val.column));
                        break;
                    }
                }
            }
        }

        // updatedRecipe and updatedPayload stay unset when no change was recorded, so callers can
        // tell that nothing was modified.
        if (!ret.recipeChanges.isEmpty()) {
            ret.updatedRecipe = this.recipe;
            ret.updatedPayload = JSON.pretty(this.params);
        }

        return ret;
    }

    private static Logger logger = Logger.getLogger("dip.window");

}
