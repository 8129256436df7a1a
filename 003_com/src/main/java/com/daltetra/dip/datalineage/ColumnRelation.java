/*
 * A mutable value for one link from a column of an input dataset to a column of an output dataset,
 * with an optional indirect flag. Equality and hash cover all five fields, so a direct and an
 * indirect relation on the same columns are two distinct values, and null indirect differs from
 * false.
 */
package com.daltetra.dip.datalineage;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class ColumnRelation {
    public String inputColumn;
    public String inputDataset;
    public String outputColumn;
    public String outputDataset;

    /**
     * May be null. Only Boolean.TRUE counts as indirect when printing, but equals still tells null
     * apart from false.
     */
    public @Nullable Boolean indirect;

    public ColumnRelation(String inputColumn, String inputDataset, String outputColumn, String outputDataset, @Nullable Boolean indirect) {
        this.inputColumn = inputColumn;
        this.inputDataset = inputDataset;
        this.outputColumn = outputColumn;
        this.outputDataset = outputDataset;
        this.indirect = indirect;
    }

    public ColumnRelation(String inputColumn, String inputDataset, String outputColumn, String outputDataset) {
        // Defaults indirect to false, not null, so these instances equal ones built with an
        // explicit false.
        this(inputColumn, inputDataset, outputColumn, outputDataset, false);
    }

    /**
     * Copy constructor
     */
    public ColumnRelation(ColumnRelation other) {
        this(other.inputColumn, other.inputDataset, other.outputColumn, other.outputDataset, other.indirect);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ColumnRelation that = (ColumnRelation) o;
        // The fields are public and all go into equals and hashCode, so changing one while the
        // instance sits in a hash-based set leaves it under its old hash.
        return Objects.equals(inputColumn, that.inputColumn) && Objects.equals(inputDataset, that.inputDataset) && Objects.equals(outputColumn, that.outputColumn) && Objects.equals(outputDataset, that.outputDataset) && Objects.equals(indirect, that.indirect);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inputColumn, inputDataset, outputColumn, outputDataset, indirect);
    }

    @Override
    public String toString() {
        // Example: indirect TRUE, inputDataset "in", inputColumn "a", outputDataset "out",
        // outputColumn "b" gives "Column relation (I): (in | a) -> (out | b)"; null or false drops
        // " (I)".
        return String.format("Column relation%s: (%s | %s) -> (%s | %s)", Boolean.TRUE.equals(indirect) ? " (I)" : "", inputDataset, inputColumn, outputDataset, outputColumn);
    }
}
