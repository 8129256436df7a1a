package com.daltetra.dip.datalineage;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;

/**
 * A POJO representing the "SchemaLineage" which is defined by a pair of datasets and a set of column relations going
 * between them. A lineage can be partial, in which case the output dataset may be absent.
 */
public class DatasetPairLineage {

    private final @NonNull String inputDatasetFullName;
    private final @NonNull Schema inputDatasetSchema;
    /**
     * Mutable and possibly null for a partial lineage. Both are set together by setOutputDataset.
     */
    private String outputDatasetFullName;
    private Schema outputDatasetSchema;

    /**
     * The relations between the input and output, grouped by output column.
     * A Set is used because the order of relations is irrelevant.
     */
    private final @NonNull Map<String, Set<ColumnRelation>> relationsByOutputColumn;

    /**
     * Stores the map as given, with no copy or check. The public constructors pass a freshly built
     * map.
     */
    private DatasetPairLineage(@NonNull String inputDatasetFullName,
                               @NonNull Schema inputDatasetSchema,
                               String outputDatasetFullName,
                               Schema outputDatasetSchema,
                               @NonNull Map<String, Set<ColumnRelation>> relationsByOutputColumn) {
        this.inputDatasetFullName = inputDatasetFullName;
        this.inputDatasetSchema = inputDatasetSchema;
        this.outputDatasetFullName = outputDatasetFullName;
        this.outputDatasetSchema = outputDatasetSchema;
        this.relationsByOutputColumn = relationsByOutputColumn;
    }

    public DatasetPairLineage(String inputDatasetFullName,
                              Schema inputDatasetSchema,
                              String outputDatasetFullName,
                              Schema outputDatasetSchema,
                              Set<ColumnRelation> relations) {
        // Throws IllegalArgumentException if any relation names another input or output dataset. A
        // null dataset name matches only relations whose dataset is null.
        this(inputDatasetFullName, inputDatasetSchema, outputDatasetFullName, outputDatasetSchema, validateAndGroupRelationsByOutputColumn(inputDatasetFullName, outputDatasetFullName, relations));
    }

    public DatasetPairLineage(SerializedDataset inputDataset, SerializedDataset outputDataset) {
        this(inputDataset.getFullName(), inputDataset.getSchema(), outputDataset.getFullName(), outputDataset.getSchema(), Collections.emptySet());
    }

    public DatasetPairLineage(String inputDatasetFullName,
                              Schema inputDatasetSchema,
                              String outputDatasetFullName,
                              Schema outputDatasetSchema) {
        this(inputDatasetFullName, inputDatasetSchema, outputDatasetFullName, outputDatasetSchema, Collections.emptySet());
    }

    /**
     * Creates a deep copy
     */
    public DatasetPairLineage(DatasetPairLineage other) {
        // Only relations are deep-copied. The schema references are shared with other.
        this(other.inputDatasetFullName, other.inputDatasetSchema, other.outputDatasetFullName, other.outputDatasetSchema, deepCopyRelationsByOutputColumn(other.relationsByOutputColumn));
    }

    private static Map<String, Set<ColumnRelation>> validateAndGroupRelationsByOutputColumn(String inputDatasetFullName, String outputDatasetFullName, Set<ColumnRelation> relations) {
        Preconditions.checkArgument(relations.stream().allMatch(relation -> Objects.equals(inputDatasetFullName, relation.inputDataset)), "Inconsistent input dataset in lineage relations");
        Preconditions.checkArgument(relations.stream().allMatch(relation -> Objects.equals(outputDatasetFullName, relation.outputDataset)), "Inconsistent output dataset in lineage relations");
        Map<String, Set<ColumnRelation>> relationsByOutputColumn = new HashMap<>();
        // Relations sharing an output column go in one set. A direct and an indirect relation on
        // the same pair would both be kept here.
        relations.forEach(relation -> relationsByOutputColumn.computeIfAbsent(relation.outputColumn, x -> new HashSet<>()).add(relation));
        return relationsByOutputColumn;
    }

