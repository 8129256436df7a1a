/*
 * Declares named variables that are added as strings, queried for presence, read as JSON elements
 * or converted to int, double, string or boolean. It also lists all variables, either as a string
 * map or as a typed JsonObject. Several methods expand a template string using these variables.
 */
package com.daltetra.dip.variables;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public interface VariablesContext {
    public void add(String variableName, String value);

    public boolean has(String variableName);

    public JsonElement lookup(String variableName);

    public int getAsInt(String variableName);

    public double getAsDouble(String variableName);

    public String getAsString(String variableName);

    public boolean getAsBoolean(String variableName);

    public Map<String, String> getAllVariables();

    public String expand(String template);

    public String expandAllowUnresolved(String template);

    public String expandAllowUnresolved(String template, boolean allowEmptyVar);
    
    public String expandEmptyIfUnresolved(String template);

    public JsonObject getAllVariablesTyped();
}
