/*
 * Calls checkComputedColumns directly with one unnamed SQL-mode column, an empty input schema and
 * a non-query-based engine. The check must record a fatal message for that column in the step
 * status.
 */
package com.daltetra.dip.recipes.visualsql;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService.SQLBasedEngineStatus;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The checks of a visual recipe's computed columns against its input schema and engine.
 */
public class VisualSQLRecipesBaseServiceTest {
    @Test
    public void aComputedColumnWithoutANameIsReportedOnItsLine() {
        SQLBasedEngineStatus engine = new SQLBasedEngineStatus();
        engine.type = "DSS";
        engine.queryBased = false;
        ComputedColumn unnamed = new ComputedColumn(ComputedColumn.Mode.SQL, null, "1", "string");
        RecipeStatus.StepStatus status = new RecipeStatus.StepStatus();

        new VisualSQLRecipesBaseService().checkComputedColumns(List.of(unnamed), new Schema(), engine, null, false, status);

        // Uses anyMatch because other messages may also be recorded; the full message list serves
        // as the failure text.
        assertTrue(status.messages.stream().anyMatch(m -> m.isFatal && Integer.valueOf(1).equals(m.line)
                && "Computed column has an empty name".equals(m.details)), status.messages.toString());
    }
}
