/*
 * Exposes a parsed JSON object to Hive as a read-only map with string keys. The constructor
 * rejects any key inspector whose type name is not string, because JSON object keys are strings.
 * Reads go through get, which turns null or JSON null into null and throws DSSInspectionException
 * for anything but a JSONObject. JSON null values are returned as Java null. Every mutation method
 * throws, so this inspector cannot build or change maps.
 */
package org.apache.hadoop.hive.serde2.objectinspector;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DSSMapObjectInspector extends StandardMapObjectInspector implements DSSBaseInspector {
    private DSSBaseInspector parent;

    public DSSMapObjectInspector(ObjectInspector mapKeyObjectInspector, ObjectInspector mapValueObjectInspector) {
        super(mapKeyObjectInspector, mapValueObjectInspector);
        if (!StringUtils.equals(mapKeyObjectInspector.getTypeName(), "string")) {
            throw new DSSInspectionException(this, "Non-string map keys are not supported by the DSS SequenceFile writer");
        }
    }

    private JSONObject get(Object data) {
        if (data == null || JSONObject.NULL.equals(data)) return null;
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        } else {
            throw new DSSInspectionException(this, "JSONObject expected: " + data);
        }
    }

    @Override
    public int getMapSize(Object data) {
        JSONObject obj = get(data);
        if (obj == null) {
            // A null map yields size -1, which differs from the 0 reported for an empty object.
            return -1;
        }
        return obj.length();
    }

    @Override
    public Object getMapValueElement(Object data, Object key) {
        JSONObject obj = get(data);
        // A null or non-String key returns null instead of failing, the same result as a key the
        // object lacks.
        if (obj == null || key == null || !(key instanceof String)) return null;
        String strKey = (String) key;
        // Checking has first keeps a missing key away from get, which would throw JSONException
        // for it.
        if (obj.has(strKey)) {
            try {
                Object o = obj.get((String) key);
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
    public Map<?, ?> getMap(Object data) {
        JSONObject obj = get(data);
        if (obj == null) {
            return null;
        } else {
            // Builds a new HashMap of plain Java values, so {"a":null,"b":1} becomes a mapped to
            // null and b mapped to 1.
            Map<String, Object> out = new HashMap<>();
            Iterator<?> keys = obj.keys();
            try {
                while (keys.hasNext()) {
                    Object untypedKey = keys.next();
                    // A null or non-String key aborts the whole copy with an exception rather than
                    // skipping that entry.
                    if (untypedKey == null) {
                        throw new DSSInspectionException(this, "Map key cannot be null");
                    } else if (untypedKey instanceof String) {
                        String k = (String) untypedKey;
                        Object o = obj.get(k);
                        if (JSONObject.NULL.equals(o)) o = null;
                        out.put(k, o);
                    } else {
                        throw new DSSInspectionException(this, "Map key should be string but is " + untypedKey.getClass().getSimpleName());
                    }
                }
            } catch (JSONException e) {
                throw new DSSInspectionException(this, e);
            }
            return out;
        }
    }

    @Override
    public Object create() {
        // create, clear, put and remove all throw this same RuntimeException.
        throw new RuntimeException("I am not inspectable");
    }

    @Override
    public Object clear(Object map) {
        throw new RuntimeException("I am not inspectable");
    }

    @Override
    public Object put(Object map, Object key, Object value) {
        throw new RuntimeException("I am not inspectable");
    }

    @Override
    public Object remove(Object map, Object key) {
        throw new RuntimeException("I am not inspectable");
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
