/*
 * Builds one JSON object from a Parquet group, with one converter per Parquet field. The
 * converters are made once at construction and each writes its field into the shared current
 * object under the Parquet field name. start() opens a fresh object and end() passes it to the
 * parent, so fields must be converted between those two calls.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.SchemaColumn;

import java.util.List;

import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.Type;
import org.json.JSONObject;

/**
 * Converts a Parquet group with no LIST or MAP annotation into a JSON object, one key per field.
 * Each field is guided by the DSS object field of the same name, when there is one.
 */
class ObjectConverter extends GroupConverter {
    private final ParentValueContainer parent;
    private final Converter[] converters;
    private JSONObject current;

    ObjectConverter(ConverterFactory cf, GroupType groupType, List<SchemaColumn> objectFields, ParentValueContainer parent) {
        this.parent = parent;
        // Indexed like the group's fields, which is how getConverter(i) maps Parquet's field index
        // to its converter.
        this.converters = new Converter[groupType.getFieldCount()];
        for (int i = 0; i < converters.length; i++) {
            final Type fieldType = groupType.getType(i);
            final String fieldName = fieldType.getName();
            SchemaColumn fieldColumn = null;
            // With no object fields, each field is converted with a null column.
            if (objectFields != null) {
                // Match is on the exact, case-sensitive name, and the first matching column wins.
                for (SchemaColumn sc : objectFields) {
                    if (fieldName.equals(sc.getName())) {
                        fieldColumn = sc;
                        break;
                    }
                }
            }
            converters[i] = cf.createConverter(fieldType, fieldColumn, new ParentValueContainer() {
                @Override
                void add(Object value) {
                    // A field with no value in a record is never reported, so its key is absent
                    // from that record's object.
                    current.put(fieldName, value);
                }
            });
        }
    }

    @Override
    public Converter getConverter(int i) {
        return converters[i];
    }

    @Override
    public void start() {
        current = new JSONObject();
    }

    @Override
    public void end() {
        // The object is handed over and cleared, so the next record starts from start() with a
        // fresh object.
        parent.add(current);
        current = null;
    }
}
