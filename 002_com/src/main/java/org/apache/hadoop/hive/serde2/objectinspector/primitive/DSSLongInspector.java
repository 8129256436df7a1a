/*
 * Hive long inspector that accepts any Number or a numeric String and returns a long, wrapped in a
 * LongWritable for the writable form; create and set only box the given value.
 */
package org.apache.hadoop.hive.serde2.objectinspector.primitive;

import static org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory.longTypeInfo;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import org.apache.hadoop.io.LongWritable;

/**
 * DSS impl. of Long Inspector
 */
public class DSSLongInspector extends DSSAbstractPrimitiveJavaObjectInspector implements SettableLongObjectInspector {
    public DSSLongInspector(){
        super(longTypeInfo);
    }

    @Override
    public Object create(long value) {
        return value;
    }

    @Override
    public Object set(Object o, long value) {
        return value;
    }

    /**
     * Null passes through as null so get is not called on it.
     */
    @Override
    public Object getPrimitiveWritableObject(Object o) {
        return o == null ? null : new LongWritable(this.get(o));
    }

    /**
     * A Double truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; a String must be a whole
     * number within long range, else its NumberFormatException is wrapped in a
     * DSSInspectionException.
     */
    @Override
    public long get(Object o) {
        if (o instanceof Number) return ((Number)o).longValue();
        else if (o instanceof String) {
            try {
                return Long.valueOf((String)o);
            } catch (NumberFormatException e) {
                throw new DSSInspectionException(this, e);
            }
        } else {
            throw new DSSInspectionException(this, "Not castable to long: " + o + " (" + o.getClass().getSimpleName() + ")");
        }
    }
}
