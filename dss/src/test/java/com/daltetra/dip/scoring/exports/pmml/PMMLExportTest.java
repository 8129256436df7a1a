/*
 * Builds a small regression pipeline (impute size and rooms, rescale size, a linear model with
 * intercept 100 and coefficients 20 and 5), exports it with params that mark size and rooms as
 * inputs and the given column as target, and looks for key markers in the PMML XML. A second test
 * reads the missing-value mapping of one derived field directly, with no XML written.
 */
package com.daltetra.dip.scoring.exports.pmml;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.pipelines.ImputeWithValue;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;
import com.daltetra.scoring.pipelines.RegressionPipelineImpl;
import com.daltetra.scoring.pipelines.Rescaler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PMMLExportTest {

    /**
     * The LinkedHashMap keeps the inputs before the target, in insertion order.
     */
    private static ResolvedClassicalPredictionPreprocessingParams params(String target) {
        ResolvedClassicalPredictionPreprocessingParams rppp = new ResolvedClassicalPredictionPreprocessingParams();
        rppp.per_feature = new LinkedHashMap<>();
        for (String input : new String[]{"size", "rooms"}) {
            NumFeaturePreprocessingParams p = new NumFeaturePreprocessingParams();
            p.role = FeaturePreprocessingParams.Role.INPUT;
            rppp.per_feature.put(input, p);
        }
        NumFeaturePreprocessingParams t = new NumFeaturePreprocessingParams();
        t.role = FeaturePreprocessingParams.Role.TARGET;
        rppp.per_feature.put(target, t);
        return rppp;
    }

    private static RegressionPipelineImpl pipeline() {
        // The input order size, rooms matches the coefficient order 20, 5 of the model.
        PreprocessingPipeline prep = new PreprocessingPipeline(new String[]{"size", "rooms"},
                List.of(new ImputeWithValue(Map.of("size", 50.0, "rooms", 3.0)),
                        new Rescaler(new String[]{"size"}, new double[]{50}, new double[]{0.1})));
        RegressionPipelineImpl pipe = new RegressionPipelineImpl(prep, new LinearRegression(100, new double[]{20, 5}), null);
        // The pipeline is initialised before export, as the exporter receives it built.
        pipe.init();
        return pipe;
    }

    @Test
    void exportsALinearRegressionWithItsRescalingAndCoefficients(@TempDir Path dipHome) throws Exception {
        // The header names the product version, read from the data dir.
        DKUApp.configureNoConfig(dipHome.toString(), dipHome.toString());
        // The empty map passes no extra entries to the exporter.
        PMML pmml = PMML.fromRegressionPipeline(pipeline(), params("price"), Map.of());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pmml.writeToStream(out);
        String xml = out.toString(StandardCharsets.UTF_8);

        assertTrue(xml.contains("<PMML"), xml);
        // The target named in the preprocessing params must appear as a field name.
        assertTrue(xml.contains("name=\"price\""), xml);
        assertTrue(xml.contains("RegressionModel"), xml);
        // intercept and the coefficient of the rooms feature
        assertTrue(xml.contains("intercept=\"100"), xml);
        // A prefix match, so both "5" and "5.0" pass while the other coefficient, 20, does not
        // match.
        assertTrue(xml.contains("coefficient=\"5"), xml);
    }

    @Test
    void aMissingDateIsRescaledFromItsImputedValueLikeAnyDate() {
        // Dates are seconds since 1900 in training and since 1970 in PMML, 2208988800 apart. The
        // imputed date and the shift are 1000 and 500 seconds past 1970, so a missing date maps to
        // (1000 - 500) * 0.5.
        PreprocessingPipeline prep = new PreprocessingPipeline(new String[]{"day"},
                List.of(new ImputeWithValue(Map.of("day", 2208989800.0)),
                        new Rescaler(new String[]{"day"}, new double[]{2208989300.0}, new double[]{0.5})));
        // TO_EPOCH makes the exporter treat day as a date; get(0) is the derived field for day,
        // cast to its rescaled kind.
        PMMLPreprocessing.Rescaled day = (PMMLPreprocessing.Rescaled) PMMLPreprocessing.getDerivedFields(
                prep, Map.of("day", Normalization.Action.TO_EPOCH), false).get(0);
        // mapMissingTo holds the imputed value already shifted and scaled, 250, not the raw
        // imputed 2208989800.
        assertEquals(250.0, day.Apply.mapMissingTo.doubleValue());
    }
}
