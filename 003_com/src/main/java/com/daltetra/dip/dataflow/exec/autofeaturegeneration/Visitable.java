/*
 * Marks an object that passes itself to a Visitor through accept.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

public interface Visitable {
    void accept(Visitor visitor);
}
