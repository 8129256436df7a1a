/*
 * Hive int inspector that accepts any Number or a numeric String and returns an int, wrapped in an
 * IntWritable for the writable form; create and set just box the given value.
 */
package org.apache.hadoop.hive.serde2.objectinspector.primitive;

import static org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory.intTypeInfo;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import org.apache.hadoop.io.IntWritable;

/**
 * DSS impl. of Int Inspector
 *
 */
public class DSSIntInspector extends DSSAbstractPrimitiveJavaObjectInspector implements SettableIntObjectInspector {
    public DSSIntInspector(){
        super(intTypeInfo);
    }

    @Override
    public Object create(int value) {
        return value;
    }

    /**
     * Returns the boxed value and leaves o untouched.
     */
    @Override
    public Object set(Object o, int value) {
        return value;
    }

    @Override
    public Object getPrimitiveWritableObject(Object o) {
        return o == null ? null : new IntWritable(this.get(o));
    }

    /**
     * Integral numbers keep their low 32 bits, so a Long 3000000000 gives -1294967296; strings are
     * parsed exactly, and "3000000000" or " 5" throws, wrapped in a DSSInspectionException.
     */
    @Override
    public int get(Object o) {
        if (o instanceof Number) return ((Number)o).intValue();
        else if (o instanceof String) {
            try {
                return Integer.valueOf((String)o);
            } catch (NumberFormatException e) {
                throw new DSSInspectionException(this, e);
            }
        } else {
            throw new DSSInspectionException(this, "Not castable to int: " + o + " (" + o.getClass().getSimpleName() + ")");
        }
    }
}
