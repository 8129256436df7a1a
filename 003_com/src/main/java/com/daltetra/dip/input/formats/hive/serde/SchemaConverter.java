/*
 * Walks a Hive object inspector tree and builds the matching DSS schema column tree. buildType
 * dispatches on the inspector category. Struct, list and map inspectors recurse through buildType
 * for their children, and primitive inspectors are mapped by a switch on their primitive category.
 * buildSchema treats the top inspector as a struct and lifts its fields into a Schema. The only
 * state is the temporal read mode, which decides how Hive DATE columns are typed.
 */
package com.daltetra.dip.input.formats.hive.serde;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;

import java.util.ArrayList;

import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

public class SchemaConverter {

    /**
     * Consulted only for the Hive DATE primitive category.
     */
    private final ORCFileFormatConfig.ReadTemporalMode readTemporalMode;

    public SchemaConverter(ORCFileFormatConfig.ReadTemporalMode readTemporalMode) {
        this.readTemporalMode = readTemporalMode;
    }

    public Schema buildSchema(StructObjectInspector soi) {
        Schema schema = new Schema();
        // The top-level struct column itself is discarded; only its fields become schema columns.
        for (SchemaColumn sc : buildStruct(soi).objectFields) {
            schema.addColumn(sc);
        }
        return schema;
    }

    private SchemaColumn buildStruct(StructObjectInspector soi) {
        SchemaColumn sc = new SchemaColumn();
        sc.setType(Type.OBJECT);
        sc.objectFields = new ArrayList<SchemaColumn>();

        for (StructField sf : soi.getAllStructFieldRefs()) {
            // buildType returns an unnamed column, so the Hive field name is set afterwards.
            SchemaColumn sub = buildType(sf.getFieldObjectInspector());
            sub.setName(sf.getFieldName());
            sc.objectFields.add(sub);
        }
        return sc;
    }

    public SchemaColumn buildType(ObjectInspector oi) {
        // Categories other than primitive, struct, list and map reach the exception below.
        if (oi.getCategory() == ObjectInspector.Category.PRIMITIVE) {
            return buildPrimitiveType((PrimitiveObjectInspector) oi);
        } else if (oi.getCategory() == ObjectInspector.Category.STRUCT) {
            return buildStruct((StructObjectInspector) oi);
        } else if (oi.getCategory() == ObjectInspector.Category.LIST) {
            return buildList((ListObjectInspector) oi);
        } else if (oi.getCategory() == ObjectInspector.Category.MAP) {
            return buildMap((MapObjectInspector) oi);
        }
        throw new RuntimeException("DSS doesn't support Hive type category: " + oi.getCategory());
    }

    private SchemaColumn buildMap(MapObjectInspector oi) {
        SchemaColumn sc = new SchemaColumn();
        sc.setType(Type.MAP);

        // Keys and values go through buildType, so maps of arrays or structs are described to any
        // depth.
        sc.mapKeys = buildType(oi.getMapKeyObjectInspector());
        sc.mapValues = buildType(oi.getMapValueObjectInspector());

        return sc;
    }

    private SchemaColumn buildList(ListObjectInspector oi) {
        SchemaColumn sc = new SchemaColumn();
        sc.setType(Type.ARRAY);
        sc.arrayContent = buildType(oi.getListElementObjectInspector());
        return sc;
    }

    private SchemaColumn buildPrimitiveType(PrimitiveObjectInspector oi) {
        SchemaColumn sc = new SchemaColumn();

        PrimitiveObjectInspector.PrimitiveCategory c = oi.getPrimitiveCategory();

        switch (c) {
        case BOOLEAN:
            sc.setType(Type.BOOLEAN);
            break;
        case SHORT:
            sc.setType(Type.SMALLINT);
            break;
        case INT:
            sc.setType(Type.INT);
            break;
        case LONG:
            sc.setType(Type.BIGINT);
            break;
        case FLOAT:
            sc.setType(Type.FLOAT);
            break;
        case DOUBLE:
            sc.setType(Type.DOUBLE);
            break;
        case STRING:
            sc.setType(Type.STRING);
            break;
        // VARCHAR and CHAR collapse to STRING; their declared lengths are not kept.
        case VARCHAR:
            sc.setType(Type.STRING);
            break;
        case CHAR:
            sc.setType(Type.STRING);
            break;
        // Hive TIMESTAMP becomes the DSS DATE type.
        case TIMESTAMP:
            sc.setType(Type.DATE);
            break;
        case DATE:
            // as DATEONLY
            if (readTemporalMode == ORCFileFormatConfig.ReadTemporalMode.AS_TEMPORAL) {
                sc.setType(Type.DATEONLY);
            }
            // as STRING of the ISO date
            else {
                sc.setType(Type.STRING);
            }
            break;

        // handle decimal as double, keeping the original type name
        case DECIMAL:
            sc.setType(Type.DOUBLE);
            // The inspector's own type name is kept so the declared decimal type is not lost when
            // the values become doubles.
            sc.withOriginalType(oi.getTypeName());
            break;

        // VOID and BINARY are both read as strings.
        case VOID:
        case BINARY:
            sc.setType(Type.STRING);
            break;

        case BYTE:
            sc.setType(Type.TINYINT);
            break;

        default:
            // Any primitive category not listed above fails.
            throw new RuntimeException("Type " + c + " is not supported");     
        }

        return sc;

    }
}
