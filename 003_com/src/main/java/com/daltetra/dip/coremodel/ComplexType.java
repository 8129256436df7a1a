/*
 * Describes a column's type as a tree: a base Type, plus object fields for OBJECT or an item type
 * for ARRAY, nested to any depth. fromColumn turns a SchemaColumn tree into this form, and
 * newColumn and updateColumnWithType turn it back, recursing through ObjectField. equals and
 * commonSuperType look at nested structure only for OBJECT and ARRAY.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Represents a type that may be complex (an object or an array, possibly with inner objects, arrays and/or fixed types) */
public class ComplexType {
    public Type type;

    /**
     * Read by newColumn and equals only when type is OBJECT.
     */
    public List<ObjectField> objectFields;

    /**
     * Read by newColumn and equals only when type is ARRAY.
     */
    public ComplexType arrayItemType;

    /** Original SQL type of the column, if any */
    public String originalSQLType;

    public ComplexType(Type type) {
        this.type = type;
    }

    public static class ObjectField {
        public final String name;
        public final ComplexType type;

        /**
         * Wraps a plain Type as a ComplexType with no nested fields or item type.
         */
        public ObjectField(String name, Type type) {
            Preconditions.checkNotNull(type);
            this.name = name;
            this.type = new ComplexType(type);
        }

        public ObjectField(String name, ComplexType type) {
            Preconditions.checkNotNull(type);
            this.name = name;
            this.type = type;
        }

        public SchemaColumn newColumn() {
            return type.newColumn(name);
        }

        public static ObjectField fromColumn(@Nullable SchemaColumn column) {
            // A null column maps to a null field, so fromColumns keeps null entries in place
            // instead of failing.
            if (column == null)
                return null;
            return new ObjectField(column.getName(), ComplexType.fromColumn(column));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ObjectField that = (ObjectField) o;
            // The type comparison recurses through ComplexType.equals, so nested fields and item
            // types must match too.
            return Objects.equals(name, that.name) && Objects.equals(type, that.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type);
        }
    }

    /** Creates a new column of this type; inner object fields and array items are built as new columns too */
    public SchemaColumn newColumn(String columnName) {
        SchemaColumn column = new SchemaColumn(columnName, type);
        column.originalSQLType = originalSQLType;
        // Nested parts are copied only for the matching base type: objectFields set on an ARRAY
        // type, for example, is dropped.
        if (type == Type.OBJECT) {
            column.objectFields = objectFields == null
                    ? null
                    : objectFields.stream().map(ObjectField::newColumn).collect(Collectors.toList());
        } else if (type == Type.ARRAY) {
            column.arrayContent = arrayItemType == null
                    ? null
                    : arrayItemType.newColumn("item");
        }

        return column;
    }

    /** Only updates column TYPE properties */
    public void updateColumnWithType(SchemaColumn column) {
        // Unlike newColumn, this sets objectFields and arrayContent whatever the type is, names
        // the array item "" rather than "item", and keeps the column's own name.
        column.setType(type);
        column.objectFields = objectFields == null
                ? null
                : objectFields.stream().map(ObjectField::newColumn).collect(Collectors.toList());
        column.arrayContent = arrayItemType == null
                ? null
                : arrayItemType.newColumn("");
        column.originalSQLType = originalSQLType;
    }

    @Nullable
    public ComplexType commonSuperType(@Nullable ComplexType other) {
        if (other == null) {
            return null;
        }

        // With equal base types, OBJECT and ARRAY give this only when their nested structure is
        // equal; for example, arrays of INT and of STRING items give null, as nested types are
        // never widened.
        if (type == other.type) {
            switch (type) {
                case OBJECT:
                    return Objects.equals(objectFields, other.objectFields)
                        ? this
                        : null;
                case ARRAY:
                    return Objects.equals(arrayItemType, other.arrayItemType)
                        ? this
                        : null;
                default:
                    return this;
            }
        }

        // Different base types defer to Type.commonSuperType, and the result is flat: nested
        // fields and originalSQLType are not carried over.
        Type commonType = type.commonSuperType(other.type);
        return commonType == null
            ? null
            : new ComplexType(commonType);
    }

    public static ComplexType fromColumn(SchemaColumn column) {
        Preconditions.checkNotNull(column, "column");
        // Recurses through arrayContent and, via fromColumns and ObjectField.fromColumn, through
        // object fields.
        ComplexType result = new ComplexType(column.getType());
        result.objectFields = fromColumns(column.objectFields);
        result.arrayItemType = column.arrayContent == null
                ? null
                : fromColumn(column.arrayContent);
        result.originalSQLType = column.originalSQLType;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ComplexType that = (ComplexType) o;
        // originalSQLType plays no part in equality.
        if (type != that.type) {
            return false;
        }
        switch (type) {
            case OBJECT:
                return Objects.equals(objectFields, that.objectFields);
            case ARRAY:
                return Objects.equals(arrayItemType, that.arrayItemType);
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, objectFields, arrayItemType);
    }

    private static List<ObjectField> fromColumns(List<SchemaColumn> objectFields) {
        if (objectFields == null) {
            return null;
        } else {
            return objectFields.stream().map(ObjectField::fromColumn).collect(Collectors.toList());
        }
    }
}
