package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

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
}
