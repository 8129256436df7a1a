/*
 * Holds a String given either directly or as an expression that a VariablesContext resolves later.
 * A static block registers a JSON adapter: a bare primitive becomes a literal, and an object
 * {"expr": ...} becomes an expression built through fromExpr. Serialization mirrors this, writing
 * the expression form whenever expr is set. getValue refuses an unresolved expression, and since
 * resolved is transient, a deserialized expression must be resolved again.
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

/** Variable-expandable String */
public class VEString implements VariableExpandable {
    private static final DKULogger logger = DKULogger.getLogger("dku.variables");
    
    static {
        JSON.registerAdapter(VEString.class, new JSON.Adapter<VEString>() { 
            @Override
            public VEString deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                // Any primitive is taken as text through getAsString, so 42 in the JSON gives the
                // literal "42".
                if (jsonElement.isJsonPrimitive()) {
                    return new VEString(jsonElement.getAsString());
                } else {
                    JsonObject obj = jsonElement.getAsJsonObject();
                    if (obj.has("expr")) {
                        // The String constructor stores a literal value, so an expression has to
                        // go through the factory.
                        return VEString.fromExpr(obj.get("expr").getAsString());
                    } else {
                        throw new IllegalArgumentException("Missing 'expr' in expandable int");
                    }
                }
            }

            @Override
            public JsonElement serialize(VEString params, Type type, JsonSerializationContext ctx) {
                logger.debug("SERIALIZE " + params);
                // The expression wins over value, so even after resolution the expression is
                // written, not the expanded text.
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
    
    private String value;
    private String expr;
    private transient boolean resolved;

    /**
     * Leaves both fields null; fromExpr relies on it to build an expression instance.
     */
    public VEString() {}
    
    public VEString(String value) {
        this.value = value;
    }
        
    /**
     * Creates an instance whose value stays null until resolveValue fills it from the context.
     */
    public static VEString fromExpr(String expr) {
        VEString ves = new VEString();
        ves.expr = expr;
        return ves;
    }
    
    @Override
    public void resolveValue(VariablesContext context) {
        this.value = context.getAsString(expr);
        resolved = true;
    }
    
    public String getValue() {
        // Literals carry a null expr and are returned without any resolution.
        if (expr != null && !resolved) {
            throw new IllegalArgumentException("Value has not been resolved");
        }
        return value;
    }
}
