/*
 * Builds redacted copies of Gson JSON trees. A RedactionConfig, filled through
 * RedactionConfigBuilder with exact key names and regex patterns, decides which object keys to
 * hide. redactRec walks objects and arrays to build a new tree: values under a matching key are
 * swapped for a marker of the same JSON kind and are not walked further, while other values are
 * copied recursively.
 */
package com.daltetra.dip.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class JSONRedactor {

    public static RedactionConfigBuilder configBuilder() {
        return new RedactionConfigBuilder();
    }

    public static class RedactionConfigBuilder {
        /**
         * build() returns this same instance, so with... calls made after build still change the
         * built config.
         */
        private final RedactionConfig redactionConfig = new RedactionConfig();

        public RedactionConfigBuilder withRedactedKey(String redactedKey) {
            redactionConfig.redactedKeys.add(redactedKey);
            return this;
        }

        public RedactionConfigBuilder withRedactedKeyPattern(String redactedKeyPattern) {
            // Compiling here makes an invalid regex throw at configuration time rather than during
            // redaction.
            Pattern p = Pattern.compile(redactedKeyPattern);
            redactionConfig.redactedKeyPatterns.add(p);
            return this;
        }

        public RedactionConfig build() {
            return redactionConfig;
        }
    }

    public static class RedactionConfig {
        public final List<String> redactedKeys = new ArrayList<>();
        public final List<Pattern> redactedKeyPatterns = new ArrayList<>();

        private RedactionConfig() {

        }

        /**
         * The key must equal a listed name or be matched whole by a pattern: "pass.*" matches
         * "password" but not "mypassword".
         */
        private boolean mustRedactKey(String key) {
            if (redactedKeys.contains(key)) {
                return true;
            }
            for (Pattern p : redactedKeyPatterns) {
                if (p.matcher(key).matches()) {
                    return true;
                }
            }
            return false;
        }
    }

    public static JsonObject redactObject(JsonObject o, RedactionConfig config) {
        // The cast holds because redactRec returns a new JsonObject for any object input.
        return (JsonObject) redactRec(o, config);
    }

    public static JsonObject redactObject(Object o, RedactionConfig config) {
        return (JsonObject) redactRec(JSON.toJsonObject(o), config);
    }

    private static JsonElement redactRec(JsonElement e, RedactionConfig config) {
        if (e instanceof JsonObject) {
            JsonObject ret = new JsonObject();
            for (Map.Entry<String, JsonElement> entry: ((JsonObject) e).entrySet()) {
                // Keys are checked at every depth, but once a key matches, nothing inside its
                // value is examined.
                if (config.mustRedactKey(entry.getKey())) {
                    ret.add(entry.getKey(), redactedEquivalent(entry.getValue()));
                } else {
                    ret.add(entry.getKey(), redactRec(entry.getValue(), config));
                }
            }
            return ret;
        } else if(e instanceof JsonArray) {
            JsonArray ret = new JsonArray();
            for(JsonElement entry: (JsonArray) e) {
                // Array elements have no key, so only objects nested in them can be redacted.
                ret.add(redactRec(entry, config));
            }
            return ret;
        } else {
            return e;
        }
    }

    /**
     * Chooses a marker by kind: {"pwd": 42} becomes {"pwd": "REDACTED_NUMBER"}, a boolean gives
     * "REDACTED_BOOLEAN", other primitives give "REDACTED", an array gives a one-element array,
     * and JSON null stays null.
     */
    private static JsonElement redactedEquivalent(JsonElement value) {
        if (value.isJsonObject()) {
            return JF.obj().with("REDACTED", "REDACTED").get();
        } else if(value.isJsonPrimitive()) {
            JsonPrimitive p = value.getAsJsonPrimitive();
            if(p.isBoolean()) {
                return new JsonPrimitive("REDACTED_BOOLEAN");
            } else if(p.isNumber()) {
                return new JsonPrimitive("REDACTED_NUMBER");
            } else {
                return new JsonPrimitive("REDACTED");
            }
        } else if(value.isJsonArray()) {
            JsonArray ret = new JsonArray();
            ret.add(new JsonPrimitive("<REDACTED_ARRAY>"));
            return ret;
        } else {
            return JsonNull.INSTANCE;
        }
    }
}
