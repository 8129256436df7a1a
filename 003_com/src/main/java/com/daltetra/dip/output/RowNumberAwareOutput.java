/*
 * Subclasses must return a RowNumberAwareOutputWriter, narrowing Output's writer type covariantly.
 */
package com.daltetra.dip.output;

public abstract class RowNumberAwareOutput implements Output {
    @Override
    abstract public RowNumberAwareOutputWriter getWriter(WriteMode writeMode);
}
