/*
 * Holds one timeseries's scenario metadata as parsed from JSON: scenario id to name and color,
 * plus start-date bounds.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class TimeseriesScenariosMetadata {

    private transient Map<String, String> namesReverseMapping;

    public Map<String, String> names;
    public Map<String, Integer> colors;

    public String minStartDate;
    public String maxStartDate;
    public String defaultStartDate;

    /**
     * The reverse map is built once under the instance lock and never rebuilt, so later edits to
     * names are not seen. Duplicate names make toMap throw IllegalStateException.
     */
    public synchronized String getScenarioId(String scenarioName) {
        if (namesReverseMapping == null) {
            Objects.requireNonNull(names, "No 'names' in 'scenarios_metadata.json'.");
            namesReverseMapping = names.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        }
        return namesReverseMapping.get(scenarioName);
    }
}
