/*
 * Describes one column of a schema: its name, a type kept as a string with a lazily resolved Type
 * cache, descriptive metadata, and child columns for object fields, array content and map keys and
 * values, so a column can form a tree. The copy constructor and copyWithNewName clone that tree,
 * while updateColumnContentIfNotNull merges another column's non-null content into this one.
 * getFixedUp builds a repaired copy from possibly corrupt data, and ADAPTER reads and writes the
 * JSON form with Gson, writing only the properties that are set. The with* methods set a field and
 * return this so calls can be chained.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.GsonTypeAdapterUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.j2py.annotations.PyModel;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.beans.Transient;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Annotated as a PyModel and Serializable; the cached otype is transient, so after Java
 * deserialization it is rebuilt by getType.
 */
@PyModel
public class SchemaColumn implements Serializable {
    private static final long serialVersionUID = -1L;

    /**
     * Compared against originalType by hasOriginalType, which matches by prefix, so an
     * originalType of "decimal(10,2)" counts as ORIGINAL_TYPE_DECIMAL.
     */
    public static final String ORIGINAL_TYPE_DAY_DATE = "date_day";
    public static final String ORIGINAL_TYPE_TIMESTAMP_MILLI = "date_milli";
    public static final String ORIGINAL_TYPE_TIMESTAMP_MICRO = "date_micro";
    public static final String ORIGINAL_TYPE_DECIMAL = "decimal";

    /**
     * Leaves type null; a type must be set before getType is called, because getType lowercases
     * the stored string.
     */
    public SchemaColumn() {

    }

    /**
     * setType ignores a null type, so new SchemaColumn(name, null) has no type until one is set
     * later.
     */
    public SchemaColumn(String name, Type type) {
        this.name = name;
        setType(type);
    }
    public SchemaColumn(String name, Type type, int maxLength) {
        this.name = name;
        setType(type);
        this.maxLength = maxLength;
    }

    /**
     * Deep copy: customFields go through JSON.deepCopy and each nested column is copied by calling
     * this constructor recursively, so changes to the copy do not reach the source tree. The type
     * is passed through getType, so the source must have a type.
     */
    public SchemaColumn(SchemaColumn other) {
        this.name = other.getName();
        this.setType(other.getType());
        this.comment = other.comment;
        this.meaning = other.meaning;
        this.maxLength = other.maxLength;
        this.timestampNoTzAsDate = other.timestampNoTzAsDate;
        this.originalType = other.originalType;
        this.originalSQLType = other.originalSQLType;
        this.isColumnEdited = other.isColumnEdited;
        if (other.customFields != null) {
            this.customFields = JSON.deepCopy(other.customFields);
        }
        if (other.objectFields != null) {
            this.objectFields = new ArrayList<SchemaColumn>();
            for (SchemaColumn otherField : other.objectFields) {
                this.objectFields.add(new SchemaColumn(otherField));
            }
        }
        if (other.arrayContent != null) {
            this.arrayContent = new SchemaColumn(other.arrayContent);
        }
        if (other.mapKeys != null) {
            this.mapKeys = new SchemaColumn(other.mapKeys);
        }
        if (other.mapValues != null) {
            this.mapValues = new SchemaColumn(other.mapValues);
        }
    }

    // Copies the non-null content of the given column (meaning, comment, custom fields, complex types) onto this one
    public void updateColumnContentIfNotNull(SchemaColumn columnInRecipe) {
        // Only non-null values replace this column's values. customFields are deep-copied, but
        // objectFields, arrayContent, mapKeys and mapValues are assigned by reference, so both
        // columns then share those children. isColumnEdited is decided separately: an empty
        // comment resets it to false, so a recipe column with comment "" and isColumnEdited true
        // leaves this column unedited; otherwise, including a null comment, the source flag is
        // taken as is.
        if (columnInRecipe.getMeaning() != null) { this.setMeaning(columnInRecipe.getMeaning()); }
        if (columnInRecipe.comment != null) { this.comment = columnInRecipe.comment; }
        if (columnInRecipe.customFields != null) { this.customFields = JSON.deepCopy(columnInRecipe.customFields); }
        if (columnInRecipe.objectFields != null) { this.objectFields = columnInRecipe.objectFields; }
        if (columnInRecipe.arrayContent != null) { this.arrayContent = columnInRecipe.arrayContent; }
        if (columnInRecipe.mapKeys != null) { this.mapKeys = columnInRecipe.mapKeys; }
        if (columnInRecipe.mapValues != null) { this.mapValues = columnInRecipe.mapValues; }

        if (Objects.equals(columnInRecipe.comment, "")) this.isColumnEdited = false;
        else this.isColumnEdited = columnInRecipe.isColumnEdited;
    }

