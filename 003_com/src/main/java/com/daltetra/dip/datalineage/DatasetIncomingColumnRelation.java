/*
 * A value for one column link seen from the dataset that receives it, so it holds no output
 * dataset and no indirect flag. Equality and hash cover its three fields.
 */
package com.daltetra.dip.datalineage;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * Class used to define a column relation on a given dataset from its incoming direct relations
 */
@UIModel
public class DatasetIncomingColumnRelation {
    public String inputColumn;
    public String inputDataset;
    public String outputColumn;

    /**
     * The inputDatasetName argument is stored in inputDataset.
     */
    public DatasetIncomingColumnRelation(String inputColumn, String inputDatasetName, String outputColumn) {
        this.inputColumn = inputColumn;
        this.inputDataset = inputDatasetName;
        this.outputColumn = outputColumn;
    }

    /*
     * Copy constructor
     */
    public DatasetIncomingColumnRelation(DatasetIncomingColumnRelation other) {
        // All three fields are Strings, so this copy shares nothing mutable with other.
        this(other.inputColumn, other.inputDataset, other.outputColumn);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DatasetIncomingColumnRelation that = (DatasetIncomingColumnRelation) o;
        return Objects.equals(inputColumn, that.inputColumn) && Objects.equals(inputDataset, that.inputDataset) && Objects.equals(outputColumn, that.outputColumn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inputColumn, inputDataset, outputColumn);
    }

    @Override
    public String toString() {
        // Example: inputDataset "in", inputColumn "a", outputColumn "b" gives "Incoming column
        // relation: (in | a) -> (b)".
        return String.format("Incoming column relation: (%s | %s) -> (%s)", inputDataset, inputColumn, outputColumn);
    }
}
