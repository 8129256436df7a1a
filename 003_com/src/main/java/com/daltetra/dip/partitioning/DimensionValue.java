/*
 * Base of a single point on a dimension, identified by an id string, with value-based equality
 * left to subclasses.
 */
package com.daltetra.dip.partitioning;

public abstract class DimensionValue {

    @Override
    public DimensionValue clone() {
        // Delegating to copy avoids Object.clone, so no Cloneable or CloneNotSupportedException is
        // involved.
        return copy();
    }

    public abstract DimensionValue copy();

    public abstract String id();

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();
}
