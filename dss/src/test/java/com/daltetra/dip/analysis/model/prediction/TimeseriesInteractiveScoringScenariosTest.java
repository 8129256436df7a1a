/*
 * Lays out a model folder on disk with an identifiers mapping and the scenario metadata for one
 * identifier. It then saves edited scenario data for that identifier through
 * InteractiveScenarioFolder and reads it back, expecting the dates and external feature values
 * unchanged. The preprocessing params tell the folder which column is the time and which is an
 * input feature. An input value with an embedded double quote has to round-trip intact.
 */
package com.daltetra.dip.analysis.model.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.model.prediction.TimeseriesInteractiveScoringScenarios.InteractiveScenarioFolder;
import com.daltetra.dip.analysis.model.prediction.TimeseriesInteractiveScoringScenarios.TimeseriesScenarioData;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The what-if scenarios of a forecasting model's interactive scoring, edited then read back from the model's folder. */
public class TimeseriesInteractiveScoringScenariosTest {
    @Test
    public void anEditedScenarioReadsBackAsSaved(@TempDir Path model) throws Exception {
        // The configuration is set up before any folder access, with the temporary directory given
        // for both paths.
        DKUApp.configureNoConfig(model.toString(), model.toString());
        Path scenarios = Files.createDirectories(model.resolve("interactive-scoring-analysis/h1"));
        // The mapping sends identifier "A" to the subfolder h1, so A's scenarios live under h1.
        Files.writeString(model.resolve("interactive-scoring-analysis/identifiers_mapping.json"), "{\"A\":\"h1\"}");
        // The metadata names and colours scenario s1; the edit below supplies only its data.
        Files.writeString(scenarios.resolve("scenarios_metadata.json"), "{\"names\":{\"s1\":\"Promo\"},\"colors\":{\"s1\":1}}");
        ResolvedSingleTargetPredictionPreprocessingParams params = new ResolvedSingleTargetPredictionPreprocessingParams();
        params.per_feature = new HashMap<>();
        params.per_feature.put("day", new NumFeaturePreprocessingParams());
        // day is the time column, so it is kept apart from the external features.
        params.per_feature.get("day").role = Role.TIME;
        params.per_feature.put("offer", new CatFeaturePreprocessingParams());
        // offer is an input column, which makes it an external feature a scenario can set.
        params.per_feature.get("offer").role = Role.INPUT;
        InteractiveScenarioFolder folder = new InteractiveScenarioFolder(model.toFile(), params);

        TimeseriesInteractiveScoringScenarios edited = new TimeseriesInteractiveScoringScenarios();
        TimeseriesScenarioData data = new TimeseriesScenarioData();
        data.dates.add("2024-01-01");
        // A value containing a double quote tests escaping in the saved form.
        data.externalFeatures.put("offer", List.of("27\" screen"));
        edited.scenarios.put("s1", data);
        // The update is keyed by identifier A, which the mapping resolves to h1.
        folder.updateTimeseriesScenarios("A", edited);

        // getIdentifierScenarios returns an Optional; calling get() asserts that A's scenarios are
        // present.
        Map<String, TimeseriesScenarioData> read = folder.getIdentifierScenarios("A").get().scenarios;
        assertEquals(List.of("2024-01-01"), read.get("s1").dates);
        assertEquals(List.of("27\" screen"), read.get("s1").externalFeatures.get("offer"));
    }
}
