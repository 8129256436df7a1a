/*
 * Mutable node of a JSON Schema tree whose public fields map to schema keywords. Gson's
 * @SerializedName turns defaultValue and enumOptions into the reserved words default and enum.
 * Static factories build common nodes (object, string, boolean, number, enum, arrays, $ref) by
 * setting type and usually a description. withRequired appends names and returns the same instance
 * for chaining. Child nodes hang off items, properties, oneOf, anyOf and $defs.
 */
package com.daltetra.dip.agents.tools.utils;

import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class JsonSchemaElement {
    public Type type;
    public String description;
    /**
     * Boxed and object-typed fields stay null unless set, and Gson leaves null fields out of its
     * output by default, so unset keywords are not emitted.
     */
    public Boolean nullable;
    /** Refinement of the type, for instance "uuid" or "decimal" for a "string" */
    public String format;
    @SerializedName("default")
    public JsonElement defaultValue;
    public List<JsonElement> examples;

    public List<JsonSchemaElement> oneOf;
    public List<JsonSchemaElement> anyOf;
    // Array
    public JsonSchemaElement items;
    public Integer minItems;
    public Boolean uniqueItems;
    // Object
    public Map<String, JsonSchemaElement> properties;
    public List<String> required;
    // Boolean typically, or a JsonSchema element typically
    public JsonElement additionalProperties;

    /** String only */
    @SerializedName("enum")
    public List<Object> enumOptions;
    /** Reference to another schema element */
    public String $ref;
    public Map<String, JsonSchemaElement> $defs;

    public static JsonSchemaElement object(String description) {
        JsonSchemaElement ret = new JsonSchemaElement();
        ret.type = Type.object;
        ret.description = description;
        // A LinkedHashMap keeps properties in insertion order when iterated or serialized.
        ret.properties = new LinkedHashMap<>();
        return ret;
    }

    public static JsonSchemaElement string(String description) {
        JsonSchemaElement ret = new JsonSchemaElement();
        ret.type = Type.string;
        ret.description = description;
        return ret;
    }

    public static JsonSchemaElement bool(String description) {
        JsonSchemaElement ret = new JsonSchemaElement();
        ret.type = Type.bool;
        ret.description = description;
        return ret;
    }

    public static JsonSchemaElement stringEnum(String description, Class<? extends Enum<?>> enumClass) {
        // Uses each constant's name(), not toString(); an enum with constants RED and GREEN gives
        // the options [RED, GREEN].
        return stringEnum(description, Arrays.stream ((Enum<?>[])enumClass.getEnumConstants()).map(v -> v.name()).collect(Collectors.toList()));
    }

    public static JsonSchemaElement stringEnum(String description,  @Nullable List<String> enumOptions) {
        JsonSchemaElement ret = new JsonSchemaElement();
        ret.type = Type.string;
        // A null or empty list leaves enumOptions null, so no enum keyword appears. A non-empty
        // list is copied, so later edits to the caller's list do not reach the schema.
        if (enumOptions != null && !enumOptions.isEmpty()) {
            ret.enumOptions = new ArrayList<>(enumOptions);
        }
        ret.description = description;
        return ret;
    }

    public static JsonSchemaElement number(String description) {
        JsonSchemaElement ret = new JsonSchemaElement();
        ret.type = Type.number;
        ret.description = description;
        return ret;
    }

    public static JsonSchemaElement simpleArray(String description, Type itemType) {
        JsonSchemaElement ret = new JsonSchemaElement();
        ret.description = description;
        ret.type = Type.array;
        // The item node gets only a type and no description; simpleArray("ids", Type.string)
        // yields type array with items of type string.
        ret.items = new JsonSchemaElement();
        ret.items.type=itemType;
        return ret;
    }

    public static JsonSchemaElement complexArray(String description, JsonSchemaElement item) {
        JsonSchemaElement ret = new JsonSchemaElement();
        ret.description = description;
        ret.type = Type.array;
        // The given item is stored by reference, so changing it later also changes this array's
        // schema.
        ret.items = item;
        return ret;
    }

    public static JsonSchemaElement ref(String refTo) {
        JsonSchemaElement ret = new JsonSchemaElement();
        // Only $ref is set; type and description stay null.
        ret.$ref = refTo;
        return ret;
    }

    // typically for objects
    public JsonSchemaElement withRequired(String... required) {
        // The list is created on first use, so repeated calls keep appending. Duplicates are not
        // removed: calling withRequired("a") twice gives [a, a].
        if (this.required == null) {
            this.required = new ArrayList<>();
        }
        this.required.addAll(Lists.newArrayList(required));
        return this;
    }

    /**
     * The constant is spelled bool, since boolean is a Java keyword. toString returns "boolean"
     * for it and the plain name for every other constant.
     */
    public enum Type {
        object, array, string, integer, number, bool;

        @Override
        public String toString() {
            if (this.equals(bool)) return "boolean";
            return this.name();
        }
    }
}
