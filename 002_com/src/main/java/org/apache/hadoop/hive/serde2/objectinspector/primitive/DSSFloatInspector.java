/*
 * Hive float inspector that accepts any Number or a String holding a float and returns a float, or
 * a FloatWritable for the writable form; create and set just box the given value.
 */
package org.apache.hadoop.hive.serde2.objectinspector.primitive;

import static org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory.floatTypeInfo;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import org.apache.hadoop.io.FloatWritable;

/**
 * DSS impl. of Float inspector
 */
public class DSSFloatInspector  extends DSSAbstractPrimitiveJavaObjectInspector implements SettableFloatObjectInspector {
    public DSSFloatInspector(){
        super(floatTypeInfo);
    }

    @Override
    public Object create(float value) {
        return value;
    }

    @Override
    public Object set(Object o, float value) {
        return value;
    }

    /**
     * Null passes through as null so get is not called on it.
     */
    @Override
    public Object getPrimitiveWritableObject(Object o) {
        return o == null ? null : new FloatWritable(this.get(o));
    }

    /**
     * A Double narrows with possible precision loss, e.g. 0.1 becomes 0.1f; Float.valueOf trims
     * surrounding whitespace and accepts forms such as "NaN" and "1e3", while other text is
     * wrapped in a DSSInspectionException.
     */
    @Override
    public float get(Object o) {
        if (o instanceof Number) return ((Number)o).floatValue();
        else if (o instanceof String) {
            try {
                return Float.valueOf((String)o);
            } catch (NumberFormatException e) {
                throw new DSSInspectionException(this, e);
            }
        } else {
            throw new DSSInspectionException(this, "Not a float: " + o + " (" + o.getClass().getSimpleName() + ")");
        }
    }
}
