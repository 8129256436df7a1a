/*
 * Provides the built-in filters that transform a Gson JsonElement during variable expansion. Each
 * filter is configured once through setParams with its raw parameter string and then applied with
 * process. All filters but DefaultValue hand a null or JSON-null input back unchanged, and
 * DefaultValue replaces such input with its configured value. Several filters turn non-null input
 * into text through jsonToString before wrapping the result in a new JsonPrimitive. GetOrNull and
 * FormatUnixTimestamp build their state in setParams, so process relies on setParams having run
 * first.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class BuiltinVariableExpansionFilters {
    
    /**
     * Converts an element to text: null or JSON null gives "", a primitive gives its raw value
     * (string abc gives abc without quotes, number 5 gives "5"), and an array or object gives its
     * compact JSON.
     */
    static public String jsonToString(JsonElement input) {
        if (input == null || input.isJsonNull()) {
            return "";
        } else if (input.isJsonPrimitive()) {
            return input.getAsJsonPrimitive().getAsString();
        } else {
            return input.toString();
        }
    }

    static public class ToLower implements VariableExpansionFilter {
        public void setParams(String params) { }
        
        public JsonElement process(JsonElement input) {
            if (input == null || input.isJsonNull()) {
                return input;
            }
            String inputStr = jsonToString(input);
            // Using Locale.ENGLISH keeps the case mapping independent of the JVM default locale.
            return new JsonPrimitive(inputStr.toLowerCase(Locale.ENGLISH));
        }
    }
    
    static public class ToUpper implements VariableExpansionFilter {
        public void setParams(String params) { }
        
        public JsonElement process(JsonElement input) {
            if (input == null || input.isJsonNull()) {
                return input;
            }
            String inputStr = jsonToString(input);
            return new JsonPrimitive(inputStr.toUpperCase(Locale.ENGLISH));
        }
    }
    
    static public class DefaultValue implements VariableExpansionFilter {
        private String defaultValue;
        
        public void setParams(String params) {
            defaultValue = params;
        }
        
        public JsonElement process(JsonElement input) {
            if (input == null || input.isJsonNull()) {
                // Only null or JSON null is replaced; an empty string or a zero passes through as
                // a real value.
                return new JsonPrimitive(defaultValue);
            } else {
                return input;
            }
        }
    }
    
    static public class Indent implements VariableExpansionFilter {
        private int indent;
        
        public void setParams(String params) {
            // Null or blank params mean 0, which process treats as a no-op. Non-numeric text makes
            // parseInt throw NumberFormatException here, at configuration time.
            indent = Integer.parseInt(StringUtils.defaultIfBlank(params, "0"));
        }
        
        public JsonElement process(JsonElement input) {
            if (input == null || input.isJsonNull() || indent == 0) {
                return input;
            }
            String inputStr = jsonToString(input);
            // Each line gets the prefix, so indent 2 turns "a\nb" into "  a\n  b". String.split
            // drops trailing empty strings, so "a\n" becomes "  a" with no final newline.
            String[] lines = inputStr.split("\n");
            char[] spacesArray = new char[indent];
            Arrays.fill(spacesArray, ' ');
            String spaces = new String(spacesArray);
            String indented = Arrays.asList(lines).stream().map(l -> spaces + l).collect(Collectors.joining("\n"));
            return new JsonPrimitive(indented);
        }
    }
    
    static public class FromJson implements VariableExpansionFilter {
        public void setParams(String params) {}
        
        public JsonElement process(JsonElement input) {
            if (input == null || input.isJsonNull()) {
                return input;
            } else {
                // The textual form is parsed as JSON, so the string "[1,2]" becomes the array
                // [1,2]. An array or object input is serialized and then parsed again.
                String inputStr = jsonToString(input);
                return JSON.parse(inputStr, JsonElement.class);
            }
        }
    }
    
    static public class ToJson implements VariableExpansionFilter {
        public void setParams(String params) {}
        
        public JsonElement process(JsonElement input) {
            if (input == null || input.isJsonNull()) {
                return input;
            } else if (input.isJsonPrimitive()) {
                return input;
            } else {
                String inputStr = input.toString();
                // Arrays and objects become a string primitive that holds their compact JSON text.
                return new JsonPrimitive(inputStr);
            }
        }
    }
    
    static public class GetOrNull implements VariableExpansionFilter {
        private List<Object> path;
        
        public void setParams(String params) {
            // params must be JSON array text such as ["a",0,"b"]. String entries are object keys
            // and numeric entries are array indexes.
            String pathStr = StringUtils.defaultIfBlank(params, "");
            if (pathStr.isEmpty()) {
                throw new IllegalArgumentException("Parameter to getOrNull can't be empty, must be json-encoded array");
            }
            this.path = Lists.newArrayList();
            JsonArray pathArray = JSON.parse(pathStr, JsonArray.class);
            for (JsonElement e: pathArray) {
                if (!e.isJsonPrimitive()) {
                    throw new IllegalArgumentException("Parameter to getOrNull can only use strings or integers in the path: " + e);
                } else {
                    JsonPrimitive p = e.getAsJsonPrimitive();
                    if (p.isNumber()) {
                        // getAsInt truncates a fractional number, so 1.9 is stored as index 1.
                        path.add(p.getAsInt());
                    } else if (p.isString()) {
                        path.add(p.getAsString());
                    } else {
                        // Booleans reach this branch and are rejected, as are nested arrays and
                        // objects in the branch above.
                        throw new IllegalArgumentException("Parameter to getOrNull can only use strings or integers in the path: " + e);
                    }
                }
            }
        }
        
        public JsonElement process(JsonElement input) {
            if (input == null || input.isJsonNull()) {
                return input;
            }
            // The parsed path is passed as varargs in the order it was written.
            return JsonUtils.getOrNull(input, path.toArray());
        }
    }
    
    static public class FormatUnixTimestamp implements VariableExpansionFilter {
        private DateTimeFormatter format;
        
        public void setParams(String params) {
            // A blank or null pattern falls back to the default. The pattern is trimmed, so " yyyy
            // " behaves like "yyyy".
            String pattern = StringUtils.defaultIfBlank(params, "yyyy-MM-dd HH:mm:ss.SSS").trim();
            this.format = DateTimeFormat.forPattern(pattern);
        }
        
        public JsonElement process(JsonElement input) {
            if (input == null || input.isJsonNull()) {
                return input;
            } else if (input.isJsonPrimitive()) {
                long timestamp;
                if (input.getAsJsonPrimitive().isNumber()) {
                    // Joda's print(long) reads the value as epoch milliseconds in the formatter's
                    // default time zone.
                    timestamp = input.getAsJsonPrimitive().getAsLong();
                } else {
                    // String input such as "1500" is accepted. Non-numeric text throws
                    // NumberFormatException.
                    timestamp = Long.parseLong(input.getAsString());
                }
                return new JsonPrimitive(this.format.print(timestamp));
            } else {
                // Arrays and objects cannot be formatted.
                throw new RuntimeException("filter only applies to numbers");
            }
        }
    }
    

}
