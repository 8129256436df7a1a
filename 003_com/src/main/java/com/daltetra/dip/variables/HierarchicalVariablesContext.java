/*
 * Resolves variable names and expands ${...} placeholders against three sources, in priority
 * order: explicitly added strings, environment values for names prefixed "env:", and the
 * JsonObject levels, searched from the last added to the first. getSubstituted runs StrSubstitutor
 * with a lookup that splits each placeholder into a head variable and a filter chain, resolves the
 * head through _lookup, and applies the chain. The public expand and getAs methods differ only in
 * how unresolved placeholders are handled: the lookup throws, keeps the placeholder as ${...}, or
 * replaces it with empty text.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.remoterun.RemoteRunEnvHelper;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class HierarchicalVariablesContext implements VariablesContext {
    /**
     * Kept placeholders are wrapped in these markers instead of ${...}. StrSubstitutor substitutes
     * variables found inside returned values, so returning ${...} would make it try to resolve the
     * placeholder again. The markers are turned back into ${ and } once substitution is finished.
     */
    private static final String UNSUB_START = "__UNSUB_";
    private static final String UNSUB_END = "_UNSUB__";

    /**
     * Takes precedence over env and every level. A null value resolves to JsonNull.
     */
    private Map<String, String> explicitlyAdded = new HashMap<String, String>();

    /**
     * Later entries override earlier ones. Null objects are never added.
     */
    private List<JsonObject> levels = new ArrayList<JsonObject>();

    public void addLevel(JsonObject obj) {
        if(obj != null) levels.add(obj);
    }

    public void addLevelAtBottom(JsonObject obj) {
        if(obj != null) levels.add(0,obj);
    }

    public HierarchicalVariablesContext withLevel(JsonObject obj) {
        addLevel(obj);
        return this;
    }

    @Override
    public boolean has(String variable) {
        if (explicitlyAdded.containsKey(variable)) {
            return true;
        }

        if (variable.startsWith("env:")) {
            // If the environment value is unset, the search continues into the levels, where a key
            // literally named "env:X" can still match.
            String val = RemoteRunEnvHelper.getEnv(StringUtils.replaceOnce(variable, "env:", ""));
            if (val != null) {
                return true;
            }
        }

        for (int i = levels.size() - 1; i >= 0; i--) {
            JsonObject obj = levels.get(i);
            if (obj != null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Lookup in level " + obj);
                }
                if (obj.has(variable)) {
                    return true;
                }
            }
        }
        return false;
    }

    public JsonElement lookup(String variable) {
        return _lookup(variable, false);
    }

    private JsonElement _lookup(String variable, boolean allowUnresolved) {
        if (explicitlyAdded.containsKey(variable)) {
            String v = explicitlyAdded.get(variable);
            return v == null ? JsonNull.INSTANCE : new JsonPrimitive(v);
        }

        if (variable.startsWith("env:")) {
            String val = RemoteRunEnvHelper.getEnv(StringUtils.replaceOnce(variable, "env:", ""));
            if (val != null) {
                return new JsonPrimitive(val);
            }
        }

        for (int i = levels.size() - 1; i >= 0; i--) {
            JsonObject obj = levels.get(i);
            if (obj != null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Lookup in level " + obj);
                }
                if (obj.has(variable)) {
                    return obj.get(variable);
                }
            }
        }
        // With allowUnresolved, a missing variable yields null instead of an exception.
        // getSubstituted passes headOptional here.
        if (!allowUnresolved) {
            throw ErrorContext.iae("Unknown DSS variable: " + variable);
        } else {
            return null;
        }
    }

    private String getSubstituted(final String expr, final boolean allowUnresolved, final boolean emptyIfUnresolved, boolean allowEmptyVar) {
        StrSubstitutor subs = new StrSubstitutor(new StrLookup() {
            public String lookup(String s) {
                if(StringUtils.isEmpty(s)) {
                    // An empty placeholder "${}" is kept in the output as "${}" when allowEmptyVar
                    // is set.
                    if(allowEmptyVar) {
                        return UNSUB_START + UNSUB_END;
                    } else {
                        throw new IllegalArgumentException("Error during variable expansion filter, expression '" +
                                expr + "' is malformed (empty expression as variable)");
                    }
                }

                VariableExpansionFilterParser.VariableExpansionChain ve = VariableExpansionFilterParser.parse(s);
                try {
                    JsonElement ret = _lookup(ve.headVariable, ve.headOptional);
                    String filtered = ve.apply(ret);
                    // A null result from the filter chain is rendered as an empty string.
                    return filtered == null ? "" : filtered;
                } catch (IllegalArgumentException e) {
                    if(allowUnresolved) {
                        // Example with allowUnresolved: "a ${missing} b" stays "a ${missing} b",
                        // or becomes "a  b" when emptyIfUnresolved is set.
                        return emptyIfUnresolved ? "" : UNSUB_START + s + UNSUB_END;
                    } else {
                        throw e;
                    }
                }
            }
        });

        return subs.replace(expr).replace(UNSUB_START,"${").replace(UNSUB_END,"}");
    }

    /**
     * Strict mode: any unresolved or empty placeholder throws.
     */
    public String getAsString(String expr) {
        return getSubstituted(expr, false, false, false);
    }

    public String expand(@Nullable String str) {
        if (str == null) {
            return null;
        }
        String ret = getSubstituted(str, false, false, false);
        if (logger.isTraceEnabled()) {
            logger.trace("Variable expand " + str + " -> " + ret);
        }
        return ret;
    }

    /**
     * A null str gives null. Unresolved placeholders stay in the text as ${name}.
     */
    public String expandAllowUnresolved(String str) {
        return expandAllowUnresolved(str, false);
    }
    public String expandAllowUnresolved(String str, boolean allowEmptyVar) {
        if (str == null) {
            return null;
        }
        String ret = getSubstituted(str, true, false, allowEmptyVar);
        if (logger.isTraceEnabled()) {
            logger.trace("Variable expand " + str + " -> " + ret);
        }
        return ret;
    }

    /**
     * Like expand, a null str gives null.
     */
    public String expandEmptyIfUnresolved(String str) {
        if (str == null) {
            return null;
        }
        String ret = getSubstituted(str, true, true, false);
        if (logger.isTraceEnabled()) {
            logger.trace("Variable expand " + str + " -> " + ret);
        }
        return ret;
    }

    public int getAsInt(String expr) {
        // This first substitution is used only for the error message. Parsing works on a second
        // substitution of the same expression. Example: "${n}" with n = "12" gives 12, while "abc"
        // raises an illegal-argument error.
        String substituted = getSubstituted(expr, false, false, false);
        try {
            return Integer.parseInt(getSubstituted(expr, false, false, false));
        } catch (NumberFormatException e) {
            throw ErrorContext.iaef("Illegal variable substitution: variable '%s' value: '%s' is not an integer", expr, substituted);
        }
    }

    public double getAsDouble(String expr) {
        String substituted = getSubstituted(expr, false, false, false);
        try {
            return Double.parseDouble(getSubstituted(expr, false, false, false));
        } catch (NumberFormatException e) {
            throw ErrorContext.iaef("Illegal variable substitution: variable '%s' value: '%s' is not a double", expr, substituted);
        }
    }

    public boolean getAsBoolean(String expr) {
        String substituted = getSubstituted(expr, false, false, false);
        try {
            // Boolean.parseBoolean returns true only for "true" in any letter case and returns
            // false for anything else, so "yes" gives false.
            return Boolean.parseBoolean(getSubstituted(expr, false, false, false));
        } catch (NumberFormatException e) {
            throw ErrorContext.iaef("Illegal variable substitution: variable '%s' value: '%s' is not a boolean", expr, substituted);
        }
    }

    /**
     * Merges the levels bottom to top, so higher levels overwrite lower ones. Explicitly added and
     * env values are not included. String values are given raw; other values are given as JSON
     * text, so the number 3 becomes "3".
     */
    public Map<String, String> getAllVariables() {
        Map<String, String> ret = new HashMap<String, String>();
        for (JsonObject obj : levels) {
            if(obj == null) continue;
            for (Map.Entry<String, JsonElement> elt : obj.entrySet()) {
                String v = null;
                if (elt.getValue().isJsonPrimitive() && elt.getValue().getAsJsonPrimitive().isString()) {
                    v = elt.getValue().getAsJsonPrimitive().getAsString();
                } else {
                    v = elt.getValue().toString();
                }
                ret.put(elt.getKey(), v);
            }
        }

        return ret;
    }

    /**
     * Uses the same bottom-to-top merge as getAllVariables but keeps each value's JSON type.
     */
    public JsonObject getAllVariablesTyped() {
        JsonObject ret = new JsonObject();
        for (JsonObject obj : levels) {
            if(obj == null) continue;
            for (Map.Entry<String, JsonElement> elt : obj.entrySet()) {
                ret.add(elt.getKey(), elt.getValue());
            }
        }
        return ret;
    }

    /**
     * A later add for the same key replaces the earlier value, and it shadows any level that holds
     * that key.
     */
    public void add(String key, String value) {
        explicitlyAdded.put(key, value);
    }

    public HierarchicalVariablesContext with(String key, String value) {
        add(key, value);
        return this;
    }

    private static Logger logger = Logger.getLogger("dku.variables");


}
