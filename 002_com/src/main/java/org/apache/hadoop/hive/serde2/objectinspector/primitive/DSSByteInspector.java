/*
 * Hive byte inspector that accepts any Number or a numeric String and returns a byte, wrapped in a
 * ByteWritable when Hive asks for the writable form; create and set only box the given value.
 */
package org.apache.hadoop.hive.serde2.objectinspector.primitive;

import static org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory.byteTypeInfo;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import org.apache.hadoop.hive.serde2.io.ByteWritable;

/**
 * DSS impl. of Byte inspector
 *
 */
public class DSSByteInspector extends DSSAbstractPrimitiveJavaObjectInspector implements SettableByteObjectInspector {
    public DSSByteInspector(){
        super(byteTypeInfo);
    }

    @Override
    public Object create(byte value) {
        return value;
    }

    /**
     * The incoming object is ignored, and the boxed value is returned.
     */
    @Override
    public Object set(Object o, byte value) {
        return value;
    }

    @Override
    public Object getPrimitiveWritableObject(Object o) {
        return o == null ? null : new ByteWritable(this.get(o));
    }

    /**
     * Integral numbers narrow by keeping the low 8 bits, so an Integer 300 gives 44; strings must
     * be in range, so "300" throws and is wrapped in a DSSInspectionException.
     */
    @Override
    public byte get(Object o) {
        if (o instanceof Number) return ((Number)o).byteValue();
        else if (o instanceof String) {
            try {
                return Byte.valueOf((String)o);
            } catch (NumberFormatException e) {
                throw new DSSInspectionException(this, e);
            }
        } else throw new DSSInspectionException(this, "Not castable to byte: " + o + " (" + o.getClass()
                .getSimpleName() + ")");
    }
}
