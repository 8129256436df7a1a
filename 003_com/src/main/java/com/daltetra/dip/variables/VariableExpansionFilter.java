/*
 * Contract for a filter configured from a parameter string that transforms JSON.
 */
package com.daltetra.dip.variables;

import com.google.gson.JsonElement;

public interface VariableExpansionFilter {
    public void setParams(String paramsStr);
    public JsonElement process(JsonElement input);
}
