/*
 * Holds the PCA recipe settings: the input columns to analyze, the input columns to copy to the
 * projections output, and whether to add a computation timestamp. validate requires at least one
 * analyzed column. computeProjectionsSchema derives the projections dataset layout from an input
 * schema: forwarded columns first, then one DOUBLE column per analyzed column, then the optional
 * DATE timestamp. It also returns the names to read for each column, which for forwarded columns
 * always carry the "input_" prefix.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@UIModel
public class PCARecipePayloadParams extends RecipePayloadParams {
    public static final String FORWARDED_COLUMNS_PREFIX = "input_";
    /**
     * Names of input columns to run PCA on; matched against input schema column names.
     */
    public List<String> columns = new ArrayList<String>();

    /**
     * Names of input columns copied into the projections output; these do not need to appear in
     * columns.
     */
    public List<String> forwardedColumns = new ArrayList<String>();

    public boolean addComputationTimestamp = false;

    public PCARecipePayloadParams(List<String> columns) {
        // Stores the given list itself, replacing the default empty list.
        this.columns = columns;
    }

    public PCARecipePayloadParams() {}

    @Override
    public void validate() {
        // Only columns is checked; an empty forwardedColumns list is allowed.
        if (this.columns.isEmpty()) {
            throw ErrorContext.iae("The recipe settings must include at least one column from the input dataset");
        }
    }

    public ProjectionsSchemaDetails computeProjectionsSchema(Schema inputSchema) {
        final Set<String> computedColumnNames = new HashSet<>();
        final List<String> fetchableColumnNames = new LinkedList<>();
        final List<SchemaColumn> schemaColumns = new LinkedList<>();

        // One pc column is made for each input schema column that is selected, in schema order.
        // Selected names missing from the schema add nothing, and repeated names count once.
        // Example: columns [b, a] over schema [a, b, c] gives pc1 and pc2.
        int i = 0;
        for (SchemaColumn sc : inputSchema.columns) {
            if (columns.contains(sc.getName())) {
                final String pcName = EDASchemaColumns.principalComponent(i);
                fetchableColumnNames.add(pcName);
                computedColumnNames.add(pcName);
                final SchemaColumn column = new SchemaColumn(pcName, Type.DOUBLE);
                schemaColumns.add(column);
                i++;
            }
        }

        // The timestamp column goes after the pc columns and has no entry in fetchableColumnNames.
        if(addComputationTimestamp){
            computedColumnNames.add(EDASchemaColumns.COMPUTATION_TIMESTAMP);
            final SchemaColumn column = new SchemaColumn(EDASchemaColumns.COMPUTATION_TIMESTAMP, Type.DATE);
            schemaColumns.add(column);
        }

        // i restarts at 0, so forwarded columns are inserted at the front in schema order.
        // Example: forwarding c gives schema [c, pc1, pc2] and fetchable [input_c, pc1, pc2].
        i = 0;
        for (SchemaColumn sc : inputSchema.columns) {
            if (forwardedColumns.contains(sc.getName())) {
                final String forwardedColumnName = EDASchemaColumns.forwardedColumn(sc.getName(), FORWARDED_COLUMNS_PREFIX);
                fetchableColumnNames.add(i, forwardedColumnName);
                // The input name is kept unless it equals a computed name: forwarding an input
                // column called "pc1" while pc1 is computed names it "input_pc1".
                final String conflictFreeName = computedColumnNames.contains(sc.getName()) ? forwardedColumnName : sc.getName();
                final SchemaColumn column = SchemaColumn.copyWithNewName(conflictFreeName, sc);
                schemaColumns.add(i, column);
                i++;
            }
        }

        return new ProjectionsSchemaDetails(schemaColumns, fetchableColumnNames);
    }

    /**
     * The two lists line up index by index over forwarded and pc columns; a timestamp column, when
     * present, is the one extra schema column at the end.
     */
    public static class ProjectionsSchemaDetails {
        public final List<SchemaColumn> schemaColumns;
        public final List<String> fetchableColumnNames;

        public ProjectionsSchemaDetails(List<SchemaColumn> schemaColumns, List<String> fetchableColumnNames) {
            this.schemaColumns = schemaColumns;
            this.fetchableColumnNames = fetchableColumnNames;
        }
    }
}
