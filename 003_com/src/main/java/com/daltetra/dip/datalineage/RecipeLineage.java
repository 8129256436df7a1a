/*
 * Holds the column lineage of one recipe as a map from a pair of input and output dataset full
 * names to the DatasetPairLineage for that pair, plus an uncertain flag. The addRelation methods
 * look up the pair by the datasets' full names, create the pair lineage on first use, then
 * delegate to it. The copy constructor and setDatasetPairLineage check that each key matches the
 * names its value reports. The map-taking constructors and addDatasetPairLineage store what they
 * are given without that check. getAllColumnRelations flattens every pair's relations into one
 * set.
 */
package com.daltetra.dip.datalineage;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.utils.Pair;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class RecipeLineage {
    /**
     * Keys are (input full name, output full name); setDatasetPairLineage accepts a null output
     * name as long as the lineage's output name is null too.
     */
    @NonNull
    private final Map<Pair<String, String>, DatasetPairLineage> datasetPairLineages;

    /**
     * Not derived from the relations; it is set only by the constructors and setUncertain, and
     * carried over by the copy constructor.
     */
    private boolean uncertain;

    public RecipeLineage() {
        this(new HashMap<>(), false);
    }

    /**
     * Stores one entry without checking that the names match those held inside datasetPairLineage.
     */
    public RecipeLineage(String inputDatasetName, String outputDatasetName, DatasetPairLineage datasetPairLineage) {
        Map<Pair<String, String>, DatasetPairLineage> datasetPairLineageMap = new HashMap<>();
        datasetPairLineageMap.put(new Pair<>(inputDatasetName, outputDatasetName), datasetPairLineage);

        this.datasetPairLineages = datasetPairLineageMap;
        this.uncertain = false;
    }

    public RecipeLineage(Map<Pair<String, String>, DatasetPairLineage> datasetPairLineages) {
        this(datasetPairLineages, false);
    }

    /**
     * The given map is kept as is, not copied, so later changes made through this object show in
     * the caller's map and the reverse.
     */
    public RecipeLineage(Map<Pair<String, String>, DatasetPairLineage> datasetPairLineages, boolean uncertain) {
        this.datasetPairLineages = datasetPairLineages;
        this.uncertain = uncertain;
    }

    /**
     * Deep copy: each pair lineage is rebuilt with DatasetPairLineage's copy constructor and put
     * through setDatasetPairLineage, so a key that disagrees with its value's names makes the copy
     * throw IllegalArgumentException.
     */
    public RecipeLineage(RecipeLineage other) {
        this.datasetPairLineages = new HashMap<>();
        this.uncertain = other.uncertain;

        other.getDatasetPairLineages().forEach((datasetPair, otherDatasetPairLineage) -> {
            DatasetPairLineage updatedDatasetPairLineage = new DatasetPairLineage(otherDatasetPairLineage);
            setDatasetPairLineage(datasetPair, updatedDatasetPairLineage);
        });
    }

    @NonNull
    public Map<Pair<String, String>, DatasetPairLineage> getDatasetPairLineages() {
        // Returns the live map; puts made through it skip the name checks in
        // setDatasetPairLineage.
        return this.datasetPairLineages;
    }

    public boolean isUncertain() {
        return this.uncertain;
    }

    public void setUncertain(boolean uncertain) {
        this.uncertain = uncertain;
    }

    @NonNull
    public DatasetPairLineage getOrCreateDatasetPairLineage(@NonNull SerializedDataset inputDataset, @NonNull SerializedDataset outputDataset) {
        // Returns the existing entry for these full names, or creates, stores and returns a new
        // one, so repeated calls for the same pair share one object.
        return this.datasetPairLineages.computeIfAbsent(new Pair<>(inputDataset.getFullName(), outputDataset.getFullName()),
                (key) -> new DatasetPairLineage(inputDataset, outputDataset));
    }

    /**
     * Returns null when no entry exists for the pair.
     */
    public DatasetPairLineage getDatasetPairLineage(String inputDatasetName, String outputDatasetName) {
        return this.datasetPairLineages.get(new Pair<>(inputDatasetName, outputDatasetName));
    }

    public void setDatasetPairLineage(@NonNull Pair<String, String> datasetPair, @NonNull DatasetPairLineage datasetPairLineage) {
        // Throws IllegalArgumentException when the key names differ from the lineage's own; the
        // input name must be non-null because equals is called on it, while a null output name
        // matches only a lineage whose output name is also null.
        Preconditions.checkArgument(datasetPair.first.equals(datasetPairLineage.getInputDatasetFullName()), "Input dataset mismatch");
        Preconditions.checkArgument(datasetPair.second == null ? datasetPairLineage.getOutputDatasetFullName() == null : datasetPair.second.equals(datasetPairLineage.getOutputDatasetFullName()), "Output dataset mismatch");
        this.datasetPairLineages.put(datasetPair, datasetPairLineage);
    }

    public void setDatasetPairLineage(String inputDatasetName, String outputDatasetName, @NonNull DatasetPairLineage datasetPairLineage) {
        setDatasetPairLineage(new Pair<>(inputDatasetName, outputDatasetName), datasetPairLineage);
    }

    public void addDatasetPairLineage(@Nullable DatasetPairLineage datasetPairLineage) {
        if (datasetPairLineage != null) {
            // Keyed by the lineage's own names, so it replaces any earlier entry for the same
            // pair; a null lineage is ignored.
            this.datasetPairLineages.put(new Pair<>(datasetPairLineage.getInputDatasetFullName(), datasetPairLineage.getOutputDatasetFullName()), datasetPairLineage);
        }
    }

    public void deleteDatasetPairLineage(String inputDatasetName, String outputDatasetName) {
        this.datasetPairLineages.remove(new Pair<>(inputDatasetName, outputDatasetName));
    }

    public void keepValidRelations() {
        // Applies the filtering to every pair lineage in place; no entry is removed from the map
        // here.
        this.datasetPairLineages.values().forEach(DatasetPairLineage::keepValidRelations);
    }

    public void addRelation(String fromColumn, String toColumn, SerializedDataset inputDataset, SerializedDataset outputDataset) {
        addRelation(fromColumn, toColumn, inputDataset, outputDataset, false);
    }

    public void addRelation(String fromColumn, String toColumn, SerializedDataset inputDataset, SerializedDataset outputDataset, boolean indirect) {
        // Creates the pair lineage on first use, as getOrCreateDatasetPairLineage does, then
        // records the relation in it.
        this.datasetPairLineages.computeIfAbsent(new Pair<>(inputDataset.getFullName(), outputDataset.getFullName()),
                (key) -> new DatasetPairLineage(inputDataset, outputDataset))
                .addRelation(fromColumn, toColumn, indirect);
    }

    public void addFactorizedColumnRelations(String fromColumn, String toColumn, SerializedDataset inputDataset, SerializedDataset outputDataset, boolean indirect) {
        // Same lookup-or-create step as addRelation, but records factorized column relations in
        // the pair lineage.
        this.datasetPairLineages.computeIfAbsent(new Pair<>(inputDataset.getFullName(), outputDataset.getFullName()),
                (key) -> new DatasetPairLineage(inputDataset, outputDataset))
                .addFactorizedColumnRelations(fromColumn, toColumn, indirect);
    }

    public void addFactorizedColumnRelations(String fromColumn, String toColumn, SerializedDataset inputDataset, SerializedDataset outputDataset) {
        addFactorizedColumnRelations(fromColumn, toColumn, inputDataset, outputDataset, false);
    }

    public Set<ColumnRelation> getAllColumnRelations() {
        // Relations from every pair are merged into a single set, so relations equal under
        // ColumnRelation's equals appear once.
        return this.datasetPairLineages.values().stream().flatMap(
                datasetPairLineage -> datasetPairLineage.getRelations().stream()).collect(Collectors.toSet());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a plain RecipeLineage.
        if (!(o != null && getClass() == o.getClass())) return false;
        RecipeLineage that = (RecipeLineage) o;
        return uncertain == that.uncertain && Objects.equals(datasetPairLineages, that.datasetPairLineages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(datasetPairLineages, uncertain);
    }

    @Override
    public String toString() {
        return "RecipeLineage{" +
                "uncertain=" + uncertain +
                ", datasetPairLineages=" + datasetPairLineages +
                '}';
    }
}
