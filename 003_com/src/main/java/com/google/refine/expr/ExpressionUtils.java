package com.google.refine.expr;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInstant;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Helpers of the formula evaluation: the bindings of a row, and the truth, equality and order of
 * values.
 */
public class ExpressionUtils {

    /** Keys that no column name is expected to take, since names are read from the bindings first. */
    public static final String ROW_BINDING = "__dku_row";
    public static final String COLUMN_FACTORY_BINDING = "__dku_columnFactory";
    public static final String ROW_INDEX_BINDING = "__dku_rowIndex";
    public static final String PREVIOUS_ROWS_BINDING = "__dku_previousRows";
    public static final String VARIABLES_BINDING = "variables";

    /** Stands for null in the bindings, which cannot hold null values. */
    private static final Object NULL = new Object();

    /**
     * Bindings that give access to the project variables only.
     */
    public static Properties createBindings(VariablesContext variablesContext) {
        Properties bindings = new Properties();
        if (variablesContext != null) {
            bindings.put(VARIABLES_BINDING, new WrappedVariables(variablesContext));
        }
        return bindings;
    }

    /**
     * Binds a row: its columns become readable by name, with the row index, the project
     * variables, the previous rows and any extra values.
     */
    public static void bind(Properties bindings, ColumnFactory cf, Row row, int rowIndex, Map<String, Object> extraBindings,
                            VariablesContext variablesContext, List<Map<String, Object>> previousRows) {
        if (row != null) {
            bindings.put(ROW_BINDING, row);
        }
        if (cf != null) {
            bindings.put(COLUMN_FACTORY_BINDING, cf);
        }
        bindings.put(ROW_INDEX_BINDING, rowIndex);
        if (variablesContext != null) {
            bindings.put(VARIABLES_BINDING, new WrappedVariables(variablesContext));
        }
        if (previousRows != null) {
            bindings.put(PREVIOUS_ROWS_BINDING, previousRows);
        }
        if (extraBindings != null) {
            extraBindings.forEach((k, v) -> bindLocal(bindings, k, v));
        }
    }

    /**
     * Binds a name to a value, null included, as a control does for its local variable.
     */
    public static void bindLocal(Properties bindings, String name, Object value) {
        bindings.put(name, value == null ? NULL : value);
    }

    public static Object unwrapNull(Object bound) {
        return bound == NULL ? null : bound;
    }

    /**
     * The value of a column of the bound row: a number when the column is numeric (or untyped
     * and looks like a number), else the text; null when empty or when there is no such column.
     */
    public static Object getColumnValue(Properties bindings, String name) {
        String s = getColumnString(bindings, name);
        if (s == null) {
            return null;
        }
        Column column = ((ColumnFactory) bindings.get(COLUMN_FACTORY_BINDING)).getColumn(name);
        SchemaColumn schemaColumn = null;
        if (column instanceof MemColumn) {
            MemColumn mc = (MemColumn) column;
            schemaColumn = mc.recipeSchemaColumn != null ? mc.recipeSchemaColumn.column : mc.datasetSchemaColumn;
        }
        if (schemaColumn == null || schemaColumn.getType() == null || schemaColumn.getType().isNumeric()) {
            Number n = parseNumber(s);
            if (n != null) {
                return n;
            }
        }
        return s;
    }

    /**
     * The text of a column of the bound row; null when empty or when there is no such column.
     */
    public static String getColumnString(Properties bindings, String name) {
        ColumnFactory cf = (ColumnFactory) bindings.get(COLUMN_FACTORY_BINDING);
        Row row = (Row) bindings.get(ROW_BINDING);
        if (cf == null || row == null) {
            return null;
        }
        Column column = cf.getColumn(name);
        if (column == null) {
            return null;
        }
        String s = row.get(column);
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * A Long for an integer text, a Double for a decimal text, null otherwise.
     */
    public static Number parseNumber(String s) {
        String t = s.trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            // not an integer
        }
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isError(Object o) {
        return o instanceof EvalError;
    }

    /**
     * True for true, and for a text that reads "true" whatever its case.
     */
    public static boolean isTrue(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return Boolean.parseBoolean(o.toString());
    }

    /**
     * Neither null, an error nor an empty string.
     */
    public static boolean isNonBlankData(Object o) {
        return o != null && !(o instanceof EvalError) && !(o instanceof String && ((String) o).isEmpty());
    }

    /**
     * Numbers are equal by value (1 equals 1.0), dates by instant, other values by equals.
     */
    public static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        Long ta = toMillis(a);
        Long tb = toMillis(b);
        if (ta != null && tb != null) {
            return ta.equals(tb);
        }
        return a.equals(b);
    }

    /**
     * The order of two values: numbers by value, dates by instant, texts alphabetically, other
     * values of one comparable class by their own order. Null when they cannot be compared.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        Long ta = toMillis(a);
        Long tb = toMillis(b);
        if (ta != null && tb != null) {
            return ta.compareTo(tb);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return null;
    }

    private static Long toMillis(Object o) {
        if (o instanceof ReadableInstant) {
            return ((ReadableInstant) o).getMillis();
        } else if (o instanceof Date) {
            return ((Date) o).getTime();
        } else if (o instanceof Calendar) {
            return ((Calendar) o).getTimeInMillis();
        }
        return null;
    }

    public static String toStringOrEmpty(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * A field of a map, a JSON object or the project variables.
     */
    public static Object getField(Object o, String name) {
        if (o instanceof WrappedVariables) {
            return ((WrappedVariables) o).getField(name);
        } else if (o instanceof Map) {
            return ((Map<?, ?>) o).get(name);
        } else if (o instanceof JSONObject) {
            Object v = ((JSONObject) o).opt(name);
            return v == JSONObject.NULL ? null : v;
        } else if (o instanceof JsonObject) {
            JsonElement v = ((JsonObject) o).get(name);
            if (v == null || v.isJsonNull()) {
                return null;
            }
            return v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : v;
        }
        return new EvalError("Object does not have any field, including " + name);
    }
}
