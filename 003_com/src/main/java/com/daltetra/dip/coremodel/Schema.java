/*
 * Models a table schema as an ordered, public, mutable list of SchemaColumn, together with a
 * userModified flag and free-form JSON metadata. Name lookups scan the list in order and take the
 * first match. Copying goes through SchemaColumn's copy constructor or JSON.deepCopy. The
 * hand-written Gson adapter, together with SchemaColumn's adapter, becomes active for JSON only
 * after registerAdapters has run.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.GsonTypeAdapterUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.beans.Transient;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;

/**
 * This is a schema for a table: an ordered list of columns.
 *
 */
public class Schema implements Serializable {
    private static final long serialVersionUID = -1;

    /**
     * List order is column order; prettyPrint, getColumnIndex and the JSON form all follow it.
     */
    public List<SchemaColumn> columns = new ArrayList<>();

    public boolean userModified;

    /**
     * Deep-copied by the copy constructor, and written to JSON only when non-null.
     */
    public JsonObject metadata;

    public Schema() {
        // No-args constructor, used when deserializing
    }

    /**
     * The result follows the order of columnNames, shares the same SchemaColumn instances and
     * drops metadata; a name given twice yields the column twice, and the first missing name
     * throws.
     */
    public Schema filter(List<String> columnNames) {
        List<SchemaColumn> filteredColumns = new ArrayList<>();
        for (String columnName : columnNames) {
            SchemaColumn column = getColumn(columnName);
            if (column == null) {
                throw new IllegalArgumentException("The schema does not contain any column names " + columnName);
            }
            filteredColumns.add(column);
        }
        return new Schema(filteredColumns, userModified);
    }

    public Schema(List<SchemaColumn> columns, boolean userModified) {
        // The list is kept as given, so later changes to it show up in this schema.
        this.columns = columns;
        this.userModified = userModified;
    }

    public Schema(Schema other) {
        // A null argument yields an empty schema with userModified false and null metadata.
        if (other != null) {
            userModified = other.userModified;
            for (SchemaColumn col : other.columns) {
                columns.add(new SchemaColumn(col));
            }
            metadata = other.metadata != null ? (JsonObject) JSON.deepCopy(other.metadata) : null;
        }
    }

    public Schema getCopy() {
        return new Schema(this);
    }

    public String prettyPrint(int indent) {
        StringBuilder sb = new StringBuilder();
        for (SchemaColumn sc : columns) {
            // Each line is prefixed by indent spaces; an indent of 0 or less adds none.
            for (int i = 0; i < indent; ++i)
                sb.append(' ');
            sb.append(sc.name + " " + sc.type + "\n");
        }
        return sb.toString();
    }

    /** True if the other schema has the same columns and settings, as serialized */
    public boolean isEqual(Schema other) {
        // Compares serialized JSON text, so column order, userModified and metadata all have to
        // match.
        return other != null && JSON.json(this).equals(JSON.json(other));
    }

