/*
 * A processor with dependencies that builds its own loader and is given additional inputs of that
 * loader's type.
 */
package com.daltetra.dip;

public interface ProcessorWithSingleCopyAdditionalInputs<T extends SingleCopyAdditionalInputsLoader> extends
        ProcessorWithDependencies {

    public T buildLoader();

    public void setAdditionalInputs(T t);
}
