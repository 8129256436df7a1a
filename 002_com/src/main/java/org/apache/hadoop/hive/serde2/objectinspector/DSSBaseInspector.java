package org.apache.hadoop.hive.serde2.objectinspector;

/**
 * Interface for JSON ObjectInspector: they are recursive therefore propagate the parent element to
 * allow DSS specific errors
 */
public interface DSSBaseInspector extends ObjectInspector {
    /**
     * Null until setParent has been called.
     */
    DSSBaseInspector getParent();

    void setParent(DSSBaseInspector parent);
}
