/*
 * Exposes a parsed JSON array to Hive as a list through the standard list inspector interface,
 * with the element inspector handed to the parent class. Every read first passes the value through
 * get, which turns null and JSON null into null. Anything that is not a JSONArray makes get throw
 * a DSSInspectionException. JSON null elements come back as Java null, so callers never see the
 * JSON null marker.
 */
package org.apache.hadoop.hive.serde2.objectinspector;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSSArrayObjectInspector extends StandardListObjectInspector implements DSSBaseInspector {
    private DSSBaseInspector parent;

    public DSSArrayObjectInspector(ObjectInspector listElementObjectInspector) {
        super(listElementObjectInspector);
    }

    private JSONArray get(Object o) {
        if (o == null || JSONObject.NULL.equals(o)) return null;
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        } else {
            throw new DSSInspectionException(this, "JSONArray expected: " + o);
        }
    }

    @Override
    public int getListLength(Object data) {
        JSONArray arr = get(data);
        if (arr != null) {
            return arr.length();
        } else {
            // A null array reports length -1, so it can be told apart from an empty array, whose
            // length is 0.
            return -1;
        }
    }

    @Override
    public Object getListElement(Object data, int index) {
        JSONArray arr = get(data);
        if (arr != null) {
            try {
                Object o = arr.get(index);
                if (JSONObject.NULL.equals(o)) o = null;
                return o;
            } catch (JSONException e) {
                throw new DSSInspectionException(this, e);
            }
        } else {
            return null;
        }
    }

    @Override
    public List<?> getList(Object data) {
        JSONArray arr = get(data);
        if (arr != null) {
            List<Object> out = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); ++i) {
                // Passing the array back through getListElement reuses its JSON null conversion,
                // and get accepts the JSONArray unchanged.
                out.add(getListElement(arr, i));
            }
            return out;
        } else {
            return null;
        }
    }

    @Override
    public DSSBaseInspector getParent() {
        return this.parent;
    }

    @Override
    public void setParent(DSSBaseInspector parent) {
        this.parent = parent;
    }
}
