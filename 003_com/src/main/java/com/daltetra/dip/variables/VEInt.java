/*
 * Holds an int given either directly or as an expression that a VariablesContext resolves later. A
 * static block registers a JSON adapter that reads a bare number as a literal and an object
 * {"expr": ...} as an expression, and writes each back in the same form. For an expression,
 * resolveValue must run before getValue; the resolved flag is transient, so a deserialized
 * expression always starts unresolved.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

/** Variable-expandable integer */
public class VEInt implements VariableExpandable {
    private static final DKULogger logger = DKULogger.getLogger("dku.variables");
    
    static {
        // Registered once, when the class is initialized.
        JSON.registerAdapter(VEInt.class, new JSON.Adapter<VEInt>() { 
            @Override
            public VEInt deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                logger.debug("DESER " + jsonElement);
                // Example: 5 yields a literal with value 5, while {"expr": "n"} yields an
                // unresolved expression "n".
                if (jsonElement.isJsonPrimitive()) {
                    return new VEInt(jsonElement.getAsInt());
                } else {
                    JsonObject obj = jsonElement.getAsJsonObject();
                    if (obj.has("expr")) {
                        return new VEInt(obj.get("expr").getAsString());
                    } else {
                        // An object without the expr key, such as {}, is rejected rather than read
                        // as a zero literal.
                        throw new IllegalArgumentException("Missing 'expr' in expandable int");
                    }
                }
            }

            @Override
            public JsonElement serialize(VEInt params, Type type, JsonSerializationContext ctx) {
                logger.debug("SERIALIZE " + params);
                // A non-null expression takes precedence over value, so a resolved expression is
                // written back as its expression, not its computed number.
                if (params.expr != null) {
                    JsonObject ret = new JsonObject();
                    ret.addProperty("expr", params.expr);
                    logger.debug(" --> " + ret);
                    return ret;
                } else {
                    logger.debug("Primitive " + params.value);
                    return new JsonPrimitive(params.value);
                }
            }
        });
    }
    
    private int value;
    private String expr;
    /**
     * Transient, so it is never serialized; only resolveValue on this instance sets it.
     */
    private transient boolean resolved;
    
    public VEInt(int value) {
        this.value = value;
    }
    
    public VEInt(String expr) {
        this.expr = expr;
    }
    
    @Override
    public void resolveValue(VariablesContext context) {
        this.value = context.getAsInt(expr);
        resolved = true;
    }
    
    public int getValue() {
        // Literals have a null expr, so they pass this check without resolution.
        if (expr != null && !resolved) {
            throw new IllegalArgumentException("Value has not been resolved");
        }
        return value;
    }
}
