package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;
import org.python.core.PyUnicode;

public class JythonUDFUtils {

    /**
     * Renders an exception as a string
     */
    public static String formatPyException(PyException e) {
        return e.type + " : " + e.value + ". " + (e.traceback != null ? e.traceback.dumpStack() : "");
    }

    public static String formatObjet(PyObject result) {
        if (result == null || result.equals(Py.None))
            return null;
        if (result instanceof PyUnicode) {
            return result.toString();
        } else if (result instanceof PyString) {
            PyString s = (PyString)result;
            try {
                return s.decode("utf-8").toString();
            } catch (Exception e) {
                // Could not decode, just go with bytes
                return s.toString();
            }
        } else {
            return result.__repr__().toString();
        }
    }

    public static Row formatRow(ColumnFactory cf, RowFactory rf, PyDictionary rowDic) {
        Row newRow = rf.row();
        for (Object rowItemObj : rowDic.items()) {
            PyTuple rowKV = (PyTuple)rowItemObj;
            String key = rowKV.pyget(0).toString();
            PyObject value = rowKV.pyget(1);
            Column column = cf.column(key, Processor.ProcessorRole.OUTPUT_COLUMN);
            newRow.put(column, formatObjet(value));
        }
        return newRow;
    }

    public static List<Object> unvectorizeToList(Object result) throws Exception {
        List<Object> results;
        if (result instanceof Object[]) {
            results = Arrays.asList((Object[])result);
        } else if (result instanceof List) {
            results = (List<Object>)result;
        } else if (result instanceof JsonArray) {
            results = Lists.newArrayList();
            for (Iterator<JsonElement> it = ((JsonArray)result).iterator(); it.hasNext(); ) {
                results.add(it.next());
            }
        } else {
            throw new Exception("Vectorised code did not return a vector, but a " + result.getClass().getCanonicalName());
        }
        return results;
    }

    /**
     * Renders a value received from the Python kernel as a cell: null stays null, strings and
     * JSON primitives are taken as their text, anything else is written as JSON.
     */
    public static String objToStr(Object o) {
        if (o == null || (o instanceof JsonElement && ((JsonElement) o).isJsonNull())) {
            return null;
        } else if (o instanceof String) {
            return (String) o;
        } else if (o instanceof JsonElement && ((JsonElement) o).isJsonPrimitive()) {
            return ((JsonElement) o).getAsString();
        } else if (o instanceof JsonElement) {
            return o.toString();
        } else if (o instanceof Number || o instanceof Boolean) {
            return o.toString();
        } else {
            return JSON.json(o);
        }
    }

    /** A new row holding the given column -> value dict; null for a null dict */
    public static Row jsonToRow(ColumnFactory cf, RowFactory rf, JsonObject dict) {
        if (dict == null) {
            return null;
        }
        return deltaToRow(cf, rf, rf.row(), dict);
    }

    /** Writes the added columns into the row, and returns it */
    public static Row deltaToRow(ColumnFactory cf, RowFactory rf, Row row, JsonObject addedColumns) {
        if (addedColumns != null) {
            for (Map.Entry<String, JsonElement> e : addedColumns.entrySet()) {
                row.put(cf.column(e.getKey(), Processor.ProcessorRole.OUTPUT_COLUMN), objToStr(e.getValue()));
            }
        }
        return row;
    }

    /** Applies the delta to the row: deleted columns first, then added ones. Null for a null delta */
    public static Row deltaToRow(ColumnFactory cf, RowFactory rf, Row row, AbstractPythonUDF.RowDelta delta) {
        if (delta == null) {
            return null;
        }
        if (delta.__dku_deleted_columns != null) {
            for (String name : delta.__dku_deleted_columns) {
                Column column = cf.getColumn(name);
                if (column != null) {
                    row.delete(column);
                }
            }
        }
        return deltaToRow(cf, rf, row, delta.__dku_added_columns);
    }

    /**
     * Result of a row function from the kernel: a delta (with both __dku_deleted_columns and
     * __dku_added_columns), or else a plain dict of columns to write, applied to the row. Null for
     * a null result.
     */
    public static Row deltaToRow(ColumnFactory cf, RowFactory rf, Row row, Object result) {
        if (result == null) {
            return null;
        }
        String json = JSON.json(result);
        AbstractPythonUDF.RowDelta delta = JSON.parse(json, AbstractPythonUDF.RowDelta.class);
        if (delta.__dku_added_columns != null && delta.__dku_deleted_columns != null) {
            return deltaToRow(cf, rf, row, delta);
        }
        return deltaToRow(cf, rf, row, JSON.parse(json, JsonObject.class));
    }
}
