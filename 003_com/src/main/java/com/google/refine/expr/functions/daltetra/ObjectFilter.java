/*
 * Implements objectFilter as a control, so its arguments arrive unevaluated. checkArguments
 * requires four of them, with the second and third being plain variable names. call evaluates the
 * object and copies its entries into an ordered map. For each entry it binds the two names,
 * evaluates the test, and keeps the entries whose test is true in a new JSONObject. The two
 * variables' earlier bindings are saved before the loop and put back afterwards, even when the
 * test throws.
 */
package com.google.refine.expr.functions.daltetra;

import com.google.gson.JsonObject;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Control;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;
import com.google.refine.grel.GrelControlFunctionRegistry;
import com.google.refine.grel.ast.VariableExpr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * objectFilter(o, k, v, test): the entries of the object o for which test, with k bound to the
 * key and v to the value, is true.
 */
public class ObjectFilter implements Control {

    @Override
    public String checkArguments(Evaluable[] args) {
        String name = GrelControlFunctionRegistry.getInstance().getControlName(this);
        if (args.length != 4) {
            return name + " expects 4 arguments";
        } else if (!(args[1] instanceof VariableExpr) || !(args[2] instanceof VariableExpr)) {
            return name + " expects its second and third arguments to be variable names";
        }
        return null;
    }

    @Override
    public Object call(Properties bindings, Evaluable[] args) {
        // An error from the object expression is passed through unchanged rather than wrapped.
        Object o = args[0].evaluate(bindings);
        if (ExpressionUtils.isError(o)) {
            return o;
        }
        // The LinkedHashMap keeps the source's key order, so the entries are tested in input order
        // and the result follows it. Map keys are turned to text with String.valueOf, so key 1
        // becomes '1'.
        Map<String, Object> entries = new LinkedHashMap<>();
        if (o instanceof Map) {
            ((Map<?, ?>) o).forEach((k, v) -> entries.put(String.valueOf(k), v));
        } else if (o instanceof JSONObject) {
            entries.putAll(((JSONObject) o).toMap());
        } else if (o instanceof JsonObject) {
            ((JsonObject) o).entrySet().forEach(e -> entries.put(e.getKey(), ExpressionUtils.getField(o, e.getKey())));
        } else if (o instanceof String && ((String) o).trim().startsWith("{")) {
            // Text is parsed only when it starts with '{' after trimming; for example '{"a":1}'
            // yields one entry a.
            entries.putAll(new JSONObject((String) o).toMap());
        } else {
            // Any other input, null included, gives an EvalError value.
            return new EvalError(GrelControlFunctionRegistry.getInstance().getControlName(this) + " expects an object");
        }
        String keyName = ((VariableExpr) args[1])._name;
        String valueName = ((VariableExpr) args[2])._name;
        // The bindings are saved before the loop overwrites them with each entry, so the finally
        // block can restore what the caller had. A null here means the name was unbound.
        Object savedKey = bindings.get(keyName);
        Object savedValue = bindings.get(valueName);
        JSONObject result = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                ExpressionUtils.bindLocal(bindings, keyName, e.getKey());
                ExpressionUtils.bindLocal(bindings, valueName, e.getValue());
                // An entry is kept only when ExpressionUtils.isTrue accepts the test result. For
                // {'a':1,'b':2} with the test v > 1, only b is kept.
                if (ExpressionUtils.isTrue(args[3].evaluate(bindings))) {
                    // JSONObject.put with a null value removes the key, so JSONObject.NULL is
                    // stored instead to keep entries whose value is null.
                    result.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
                }
            }
        } finally {
            // The restore sits in finally, so an exception from the test still leaves the bindings
            // as they were.
            restore(bindings, valueName, savedValue);
            restore(bindings, keyName, savedKey);
        }
        return result;
    }

    /**
     * An unbound name is removed rather than set to null, because Properties, being a Hashtable,
     * rejects null values.
     */
    private static void restore(Properties bindings, String name, Object saved) {
        if (saved == null) {
            bindings.remove(name);
        } else {
            bindings.put(name, saved);
        }
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("Evaluates expression <code>o</code> to an object. Then for each of its entries, binds its key to variable name <code>k</code> and its value to variable name <code>v</code>, evaluates expression <code>test</code> which should return a boolean, and keeps the entry when it is true.")
                .withParams("expression o, variable k, variable v, expression test")
                .withReturns("object")
                .withCategory("Object functions")
                .withExample(Example.with("{\"a\":1,\"b\":2}", "k", "v", "v > 1").returns("{\"b\":2}"));
    }
}
