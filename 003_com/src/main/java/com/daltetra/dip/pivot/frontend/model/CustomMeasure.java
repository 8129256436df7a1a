/*
 * A user-defined measure, given by a name and a formula with its inferred type.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class CustomMeasure {
    public String name;
    public String formula;
    public TensorType inferredType;

    public CustomMeasure(String name, String formula, TensorType inferredType) {
        this.name = name;
        this.formula = formula;
        this.inferredType = inferredType;
    }

    /**
     * Equality uses only name and formula; two measures that differ only in inferredType are equal
     * and hash the same.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CustomMeasure that = (CustomMeasure) o;
        return Objects.equals(name, that.name) && Objects.equals(formula, that.formula);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, formula);
    }
}