    private static Map<String, Set<ColumnRelation>> deepCopyRelationsByOutputColumn(Map<String, Set<ColumnRelation>> source) {
        Map<String, Set<ColumnRelation>> copiedRelationsByOutputColumn = new HashMap<>(source.size());
        source.forEach((outputColumn, relations) -> {
            Set<ColumnRelation> copiedRelations = new HashSet<>(relations.size());
            relations.forEach(relation -> copiedRelations.add(new ColumnRelation(relation)));
            copiedRelationsByOutputColumn.put(outputColumn, copiedRelations);
        });
        return copiedRelationsByOutputColumn;
    }

    public @NonNull String getInputDatasetFullName() {
        return inputDatasetFullName;
    }

    public String getOutputDatasetFullName() {
        return outputDatasetFullName;
    }

    public Schema getInputDatasetSchema() {
        return inputDatasetSchema;
    }

    public Schema getOutputDatasetSchema() {
        return outputDatasetSchema;
    }

    public void initializeDirectColumnRelations () {
        // Adds an identity relation, column to column of the same name, for every input column.
        // They use the current output dataset name, which may still be null.
        inputDatasetSchema.getColumns().stream().map(SchemaColumn::getName).forEach(column -> addRelation(column, column, false));
    }

    public Set<ColumnRelation> getRelations() {
        // Returns copies, so changing the result does not alter this lineage.
        return relationsByOutputColumn.values().stream().flatMap(Collection::stream).map(ColumnRelation::new).collect(Collectors.toSet());
    }

    /**
     * Ensure that output columns are also in the output schema.
     * Ensure that input columns are also in the input schema.
     * Remove relations on output columns coming from non-existing input column.
     * AND remove output columns not existing in the output schema.
     */
    public void keepValidRelations() {
        // The output schema may be absent, in which case output columns are not filtered
        if (outputDatasetSchema != null) {
            // Drops whole groups for output columns missing from the output schema.
            relationsByOutputColumn.entrySet().removeIf(entry -> !outputDatasetSchema.hasColumn(entry.getKey()));
        }
        // Groups emptied here keep their key, so getOutputColumns can still list a column for
        // which hasOutputColumn is false.
        relationsByOutputColumn.forEach((outputColumn, columnRelations) ->  columnRelations.removeIf(columnRelation -> !inputDatasetSchema.hasColumn(columnRelation.inputColumn)));
    }

    public void setOutputDataset(@NonNull String outputDatasetFullName, @NonNull Schema outputDatasetSchema) {
        this.outputDatasetFullName = outputDatasetFullName;
        this.outputDatasetSchema = outputDatasetSchema;
        // Existing relations take the new name, so they match relations built afterwards by
        // addRelation, which uses outputDatasetFullName.
        relationsByOutputColumn.forEach((outputColumn, columnRelations) -> {
            columnRelations.forEach(columnRelation -> columnRelation.outputDataset = outputDatasetFullName);
            // Re-insert so each relation sits under the hash of its new name
            Set<ColumnRelation> rehashedRelations = new HashSet<>(columnRelations);
            columnRelations.clear();
            columnRelations.addAll(rehashedRelations);
        });
    }

    /**
     * Adds a direct or indirect relation
     */
    public void addRelation(String inputColumnName, String outputColumnName, Boolean indirect) {
        // The key is created even if the indirect relation is then skipped, which can leave an
        // empty group.
        Set<ColumnRelation> columnRelations = relationsByOutputColumn.computeIfAbsent(outputColumnName, x -> new HashSet<>());
        ColumnRelation columnRelationToAdd = new ColumnRelation(inputColumnName, inputDatasetFullName, outputColumnName, outputDatasetFullName, indirect);
        if (Boolean.TRUE.equals(indirect)) {
            // An indirect relation is not added when the same direct relation already exists
            ColumnRelation directRelation = new ColumnRelation(inputColumnName, inputDatasetFullName, outputColumnName, outputDatasetFullName, false);
            if (!columnRelations.contains(directRelation)) {
                columnRelations.add(columnRelationToAdd);
            }
        } else {
            // A direct relation replaces any indirect relation on the same pair of columns
            ColumnRelation indirectRelation = new ColumnRelation(inputColumnName, inputDatasetFullName, outputColumnName, outputDatasetFullName, true);
            // Keeps at most one of direct/indirect per column pair.
            columnRelations.remove(indirectRelation);

            columnRelations.add(columnRelationToAdd);
        }
    }

