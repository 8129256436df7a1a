/*
 * Holds the status of a visual SQL recipe: generated SQL, execution plan, output schemas and
 * engine parameters, alongside the engine data inherited from RecipeStatus. Its two accessors
 * narrow the inherited engine fields to SQLBasedEngineStatus entries, so callers get typed values
 * without casting.
 */
package com.daltetra.dip.recipes.visualsql;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class VisualSQLRecipeStatus extends RecipeStatus {
    public String sql;
    public boolean usesSnowflakeUDF;
    public ExecutionPlanService.ExecutionPlan executionPlan;

    public Schema outputSchemaBeforeOverride;

    public Schema outputSchema;
    
    public VisualSQLRecipeEngineParams engineParams;
    
    /**
     * Request options; both flags are false unless set.
     */
    public static class VisualSQLRecipeStatusRequest {
        public boolean reallyNeedsExecutionPlan;
        public boolean exactPlan;
    }

    /**
     * Returns null both when no engine is selected and when the selected one is not SQL-based, so
     * a null result does not mean nothing is selected.
     */
    public VisualSQLRecipesBaseService.SQLBasedEngineStatus getSelectedSQLBasedEngine() {
        if  (this.selectedEngine != null && this.selectedEngine instanceof VisualSQLRecipesBaseService.SQLBasedEngineStatus) {
            return (VisualSQLRecipesBaseService.SQLBasedEngineStatus)this.selectedEngine;
        }
        return null;
    }
    
    /**
     * Builds a new list on each call, in inherited order, skipping entries that are not SQL-based;
     * gives an empty list when engines is null.
     */
    public List<VisualSQLRecipesBaseService.SQLBasedEngineStatus> getEngines() {
        List<VisualSQLRecipesBaseService.SQLBasedEngineStatus> result = new ArrayList<>();
        if (this.engines != null) {
            for (RecipeEngineStatus engine : this.engines) {
                if (engine instanceof VisualSQLRecipesBaseService.SQLBasedEngineStatus) {
                    result.add((VisualSQLRecipesBaseService.SQLBasedEngineStatus)engine);
                }
            }
        }
        return result;
    }
}
