/*
 * Hive short inspector that accepts any Number or a numeric String and returns a short, wrapped in
 * Hive's ShortWritable for the writable form; create and set only box the value.
 */
package org.apache.hadoop.hive.serde2.objectinspector.primitive;

import static org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory.shortTypeInfo;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import org.apache.hadoop.hive.serde2.io.ShortWritable;

/**
 * DSS impl. of Short inspector
 *
 */
public class DSSShortInspector extends DSSAbstractPrimitiveJavaObjectInspector implements SettableShortObjectInspector {
    public DSSShortInspector(){
        super(shortTypeInfo);
    }

    @Override
    public Object create(short value) {
        return value;
    }

    @Override
    public Object set(Object o, short value) {
        return value;
    }

    @Override
    public Object getPrimitiveWritableObject(Object o) {
        return o == null ? null : new ShortWritable(this.get(o));
    }

    /**
     * Integral numbers keep their low 16 bits, so an Integer 70000 gives 4464; a String outside
     * -32768 to 32767, such as "70000", throws and is wrapped in a DSSInspectionException, and
     * other types fail with their class name in the message.
     */
    @Override
    public short get(Object o) {
        if (o instanceof Number) return ((Number)o).shortValue();
        else if (o instanceof String) {
            try {
                return Short.valueOf((String)o);
            } catch (NumberFormatException e) {
                throw new DSSInspectionException(this, e);
            }
        } else {
            throw new DSSInspectionException(this, "Not castable to short: " + o + " (" + o.getClass()
                    .getSimpleName() + ")");
        }
    }
}