    /**
     * Deep-copies typeSrc through the copy constructor and only then renames the copy, leaving
     * typeSrc unchanged.
     */
    public static SchemaColumn copyWithNewName(String name, SchemaColumn typeSrc) {
        SchemaColumn copied = new SchemaColumn(typeSrc);
        copied.name = name;
        return copied;
    }


    /**
     * type is the string form that is serialized; otype caches its parsed Type, and every type
     * setter resets it to null so getType re-reads the string.
     */
    protected String name;
    protected String type;
    private transient Type otype;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * comment is free text; it doubles as the description in getColumnSummary and controls
     * isColumnEdited in updateColumnContentIfNotNull.
     */
    public String comment;
    public boolean isColumnEdited = false;

    // The original type of the data as reported by the database/server/file
    // Highly opaque and format dependant
    public String originalType;

    // The original SQL type of the data as reported by the database resultsetmetadata
    public String originalSQLType;

    private String meaning;

    /**
     * Package-visible fields filled by getColumnSummary; description stays null when the column
     * has no comment.
     */
    public static class ColumnSummary {
        String columnName;
        String columnType;
        String description;
    }

    // Used for the "downcasted from $meaning" messages
    public String downcastedToStringFromMeaning;
    // If set, this datetime column is "date", but the time portion is dropped so that it can be stored *not* in a timestamp column on the output
    public boolean timestampNoTzAsDate = false;

    /**
     * -1 means no maximum length; the JSON writer emits maxLength only when it is 0 or more, so
     * the default never appears in the output, and reading JSON without it keeps -1.
     */
    public static final int MAX_LENGTH_DEFAULT = -1;

    public int maxLength = MAX_LENGTH_DEFAULT;

    public int getMaxLength() {
        return maxLength;
    }

    public SchemaColumn withMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    /**
     * Uses getType, so the column needs a type; a null or empty comment leaves description null
     * rather than empty.
     */
    public ColumnSummary getColumnSummary() {
        ColumnSummary columnSummary = new ColumnSummary();
        columnSummary.columnName = this.getName();
        if (!StringUtils.isEmpty(comment)) {
            columnSummary.description = comment;
        }
        columnSummary.columnType = this.getType().getName();
        return columnSummary;
    }

    public SchemaColumn withOriginalType(String originalType) {
        this.originalType = originalType;
        return this;
    }

    /**
     * Prefix test: with originalType "date_milli", hasOriginalType("date") is true; a null
     * originalType always gives false.
     */
    public boolean hasOriginalType(String type) {
        return originalType != null && originalType.startsWith(type);
    }
    public SchemaColumn withOriginalSQLType(String originalSQLType) {
        this.originalSQLType = originalSQLType;
        return this;
    }

    /**
     * Assigns directly, so unlike setMeaning the empty-string assertion is not applied.
     */
    public SchemaColumn withForcedMeaning(String meaning) {
        this.meaning = meaning;
        return this;
    }

    public SchemaColumn withTimestampNoTzAsDate(boolean timestampNoTzAsDate) {
        this.timestampNoTzAsDate = timestampNoTzAsDate;
        return this;
    }

    /**
     * Resolves the lowercased type string once and caches the result in otype until withType or
     * setType clears it; a null type string fails here on toLowerCase.
     */
    @Transient
    public Type getType() {
        if (otype == null) {
            otype = Type.forName(type.toLowerCase());
        }
        return otype;
    }

    public String getTypeString() {
        return type;
    }

    /**
     * Stores type.toString() and clears the cache; unlike setType, a null argument is not
     * accepted, since toString is called on it.
     */
    public SchemaColumn withType(Type type) {
        this.type = type.toString();
        otype = null;
        return this;
    }

