package com.daltetra.dip.sql.bigquery;

import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.FieldList;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.common.base.Objects;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Field {
    public String name;
    public String type;
    public String mode;
    public List<Field> fields;
    public String description;

    /**
     * mode, fields and description stay null. A null mode is never treated as REPEATED by
     * toSQLTypeString.
     */
    public static Field of(String name, String type) {
        Field field = new Field();
        field.name = name;
        field.type = type;
        return field;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Field field = (Field) o;
        return Objects.equal(name, field.name) &&
                Objects.equal(type, field.type) &&
                Objects.equal(mode, field.mode) &&
                Objects.equal(fields, field.fields) &&
                Objects.equal(description, field.description);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, type, mode, fields, description);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Subfields are converted recursively; a null fields list builds a field with no subfield
     * list. mode and description are passed to the builder when they are not null.
     */
    public com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field toField() {
        LegacySQLTypeName typeName = LegacySQLTypeName.valueOf(type);
        com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field.Builder fieldBuilder;
        if (fields == null) {
            fieldBuilder = com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field.newBuilder(name, typeName);
        } else {
            fieldBuilder = com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field.newBuilder(name, typeName,
                    FieldList.of(fields.stream().map(Field::toField).collect(Collectors.toList())));
        }
        if (mode != null) {
            fieldBuilder.setMode(com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Field.Mode.valueOf(mode));
        }
        if (description != null) {
            fieldBuilder.setDescription(description);
        }
        return fieldBuilder.build();
    }

    /**
     * Returns the SQL type string for a field (struct, array (&lt;repeated&gt;), ...).
     *
     * <p>Array (&lt;repeated&gt;) are usually represented as NAME &lt;TYPE&gt; REPEATED. This is not valid in SQL,
     * this method returns an Array or Struct type definition
     *
     * @param asArrayContent to be set to <code>true</code> if the content of an array is conveyed by this field,
     *                       <code>false</code> otherwise
     * @return the SQL type definition for this field
     */
    public String toSQLTypeString(boolean asArrayContent) {
        // For example, a REPEATED field with subfields a INT64 and b STRING gives ARRAY<STRUCT<`a`
        // INT64, `b` STRING>>. The recursive call passes true so the same field is not wrapped
        // twice.
        if ("REPEATED".equals(mode) && !asArrayContent) {
            return String.format("ARRAY<%s>", this.toSQLTypeString(true));
        } else {
            if (fields != null && !fields.isEmpty()) {
                List<String> fieldsDefs = new ArrayList<>();
                for (Field field : fields) {
                    // Passes false so a REPEATED subfield gets its own ARRAY wrapper.
                    String fieldType = field.toSQLTypeString(false);
                    fieldsDefs.add(String.format("`%s` %s", field.name, fieldType));
                }
                return String.format("STRUCT<%s>", String.join(", ", fieldsDefs));
            } else {
                // An empty fields list is treated like null, giving the plain type.
                return type;
            }
        }
    }
}
