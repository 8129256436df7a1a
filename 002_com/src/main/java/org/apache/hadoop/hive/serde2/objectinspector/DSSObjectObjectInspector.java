/*
 * Exposes a parsed JSON object to Hive as a struct whose fields are fixed at construction from
 * parallel lists of names and inspectors. Each field keeps its list position as its ID and is
 * stored in order in fieldsByIndex. Each field is also indexed by its lowercased name in
 * fieldsByNames. Values are read by the name exactly as given, so JSON keys match case-sensitively
 * while Hive sees lowercased names. Absent keys and JSON null both read as null, and a value that
 * is not a JSONObject raises DSSInspectionException.
 */
package org.apache.hadoop.hive.serde2.objectinspector;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DSSObjectObjectInspector extends StructObjectInspector implements DSSBaseInspector {

    private final List<Field> fieldsByIndex = new ArrayList<>();
    private final Map<String,Field> fieldsByNames = new HashMap<>();
    private DSSBaseInspector parent;

    private static class Field implements StructField {
        public final String name;
        public final ObjectInspector oi;
        /**
         * The outer constructor sets this to the field's list position after creating the field,
         * which is why it is not final.
         */
        private int fieldID;

        private Field(String name, ObjectInspector oi) {
            this.name = name;
            this.oi = oi;
        }

        public String getCaseSensitiveFieldName() {
            return name;
        }

        @Override
        public String getFieldName() {
            return name.toLowerCase();
        }

        public String getFieldComment() {
            return null;
        }

        @Override
        public int getFieldID() {
            return fieldID;
        }

        @Override
        public ObjectInspector getFieldObjectInspector() {
            return oi;
        }
    }

    public DSSObjectObjectInspector(List<String> names, List<? extends ObjectInspector> ois) {
        // The assert runs only with assertions enabled; otherwise a shorter ois list throws
        // IndexOutOfBoundsException and extra inspectors are ignored.
        assert(names.size() == ois.size());
        for (int i=0; i<names.size(); ++i) {
            Field field = new Field(names.get(i), ois.get(i));
            field.fieldID = i;
            fieldsByIndex.add(field);
            // Names that differ only in case share one map key, so the later field replaces the
            // earlier one here while both stay in the list.
            fieldsByNames.put(names.get(i).toLowerCase(), field);
        }
    }
    @Override
    public List<? extends StructField> getAllStructFieldRefs() {
        return fieldsByIndex;
    }

    @Override
    public StructField getStructFieldRef(String s) {
        // The map holds lowercased keys, so only a lowercase name finds a field and any other name
        // returns null.
        return fieldsByNames.get(s);
    }
    private JSONObject get(Object data) {
        if (data == null || JSONObject.NULL.equals(data)) return null;
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        } else {
            throw new DSSInspectionException(this, "JSONObject expected : " + data);
        }
    }

    @Override
    public Object getStructFieldData(Object data, StructField structField) {
        JSONObject obj = get(data);
        if (obj != null) {
            Object ret = null;
            try {
                // A StructField of any other class makes this cast throw ClassCastException.
                Field sf = (Field)structField;
                if (obj.has(sf.getCaseSensitiveFieldName())) {
                    ret = obj.get(((Field)structField).getCaseSensitiveFieldName());
                }
            } catch (JSONException e) {
                throw new DSSInspectionException(this, e);
            }
            if (JSONObject.NULL.equals(ret)) ret = null;
            return ret;
        } else {
            return null;
        }
    }

    @Override
    public List<Object> getStructFieldsDataAsList(Object o) {
        List<Object> out = new ArrayList<>();
        for (StructField field : this.fieldsByIndex) {
            // Values come back in field-ID order, with null for each field the object lacks, or
            // for every field when o is null.
            out.add(getStructFieldData( o, field));
        }
        return out;
    }

    /** Not sure what to return, return same value as StandardStructObjectInspector */
    @Override
    public String getTypeName() {
        return ObjectInspectorUtils.getStandardStructTypeName(this);
    }

    /** Not sure what to return, return same value as StandardStructObjectInspector */
    @Override
    public Category getCategory() {
        return Category.STRUCT;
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
