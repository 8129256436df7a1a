package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.List;
import java.util.Set;

/**
 * One-hot encodes categorical features: the feature dummifyName(column, value) is set to 1 for a
 * known level, dummifyName(column, "N/A") for a missing value, and dummifyName(column,
 * "__Others__") for an unknown level when the column keeps others. Dummies that are not set stay
 * unrecorded.
 */
public class Dummifier implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final List<Set<String>> levels;
    private final boolean[] withOthers;

    public Dummifier(String[] columns, List<Set<String>> levels, boolean[] withOthers) {
        this.columns = columns;
        this.levels = levels;
        this.withOthers = withOthers;
    }

    public static String dummifyName(String column, String level) {
        return "dummy:" + column + ":" + level;
    }

    public String[] getColumns() {
        return columns;
    }

    public List<Set<String>> getLevels() {
        return levels;
    }

    public boolean[] getWithOthers() {
        return withOthers;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            String value = data.getAsString(columns[i]);
            if (value == null) {
                data.put(dummifyName(columns[i], "N/A"), 1.0);
            } else if (levels.get(i).contains(value)) {
                data.put(dummifyName(columns[i], value), 1.0);
            } else if (withOthers[i]) {
                data.put(dummifyName(columns[i], "__Others__"), 1.0);
            }
        }
    }
}
