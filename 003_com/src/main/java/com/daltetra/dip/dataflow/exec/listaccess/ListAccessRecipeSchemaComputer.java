/*
 * Declares the fixed output schema of the list-access recipe: four string columns, path,
 * entra_groups, dss_groups and error_details, in that order. Each call to getSchema() builds a new
 * Schema, and getSchemasForOutputRole_NT wraps it in a one-element list whatever role is asked
 * for. The column names are package-visible constants.
 */
package com.daltetra.dip.dataflow.exec.listaccess;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.util.List;

public class ListAccessRecipeSchemaComputer extends RecipeSchemaComputer {

    static final String PATH_COLUMN = "path";
    static final String ENTRA_GROUPS_COLUMN = "entra_groups";
    static final String DSS_GROUPS_COLUMN = "dss_groups";
    static final String ERROR_DETAILS_COLUMN = "error_details";

    public ListAccessRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        super(authCtx, activity);
    }

    @Override
    public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
        return Lists.newArrayList(getSchema());
    }

    public Schema getSchema() {
        // Column order here is the order of the output columns; each is typed STRING.
        Schema outputSchema = new Schema();
        outputSchema.addColumn(new SchemaColumn(PATH_COLUMN, Type.STRING));
        outputSchema.addColumn(new SchemaColumn(ENTRA_GROUPS_COLUMN, Type.STRING));
        outputSchema.addColumn(new SchemaColumn(DSS_GROUPS_COLUMN, Type.STRING));
        outputSchema.addColumn(new SchemaColumn(ERROR_DETAILS_COLUMN, Type.STRING));
        return outputSchema;
    }

}
