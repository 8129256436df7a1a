package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.datasets.Type;

/**
 * A column that takes part in the feature computation: its name, its variable type (which decides
 * the features computed on it), its storage type in the schema, and its description, if any.
 */
public class ColumnForComputation {
    public final String name;
    public final VariableType variableType;
    public final Type schemaType;
    public final String description;

    public ColumnForComputation(String name, VariableType variableType, Type schemaType, String description) {
        this.name = name;
        this.variableType = variableType;
        this.schemaType = schemaType;
        this.description = description;
    }
}
