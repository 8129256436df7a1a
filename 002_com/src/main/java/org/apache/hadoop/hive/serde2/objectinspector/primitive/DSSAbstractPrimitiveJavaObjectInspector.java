package org.apache.hadoop.hive.serde2.objectinspector.primitive;

import org.apache.hadoop.hive.serde2.objectinspector.DSSBaseInspector;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;

/**
 * Base of the DSS inspectors of primitive values: Hive's Java object inspector, which hands the
 * values on as they are, that also knows its parent inspector so that an inspection error can tell
 * where in the row it happened.
 */
public abstract class DSSAbstractPrimitiveJavaObjectInspector extends AbstractPrimitiveJavaObjectInspector implements DSSBaseInspector {
    private DSSBaseInspector parent;

    protected DSSAbstractPrimitiveJavaObjectInspector(PrimitiveTypeInfo typeInfo) {
        super(typeInfo);
    }

    @Override
    public DSSBaseInspector getParent() {
        return this.parent;
    }

    @Override
    public void setParent(DSSBaseInspector parent) {
        this.parent = parent;
    }
}
