/*
 * Names a dataset column together with whether it is treated as categorical or continuous, and
 * offers checks on that type and a categorical copy.
 */
package com.daltetra.dip.eda.worksheets.models;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class Variable extends ImmutableValueObject{
    public String name;
    public Type type;


    public Variable(String name, Type type) {
        super();
        this.name = name;
        this.type = type;
    }

    public enum Type {
        CATEGORICAL, CONTINUOUS
    }

    public Variable(SchemaColumn column) {
        this.name = column.getName();
        // Any numeric schema type becomes continuous; every other type becomes categorical.
        this.type = column.getType().isNumeric() ? Type.CONTINUOUS : Type.CATEGORICAL;
    }

    private Variable() {
        // Serialization constructor
    }

    public boolean isContinuous() {
        // Comparing from the constant side gives false instead of throwing when type is null, as
        // it is after the serialization constructor.
        return Type.CONTINUOUS.equals(this.type);
    }

    public boolean isCategorical() {
        return Type.CATEGORICAL.equals(this.type);
    }

    public Variable asCategorical() {
        // Builds a new instance, leaving this one unchanged.
        return new Variable(this.name, Type.CATEGORICAL);
    }
}
