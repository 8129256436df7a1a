/*
 * Converts between the execution-layer FilterDesc and a JSON-facing filter model, and reads and
 * writes that model with Gson. toDefinition turns an enabled FilterDesc into one of four modes,
 * either rendering an expression through FilterDescUtils or copying the UI conditions.
 * fromDefinition goes back by passing a UI mode string to FilterDesc.filter. The adapter named in
 * @JsonAdapter requires each mode to carry exactly its own field: expression for FORMULA and SQL,
 * conditions for the two condition modes.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiListConditionValue;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@JsonAdapter(FilterDefinition.FilterAdapter.class)
public class FilterDefinition {
    // A "mode" discriminator tells which of the other fields is used.

    public FilterDefinition.Mode mode;
    /**
     * Set only for FORMULA and SQL; the adapter rejects it in JSON for the condition modes.
     */
    public String expression;

    public static enum Mode {
        FORMULA,
        SQL,
        CONDITIONS_AND,
        CONDITIONS_OR,
    }
    
    /**
     * Returns null for a null or disabled FilterDesc, so a disabled filter produces no definition
     * at all.
     */
    public static FilterDefinition toDefinition(FilterDesc filterDesc) {
        if (filterDesc == null || !filterDesc.enabled) {
            return null;
        }
        FilterDefinition def = new FilterDefinition();
        // For example, with no uiData and language SQL the result is mode SQL with the rendered
        // SQL text, and any other language gives FORMULA with the GREL text.
        if (filterDesc.uiData == null) {
            // No uiData: the expression language of the filterDesc decides the mode
            if (filterDesc.language == FilterDesc.ExpressionLanguage.SQL) {
                def.mode = FilterDefinition.Mode.SQL;
                def.expression = getSqlExpression(filterDesc);
            } else {
                def.mode = FilterDefinition.Mode.FORMULA;
                def.expression = getGrelExpression(filterDesc);
            }
        } else {
            // uiData.mode decides the mode
            switch (filterDesc.uiData.mode) {
                case "CUSTOM":
                    def.mode = FilterDefinition.Mode.FORMULA;
                    def.expression = getGrelExpression(filterDesc);
                    break;
                case "SQL":
                    def.mode = FilterDefinition.Mode.SQL;
                    def.expression = getSqlExpression(filterDesc);
                    break;
                // ES_QUERY_STRING has no mode of its own, so it is stored as a FORMULA with a GREL
                // expression and comes back from fromDefinition as CUSTOM.
                case "ES_QUERY_STRING":
                    def.mode = FilterDefinition.Mode.FORMULA;
                    def.expression = getGrelExpression(filterDesc);
                    break;
                case "&&":
                    def.mode = FilterDefinition.Mode.CONDITIONS_AND;
                    def.conditions = FilterConditionDefinition.toDefinition(filterDesc.uiData.conditions);
                    break;
                case "||":
                    def.mode = FilterDefinition.Mode.CONDITIONS_OR;
                    def.conditions = FilterConditionDefinition.toDefinition(filterDesc.uiData.conditions);
                    break;
                // Any other uiData.mode string returns a definition whose mode, expression and
                // conditions are all unset.
                default:
                    break;
            }
        }
        return def;
    }

    /**
     * Wraps any exception from FilterDescUtils in a RuntimeException so that toDefinition needs no
     * throws clause; the SQL variant below does the same.
     */
    private static String getGrelExpression(FilterDesc filterDesc) {
        try {
            return FilterDescUtils.getGrelExpression(filterDesc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String getSqlExpression(FilterDesc filterDesc) {
        try {
            return FilterDescUtils.getSQLExpression(filterDesc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null definition gives a fresh FilterDesc rather than null, so callers always receive an
     * object they can set fields on.
     */
    public static FilterDesc fromDefinition(FilterDefinition definition) {
        if (definition == null) {
            return new FilterDesc();
        }
        return switch (definition.mode) {
            // FORMULA maps to the UI mode "CUSTOM", so GREL text is kept as a custom expression.
            case FORMULA -> FilterDesc.filter("CUSTOM", definition.expression, null);
            case SQL -> FilterDesc.filter("SQL", definition.expression, null);
            case CONDITIONS_AND -> FilterDesc.filter("&&", null, FilterConditionDefinition.fromDefinition(definition.conditions));
            case CONDITIONS_OR -> FilterDesc.filter("||", null, FilterConditionDefinition.fromDefinition(definition.conditions));
        };
    }

    /**
     * Set only for CONDITIONS_AND and CONDITIONS_OR; these are the conditions that the chosen
     * operator joins.
     */
    public List<FilterConditionDefinition> conditions;

    public static class FilterListConditionValue {

        public String string;
        public double num;
        public String date;
        public String time;
        public String unit;

        /**
         * Copies each of the five fields one by one, and fromDefinition does the same in the other
         * direction.
         */
        public static FilterListConditionValue toDefinition(FilterUiListConditionValue value) {
            FilterListConditionValue result = new FilterListConditionValue();
            result.string = value.string;
            result.num= value.num;
            result.date= value.date;
            result.time= value.time;
            result.unit= value.unit;
            return result;
        }

        public static FilterUiListConditionValue fromDefinition(FilterListConditionValue value) {
            FilterUiListConditionValue result = new FilterUiListConditionValue();
            result.string = value.string;
            result.num= value.num;
            result.date= value.date;
            result.time= value.time;
            result.unit= value.unit;
            return result;
        }

        /**
         * A null list stays null, and null elements are dropped: [a, null, b] gives two values.
         * Stream.toList returns an unmodifiable list.
         */
        public static List<FilterListConditionValue> toDefinition(List<FilterUiListConditionValue> values) {
            return values == null ?  null
                : values.stream()
                    .filter(Objects::nonNull)
                    .map(FilterListConditionValue::toDefinition)
                    .toList();
        }

        public static List<FilterUiListConditionValue> fromDefinition(List<FilterListConditionValue> values) {
            return values == null ?  null
                    : values.stream()
                        .filter(Objects::nonNull)
                        .map(FilterListConditionValue::fromDefinition)
                        .toList();
        }

    }

    /**
     * Custom adapter that processes the JSON manually, checking that the fields
     * required by the mode are present and that no other field is given.
     */
    public static class FilterAdapter implements JsonDeserializer<FilterDefinition>, JsonSerializer<FilterDefinition> {

        /**
         * A TypeToken keeps the generic element type, so Gson builds FilterConditionDefinition
         * objects instead of untyped maps.
         */
        private static final Type CONDITIONS_LIST_TYPE = new TypeToken<List<FilterConditionDefinition>>() {}.getType();

        @Override
        public FilterDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }

            // getAsJsonObject throws IllegalStateException if the node is an array or a primitive.
            JsonObject obj = json.getAsJsonObject();
            FilterDefinition filter = new FilterDefinition();

            JsonElement modeElement = obj.get("mode");
            // A missing mode and an explicit null mode get separate error messages.
            if (modeElement == null) {
                throw new JsonParseException("Missing required field 'mode' in filter node");
            }
            if (modeElement.isJsonNull()) {
                throw new JsonParseException("Invalid null value for field 'mode' in filter node");
            }

            // if we get an unknown enum value, context.deserialize() will return null instead of failing
            // allowing us to provide a nice error message
            filter.mode = context.deserialize(modeElement, FilterDefinition.Mode.class);
            if (filter.mode == null) {
                // A primitive is shown by its text, and an object or array by its JSON form, in
                // the error message.
                String rawMode = modeElement.isJsonPrimitive() ? modeElement.getAsString() : modeElement.toString();
                throw new JsonParseException("Invalid value '%s' for field 'mode' in filter node. Allowed values: %s".formatted(
                        rawMode,
                        Arrays.toString(FilterDefinition.Mode.values())));
            }
            
            switch (filter.mode) {
                case FORMULA, SQL -> {
                    // Extra fields are checked before the required field is read. For example,
                    // {"mode":"SQL","conditions":[]} fails with "Invalid field 'conditions'".
                    checkFilterFields(obj, "mode", "expression");
                    JsonElement expressionElement = obj.get("expression");
                    if (expressionElement == null || expressionElement.isJsonNull()) {
                        throw new JsonParseException("Missing required field 'expression' in filter node when mode is " + filter.mode);
                    }
                    // getAsString also accepts a JSON number or boolean as the expression text.
                    filter.expression = expressionElement.getAsString();
                }
                case CONDITIONS_AND, CONDITIONS_OR -> {
                    checkFilterFields(obj, "mode", "conditions");
                    JsonElement conditionsElement = obj.get("conditions");
                    if (conditionsElement == null || conditionsElement.isJsonNull()) {
                        throw new JsonParseException("Missing required field 'conditions' in filter node when mode is " + filter.mode);
                    }
                    filter.conditions = context.deserialize(conditionsElement, CONDITIONS_LIST_TYPE);
                }
            }

            return filter;
        }

        /**
         * Rejects only unexpected keys and reports just the first one. Accepted fields that are
         * absent pass here, so callers check for the required field afterwards.
         */
        private static void checkFilterFields(JsonObject obj, String...acceptedFields) {
            List<String> properties = new ArrayList<>(obj.keySet());
            for (String acceptedField : acceptedFields) {
                properties.remove(acceptedField);
            }
            if (!properties.isEmpty()) {
                throw new JsonParseException("Invalid field '" + properties.get(0) + "' in filter node");
            }
        }

        @Override
        public JsonElement serialize(FilterDefinition src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) {
                return JsonNull.INSTANCE;
            }
            JsonObject obj = new JsonObject();
            // checkNotNull throws NullPointerException with this message, so a definition without
            // a mode cannot be written.
            Mode mode = Preconditions.checkNotNull(src.mode, "Filter mode is null");
            obj.add("mode", context.serialize(mode));
            switch (mode) {
                case FORMULA, SQL -> obj.addProperty("expression", Preconditions.checkNotNull(src.expression, "Filter expression is null"));
                // Conditions are written as they are, and no expression is written for these
                // modes, which matches what deserialize accepts.
                case CONDITIONS_AND, CONDITIONS_OR -> obj.add("conditions", context.serialize(src.conditions));
            }
            return obj;
        }
    }

}
