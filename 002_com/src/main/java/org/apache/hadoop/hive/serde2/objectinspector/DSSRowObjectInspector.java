/*
 * Exposes a Row as a Hive struct whose field values are parsed on read from the row's string cells
 * into Java values matching each column's type. The constructor builds one Field per schema
 * column, in schema order. Each Field pairs the column with a child inspector from the builder and
 * a Column handle from the factory. Hive looks fields up by index or by case-insensitive name,
 * then calls getStructFieldData, which reads the cell through that handle and converts it. Child
 * inspectors receive this inspector as their parent.
 */
package org.apache.hadoop.hive.serde2.objectinspector;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.hive.HiveSerdeShimsLoader;
import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;
import com.daltetra.dip.input.formats.hive.serde.ObjectInspectorBuilder;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * From Row => Hive StructObject
 */
public class DSSRowObjectInspector extends StructObjectInspector implements DSSBaseInspector {
    /**
     * Shared parser for BOOLEAN cells, used by every instance of this class.
     */
    private static final com.daltetra.dip.shaker.types.Boolean boolMeaning = new com.daltetra.dip.shaker.types.Boolean();
    
    /**
     * Fields in schema order; a field's position here is its fieldID.
     */
    private final List<DSSRowObjectInspector.Field> fieldsByIndex = new ArrayList<>();
    /**
     * The same fields keyed by lower-cased column name; if two columns differ only in case, the
     * later one replaces the earlier here while both stay in fieldsByIndex.
     */
    private final Map<String, DSSRowObjectInspector.Field> fieldsByLowerCaseName = new HashMap<>();
    /**
     * Enclosing inspector, null until setParent is called.
     */
    private DSSBaseInspector parent;

    public DSSRowObjectInspector(ObjectInspectorBuilder objectInspectorBuilder, Schema schema, ColumnFactory cf){
        for (SchemaColumn sc : schema.getColumns()) {
            DSSBaseInspector inspector = objectInspectorBuilder.buildObjectInspector(sc);
            // Links the child back to this row inspector before the field is stored.
            inspector.setParent(this);
            Column col = cf.column(sc.getName());
            Field field = new Field(sc, inspector, col);
            // Read before the add, so the ID equals the field's index: the first column gets 0,
            // the second 1.
            field.fieldID = fieldsByIndex.size();
            fieldsByIndex.add(field);
            fieldsByLowerCaseName.put(sc.getName().toLowerCase(), field);
        }
    }

    @Override
    public List<DSSRowObjectInspector.Field> getAllStructFieldRefs() {
        return fieldsByIndex;
    }

    @Override
    public StructField getStructFieldRef(String s) {
        // The argument is lower-cased here to match the keys of fieldsByLowerCaseName.
        return fieldsByLowerCaseName.get(s.toLowerCase());
    }

    /**
     * A null argument also takes the throwing branch, since null is not an instance of Row.
     */
    private Row getRow(Object o) {
        if (!(o instanceof Row)) {
            throw new RuntimeException("Must be a non-null row");
        } else {
            return (Row)o;
        }
    }