    public void removeRelation(ColumnRelation relation) {
        // An unknown output column yields an empty set, and removal is then a no-op.
        Set<ColumnRelation> columnRelations = relationsByOutputColumn.getOrDefault(relation.outputColumn, Collections.emptySet());
        // Removes both the direct and indirect variants whatever the given flag. A variant stored
        // with a null flag is not removed.
        ColumnRelation directRelation = new ColumnRelation(relation);
        directRelation.indirect = false;
        ColumnRelation indirectRelation = new ColumnRelation(relation);
        indirectRelation.indirect = true;
        columnRelations.remove(directRelation);
        columnRelations.remove(indirectRelation);
    }

    public void removeRelationsOnColumn(String column) {
        relationsByOutputColumn.remove(column);
    }

    public boolean hasOutputColumn (String column) {
        return !getRelationsOnOutputColumn(column).isEmpty();
    }

    /**
     * @return The set of all the relations on the given output column
     */
    public @NonNull Set<ColumnRelation> getRelationsOnOutputColumn(String column) {
        // Returns the live set when the column is known, so changes to it change this lineage.
        // Otherwise returns a new detached set.
        Set<ColumnRelation> relations = relationsByOutputColumn.get(column);
        if (relations == null) {
            relations = new HashSet<>();
        }
        return relations;
    }

    public Set<String> getOutputColumns() {
        // Copy of the keys. It includes columns whose groups became empty.
        return new HashSet<>(relationsByOutputColumn.keySet());
    }

    /**
     * Adds a relation from the middle column of 2 relations to the output column
     * @param fromColumn middle column of the 2 relations
     * @param toColumn output column
     * @param indirect define if the factorized relation is indirect
     */
    public void addFactorizedColumnRelations(String fromColumn, String toColumn, boolean indirect) {
        // Example: relation a -> b and (b, c) adds a -> c, which is indirect if either step is.
        // When fromColumn equals toColumn, addRelation would modify the set being iterated.
        if (!Objects.equals(fromColumn, toColumn)) {
            getRelationsOnOutputColumn(fromColumn).forEach(relation -> addRelation(relation.inputColumn, toColumn, indirect || Boolean.TRUE.equals(relation.indirect)));
        }
    }

    /**
     * Adds a relation from the middle column of 2 relations to the output column
     * @param fromColumn middle column of the 2 relations
     * @param toColumn output column
     */
    public void addFactorizedColumnRelations(String fromColumn, String toColumn) {
        addFactorizedColumnRelations(fromColumn, toColumn, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DatasetPairLineage that = (DatasetPairLineage) o;
        // Empty groups count, so a lineage with an empty group for a column differs from one
        // without that key.
        return Objects.equals(inputDatasetFullName, that.inputDatasetFullName) && Objects.equals(inputDatasetSchema, that.inputDatasetSchema) && Objects.equals(outputDatasetFullName, that.outputDatasetFullName) && Objects.equals(outputDatasetSchema, that.outputDatasetSchema) && Objects.equals(relationsByOutputColumn, that.relationsByOutputColumn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inputDatasetFullName, inputDatasetSchema, outputDatasetFullName, outputDatasetSchema, relationsByOutputColumn);
    }

    @Override
    public String toString() {
        return "DatasetPairLineage {" +
                "inputDatasetFullName='" + inputDatasetFullName + '\'' +
                ", inputDatasetSchema=" + inputDatasetSchema +
                ", outputDatasetFullName='" + outputDatasetFullName + '\'' +
                ", outputDatasetSchema=" + outputDatasetSchema +
                ", relationsByOutputColumn=" + relationsByOutputColumn +
                '}';
    }

}
