/*
 * Hive boolean inspector over values that are either Boolean or String, with strings interpreted
 * by a shared boolean parser; create and set only return the matching Boolean constant.
 */
package org.apache.hadoop.hive.serde2.objectinspector.primitive;

import static org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory.booleanTypeInfo;

import com.daltetra.dip.input.formats.hive.serde.DSSInspectionException;

import org.apache.hadoop.io.BooleanWritable;

public class DSSBooleanInspector extends DSSAbstractPrimitiveJavaObjectInspector implements SettableBooleanObjectInspector {
    private static com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
    public DSSBooleanInspector(){
        super(booleanTypeInfo);
    }

    public Object create(boolean value) {
        return (value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Ignores o and returns the Boolean constant for value.
     */
    public Object set(Object o, boolean value) {
        return (value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Null maps to null here, so get is not called with it.
     */
    public Object getPrimitiveWritableObject(Object o) {
        return o == null ? null : new BooleanWritable(this.get(o));
    }

    /**
     * A Boolean is unboxed, a String goes to the shared parser, and any other type raises a
     * DSSInspectionException naming its class.
     */
    public boolean get(Object o) {
        if (o instanceof Boolean) return (boolean)o;
        else if (o instanceof String) return booleanMeaning.parse((String)o);
        else throw new DSSInspectionException(this, "Not castable to boolean: " + o + " (" + o.getClass().getSimpleName() + ")");

    }
}