    @Override
    public Object getStructFieldData(Object o, StructField structField) {
        final Row row = getRow(o);
        final DSSRowObjectInspector.Field field = (DSSRowObjectInspector.Field) structField;
        final DSSBaseInspector oi = field.getFieldObjectInspector();
        final Type type = ((DSSRowObjectInspector.Field) structField).getSchemaColumn().getType();
        // Cells come back as strings, so all typing below is done by parsing that string.
        final String val = row.get(field.getColumn());

        // deal with nulls
        if (val == null) return null;
        // A blank cell such as "" or "  " counts as null for every type except STRING, which
        // returns it unchanged.
        if (type != Type.STRING && StringUtils.isBlank(val)) return null;

        // parse according to the column type
        switch(type){
            case TINYINT:
                try {
                    return Byte.valueOf(val);
                } catch (NumberFormatException e) {
                    throw new DSSInspectionException(oi, e);
                }
            case SMALLINT:
                try {
                    return Short.valueOf(val);
                } catch (NumberFormatException e) {
                    throw new DSSInspectionException(oi, e);
                }
            case INT:
                try {
                return Integer.valueOf(val);
                } catch (NumberFormatException e) {
                    throw new DSSInspectionException(oi, e);
                }
            case BIGINT:
                try {
                return Long.valueOf(val);
                } catch (NumberFormatException e) {
                    throw new DSSInspectionException(oi, e);
                }
            case FLOAT:
                try {
                return Float.valueOf(val);
                } catch (NumberFormatException e) {
                    throw new DSSInspectionException(oi, e);
                }
            case DOUBLE:
                try {
                return Double.valueOf(val);
                } catch (NumberFormatException e) {
                    throw new DSSInspectionException(oi, e);
                }
            case BOOLEAN:
                try {
                return boolMeaning.parse(val);
                } catch (NumberFormatException e) {
                    throw new DSSInspectionException(oi, e);
                }
            case STRING:
                return val;
            // Temporal types are converted by the object from HiveSerdeShimsLoader.get(), which is
            // given the field inspector and the raw string.
            case DATE:
                return HiveSerdeShimsLoader.get().asTimestamp(oi, val);
            case DATETIMENOTZ:
                return HiveSerdeShimsLoader.get().asLocalTimestamp(oi, val);
            case DATEONLY:
                return HiveSerdeShimsLoader.get().asDate(oi, val);
            case ARRAY:
                // For JSON types the literal "null" in any case, such as "NULL", also yields null;
                // other text must parse as a JSON array, and on failure the message carries the
                // raw value.
                if (StringUtils.equalsIgnoreCase(val, "null") || StringUtils.isBlank(val)) return null;
                try {
                    return new JSONArray(val);
                } catch (JSONException e) {
                    throw new DSSInspectionException(oi, "Unable to parse JSON array : " + val, e);
                }
            // MAP and OBJECT share one branch, and both become a JSONObject.
            case MAP:
            case OBJECT:
                if (StringUtils.equalsIgnoreCase(val, "null") || StringUtils.isBlank(val)) return null;
                try {
                    return new JSONObject(val);
                } catch (JSONException e) {
                    throw new DSSInspectionException(oi, "Unable to parse JSON object: " + val, e);
                }
            // Any other column type fails when a value is read, not when the inspector is built.
            default:
                throw new DSSInspectionException(oi, "Unsupported type: " + type.name(), null);
        }
    }

    /**
     * Converts every field in schema order; the first field that fails to parse aborts the whole
     * list.
     */
    @Override
    public List<Object> getStructFieldsDataAsList(Object o) {
        List<Object> out = new ArrayList<>();
        for (Field field : fieldsByIndex) {
            out.add(getStructFieldData(o, field));
        }
        return out;
    }

    /**
     * Hive composes the struct type name from the field refs, so it uses the lower-cased names
     * from getFieldName.
     */
    @Override
    public String getTypeName() {
        return org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils.getStandardStructTypeName(this);
    }

    @Override
    public Category getCategory() {
        return Category.STRUCT;
    }

    @Override
    public DSSBaseInspector getParent() {
        return parent;
    }

    @Override
    public void setParent(DSSBaseInspector parent) {
        this.parent = parent;
    }

    /**
     * Struct field bound to one schema column, holding its child inspector and the Column handle
     * used to read its cell from a Row; all three must be non-null.
     */
    public static class Field implements StructField {
        private final SchemaColumn schemaColumn;
        private final DSSBaseInspector inspector;
        private final Column col;
        /**
         * Set by the enclosing row inspector's constructor to the field's index.
         */
        private int fieldID;

        public Field(SchemaColumn schemaColumn, DSSBaseInspector inspector, Column col) {
            this.schemaColumn = Preconditions.checkNotNull(schemaColumn);
            this.inspector = Preconditions.checkNotNull(inspector);
            this.col = Preconditions.checkNotNull(col);
        }

        /**
         * Original column name, while getFieldName lower-cases it to match the keys used by
         * getStructFieldRef.
         */
        public String getCaseSensitiveFieldName() {
            return schemaColumn.getName();
        }

        @Override
        public String getFieldName() {
            return schemaColumn.getName().toLowerCase();
        }

        public Column getColumn(){
            return col;
        }

        public SchemaColumn getSchemaColumn() {
            return schemaColumn;
        }

        @Override
        public DSSBaseInspector getFieldObjectInspector() {
            return inspector;
        }

        public String getFieldComment() {
            return schemaColumn.comment;
        }

        @Override
        public int getFieldID() {
            return fieldID;
        }
    }
}
