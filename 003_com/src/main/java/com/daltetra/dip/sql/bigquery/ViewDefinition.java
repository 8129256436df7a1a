/*
 * View definition as the query text, its user-defined function resources and whether it uses
 * legacy SQL, printed as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class ViewDefinition {
    public String query;
    public List<FunctionResource> userDefinedFunctionResources;
    public boolean useLegacySql;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
