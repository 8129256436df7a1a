/*
 * Inspector for string values. Any non-null value is read as a String: Text through toString and
 * any other object through String.valueOf. The Writable form is a Text built from that string. The
 * create and set methods all return a String, or null for null input, and ignore the object passed
 * in.
 */
package org.apache.hadoop.hive.serde2.objectinspector.primitive;

import static org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory.stringTypeInfo;

import org.apache.hadoop.io.Text;

/**
 * DSS impl. of String inspector. Values of other types are read as their string form.
 */
public class DSSStringInspector extends DSSAbstractPrimitiveJavaObjectInspector implements SettableStringObjectInspector {
    public DSSStringInspector(){
        super(stringTypeInfo);
    }

    @Override
    public Text getPrimitiveWritableObject(Object o) {
        return o == null ? null : new Text(getPrimitiveJavaObject(o));
    }

    @Override
    public String getPrimitiveJavaObject(Object o) {
        // Null must be caught first, because String.valueOf would turn it into "null".
        if (o == null) return null;
        if (o instanceof Text) return o.toString();
        // A Long 42, for example, is read as "42".
        return o instanceof String ? (String) o : String.valueOf(o);
    }

    @Override
    public Object create(Text value) {
        // Text input is turned back into a String so that the values held stay Java strings.
        return value == null ? null : value.toString();
    }

    @Override
    public Object set(Object o, Text value) {
        return value == null ? null : value.toString();
    }

    @Override
    public Object create(String value) {
        return value;
    }

    @Override
    public Object set(Object o, String value) {
        return value;
    }
}
