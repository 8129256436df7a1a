/*
 * Inspector for double values. It reads any Number or numeric string as a double and wraps the
 * result in a Hive DoubleWritable when a Writable is asked for. create and set return the boxed
 * double and ignore the object passed in, so values stay plain Java objects. Any other type, null
 * included, makes get throw an inspection error that carries this inspector.
 */
package org.apache.hadoop.hive.serde2.objectinspector.primitive;

import static org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory.doubleTypeInfo;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import org.apache.hadoop.hive.serde2.io.DoubleWritable;

/**
 * DSS impl. of Double inspector
 */
public class DSSDoubleInspector extends DSSAbstractPrimitiveJavaObjectInspector implements SettableDoubleObjectInspector {
    public DSSDoubleInspector(){
        // Uses Hive's double type info.
        super(doubleTypeInfo);
    }

    @Override
    public Object create(double value) {
        return value;
    }

    @Override
    public Object set(Object o, double value) {
        return value;
    }

    @Override
    public Object getPrimitiveWritableObject(Object o) {
        // Null passes through as null. Otherwise get does the conversion, so a value it cannot
        // convert throws here too.
        return o == null ? null : new DoubleWritable(this.get(o));
    }

    /**
     * Any Number is converted with doubleValue. Strings are parsed as doubles.
     */
    @Override
    public double get(Object o) {
        if (o instanceof Number) return ((Number)o).doubleValue();
        else if (o instanceof String) {
            try {
                // Double.valueOf reads "2.5" as 2.5 and also accepts forms such as "1e3" and
                // "NaN".
                return Double.valueOf((String)o);
            } catch (NumberFormatException e) {
                throw new DSSInspectionException(this, e);
            }
        } else {
            // The message names the value and its simple class name, or "null".
            throw new DSSInspectionException(this, "Not a double: " + o + " (" + (o == null ? "null" : o.getClass().getSimpleName()) + ")");
        }
    }
}
