/*
 * Renders the first argument as JSON text. Null becomes the literal null, numbers and booleans get
 * their JSON form, and JSON objects and arrays are serialized as they are. Maps, collections and
 * Java arrays are first wrapped in org.json containers, and anything else is quoted as a JSON
 * string. With no arguments the result is Java null, not the text "null".
 */
package com.google.refine.expr.functions;

import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Jsonize implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        if (args.length >= 1) {
            try {
                Object o1 = args[0];

                if (o1 == null) {
                    return "null";
                } else if (o1 instanceof Number) {
                    return JSONObject.numberToString((Number) o1);
                } else if (o1 instanceof Boolean) {
                    return o1.toString();
                } else if (o1 instanceof JSONObject) {
                    return o1.toString();
                } else if (o1 instanceof JSONArray) {
                    return o1.toString();
                } else if (o1 instanceof Map) {
                    return new JSONObject((Map) o1).toString();
                } else if (o1 instanceof Collection) {
                    return new JSONArray((Collection) o1).toString();
                } else if (o1.getClass().isArray()) {
                    return new JSONArray(o1).toString();
                } else {
                    // Fallback for strings and all other objects: their toString is escaped and
                    // wrapped in double quotes, so abc becomes "abc".
                    return JSONObject.quote(o1.toString());
                }
            } catch (JSONException e) {
                // Conversion errors are rethrown unchecked rather than turned into an EvalError,
                // so they reach the caller of call.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Jsonize.DOCUMENTATION", "Quotes a value as a JSON literal value.")
                .withParams("value").withReturns("JSON literal value").withCategory("GREL.FUNCTIONS.CATEGORY.OBJECT",
                        "Object functions");
    }

}