    /** One-line form of prettyPrint: "name type, name type" */
    public String compactPrettyPrint() {
        StringBuilder sb = new StringBuilder();
        for (SchemaColumn sc : columns) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(sc.name + " " + sc.type);
        }
        return sb.toString();
    }

    public void addColumn(SchemaColumn sc) {
        // Stores JSON.deepCopy(sc), not sc itself, unlike addColumn(name, type) and
        // updateOrAddColumn.
        columns.add(JSON.deepCopy(sc));
    }

    public void addColumns(Iterable<SchemaColumn> columns) {
        for (SchemaColumn sc : columns)
            addColumn(sc);
    }

    public Schema withColumn(SchemaColumn sc) {
        // Mutates this schema and returns it for chaining; no new schema is made.
        addColumn(sc);
        return this;
    }

    public void removeColumn(String name) {
        // Removes every column with that name, not only the first; name must not be null, since
        // name.equals is called on it.
        for (ListIterator<SchemaColumn> it = columns.listIterator(); it.hasNext();) {
            SchemaColumn col = it.next();
            if (name.equals(col.getName()))
                it.remove();
        }
    }

    public void addColumn(String name, Type type) {
        SchemaColumn column = new SchemaColumn(name, type);
        // Appended without any duplicate-name check.
        columns.add(column);
    }

    public Schema withColumn(String name, Type type) {
        addColumn(name, type);
        return this;
    }

    /**
     * Transforms a string to a new string suitable for use as a column name, but without having duplicates with any
     * string of the schema
     * 
     */
    public String transmogrify(String name) {
        // Seeds the transmogrifier with existing names so the result avoids them; the returned
        // name is not added to the schema.
        StringTransmogrifier st = new StringTransmogrifier();
        for (SchemaColumn sc : columns)
            st.addAlreadyTransmogrifiedAcceptDupes(sc.name);
        return st.transmogrify(name);

    }

    @Transient
    public List<SchemaColumn> getColumns() {
        return columns;
    }

    public SchemaColumn getColumn(String name) {
        for (SchemaColumn col : getColumns()) {
            // StringUtils.equals is null-safe, so a null name matches a column whose name is null.
            if (StringUtils.equals(col.getName(), name)) {
                return col;
            }
        }
        return null;
    }

    public boolean hasColumn(String name) {
        return getColumn(name) != null;
    }

    public boolean hasColumns() {
        return columns != null && !columns.isEmpty();
    }

    public SchemaColumn getColumnOrDefault(String name, Type defaultType) {
        SchemaColumn column = getColumn(name);
        if (column == null) {
            // The default column is returned but not added to the schema.
            column = new SchemaColumn(name, defaultType);
        }
        return column;
    }

    public Integer getColumnIndex(String name) {
        List<SchemaColumn> cols = getColumns();
        for (int i = 0; i < cols.size(); ++i) {
            if (StringUtils.equals(cols.get(i).getName(), name)) {
                return i;
            }
        }
        // Returns null, not -1, for a missing name, so unboxing the result to int would throw.
        return null;
    }

    public void updateOrAddColumn(SchemaColumn newColumn) {
        for (int i = 0; i < columns.size(); ++i) {
            String name = columns.get(i).getName();
            // A match replaces the column at the same index and keeps its position; a column with
            // a null name never matches, and without a match the new column is appended.
            if (name != null && name.equals(newColumn.name)) {
                columns.set(i, newColumn);
                return;
            }
        }
        columns.add(newColumn);
    }

    public void updateColumn(String oldName, SchemaColumn newColumn) {
        for (int i = 0; i < columns.size(); ++i) {
            if (oldName.equals(columns.get(i).getName())) {
                columns.set(i, newColumn);
                return;
            }
        }
        // This assert only runs when assertions are enabled; otherwise a missing name is silently
        // ignored.
        assert false : "Could not update column " + oldName + ", not found";
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("Schema:");
        for (SchemaColumn col : getColumns()) {
            // Every name gets a trailing comma, e.g. columns a and b give "Schema:a,b,".
            result.append(col.getName()).append(",");
        }
        return result.toString();
    }


    /**
     * Returns this schema as a single schema column
     */
    public SchemaColumn asColumn() {
        SchemaColumn sc = new SchemaColumn("root", Type.OBJECT);
        // The root column shares this schema's list, so changes to its objectFields change this
        // schema.
        sc.objectFields = getColumns();
        return sc;
    }

    /**
     * Brings a schema in the V2 type system back to the types of a V1 dataset, which has no
     * DATETIMENOTZ and no DATEONLY: datetimes without time zone become strings, and date-only
     * columns become strings when the schema comes from Hive (as V1 Hive datasets read them) and
     * dates otherwise.
     */
    public void rewindTypesToV1FromOrigin(String origin) {
        for (SchemaColumn sc : columns) {
            if (sc.getType() == Type.DATETIMENOTZ) {
                sc.setType(Type.STRING);
            } else if (sc.getType() == Type.DATEONLY) {
                // "hive".equals is null-safe: a null origin turns DATEONLY into DATE.
                sc.setType("hive".equals(origin) ? Type.STRING : Type.DATE);
            }
        }
    }

    public Schema fixup() {
        // Wrapping the columns in a root OBJECT column lets getFixedUp treat the whole schema as
        // one column tree; its fixed-up fields then replace the columns of a deep copy, so
        // userModified and metadata carry over and this schema is untouched.
        SchemaColumn fakeRootColumn = new SchemaColumn("root", Type.OBJECT);
        fakeRootColumn.objectFields = columns;
        Schema out = (Schema) JSON.deepCopy(this);
        out.columns = fakeRootColumn.getFixedUp().objectFields;
        return out;
    }

    // -----------------------------------------------------------------------------------------------------------------------

    public static void registerAdapters() {
        JSON.registerAdapter(Schema.class, ADAPTER);
        JSON.registerAdapter(SchemaColumn.class, SchemaColumn.ADAPTER);
    }

    static final TypeAdapter<Schema> ADAPTER = new TypeAdapter<Schema>() {
        // Metadata is read and written with a plain Gson JsonObject adapter.
        TypeAdapter<JsonObject> jsonObjectAdapter = new Gson().getAdapter(JsonObject.class);

        @Override
        public Schema read(JsonReader in) throws IOException {
            // A JSON null yields a null schema; the null token is consumed so the reader stays in
            // step.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            Schema schema = new Schema();
            in.beginObject();
            while (in.hasNext()) {
                // Unknown keys are skipped; a missing key leaves its default: an empty column
                // list, false, or null metadata.
                switch (in.nextName()) {
                    case "columns":
                        in.beginArray();
                        while (in.hasNext()) {
                            schema.columns.add(SchemaColumn.ADAPTER.read(in));
                        }
                        in.endArray();
                        break;
                    case "metadata":
                        schema.metadata = jsonObjectAdapter.read(in);
                        break;
                    case "userModified":
                        // A JSON null userModified leaves the field false.
                        if (GsonTypeAdapterUtils.nextTokenIsNotNull(in)) {
                            schema.userModified = in.nextBoolean();
                        }
                        break;
                    default:
                        in.skipValue();
                }
            }
            in.endObject();
            return schema;
        }

        @Override
        public void write(JsonWriter out, Schema value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            // Columns are omitted when the list is null, userModified is always written, and
            // metadata only when set, e.g. {"columns":[...],"userModified":false}.
            if (value.columns != null) {
                out.name("columns").beginArray();
                for (SchemaColumn column : value.columns) {
                    SchemaColumn.ADAPTER.write(out, column);
                }
                out.endArray();
            }
            out.name("userModified").value(value.userModified);
            if(value.metadata != null) {
                out.name("metadata");
                jsonObjectAdapter.write(out, value.metadata);
            }
            out.endObject();
        }
    };
}
