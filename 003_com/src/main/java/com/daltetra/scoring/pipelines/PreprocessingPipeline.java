package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.SparseVector;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the preprocessing steps in order on an observation, then reads the model's features from it
 * into a vector: feature i is columns[i]. A feature absent from the observation is left out of the
 * vector (it reads as 0), a present one that is null or not a number is stored as missing (NaN).
 */
public class PreprocessingPipeline implements Serializable {
    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final List<Processor> stages;
    private final Map<String, Integer> columnMapping = new LinkedHashMap<>();

    public PreprocessingPipeline(String[] columns, List<Processor> stages) {
        this.columns = columns;
        this.stages = stages == null ? new ArrayList<>() : stages;
        for (int i = 0; i < columns.length; i++) {
            columnMapping.put(columns[i], i);
        }
    }

    /** Writes into r; a failure carries the error of the step that rejected the observation. */
    public Try<Vector> process(RawObservation r) {
        for (Processor stage : stages) {
            stage.process(r);
            if (r.getError() != null) {
                return Try.failure(r.getError());
            }
        }
        Map<Integer, Double> data = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            if (r.contains(columns[i])) {
                data.put(i, r.getAsDoubleOrNaN(columns[i]));
            }
        }
        return Try.success(new SparseVector(data, columns.length));
    }

    /** The model's features, in vector order. */
    public String[] getOutputColumns() {
        return columns;
    }

    /** Feature name to its index in the vector. */
    public Map<String, Integer> getColumnMapping() {
        return columnMapping;
    }

    public List<Processor> getStages() {
        return stages;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PreprocessingPipeline(").append(columns.length).append(" features");
        for (Processor stage : stages) {
            sb.append("\n  ").append(stage);
        }
        return sb.append(")").toString();
    }
}
