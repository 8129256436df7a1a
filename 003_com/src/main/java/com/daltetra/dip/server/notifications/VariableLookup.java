/*
 * Resolves template variables for string substitution by keeping each added variable twice: its
 * original object in rawMap, and its string form as a column of a single in-memory row. lookup and
 * lookupWithSyntaxError return a stored column directly, or else parse the name as a formula
 * expression evaluated against that row and the optional VariablesContext. typedGetResolved does
 * the same with raw types and throws on failure. The export methods merge the VariablesContext
 * first and the added variables second, so added values win on a name clash.
 */
package com.daltetra.dip.server.notifications;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.ExpressionError;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.lookup.StringLookup;

/**
 * Formula-based expression evaluator used as variable lookup.
 */
public class VariableLookup implements StringLookup  {

    /**
     * The table defines one column per variable name, and row holds the single row of values that
     * expressions are evaluated against.
     */
    private final MemTable table;
    private final MemRow row;
    private VariablesContext vc;
    private Map<String,Object> rawMap = new HashMap<String, Object>();
	public VariableLookup() {
	    table = new MemTable();
	    row = new MemRow(table);
	}

	/**
	 * Writes each column as name, tab and value on its own line, then appends the
	 * VariablesContext's typed variables as pretty JSON when a context is set.
	 */
	public String dump() {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0 ; i < table.columnsList.size(); i++) {
	        sb.append(table.columnsList.get(i).getName());
	        sb.append('\t');
	        sb.append(row.getFast(i));
	        sb.append('\n');
	    }
	    if (vc != null) {
            sb.append(JSON.pretty(vc.getAllVariablesTyped()));
	    }
	    return sb.toString();
	}

	public void setVariablesContext(VariablesContext vc) {
	    this.vc = vc;
	}

	/**
	 * A Map value is also flattened one level into "name_key" columns. addVariable("job", {id:
	 * "42", ok: true}) adds job_id "42", job_ok "true" and a "job" column holding the map as JSON,
	 * while rawMap keeps the map only under "job". Map keys must be strings because each one is
	 * cast to String, and nested maps stay as JSON in their sub-column.
	 */
	public void addVariable(String name, Object result) {
        rawMap.put(name, result);
        if (result instanceof Map) {
            for (Map.Entry<String, Object> sub : ((Map<String, Object>) result).entrySet()) {
                addVariable(table, row, name + "_" + (String) sub.getKey(), (Object) sub.getValue());
            }
	    }

	    addVariable(table, row, name, result);

	}

	public void addVariables(Map<String,String> variables) {
	    for (Map.Entry<String, String> variable : variables.entrySet()) {
	    	addVariable(variable.getKey(), (Object) variable.getValue());
	    }
	}

    /**
     * Stores the value as text: null and strings as they are; Integer, Boolean and Double through
     * String.valueOf (2.5 gives "2.5"); any other type, such as Long or a list, as JSON text.
     */
    private void addVariable(MemTable table, MemRow row, String name, Object result) {
        MemColumn column = table.column(name);
        if (result == null || result instanceof String) {
            row.put(column, (String) result);
        } else if (result instanceof Integer) {
            row.put(column, String.valueOf((Integer) result));
        } else if (result instanceof Boolean) {
            row.put(column, String.valueOf((Boolean) result));
        } else if (result instanceof Double) {
            row.put(column, String.valueOf((Double) result));
        } else {
            row.put(column, JSON.json(result));
        }
    }

    public Object typedGetResolved(String var) throws Exception {
      Object evaluated = null;
      // A name present in rawMap returns its raw object without any formula parsing, even when
      // that object is null.
      if (rawMap.containsKey(var)) {
        return rawMap.get(var);
      }
      try {
        Expression ge = new Expression(var);
        ge.setColumnFactory(table);
        ge.setVariablesContext(vc);
        evaluated = ge.evaluateWithRawTypes(row);
        if (evaluated instanceof ExpressionError) {
          logger.info("Failure during evaluation of'" + var + "' as formula: " + evaluated);
          // Turned into an exception so the caller sees the expression's message; the catch below
          // logs it again and rethrows it.
          throw new Exception(((ExpressionError) evaluated).message);
        }
      }
      catch (Exception ex) {
            logger.warn("Cannot evaluate expression '" + var + "' as formula",  ex);
            throw ex;
        }

      return evaluated;
   }

    @Override
    public String lookup(String var) {
        try {
            // Any exception, including a parse failure, is logged and turned into null, which
            // leaves the variable unresolved for the StringLookup caller.
            return lookupWithSyntaxError(var);
        } catch (Exception ex) {
            logger.info("Cannot evaluate expression '" + var + "' as formula", ex);
            return null;
        }
    }

    public String lookupWithSyntaxError(String var) {
        // An exact stored name wins over evaluation, so "job_id" returns the stored string even
        // though it is also a valid formula.
        if (table.columns.containsKey(var)) {
            return row.get(table.column(var));
        }
        Expression ge = new Expression(var);
        ge.setColumnFactory(table);
        ge.setVariablesContext(vc);

        // Unlike typedGetResolved, this uses plain evaluation and returns the result's toString().
        // An ExpressionError result yields null, while exceptions thrown during parsing or
        // evaluation propagate to the caller.
        Object evaluated = ge.evaluate(row);

        if (evaluated instanceof com.daltetra.dip.expressions.ExpressionError) {
            logger.info("Failure during evaluation of'" + var + "' as formula: " + evaluated);
            return null;
        }
        logger.info("Evaluated to " + evaluated);
        return evaluated != null ? evaluated.toString() : null;
    }

    public Object rawGet(String name) throws TemplateModelException {
        Object o = rawMap.get(name);
        // Falls back to the VariablesContext only when rawMap has no non-null value. Flattened
        // names such as "job_id" live only in the table, so here they resolve only through the
        // context.
        if (o == null && vc != null && vc.has(name)) {
            o = vc.lookup(name);
        }
        return o;
    }

    public Map<String, String> getAllVariablesForEnv() {
       Map<String, String> variables = Maps.newHashMap();
       if (vc != null) {
           variables.putAll(vc.getAllVariables());
       }
       // Every column, flattened sub-keys included, overwrites a context variable of the same
       // name.
       for (Column column : table.columns()) {
           variables.put(column.getName(), row.get(column));
       }
       return variables;
    }

    public JsonObject getAllVariablesTyped() {
        JsonObject variables = new JsonObject();
        if (vc != null) {
            for (Map.Entry<String, JsonElement> p : vc.getAllVariablesTyped().entrySet()) {
                variables.add(p.getKey(), p.getValue());
            }
        }

        // Only rawMap entries are added here, so flattened "name_key" columns are absent, and
        // JsonObject.add replaces any context entry with the same key.
        for (Map.Entry<String, Object> p : rawMap.entrySet()) {
            variables.add(p.getKey(), JSON.toJsonElement(p.getValue()));
        }
        return variables;
    }

    private static DKULogger logger = DKULogger.getLogger("dip.reporter.lookup");
}