    /**
     * A null type is ignored, keeping both the previous type string and its cached Type.
     */
    public void setType(Type type) {
        if (type == null) {
            return;
        }
        this.type = type.getName();
        otype = null;
    }

    public String getMeaning() {
        return meaning;
    }

    public void setMeaning(String meaning) {
        // The assertion only runs with Java assertions enabled; otherwise an empty meaning is
        // stored like any other.
        assert (meaning == null || meaning.length() > 0);  // check that we don't serialize '' for an invalid meaning name
        this.meaning = meaning;
    }
    public SchemaColumn withComment(String comment) {
        this.comment = comment;
        return this;
    }

    // Custom fields values for this column. JsonObject whose field names match a custom field definition name
    // and field values match the value of the custom field for this column.
    public JsonObject customFields;

    /**
     * Keeps the given JsonObject itself, so later edits to it are visible through this column.
     */
    public SchemaColumn withCustomFields(JsonObject customFields) {
        this.customFields = customFields;
        return this;
    }


    /**
     * Child key and value columns get the empty name and the default maxLength of -1.
     */
    public static SchemaColumn simpleMap(String name, Type keyType, Type valueType) {
        SchemaColumn sc = new SchemaColumn();
        sc.setName(name);
        sc.setType(Type.MAP);
        sc.mapKeys = new SchemaColumn("", keyType);
        sc.mapValues = new SchemaColumn("", valueType);
        return sc;
    }

    /**
     * Same as above, but each child carries its own maxLength.
     */
    public static SchemaColumn simpleMap(String name, Type keyType, int keyMaxLength, Type valueType, int valueMaxLength) {
        SchemaColumn sc = new SchemaColumn();
        sc.setName(name);
        sc.setType(Type.MAP);
        sc.mapKeys = new SchemaColumn("", keyType, keyMaxLength);
        sc.mapValues = new SchemaColumn("", valueType, valueMaxLength);
        return sc;
    }

    /**
     * The content column is unnamed, like the map children.
     */
    public static SchemaColumn simpleArray(String name, Type contentType) {
        SchemaColumn sc = new SchemaColumn();
        sc.setName(name);
        sc.setType(Type.ARRAY);
        sc.arrayContent = new SchemaColumn("", contentType);
        return sc;
    }

    public static SchemaColumn simpleArray(String name, Type contentType, int maxLength) {
        SchemaColumn sc = new SchemaColumn();
        sc.setName(name);
        sc.setType(Type.ARRAY);
        sc.arrayContent = new SchemaColumn("", contentType, maxLength);
        return sc;
    }


    /**
     * True only for a DATE column flagged timestampNoTzAsDate and outside a managed dataset; in a
     * managed dataset the same column reports false.
     */
    public boolean isUpcastedTimestampTz(boolean inManagedDataset) {
        return getType() == Type.DATE && timestampNoTzAsDate && !inManagedDataset;
    }

    /**
     * Children used by the nested types: objectFields for OBJECT, arrayContent for ARRAY, mapKeys
     * and mapValues for MAP, as getFixedUp keeps them only for the matching type.
     */
    public List<SchemaColumn> objectFields;
    public SchemaColumn arrayContent;
    public SchemaColumn mapKeys;
    public SchemaColumn mapValues;

