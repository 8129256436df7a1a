/*
 * Turns DSS schema column descriptions into a tree of Hive object inspectors, and a whole schema
 * into a comma-joined Hive type-info string. buildObjectInspector dispatches on the column type.
 * Scalar types get a new leaf inspector, and temporal types get an inspector from the shim loader.
 * ARRAY, MAP and OBJECT recurse into their build method, which builds the children first, wraps
 * them in a container inspector and then points each child's parent at that container. The builder
 * keeps no fields, so one instance can serve any number of columns.
 */
package com.daltetra.dip.input.formats.hive.serde;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.hive.HiveSerdeShimsLoader;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.serde2.objectinspector.DSSArrayObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.objectinspector.DSSMapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.DSSObjectObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.DSSRowObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DSSBooleanInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DSSByteInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DSSDoubleInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DSSFloatInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DSSIntInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DSSLongInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DSSShortInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DSSStringInspector;

public class ObjectInspectorBuilder {
    
    /**
     * Build the HMS (hive) type info string corresponding to the supplied DSS schema
     */
    public static String hiveTypeInfoFromDSSSchema(Schema schema) {
        // A throwaway builder is enough because building keeps no state between columns.
        ObjectInspectorBuilder oib = new ObjectInspectorBuilder();
        List<String> types = new ArrayList<>();
        // Type names are collected in column order, so a schema with three columns yields three
        // names separated by two commas; an empty schema yields an empty string.
        for (SchemaColumn sc : schema.getColumns()) {
            types.add(oib.buildObjectInspector(sc).getTypeName());
        }
        return Joiner.on(",").join(types);
    }

    public StructObjectInspector buildRowInspector(ColumnFactory cf, Schema schema) {
        // Hands over this builder, the schema and the column factory; no per-column inspector is
        // built in this method.
        return new DSSRowObjectInspector(this, schema, cf);
    }
    
    public DSSBaseInspector buildMapObjectInspector(SchemaColumn sc) {
        SchemaColumn mapKeys = sc.mapKeys;
        SchemaColumn mapValues = sc.mapValues;
        // Both the key and value descriptions must be present, or a RuntimeException is thrown
        // before any child inspector is built.
        if (mapKeys == null) throw new RuntimeException("Map key type is not defined (must be 'string')");
        if (mapValues == null) throw new RuntimeException("Map value type is not defined");
        
        DSSBaseInspector keyInspector = buildObjectInspector(mapKeys);
        DSSBaseInspector valueInspector = buildObjectInspector(mapValues);
        DSSMapObjectInspector mapInspector = new DSSMapObjectInspector(keyInspector, valueInspector);
        // Parents can only be set after the container exists, and the container needs the finished
        // children in its constructor, hence this order.
        keyInspector.setParent(mapInspector);
        valueInspector.setParent(mapInspector);
        return mapInspector;
    }


    public DSSObjectObjectInspector buildStructObjectInspector(SchemaColumn sc) {
        List<SchemaColumn> objectFields = sc.objectFields;
        // A null field list fails, while an empty list yields a struct inspector with no fields.
        if (objectFields == null) throw new RuntimeException("Object fields type are not defined");
        
        List<DSSBaseInspector> ois = new ArrayList<DSSBaseInspector>();
        List<String> names = new ArrayList<String>();
        for (SchemaColumn field : objectFields) {
            // The field's inspector is built before its name is checked, so a type error inside a
            // nested field surfaces ahead of a blank-name error.
            ois.add(buildObjectInspector(field));
            String name = field.getName();
            // Blank covers null, empty and whitespace-only names.
            if (StringUtils.isBlank(name)) {
                throw new RuntimeException("Invalid struct field name:" + name);
            }
            names.add(name);
        }
        // Names and inspectors are added in the same loop, so index i of each list describes the
        // same field.
        DSSObjectObjectInspector structObjectInspector = new DSSObjectObjectInspector(names, ois);
        for (DSSBaseInspector oi : ois) {
            oi.setParent(structObjectInspector);
        }
        return structObjectInspector;
    }

    public DSSBaseInspector buildArrayObjectInspector(SchemaColumn sc) {
        SchemaColumn arrayContent = sc.arrayContent;
        if (arrayContent == null) throw new RuntimeException("Array element type is not defined");
        
        DSSBaseInspector arrayContentInspector = buildObjectInspector(arrayContent);
        DSSArrayObjectInspector arrayInspector = new DSSArrayObjectInspector(arrayContentInspector);
        // The element inspector learns its parent only after the array inspector wraps it.
        arrayContentInspector.setParent(arrayInspector);
        return arrayInspector;
    }

    public DSSBaseInspector buildObjectInspector(SchemaColumn sc) {
        switch (sc.getType()) {
        case TINYINT:
            return new DSSByteInspector();
        case SMALLINT:
            return new DSSShortInspector();
        case INT:
            return new DSSIntInspector();
        case BIGINT:
            return new DSSLongInspector();
        case FLOAT:
            return new DSSFloatInspector();
        case DOUBLE:
            return new DSSDoubleInspector();
        case BOOLEAN:
            return new DSSBooleanInspector();
        case STRING:
            return new DSSStringInspector();

        // DATE and DATETIMENOTZ share the timestamp inspector, while DATEONLY gets the date
        // inspector; both come from the shim loader rather than being constructed here.
        case DATE:
        case DATETIMENOTZ:
            return HiveSerdeShimsLoader.get().getTimestampInspector();

        case DATEONLY:
            return HiveSerdeShimsLoader.get().getDateInspector();

        // Container types recurse, so nesting depth follows the schema column tree.
        case ARRAY:
            return buildArrayObjectInspector(sc);
            
        case MAP:
            return buildMapObjectInspector(sc);
        case OBJECT:
            return buildStructObjectInspector(sc);
            
        default:
            // Any type not listed above fails here, including during hiveTypeInfoFromDSSSchema.
            throw new RuntimeException("Not a primitive type or unsupported type " + sc.getType());
        }
    }
}
