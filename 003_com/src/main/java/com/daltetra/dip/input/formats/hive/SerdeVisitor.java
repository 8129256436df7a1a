/*
 * Walks a Hive value recursively through its ObjectInspector and reads every leaf through the
 * matching primitive inspector, discarding the results. inspectObject dispatches on the inspector
 * category, and the struct, map and list helpers call back into it for each nested field, entry or
 * element with the child inspector. Any value that fails to read, any UNION, and any category or
 * primitive category not listed here surfaces as an exception thrown from the walk.
 */
package com.daltetra.dip.input.formats.hive;

import com.daltetra.dip.hive.HiveSerdeShimsLoader;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.UnionObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BinaryObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BooleanObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.ByteObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DoubleObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.FloatObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.HiveDecimalObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.LongObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.ShortObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

/**
 * Utility class to read Object values from Hive ObjectInspector
 */
public class SerdeVisitor {
    public static void inspectObject(Object o, ObjectInspector oi) {
        // Null values at any depth are skipped, including null map keys, list elements and struct
        // fields.
        if (o == null) return;
        switch (oi.getCategory()) {
            case PRIMITIVE:
                inspectPrimitiveObject(o, (PrimitiveObjectInspector) oi);
                break;
            case LIST:
                inspectListObject(o, (ListObjectInspector) oi);
                break;
            case MAP:
                inspectMapObject(o, (MapObjectInspector) oi);
                break;
            case STRUCT:
                inspectStructObject(o, (StructObjectInspector) oi);
                break;
            case UNION:
                inspectUnionObject(o, (UnionObjectInspector) oi);
                break;
            // Categories other than the five handled above cannot be read and are reported by type
            // name.
            default:
                throw new RuntimeException("Unsupported type " + oi.getTypeName());
        }
    }

    private static void inspectUnionObject(Object o, UnionObjectInspector oi) {
        // UNION always fails, even when its value would otherwise be readable.
        throw new RuntimeException("DSS doesn't handle the Hive UNION type");
    }

    private static void inspectStructObject(Object o, StructObjectInspector oi) {
        List<? extends StructField> fields = oi.getAllStructFieldRefs();
        List<Object> values = oi.getStructFieldsDataAsList(o);
        // Fields and values are paired by index, so a count mismatch would misalign inspectors and
        // is rejected before any field is read.
        if (values.size() != fields.size()) {
            throw new RuntimeException("Invalid struct : " + values.size() + " elements, but " + fields.size() + " fields");
        }
        for (int i = 0; i < fields.size(); i++) {
            inspectObject(values.get(i), fields.get(i).getFieldObjectInspector());
        }
    }

    private static void inspectMapObject(Object o, MapObjectInspector oi) {
        Map<?, ?> data = oi.getMap(o);
        // Each entry's key and value are visited with the map's key and value inspectors
        // respectively.
        for (java.util.Map.Entry<?, ?> entry : data.entrySet()) {
            inspectObject(entry.getKey(), oi.getMapKeyObjectInspector());
            inspectObject(entry.getValue(), oi.getMapValueObjectInspector());
        }
    }

    private static void inspectListObject(Object o, ListObjectInspector oi) {
        ObjectInspector elementInspector = oi.getListElementObjectInspector();
        for (Object thisObj: oi.getList(o)) {
            inspectObject(thisObj, elementInspector);
        }
    }

    private static void inspectPrimitiveObject(Object o, PrimitiveObjectInspector oi) {
        switch (oi.getPrimitiveCategory()) {
            case VOID:
            // VOID and UNKNOWN carry no value to read and are accepted without a call.
            case UNKNOWN:
                break;
            case BOOLEAN:
                ((BooleanObjectInspector)oi).get(o);
                break;
            case BYTE:
                ((ByteObjectInspector)oi).get(o);
                break;
            case SHORT:
                ((ShortObjectInspector)oi).get(o);
                break;
            case INT:
                ((IntObjectInspector)oi).get(o);
                break;
            case LONG:
                ((LongObjectInspector)oi).get(o);
                break;
            case FLOAT:
                ((FloatObjectInspector)oi).get(o);
                break;
            case DOUBLE:
                ((DoubleObjectInspector)oi).get(o);
                break;
            case STRING:
                ((StringObjectInspector)oi).getPrimitiveJavaObject(o);
                break;
            case TIMESTAMP:
                // Timestamps and dates are read through the shim returned by
                // HiveSerdeShimsLoader.get() instead of a cast to a specific inspector type.
                HiveSerdeShimsLoader.get().readTimestamp(oi, o);
                break;
            case DATE:
                HiveSerdeShimsLoader.get().readDate(oi, o);
                break;
            case BINARY:
                ((BinaryObjectInspector)oi).getPrimitiveJavaObject(o);
                break;
            case DECIMAL:
                ((HiveDecimalObjectInspector)oi).getPrimitiveJavaObject(o);
                break;
            default:
                // Primitive categories not listed above, for example ones added in other Hive
                // releases, are rejected here.
                throw new RuntimeException("Unsupported type " + oi.getTypeName());
        }
    }
}
