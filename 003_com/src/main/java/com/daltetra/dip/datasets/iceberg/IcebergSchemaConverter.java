/*
 * Translates schemas between the dataset model and Iceberg in both directions and checks whether a
 * dataset schema matches an Iceberg one. The Iceberg-to-dataset conversion walks columns
 * recursively and widens types that have no exact counterpart, such as decimal to DOUBLE and
 * unsupported types to STRING. The dataset-to-Iceberg conversion threads a counter so that every
 * field, list element, map key and map value gets its own id. The compatibility check matches
 * columns by name, optionally ignoring case, compares types by converting the Iceberg side, and
 * recurses into arrays, maps and objects, returning the first mismatch it finds.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Types;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.mutable.MutableInt;

public class IcebergSchemaConverter {
    
    /**
     * Affects only name matching in isCompatible, through normalizeIdentifier; neither conversion
     * reads it.
     */
    public final boolean caseInsensitive;

    /**
     * Result of a check; reason is set only by nok and stays null for ok.
     */
    public static class SchemaCompatibility {
        public boolean ok;
        public String reason;
        
        public static SchemaCompatibility ok() {
            SchemaCompatibility ret = new SchemaCompatibility();
            ret.ok = true;
            return ret;
        }
        public static SchemaCompatibility nok(String reason) {
            SchemaCompatibility ret = new SchemaCompatibility();
            ret.ok = false;
            ret.reason = reason;
            return ret;
        }
    }
    
    public IcebergSchemaConverter(boolean caseInsensitive) {
        this.caseInsensitive = caseInsensitive;
    }
    
    public Schema convert(com.daltetra.dss.shadelib.org.apache.iceberg.Schema icebergSchema) {
        Schema ret = new Schema();
        
        for (Types.NestedField column : icebergSchema.columns()) {
            ret.addColumn(convert(column));
        }
        
        return ret;
    }
    
    /**
     * Maps one Iceberg field to a dataset column of the same name, recursing into list, map and
     * struct types.
     */
    private SchemaColumn convert(Types.NestedField column) {
        
        // Unfortunately, TimestampNanoType does not extend TimestampType
        if (column.type().typeId() == IcebergUtils.getTimestampNanoTypeId()) {
            if (((Types.TimestampNanoType) column.type()).shouldAdjustToUTC()) {
                return new SchemaColumn(column.name(), Type.DATE);
            } else {
                return new SchemaColumn(column.name(), Type.DATETIMENOTZ);
            }
        }
        
        switch (column.type().typeId()) {
            case BOOLEAN:
                return new SchemaColumn(column.name(), Type.BOOLEAN);
            case INTEGER:
                return new SchemaColumn(column.name(), Type.INT);
            case LONG:
                return new SchemaColumn(column.name(), Type.BIGINT);
            case FLOAT:
                return new SchemaColumn(column.name(), Type.FLOAT);
            case DOUBLE:
            // DECIMAL shares the DOUBLE mapping, so the dataset side never sees a decimal type.
            case DECIMAL:
                return new SchemaColumn(column.name(), Type.DOUBLE);
            case FIXED:
            case STRING:
                return new SchemaColumn(column.name(), Type.STRING);
            case TIMESTAMP:
                // Mirrors convertType, which maps DATE to a zoned timestamp and DATETIMENOTZ to an
                // unzoned one, so both types survive a round trip.
                if (((Types.TimestampType)column.type()).shouldAdjustToUTC()) {
                    return new SchemaColumn(column.name(), Type.DATE);
                } else {
                    return new SchemaColumn(column.name(), Type.DATETIMENOTZ);
                }
            case DATE:
                return new SchemaColumn(column.name(), Type.DATEONLY);
                // no timezone in iceberg
            case LIST:
                Types.ListType listType = column.type().asListType();
                SchemaColumn ret = new SchemaColumn(column.name(), Type.ARRAY);
                // The element type is wrapped in a synthetic optional field with id 0 so that this
                // same method can convert it; the resulting column is named "element".
                ret.arrayContent = convert(Types.NestedField.optional(0, "element", listType.elementType()));
                return ret;
            case MAP:
                Types.MapType mapType = (Types.MapType)column.type();
                SchemaColumn ret2 = new SchemaColumn(column.name(), Type.MAP);
                ret2.mapKeys = convert(Types.NestedField.optional(0, "key", mapType.keyType()));
                ret2.mapValues = convert(Types.NestedField.optional(0, "value", mapType.valueType()));
                return ret2;
            case STRUCT:
                Types.StructType structType = (Types.StructType)column.type();
                SchemaColumn ret3 = new SchemaColumn(column.name(), Type.OBJECT);
                // The struct is turned into a schema so that the top-level convert handles its
                // fields, and its column list is taken from the result.
                ret3.objectFields = convert(structType.asSchema()).columns;
                return ret3;
            
            // The following cases are not supported
            case BINARY:
            case TIME:
            default:
                return new SchemaColumn(column.name(), Type.STRING);
        }        
    }
    
    /**
     * Lowercases with the default locale when case-insensitive, so "UserId" and "userid" become
     * the same map key.
     */
    private String normalizeIdentifier(String name) {
        return caseInsensitive ? name.toLowerCase() : name;
    }
    
    public SchemaCompatibility isCompatible(Schema dssSchema, com.daltetra.dss.shadelib.org.apache.iceberg.Schema icebergSchema) {
        return isCompatible(dssSchema.columns, icebergSchema.columns(), "root");
    }
    
    /**
     * Compares one level of columns by name; position is a path string used only in failure
     * messages.
     */
    private SchemaCompatibility isCompatible(List<SchemaColumn> dssColumns, List<Types.NestedField> icebergColumns, String position) {
        // Counts are compared on the raw lists, before any names collapse together in the maps
        // below.
        if (dssColumns.size() != icebergColumns.size()) {
            return SchemaCompatibility.nok("Differing number of columns at " + position + " : " + dssColumns.size() + " in DSS, " + icebergColumns.size() + " in Iceberg");
        }
        
        Map<String, SchemaColumn> dssColumnsMap = Maps.newHashMap();
        dssColumns.stream().forEach(sc -> dssColumnsMap.put(normalizeIdentifier(sc.getName()), sc));
        
        Map<String, Types.NestedField> icebergColumnsMap = Maps.newHashMap();
        icebergColumns.stream().forEach(nf -> icebergColumnsMap.put(normalizeIdentifier(nf.name()), nf));
        
        Set<String> dssNotIceberg = Sets.difference(dssColumnsMap.keySet(), icebergColumnsMap.keySet());
        Set<String> icebergNotDSS = Sets.difference(icebergColumnsMap.keySet(), dssColumnsMap.keySet());
        
        // Names present only in the dataset schema are reported before names present only in
        // Iceberg.
        if (!dssNotIceberg.isEmpty()) {
            return SchemaCompatibility.nok("Columns in DSS but not in Iceberg : " + dssNotIceberg.stream().collect(Collectors.joining(", ")));
        }
        if (!icebergNotDSS.isEmpty()) {
            return SchemaCompatibility.nok("Columns in Iceberg but not in DSS : " + icebergNotDSS.stream().collect(Collectors.joining(", ")));
        }
        
        // HashMap iteration order decides which column is reported when several fail.
        for (Map.Entry<String, SchemaColumn> e : dssColumnsMap.entrySet()) {
            String name = normalizeIdentifier(e.getKey());
            // The path grows by column name, e.g. root->address.
            SchemaCompatibility fieldCompat = isCompatible(e.getValue(), icebergColumnsMap.get(name), position + "->" + name);
            if (!fieldCompat.ok) {
                return fieldCompat;
            }
        }
        
        return SchemaCompatibility.ok();
    }
    
    private SchemaCompatibility isCompatible(SchemaColumn dssColumn, Types.NestedField icebergColumn, String position) {
        // Types are compared in the dataset model, so an Iceberg DECIMAL column is checked as
        // DOUBLE.
        SchemaColumn convertedIcebergColumn = convert(icebergColumn);
        
        if (!dssColumn.getType().isCompatibleWith(convertedIcebergColumn.getType())) {
            return SchemaCompatibility.nok("Incompatible type at " + position + " : " + dssColumn.getType() + " (DSS) vs " + icebergColumn.type().typeId() + " (Iceberg)");
        }
        
        SchemaCompatibility fieldsCompat;
        // Container types recurse, and nested paths gain ->[], ->[key] or ->[value], e.g.
        // root->tags->[].
        switch (dssColumn.getType()) {
        case ARRAY:
            fieldsCompat = isCompatible(dssColumn.arrayContent,
                    Types.NestedField.optional(0, "element", icebergColumn.type().asListType().elementType()),
                    position + "->[]");
            if (!fieldsCompat.ok) {
                return fieldsCompat;
            }
            break;
        case MAP:
            fieldsCompat = isCompatible(dssColumn.mapKeys,
                    Types.NestedField.optional(0, "key", icebergColumn.type().asMapType().keyType()),
                    position + "->[key]");
            if (!fieldsCompat.ok) {
                return fieldsCompat;
            }
            fieldsCompat = isCompatible(dssColumn.mapValues,
                    Types.NestedField.optional(0, "value", icebergColumn.type().asMapType().valueType()),
                    position + "->[value]");
            if (!fieldsCompat.ok) {
                return fieldsCompat;
            }
            break;
        case OBJECT:
            // Position is passed on unchanged, because the list-level check appends each field
            // name, giving root->address->city.
            fieldsCompat = isCompatible(dssColumn.objectFields, icebergColumn.type().asStructType().asSchema().columns(), position);
            if (!fieldsCompat.ok) {
                return fieldsCompat;
            }
            break;
        default:
            break;
        }
        
        return SchemaCompatibility.ok();
    }
    
    /**
     * Ids are given depth-first from 0. For a:INT, b:ARRAY<STRING>, c:MAP<STRING,INT> this gives
     * a=0, b=1, element=2, c=3, key=4, value=5, and every field is optional.
     */
    public com.daltetra.dss.shadelib.org.apache.iceberg.Schema convert(Schema dssSchema) {
        // Note: for nested fields, Iceberg wants unique ids
        List<Types.NestedField> icebergColumns = new ArrayList<>();
        MutableInt colCounter = new MutableInt(0);
        for (SchemaColumn dssColumn : dssSchema.columns) {
            icebergColumns.add(convert(dssColumn, colCounter));
        }

        return new com.daltetra.dss.shadelib.org.apache.iceberg.Schema(icebergColumns);
    }
    
    
    /**
     * The field takes the next id before its type is converted, so a parent's id is always lower
     * than its children's.
     */
    private Types.NestedField convert(SchemaColumn column, MutableInt colCounter) {
        int colIdx = colCounter.intValue();
        colCounter.increment();
        return Types.NestedField.optional(colIdx, column.getName(), convertType(column, colCounter));
    }
    
    private com.daltetra.dss.shadelib.org.apache.iceberg.types.Type convertType(SchemaColumn column, MutableInt colCounter) {
        switch (column.getType()) {
        case ARRAY:
            {
                // The element id is reserved before recursing, so nested types take the ids after
                // it.
                int elementId = colCounter.intValue();
                colCounter.increment();
                return Types.ListType.ofOptional(elementId, convertType(column.arrayContent, colCounter));
            }
        case MAP:
            {
                // Both the key id and the value id are reserved before either type is converted,
                // which keeps them adjacent.
                int keyId = colCounter.intValue();
                colCounter.increment();
                int valueId = colCounter.intValue();
                colCounter.increment();
                return Types.MapType.ofOptional(keyId, valueId, convertType(column.mapKeys, colCounter), convertType(column.mapValues, colCounter));
            }
        case OBJECT:
            {
                List<Types.NestedField> structFields = new ArrayList<>();
                for (SchemaColumn sc : column.objectFields) {
                    structFields.add(convert(sc, colCounter));
                }
                return Types.StructType.of(structFields);
            }
        case BOOLEAN:
            return Types.BooleanType.get();
        // TINYINT and SMALLINT are widened to a 32-bit integer.
        case TINYINT:
        case SMALLINT:
        case INT:
            return Types.IntegerType.get();
        case BIGINT:
            return Types.LongType.get();
        case FLOAT:
            return Types.FloatType.get();
        case DOUBLE:
            return Types.DoubleType.get();
        case STRING:
            return Types.StringType.get();
        case DATE:
            // DATE maps to a zoned timestamp; the reverse conversion turns that type back into
            // DATE.
            return Types.TimestampType.withZone();
        case DATETIMENOTZ:
            return Types.TimestampType.withoutZone();
        case DATEONLY:
            return Types.DateType.get();
        // Any other dataset type is stored as a string.
        default:
            return Types.StringType.get();
        }
    }
}
