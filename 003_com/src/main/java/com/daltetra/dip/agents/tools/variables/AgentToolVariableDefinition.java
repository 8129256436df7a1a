/*
 * Describes one variable a tool can use and where its value comes from. sourceType picks which of
 * the other fields applies: the tool input description, the context path, the formula expression
 * or the named variable. copyOf returns a field-by-field copy, or null for null input.
 */
package com.daltetra.dip.agents.tools.variables;

public class AgentToolVariableDefinition {
    public String id;
    public SourceType sourceType;
    public String toolInputDescription;
    public String contextPath;
    public String expression;
    public String dssVariableName;

    public enum SourceType {
        TOOL_INPUT,
        QUERY_CONTEXT,
        FORMULA,
        DSS_VARIABLE
    }

    public static AgentToolVariableDefinition copyOf(AgentToolVariableDefinition variable) {
        if (variable == null) {
            return null;
        }
        AgentToolVariableDefinition def = new AgentToolVariableDefinition();
        def.id = variable.id;
        def.sourceType = variable.sourceType;
        def.toolInputDescription = variable.toolInputDescription;
        def.contextPath = variable.contextPath;
        def.expression = variable.expression;
        def.dssVariableName = variable.dssVariableName;
        return def;
    }
}
