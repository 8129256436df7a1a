/*
 * Resolves variable definitions in list order, reading each value from tool input parameters, a
 * JSONPath into the context object, a formula, or a named variable in the VariablesContext. A
 * single in-memory row grows as it goes. The context JSON sits in a "context" column, and each
 * resolved variable is added as a new string column. Later formulas can therefore read the context
 * and earlier variables by id. Definitions that resolve to null are left out of the result.
 */
package com.daltetra.dip.agents.tools.variables;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.shaker.processors.typespecific.JSONPathExtractor;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.ParseContext;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonSmartMappingProvider;

import java.util.List;

public class AgentToolVariableResolver {

    public AgentToolVariableResolutionResult resolve(List<AgentToolVariableDefinition> variableDefinitions,
                                                     JsonObject parameters,
                                                     JsonObject context,
                                                     VariablesContext variablesContext) {
        AgentToolVariableResolutionResult result = new AgentToolVariableResolutionResult();

        // A null or empty list returns an empty result before any schema or row is built.
        if (variableDefinitions == null || variableDefinitions.isEmpty()) {
            return result;
        }

        Schema schema = new Schema();
        MemTable table = new MemTable();
        MemRow row = new MemRow(table);
        if (context != null) {
            schema.addColumn(new SchemaColumn("context", Type.STRING));
            // The context is stored as its serialized JSON text. With a null context, no "context"
            // column exists for formulas.
            row.put(table.column("context"), context.toString());
        }

        for (AgentToolVariableDefinition variable : variableDefinitions) {
            if (variable == null) {
                continue;
            }

            String resolvedValue = null;

            // A TOOL_INPUT definition with null parameters matches none of the branches below, so
            // it resolves to nothing.
            if (variable.sourceType == AgentToolVariableDefinition.SourceType.TOOL_INPUT
                && parameters != null) {
                JsonElement value = parameters.get(variable.id);
                if (value != null) {
                    resolvedValue = value.getAsString();
                }
            } else if (variable.sourceType == AgentToolVariableDefinition.SourceType.QUERY_CONTEXT) {
                if (context != null) {
                    // The path is compiled and the context re-parsed from its text for each
                    // definition. Under this default Jayway configuration, a definite path that
                    // does not match makes read throw PathNotFoundException, which ends the whole
                    // resolve call.
                    JsonPath compiled = JsonPath.compile(variable.contextPath);

                    Configuration conf = Configuration.builder().mappingProvider(new JsonSmartMappingProvider()).jsonProvider(new JsonSmartJsonProvider()).build();
                    ParseContext parseContext = JsonPath.using(conf);

                    Object out = parseContext.parse(context.toString()).read(compiled);
                    if (out != null) {
                        resolvedValue = JSONPathExtractor.printJSONValue(out);
                    }
                }
            } else if (variable.sourceType == AgentToolVariableDefinition.SourceType.FORMULA) {
                // The formula text is first passed through variablesContext, then parsed against
                // the schema built so far and evaluated on the shared row. A formula therefore
                // sees only the context and variables listed before it. variablesContext must be
                // non-null here and in the DSS_VARIABLE branch.
                Expression expression = new Expression(variablesContext.expandAllowUnresolved(variable.expression), schema);
                expression.setColumnFactory(table);
                expression.setVariablesContext(variablesContext);
                Object evaluate = expression.evaluate(row);
                if (evaluate != null) {
                    resolvedValue = evaluate.toString();
                }
            } else if (variable.sourceType == AgentToolVariableDefinition.SourceType.DSS_VARIABLE) {
                if (!Strings.isNullOrEmpty(variable.dssVariableName)) {
                    // The name is wrapped in reference syntax, so "projectKey" is looked up as
                    // "${projectKey}". A null or empty name resolves to nothing.
                    resolvedValue = variablesContext.getAsString("${" + variable.dssVariableName + "}");
                }
            }

            if (resolvedValue != null) {
                // A later definition with the same id replaces the earlier value in the result
                // map.
                result.resolvedVariables.put(variable.id, resolvedValue);
                // The column is added only after the value is known, so only definitions later in
                // the list can use it.
                schema.addColumn(new SchemaColumn(variable.id, Type.STRING));
                row.put(table.column(variable.id), resolvedValue);
            }
        }

        return result;
    }
}