    // this method is robust to reading from corrupted files
    public SchemaColumn getFixedUp() {
        // Builds a new column instead of changing this one; scalar properties are copied and
        // customFields deep-copied before the type is checked.
        SchemaColumn sc = new SchemaColumn();
        sc.name = name;
        sc.timestampNoTzAsDate = timestampNoTzAsDate;
        sc.comment = comment;
        if (customFields != null) {
            sc.customFields = JSON.deepCopy(customFields);
        }
        sc.meaning = meaning;
        sc.maxLength = maxLength;
        sc.originalType = originalType;
        sc.originalSQLType = originalSQLType;
        sc.isColumnEdited = isColumnEdited;

        // ensure type is valid
        boolean notFound = true;
        // The type string must equal some Type's name exactly, case included, and the loop checks
        // every value; a null or unmatched string falls back to STRING.
        for (Type t : Type.values()) {
            if (StringUtils.equals(t.getName(), type)) {
                sc.setType(t);
                notFound = false;
            }
        }
        if (notFound ) {
            sc.setType(Type.STRING);
        }

        // Children are repaired recursively for the resulting type only; a missing child becomes
        // an unnamed STRING column, and children of other kinds are dropped, so a STRING column
        // with a stale arrayContent loses it.
        switch (sc.getType()) {
        case MAP:
            if (this.mapKeys == null) {
                sc.mapKeys = new SchemaColumn(null, Type.STRING);
            } else {
                sc.mapKeys = this.mapKeys.getFixedUp();
            }
            if (this.mapValues == null) {
                sc.mapValues = new SchemaColumn(null, Type.STRING);
            } else {
                sc.mapValues = this.mapValues.getFixedUp();
            }
            break;

        case OBJECT:
            {
                // OBJECT always gets a list, possibly empty; null entries in the source list are
                // skipped, which shifts the indices used for generated names.
                sc.objectFields = new ArrayList<SchemaColumn>();
                if (objectFields != null) {
                    for (SchemaColumn field : objectFields) {
                        if (field != null) {
                            SchemaColumn fixed = field.getFixedUp();
                            sc.objectFields.add(fixed);
                        }
                    }
                }

                // Explicit names go through the transmogrifier first and blank ones after, both
                // with the same instance, so a generated name like field_2 is produced only once
                // every explicit name has been seen.
                StringTransmogrifier transmogrifier = new StringTransmogrifier();

                for (SchemaColumn field : sc.objectFields) {
                    if (!StringUtils.isBlank(field.name)) {
                        field.name = transmogrifier.transmogrify(field.name); // this ensure no duplicates
                    }
                }

                // i is the position in the repaired list: fields "a", "" and "b" give the blank
                // one the base name field_1.
                for (int i = 0; i < sc.objectFields.size(); ++i) {
                    SchemaColumn field = sc.objectFields.get(i);
                    if (StringUtils.isBlank(field.name)) {
                        field.name = transmogrifier.transmogrify("field_" + i);
                    }
                }
            }
            break;

        case ARRAY:
            if (this.arrayContent == null) {
                sc.arrayContent = new SchemaColumn(null, Type.STRING);
            } else {
                sc.arrayContent = this.arrayContent.getFixedUp();
            }
            break;

        default:
            break;

        }
        return sc;
    }

