/*
 * Reads the calibration method at a configured JsonPath and maps it to a display label. As in the
 * backend extractor, the path is compiled once in the constructor and reused on each call. Here,
 * though, a value that matches no constant name, including null, falls back to the no-calibration
 * label instead of failing. Only a missing path raises an IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;

public class CalibrationMethodStrategyExtractorJson implements ModelExtractor<String> {

    private final String jsonPath;
    private final JsonPath compiled;

    private enum CalibrationMethodName {
        ISOTONIC("Isotonic Regression"),
        SIGMOID("Sigmoid (Platt scaling)"),
        NO_CALIBRATION("No calibration");

        private String userFriendlyName;

        CalibrationMethodName(String userFriendlyName) {
            this.userFriendlyName = userFriendlyName;
        }

        String getUserFriendlyName() {
            return userFriendlyName;
        }
    }

    public CalibrationMethodStrategyExtractorJson(String jsonPath) {
        this.jsonPath = jsonPath;
        compiled = JsonPath.compile(jsonPath);
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase m) throws IOException {

        try {

            // The generic read takes String from the assignment's target type. A null result fails
            // every comparison below, because equals returns false for a null argument.
            String modelCalibrationMethodName = documentContext.read(compiled);
            for (CalibrationMethodName calibrationMethodName : CalibrationMethodName.values()) {
                if (calibrationMethodName.name().equals(modelCalibrationMethodName)) {
                    return calibrationMethodName.getUserFriendlyName();
                }
            }
            // Example: a stored value of "PLATT", or null, yields "No calibration", the same label
            // as an explicit NO_CALIBRATION.
            return CalibrationMethodName.NO_CALIBRATION.getUserFriendlyName();
        } catch (PathNotFoundException e) {
            throw new IOException("Cannot extract the JsonPath \"" + jsonPath + "\".");
        }
    }
}