    /**
     * Reads and writes the JSON form. read skips unknown property names, leaves defaults in place
     * when a value is JSON null, and reads nested columns by calling read recursively; it stores
     * the type string unchecked and leaves otype null, so the Type is resolved on the first
     * getType call.
     */
    public static final TypeAdapter<SchemaColumn> ADAPTER = new TypeAdapter<SchemaColumn>() {
        public SchemaColumn read(final JsonReader in) throws IOException {
            SchemaColumn ft = new SchemaColumn();
            in.beginObject();
            while (in.hasNext()) {
                switch (in.nextName()) {
                case "name":
                    ft.name = GsonTypeAdapterUtils.nullSafeNextString(in);
                    break;
                case "type":
                    ft.type = GsonTypeAdapterUtils.nullSafeNextString(in);
                    break;
                case "comment":
                    ft.comment = GsonTypeAdapterUtils.nullSafeNextString(in);
                    break;
                case "customFields":
                    if (GsonTypeAdapterUtils.nextTokenIsNotNull(in)) {
                        ft.customFields = JSON.gson().fromJson(in, JsonObject.class);
                    }
                    break;

                case "originalType":
                    ft.originalType = GsonTypeAdapterUtils.nullSafeNextString(in);
                    break;

                case "originalSQLType":
                    ft.originalSQLType = GsonTypeAdapterUtils.nullSafeNextString(in);
                    break;

                case "meaning":
                    ft.meaning = GsonTypeAdapterUtils.nullSafeNextString(in);
                    break;

                case "downcastedToStringFromMeaning":
                    ft.downcastedToStringFromMeaning = GsonTypeAdapterUtils.nullSafeNextString(in);
                    break;

                case "timestampNoTzAsDate":
                    if (GsonTypeAdapterUtils.nextTokenIsNotNull(in)) {
                        ft.timestampNoTzAsDate = in.nextBoolean();
                    }
                    break;

                case "maxLength":
                    if (GsonTypeAdapterUtils.nextTokenIsNotNull(in)) {
                        ft.maxLength = in.nextInt();
                    }
                    break;

                case "isColumnEdited":
                    if (GsonTypeAdapterUtils.nextTokenIsNotNull(in)) {
                        ft.isColumnEdited = in.nextBoolean();
                    }
                    break;

                case "objectFields":
                    if (GsonTypeAdapterUtils.nextTokenIsNotNull(in)) {
                        ft.objectFields = new ArrayList<SchemaColumn>();
                        in.beginArray();
                        while (in.hasNext()) {
                            ft.objectFields.add(read(in));
                        }
                        in.endArray();
                    }
                    break;

                case "arrayContent":
                    if (GsonTypeAdapterUtils.nextTokenIsNotNull(in)) {
                        ft.arrayContent = read(in);
                    }
                    break;

                case "mapKeys":
                    if (GsonTypeAdapterUtils.nextTokenIsNotNull(in)) {
                        ft.mapKeys = read(in);
                    }
                    break;

                case "mapValues":
                    if (GsonTypeAdapterUtils.nextTokenIsNotNull(in)) {
                        ft.mapValues = read(in);
                    }
                    break;

                default:
                    in.skipValue();
                    break;
                }
            }
            in.endObject();
            return ft;
        }

        // A null column becomes JSON null, which also covers null entries inside objectFields.
        // name and type are always written; other properties only when set: strings and
        // customFields when non-null, booleans when true, maxLength when not negative.
        public void write(final JsonWriter out, final SchemaColumn cl) throws IOException {
            if (cl == null) {
                out.nullValue();
            } else {
                out.beginObject();
                // In pretty printing an empty indent keeps this column's own properties on one
                // line, while the objectFields array switches back to two spaces so each child
                // object starts on a new line; the indent is restored after endObject for the
                // enclosing output.
                if (JSON.isInPrettyPrinting()) {
                    out.setIndent("");  // makes the output more compact
                }
                out.name("name").value(cl.name);
                out.name("type").value(cl.type);
                if (cl.comment != null) {
                    out.name("comment").value(cl.comment);
                }
                if (cl.customFields != null) {
                    out.name("customFields");
                    JSON.gson().toJson(cl.customFields, out);
                }
                if (cl.originalType != null) {
                    out.name("originalType").value(cl.originalType);
                }

                if (cl.originalSQLType != null) {
                    out.name("originalSQLType").value(cl.originalSQLType);
                }

                if (cl.meaning != null) {
                    out.name("meaning").value(cl.meaning);
                }

                if (cl.downcastedToStringFromMeaning != null) {
                    out.name("downcastedToStringFromMeaning").value(cl.downcastedToStringFromMeaning);
                }

                if (cl.timestampNoTzAsDate) {
                    out.name("timestampNoTzAsDate").value(cl.timestampNoTzAsDate);
                }

                if (cl.isColumnEdited) {
                    out.name("isColumnEdited").value(cl.isColumnEdited);
                }

                if (cl.maxLength >= 0) {
                    out.name("maxLength").value(cl.maxLength);
                }

                if (cl.objectFields != null) {
                    out.name("objectFields");
                    out.beginArray();
                    if (JSON.isInPrettyPrinting()) {
                        out.setIndent("  ");
                    }
                    for (SchemaColumn cl2 : cl.objectFields) {
                        write(out, cl2);
                    }
                    out.endArray();
                }
                if (cl.arrayContent != null) {
                    out.name("arrayContent");
                    write(out, cl.arrayContent);
                }
                if (cl.mapKeys != null) {
                    out.name("mapKeys");
                    write(out, cl.mapKeys);
                }
                if (cl.mapValues != null) {
                    out.name("mapValues");
                    write(out, cl.mapValues);
                }
                out.endObject();
                if (JSON.isInPrettyPrinting()) {
                    out.setIndent("  ");
                }
            }
        }
    };

    /**
     * Shows only the name, the raw type string and originalType, so it never triggers getType.
     */
    @Override
    public String toString() {
        return "Column {name='" + name + '\'' +
            ", type='" + type + '\'' +
            ", originalType='" + originalType + '\'' +
            '}';
    }
}
